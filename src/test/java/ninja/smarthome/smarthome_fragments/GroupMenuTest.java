/*
 * Builds a group from encoded element strings, opens it from the home page, and works through the
 * resulting menu. One test checks that relays, dimmers, sensors and outputs show their live state,
 * and that macro, toggle and custom-command elements send their commands. Another renames the
 * group through its title and deletes an element with a long press, which sends no command. A
 * third opens the thermostat from a thermo element and closes the menu. The last reads each
 * element's content description to check how its string decodes into command lines.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

/** Job 11: a group's menu, its elements' live state and commands; and how elements are decoded. */
public class GroupMenuTest extends AppHarness {

    /** Adds a group holding the elements, then opens it from the home page. */
    private View openGroup(String... elements) {
        // The group is added at index 0 with icon 0 and made current, so each addElement call goes
        // into it.
        activity.AddIconToHomeArrayListByRes(R.drawable.icon_room_living, 0);
        activity.setInt("actualIcon", 0);
        for (String element : elements) activity.addElement(element);
        // The group is saved and the pages are refreshed so the home page shows it before it is
        // tapped.
        activity.saveHomeIconsArrayList();
        activity.RefreshPage();
        activity.pager.setCurrentItem(1);
        idle();
        // The group is the third ImageButton of the home page.
        views(page(FragmentIconHome.class), ImageButton.class).get(2).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentIconListMenu);
        return overlay().getView();
    }

    private View menu() {
        return overlay().getView();
    }

    private <T extends TextView> T element(Class<T> type, String text) {
        // Returns the first view of the type whose text matches exactly.
        for (T v : views(menu(), type)) if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("no element " + text);
    }

    @Test
    public void elementsShowTheirStateAndSendTheirCommands() {
        startConnected();
        // The first two digits give the kind: 01 relay, 02 dimmer, 03 thermo, 04 humidity, 05
        // macro, 06 custom, 07 output.
        View menu = openGroup("0100 Hall light", "0201 Bedroom lamp", "0301 Living room", "0401 Bathroom",
                "05Evening;00 Hall light;02 Heater;", "06Kitchen;r_INV=2", "07002 LED strip");
        assertFalse(element(ToggleButton.class, "Hall light").isChecked());
        assertTrue(element(ToggleButton.class, "Bedroom lamp").isChecked());
        // Sensor 1 is expected to show 21.5 C° and the humidity element 45.5 %.
        assertTrue(texts(menu).containsAll(List.of("21.5 C°", "45.5 %")));
        // There are two SeekBars, matching the dimmer element and the output element.
        assertEquals(2, views(menu, SeekBar.class).size());

        quiet();
        element(Button.class, "Evening").performClick();
        // The macro's "00" and "02" switch relays 1 and 3, so the number shown is the relay index
        // minus one.
        waitUntil("the macro's relays on", () -> controller.relays.get(1) && controller.relays.get(3));
        waitUntil("the hall light shown on", () -> element(ToggleButton.class, "Hall light").isChecked());
        quiet();
        element(ToggleButton.class, "Hall light").performClick();
        waitUntil("the hall light off", () -> !controller.relays.get(1));
        quiet();
        element(Button.class, "Kitchen").performClick();
        waitUntil("the custom command", () -> !controller.relays.get(2));
        // The custom command must reach the controller exactly once.
        assertEquals(1, received("r_INV=2"));
    }

    @Test
    public void titleRenamesTheGroupAndAnElementIsDeleted() {
        startConnected();
        openGroup("0100 Hall light", "06Kitchen;r_INV=2");
        // The menu's first TextView is the group's title; a long click on it opens the rename
        // dialog.
        views(menu(), TextView.class).get(0).performLongClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        views(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Ground floor");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ground floor", views(menu(), TextView.class).get(0).getText().toString());
        assertEquals("Ground floor", activity.GetIconsName());

        quiet();
        longPress(element(Button.class, "Kitchen"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(texts(menu()).contains("Kitchen"));
        assertEquals(List.of("0100 Hall light"), activity.getElementList());
        quiet();
        // Shows the long press deleted the element without sending its command.
        assertEquals(0, received("r_INV=2")); // the long press sent no command
    }

    @Test
    public void thermoElementOpensTheThermostatAndXCloses() {
        startConnected();
        openGroup("0301 Living room");
        ((View) element(TextView.class, "Living room").getParent()).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentControlledRelays);
        assertEquals(1, activity.getInt("actualSensor"));

        views(page(FragmentIconHome.class), ImageButton.class).get(2).performClick();
        idle();
        views(menu(), ImageButton.class).get(1).performClick(); // "+" then "x"
        idle();
        assertFalse(overlay().isVisible());
    }

    @Test
    public void elementStringsDecodeToTheirCommands() {
        startConnected();
        View menu = openGroup("0105 Relay six", "0204 Dimmer five", "07012 Output twelve", "05Luci;03;07;", "05Solo;",
                "06Reset;A1;B2");
        List<String> commands = views(menu, TextView.class).stream().map(View::getContentDescription)
                .filter(d -> d != null).map(CharSequence::toString).collect(Collectors.toList());
        // Traced examples: "0105" sends r_INV=6, relay number plus one; "0204" sends f_ON=5;
        // "07012" sends PCA_ON=12; each macro item becomes r_ON with the number plus one and is
        // followed by an empty line before ?R; a macro with no items gives only "\n?R"; a custom
        // element sends the text after its name.
        assertEquals(List.of("r_INV=6\n?R", "f_ON=5\n?F", "PCA_ON=12\n?P", "r_ON=4\nr_ON=8\n\n?R", "\n?R", "A1;B2\n"), commands);
        assertTrue(texts(menu).containsAll(List.of("Luci", "Solo", "Reset")));
    }
}
