/*
 * Hosts one of several screens in a single container, chosen by the integer "FragmentMode" extra,
 * and sets a title to match. On first creation it adds the fragment for modes 0–5 and 7. Mode 6
 * only sets a title, and a missing extra leaves the container empty. The title is saved in the
 * instance state and restored on recreation. In mode 3 the activity listens on EventBus, and a
 * HisInfoChanged event makes it return OK and finish.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVUser;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class PublicHolderActivity extends ActionBarActivity {

    /**
     * -1 means no mode and stays so when the intent lacks the extra.
     */
    private int fragmentMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_holder);

        Intent intent = getIntent();
        if (intent != null) {
            fragmentMode = intent.getIntExtra("FragmentMode", -1);
        }

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate; the title set with it comes back from the saved state.
        if (savedInstanceState == null) {
            // With no mode, onCreate ends here, leaving an empty container and the default title.
            if (fragmentMode == -1)
                return;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Values outside 0–7 add nothing, and the empty transaction is still committed.
            switch (fragmentMode) {

                case 0:
                    ft.add(R.id.container, ImageGalleryFragment.newInstance());
                    break;
                case 1:
                    ft.add(R.id.container, InfoTagsFragment.newInstance(true, true, false));
                    break;
                case 2:
                    // Reads the logged-in user's "TextIntroduction" field, so a current user must
                    // exist here.
                    ft.add(R.id.container, FriendsImpressionFragment.newInstance(AVUser.getCurrentUser().getString("TextIntroduction"), true));
                    setTitle(R.string.title_register4);
                    break;
                case 3:
                    ft.add(R.id.container, InfoTagsFragment.newInstance(false, true, true));
                    break;
                case 4:
                    ft.add(R.id.container, ActivitiesFragment.newInstance());
                    setTitle(R.string.title_activities);
                    break;
                case 5:
                    ft.add(R.id.container, ChannelsFragment.newInstance());
                    setTitle(R.string.title_channels);
                    break;
                case 6:
                    setTitle(R.string.title_private_space);
                    break;
                case 7:
                    ft.add(R.id.container, new BusinessFragment());
                    setTitle(R.string.title_businesses);
                    break;
            }
            ft.commit();
        } else {
            setTitle(savedInstanceState.getCharSequence("Title"));
        }

        // This runs on every creation, including recreation, so for modes 0, 1 and 3 these titles
        // override the restored one. The isRegistered check prevents registering twice.
        if (fragmentMode == 3) {
            setTitle(R.string.title_search_terms);
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } else if (fragmentMode == 0 || fragmentMode == 1) {
            setTitle(AVUser.getCurrentUser().getUsername());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("Title", getTitle());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only mode 3 registers, so the check avoids unregistering an activity that never
        // subscribed.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers events to this method by its name. Only HisInfoChanged acts, setting
     * RESULT_OK so the caller learns of the change; other message types are ignored.
     */
    public void onEvent(EventBusEvent event) {

        if (event.messageType == EachEvent.HisInfoChanged) {

            setResult(RESULT_OK);

            finish();
        }

    }
}
