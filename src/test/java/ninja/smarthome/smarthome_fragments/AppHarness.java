package ninja.smarthome.smarthome_fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ControllerStandIn;

/**
 * Runs MainActivity as its host starts it, against the controller stand-in on 127.0.0.1. Every
 * settings slot points at 127.0.0.1 before the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    ControllerStandIn controller;
    ActivityController<MainActivity> activityController;
    MainActivity activity;

    @Before
    public void startController() throws Exception {
        freshProcess();
        controller = new ControllerStandIn(new File("stubs/controller.properties"));
        controller.start(0, 0);
        SharedPreferences.Editor editor = settings().edit();
        for (int i = 0; i < 10; i++) editor.putString("_serverAddress[" + i + "]", "127.0.0.1");
        editor.commit();
    }

    @After
    public void stopApp() throws Exception {
        if (activity != null) stopActivity();
        controller.stop();
    }

    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** Saves an active server in the slot, as the connection screen's Ok would, refreshing every second. */
    void saveServer(int slot, String name, String password, ControllerStandIn at) {
        String i = "[" + slot + "]";
        settings().edit().putBoolean("_serverActive" + i, true).putString("_serverName" + i, name)
                .putInt("_port" + i, at.tcpPort()).putInt("_HTMLport" + i, at.httpPort())
                .putString("_username" + i, "admin").putString("_password" + i, password)
                .putInt("_refresh_timer" + i, 1).commit();
    }

    MainActivity startApp() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        idle();
        return activity;
    }

    /** Starts the app on a saved server and waits until it has settled on the controller's pages. */
    MainActivity startConnected() {
        saveServer(0, "Home", "secret", controller);
        startApp();
        settle();
        return activity;
    }

    /**
     * Waits until the controller's pages are there, the dictionaries are loaded where the timer
     * loads them, and no page refresh is pending.
     */
    void settle() {
        boolean loadsDictionaries = !MainActivity._triedToLoadDicts;
        waitUntil("the pages of the controller", () -> activity.pager.getAdapter().getCount() == 6
                && MainActivity.relays[0] != 'X' && MainActivity.pcas[1][0] == 'W'
                && (!loadsDictionaries || MainActivity.speechTurnedOn) && MainActivity.needRefresh == 255);
    }

    void stopActivity() throws InterruptedException {
        activityController.pause().stop();
        activity.StopPausedTimer();
        activity.StopSocketCloseTimer();
        activity.StopTimer();
        activity.StopRefreshTimer();
        // a timer's thread may still be posting the run it had begun; no later test may run it
        Thread.sleep(100);
        for (android.os.Handler h : new android.os.Handler[]{activity._timerHandler, activity._refreshTimerHandler,
                activity._pausedTimerHandler, activity._socketCloseTimerHandler}) h.removeCallbacksAndMessages(null);
        activityController.destroy();
        if (activity.commsThread != null) activity.commsThread.cancel();
        // let the tasks the stopped activity still had queued finish before anything else starts
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
        activity = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers, sockets and main looper run until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the app is between two exchanges, its socket closed and nothing under way, as a
     * user's tap mostly finds it: a command sent in the moment an answer ends can go out on the
     * socket the app is just closing. sendToServer also lets a dimmer command ("f...") through
     * only 150 ms after the last send.
     */
    static void quiet() {
        waitUntil("the app between exchanges", () -> !MainActivity.serverConnected && !MainActivity.connectSocketTask
                && !MainActivity.closeSocketCommunication && !MainActivity.sendInProgress
                && System.currentTimeMillis() - MainActivity._timerRef > 160);
    }

    /** Each test starts as a new process would: MainActivity's static state at its defaults. */
    static void freshProcess() {
        MainActivity.portOk = false;
        MainActivity.closeSocketCommunication = false;
        MainActivity.sendInProgress = false;
        MainActivity.serverConnected = false;
        MainActivity.connectSocketTask = false;
        MainActivity.ping = MainActivity._ping = MainActivity.__ping = false;
        MainActivity._alarmActive = MainActivity._alarmNotificated = false;
        MainActivity.speechTurnedOn = MainActivity.speeching = MainActivity.micButton = false;
        MainActivity._triedToLoadDicts = false;
        MainActivity.listener_active = MainActivity.endWord_active = MainActivity.endWord_completted = false;
        MainActivity.command_sent = MainActivity._muted = false;
        MainActivity.speechText = MainActivity.speechTextPart1 = MainActivity.speechTextPart2 = "";
        MainActivity.needRefresh = 255;
        MainActivity.disableRefresh = false;
        MainActivity.waitForInComing = 0;
        MainActivity.pagerPosition = 1;
        MainActivity.inComing = null;
    }

    /** Holds a finger on the view past the long-press time, then lifts it, as a user's long press. */
    static void longPress(View view) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Picks the item of the options menu, as a tap on it would. */
    void menu(int item) {
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.pager).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
        idle();
    }

    /** How often the controller has accepted the command line. */
    int received(String line) {
        return java.util.Collections.frequency(java.util.Arrays.asList(controller.received.toArray()), line);
    }

    /** The top screen over the pager, if any. */
    android.app.Fragment overlay() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The view of the pager's page of that type. */
    View page(Class<?> type) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The texts of every TextView below the root, buttons included, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (android.widget.TextView t : views(root, android.widget.TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    /** Every view of the type below the root, in order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
