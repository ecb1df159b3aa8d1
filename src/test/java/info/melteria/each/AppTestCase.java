/*
 * Gives every test the same footing and toolkit: static singletons are cleared before each test,
 * and a leftover timer is stopped after it. Helpers create backend data, fake the network and
 * chat, and read what is on screen. Background calls are made synchronous by one pattern: a
 * callback fills holder arrays and sets a done flag, and await idles the main looper and sleeps
 * until the flag is seen. Helpers that show screens rely on await too, polling a visible condition
 * instead of a callback.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts from a fresh process state (the backend is begun
 * afresh by EachApplication; the UserInfo singleton and the event bus are dropped here).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws Exception {
        // Fields are set by name through reflection, so renaming either one makes every test fail
        // here.
        setStatic(UserInfo.class, "objUserInfo", null);
        setStatic(EventBus.class, "defaultInstance", null);
        // SuperToast queues its toasts in static state, which outlives a test's windows
        SuperToast.cancelAllSuperToasts();
        SuperActivityToast.cancelAllSuperActivityToasts();
    }

    /** A test's location timers must not fire into the next test. */
    @After
    public void stopTimers() throws Exception {
        // Read through reflection, the same way freshProcess clears it; the value is null if the
        // test never created the singleton.
        Field field = UserInfo.class.getDeclaredField("objUserInfo");
        field.setAccessible(true);
        UserInfo info = (UserInfo) field.get(null);
        // Both checks are needed, because a test may never create UserInfo or may create it
        // without starting the timer.
        if (info != null && info.notifyDelayTimer != null) info.notifyDelayTimer.cancel();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is queued on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, giving worker threads time; fails after 5 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s of sleeping; idling first lets callbacks that
        // worker threads posted to the main looper run before each check.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // One last check, so that a timeout fails with this message.
        assertTrue("condition not reached", condition.call());
    }

    /** Whether the drawable is a bitmap Picasso loaded; first lets the clock run 100 ms, as Picasso hands over loads in batches after 200 ms. */
    static boolean picasso(Object drawable) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The drawable is compared by its simple class name, not by type.
        return drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable");
    }

    /**
     * Signs up a user as another client would: orientation, gender, target gender and the tag ids
     * of the My* and His* fields (by the hundreds of each id). The new user is the current one.
     */
    static AVUser signUp(String name, int gender, int orientation, int target, int[] myTags, int[] hisTags)
            throws Exception {
        final AVUser user = new AVUser();
        user.setUsername(name);
        // A fixed password, which every user in the tests shares.
        user.setPassword("secret1");
        user.put("MyPsychologicalGender", gender);
        user.put("MySexualOrientation", orientation);
        user.put("MyTargetGender", target);
        putTags(user, "My", myTags);
        putTags(user, "His", hisTags);
        // One-element arrays let the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        final AVException[] error = new AVException[1];
        final boolean[] done = new boolean[1];
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
                error[0] = e;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        // A backend error fails the test at once instead of leaving a half-made user.
        assertNull(error[0]);
        return user;
    }

    private static final String[] CATEGORIES = {"StatusLifegoals", "Personality", "AppearanceBodyShape",
            "HobbiesTalents", "Profession"};

    private static void putTags(AVUser user, String side, int[] tags) {
        for (int c = 0; c < CATEGORIES.length; c++) {
            java.util.List<Integer> list = new java.util.ArrayList<Integer>();
            // An id's hundreds pick the category: 101 gives 101/100−1 = 0, StatusLifegoals, and
            // 503 gives 4, Profession; ids under 100 or from 600 up match no category.
            for (int tag : tags) if (tag / 100 - 1 == c) list.add(tag);
            // A category without tags is left unset instead of being stored as an empty list.
            if (!list.isEmpty()) user.put(side + CATEGORIES[c], list);
        }
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T startedActivity(Activity from) throws Exception {
        // Takes the Intent off the shadow's queue, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // Unchecked: the caller's T must match the class the Intent names, or the cast fails where
        // the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static AVGeoPoint point(double latitude, double longitude) {
        AVGeoPoint point = new AVGeoPoint();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }

    static int[] tags(int... ids) {
        // A copy, so the caller's array is not shared.
        return Arrays.copyOf(ids, ids.length);
    }

    /** The device loses (false) or gets back (true) its connected network. */
    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Creates the user's chat account with the password the app signs in with. */
    static AVUser chatAccount(AVUser user) throws Exception {
        // The account name is the user's objectId and the password is the upper-cased md5 of the
        // username, which must match what the app signs in with.
        EMChatManager.getInstance().createAccountOnServer(user.getObjectId(), AVUtils.md5(user.getUsername()).toUpperCase());
        return user;
    }

    /** A text message from one chat account to another, as the chat server delivers it. */
    static void deliver(String from, String to, String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setReceipt(to);
        message.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().deliverMessage(message);
    }

    /** Saves an object of the class with these fields (key, value, ...) as another client would. */
    static AVObject save(String className, Object... fields) throws Exception {
        AVObject object = new AVObject(className);
        // Keys and values alternate; an odd count throws at fields[i + 1], and a non-String key
        // throws on the cast.
        for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
        return save(object);
    }

    static <T extends AVObject> T save(T object) throws Exception {
        final AVException[] error = new AVException[1];
        final boolean[] done = new boolean[1];
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                error[0] = e;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        // Any save error fails the test here, so callers need no check of their own.
        assertNull(error[0]);
        return object;
    }

    /** The stored copy of an object as another client reads it, or null. */
    static AVObject stored(String className, String objectId) throws Exception {
        final AVObject[] result = new AVObject[1];
        final boolean[] done = new boolean[1];
        AVQuery.getQuery(className).getInBackground(objectId, new GetCallback<AVObject>() {
            @Override
            public void done(AVObject object, AVException e) {
                result[0] = object;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return result[0];
    }

    static <T extends AVObject> List<T> stored(AVQuery<T> query) throws Exception {
        // A holder list whose emptiness tells whether the callback has run; the error is not
        // checked.
        final List<List<T>> found = new ArrayList<List<T>>();
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, AVException e) {
                found.add(list);
            }
        });
        await(() -> !found.isEmpty());
        return found.get(0);
    }

    /** Records the types of the events posted on the bus. */
    public static class Events {
        /**
         * Synchronized because the bus calls onEvent on the posting thread, which may be a worker
         * thread.
         */
        final List<EachEvent> posted = Collections.synchronizedList(new ArrayList<EachEvent>());

        public void onEvent(EventBusEvent event) {
            posted.add(event.messageType);
        }
    }

    /** The texts of every window on screen (activities, dialogs, toasts; SuperToasts are windows of their own). */
    static List<String> windowTexts() {
        List<String> texts = new ArrayList<String>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        // Walks each window's view tree depth-first, in child order.
        for (String name : global.getViewRootNames()) collectTexts(global.getRootView(name), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Buttons and other TextView subclasses are collected too.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
