/*
 * Checks the relays, dimmers, outputs and sensors pages by moving the pager to positions 3, 4, 2
 * and 5, clicking toggles or moving sliders, and waiting until the controller's maps hold the new
 * values. Toggles are found by their exact text, and a slider by searching the toggle's parent
 * row, so the tests depend on the descriptions the controller serves. quiet() comes before each
 * action whose effect is awaited.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/** Jobs 5 to 8: the relays, dimmers, outputs and sensors pages. */
public class PagesTest extends AppHarness {

    private View show(int position, Class<?> type) {
        activity.pager.setCurrentItem(position);
        idle();
        return page(type);
    }

    private static ToggleButton toggle(View page, String text) {
        // Returns the first toggle whose text matches exactly; if there is none, the test fails
        // naming that text instead of returning null.
        for (ToggleButton b : views(page, ToggleButton.class))
            if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no toggle " + text);
    }

    /** The slider beside the toggle, in the same row. */
    private static SeekBar slider(ToggleButton toggle) {
        return views((View) toggle.getParent(), SeekBar.class).get(0);
    }

    @Test
    public void relaysPageTogglesARelay() {
        startConnected();
        View page = show(3, FragmentRelays.class);
        assertEquals(4, views(page, ToggleButton.class).size());
        ToggleButton hall = toggle(page, "Hall light");
        assertFalse(hall.isChecked());
        assertTrue(toggle(page, "Kitchen light").isChecked());
        quiet();
        hall.performClick();
        // The page is expected to be rebuilt after the click, so the condition checks that the
        // page object differs from the one taken before and reads the toggle from the new page.
        waitUntil("the hall light on, on the rebuilt page", () -> controller.relays.get(1)
                && page(FragmentRelays.class) != page && toggle(page(FragmentRelays.class), "Hall light").isChecked());
    }

    @Test
    public void aRelaysPageWithoutRelaysLeavesTheWindowDrawing() {
        startConnected();
        show(3, FragmentRelays.class);
        quiet();
        MainActivity.disableRefresh = true; // no new states, no rebuilds of the app's own
        // With every relay marked X there is nothing to list, so RefreshPage is expected to show
        // the Sorry_relays text instead.
        java.util.Arrays.fill(MainActivity.relays, 'X');
        activity.RefreshPage();
        idle();
        assertTrue(texts(page(FragmentRelays.class)).contains(activity.getString(R.string.Sorry_relays)));
        android.view.ViewTreeObserver window = activity.getWindow().getDecorView().getViewTreeObserver();
        // The first dispatch lets any one-shot listeners run; the second returns true only if a
        // pre-draw listener still cancels the frame.
        window.dispatchOnPreDraw();
        assertFalse(window.dispatchOnPreDraw()); // no listener left cancelling every frame
    }

    @Test
    public void dimmersPageSwitchesAndSetsADimmer() {
        startConnected();
        show(4, FragmentDimmers.class);
        quiet();
        toggle(page(FragmentDimmers.class), "Living room lamp").performClick(); // off: f_ON
        // At the controller, f_ON sets a dimmer to 255 and f_OFF sets it to 0, so the two clicks
        // are recognised by those exact values.
        waitUntil("the living room lamp on", () -> controller.dimmers.get(1) == 255);
        quiet();
        toggle(page(FragmentDimmers.class), "Bedroom lamp").performClick();     // on: f_OFF
        waitUntil("the bedroom lamp off", () -> controller.dimmers.get(2) == 0);
        quiet();
        // The controller stores fet*n=v values unchanged, so the awaited 77 is the slider's own
        // progress with no scaling.
        slider(toggle(page(FragmentDimmers.class), "Living room lamp")).setProgress(77);
        waitUntil("the dimmer value", () -> controller.dimmers.get(1) == 77);
    }

    @Test
    @Config(qualifiers = "land")
    public void dimmersPageInLandscapeShowsEveryDimmer() {
        startConnected();
        assertEquals(3, views(show(4, FragmentDimmers.class), ToggleButton.class).size());
    }

    @Test
    public void outputsPageSwitchesOutputsAndOnlyTheDimmableOneHasASlider() {
        startConnected();
        View page = show(2, FragmentPCAs.class);
        List<SeekBar> sliders = views(page, SeekBar.class);
        // Sliders with no parent are not part of any row and are left out of the count.
        sliders.removeIf(s -> s.getParent() == null);
        assertEquals(1, sliders.size());
        assertEquals(slider(toggle(page, "LED strip")), sliders.get(0));
        quiet();
        toggle(page, "Bathroom fan").performClick(); // off: PCA_ON
        toggle(page, "LED strip").performClick();    // on: PCA_OFF
        // PCA_ON sets an output to 255 and PCA_OFF sets it to 0, so both clicks are awaited in a
        // single condition.
        waitUntil("the outputs switched", () -> controller.outputs.get(1) == 255 && controller.outputs.get(2) == 0);
        quiet();
        slider(toggle(page(FragmentPCAs.class), "LED strip")).setProgress(42);
        waitUntil("the output value", () -> controller.outputs.get(2) == 42);
    }

    @Test
    public void sensorsPageShowsTheValuesAndOpensTheThermostat() {
        startConnected();
        View page = show(5, FragmentSensors.class);
        // Raw values are hundredths of a degree and tenths of a percent, as ProtocolParsingTest
        // shows, so 21.5 and 45.5 come from 2150 and 455.
        assertTrue(texts(page).containsAll(List.of("21.5 C\u00b0", "45.5 %")));
        TextView garage = views(page, TextView.class).stream().filter(t -> t.getText().toString().equals("Garage")).findFirst().get();
        ((View) garage.getParent()).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentControlledRelays);
        // The Garage tile is expected to select sensor 2 for the thermostat screen.
        assertEquals(2, activity.getInt("actualSensor"));
    }
}
