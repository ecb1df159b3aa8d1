package info.melteria.each;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

/**
 * The three new-message notification switches, kept in the default shared preferences where
 * EachApplication.initChat reads them at start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // apply the switches to the running chat as well, not only at the next start
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNotificationEnable(sharedPref.getBoolean("notifications_new_message", true));
        options.setNoticeBySound(sharedPref.getBoolean("notifications_new_message_ringtone", true));
        options.setNoticedByVibrate(sharedPref.getBoolean("notifications_new_message_vibrate", true));
    }
}
