/*
 * Builds a three-page ViewPager from a FragmentPagerAdapter and keeps a reference to the profile
 * page so that crop results delivered to this activity can be handed to it. While alive the
 * activity is subscribed to the default EventBus: a chat account conflict signs the user out and
 * returns to LoginActivity, and a locating failure shows a toast and releases whatever waits on
 * UserInfo's location listener.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import de.greenrobot.event.EventBus;

/**
 * The main screen: pages for new friends, discover and my profile. Answers the chat sign-in
 * conflict and the locating failure posted on EventBus.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * String resource ids in page order; the array's length is the page count, and each index
     * matches the same position in getItem.
     */
    private static final int[] PAGE_TITLES = {R.string.title_new_friends, R.string.title_discover,
            R.string.title_my_profile};

    /**
     * Set by instantiateItem when the pager creates or restores the profile page; it stays null
     * until then, and onActivityResult drops a crop result in that case.
     */
    private MyProfileFragment mProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return NewFriendsFragment.newInstance();
                    case 1:
                        return new DiscoverFragment();
                    default:
                        // Position 2, the last one getCount allows, lands here.
                        return MyProfileFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }

            // Also reached for fragments the manager restores, where getItem is not called.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof MyProfileFragment) {
                    mProfileFragment = (MyProfileFragment) fragment;
                }
                return fragment;
            }
        });

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the image crop request started by Utilities.doCrop
        if (resultCode == RESULT_OK && requestCode == 6709 && mProfileFragment != null) {
            mProfileFragment.cropImage();
        }
    }

    /** Both events may be posted from other threads, so they are handled on the main thread. */
    public void onEventMainThread(EventBusEvent event) {
        if (event.messageType == EachEvent.ChatAccountConflict) {
            showMessage(R.string.message_account_conflict);
            // Signs out of both services before showing the login screen; finish keeps Back from
            // returning to this one.
            Utilities.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (event.messageType == EachEvent.LocatingFailed) {
            showMessage(R.string.message_locating_failed);
            // the friends list waits for a location: let it go on without one
            UserInfo.OnGetLocationListener listener = UserInfo.getInstance().mGetLocationListener;
            if (listener != null) listener.onFail();
        }
    }

    private void showMessage(int textId) {
        // Built on the application context rather than this activity, which the conflict branch
        // finishes right after calling it.
        SuperToast.create(EachApplication.getInstance(), getText(textId), SuperToast.Duration.LONG,
                Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
    }
}
