/*
 * Prepares the application process: it resolves this process's name and stops if none is found,
 * otherwise it sets the shared instance, initializes the cloud backend with crash reporting and
 * then sets up chat. Chat setup registers a connection listener that turns a "Replaced by new
 * connection" disconnect into a ChatAccountConflict event on the default EventBus. It also applies
 * the stored notification preferences and the notification texts and icon. Screens pass a user to
 * one another through the user-to-show slot, and a reflection helper can swap a static Typeface
 * field.
 */
package info.melteria.each;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class EachApplication extends Application {

    /**
     * Assigned only in onCreate after the process-name check passes, so getInstance returns null
     * until then and in any process whose name is not found.
     */
    private static EachApplication ourInstance;
    /**
     * Lives only in memory; one screen stores a user with setUserToShow and another reads it back.
     */
    private AVUser userToShow;

    public static EachApplication getInstance() {
        return ourInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);

        // When getAppName finds no running process with this pid, or its name is empty, no backend
        // or chat setup happens and the shared instance stays unset.
        if (processAppName == null || processAppName.equals("")) {
            return;
        }

        // Must come before initChat, which hands ourInstance to the chat SDK and reads preferences
        // through getInstance in applyNotificationSettings.
        ourInstance = this;
        // 启用崩溃错误统计
        AVOSCloud.initialize(this, "YOUR_AVOSCLOUD_APP_ID",
                "YOUR_AVOSCLOUD_APP_KEY");
        AVAnalytics.enableCrashReport(this, true);

        initChat();
    }

    private void initChat() {
        EMChat.getInstance().init(ourInstance);
        EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());

        // The options object returned here is the chat manager's own, so the notify-text listener
        // set on it below takes effect without a separate save.
        EMChatOptions options = applyNotificationSettings();

        options.setNotifyText(new OnMessageNotifyListener() {
            @Override
            public String onNewMessageNotify(EMMessage message) {
                return getString(R.string.action_click_to_show);
            }

            @Override
            public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                // Joins the numbers with the prompt strings, e.g. 3 senders and 5 messages give
                // "3" + prompt_has_sent_you + "5" + prompt_messages.
                return fromUsersNum + getString(R.string.prompt_has_sent_you) + messageNum + getString(R.string.prompt_messages);
            }

            @Override
            public String onSetNotificationTitle(EMMessage message) {
                return getString(R.string.message_new_messgae);
            }

            @Override
            public int onSetSmallIcon(EMMessage emMessage) {
                return R.drawable.ic_launcher;
            }
        });
    }

    /** Applies the notification preferences to the chat options; SettingsActivity calls it too. */
    EMChatOptions applyNotificationSettings() {
        // Each preference defaults to true when unset, so notification, sound and vibration stay
        // on until the user switches them off.
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        //read the notification setting from preference and load it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EachApplication.getInstance());
        options.setNotificationEnable(sharedPref.getBoolean("notifications_new_message", true));
        options.setNoticeBySound(sharedPref.getBoolean("notifications_new_message_ringtone", true));
        options.setNoticedByVibrate(sharedPref.getBoolean("notifications_new_message_vibrate", true));
        return options;
    }

    public void setUserToShow(AVUser user) {
        userToShow = user;
    }

    public AVUser getUserToShow() {
        return userToShow;
    }

    public AVUser getCurrentUser() {
        return AVUser.getCurrentUser();
    }

    class MyConnectionListener implements ConnectionListener {

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisConnected(String errorString) {
            // Only a disconnect whose error text contains this phrase posts the conflict event; a
            // null text or any other reason is ignored.
            if (errorString != null && errorString.contains("Replaced by new connection")) {
                EventBus.getDefault().post(new EventBusEvent(EachEvent.ChatAccountConflict, null));
            }
        }

        @Override
        public void onConnecting(String progress) {

        }

        @Override
        public void onReConnected() {

        }

        @Override
        public void onReConnecting() {

        }
    }

    /**
     * Looks up the named static field on Typeface and overwrites it; set(null, ...) works only
     * because the field is static. A missing field or denied access only prints a stack trace and
     * leaves the font unchanged.
     */
    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running app processes for the given pid and returns the first match's process
     * name, but only when getApplicationInfo accepts that name; when it throws, the loop moves on.
     * Returns null when nothing matches.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List l = activityManager.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                // Not an installed application package; keep looking
            }
        }
        return processName;
    }
}
