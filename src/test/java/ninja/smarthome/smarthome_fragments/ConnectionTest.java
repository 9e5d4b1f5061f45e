/*
 * Exercises the connection screen through its fields and buttons. Ok writes slot 0's settings and
 * connects, after which the controller's descriptions and relay states arrive. Log out clears the
 * password, and the controller then accepts no new lines over two exchanges. Delete resets the
 * slot to its defaults and detaches the screen, while an empty port field leaves the slot inactive
 * and the screen open.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Job 2: the connection screen stores the slot and connects; Log out and delete. */
public class ConnectionTest extends AppHarness {

    private List<EditText> fields() {
        // The screen is attached asynchronously at startup, so the test waits for it and its view
        // before reading the fields.
        waitUntil("the connection screen", () -> overlay() instanceof FragmentConnection && overlay().getView() != null);
        return views(overlay().getView(), EditText.class);
    }

    /**
     * Clicks every button with that text, then runs the main looper so the click's effects are
     * applied.
     */
    private void click(String text) {
        for (Button b : views(overlay().getView(), Button.class))
            if (b.getText().toString().equals(text)) b.performClick();
        idle();
    }

    @Test
    public void okStoresTheSlotAndConnects() {
        startApp();
        List<EditText> f = fields(); // name, address, port, HTML port, refresh, user, password
        f.get(0).setText("Home");
        f.get(2).setText(String.valueOf(controller.tcpPort()));
        f.get(3).setText(String.valueOf(controller.httpPort()));
        f.get(4).setText("1");
        f.get(6).setText("secret");
        click("Ok");
        assertTrue(settings().getBoolean("_serverActive[0]", false));
        assertEquals("Home", settings().getString("_serverName[0]", null));
        assertEquals(controller.tcpPort(), settings().getInt("_port[0]", 0));
        assertEquals(controller.httpPort(), settings().getInt("_HTMLport[0]", 0));
        assertEquals(1, settings().getInt("_refresh_timer[0]", 0));
        assertEquals("admin", settings().getString("_username[0]", null));
        assertEquals("secret", settings().getString("_password[0]", null));
        // After Ok, the screen is either gone or no longer visible.
        assertFalse(overlay() != null && overlay().isVisible());
        waitUntil("the controller's descriptions and states", () -> "Hall light".equals(MainActivity.relayDescription[1])
                && MainActivity.relays[1] == '1');
    }

    @Test
    public void logOutEmptiesThePasswordAndTheControllerAnswersNothingMore() {
        startConnected();
        activity.callConnectionFragment();
        fields();
        click("Log out");
        assertEquals("", settings().getString("_password[0]", null));
        int before = controller.received.size();
        // Clearing ping and waiting for it to be set twice spans two completed exchanges after the
        // log out.
        MainActivity.ping = false;
        waitUntil("an exchange after logging out", () -> MainActivity.ping && MainActivity.descriptionsLoaded);
        waitUntil("one more exchange", () -> MainActivity.ping);
        // An unchanged count means the controller accepted no line during those exchanges.
        assertEquals(before, controller.received.size());
        assertEquals("", MainActivity.relayDescription[1]);
        assertFalse(MainActivity._Relay_page);
    }

    @Test
    public void deleteEmptiesTheSlot() {
        startConnected();
        activity.callConnectionFragment();
        fields();
        android.app.Fragment screen = overlay();
        // A return of true means the screen handled the delete item itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_slot)));
        idle();
        assertFalse(activity.getBooleanFromArray("_serverActive", 0));
        assertNull(activity.getString("serverAddress"));
        assertNull(activity.getString("password"));
        // After deletion, the port reads back as 843.
        assertEquals(843, activity.getInt("port"));
        // With no active slot left, the server list's page may open a new connection screen.
        assertTrue(screen.isDetached());
    }

    @Test
    public void anEmptyNumberFieldStoresNothingAndKeepsTheScreen() {
        startApp();
        List<EditText> f = fields();
        f.get(0).setText("Home");
        // An empty port field must be rejected by both Apply and Ok.
        f.get(2).setText("");
        click("Apply");
        click("Ok");
        assertFalse(activity.getBooleanFromArray("_serverActive", 0));
        assertTrue(overlay() instanceof FragmentConnection && overlay().isVisible());
    }
}
