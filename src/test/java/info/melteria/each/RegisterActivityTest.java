/*
 * Robolectric tests for RegisterActivity, a sign-up wizard run in a pager that moves only through
 * its Next button. The first test walks every page from LoginActivity: basic choices, the tag
 * pages, the introduction and the account page with a cropped profile image. It then logs in again
 * to read back what was stored and checks the chat login. The other tests check the account page's
 * refusals, the missing-image tip, a chat-account failure and UserInfo's tag checks. The static
 * helpers find a page's fragment, tick tags, fill the seven account fields and answer the image
 * picker and cropper.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTestCase {

    @Test
    public void wizardSignsUpUploadsTheImageAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerButton).performClick();
        RegisterActivity activity = startedActivity(login);
        NCViewPager pager = (NCViewPager) activity.findViewById(R.id.pager);
        // A full swipe leaves the pager on page 0, so pages change only through Next.
        swipe(pager);
        assertEquals(0, pager.getCurrentItem());

        next(activity);
        View basic = page(activity, 1);
        for (int id : new int[]{R.id.radioFemale, R.id.radioHomosexual, R.id.radioTargetFemale}) {
            basic.findViewById(id).performClick();
        }
        next(activity);
        // Tags 101, 220 and 301 cover only three categories, so Next stays on page 2 and the
        // dialog names category 3. Adding 401 and 502 lets it go on.
        tick(page(activity, 2), 101, 220, 301);
        next(activity);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("\"" + UserInfo.getTagsCategoryName(3, activity) + "\" " + activity.getString(R.string.message_not_enough_tags),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tick(page(activity, 2), 401, 502);
        next(activity);
        tick(page(activity, 3), 102, 221, 302, 402);
        // The first Next goes to page 4; the second, with the introduction empty, is refused with
        // the no-impression tip and the pager stays on 4.
        next(activity);
        next(activity);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(windowTexts().contains(activity.getString(R.string.message_no_impression)));
        ((EditText) page(activity, 4).findViewById(R.id.editText)).setText("Kind and curious");
        // With the text set, one Next moves to page 5 and the next moves to the account page, 6.
        next(activity);
        next(activity);
        assertEquals(6, pager.getCurrentItem());

        View account = page(activity, 6);
        fill(account, "erin", "secret1", "secret1", "erin@example.com", "31", "170", "60");
        byte[] cropped = pickAndCropImage(activity, account);
        // The button's background width, 32, matches the 32 by 32 bitmap the fake cropper writes,
        // showing the cropped file is what is displayed.
        assertEquals(32, ((BitmapDrawable) account.findViewById(R.id.imageButton).getBackground()).getBitmap().getWidth());
        next(activity);
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(UserInfo.getInstance().myLikeList.isEmpty() && UserInfo.getInstance().myBlackList.isEmpty());

        final AVUser[] stored = new AVUser[1];
        AVUser.logInInBackground("erin", "secret1", new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                stored[0] = user;
            }
        });
        await(() -> stored[0] != null);
        AVUser user = stored[0];
        assertEquals("erin@example.com", user.getString("email"));
        assertEquals(170, user.getInt("Height"));
        assertEquals(1, user.getInt("MyPsychologicalGender"));
        assertEquals(0, user.getInt("MySexualOrientation"));
        // Of the own tags 101, 220, 301, 401 and 502, only 401 is stored under MyHobbiesTalents,
        // so each tag's category comes from its hundreds digit.
        assertEquals(Arrays.asList(401), user.getList("MyHobbiesTalents"));
        assertEquals(Arrays.asList(221), user.getList("HisPersonality"));
        assertNull(user.getList("HisProfession"));
        assertEquals("Kind and curious", user.getString("TextIntroduction"));
        // The stored profile image must be exactly the cropped file's bytes, and the chat login
        // must use the new user's object id.
        assertArrayEquals(cropped, user.getAVFile("ProfileImage").getData());
        assertEquals(user.getObjectId(), EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void accountPageRefusesEachMistakeAndAMissingImage() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        NCViewPager pager = (NCViewPager) activity.findViewById(R.id.pager);
        // The pager is moved straight to the account page in code, skipping the checks the earlier
        // pages run on Next.
        pager.setCurrentItem(6);
        idle();
        View account = page(activity, 6);
        String required = activity.getString(R.string.error_field_required);
        // The fields are checked in page order. With each earlier field valid, the first bad field
        // takes the error and the focus.
        refused(activity, account, R.id.userNameEditText, required, "", "", "", "", "", "", "");
        refused(activity, account, R.id.passwordEditText, required, "erin", "", "", "", "", "", "");
        // "abc12" has five characters and is refused as invalid while "secret1" passes, so this
        // password check rejects this short value.
        refused(activity, account, R.id.passwordEditText, activity.getString(R.string.error_invalid_password),
                "erin", "abc12", "abc12", "erin@example.com", "", "", "");
        refused(activity, account, R.id.confirmPassEditText, required, "erin", "secret1", "", "", "", "", "");
        refused(activity, account, R.id.confirmPassEditText, activity.getString(R.string.error_password_not_match),
                "erin", "secret1", "secret2", "erin@example.com", "", "", "");
        refused(activity, account, R.id.emailEditText, required, "erin", "secret1", "secret1", "", "", "", "");
        // An address with no dot after the @ is refused as invalid email.
        refused(activity, account, R.id.emailEditText, activity.getString(R.string.error_invalid_email),
                "erin", "secret1", "secret1", "erin@example", "", "", "");
        // A height of "1.7" is refused as not a number, so height must be a whole number. Age,
        // height and weight may all be empty, as the next fill shows.
        refused(activity, account, R.id.heightEditText, activity.getString(R.string.error_not_number),
                "erin", "secret1", "secret1", "erin@example.com", "31", "1.7", "60");

        fill(account, "erin", "secret1", "secret1", "erin@example.com", "", "", "");
        next(activity);
        // Idling 4.5 seconds lets the page's own earlier tip time out first, so the no-image
        // message is the one found in the window texts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500)); // after the page's own tip
        assertTrue(windowTexts().contains(activity.getString(R.string.message_no_image)));
        assertEquals(6, pager.getCurrentItem());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void chatAccountThatCannotBeCreatedOffersARetry() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((NCViewPager) activity.findViewById(R.id.pager)).setCurrentItem(6);
        idle();
        View account = page(activity, 6);
        fill(account, "erin", "secret1", "secret1", "erin@example.com", "", "", "");
        pickAndCropImage(activity, account);
        // Cutting the network after the image is picked makes the sign-up fail at the chat-account
        // step. Only the error message is checked here.
        network(false);
        next(activity);
        await(() -> windowTexts().contains(activity.getString(R.string.error_register_chat)));
    }

    /** Fills the account page, taps Finish and checks the field's error; nothing is signed up. */
    static void refused(RegisterActivity activity, View account, int fieldId, String error, String... texts) {
        // fill needs seven texts, one per field, or it throws.
        fill(account, texts);
        next(activity);
        EditText field = (EditText) account.findViewById(fieldId);
        assertEquals(error, String.valueOf(field.getError()));
        // The refused field must also hold focus, and no current user may exist, which shows
        // sign-up never started.
        assertTrue(field.hasFocus());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void tagChecksRefuseAnEmptyCategoryAndEveryTag() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        UserInfo info = UserInfo.getInstance();
        // The calls run in this order: all tags, then own tags, then all tags again with the other
        // flag, then wanted tags. Both UserInfo lists get their categories before setAll runs over
        // them.
        info.initAllTags(true);
        info.initMyTags(true);
        info.initAllTags(false);
        info.initHisTags(true);
        for (SparseBooleanArray category : info.myInfo) setAll(category, true);
        for (SparseBooleanArray category : info.hisInfo) setAll(category, true);
        AVUser user = new AVUser();
        // With every tag in every category selected, both checks return false and show their
        // all-tags message, so choosing everything is refused.
        assertFalse(info.getMyInfoObject(user, activity));
        assertEquals(activity.getString(R.string.message_all_mytags), dialogMessage());
        assertFalse(info.getHisInfoObject(user, activity));
        assertEquals(activity.getString(R.string.message_all_histags), dialogMessage());

        // Clearing hisInfo's category 1 makes the check fail on that category alone, which the
        // dialog names "Personality".
        setAll(info.hisInfo.get(1), false);
        assertFalse(info.getHisInfoObject(user, activity));
        assertEquals("\"Personality\" needs at least one tag", dialogMessage());
    }

    static void setAll(SparseBooleanArray category, boolean selected) {
        // put on an existing key leaves size() unchanged, so the loop visits every key once.
        for (int i = 0; i < category.size(); i++) category.put(category.keyAt(i), selected);
    }

    static String dialogMessage() {
        // Throws if no dialog has been shown yet in the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void next(RegisterActivity activity) {
        activity.findViewById(R.id.nextButton).performClick();
        idle();
    }

    static View page(RegisterActivity activity, int position) {
        // This is the tag FragmentPagerAdapter gives its fragments. The fragment and its view
        // exist only once the pager has created that page, so ask only for the current page or a
        // neighbor.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Scrolls the tag list to each tag's category and ticks the tag's check box. */
    static void tick(View page, int... ids) {
        ListView list = (ListView) page.findViewById(R.id.infoTagsList);
        for (int id : ids) {
            // Category rows sit at the tag id's hundreds digit minus one: tag 401 scrolls to row
            // 3. Measuring and laying out then builds that row's children, whose check boxes use
            // the tag ids as view ids.
            list.setSelection(id / 100 - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            list.findViewById(id).performClick();
        }
    }

    static void fill(View account, String... texts) {
        int[] ids = {R.id.userNameEditText, R.id.passwordEditText, R.id.confirmPassEditText, R.id.emailEditText,
                R.id.ageEditText, R.id.heightEditText, R.id.weightEditText};
        // The texts go in this order: name, password, confirmation, email, age, height, weight.
        for (int i = 0; i < ids.length; i++) ((EditText) account.findViewById(ids[i])).setText(texts[i]);
    }

    /** A swipe from right to left across the pager. */
    static void swipe(View pager) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 28 px, 10 ms apart, carry the finger from x = 300 to x = 20, and the up
            // event ends at x = 20 after 110 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
    }

    /**
     * Taps the image button, answers the picker with a gallery image and the crop request (6709)
     * as the crop app would, writing its output file. Returns the cropped file's bytes.
     */
    static byte[] pickAndCropImage(Activity activity, View account) throws Exception {
        account.findViewById(R.id.imageButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The picked image's URI must come back as the crop request's data, which the next asserts
        // check.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        assertEquals(image, crop.intent.getData());
        // The test writes the cropped bitmap to the output URI the crop request names before
        // sending the OK result, so the activity reads back what was written.
        File output = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(output);
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The bytes are read after idle() so the caller can compare them with the uploaded image.
        return Files.readAllBytes(output.toPath());
    }
}
