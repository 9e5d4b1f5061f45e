/*
 * Runs the console screen against the connected controller. Each command waits for quiet() so it
 * is not sent on a socket that is closing. A ping answers with the end mark ".", r_INV=1 switches
 * relay 1 on, and ?R returns the relay states followed by the mark. Sending an empty field sends
 * nothing, and exit hides the screen.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** Job 13: the console pings, sends what is typed and shows what the controller sent. */
public class ConsoleTest extends AppHarness {

    private void tap(int button) {
        overlay().getView().findViewById(button).performClick();
        idle();
    }

    /**
     * Reading taps refresh first, so the text reflects what has been received so far.
     */
    private String shown() {
        tap(R.id.button_console_refresh);
        return ((TextView) overlay().getView().findViewById(R.id.txtMessagesReceived)).getText().toString();
    }

    @Test
    public void consolePingsSendsAndShowsTheAnswers() throws Exception {
        startConnected();
        menu(R.id.console);
        assertTrue(overlay() instanceof FragmentConsole);
        EditText field = overlay().getView().findViewById(R.id.editText);

        quiet();
        tap(R.id.ping);
        waitUntil("the end mark", () -> MainActivity.ping);
        assertEquals(".", shown().trim());

        quiet();
        field.setText("r_INV=1");
        tap(R.id.button_console_send);
        waitUntil("the hall light on", () -> controller.relays.get(1));
        quiet();
        field.setText("?R");
        tap(R.id.button_console_send);
        // Matches the relay-state line "R1100" followed by the end mark.
        waitUntil("the answer", () -> shown().startsWith("R1100\n."));

        int lines = controller.received.size();
        field.setText("");
        tap(R.id.button_console_send);
        // Half a second gives an empty send time to reach the controller, so an unchanged count
        // shows nothing was sent.
        Thread.sleep(500);
        idle();
        assertEquals(lines, controller.received.size());

        tap(R.id.button_console_exit);
        assertFalse(overlay().isVisible());
    }
}
