/*
 * Checks that the relay page follows the controller: its buttons show the controller's states and
 * update when a relay changes on the controller's side, and that switching on relay 4 raises the
 * alarm and turns the pages red.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ToggleButton;

import org.junit.Test;

/** Job 4: talking to the controller. */
public class ControllerTest extends AppHarness {

    private ToggleButton relayButton(String description) {
        // Finds the relay's toggle on the relay page by its description.
        for (ToggleButton b : views(page(FragmentRelays.class), ToggleButton.class))
            if (b.getText().toString().equals(description)) return b;
        throw new AssertionError("no relay " + description);
    }

    @Test
    public void describedPagesAppearAndFollowTheControllersState() {
        startConnected();
        assertEquals("Hall light", MainActivity.relayDescription[1]);
        assertEquals(21.5f, MainActivity.thermoSensor[1], 0.001f);
        // Page 3 of the pager is the relay page.
        activity.pager.setCurrentItem(3);
        idle();
        assertTrue(!relayButton("Hall light").isChecked() && relayButton("Kitchen light").isChecked());

        controller.execute("r_INV=1"); // someone switches the hall light at the wall
        waitUntil("the hall light on the relays page", () -> relayButton("Hall light").isChecked());
    }

    @Test
    public void theAlarmRelayTurnsThePagesRed() {
        startConnected();
        activity.pager.setCurrentItem(3);
        controller.execute("r_INV=4");
        waitUntil("the alarm", () -> MainActivity._alarmActive);
        // The page background must be a ColorDrawable of exactly #aa2233.
        waitUntil("red pages", () -> page(FragmentRelays.class).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) page(FragmentRelays.class).getBackground()).getColor() == Color.parseColor("#aa2233"));
    }
}
