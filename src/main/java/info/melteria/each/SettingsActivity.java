/*
 * Builds the preference screen from an XML resource; the values are stored as the switches change,
 * and every time the screen is left they are pushed to the application's chat setup.
 */
package info.melteria.each;

import android.os.Bundle;
import android.preference.PreferenceActivity;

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
        EachApplication.getInstance().applyNotificationSettings();
    }
}
