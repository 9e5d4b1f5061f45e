/*
 * Writes one active server into the Settings preferences, builds MainActivity, and waits until the
 * pager has more than its two start pages. It then prints the page count and each relay that has a
 * description, together with its state character.
 */
package ninja.smarthome.smarthome_fragments;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity in Robolectric against a controller already listening on 127.0.0.1 (the
 * stand-in of stubs/), as the README says, and prints what the app received. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < 10; i++) e.putString("_serverAddress[" + i + "]", "127.0.0.1");
        // The ports and password come from the system properties controller.tcp, controller.http
        // and controller.password, with 8430, 8080 and secret as the defaults.
        e.putBoolean("_serverActive[0]", true).putString("_serverName[0]", "Home")
                .putInt("_port[0]", Integer.getInteger("controller.tcp", 8430))
                .putInt("_HTMLport[0]", Integer.getInteger("controller.http", 8080))
                .putString("_username[0]", "admin").putString("_password[0]", System.getProperty("controller.password", "secret"))
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than two pages means the received descriptions have added pages beyond the server
        // list and home.
        AppHarness.waitUntil("the controller's pages", () -> activity.pager.getAdapter().getCount() > 2);
        System.out.println("pages: " + activity.pager.getAdapter().getCount());
        for (int i = 1; i <= 64; i++)
            if (!MainActivity.relayDescription[i].isEmpty())
                System.out.println("relay " + i + " " + MainActivity.relayDescription[i] + ": " + MainActivity.relays[i - 1]);
    }
}
