/*
 * Hosts a FriendProfileFragment for one user chosen by list index, together with a flag for the
 * chat button. Both values come from the intent on first creation and from saved state after
 * recreation. A dislike from the fragment is relayed as a DislikeUser event carrying the index as
 * text. While registered on the EventBus, from onCreate to onDestroy, the activity reacts to
 * ShowNextUser: it swaps in a fragment for the new index and offers an undo toast that posts
 * UndeleteUser and closes the screen. Pause and resume are reported to two analytics services.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * 该Activity显示为Fragment FriendProfileFragment
 * */
public class FriendProfileActivity extends ActionBarActivity
        implements FriendProfileFragment.OnFragmentInteractionListener {
    /**
     * -1 means no index was given; ShowNextUser replaces it, and onDislike sends it as text.
     */
    private int profileIndex = -1;
    private boolean enableChatButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        // A fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            // With no intent, no fragment is added and the index stays -1.
            if (intent != null) {
                enableChatButton = intent.getBooleanExtra("EnableChatButton", true);
                profileIndex = intent.getIntExtra("Index", -1);
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.container, FriendProfileFragment.newInstance(enableChatButton, profileIndex));
                ft.commit();
            }
        } else {
            // The index and flag of the user shown before the recreation.
            profileIndex = savedInstanceState.getInt("Index");
            enableChatButton = savedInstanceState.getBoolean("EnableChatButton");
        }

        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Index", profileIndex);
        outState.putBoolean("EnableChatButton", enableChatButton);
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
    public void onLike() {

    }

    @Override
    public void onDislike() {
        // The index travels as text, e.g. index 4 posts msgString "4", or "-1" when none was
        // given.
        EventBus.getDefault().post(new EventBusEvent(EachEvent.DislikeUser, String.valueOf(profileIndex)));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers EventBusEvent posts to this onEvent method; any type other than
     * ShowNextUser falls through the switch untouched.
     */
    public void onEvent(EventBusEvent event) {
        switch (event.messageType) {
            case ShowNextUser:
                // Integer.valueOf throws NumberFormatException when msgString is null or not
                // numeric.
                profileIndex = Integer.valueOf(event.msgString);
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_in_from_right);
                // The new fragment gets the index of the user now shown and the unchanged chat-button flag.
                ft.replace(R.id.container, FriendProfileFragment.newInstance(enableChatButton, profileIndex));
                ft.commit();
                // Show a toast offering to undo
                SuperActivityToast superActivityToast = new SuperActivityToast(this, SuperToast.Type.BUTTON);
                superActivityToast.setDuration(SuperToast.Duration.SHORT);
                superActivityToast.setText(getText(R.string.message_undo_operation));
                superActivityToast.setButtonIcon(SuperToast.Icon.Dark.UNDO, "UNDO");
                // The token holds the current index as text, but the click handler does not read
                // it: it posts UndeleteUser with no string and then closes the activity.
                superActivityToast.setOnClickWrapper(new OnClickWrapper(String.valueOf(profileIndex), new SuperToast.OnClickListener() {
                    @Override
                    public void onClick(View view, Parcelable token) {
                        EventBus.getDefault().post(new EventBusEvent(EachEvent.UndeleteUser, null));
                        finish();
                    }
                }));
                superActivityToast.show();
                break;
        }
    }
}
