/*
 * Runs the app's one activity, which controls a home-automation server over a text protocol and
 * shows its state on swipeable pages. Per-slot connection settings and the home-icon list are kept
 * in SharedPreferences. Background tasks open a TCP socket to the selected slot and queue writes;
 * commands sent through sendToServer carry Base64 credentials first. Messages posted to the static
 * UIupdater handler are parsed by their first character into static state arrays, and needRefresh
 * is set to 254 when anything changes. Timers drive polling, pinging, page rebuilding, socket
 * closing and the background alarm, and a speech recognizer turns spoken phrases into commands
 * using three JSON dictionaries fetched over HTTP.
 */
package ninja.smarthome.smarthome_fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the RECORD_AUDIO permission request in checkPermission.
     */
    public static final Integer RecordAudioRequestCode = 1;
    private SpeechRecognizer speechRecognizer;
    private AudioManager myAudioManager;
    /**
     * Ring and notification volumes saved by Mute; UnMute writes the ring value back only while
     * _muted is set.
     */
    static int _ringerBackup;
    static int _notificationBackup;
    /**
     * Time in milliseconds of the last write queued by sendToServer; it throttles messages that
     * start with 'f' to one per 150 ms.
     */
    static long _timerRef;
    /**
     * Text received so far, read by fragments through getString("inComing"); the handler starts it
     * over when the previous text ended in a zero character.
     */
    static String inComing;
    /**
     * speechText is the recognized phrase shown to the user; onPartialResults builds it as
     * speechTextPart1 (text carried over from the previous recognition session) plus a space plus
     * speechTextPart2 (the newest partial result).
     */
    static String speechText = "";
    static String speechTextPart1 = "";
    static String speechTextPart2 = "";
    /**
     * Accumulates every phrase that produced a sent command during the current session; onError
     * clears it.
     */
    static String complettedPart = "";
    /**
     * Set by a fragment through setBoolean("micButton"); the 100 ms refresh task reads it once,
     * starts or stops recognition, and clears it.
     */
    static boolean micButton = false;
    static boolean speechTurnedOn = false;
    /**
     * True while the recognizer is running; StopSpeechRecogniser and onDestroy tear the recognizer
     * down only when this is set.
     */
    static boolean speeching = false;
    /**
     * Set when a word from the dictionary's "listener" array is heard; CheckSpeechResult sends a
     * command only while it is true.
     */
    static boolean listener_active = false;
    /**
     * endWord_active marks that a word from the "end" array was heard; endWord_completted and
     * command_sent keep the same phrase from being processed twice before onResults resets them.
     */
    static boolean endWord_active = false;
    static boolean endWord_completted = false;
    static boolean command_sent = false;
    /**
     * Makes the main timer try to download the speech dictionaries at most once per server;
     * ChangeServerTo sets it back to false.
     */
    static boolean _triedToLoadDicts = false;
    static boolean _muted = false;
    /**
     * Gates almost every Log.d call in the class.
     */
    static boolean __debugable = true;
    /**
     * Number of FET rows; each row holds four characters, and the FET arrays are sized from it.
     */
    static byte __FetQuantity = 13;
    /**
     * Countdown in ticks of the 10 ms socket-close task: a write sets it to 300, roughly three
     * seconds, and a ping reply sets it to 1, so the socket is closed only after a reply arrives
     * or the wait runs out.
     */
    static int waitForInComing = 0;

    JSONObject speechDictionary;
    JSONObject subjectDictionary;
    JSONObject placeDictionary;

    InetAddress __serverAddress;

    Socket socket;
    CommsThread commsThread;
    /**
     * Number of server slots; it sizes every per-slot array and the outer home-icon list.
     */
    int serverSlotQuantity = 10;
    /**
     * Polling period in milliseconds, derived from the slot's seconds value, e.g. 5 s gives 5000.
     */
    int refresh_timer = 5000;
    /**
     * Connect timeout in milliseconds for the TCP socket.
     */
    int socketTimeOut = 2500;
    /**
     * Three-step ping history: ping is set when a reply arrives, and each Ping or AlarmPing shifts
     * ping into _ping and _ping into __ping, so a change in reachability can be detected and the
     * page redrawn.
     */
    static boolean ping = false;
    static boolean _ping = false;
    static boolean __ping = false;

    Timer _timer;
    TimerTask _timerTask;

    Timer _refreshTimer;
    TimerTask _refreshTimerTask;

    Timer _pausedTimer;
    TimerTask _pausedTimerTask;

    Timer _socketCloseTimer;
    TimerTask _socketCloseTimerTask;

    ViewPager pager;
    MyPageAdapter pageAdapter;


    /**
     * One icon on the home page: res is a drawable resource id, iconNumber a caller-chosen number,
     * zero marks the placeholder that keeps each slot's list non-empty, and elementList holds the
     * icon's stored strings.
     */
    public class HomeIcons {
        String name;
        int res = 0;
        boolean zero;

        int iconNumber = 0;

        // a bejegyzésekhez tartozó payloadok ebben vannak:
        List<String> elementList = new ArrayList<>();
    }
    /**
     * One inner list of icons per server slot, indexed by actualServer; onCreate pads it so every
     * slot exists with at least one entry, and the whole structure is saved as a single Gson JSON
     * string.
     */
    ArrayList<ArrayList<HomeIcons>> homeIconsArrayList = new ArrayList<ArrayList<HomeIcons>>(serverSlotQuantity);

    /**
     * Shared connection flags: portOk means the last connect succeeded, closeSocketCommunication
     * asks the close task to drop the socket, sendInProgress blocks closing and parallel writes,
     * serverConnected means a CommsThread is running, and connectSocketTask means a connect is
     * pending.
     */
    static boolean portOk = false;
    static boolean closeSocketCommunication = false;
    static boolean sendInProgress = false;
    static boolean serverConnected = false;
    static boolean connectSocketTask = false;

    /**
     * Set by fragments through setBoolean; RefreshPage checks them in order to decide which
     * fragment to recreate.
     */
    boolean fragmentIconListMenuActive = false;
    boolean fragmentIconHomeActive = false;
    boolean fragmentConnectionActive = false;
    boolean fragmentControledRelaysActive = false;
    /**
     * When false, the main and paused timers are created but never scheduled.
     */
    boolean timerON = true;
    private final String PREF_NAME = "Settings";
    int _callDesc = 0;
    boolean hostAvailable = false;
    /**
     * Per-slot settings, one element per server slot, persisted under keys like "_port[3]"; most
     * getters and setters work on the element at actualServer.
     */
    private boolean[] _serverActive = new boolean[serverSlotQuantity];
    private String[] _serverName = new String[serverSlotQuantity];
    private String[] _serverAddress = new String[serverSlotQuantity];
    private int[] _port = new int[serverSlotQuantity];
    private int[] _HTMLport = new int[serverSlotQuantity];
    private String[] _username = new String[serverSlotQuantity];
    private String[] _password = new String[serverSlotQuantity];
    private int[] _refresh_timer = new int[serverSlotQuantity];
    /**
     * Index of the selected server slot; it picks the settings, the icon list and the connection
     * target.
     */
    private int actualServer = 0;
    private int actualSensor = 0;
    private int actualIcon = 0;
    /**
     * Scroll positions kept here for fragments so they survive fragment recreation.
     */
    private int scrollYRelays = 0;
    private int scrollYPCAs = 0;
    /**
     * Each page flag turns on when the first description of that kind arrives; _PAGES false means
     * the pager's fragment list must be rebuilt to include the new pages.
     */
    static boolean _PCA_page = false;
    static boolean _Relay_page = false;
    static boolean _Fet_page = false;
    static boolean _Sensor_page = false;
    static boolean _PAGES = false;
    /**
     * Page-refresh request read by the 100 ms refresh task: 255 means nothing to do, 254 means
     * redraw the current view through RefreshPage, and any other value is a pager index passed to
     * CallPage.
     */
    static int needRefresh = 255;
    public static boolean disableRefresh = false;
    static boolean descriptionsLoaded = false;
    static boolean variablesLoaded = false;
    /**
     * One state character per relay as sent by the server; ClearVariables fills it with 'X' for
     * unknown.
     */
    static char[] relays = new char[64]; // <= 8*8 relays
    /**
     * Relay names indexed by the id the server sends, with one extra element.
     */
    static String[] relayDescription = new String[64+1];
    /**
     * Thermostat settings per relay: the activating sensor id and the switch-on and switch-off
     * temperatures, filled from 'C' replies.
     */
    static int[] relay_thermoActivator = new int[64];
    static float[] relay_min_temp_ON = new float[64];
    static float[] relay_max_temp_OFF = new float[64];
    /**
     * Four state characters per FET channel, filled from 'F' replies.
     */
    static char[][] fets = new char[__FetQuantity][4];
    static String[] fetDescription = new String[__FetQuantity+1];
    /**
     * ClearVariables sets every element to 255 until a reading arrives.
     */
    static float[] thermoSensor = new float[100+1]; //Sensors on I2C address  => +1 to fit with address
    static String[] thermoSensorDescription = new String[100+1];
    /**
     * Humidity readings stored at the server's sensor id plus one, so index 0 is left unused.
     */
    static float[] humiditySensor = new float[10+1];
    static String[] humiditySensorDescription = new String[10+1];
    /**
     * Four state characters for each of 256 PCA channels, filled from 'P' replies.
     */
    static char[][] pcas = new char[255+1][4];
    static String[] pcaDescription = new String[256+1];
    static int[] PCA_thermoActivator = new int[255+1];
    static float[] pca_min_temp_ON = new float[255+1];
    static float[] pca_max_temp_OFF = new float[255+1];
    /**
     * Current pager index; it starts at 1, which is the home page in getFragments.
     */
    static int pagerPosition = 1;
    /**
     * _alarmActive follows the server's ping replies; _alarmNotificated makes the paused task
     * raise the alarm once per activation and clear it once.
     */
    static boolean _alarmActive = false;
    static boolean _alarmNotificated = false;

    /**
     * Parses each received chunk by its first character and writes the result into the static
     * arrays; msg.arg1 is the byte count and msg.obj the byte buffer, and any changed value sets
     * needRefresh to 254.
     */
    static Handler UIupdater = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            int numOfBytesReceived = msg.arg1;
            byte[] buffer = (byte[]) msg.obj;
            // Decodes the buffer with the platform default charset and keeps only the first arg1
            // characters, dropping leftover bytes from earlier reads.
            String strReceived = new String(buffer).substring(0, numOfBytesReceived);
            inComing = (inComing == null || inComing.endsWith("\0") ? "" : inComing) + strReceived;   // this exchange's lines, for the console
            int i;
            // Every branch below parses only this chunk, so a reply must start with its type
            // character and fit in one message.
            char[] _inComing = strReceived.toCharArray();

            // ALARM STATUS
            if (_inComing[0] == '!') {
                // '!' and '.' are the two answers to the bare "." ping; '!' reports an active
                // alarm and, on the change from inactive, redraws the page.
                if (!_alarmActive) needRefresh = 254;
                _alarmActive = true;

            }
            else if (_inComing[0] == '.') {
                _alarmActive = false;
            }

            // A ping reply means the exchange is over: the close task may drop the socket,
            // waitForInComing 1 replaces the 300-tick wait so that happens on the next tick, and a
            // missing reply in the previous round (_ping false) means reachability changed and the
            // page needs redrawing.
            if (_inComing[0] == '.' || _inComing[0] == '!') {
                closeSocketCommunication = true;
                waitForInComing = 1;
                if (__debugable) Log.d("Sockets", " Pong");
                if (!_ping) needRefresh = 254;
                ping = true;
            }



            // Format is 'R', one character per relay, then one trailing character that is skipped;
            // e.g. "R01X\n" sets relays 0, 1, 2 to '0', '1', 'X'.
            if (_inComing[0] == 'R'){

                for (i = 1;i<(_inComing.length-1);i++){

                    if (relays[i-1] != _inComing[i]) {
                        needRefresh = 254;
                    }

                    relays[i-1] = _inComing[i];
                }
            }

            else if (_inComing[0] == 'r'){

                // Format is 'r' followed by "id=text<" pairs until '>' or a newline; the for
                // loop's i++ skips each '=' and '<'. Example "r3=Lamp<>": id 3 is read up to the
                // '=' at index 2, "Lamp" up to the '<' at index 7, then index 8 is '>' and parsing
                // stops, leaving relayDescription[3] = "Lamp".
                descriptionsLoaded = true;
                boolean _id = true;
                String _value;
                int __id = 0;

                if(__debugable) Log.d("Sockets", " strReceived:" + strReceived);
                for (i = 1;i<_inComing.length;i++){

                    _value = "";
                    if (_inComing[i] == '>') break;
                    else if (_inComing[i] == '\n') break;

                    if (_id) {
                        while (_inComing[i] != '=') {
                            _value += _inComing[i];
                            i++;
                        }
                        __id = Integer.parseInt(_value);
                        _id = false;
                    }
                    else {
                        while (_inComing[i] != '<') {
                            _value += _inComing[i];
                            i++;
                        }
                        _id = true;

                        if (_value != "") {
                            relayDescription[__id] = _value;
                            // The first relay description turns the relay page on and clears
                            // _PAGES, so RefreshPage rebuilds the pager with that page added.
                            if (!_Relay_page) {
                                _Relay_page = true;
                                _PAGES = false;
                                needRefresh = 254;
                            }
                        }
                    }
                }
            }

            else if (_inComing[0] == 'T'){

                // Format is 'T' followed by "id=value;" pairs up to a newline, with values in
                // hundredths; e.g. "T72=2150;\n" stores 21.5 at thermoSensor[72].
                String _value;
                int __id;
                i = 1;

                while (_inComing[i] != '\n')
                {
                    _value = "";

                    while (_inComing[i] != '=') {
                        _value += _inComing[i];
                        i++;
                    }
                    i++;

                    __id = Integer.parseInt(_value);

                    _value = "";
                    while (_inComing[i] != ';') {
                        _value += _inComing[i];
                        i++;
                    }
                    // Dividing by 100 turns the server's integer hundredths into degrees.
                    float __value = Float.parseFloat(_value)/100;
                    i++;
                    if (thermoSensor[__id]!= __value)
                    {
                        needRefresh = 254;
                        thermoSensor[__id] = __value;
                    }
                }

            }

            else if (_inComing[0] == 't'){

                // Same "id=text<" layout as the relay descriptions, stored by sensor id and
                // switching the sensor page on.
                descriptionsLoaded = true;
                boolean _id = true;
                String _value;
                int __id = 0;

                if(__debugable) Log.d("Sockets", " strReceived:" + strReceived);
                for (i = 1;i<_inComing.length;i++){

                    _value = "";
                    if (_inComing[i] == '>') break;
                    else if (_inComing[i] == '\n') break;

                    if (_id) {
                        while (_inComing[i] != '=') {
                            _value += _inComing[i];
                            i++;
                        }
                        __id = Integer.parseInt(_value);
                        _id = false;
                    }
                    else {
                        while (_inComing[i] != '<') {
                            _value += _inComing[i];
                            i++;
                        }
                        _id = true;

                        if (_value != "") {
                            thermoSensorDescription[__id] = _value;
                            if (!_Sensor_page) {
                                _Sensor_page = true;
                                _PAGES = false;
                                needRefresh = 254;
                            }
                        }
                    }
                }
            }

            else if (_inComing[0] == 'H'){

                // Like 'T' but in tenths and with the id shifted by one; e.g. "H0=455;\n" stores
                // 45.5 at humiditySensor[1].
                String _value;
                int __id;
                i = 1;

                while (_inComing[i] != '\n')
                {
                    _value = "";

                    while (_inComing[i] != '=') {
                        _value += _inComing[i];
                        i++;
                    }
                    i++;

                    __id = Integer.parseInt(_value);
                    __id = __id + 1;

                    _value = "";
                    while (_inComing[i] != ';') {
                        _value += _inComing[i];
                        i++;
                    }
                    float __value = Float.parseFloat(_value)/10;
                    i++;
                    if (humiditySensor[__id]!= __value)
                    {
                        needRefresh = 254;
                        humiditySensor[__id] = __value;
                    }
                }

            }

            else if (_inComing[0] == 'h'){

                // Descriptions are stored at id plus one so they line up with the humidity
                // readings.
                descriptionsLoaded = true;
                boolean _id = true;
                String _value;
                int __id = 0;
                if (__debugable) Log.d("Sockets", " strReceived:" + strReceived);

                for (i = 1;i<_inComing.length;i++){

                    _value = "";
                    if (_inComing[i] == '>') break;
                    else if (_inComing[i] == '\n') break;

                    if (_id) {
                        while (_inComing[i] != '=') {
                            _value += _inComing[i];
                            i++;
                        }
                        __id = Integer.parseInt(_value);
                        _id = false;
                    }
                    else {
                        while (_inComing[i] != '<') {
                            _value += _inComing[i];
                            i++;
                        }
                        _id = true;

                        if (_value != "") {
                            humiditySensorDescription[__id+1] = _value;
                            if (!_Sensor_page) {
                                _Sensor_page = true;
                                _PAGES = false;
                                needRefresh = 254;
                            }
                        }
                    }
                }
            }

            else if (_inComing[0] == 'C'){

                // Format is 'C' followed by "id-activator:on,off;" groups up to a newline; ids
                // below 2000 are relays, ids from 2000 up are PCA channels at id minus 2000, and
                // temperatures are in tenths. Example "C2003-5:215,230;\n" gives PCA 3 activator
                // 5, on at 21.5 and off at 23.0.
                String _value;
                int __id, _activator;
                float __ON, __OFF;
                i = 1;

                while (_inComing[i] != '\n')
                {
                    _value = "";

                    while (_inComing[i] != '-') {
                        _value += _inComing[i];
                        i++;
                    }
                    i++;

                    __id = Integer.parseInt(_value);

                    _value = "";
                    while (_inComing[i] != ':') {
                        _value += _inComing[i];
                        i++;
                    }
                    _activator = Integer.parseInt(_value);
                    i++;

                    if (__id<2000){
                        if (relay_thermoActivator[__id]!= _activator)
                        {
                            needRefresh = 254;
                            relay_thermoActivator[__id] = _activator;
                        }
                    }
                    else {
                        if (PCA_thermoActivator[__id-2000]!= _activator)
                        {
                            needRefresh = 254;
                            PCA_thermoActivator[__id-2000] = _activator;
                        }
                    }

                    ////// ON
                    _value = "";
                    while (_inComing[i] != ',') {
                        _value += _inComing[i];
                        i++;
                    }
                    __ON = Float.parseFloat(_value)/10;
                    i++;

                    if (__id<2000){
                        if (relay_min_temp_ON[__id]!= __ON)
                        {
                            needRefresh = 254;
                            relay_min_temp_ON[__id] = __ON;
                        }
                    }
                    else {
                        if (pca_min_temp_ON[__id-2000]!= __ON)
                        {
                            needRefresh = 254;
                            pca_min_temp_ON[__id-2000] = __ON;
                        }
                    }

                    ///// OFF
                    _value = "";
                    while (_inComing[i] != ';') {
                        _value += _inComing[i];
                        i++;
                    }
                    __OFF = Float.parseFloat(_value)/10;
                    i++;

                    if (__id<2000){
                        if (relay_max_temp_OFF[__id]!= __OFF)
                        {
                            needRefresh = 254;
                            relay_max_temp_OFF[__id] = __OFF;
                        }
                    }
                    else {
                        if (pca_max_temp_OFF[__id-2000]!= __OFF)
                        {
                            needRefresh = 254;
                            pca_max_temp_OFF[__id-2000] = __OFF;
                        }
                    }

                }

            }

            else if (_inComing[0] == 'F'){

                // Four characters per FET starting at index 1; a row is filled only while index+4
                // is below the length, so the final character is never consumed and rows beyond
                // the data keep their old values. All 13 rows need "F", 52 state characters and at
                // least one more.
                int __index = 1;

                for (i = 0;i<__FetQuantity;i++){

                    if ((__index+4)<_inComing.length){

                        if (fets[i][0] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        fets[i][0] = _inComing[__index];
                        __index++;

                        if (fets[i][1] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        fets[i][1] = _inComing[__index];
                        __index++;

                        if (fets[i][2] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        fets[i][2] = _inComing[__index];
                        __index++;

                        if (fets[i][3] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        fets[i][3] = _inComing[__index];
                        __index++;
                    }
                }

            }

            else if (_inComing[0] == 'f'){

                // Same "id=text<" layout, stored as FET descriptions and switching the FET page
                // on.
                descriptionsLoaded = true;
                boolean _id = true;
                String _value;
                int __id = 0;

                if (__debugable) Log.d("Sockets", " strReceived:" + strReceived);

                for (i = 1;i<_inComing.length;i++){

                    _value = "";
                    if (_inComing[i] == '>') break;
                    else if (_inComing[i] == '\n') break;

                    if (_id) {
                        while (_inComing[i] != '=') {
                            _value += _inComing[i];
                            i++;
                        }
                        __id = Integer.parseInt(_value);
                        _id = false;
                    }
                    else {
                        while (_inComing[i] != '<') {
                            _value += _inComing[i];
                            i++;
                        }
                        _id = true;

                        if (_value != "") {
                            fetDescription[__id] = _value;
                            if (!_Fet_page) {
                                _Fet_page = true;
                                _PAGES = false;
                                needRefresh = 254;
                            }
                        }
                    }
                }
            }

            else if (_inComing[0] == 'P'){

                // Same four-characters-per-channel layout as 'F', for up to 256 PCA channels.
                int __index = 1;

                if (__debugable) Log.d("Sockets", " PCA_Incoming_length:"+_inComing.length);

                for (i = 0;i<255+1;i++){

                    if ((__index+4)<_inComing.length){

                        if (pcas[i][0] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        pcas[i][0] = _inComing[__index];
                        __index++;

                        if (pcas[i][1] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        pcas[i][1] = _inComing[__index];
                        __index++;

                        if (pcas[i][2] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        pcas[i][2] = _inComing[__index];
                        __index++;

                        if (pcas[i][3] != _inComing[__index]) {
                            needRefresh = 254;
                        }
                        pcas[i][3] = _inComing[__index];
                        __index++;
                    }
                }

            }

            else if (_inComing[0] == 'p'){

                // Same "id=text<" layout, stored as PCA descriptions and switching the PCA page
                // on.
                descriptionsLoaded = true;
                boolean _id = true;
                String _value;
                int __id = 0;

                if (__debugable) Log.d("Sockets", " strReceived:" + strReceived);

                for (i = 1;i<_inComing.length;i++){

                    _value = "";
                    if (_inComing[i] == '>') break;
                    else if (_inComing[i] == '\n') break;

                    if (_id) {
                        while (_inComing[i] != '=') {
                            _value += _inComing[i];
                            i++;
                        }
                        __id = Integer.parseInt(_value);
                        _id = false;
                    }
                    else {
                        while (_inComing[i] != '<') {
                            _value += _inComing[i];
                            i++;
                        }
                        _id = true;

                        if (_value != "") {
                            pcaDescription[__id] = _value;
                            if (!_PCA_page) {
                                _PCA_page = true;
                                _PAGES = false;
                                needRefresh = 254;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the pager, restores settings and state, and starts the socket-close task; the main,
     * refresh and paused timers are handled in onStart and onStop.
     */
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (__debugable) Log.d("life", "MainActivity onCreate");

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asks for microphone access up front because the speech recognizer needs it.
            checkPermission();
        }

        myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The icon list is restored before the padding loop below, so saved entries survive and
        // only missing slots get placeholders.
        loadHomeIconsArrayList();

        // You will need a ViewPager as the container for your pages.
        setContentView(R.layout.activity_page_view);
        List<Fragment> fragments = getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        // Remembers the selected page so RefreshPage and CallPage can return to it after resetting
        // the adapter.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                pagerPosition = i;
                if(__debugable) Log.d("log:", String.valueOf(i));
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // Adds a one-element list holding a zero placeholder for each slot that is missing, so
        // get(actualServer).get(0) is valid for every slot.
        for (int i=homeIconsArrayList.size(); i<serverSlotQuantity; i++) {

            HomeIcons _newHomeIcon = new HomeIcons();
            ArrayList<HomeIcons> _tempArrayList = new ArrayList<>();
            _newHomeIcon.zero = true;
            _tempArrayList.add(_newHomeIcon);
            homeIconsArrayList.add(_tempArrayList);
        }

        // loadSettings may switch to the first active slot and restarts the main timer;
        // ClearVariables then resets all state arrays and page flags so the first poll sends the
        // full query.
        loadSettings();
        ClearVariables();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, asks for the overlay permission used by the alarm dialog when
            // the app is not in front.
            requestPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},1234);
        }

        // Turns off HTTP keep-alive, so each backup, restore and dictionary request uses a new
        // connection.
        System.setProperty("http.keepAlive", "false");

        // The 10 ms close task runs for the whole activity life and is stopped only in onDestroy.
        StartSocketCloseTimer();
    }

    @Override
    protected void onStart()
    {
        // Coming to the foreground replaces the slow background pinging with the main polling
        // timer and the 100 ms page refresh.
        super.onStart();

        if (__debugable) Log.d("life", "MainActivity onStart");

        // Gives WriteToServerTask a socket object to check before any connect has run.
        socket = new Socket();

        StopPausedTimer();
        StartTimer();
        StartRefreshTimer();
    }

    public void onResume() {
        super.onResume();

        if (__debugable) Log.d("life", "MainActivity onResume");

        // Pings right away on resume instead of waiting for the first timer tick.
        Ping();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (__debugable) Log.d("life", "MainActivity onPause");
    }

    @Override
    public void onStop() {
        // Going to the background stops polling and page refresh, drops the connection, and starts
        // the paused timer, which keeps pinging so alarms are still noticed.
        super.onStop();

        if (__debugable) Log.d("life", "MainActivity onStop");

        StopTimer();
        StopRefreshTimer();
        CloseSocket();
        StartPausedTimer();
    }

    @Override
    protected void onDestroy() {
        // Stops the background timers, releases the recognizer only if it was started, and
        // restores the ring volume saved by Mute.
        super.onDestroy();

        StopPausedTimer();
        StopSocketCloseTimer();

        if(speeching) speechRecognizer.destroy();
        UnMute();
    }


    /**
     * Shifts the ping history, starts a connect if none is running or pending, and sends either
     * the bare ping or the full query depending on whether descriptions are loaded.
     */
    public void Ping () {

        if (__debugable) Log.d("Pages","actual pager:"+pager.getAdapter());

        // Worked case: a reply two rounds ago (__ping true) and none in the last two (_ping and
        // ping false) means the server was lost, so the page is redrawn.
        if (__ping && !_ping && !ping) needRefresh = 254;
        __ping = _ping;
        _ping = ping;
        ping = false;

        // Bytes '.' and newline; the third element keeps its default zero.
        byte[] __tempByte = new byte[3];
        __tempByte[0] = (byte) '.';
        __tempByte[1] = (byte) '\n';

        // The connect runs in the background, so portOk below still reflects the previous attempt.
        if (!serverConnected && !connectSocketTask) {
            if (!portOk) closeSocketCommunication = false;
            connectSocketTask = true;
            if (__debugable) Log.d("Sockets", "-------------------\nPing - ConnectSocketTask().execute();");
            new ConnectSocketTask().execute();
        }

        if(portOk) {
            if (__debugable) Log.d("Sockets", "Ping - WriteToServerTask - ping");

            // Once descriptions are loaded only the bare ping is written, without credentials;
            // before that the full query goes through sendToServer, each "?X" line asking for one
            // reply type that UIupdater parses.
            if (descriptionsLoaded) new WriteToServerTask().execute(__tempByte);
            else {
                sendToServer("?D\n?C\n?R\n?F\n?T\n?H\n?P");
            }
        }
        else closeSocketCommunication = true;
    }


    /**
     * Same as Ping but never sends the full query; the paused timer uses it in the background just
     * to learn the alarm state from the reply.
     */
    public void AlarmPing () {

        if (__ping && !_ping && !ping) needRefresh = 254;
        __ping = _ping;
        _ping = ping;
        ping = false;

        byte[] __tempByte = new byte[3];
        __tempByte[0] = (byte) '.';
        __tempByte[1] = (byte) '\n';

        if (!serverConnected && !connectSocketTask) {
            if (!portOk) closeSocketCommunication = false;
            connectSocketTask = true;
            if (__debugable) Log.d("Sockets", "Ping - ConnectSocketTask().execute();");
            new ConnectSocketTask().execute();
        }

        if(portOk) {
            if (__debugable) Log.d("Sockets", "Ping - WriteToServerTask - ping");
            new WriteToServerTask().execute(__tempByte);
        }
        else closeSocketCommunication = true;

    }


    /**
     * Stops the communication thread only when a connection exists, then clears the flags so the
     * next Ping or send opens a new connection.
     */
    public void CloseSocket(){
        if(serverConnected) commsThread.cancel();
        serverConnected = false;
        connectSocketTask = false;
    }

    /**
     * Resolves the selected slot's address, opens a fresh socket with socketTimeOut and starts a
     * CommsThread on it; hostAvailable and portOk record the outcome, and needRefresh is set only
     * when they change.
     */
    private class ConnectSocketTask  extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                if (__debugable) Log.d("Sockets", "try to connect to Host");
                // A name that cannot be resolved jumps to the UnknownHostException handler below.
                __serverAddress = InetAddress.getByName(_serverAddress[actualServer]);

                // Redraw only on the change from unreachable to reachable, not on every connect.
                if(!hostAvailable) {
                    hostAvailable = true;
                    needRefresh = 254;
                }

                try
                {
                    if (__debugable) Log.d("Sockets", "try start commsThread");

                    // Keeps the close task from closing the socket while the connect is running;
                    // it is cleared again at the end of the method.
                    sendInProgress = true;

                    if (socket != null) {
                        socket = null;
                        if (__debugable) Log.d("Sockets", "socket = NULL");
                    }
                    // A new Socket is made for each attempt, so the object replaced in onStart is
                    // not reused.
                    socket = new Socket();
                    socket.setKeepAlive(false);

                    socket.connect(new InetSocketAddress(__serverAddress, _port[actualServer]), socketTimeOut);
                    commsThread = new CommsThread(socket);

                    commsThread.start();
                    portOk = true;
                    serverConnected = true;
                    if (__debugable) Log.d("Sockets", "Server CONNECTED");
                }
                catch (IOException e)
                {
                    if (__debugable) Log.d("Sockets-e", "port failed");
                    if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
                    // The refresh and flag resets run only when the port was working before, so
                    // repeated failures do not trigger repeated redraws.
                    if(portOk) {
                        portOk = false;
                        needRefresh = 254;
                        sendInProgress = false;
                        connectSocketTask = false;
                    }
                }
            }
            catch (UnknownHostException e)
            {
                if (__debugable) Log.d("Sockets-e", "ConnectSocketTask");
                if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
                if(hostAvailable) {
                    hostAvailable = false;
                    needRefresh = 254;
                    closeSocketCommunication = true;
                    connectSocketTask = false;
                }
                portOk = false;
            }
            catch (IOException e)
            {
                if (__debugable) Log.d("Sockets-e", "ConnectSocketTask-doInBackground");
                if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
                if(hostAvailable) {
                    hostAvailable = false;
                    needRefresh = 254;
                    closeSocketCommunication = true;
                    connectSocketTask = false;
                }
                portOk = false;
            }
            // Reached after every branch, so a failed connect no longer blocks the close task.
            sendInProgress = false;
            return null;
        }
    }

    /**
     * Switches to another slot: drops the current connection, wipes the state arrays, saves the
     * slot choice, restarts polling with that slot's interval, stops speech, and pings the new
     * server. descriptionsLoaded and variablesLoaded are false afterwards, so the next main-timer
     * tick sends the full query.
     */
    public void ChangeServerTo(int server) {

        if (__debugable)  Log.d("Sockets", "ChangeServer() Called");
        closeSocketCommunication = true;

        actualServer = server;
        ping = false;

        if (serverConnected) commsThread.cancel();
        serverConnected = false;
        ClearVariables();
        saveSettings();
        descriptionsLoaded = false;
        variablesLoaded = false;

        // The stored interval is in seconds; e.g. 5 becomes a 5000 ms period.
        refresh_timer = _refresh_timer[server] * 1000;
        RestartTimer();

        StopSpeechRecogniser();
        // Lets the main timer download the new server's dictionaries after its first ping reply.
        _triedToLoadDicts = false;
        speechTurnedOn = false;

        needRefresh = 254;
        Ping();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void send(String _variable){
        // Public entry point for fragments; empty strings are dropped before any connect attempt.
        Log.d("Sockets", "send: " + _variable);

        if (!_variable.isEmpty()) {
            sendToServer(_variable);
        }
    }


    /**
     * Starts a connect if needed, then queues one write: the Base64 of "username:password" with
     * the DEFAULT flag, which ends in a line break, then the message, then a newline, so the
     * credentials sit on their own line ahead of the command.
     */
    private void sendToServer(String message) {

        if (__debugable) Log.d("Sockets", "sendToServer: " + message);

        // Unlike Ping, this clears closeSocketCommunication unconditionally, so a send keeps the
        // new connection open.
        if (!serverConnected && !connectSocketTask) {
            if (__debugable) Log.d("Sockets", "sendToServer1: ");
            connectSocketTask = true;
            closeSocketCommunication = false;
            if (__debugable) Log.d("Sockets", "sendToServer - ConnectSocketTask().execute();");
            new ConnectSocketTask().execute();
        }

        if(portOk || connectSocketTask) {   // a write queued behind the connection goes out once it is made

            if (__debugable) Log.d("Sockets", "portOk");

            // Messages starting with 'f' are dropped when the previous write was under 150 ms ago;
            // e.g. a write at t=900 ms drops an "f..." message at t=1000 ms, while any other
            // message passes.
            if ((System.currentTimeMillis() - _timerRef)>150||message.charAt(0)!='f') {

                String toEncode = _username[actualServer] + ":" + _password[actualServer];
                byte[] byteArray = Base64.encode(toEncode.getBytes(), Base64.DEFAULT);
                String encodedBytes = new String(byteArray);

                String toSend = encodedBytes;
                toSend += message;
                toSend += '\n';

                byte theByteArray[] = toSend.getBytes();

                new WriteToServerTask().execute(theByteArray);

                _timerRef = System.currentTimeMillis();
            }
        }
    }


    /**
     * Writes the bytes only when the port and host are up, no other write or connect is using the
     * socket, and the socket is open; a write arms the 300-tick reply wait for the close task.
     */
    private class WriteToServerTask extends AsyncTask<byte[], Void, Void>
    {
        @Override
        protected Void doInBackground(byte[]... data)
        {
            if (portOk && hostAvailable) {
                if(!sendInProgress && socket.isConnected() && !socket.isClosed()){
                    sendInProgress = true;
                    // A write that finds sendInProgress set is skipped rather than retried.
                    commsThread.write(data[0]);
                    sendInProgress = false;

                    waitForInComing = 300;
                }
            }

            // Checked after every attempt: a closed or unconnected socket resets all connection
            // flags so the next Ping or send reconnects.
            if(!socket.isConnected() || socket.isClosed()) {
                portOk = false;
                hostAvailable = false;
                sendInProgress = false;
                serverConnected = false;
                connectSocketTask = false;
            }

            return null;
        }
    }


    /**
     * Used whenever the interval changes: the old Timer is cancelled and a new Timer and TimerTask
     * are made, since a cancelled Timer or an already scheduled TimerTask cannot be scheduled
     * again. The first run is after 200 ms, then every refresh_timer ms.
     */
    public void RestartTimer(){

        if(_timer!=null){
            _timer.cancel();
            _timer = null;
        }
        _timer = new Timer();
        initializeTimerTask();
        if (__debugable) Log.d("Timer", "refresh_timer ==" + refresh_timer);
        if (timerON) _timer.schedule(_timerTask,200,refresh_timer);
    }

    public void StartTimer(){
        StopTimer();   // onStart finds the timer that loadSettings started
        _timer = new Timer();
        initializeTimerTask();
        if (timerON) _timer.schedule(_timerTask,200,refresh_timer);
    }

    /**
     * Page-refresh and microphone task, first run after 100 ms and then every 100 ms.
     */
    public void StartRefreshTimer(){
        _refreshTimer = new Timer();
        initializeRefreshTimerTask();
        _refreshTimer.schedule(_refreshTimerTask,100,100);
    }

    /**
     * Background ping period is three times the polling period; e.g. 5000 ms gives 15000 ms.
     */
    public void StartPausedTimer(){
        _pausedTimer = new Timer();
        initializePausedTimerTask();
        if (timerON) _pausedTimer.schedule(_pausedTimerTask,200,refresh_timer*3);
    }

    public void StopTimer(){
        if(_timer!=null){
            _timer.cancel();
            _timer = null;
        }
    }

    public void StopRefreshTimer(){
        if(_refreshTimer!=null){
            _refreshTimer.cancel();
            _refreshTimer = null;
        }
    }

    public void StopPausedTimer(){
        if(_pausedTimer!=null){
            _pausedTimer.cancel();
            _pausedTimer = null;
        }
    }

    public void StopSocketCloseTimer(){
        if(_socketCloseTimer!=null){
            _socketCloseTimer.cancel();
            _socketCloseTimer = null;
        }
    }

    /**
     * Runs every 10 ms for the activity's lifetime; each run closes the socket when asked and
     * ticks down waitForInComing.
     */
    public void StartSocketCloseTimer(){
        _socketCloseTimer = new Timer();
        initializeSocketCloseTimerTask();
        _socketCloseTimer.schedule(_socketCloseTimerTask,100,10);
    }

    /**
     * Handlers made with the activity on the main thread; each Timer thread posts its work through
     * one of them so fields, fragments and views are touched on the main thread.
     */
    final Handler _pausedTimerHandler = new Handler();
    final Handler _refreshTimerHandler = new Handler();
    final Handler _timerHandler = new Handler();
    final Handler _socketCloseTimerHandler = new Handler();

    boolean _closeSocketDebugNotified = false;
    public void initializeSocketCloseTimerTask() {
        _socketCloseTimerTask = new TimerTask() {
            public void run() {
                _socketCloseTimerHandler.post(new Runnable() {
                    public void run() {

                        // The socket is closed only once a close was requested, no write or
                        // connect is running, and the reply wait has reached zero; otherwise the
                        // request stays pending for the next tick.
                        if(closeSocketCommunication && !sendInProgress && waitForInComing == 0){
                            if (__debugable) Log.d("Sockets", "CloseSocket thread (no sendInProgress)");
                            CloseSocket();
                            closeSocketCommunication = false;
                            _closeSocketDebugNotified = false;
                        }
                        else if(closeSocketCommunication && sendInProgress){
                            // Logs the blocked close once per request instead of every 10 ms.
                            if(!_closeSocketDebugNotified){
                                _closeSocketDebugNotified = true;
                                if (__debugable) Log.d("Sockets", "CloseSocket thread (sendInProgress)");
                            }
                        }
                        // With the 10 ms period, a write's 300 ticks give about three seconds for
                        // a reply.
                        if(waitForInComing!=0)waitForInComing--;
                    }
                });
            }
        };
    }

    /**
     * Each tick does the first step that applies: send the full query if descriptions are not
     * loaded; otherwise download dictionaries once after a ping reply; otherwise poll variables
     * while a reply has been seen and the controlled-relays fragment is closed; otherwise Ping.
     */
    public void initializeTimerTask() {
        _timerTask = new TimerTask() {
            public void run() {
                _timerHandler.post(new Runnable() {
                    public void run() {

                        if (!descriptionsLoaded) {
                            Log.d("Socket", "?D - timerHandler");
                            sendToServer("?D\n?C\n?R\n?F\n?T\n?H\n?P");
                            // The flags are set as soon as the query is queued, not when replies
                            // arrive, so the next tick moves on instead of repeating it.
                            descriptionsLoaded = true;
                            variablesLoaded = true;
                        }
                        else if(!_triedToLoadDicts && ping) {
                            _triedToLoadDicts = true;
                            new LoadDictJSONs().execute();
                        }
                        else if (!fragmentControledRelaysActive && ping) {
                            // The && binds before ||, so this reads !variablesLoaded ||
                            // (fragmentIconListMenuActive && !disableRefresh); either way the same
                            // poll is sent, and only this branch marks variables as loaded.
                            if (!variablesLoaded || fragmentIconListMenuActive && !disableRefresh) {
                                sendToServer("?C\n?R\n?F\n?T\n?H\n?P");
                                variablesLoaded = true;
                            }
                            else if (!disableRefresh) {
                                sendToServer("?C\n?R\n?F\n?T\n?H\n?P");
                            }
                        }
                        else {
                            // Only this branch calls Ping here, so once ping is true and the relay
                            // page is closed, ticks keep polling until something clears ping.
                            Ping();
                        }
                    }
                });
            }
        };
    }

    /**
     * Every 100 ms this handles page refresh and the microphone toggle on the main thread.
     */
    public void initializeRefreshTimerTask() {
        _refreshTimerTask = new TimerTask() {
            public void run() {
                _refreshTimerHandler.post(new Runnable() {
                    public void run() {

                        // While disableRefresh is set the request is kept in needRefresh, so it
                        // runs as soon as refreshing is allowed again.
                        if (needRefresh == 254 && !disableRefresh) {
                            RefreshPage();
                            needRefresh = 255;
                        }
                        else if (needRefresh != 255 && !disableRefresh){
                            CallPage(needRefresh);
                            needRefresh = 255;
                        }

                        // A mic press starts recognition when idle (sound, mute ringer, create
                        // recognizer, listen) and stops it when running.
                        if (micButton)
                        {
                            if (!speeching) {
                                PlaySound("select");
                                Mute();
                                StartSpeechRecogniser();
                                StartListening();
                                speeching = true;
                                needRefresh = 254;
                            }
                            else {
                                Log.d("Speech", "stop: ");
                                StopSpeechRecogniser();
                            }

                            micButton = false;
                        }
                    }
                });
            }
        };
    }

    /**
     * Each background tick sends AlarmPing and acts on the alarm state that earlier replies left
     * in the flags, since the reply to this tick's ping arrives later. The sound and the vibrator
     * are fetched once per StartPausedTimer call and shared by every tick and the dialog.
     */
    public void initializePausedTimerTask() {
        final MediaPlayer alarmSound = MediaPlayer.create(getBaseContext(), R.raw.alarm_1w);
        final Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);

        _pausedTimerTask = new TimerTask() {
            public void run() {

                _pausedTimerHandler.post(new Runnable() {
                    public void run() {
                        AlarmPing();

                        // Alarm cleared: the loop is turned off so the sound stops after the
                        // current play, and vibration is cancelled.
                        if(!_alarmActive && _alarmNotificated){
                            _alarmNotificated = false;
                            Toast.makeText(MainActivity.this,
                                    "Alarm OFF", Toast.LENGTH_LONG).show();

                            alarmSound.setLooping(false);
                            v.cancel();

                        }

                        // New alarm: looping sound, a repeating vibration and a dialog, raised
                        // once until the alarm clears.
                        if (_alarmActive && !_alarmNotificated) {
                            Toast.makeText(MainActivity.this,
                                    "Alarm", Toast.LENGTH_LONG).show();

                            alarmSound.setLooping(true);
                            alarmSound.start();

                            _alarmNotificated = true;
                            // Pattern: no delay, 500 ms on, 1000 ms off, repeated from index 0
                            // until cancel.
                            v.vibrate(new long[]{0, 500, 1000}, 0);

                            // Built on the application context, so the dialog needs one of the
                            // system window types set below to show outside an activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                            builder.setTitle("myIO ALARM!");
                            builder.setMessage("Any alarm relay is turned on! ");

                            // add a neutral button to the alert box and assign a click listener
                            builder.setNeutralButton("Silent", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    alarmSound.setLooping(false);
                                    alarmSound.pause();
                                    v.cancel();

                                }

                            });
                            AlertDialog aDialog = builder.create();

                            // Window type by API level: 26 and above use the overlay type, 19 to
                            // 24 use the toast type, and others, including 25, use the system
                            // alert type.
                            if (Build.VERSION.SDK_INT >= 26) {
                                aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            }
                            else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 25) {
                                aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                            }
                            else{

                                aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }

                            // From API 25 an app's window over other apps needs "display over other apps".
                            if (Build.VERSION.SDK_INT < 25 || android.provider.Settings.canDrawOverlays(getApplicationContext())) aDialog.show();
                        }
                    }
                });
            }
        };
    }

    /////////////////////// Options menü ///////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu whose items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The console stops polling and covers the content view, and consumes the click; every
        // other item does its work and falls through to the superclass.
        int id = item.getItemId();
        if (id == R.id.console) {

            StopTimer();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            FragmentConsole fragmentConsole = new FragmentConsole();
            fragmentTransaction.replace(android.R.id.content, fragmentConsole, "fragment_console");
            fragmentTransaction.commit();
            return true;
        }

        if (id == R.id.call_desc) {
            sendToServer("?D");
        }

        else if (id == R.id.clear_list) {
            clearHomeIconsArrayList();
        }

        else if (id == R.id.backup_icon_list) {
            Backup backupSettings = new Backup();
            backupSettings.execute();
        }

        else if (id == R.id.restore_icon_list) {
            Restore restoreSettings = new Restore();
            restoreSettings.execute();
        }

        else if (id == R.id.LoadDictJSONs) {
            LoadDictJSONs loadDict = new LoadDictJSONs();
            loadDict.execute();
        }

        return super.onOptionsItemSelected(item);
    }




    ////////// SETTER & GETTER //////////
    public String getString(String _variable){  // <<<---- String varible with no array (only one value)
        // Dispatches on the name string; password, username, server address and name come from the
        // actualServer slot, and unknown names return a fixed placeholder text instead of null.
        if (_variable == "password") return _password[actualServer];
        else if (_variable == "username") return _username[actualServer];
        else if (_variable == "serverAddress") return _serverAddress[actualServer];
        else if (_variable == "inComing") return inComing;
        else if (_variable == "serverName") return _serverName[actualServer];
        else if (_variable == "speechText") return speechText;
        else return "Állítsd be a Getstring függvénybe...jó???";
    }

    /**
     * Writes the named value into the actualServer slot; unknown names are ignored and nothing is
     * saved until saveSettings runs.
     */
    public void setString(String _variable, String _value){  // <<<<< String variable with no array (only one value)
        if (_variable == "password") _password[actualServer] = _value;
        else if (_variable == "username") _username[actualServer] = _value;
        else if (_variable == "serverAddress") _serverAddress[actualServer] = _value;
        else if (_variable == "serverName") _serverName[actualServer] = _value;
        else if (_variable == "speechText") speechText = _value;
    }

    /**
     * Writes a password into any slot, used when settings for a slot other than the current one
     * are edited.
     */
    public void setStringInArray(String _variable, int _id, String _value){  // <<<<< String variable with array
        if (_variable == "_password") _password[_id] = _value;
    }

    /**
     * Returns '-' in place of a missing description so lists can show the entry; the id must lie
     * within the chosen array.
     */
    public String getStringFromArray(String _variable, int _id){  // <<<<< String variable with array
        if (_variable == "relayDescription") {

            if (relayDescription[_id] == null || relayDescription[_id] == "") return "-";
            else return relayDescription[_id];
        }
        else if (_variable == "fetDescription") {

            if (fetDescription[_id] == null || fetDescription[_id] == "") return "-";
            else return fetDescription[_id];
        }
        else if (_variable == "thermoSensorDescription") {

            if (thermoSensorDescription[_id] == null) return "-";
            else return thermoSensorDescription[_id];
        }
        else if (_variable == "humiditySensorDescription") {

            if (humiditySensorDescription[_id] == null) return "-";
            else return humiditySensorDescription[_id];
        }
        else if (_variable == "_serverName") return _serverName[_id];
        else if (_variable == "pcaDescription") {

            if (pcaDescription[_id] == null || pcaDescription[_id] == "") return "-";
            else return pcaDescription[_id];
        }
        else return "Állítsd be a GetstringFromArray függvénybe...jó???";
    }

    /**
     * Per-slot values come from actualServer; unknown names return the sentinel 7196.
     */
    public int getInt(String _variable){  // <<<---- Int variable with no array (only one value)
        if (_variable == "port") return _port[actualServer];
        else if (_variable == "HTMLport") return _HTMLport[actualServer];
        else if (_variable == "_refresh_timer") return _refresh_timer[actualServer];
        else if (_variable == "actualServer") return actualServer;
        else if (_variable == "actualSensor") return actualSensor;
        else if (_variable == "serverSlotQuantity") return serverSlotQuantity;
        else if (_variable == "actualIcon") return actualIcon;
        else if (_variable == "scrollYRelays") return scrollYRelays;
        else if (_variable == "scrollYPCAs") return scrollYPCAs;
        else if (_variable == "needRefresh") return needRefresh;
        else return 7196;
    }

    /**
     * Sets one named value; "port" is tested on its own and the rest form one else-if chain, so
     * each name still updates one field.
     */
    public void setInt(String _variable, int _value){
        if (_variable == "port") _port[actualServer] = _value;

        if (_variable == "HTMLport") _HTMLport[actualServer] = _value;

        else if (_variable == "_refresh_timer") {
            _refresh_timer[actualServer] = _value;
            refresh_timer = _value*1000;
            RestartTimer();
        }


        else if (_variable == "_callDesc") _callDesc = _value;

        else if (_variable == "needRefresh") needRefresh = _value;

        else if (_variable == "actualServer") actualServer = _value;

        else if (_variable == "actualSensor") actualSensor = _value;

        else if (_variable == "actualIcon") actualIcon = _value;

        else if (_variable == "scrollYRelays") scrollYRelays = _value;

        else if (_variable == "scrollYPCAs") scrollYPCAs = _value;

    }

    /**
     * Unknown names return the sentinel 3216.
     */
    public int getIntFromArray(String _variable, int _id){  // <<<---- Int variable with array
        if (_variable == "relay_thermoActivator") return relay_thermoActivator[_id];
        else if (_variable == "PCA_thermoActivator") return PCA_thermoActivator[_id];
        else return 3216;
    }

    /**
     * Direct reads from the state arrays; the index is not range-checked.
     */
    public char getFet(int _id, int _nr){  // <<<---- Fet szál kinyerése
        return fets[_id][_nr];
    }

    public char getRelay(int _id){  // <<<---- Relay szál kinyerése
        return relays[_id];
    }

    public char getPCA(int _id, int _nr){  // <<<---- PCA szál kinyerése
        return pcas[_id][_nr];
    }

    public float getThermoSensor(int _id) {
        return thermoSensor[_id];
    }

    /**
     * Index is the server's humidity id plus one, as stored by the 'H' branch.
     */
    public float getHumiditySensor(int _id) {
        return humiditySensor[_id];
    }

    /**
     * Unknown names return the sentinel 12345.
     */
    public float getFloatFromArray(String _variable, int _id){  // <<<---- Float variable with array
        if (_variable == "relay_min_temp_ON") return relay_min_temp_ON[_id];
        else if (_variable == "relay_max_temp_OFF") return relay_max_temp_OFF[_id];
        else if (_variable == "pca_min_temp_ON") return pca_min_temp_ON[_id];
        else if (_variable == "pca_max_temp_OFF") return pca_max_temp_OFF[_id];
        else return 12345;
    }

    /**
     * Returns the current slot's list itself, so changes made through it stay in memory and need
     * saveHomeIconsArrayList to persist.
     */
    public ArrayList<HomeIcons> getHomeIconsArrayList(){
        return homeIconsArrayList.get(actualServer);
    }

    ////////// SETTER & GETTER //////////
    public void setBoolean(String _variable, boolean _value){  // <<<---- Boolean variable with no array
        // Fragments report which view they show and toggle refresh and the microphone through
        // this; unknown names are ignored.
        if (_variable == "disableRefresh") disableRefresh = _value;

        else if (_variable == "hostAvailable") hostAvailable = _value;

        else if (_variable == "ping") ping = _value;

        else if (_variable == "fragmentConnectionActive") fragmentConnectionActive = _value;

        else if (_variable == "fragmentIconListMenuActive") fragmentIconListMenuActive = _value;

        else if (_variable == "fragmentControledRelaysActive") fragmentControledRelaysActive = _value;

        else if (_variable == "fragmentIconHomeActive") fragmentIconHomeActive = _value;

        else if (_variable == "descriptionsLoaded") descriptionsLoaded = _value;

        else if (_variable == "variablesLoaded") variablesLoaded = _value;

        else if (_variable == "micButton") micButton = _value;

    }

    public boolean getBoolean(String _variable){  // <<<---- Boolean variable with no array (only one value)
        // Unknown names return false.
        if (_variable == "hostAvailable") return hostAvailable;
        else if (_variable == "ping") return ping;
        else if (_variable == "speechTurnedOn") return speechTurnedOn;
        else if (_variable == "_alarmActive") return _alarmActive;
        else if (_variable == "__debugable") return __debugable;
        else if (_variable == "_PCA_page") return _PCA_page;
        else if (_variable == "_Relay_page") return _Relay_page;
        else if (_variable == "_Fet_page") return _Fet_page;
        else if (_variable == "_Sensor_page") return _Sensor_page;
        else if (_variable == "speeching") return speeching;
        else return false;
    }

    public boolean getBooleanFromArray(String _variable, int _id){  // <<<---- Boolean variable with array
        // Only "_serverActive" is supported; any other name returns false.
        if (_variable == "_serverActive") return _serverActive[_id];
        else return false;
    }

    public void setBooleanInArray(String _variable, int _id, boolean _value){  // <<<<< Boolean variable with array
        if (_variable == "_serverActive") _serverActive[_id] = _value;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    private List<Fragment> getFragments(){
        // Server selector and home are indexes 0 and 1, then PCA, relay, FET and sensor pages in
        // that fixed order, each only if its flag is set.
        List<Fragment> fList = new ArrayList<Fragment>();

        fList.add(FragmentServerSelector.newInstance());
        fList.add(FragmentIconHome.newInstance());


        if (_PCA_page)fList.add(FragmentPCAs.newInstance());

        if (_Relay_page)fList.add(FragmentRelays.newInstance());

        if (_Fet_page)fList.add(FragmentDimmers.newInstance());

        if (_Sensor_page)fList.add(FragmentSensors.newInstance());


        return fList;
    }

    /**
     * Setting the adapter again makes every page be recreated, because getItemPosition returns
     * POSITION_NONE, before jumping to the requested index.
     */
    public void CallPage(int _page){
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(_page);
    }

    /**
     * Each call* method below replaces the whole content view with a new instance of one fragment
     * through the framework fragment manager, separate from the support manager behind the pager.
     */
    public void callConnectionFragment() {


        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentConnection fragmentConnection = new FragmentConnection();
        fragmentTransaction.replace(android.R.id.content, fragmentConnection);
        fragmentTransaction.commit();

    }

    public void callAddHomeIconFragment() {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentAddHomeIcon fragmentAddHomeIcon = new FragmentAddHomeIcon();
        fragmentTransaction.replace(android.R.id.content, fragmentAddHomeIcon);
        fragmentTransaction.commit();

    }

    public void callIconListMenuFragment() {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentIconListMenu fragmentIconListMenu = new FragmentIconListMenu();
        fragmentTransaction.replace(android.R.id.content, fragmentIconListMenu);
        fragmentTransaction.commit();
    }

    public void callAddElement2ListFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentAddElement2List fragmentAddElement2List = new FragmentAddElement2List();
        fragmentTransaction.replace(android.R.id.content, fragmentAddElement2List);
        fragmentTransaction.commit();
    }

    public void callControlledRelays(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        FragmentControlledRelays fragmentControlledRelays = new FragmentControlledRelays();
        fragmentTransaction.replace(android.R.id.content, fragmentControlledRelays);
        fragmentTransaction.commit();
    }


    /**
     * Recreates whatever is on screen, checked in order: controlled relays, icon list menu,
     * connection settings, a pager whose page set changed, or the pager as is.
     */
    public void RefreshPage() {


        if (fragmentControledRelaysActive)
        {
            callControlledRelays();
        }
        else if (fragmentIconListMenuActive){
            callIconListMenuFragment();
        }


        else if (fragmentConnectionActive)
        {
            // The connection fragment is not recreated while the soft keyboard accepts text, so a
            // redraw does not wipe what the user is typing.
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (imm.isAcceptingText())
            {
                if (__debugable) Log.d("key","Software Keyboard was shown");
            }
            else
            {
                if (__debugable) Log.d("key","Software Keyboard was not shown");

                callConnectionFragment();
            }
        }



        else if ((_Sensor_page || _Fet_page || _Relay_page || _PCA_page) && !_PAGES) {

            // Rebuilds the fragment list once after a new page type appears; _PAGES true stops
            // this until ClearVariables or a new description clears it.
            List<Fragment> fragments = getFragments();
            if(__debugable) Log.d("Pages","new fragment pages : " + fragments);

            pageAdapter.fragments = fragments;
            pager.destroyDrawingCache();
            pager.setAdapter(pageAdapter);
            pager.setCurrentItem(pagerPosition);
            _PAGES = true;
        }

        else {
            pager.setAdapter(pageAdapter);
            pager.setCurrentItem(pagerPosition);
        }
    }

    /**
     * Appends to the current icon's list without saving it.
     */
    public void addElement(String _tempString) {
        homeIconsArrayList.get(actualServer).get(actualIcon).elementList.add(_tempString);
    }

    /**
     * Logs the icon as JSON before the change, removes by position because an int is passed, saves
     * the whole list and redraws.
     */
    public void deleteElement(int elementNumber) {
        if (__debugable) Log.d("deleteElement","actualServer: "+actualServer+"   actualIcon: "+actualIcon+"   elementNumber: "+elementNumber);

        Gson gson = new Gson();
        String json = gson.toJson(homeIconsArrayList.get(actualServer).get(actualIcon));
        if (__debugable) Log.d("deleteElement","JSON: "+json);
        homeIconsArrayList.get(actualServer).get(actualIcon).elementList.remove(elementNumber);
        saveHomeIconsArrayList();
        needRefresh = 254;

    }

    /**
     * Returns the current icon's list itself, not a copy.
     */
    public List<String> getElementList(){
        return homeIconsArrayList.get(actualServer).get(actualIcon).elementList;
    }

    ////////////////////////////////////// SETTINGS SAVE & LOAD //////////////////////////////////////

    public void Mute () {
        // Saves the ring and notification volumes, then sets the ring stream to zero with the
        // volume UI shown; on any exception _muted stays false, so UnMute will not restore
        // anything.
        try {
            _ringerBackup = myAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            _notificationBackup = myAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            myAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);

            _muted = true;

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores only the ring volume, and only after a successful Mute.
     */
    public void UnMute () {

        if(_muted) {
            try {
                myAudioManager.setStreamVolume(AudioManager.STREAM_RING, _ringerBackup, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }

            _muted = false;
        }
    }

    /**
     * Writes the selected slot and every slot's settings under indexed keys like "_port[3]",
     * commits synchronously, and restarts polling so a changed interval applies.
     */
    public void saveSettings() {

        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("actualServer", actualServer);

        for (int i = 0; i<serverSlotQuantity; i++) {

            String i_str = "["+i+"]";

            editor.putBoolean("_serverActive"+i_str, _serverActive[i]);
            editor.putString("_serverName"+i_str, _serverName[i]);
            editor.putString("_serverAddress"+i_str, _serverAddress[i]);
            editor.putInt("_port"+i_str, _port[i]);
            editor.putInt("_HTMLport"+i_str, _HTMLport[i]);
            editor.putString("_username"+i_str, _username[i]);
            editor.putString("_password"+i_str, _password[i]);
            editor.putInt("_refresh_timer"+i_str, _refresh_timer[i]);
        }

        editor.commit();
        RestartTimer();

    }

    /**
     * The whole nested list, every slot included, is stored as one JSON string under
     * "homeIconsArrayList".
     */
    public void saveHomeIconsArrayList() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(homeIconsArrayList);
        editor.putString("homeIconsArrayList", json);
        editor.commit();

        if (__debugable) Log.d("HomeIconsArrayList", "serialized string : " + json);
    }

    /**
     * Removes the stored list and trims each slot to its first entry, marked as a placeholder, so
     * every slot keeps one element as the rest of the code expects.
     */
    public void clearHomeIconsArrayList() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("homeIconsArrayList", null);
        editor.commit();
        for (ArrayList<HomeIcons> _slot : homeIconsArrayList) {
            _slot.subList(1, _slot.size()).clear();
            _slot.get(0).zero = true;
        }
        needRefresh = 254;
    }

    /**
     * Replaces the in-memory list with the stored one when present; otherwise the list stays as it
     * is and onCreate's padding fills the slots.
     */
    public void loadHomeIconsArrayList() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (__debugable) Log.d("loadHomeIconsArrayList", sp.getString("HomeIconsArrayList", ""));
        Gson gson = new Gson();
        String json = sp.getString("homeIconsArrayList", null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<ArrayList<HomeIcons>>>() {
            }.getType();
            homeIconsArrayList = gson.fromJson(json, type);
        }
    }

    /**
     * Downloads the icon list from the selected server's backup.jsn over HTTP with Basic
     * authentication, stores the text, reloads the list from it and requests a redraw; any failure
     * returns false and leaves the stored list unchanged.
     */
    private class Restore extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            String restoreString = new String();


            try {
                String _tempURL = "http://"+_serverAddress[actualServer]+":"+_HTMLport[actualServer]+"/backup.jsn";
                URL url = new URL(_tempURL);

                // Create the urlConnection
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("GET");
                httpCon.setDoInput(true);

                String toEncode = _username[actualServer] + ":" + _password[actualServer];
                // NO_WRAP keeps the Base64 on one line, as a header value requires, unlike the
                // DEFAULT flag used on the socket.
                byte[] byteArray = Base64.encode(toEncode.getBytes(), Base64.NO_WRAP);
                String encodedBytes = new String(byteArray);

                httpCon.setRequestProperty("Authorization", "Basic "+ encodedBytes);

                httpCon.connect();
                InputStream response = httpCon.getInputStream();

                BufferedReader rd = new BufferedReader(new InputStreamReader(response, "utf-8"));

                int incoming;
                // Reads one character at a time until read returns -1 at end of stream.
                do {
                    incoming = rd.read();
                    if(incoming != (-1)) {
                        restoreString +=(char) incoming;
                    }
                } while (!(incoming == (-1)));


                SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                Log.d("Restore", restoreString);

                editor.putString("homeIconsArrayList", restoreString);
                editor.commit();
                loadHomeIconsArrayList();
                needRefresh = 254;

                return true;

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {

                e1.printStackTrace();
                Log.d("Restore", e1.getLocalizedMessage());

            }

            return false;

        }
    }

    /**
     * Uploads the icon list as JSON to backup.jsn with an HTTP PUT and Basic authentication, with
     * 15 s connect and 10 s read timeouts.
     */
    private class Backup extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {


            try {
                Log.d("Backup", "Start");
                String _tempURL = "http://"+_serverAddress[actualServer]+":"+_HTMLport[actualServer]+"/backup.jsn";
                URL url = new URL(_tempURL);

                // Create the urlConnection
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("PUT");
                httpCon.setReadTimeout(10000);
                httpCon.setConnectTimeout(15000);
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);

                String toEncode = _username[actualServer] + ":" + _password[actualServer];
                byte[] byteArray = Base64.encode(toEncode.getBytes(), Base64.NO_WRAP);
                String encodedBytes = new String(byteArray);

                httpCon.setRequestProperty("Authorization", "Basic "+ encodedBytes);

                getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                Gson gson = new Gson();
                String json = gson.toJson(homeIconsArrayList);

                OutputStream out = httpCon.getOutputStream();

                // The body starts with status and header lines, a blank line, and then the JSON.
                json = "HTTP/1.1 200 OK\nContent-Type: text/html\nConnection: close\n\n"+json;
                out.write(json.getBytes());

                Log.d("Backup", "end");
                // Reading the response code makes the connection finish the request, so the upload
                // completes here.
                System.err.println(httpCon.getResponseCode()); // Nézzük mit mond a REST szerver

                return true;

            } catch (IOException e1) {

                Log.d("Backup", e1.getLocalizedMessage());

            }

            return false;

        }
    }



    /**
     * Reads every slot's settings, falling back to defaults for slots never saved; if the saved
     * slot is inactive it switches to the first active slot, and if none is active it uses slot 0.
     */
    public void loadSettings() {

        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        actualServer = sp.getInt("actualServer", 0);

        for (int i = 0; i<serverSlotQuantity; i++) {

            String i_str = "["+i+"]";

            _serverActive[i] = sp.getBoolean("_serverActive" + i_str, false);

            _serverName[i] = sp.getString("_serverName" + i_str, "-");
            _serverAddress[i] = sp.getString("_serverAddress" + i_str, "192.168.1.170");
            _port[i] = sp.getInt("_port" + i_str, 843);
            _HTMLport[i] = sp.getInt("_HTMLport" + i_str, 80);

            _username[i] = sp.getString("_username" + i_str, "admin");
            _password[i] = sp.getString("_password" + i_str, "admin");
            _refresh_timer[i] = sp.getInt("_refresh_timer" + i_str, 5);
        }

        if(!_serverActive[actualServer]){
            for (int i = 0; i<serverSlotQuantity; i++) {

                if(getBooleanFromArray("_serverActive", i)){
                    // ChangeServerTo also clears state, saves settings and pings, so onCreate's
                    // following ClearVariables clears the state a second time.
                    ChangeServerTo(i);
                    break;
                }
            }
        }

        if(!_serverActive[actualServer])actualServer = 0;

        // Stored seconds become the polling period in milliseconds before the timer is restarted.
        refresh_timer = _refresh_timer[actualServer]*1000;
        RestartTimer();
    }

    /**
     * Parses the stored JSON for "speech", "places" or "subject" into its dictionary field; a
     * missing entry leaves the field as it was, and a parse error is shown in a toast posted to
     * the main thread, since callers run in the background.
     */
    public void loadDict(String file) {


        Log.d("Speech", "loadDict: " + file);

        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sp.getString(file + "Dictionary", null);
        if (json != null) {
            try {
                if (file == "speech") speechDictionary = new JSONObject(json);
                else if (file == "places") placeDictionary = new JSONObject(json);
                else if (file == "subject") subjectDictionary = new JSONObject(json);

            } catch (final JSONException e) {
                Log.e("Speech", "Json parsing error: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Json parsing error: " + e.getMessage(),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Resets all device state to unknown: 'X' for switch states, 255 for sensors, empty
     * descriptions and zero activators. Page flags and loaded flags are cleared, so the pager
     * shrinks to its fixed pages and the main timer sends the full query again.
     */
    public void ClearVariables () {
        int i,ii;

        for (i = 0; i<64;i++) relays[i] = 'X';
        for (i = 0; i<64;i++) relay_thermoActivator[i] = 0;
        for (i = 0; i<__FetQuantity;i++) for (ii = 0; ii<4;ii++) fets[i][ii] = 'X';
        for (i = 0; i<100+1;i++) thermoSensor[i] = 255;
        for (i = 0; i<10+1;i++) humiditySensor[i] = 255;
        for (i = 0; i<64+1;i++) relayDescription[i] = "";
        for (i = 0; i<__FetQuantity+1;i++) fetDescription[i] = "";
        for (i = 0; i<100+1;i++) thermoSensorDescription[i] = "";
        for (i = 0; i<10+1;i++) humiditySensorDescription[i] = "";
        for (i = 0; i<255+1;i++) for (ii = 0; ii<4;ii++) pcas[i][ii] = 'X';
        for (i = 0; i<256+1;i++) pcaDescription[i] = "";
        for (i = 0; i<255+1;i++) PCA_thermoActivator[i] = 0;

        _PCA_page = false;
        _Fet_page = false;
        _Relay_page = false;
        _Sensor_page = false;
        _PAGES = false;
        descriptionsLoaded = false;
        variablesLoaded = false;
    }

    ////////////////////////////////////////////////////////


    public void AddIconToHomeArrayListByRes(int _res, int _iconNumber){

        // The first icon of a slot replaces its placeholder; later icons are appended, and the
        // list is saved each time.
        HomeIcons _newHomeIcon = new HomeIcons();

        _newHomeIcon.res = _res;
        // This is Activity's getString(int) for a string resource, not the name-keyed
        // getString(String) above.
        _newHomeIcon.name = getString(R.string.group);
        _newHomeIcon.iconNumber = _iconNumber;
        _newHomeIcon.zero = false;

        if(homeIconsArrayList.get(actualServer).get(0).zero) homeIconsArrayList.get(actualServer).set(0,_newHomeIcon);
        else homeIconsArrayList.get(actualServer).add(_newHomeIcon);

        saveHomeIconsArrayList();
    }

    /**
     * Index 0 is marked as a placeholder rather than removed, keeping the list non-empty; other
     * indexes are removed by position.
     */
    public void DeleteIconFromHomeArrayListById(int _id) {

        if(_id == 0) homeIconsArrayList.get(actualServer).get(0).zero = true;
        else homeIconsArrayList.get(actualServer).remove(_id);

        saveHomeIconsArrayList();

    }

    public String GetIconsName(){
        return homeIconsArrayList.get(actualServer).get(actualIcon).name;
    }

    public void SetIconsName(String _iconsName){
        homeIconsArrayList.get(actualServer).get(actualIcon).name = _iconsName;
        saveHomeIconsArrayList();
    }

    ////////////////////////////////////////////////////////////////


    ////////////////////////// Speech Recoginiser //////////////////////////

    public void CheckSpeechResult(String _speechText){

        // "%v" and "%n" are placeholders in the dictionaries' command templates: %n is replaced by
        // the subject id and %v by the spoken percent scaled to 0..255.
        String verb = "%v";
        String noun = "%n";

        String conjunctionConverted = "DEFAULT";
        String _verb = "";
        String commandString = "";
        // Filled with the built commands but only used for logging.
        ArrayList commands = new ArrayList();

        _speechText = _speechText.toLowerCase();
        speechText = _speechText;
        // All matching below works on this lowercased text, split on single spaces.
        String[] inputSample = _speechText.split(" ");

        int i;
        String inputWord = "";
        int _percent = 0;
        boolean _percentActive = false;

        try {
            // A word equal to any entry of the speech dictionary's "listener" array turns
            // listening on; without one, no command is sent.
            for (i = 0 ; i < inputSample.length; i++) {
                inputWord = inputSample[i];

                //////////////////////////////Listener megszólítás üzemmod/////////////////////////////////////
                JSONArray speechDictionary_listeners = speechDictionary.getJSONArray("listener");

                for (int j = 0; j < speechDictionary_listeners.length(); j++) {

                    String tempString = speechDictionary_listeners.getString(j);

                    if (tempString.equals(inputWord)) {
                        listener_active = true;
                    }
                }
            }

            /////////////////////////ÜZENET VÉGÉT JELEZŐ INTEGER/////////////////////////////
            for (i = 0 ; i < inputSample.length; i++) {
                // An exact "end" word marks the phrase as finished; onPartialResults runs the same
                // scan.
                inputWord = inputSample[i];

                JSONArray speechDictionary_end = speechDictionary.getJSONArray("end");

                for (int j = 0; j < speechDictionary_end.length(); j++) {

                    String tempString = speechDictionary_end.getString(j);

                    if (tempString.equals(inputWord)) {
                        endWord_active = true;

                    }
                }
            }

            // PERCENT: a word like "50%" sets the value, clamped to 0..100
            for (i = 0 ; i < inputSample.length; i++) {
                // The last character is dropped before parsing, so "50%" gives 50 and "150%" is
                // clamped to 100.
                inputWord = inputSample[i];

                if (inputWord.contains("%")) {
                    _percentActive = true;
                    _percent = Integer.valueOf(inputWord.substring(0, inputWord.length() - 1));
                    if (_percent > 100) _percent = 100;
                    if (_percent < 0) _percent = 0;
                }
            }


            /////////////////////////ÜZENET VÉGSZAVAK/////////////////////////////////////////
            boolean __multiVerb = false;
            // Each word is matched against every verb form, and a form counts when it appears
            // anywhere inside the word; a conjunction then picks which command variant is used.
            boolean __multiConjunction = false;
            boolean __conjunctionFound = false;
            for (i = 0; i < inputSample.length; i++) {
                inputWord = inputSample[i];

                // VERBS
                JSONObject md_dict = speechDictionary.getJSONObject("verbs");
                Iterator<String> key = md_dict.keys();
                while (key.hasNext()) {

                    String verb_key = key.next();
                    JSONArray verbs = md_dict.getJSONObject(verb_key).getJSONArray("words");
                    for (int j = 0; j < verbs.length(); j++) {


                        String _inputVerb = verbs.getString(j);

                        if (inputWord.contains(_inputVerb)) {
                            if(_verb != "") __multiVerb = true;
                            String __actualVerb = verb_key;

                            // If the form starts the word, the conjunction is looked for in the
                            // next or previous word; otherwise the letters before the form are the
                            // conjunction, e.g. form "xy" in word "abxy" at index 2 makes "ab" the
                            // conjunction to look up.
                            int _indexOfVerbWord = inputWord.indexOf(_inputVerb);
                            JSONObject conjDict = speechDictionary.getJSONObject("verbs").getJSONObject(verb_key).getJSONObject("conjunctions");
                            Iterator<String> keyConjDict = conjDict.keys();

                            if (_indexOfVerbWord == 0) {
                                while (keyConjDict.hasNext()) {
                                    String conjDict_key = keyConjDict.next();
                                    JSONArray conjDict_array = conjDict.getJSONArray(conjDict_key);
                                    for (int k = 0; k < conjDict_array.length(); k++) {
                                        String conjunction = conjDict_array.getString(k);
                                        // The && parts bind first: the previous word is checked
                                        // only when i > 0 and the next word only when i is not the
                                        // last index.
                                        if (i != 0 && conjunction.equals(inputSample[i - 1]) || i < inputSample.length - 1 && conjunction.equals(inputSample[i + 1])) {
                                            if(conjunctionConverted != "DEFAULT") __multiConjunction = true;
                                            __conjunctionFound = true;
                                            conjunctionConverted = conjDict_key;
                                            _verb = verb_key;

                                        }

                                    }
                                }
                            } else {
                                String _conjunction = inputWord.substring(0, _indexOfVerbWord);
                                while (keyConjDict.hasNext()) {
                                    String conjDict_key = keyConjDict.next();
                                    JSONArray conjDict_array = conjDict.getJSONArray(conjDict_key);
                                    for (int k = 0; k < conjDict_array.length(); k++) {
                                        if (conjDict_array.getString(k).equals(_conjunction)) {
                                            if(conjunctionConverted != "DEFAULT") __multiConjunction = true;
                                            __conjunctionFound = true;
                                            conjunctionConverted = conjDict_key;
                                            _verb = verb_key;

                                        }

                                    }
                                }
                            }

                            // A second verb hit with several conjunctions or none becomes an error
                            // name that matches no subject's verbs, so no command is built;
                            // otherwise the first verb hit wins.
                            if (__multiVerb == true && (__multiConjunction == true || __conjunctionFound == false)){
                                _verb = "MULTI VERB ERROR!";
                            }
                            else if (__multiVerb == false){
                                _verb = __actualVerb;
                            }
                        }
                    }
                }
            }

            Log.d("SpRecognizer","verb:"+_verb);
            Log.d("SpRecognizer","conj:"+conjunctionConverted);

            //PLACE
            ArrayList<String> place = new ArrayList<String>();
            // Records every place key and word index whose word occurs anywhere in the full text;
            // the index is kept to look the word up again later.
            ArrayList<Integer> placeWord = new ArrayList<Integer>();
            int longestElementSize = 0;
            int longestElementID = 10000;
            JSONObject pl_dict = placeDictionary.getJSONObject("places");
            Iterator<String> plk = pl_dict.keys();

            while (plk.hasNext()) {
                String places_key = plk.next();
                for(i=0; i<pl_dict.getJSONArray(places_key).length();i++ ) {
                    String place_isNotEmpty = pl_dict.getJSONArray(places_key).getString(i);
                    if (speechText.contains(place_isNotEmpty)){
                        place.add(places_key);
                        placeWord.add(i);
                    }
                }

            }

            // Among matches from different keys, when one word contains the other the longer one
            // wins, e.g. "room" under one key and "living room" under another both occur in
            // "living room light" and "living room" is kept. The value 10000 means no such pair
            // was found.
            for (i=(place.size()-1); i>=1; i--) {
                for (int j = i - 1; j >= 0; j--) {
                    if (!place.get(i).equals(place.get(j))) {

                        String __word_i = pl_dict.getJSONArray(place.get(i)).getString(placeWord.get(i));
                        String __word_j = pl_dict.getJSONArray(place.get(j)).getString(placeWord.get(j));

                        if (!__word_i.equals(__word_j)) {

                            if (__word_j.contains(__word_i) && __word_j.length() > longestElementSize) {
                                longestElementID = j;
                                longestElementSize = __word_j.length();
                            } else if (__word_i.contains(__word_j) && __word_i.length() > longestElementSize) {
                                longestElementID = i;
                                longestElementSize = __word_i.length();
                            }
                        }
                    }
                }
            }

            // After a winner is found, every match whose word differs from the winning word is
            // dropped, unrelated places included.
            if (longestElementID != 10000) {
                String _tempWord = pl_dict.getJSONArray(place.get(longestElementID)).getString(placeWord.get(longestElementID));
                for (i = (place.size() - 1); i >= 0; i--) {
                    String __word_i = pl_dict.getJSONArray(place.get(i)).getString(placeWord.get(i));
                    if (!__word_i.equals(_tempWord)) place.remove(i);
                }
            }

            Log.d("SpRecognizer","place:"+place);

            //SUBJECT
            ArrayList<String> subjectType = new ArrayList<String>();
            // A subject matches when one of its words occurs in the text, its "place" list shares
            // a detected place or no place was detected, and its "verbs" list contains the chosen
            // verb; the "verbs" key at subject-type level holds templates, not a subject, so it is
            // skipped.
            ArrayList<String> subjectID = new ArrayList<String>();
            ArrayList<Integer> subjectWord = new ArrayList<Integer>();

            Iterator<String> subjectTypeKeys = subjectDictionary.keys();

            while (subjectTypeKeys.hasNext()) {
                String subjectType_key = subjectTypeKeys.next();

                Iterator<String> subjectIDKeys = subjectDictionary.getJSONObject(subjectType_key).keys();
                while (subjectIDKeys.hasNext()) {
                    String subjectID_key = subjectIDKeys.next();

                    if (!subjectID_key.equals("verbs")) {
                        JSONArray subject_words = subjectDictionary.getJSONObject(subjectType_key).getJSONObject(subjectID_key).getJSONArray("words");
                        for (i = 0; i < subject_words.length(); i++) {
                            String _subjectWord = subject_words.getString(i);
                            if (speechText.contains(_subjectWord)) {
                                boolean __placeCaptured = false;
                                JSONArray subject_places = subjectDictionary.getJSONObject(subjectType_key).getJSONObject(subjectID_key).getJSONArray("place");
                                for (int ii = 0; ii < subject_places.length(); ii++) {
                                    for (int iii = 0; iii < place.size(); iii++) {
                                        if (subject_places.getString(ii).equals(place.get(iii))) __placeCaptured = true;
                                    }
                                }

                                if (__placeCaptured || place.isEmpty()) {
                                    JSONArray subjectType_verbs = subjectDictionary.getJSONObject(subjectType_key).getJSONObject(subjectID_key).getJSONArray("verbs");
                                    for (int j = 0; j < subjectType_verbs.length(); j++) {
                                        if (subjectType_verbs.getString(j).equals(_verb)) {
                                            subjectType.add(subjectType_key);
                                            subjectID.add(subjectID_key);
                                            subjectWord.add(i);
                                            Log.d("SpeechRecognizer", "Subject:" + subjectType_key + "-" + subjectID_key);
                                        }
                                    }

                                }
                            }

                        }
                    }

                }
            }

            longestElementID = 10000;
            longestElementSize = 0;

            // Same longest-word choice as for places, but only between different subjects of the
            // same type.
            for (i=(subjectType.size()-1); i>=1; i--) {
                for (int j = i - 1; j >= 0; j--) {
                    if (subjectType.get(i).equals(subjectType.get(j)) && !subjectID.get(i).equals(subjectID.get(j))) {

                        String __word_i = subjectDictionary.getJSONObject(subjectType.get(i)).getJSONObject(subjectID.get(i)).getJSONArray("words").getString(subjectWord.get(i));
                        String __word_j = subjectDictionary.getJSONObject(subjectType.get(j)).getJSONObject(subjectID.get(j)).getJSONArray("words").getString(subjectWord.get(j));

                        if (!__word_i.equals(__word_j)) {

                            if (__word_j.contains(__word_i) && __word_j.length() > longestElementSize) {
                                longestElementID = j;
                                longestElementSize = __word_j.length();
                            } else if (__word_i.contains(__word_j) && __word_i.length() > longestElementSize) {
                                longestElementID = i;
                                longestElementSize = __word_i.length();
                            }
                        }
                    }
                }
            }

            if (longestElementID != 10000) {
                String _tempWord = subjectDictionary.getJSONObject(subjectType.get(longestElementID)).getJSONObject(subjectID.get(longestElementID)).getJSONArray("words").getString(subjectWord.get(longestElementID));
                for (i = (subjectType.size() - 1); i >= 0; i--) {
                    String __word_i = subjectDictionary.getJSONObject(subjectType.get(i)).getJSONObject(subjectID.get(i)).getJSONArray("words").getString(subjectWord.get(i));
                    if (!__word_i.equals(_tempWord)) {
                        subjectID.remove(i);
                        subjectType.remove(i);
                    }
                }
            }

            Log.d("SpeechRecognizer", "SubjectIDFinal:" + subjectID);

            ///////////////////////////////////////////////////////////////////////////////////////////
            //////////////////////////////////// CSOPORTOSÍTÁSOK //////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////////////////////

            int commandNumber = 0;

            // For each kept subject, the template is taken from its type's "verbs" object by verb
            // and then conjunction key, with "DEFAULT" when no conjunction was found; a missing
            // key throws JSONException and ends matching in the catch below.
            if (!subjectType.isEmpty()){

                for (i = 0 ; i<subjectType.size(); i++) {

                    JSONArray subjectTypeVerbs = subjectDictionary.getJSONObject(subjectType.get(i)).getJSONObject(subjectID.get(i)).getJSONArray("verbs");

                    for (int j=0; j < subjectTypeVerbs.length(); j++) {
                        if (_verb.equals(subjectTypeVerbs.getString(j))) {

                            String commandOrigin = subjectDictionary.getJSONObject(subjectType.get(i)).getJSONObject("verbs").getJSONObject(_verb).getString(conjunctionConverted);

                            commands.add(commandOrigin.replace(noun,subjectID.get(i)));
                            // Commands are joined with '&', and every fifth one after the first
                            // starts a new line instead; e.g. seven commands give c0&c1&c2&c3&c4,
                            // newline, c5&c6.
                            if(commandNumber != 0 && commandNumber % 5 == 0) commandString += '\n';
                            else if (commandNumber != 0) commandString += '&';
                            commandNumber++;

                            if (commandOrigin.contains(verb)) {
                                Log.d("SpeechRecognizer", "contains %v: ");

                                if (_percentActive) {
                                    // Scales 0..100 to 0..255 and rounds, e.g. 50% gives 127.5 and
                                    // Math.round gives 128; a %v template adds text only when a
                                    // percent was spoken.
                                    double __percent = _percent * 2.55;                     // convert to 0..255
                                    commandOrigin = commandOrigin.replace(verb,String.valueOf(Math.round(__percent)));
                                    commandOrigin = commandOrigin.replace(noun, subjectID.get(i));

                                    Log.d("SpeechRecognizer", "commandOrigin: " + commandOrigin);

                                    commandString += commandOrigin;
                                    Log.d("SpeechRecognizer", "commandString: " + commandString);
                                }
                            } else {
                                commandString += commandOrigin.replace(noun,subjectID.get(i));
                            }

                        }
                    }

                }

            }

            Log.d("SpeechRecognizer","commands:"+commands);
        }
        catch (final JSONException e) {
            Log.e("Speech", "Json parsing error: " + e.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Json parsing error: " + e.getMessage(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            });
        }

        speechText = _speechText;

        // Only a phrase with a listener word and at least one command is sent; a "?R" line is
        // appended so the relay states come back with the reply, and command_sent keeps the rest
        // of this session from sending again.
        if (listener_active && !commandString.equals("")){
            commandString+='\n';
            commandString+="?R";

            send(commandString);

            command_sent = true;

            PlaySound("confirm");

            complettedPart += speechText;
        }
        else if (listener_active){
            // The listener word was heard but nothing matched, so only the fail sound plays.
            PlaySound("fail");
        }

        Log.d("SpeechRecognizer", "_percent: " + _percent);

    }

    /**
     * Starts free-form recognition in the device's default locale with partial results on, which
     * onPartialResults needs to spot end words early; the minimum input length is 3000 ms.
     */
    public void StartListening()
    {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speechRecognizer.startListening(intent);
    }

    /**
     * Plays a short sound at 40% volume and frees the player when it finishes; an unknown name
     * leaves the id at 0, and any failure, including a null player from MediaPlayer.create, is
     * only printed.
     */
    private void PlaySound(String _sound)
    {

        int sound = 0;
        switch (_sound) {
            case "confirm":
                sound = R.raw.mixkit_confirmation_tone_2867;
                break;
            case "select":
                sound = R.raw.mixkit_interface_option_select_2573;
                break;
            case "fail":
                sound = R.raw.mixkit_elevator_tone_2863;
                break;
            case "deselect":
                sound = R.raw.mixkit_long_pop_2358;
                break;
        }


        try {
            MediaPlayer _commandSound = MediaPlayer.create(getBaseContext(), sound);
            _commandSound.setVolume(0.4f, 0.4f);
            _commandSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) { mp.release(); }
            });

            _commandSound.start();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void checkPermission(){
        ActivityCompat.requestPermissions(MainActivity.this,new String[] {Manifest.permission.RECORD_AUDIO}, RecordAudioRequestCode);
    }

    /**
     * Creates the recognizer and its callbacks; onError and onResults both call StartListening
     * again, so recognition runs until StopSpeechRecogniser.
     */
    private void StartSpeechRecogniser(){

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener()
        {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.d("Speech", "Ready For Speech");
            }

            @Override
            public void onBeginningOfSpeech() {
                // A new utterance starts from empty display text; earlier text still lives in
                // speechTextPart1.
                speechText = "";
                Log.d("Speech", "Begining Of Speech");
                speeching = true;
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
                Log.d("Speech", "Buffer Received:" + bytes);

            }

            @Override
            public void onEndOfSpeech() {
                Log.d("Speech", "End of Speech");
                listener_active = false;
            }

            @Override
            public void onError(int i) {
                // Errors such as silence restart listening and discard the whole session's text
                // and flags.
                StartListening();

                listener_active = false;
                complettedPart="";
                endWord_completted=false;
                command_sent=false;
                speechTextPart2="";
                speechTextPart1="";
            }

            @Override
            public void onResults(Bundle bundle) {
                Log.d("Speech", "Result:");
                Log.d("Speech", "speechText:"+getString("speechText"));

                setInt("needRefresh",254);

                // If no end word triggered processing during the partial results and nothing was
                // sent, the collected text is processed now.
                if(!endWord_active && !command_sent) {
                    Log.d("Speech", "CheckSpeechResult result");
                    CheckSpeechResult(speechText);
                    listener_active = false;
                }

                endWord_active = false;

                // After a command or a processed end word the session text is discarded; otherwise
                // the last partial becomes Part1, so the next utterance is appended to it.
                if (endWord_completted || command_sent) {
                    endWord_completted = false;
                    command_sent = false;
                    speechTextPart2="";
                    speechTextPart1="";
                }
                else {
                    speechTextPart1=speechTextPart2;
                    speechTextPart2="";
                }

                StartListening();
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                Log.d("Speech", "Partial Result:");

                ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                try {

                    // The first hypothesis is used; any exception, such as missing data or a
                    // missing dictionary, is swallowed by the empty catch below.
                    speechTextPart2 = data.get(0);

                    Log.d("Speech", "speechTextPart1: " + speechTextPart1);
                    Log.d("Speech", "speechTextPart2: " + speechTextPart2);

                    speechText = speechTextPart1 + " " + speechTextPart2;
                    setString("speechText", speechText);
                    Log.d("Speech", "speechText:"+getString("speechText"));

                    setInt("needRefresh", 254);

                    String _speechText = getString("speechText");
                    _speechText = _speechText.toLowerCase();
                    String[] inputSample = _speechText.split(" ");

                    for (int i = 0 ; i < inputSample.length; i++) {
                        String inputWord = inputSample[i];

                        JSONArray speechDictionary_end = speechDictionary.getJSONArray("end");

                        for (int j = 0; j < speechDictionary_end.length(); j++) {

                            String tempString = speechDictionary_end.getString(j);

                            if (tempString.equals(inputWord)) {
                                endWord_active = true;
                            }
                        }
                    }


                    // An end word processes the phrase before the session ends; endWord_completted
                    // keeps onResults from processing it again.
                    if(endWord_active && !endWord_completted && !command_sent) {
                        Log.d("Speech", "CheckSpeechResult partial result");
                        CheckSpeechResult(speechText);
                        listener_active = false;
                        endWord_completted = true;

                    }

                } catch (Exception e) {
                }

            }

            @Override
            public void onEvent(int i, Bundle bundle) {
                Log.d("Speech", "Event:" +i);

            }
        });

    }


    /**
     * Tears the recognizer down and restores the ring volume only while it is running, but always
     * clears the text and redraws.
     */
    private void StopSpeechRecogniser(){

        if (speeching){
            PlaySound("deselect");
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();

            UnMute();
        }

        speechText = "";
        speeching = false;
        needRefresh = 254;

    }


    /**
     * Downloads and parses the places, speech and subject dictionaries in that order; speech is
     * enabled only when all three downloads succeed, otherwise all three fields are nulled and
     * speech is turned off.
     */
    private class LoadDictJSONs extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            byte webLoadCounter = 0;
            if(load("places")) {
                loadDict("places");
                webLoadCounter++;
            }
            if(load("speech")) {
                loadDict("speech");
                webLoadCounter++;
            }
            if(load("subject")) {
                loadDict("subject");
                webLoadCounter++;
            }

            if(webLoadCounter==3){
                speechTurnedOn = true;
                // Filling the ping history makes the next Ping see a reachable server instead of a
                // dropped one and redraw.
                ping = true;
                _ping = true;
                __ping = true;
                needRefresh = 254;
                return true;
            }
            else {
                speechDictionary = null;
                subjectDictionary = null;
                placeDictionary = null;
                speechTurnedOn = false;
                speeching = false;
                return false;
            }
        }

        public boolean load(String file) {

            String jsonString = new String();

            try {


                String _tempURL = "http://"+_serverAddress[actualServer]+":"+_HTMLport[actualServer]+"/dict/"+file+".jsn";
                URL url = new URL(_tempURL);

                // Create the urlConnection
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setDoInput(true);

                String toEncode = _username[actualServer] + ":" + _password[actualServer];
                byte[] byteArray = Base64.encode(toEncode.getBytes(), Base64.NO_WRAP);
                String encodedBytes = new String(byteArray);
                httpCon.setRequestProperty("Authorization", "Basic "+ encodedBytes);

                httpCon.connect();
                InputStream response = httpCon.getInputStream();

                BufferedReader rd = new BufferedReader(new InputStreamReader(response, "utf-8"));

                int incoming;
                do {
                    incoming = rd.read();
                    if(incoming != (-1)) {
                        jsonString +=(char) incoming;
                    }
                } while (!(incoming == (-1)));

                SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                editor.putString(file+"Dictionary", jsonString);
                editor.commit();

                return  true;

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.d("Restore", e1.getLocalizedMessage());
            }

            return  false;
        }
    }

    /**
     * Serves pages from a plain list that RefreshPage swaps directly; returning POSITION_NONE for
     * every item makes the pager recreate all pages whenever the adapter is reset or notified.
     */
    private class MyPageAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public MyPageAdapter(android.support.v4.app.FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

}
