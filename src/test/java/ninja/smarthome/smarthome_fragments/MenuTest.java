/*
 * Exercises the options menu through menu(id). It covers a descriptions request, a backup of the
 * home groups to the controller over HTTP followed by clearing and restoring them across a
 * restart, and loading the speech dictionaries with the HTTP port either reachable or closed. The
 * dictionary tests set MainActivity._triedToLoadDicts before starting, so the load under test is
 * the one the menu item makes.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Job 14: the options menu's actions. */
public class MenuTest extends AppHarness {

    @Test
    public void callDescriptionsSendsD() {
        startConnected();
        int asked = received("?D");
        quiet();
        menu(R.id.call_desc);
        waitUntil("?D at the controller", () -> received("?D") == asked + 1);
    }

    @Test
    public void backupClearAndRestoreBringTheGroupsBack() throws Exception {
        startConnected();
        activity.AddIconToHomeArrayListByRes(R.drawable.icon_room_bedroom, 2);
        menu(R.id.backup_icon_list);
        waitUntil("the backup at the controller", () -> controller.backup != null);
        String stored = new String(controller.backup, StandardCharsets.UTF_8);
        // The controller keeps the PUT body byte for byte and writes it back as the whole GET
        // response, so this header text is what the app reads again on restore.
        assertTrue(stored.startsWith("HTTP/1.1 200 OK\nContent-Type: text/html\nConnection: close\n\n[["));

        menu(R.id.clear_list);
        assertFalse(settings().contains("homeIconsArrayList"));
        stopActivity();
        startApp();
        settle();
        // After the clear and a restart, the first group slot is expected to be the empty (zero)
        // entry.
        assertTrue(activity.getHomeIconsArrayList().get(0).zero);

        menu(R.id.restore_icon_list);
        // The restore completes off the main thread, so the test polls until the first slot is
        // filled again.
        waitUntil("the restored groups", () -> !activity.getHomeIconsArrayList().get(0).zero);
        assertEquals(R.drawable.icon_room_bedroom, activity.getHomeIconsArrayList().get(0).res);
        assertNotNull(settings().getString("homeIconsArrayList", null));
    }

    @Test
    public void loadingTheDictionariesTurnsSpeechOn() {
        MainActivity._triedToLoadDicts = true; // as if the timer's own attempt had failed
        startConnected();
        assertFalse(MainActivity.speechTurnedOn);
        menu(R.id.LoadDictJSONs);
        waitUntil("speech on", () -> MainActivity.speechTurnedOn);
        waitUntil("the mic on the home page", () -> page(FragmentIconHome.class).findViewById(R.id.speechMic) != null);
        assertNotNull(activity.subjectDictionary);
    }

    @Test
    public void unreachableDictionariesLeaveSpeechOff() throws Exception {
        int closed;
        // Binding port 0 and closing the socket straight away yields a port with nothing
        // listening, so the dictionary request cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MainActivity._triedToLoadDicts = true;
        startConnected();
        activity.setInt("HTMLport", closed);
        menu(R.id.LoadDictJSONs);
        // A failed load raises no event to wait for, so the test sleeps a fixed time and then
        // checks that speech stayed off.
        Thread.sleep(1500);
        idle();
        assertFalse(MainActivity.speechTurnedOn);
        assertNull(activity.speechDictionary);
        View mic = page(FragmentIconHome.class).findViewById(R.id.speechMic);
        assertNull(mic);
    }
}
