package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Job 16: while the app is stopped it keeps pinging and raises the controller's alarm. */
public class AlarmTest extends AppHarness {

    @Test
    public void stoppedAppRaisesAndClearsTheAlarm() throws Exception {
        // the phone decodes res/raw/alarm_1w; Robolectric's player has to be told of it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowSettings.setCanDrawOverlays(true); // the user let the app display over other apps
        startConnected();
        activityController.pause().stop();
        Field captured = activity._pausedTimerTask.getClass().getDeclaredField("val$alarmSound");
        captured.setAccessible(true);
        MediaPlayer alarmSound = (MediaPlayer) captured.get(activity._pausedTimerTask);
        shadowOf(alarmSound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as the phone's player throws
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        controller.execute("r_INV=4"); // the alarm relay switches on
        waitUntil("the alarm", () -> "Alarm".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(alarmSound.isLooping() && alarmSound.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Silent
        idle();

        controller.execute("r_INV=4");
        waitUntil("the alarm cleared", () -> "Alarm OFF".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alarmSound.isLooping());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(false, MainActivity._alarmActive);
    }

    @Test
    public void aDestroyedAppStopsPinging() throws Exception {
        startConnected();
        activityController.pause().stop().destroy();
        activity = null;
        quiet();
        MainActivity.ping = false;
        long end = System.currentTimeMillis() + 3500; // longer than the stopped app's ping period
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(MainActivity.ping);
    }
}
