package ninja.smarthome.smarthome_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: MainActivity opens on the pager; with no server saved the connection screen opens over it. */
public class StartTest extends AppHarness {

    @Test
    public void firstStartShowsServerListAndHomeWithConnectionScreenOverThem() {
        startApp();
        waitUntil("the connection screen", () -> overlay() instanceof FragmentConnection);
        assertEquals(2, activity.pager.getAdapter().getCount());
        page(FragmentServerSelector.class);
        page(FragmentIconHome.class);
        assertTrue(overlay().isVisible());
    }
}
