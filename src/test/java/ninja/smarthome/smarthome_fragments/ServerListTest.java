/*
 * Exercises FragmentServerSelector. A click on a second saved server switches to it, a long press
 * opens its connection screen, New server opens the next free slot, a long press on Log out
 * removes every saved password, and switching servers mid-exchange ends the reader thread. Servers
 * are found as toggle buttons and actions as buttons by their text.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.ControllerStandIn;

/** Job 3: the server list switches, edits and adds servers, and logs out of every one. */
public class ServerListTest extends AppHarness {

    private List<ToggleButton> servers() {
        return views(page(FragmentServerSelector.class), ToggleButton.class);
    }

    private Button button(String text) {
        for (Button b : views(page(FragmentServerSelector.class), Button.class))
            if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void aClickSwitchesToTheOtherServer() throws Exception {
        File settings = File.createTempFile("porch", ".properties");
        // The second controller reads a copy of the settings with Hall light renamed, so seeing
        // Porch light proves the descriptions came from the other server.
        Files.writeString(settings.toPath(), Files.readString(new File("stubs/controller.properties").toPath())
                .replace("Hall light", "Porch light"));
        ControllerStandIn other = new ControllerStandIn(settings);
        // Ports 0 bind free ports, so this controller cannot clash with the main one.
        other.start(0, 0);
        try {
            saveServer(1, "Cottage", "secret", other);
            startConnected();
            List<ToggleButton> servers = servers();
            assertEquals(2, servers.size());
            assertEquals("Cottage", servers.get(1).getText().toString());
            quiet();
            servers.get(1).performClick();
            waitUntil("the other server's descriptions", () -> "Porch light".equals(MainActivity.relayDescription[1]));
            assertEquals(1, activity.getInt("actualServer"));
        } finally {
            // Stopped in finally, so its sockets close even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void aLongPressEditsThatServer() {
        // Slot 1 holds a second server, so index 1 of the list is that server.
        saveServer(1, "Cottage", "secret", controller);
        startConnected();
        servers().get(1).performLongClick();
        idle();
        assertTrue(overlay() instanceof FragmentConnection);
        assertEquals(1, activity.getInt("actualServer"));
        assertEquals("Cottage", activity.getString("serverName"));
    }

    @Test
    public void newServerOpensTheFirstFreeSlot() {
        saveServer(1, "Cottage", "secret", controller);
        startConnected();
        button("New server").performClick();
        idle();
        assertTrue(overlay() instanceof FragmentConnection);
        // Slots 0 and 1 are taken, so the first free slot is 2.
        assertEquals(2, activity.getInt("actualServer"));
    }

    @Test
    public void aLongPressOnLogOutClearsEveryPassword() {
        saveServer(1, "Cottage", "secret", controller);
        startConnected();
        button("Log out").performLongClick();
        idle();
        // Both saved slots lose their password key, not only the active one.
        assertFalse(settings().contains("_password[0]"));
        assertFalse(settings().contains("_password[1]"));
        assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwitchDuringAnExchangeClosesItsConnection() throws Exception {
        saveServer(1, "Cottage", "secret", controller);
        startConnected();
        List<ToggleButton> servers = servers();
        // The wait accepts either flag; the loop below then narrows it to a connected socket, so
        // commsThread is the reader of a live exchange.
        waitUntil("a timer's exchange under way", () -> MainActivity.serverConnected || MainActivity.connectSocketTask);
        while (!MainActivity.serverConnected) Thread.sleep(5); // the main looper waits, so nothing closes it
        CommsThread reader = activity.commsThread;
        servers.get(1).performClick();
        reader.join(1000); // left open, it would read on until its 2 s timeout
        assertFalse(reader.isAlive());
    }
}
