/*
 * Tests the discover page of the main screen: each button opens its target, the exchange button
 * only shows a notice, and whether the business card shows depends on the viewer's orientation.
 */
package info.melteria.each;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscoverFragmentTest extends AppTestCase {

    /** MainActivity for a signed-in user with this orientation, on the discover page. */
    static MainActivity mainFor(int orientation) throws Exception {
        UserInfo.getInstance().initBasicInfo(signUp("dana", 0, orientation, 0, tags(101), tags(102)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return main;
    }

    @Test
    public void buttonsOpenTheirScreensAndExchangeShowsANotice() throws Exception {
        MainActivity main = mainFor(0);
        main.findViewById(R.id.buttonPrivateSpace).performClick();
        assertEquals(PrivateSpaceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        int[] buttons = {R.id.buttonActivity, R.id.buttonChannel, R.id.buttonBusiness};
        // modes[i] is the FragmentMode expected for buttons[i], so the two arrays must keep the
        // same length and order; the -1 default below marks a missing extra.
        int[] modes = {4, 5, 7};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PublicHolderActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(modes[i], intent.getIntExtra("FragmentMode", -1));
        }
        assertTrue(main.findViewById(R.id.cardViewBusiness).isShown());
        main.findViewById(R.id.buttonExchange).performClick();
        idle();
        // The exchange button starts no screen, and its notice is found among the window texts.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(windowTexts().contains(main.getString(R.string.message_wait_see)));
    }

    @Test
    public void heterosexualUserSeesNoBusinessCard() throws Exception {
        MainActivity main = mainFor(1);
        // Orientation 1 hides the card entirely with GONE, not INVISIBLE.
        assertEquals(View.GONE, main.findViewById(R.id.cardViewBusiness).getVisibility());
    }
}
