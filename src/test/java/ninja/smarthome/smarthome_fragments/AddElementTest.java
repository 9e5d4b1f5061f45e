/*
 * Drives the add-element flow as a user would: open the group's menu, tap "+", pick an add button
 * by its text, then fill and confirm the dialog that appears. The first test checks that
 * cancelling stores nothing and that each kind of element is appended as an encoded string in the
 * order added, with its name shown in the menu. The second checks that the relay-macro chooser
 * drops relays whose description is a placeholder, and that a chooser with no descriptions at all
 * adds nothing.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 12: the add-element screen stores each kind of element in the group. */
public class AddElementTest extends AppHarness {

    /** From the group's menu: "+", then the named add button; gives its dialog. */
    private AlertDialog add(String button) {
        // The first ImageButton of the group's menu is its "+".
        views(overlay().getView(), ImageButton.class).get(0).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentAddElement2List);
        // Every button whose text matches is clicked; if none matches, the dialog returned below
        // is whichever one was shown last.
        for (Button b : views(overlay().getView(), Button.class))
            if (b.getText().toString().equals(button)) b.performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts connected with one empty group and opens its menu. */
    private void openGroupMenu() {
        startConnected();
        // Creates the group at index 0 and marks it current, so the menu opened next belongs to
        // it.
        activity.AddIconToHomeArrayListByRes(R.drawable.icon_room_living, 0);
        activity.setInt("actualIcon", 0);
        activity.callIconListMenuFragment();
        idle();
    }

    private static List<Spinner> spinners(AlertDialog dialog) {
        // Spinners are returned in view-tree order, so index 0 is the first chooser in the dialog.
        return views(dialog.getWindow().getDecorView(), Spinner.class);
    }

    private static void ok(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void everyAddButtonStoresItsElementAndCancelAddsNothing() {
        openGroupMenu();

        // Cancelling the Relay dialog must leave the element list empty.
        ok(add("Relay"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.getElementList().isEmpty());
        views(overlay().getView(), ImageButton.class).get(0).performClick(); // the add screen's close
        idle();

        // Each pair holds the add button's text and the spinner position to pick; e.g. Relay at
        // position 1 is expected to store the kind code 01 followed by "01 Kitchen light".
        String[][] picks = {{"Relay", "1"}, {"Output", "1"}, {"Dimmer", "0"}, {"Thermo sensors", "1"}, {"Humidity sensors", "0"}};
        for (String[] pick : picks) {
            AlertDialog dialog = add(pick[0]);
            spinners(dialog).get(0).setSelection(Integer.parseInt(pick[1]));
            ok(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        AlertDialog macro = add("Relay macro");
        views(macro.getWindow().getDecorView(), EditText.class).get(0).setText("Evening");
        // The macro slot's first entry is "-", so position 1 picks "00 Hall light" and position 3
        // picks "02 Heater" in the next slot.
        spinners(macro).get(0).setSelection(1);
        spinners(macro).get(1).setSelection(3);
        ok(macro, DialogInterface.BUTTON_POSITIVE);
        AlertDialog custom = add("Custom command");
        List<EditText> fields = views(custom.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Kitchen");
        // The custom command is stored after its name, separated by ';', with kind code 06.
        fields.get(1).setText("r_INV=2");
        ok(custom, DialogInterface.BUTTON_POSITIVE);

        // The order is the order of the adds; the cancelled add contributes nothing.
        assertEquals(List.of("0101 Kitchen light", "07002 LED strip", "0200 Living room lamp", "0302 Garage",
                "0401 Bathroom", "05Evening;00 Hall light;02 Heater;", "06Kitchen;r_INV=2"), activity.getElementList());
        assertTrue(overlay() instanceof FragmentIconListMenu);
        View menu = overlay().getView();
        for (String shown : new String[]{"Kitchen light", "LED strip", "Living room lamp", "Garage", "Bathroom", "Evening", "Kitchen"})
            assertTrue(shown, texts(menu).contains(shown));
    }

    @Test
    public void choosersListOnlyDescribedItemsAndAnEmptyOneAddsNothing() {
        openGroupMenu();
        // A separate String instance, so dropping this relay must come from comparing content, not
        // identity.
        MainActivity.relayDescription[2] = new String("-"); // a placeholder, read from the controller's line
        AlertDialog macro = add("Relay macro");
        Spinner slot = spinners(macro).get(0);
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < slot.getCount(); i++) items.add(slot.getItemAtPosition(i));
        // Relay 2 is missing, and the remaining relays keep their numbers.
        assertEquals(List.of("-", "00 Hall light", "02 Heater", "03 Alarm siren"), items);
        ok(macro, DialogInterface.BUTTON_NEGATIVE);
        views(overlay().getView(), ImageButton.class).get(0).performClick();
        idle();

        java.util.Arrays.fill(MainActivity.relayDescription, null);
        // With every description cleared, the Relay dialog has nothing to choose, and Ok must
        // store nothing.
        ok(add("Relay"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getElementList().isEmpty());
    }
}
