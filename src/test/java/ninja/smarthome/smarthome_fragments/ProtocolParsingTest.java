/*
 * Feeds single controller lines straight into MainActivity.UIupdater.handleMessage and checks the
 * static arrays and flags it fills, with no activity or socket involved. receive() builds each
 * message with the byte count in arg1 and the bytes in a 4096-byte array. Because the results live
 * in static fields, the tests set or clear any flag they assert on before sending the line.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules of UIupdater's parsing of the controller's lines, as CommsThread hands them on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolParsingTest {

    private static void receive(String line) {
        Message m = Message.obtain();
        m.arg1 = line.length();
        // Copying into 4096 bytes pads the line with zeros; arg1 carries its real length.
        m.obj = Arrays.copyOf(line.getBytes(), 4096);
        MainActivity.UIupdater.handleMessage(m);
    }

    @Test
    public void stateLines() {
        receive("R01rRX\n");
        // An R line gives one character per relay from index 0, stored as sent, including r, R and
        // X.
        assertArrayEquals(new char[]{'0', '1', 'r', 'R', 'X'}, Arrays.copyOf(MainActivity.relays, 5));
        // T entries are id=value in hundredths of a degree: 2150 gives 21.5 and -50 gives -0.5,
        // stored at the id as given.
        receive("T1=2150;12=-50;\n");
        assertEquals(21.5f, MainActivity.thermoSensor[1], 0.001f);
        assertEquals(-0.5f, MainActivity.thermoSensor[12], 0.001f);
        receive("H0=455;\n");
        // Humidity ids are shifted by one: H0 is stored in humiditySensor[1].
        assertEquals(45.5f, MainActivity.humiditySensor[1], 0.001f);
        // C entries are slot-sensor:on,off in tenths. Slot 2 is a relay and slot 2000 is output
        // index 0, so 180 becomes 18.0 and 600 becomes 60.0.
        receive("C2-1:180,210;2000-101:600,500;\n");
        assertEquals(1, MainActivity.relay_thermoActivator[2]);
        assertEquals(18.0f, MainActivity.relay_min_temp_ON[2], 0.001f);
        assertEquals(21.0f, MainActivity.relay_max_temp_OFF[2], 0.001f);
        assertEquals(101, MainActivity.PCA_thermoActivator[0]);
        assertEquals(60.0f, MainActivity.pca_min_temp_ON[0], 0.001f);
        assertEquals(50.0f, MainActivity.pca_max_temp_OFF[0], 0.001f);
        StringBuilder f = new StringBuilder("FW128");
        // Twelve more four-character fields follow W128, making thirteen dimmers; only the last is
        // set, to W007, to reach the far end of the array.
        for (int i = 1; i < 13; i++) f.append(i == 12 ? "W007" : "XXXX");
        receive(f + "\n");
        assertArrayEquals("W128".toCharArray(), MainActivity.fets[0]);
        assertArrayEquals("XXXX".toCharArray(), MainActivity.fets[1]);
        assertArrayEquals("W007".toCharArray(), MainActivity.fets[12]);
        receive("PS255W100\n");
        assertArrayEquals("S255".toCharArray(), MainActivity.pcas[0]);
        assertArrayEquals("W100".toCharArray(), MainActivity.pcas[1]);
    }

    @Test
    public void descriptionLines() {
        // The flag is cleared first, so the final assertion shows that the r line is what set it.
        MainActivity._Relay_page = false;
        receive("r1=Hall light<2=Fan<\n");
        // One line can carry several id=text< entries, and a trailing > after the last < still
        // parses.
        receive("r3=Pump<>\n");
        assertEquals("Hall light", MainActivity.relayDescription[1]);
        assertEquals("Fan", MainActivity.relayDescription[2]);
        assertEquals("Pump", MainActivity.relayDescription[3]);
        assertTrue(MainActivity._Relay_page);
        receive("h0=Bathroom<\n");
        assertEquals("Bathroom", MainActivity.humiditySensorDescription[1]);
        receive("t7=Garage<\n");
        receive("f13=Lamp<\n");
        // The t, f and p ids are not shifted (t7 lands at index 7, p256 at 256), unlike h0, which
        // lands at index 1.
        receive("p256=Strip<\n");
        assertEquals("Garage", MainActivity.thermoSensorDescription[7]);
        assertEquals("Lamp", MainActivity.fetDescription[13]);
        assertEquals("Strip", MainActivity.pcaDescription[256]);
        assertTrue(MainActivity._Sensor_page && MainActivity._Fet_page && MainActivity._PCA_page);
    }

    @Test
    public void endMarks() {
        MainActivity.ping = false;
        // The end mark is followed by a NUL; ! sets the alarm together with ping and
        // closeSocketCommunication, and . clears the alarm.
        receive("!\0");
        assertTrue(MainActivity._alarmActive);
        assertTrue(MainActivity.ping && MainActivity.closeSocketCommunication);
        receive(".\0");
        assertFalse(MainActivity._alarmActive);
    }
}
