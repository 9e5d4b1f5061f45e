/*
 * Runs speech control end to end through Robolectric's SpeechRecognizer shadow, then checks which
 * command CheckSpeechResult chooses using small dictionaries set inside the test. say() delivers a
 * sentence as partial results followed by an empty final bundle. commands() reads what reached the
 * controller from its received list, with the ? queries filtered out. commandFor clears
 * listener_active and command_sent before each call, so each sentence is judged on its own.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/** Job 15: speech control, and CheckSpeechResult's rules. */
public class SpeechTest extends AppHarness {

    private static Bundle heard(String sentence) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(sentence)));
        return b;
    }

    private static void say(SpeechRecognizer recognizer, String sentence) {
        // The final bundle is empty, so a command awaited after say() can only come from the
        // partial result.
        shadowOf(recognizer).triggerOnPartialResults(heard(sentence));
        shadowOf(recognizer).triggerOnResults(new Bundle());
        idle();
    }

    @Test
    public void aSpokenCommandReachesTheController() throws Exception {
        startConnected();
        waitUntil("the dictionaries", () -> MainActivity.speechTurnedOn);
        waitUntil("the mic", () -> page(FragmentIconHome.class).findViewById(R.id.speechMic) != null);
        page(FragmentIconHome.class).findViewById(R.id.speechMic).performClick();
        waitUntil("the recognizer listening", () -> MainActivity.speeching && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        quiet();
        say(recognizer, "House switch on the hall light");
        waitUntil("the hall light on", () -> controller.relays.get(1));
        // Exactly one r_ON=1 line shows the sentence was acted on only once.
        assertEquals(1, received("r_ON=1"));

        quiet();
        // Unlike the first sentence, this one does not begin with House; the checks expect nothing
        // sent, so the last command stays r_ON=1 and dimmer 2 keeps 128.
        say(recognizer, "set the bedroom lamp to 20%");
        // There is no event to wait for here, so a fixed pause gives any command time to arrive.
        Thread.sleep(500);
        idle();
        List<String> commands = commands();
        assertEquals("r_ON=1", commands.get(commands.size() - 1));
        assertEquals(128, (int) controller.dimmers.get(2));
    }

    /** The lines the controller accepted that are not the timer's queries. */
    private List<String> commands() {
        List<String> lines = new ArrayList<>();
        // toArray on the synchronized list takes a copy under its lock, so the controller's
        // threads can keep adding lines while this loop reads.
        for (Object line : controller.received.toArray()) if (!((String) line).startsWith("?")) lines.add((String) line);
        return lines;
    }

    /** What CheckSpeechResult sends for the sentence, null for nothing. */
    private String commandFor(String sentence) throws Exception {
        MainActivity.listener_active = MainActivity.command_sent = false;
        quiet();
        // The count before the call marks the index in commands() where this sentence's command
        // will appear.
        int sent = commands().size();
        activity.CheckSpeechResult(sentence);
        // command_sent still false means nothing was sent, so there is nothing to wait for.
        if (!MainActivity.command_sent) return null;
        waitUntil("the command at the controller", () -> commands().size() > sent);
        return commands().get(sent);
    }

    @Test
    public void checkSpeechResultRules() throws Exception {
        MainActivity._triedToLoadDicts = true; // the dictionaries below, not the controller's
        startConnected();
        // The JSON uses single quotes, which org.json's parser accepts.
        activity.speechDictionary = new JSONObject("{'listener': ['house'], 'end': ['over'], 'verbs': {"
                + "'SWITCH': {'words': ['switch'], 'conjunctions': {'ON': ['on'], 'OFF': ['off']}},"
                + "'SET': {'words': ['set'], 'conjunctions': {}}}}");
        activity.placeDictionary = new JSONObject("{'places': {'HALL': ['hall'], 'ROOM': ['room'], 'LIVING': ['living room']}}");
        // Relays 1 and 2 share the word light and differ only by place; relays 3 and 4 differ as
        // lamp against desk lamp. In the templates, %n is the subject number and %v the value.
        activity.subjectDictionary = new JSONObject("{'relay': {'verbs': {'SWITCH': {'DEFAULT': 'r_INV=%n', 'ON': 'r_ON=%n', 'OFF': 'r_OFF=%n'}},"
                + "'1': {'words': ['light'], 'place': ['HALL'], 'verbs': ['SWITCH']},"
                + "'2': {'words': ['light'], 'place': ['LIVING'], 'verbs': ['SWITCH']},"
                + "'3': {'words': ['lamp'], 'place': [], 'verbs': ['SWITCH']},"
                + "'4': {'words': ['desk lamp'], 'place': [], 'verbs': ['SWITCH']}},"
                + "'dimmer': {'verbs': {'SET': {'DEFAULT': 'fet*%n=%v'}}, '7': {'words': ['dimmer'], 'place': [], 'verbs': ['SET']}}}");

        // the conjunction beside the verb, or before it in one word, picks the command; none gives DEFAULT
        assertEquals("r_ON=1", commandFor("house switch on the hall light"));
        // The conjunction off is glued to the front of the verb as one word, and it still picks
        // OFF.
        assertEquals("r_OFF=1", commandFor("house offswitch the hall light"));
        assertEquals("r_INV=1", commandFor("house switch the hall light off"));
        // a place narrows the subjects, the longest place word wins, and no place takes them all
        assertEquals("r_ON=2", commandFor("house switch on the living room light"));
        // With no place, both relays named light match, and their commands are joined by &, which
        // the controller splits and runs one by one.
        assertEquals("r_ON=1&r_ON=2", commandFor("house switch on the light"));
        // the longest subject word wins
        assertEquals("r_ON=4", commandFor("house switch on the desk lamp"));
        // a spoken percent becomes 0..255, clamped to 100 %
        assertEquals("fet*7=127", commandFor("house set the dimmer 50%"));
        // 50 % gives 50 × 255 / 100 = 127.5, cut down to 127; 150 % is clamped to 100 % and gives
        // 255.
        assertEquals("fet*7=255", commandFor("house set the dimmer 150%"));
        // two verbs without a conjunction give no command, nor does a sentence without a listener word
        assertNull(commandFor("house switch set the hall light"));
        // Without the listener word house, nothing is sent.
        assertNull(commandFor("switch on the hall light"));
    }
}
