/*
 * Drives the pager's home page: a group is added from the add-icon overlay, survives a stop and
 * restart of the activity, and is deleted by a long press confirmed with the dialog's positive
 * button. A second test checks that clicking the house sends one description query. home() moves
 * the pager to page 1 and lets the looper run before looking up the page, so every button lookup
 * sees the page as it currently stands.
 */
package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 10: home groups, added with FragmentAddHomeIcon, kept over a restart, deleted. */
public class HomeGroupsTest extends AppHarness {

    private View home() {
        activity.pager.setCurrentItem(1);
        idle();
        return page(FragmentIconHome.class);
    }

    /** The home page's image buttons: "+", the house, then one per group. */
    private List<ImageButton> homeButtons() {
        return views(home(), ImageButton.class);
    }

    private boolean showsGroup() {
        return texts(home()).contains("Group");
    }

    @Test
    public void plusAddsAGroupThatSurvivesARestartAndALongPressDeletesIt() throws Exception {
        startConnected();
        homeButtons().get(0).performClick();
        idle();
        assertTrue(overlay() instanceof FragmentAddHomeIcon);
        List<ImageButton> icons = views(overlay().getView(), ImageButton.class); // close, then the group icons
        // Index 2 is the second icon after the close button; the checks after the restart expect
        // this choice to be stored as the kitchen drawable with iconNumber 1.
        icons.get(2).performClick();
        idle();
        assertFalse(overlay().isVisible());
        assertTrue(showsGroup());

        stopActivity();
        startApp();
        settle();
        assertTrue(showsGroup());
        assertEquals(R.drawable.icon_room_kitchen, activity.getHomeIconsArrayList().get(0).res);
        assertEquals(1, activity.getHomeIconsArrayList().get(0).iconNumber);
        assertEquals(10, activity.homeIconsArrayList.size()); // one list per server slot, however often started

        // Index 2 skips the plus at 0 and the house at 1, so it is the group just added.
        longPress(homeButtons().get(2));
        assertFalse(overlay() instanceof FragmentIconListMenu); // the long press opens no group
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(showsGroup());
    }

    @Test
    public void theHouseAsksForDescriptions() {
        startConnected();
        // The count is taken before quiet() and the click, so the wait passes only once exactly
        // one more ?D has arrived.
        int asked = received("?D");
        quiet();
        homeButtons().get(1).performClick();
        waitUntil("?D at the controller", () -> received("?D") == asked + 1);
    }
}
