/*
 * Opens the thermostat screen of a sensor by tapping its tile on the sensors page. It checks the
 * outputs that sensor controls, its two number pickers, and the thresholds that Apply sends to the
 * controller. Picker values are in tenths: the setpoint is at index 0 and the hysteresis at index
 * 1, and the screen derives the ON and OFF thresholds from the two. turn() sets a value and calls
 * the listener itself, because NumberPicker.setValue does not notify it.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.List;

/** Job 9: the thermostat screen of a sensor, and the rules of its setpoint and hysteresis. */
public class ThermostatTest extends AppHarness {

    /** Taps the sensor's tile on the sensors page. */
    private View open(String sensor) {
        activity.pager.setCurrentItem(5);
        idle();
        for (TextView t : views(page(FragmentSensors.class), TextView.class))
            if (t.getText().toString().equals(sensor)) ((View) t.getParent()).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentControlledRelays);
        return overlay().getView();
    }

    /** Turns a picker as a user would: the new value, then its listener. */
    private static void turn(NumberPicker picker, int value) {
        // The old value is read first, so the listener receives the true before-and-after pair.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static Button apply(View screen) {
        return views(screen, Button.class).stream().filter(b -> b.getText().toString().equals("Apply")).findFirst().get();
    }

    @Test
    public void thermostatScreenSwitchesAndSetsTheControlledRelay() {
        startConnected();
        View screen = open("Living room");
        List<ToggleButton> controlled = views(screen, ToggleButton.class);
        assertEquals(1, controlled.size());
        assertEquals("Heater", controlled.get(0).getText().toString());
        quiet();
        controlled.get(0).performClick();
        // The heater is relay 3 at the controller.
        waitUntil("the heater on", () -> controller.relays.get(3));

        // The click rebuilds the overlay's view, so the pickers are read from the new view.
        waitUntil("the rebuilt screen", () -> overlay().getView() != screen && overlay().getView() != null);
        quiet();
        View now = overlay().getView();
        List<NumberPicker> pickers = views(now, NumberPicker.class);
        turn(pickers.get(1), 10);  // hysteresis 1.0
        turn(pickers.get(0), 220); // setpoint 22.0
        // Setpoint 220 with hysteresis 10 is 22.0 ± 1.0, so the screen shows 21.0 and 23.0.
        assertTrue(texts(now).containsAll(List.of("21.0", "23.0")));
        apply(now).performClick();
        // Thermostat slot 2 belongs to relay 3, since slots count from 0; the wait also requires
        // both thresholds back in the app's arrays.
        waitUntil("the new thresholds at the controller and back", () -> controller.thermostats.get(2)[1] == 210
                && MainActivity.relay_min_temp_ON[2] == 21.0f && MainActivity.relay_max_temp_OFF[2] == 23.0f);
        // {1, 210, 230} means sensor 1, ON at 21.0 and OFF at 23.0: for heating, ON is the lower
        // threshold.
        assertArrayEquals(new int[]{1, 210, 230}, controller.thermostats.get(2));

        views(overlay().getView(), Button.class).stream().filter(b -> b.getText().toString().equals("Exit")).findFirst().get().performClick();
        idle();
        assertFalse(overlay().isVisible());
    }

    @Test
    public void humidityScreenSetsTheOutputInPercent() {
        startConnected();
        View screen = open("Bathroom");
        assertEquals("Bathroom fan", views(screen, ToggleButton.class).get(0).getText().toString());
        assertTrue(texts(screen).containsAll(List.of("Humidity", "% OFF", "%")));
        assertFalse(texts(screen).contains("C°"));
        List<NumberPicker> pickers = views(screen, NumberPicker.class);
        quiet();
        turn(pickers.get(1), 20);
        turn(pickers.get(0), 500);
        apply(screen).performClick();
        // Setpoint 50.0 with hysteresis 2.0 gives 52.0 and 48.0. Slot 2000 is the first output,
        // and for cooling ON is the higher value, 520, and OFF the lower, 480.
        waitUntil("the output's new thresholds", () -> controller.thermostats.get(2000)[1] == 520);
        assertArrayEquals(new int[]{101, 520, 480}, controller.thermostats.get(2000));
    }

    @Test
    public void setpointAndHysteresisComeFromTheThresholds() {
        startConnected();
        List<NumberPicker> heating = views(open("Living room"), NumberPicker.class); // ON 18.0 below OFF 21.0
        // The setpoint is the midpoint and the hysteresis is half the gap: (180 + 210) / 2 = 195
        // and (210 − 180) / 2 = 15.
        assertEquals(195, heating.get(0).getValue());
        assertEquals(15, heating.get(1).getValue());
        List<NumberPicker> cooling = views(open("Bathroom"), NumberPicker.class);    // ON 60.0 above OFF 50.0
        // Cooling works the same way: (600 + 500) / 2 = 550 and (600 − 500) / 2 = 50.
        assertEquals(550, cooling.get(0).getValue());
        assertEquals(50, cooling.get(1).getValue());
    }

    @Test
    public void thermoSensorHundredKeepsTemperatureUnits() {
        startConnected();
        // Id 100 is set both as relay 0's sensor and as actualSensor; the checks expect
        // temperature labels and no % for it.
        MainActivity.relay_thermoActivator[0] = 100;
        activity.setInt("actualSensor", 100);
        activity.callControlledRelays();
        idle();
        List<String> texts = texts(overlay().getView());
        assertTrue(texts.containsAll(List.of("Temperature", "C° OFF")));
        assertFalse(texts.contains("%"));
    }
}
