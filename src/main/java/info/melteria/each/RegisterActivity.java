/*
 * Runs a seven-page sign-up wizard in a pager whose swiping is turned off, so pages change only
 * through the previous and next buttons. gotoNextPage reads and checks the fragment of the page
 * being left before it advances. Data from the pages builds up in the unsaved newUser and in
 * fields such as the image and video paths. On the last page, registerNewAccount signs the user
 * up. uploadFiles then starts the image and video uploads and chat-account creation side by side.
 * Each finished step bumps finishedSteps, and when it equals registerSteps the user is saved and
 * the main screen opens.
 */
package info.melteria.each;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.r0adkll.postoffice.PostOffice;
import com.r0adkll.postoffice.handlers.AlertHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class RegisterActivity extends ActionBarActivity {

    /**
     * Custom pager. onCreate turns paging off, so pages change only through gotoPreviousPage and
     * gotoNextPage, which lets each step be checked before it is left.
     */
    private NCViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    //ui resources
    private Button mPreviousButton;
    private Button mNextButton;
    /**
     * Hidden together with the pager by showProgress while the account is being created, and shown
     * again when creation fails.
     */
    private LinearLayout mButtonsLayout;
    private View mProgressView;


    //register information
    private String mImageFilePath;
    private String mMp4FilePath;
    /**
     * Text read from page 4. It must be non-empty to advance, and registerNewAccount stores it as
     * TextIntroduction.
     */
    private String mFriendsImpression;
    /**
     * Number of background steps that must finish before the user is saved. It starts at 1 for the
     * chat account, and uploadFiles adds one for an existing image file and one for an existing
     * video file, so it reaches at most 3.
     */
    private int registerSteps = 1;
    /**
     * Incremented by each successful upload and by the chat step. registerStepFinished compares it
     * with registerSteps.
     */
    private int finishedSteps = 0;

    //temp user
    private AVUser newUser = new AVUser();

    //interface
    private OnSaveAccountListener mSaveListener;

    /**
     * Tells the caller whether the final save of the user worked. uploadFiles keeps it in
     * mSaveListener so that registerStepFinished can later pass it to saveUser.
     */
    public interface OnSaveAccountListener {
        public void onSucceed();
        public void onFail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        mPreviousButton = (Button) findViewById(R.id.previousButton);
        mNextButton = (Button) findViewById(R.id.nextButton);
        mProgressView = findViewById(R.id.register_progress);
        mButtonsLayout = (LinearLayout)findViewById(R.id.buttons);


        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        //fill views
        mViewPager = (NCViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setPagingEnabled(false);

        //page change handling

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The first page has no page before it, so the back button is disabled there.
                mPreviousButton.setEnabled(position != 0);

                // The step counter is one-based: position 0 gives "(1/7)" and position 5 gives
                // "(6/7)" in front of the next label. The last page, position 6, shows the finish
                // label instead.
                String nextString = String.format("(%d/7)", position + 1) + getString(R.string.action_next);
                mNextButton.setText(position == 6? getString(R.string.action_finish):nextString);

                //hide the exist message
                SuperActivityToast.cancelAllSuperActivityToasts();

                //hide input keyboard
                View view = getCurrentFocus();
                // When no view holds focus there is no window token to use, so the keyboard is
                // hidden only when a focused view exists.
                if (view != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //tips:
                if (position == 2) {
                    // Entering either tag page, position 2 or 3, shows its tip and asks UserInfo
                    // to load the tag lists that page uses, with the flag values shown.
                    showToast(getString(R.string.message_register_1));
                    //get all tags ids
                    UserInfo.getInstance().initAllTags(true);
                    UserInfo.getInstance().initMyTags(false);
                } else if (position == 3) {
                    showToast(getString(R.string.message_register_2));
                    UserInfo.getInstance().initAllTags(false);
                    UserInfo.getInstance().initHisTags(false);
                } else if (position == 6) {
                    showToast(getString(R.string.message_register_3));
                }

                // The tag pages rebuild their adapter on every visit so they pick up the lists
                // just requested. A page the pager has not created yet is null and is skipped.
                if (position == 2 || position == 3) {
                    Fragment fragment = mSectionsPagerAdapter.getRegisteredFragment(position);
                    if (fragment != null) {
                        InfoTagsFragment infoTagsFragment = (InfoTagsFragment)fragment;
                        infoTagsFragment.createAdapter();
                    }
                }

            }
        });

    }

    /**
     * Shows a green, extra-long message that dismisses on touch. The page-change handler cancels
     * all such messages before a new page shows its own.
     */
    private void showToast(String message) {
        SuperActivityToast superActivityToast = new SuperActivityToast(this);
        superActivityToast.setText(message);
        superActivityToast.setDuration(SuperToast.Duration.EXTRA_LONG);
        superActivityToast.setBackground(SuperToast.Background.GREEN);
        superActivityToast.setTouchToDismiss(true);
        superActivityToast.setAnimations(SuperToast.Animations.FLYIN);
        superActivityToast.setTextSize(20);
        superActivityToast.show();
    }

    /** goes back one page */
    public void gotoPreviousPage(View view) {
        // Bound to the previous button. onPageSelected disables that button on page 0, so this
        // only steps back from a later page.
        int position = mViewPager.getCurrentItem();
        // Leaving the last page puts back the plain next label; onPageSelected then adds the
        // counter.
        if (position == 6) {
            mNextButton.setText(R.string.action_next);
        }
        mViewPager.setCurrentItem(--position);
    }

    /**
     * Bound to the next button. Each case saves or checks the page being left, and a case that
     * returns keeps the user on that page. Otherwise the pager moves forward one page, or, on the
     * last page, registration starts.
     */
    public void gotoNextPage(View view) {

        int position = mViewPager.getCurrentItem();

        Fragment fragment;
        switch (position) {
            case 1:
                // Leaving page 1 clears both info collections in UserInfo before the orientation
                // is saved, so the tag pages that follow start from empty info.
                UserInfo.getInstance().myInfo.clear();
                UserInfo.getInstance().hisInfo.clear();

                fragment = mSectionsPagerAdapter.getRegisteredFragment(1);
                if (fragment != null) {
                    BasicInfoFragment basicInfoFragment = (BasicInfoFragment)fragment;

                    basicInfoFragment.saveSexualOrientation();
                }
                break;
                //save my info tags
            case 2:
                //save my info fragment
                if (!UserInfo.getInstance().getMyInfoObject(newUser, this)) {
                    return;
                }

                break;
                //save his or her info tags
            case 3:

                // The same check for the partner info gathered on page 3.
                if (!UserInfo.getInstance().getHisInfoObject(newUser, this)) {
                    return;
                }

                break;
            case 4:
                fragment = mSectionsPagerAdapter.getRegisteredFragment(position);
                // An empty impression shows a message and blocks the page change. If the fragment
                // is not registered, nothing is read and the page advances.
                if (fragment!= null && fragment instanceof FriendsImpressionFragment) {
                    FriendsImpressionFragment friendFragment = (FriendsImpressionFragment)fragment;
                    mFriendsImpression = friendFragment.getText();
                    if (TextUtils.isEmpty(mFriendsImpression)) {
                        showToast(getString(R.string.message_no_impression));
                        return;
                    }
                }
                break;
            case 5:
                //save user video
                fragment = mSectionsPagerAdapter.getRegisteredFragment(position);
                // The video is optional: the path is stored without checks, and uploadFiles skips
                // it when the path is empty or the file does not exist.
                if (fragment!= null && fragment instanceof VideoIntroFragment) {
                    VideoIntroFragment videoFragment = (VideoIntroFragment)fragment;
                    mMp4FilePath = videoFragment.getVideoPath();
                }
                break;
            default:
                break;
        }
        // On the last page, both the account fields and the profile image path must be present; if
        // either is missing the user stays on this page.
        if (position == 6) {
            //save user info and image, check whether user has completed all edit
            fragment = mSectionsPagerAdapter.getRegisteredFragment(position);
            //save the info
            if (fragment!= null && fragment instanceof  AccountFragment) {
                AccountFragment accountFragment = (AccountFragment)fragment;

                // Fills newUser from the account page; false means the input was not accepted, and
                // registration does not start.
                if (!accountFragment.getAccountInfo(newUser)) {
                    return;
                }

                mImageFilePath = accountFragment.getProfileImagePath();
                if (TextUtils.isEmpty(mImageFilePath)) {
                    showToast(getString(R.string.message_no_image));
                    return;
                }

            }


            registerNewAccount();
        } else {
            mViewPager.setCurrentItem(++position);
        }


    }

    /**
     * Copies the location fields from UserInfo and the impression text onto newUser, then signs up
     * in the background with the progress view shown. uploadFiles runs only after sign-up
     * succeeds, because the chat account is named after the objectId that sign-up assigns.
     */
    private void registerNewAccount() {
        UserInfo userInfo = UserInfo.getInstance();
        newUser.put("Country", userInfo.country);
        newUser.put("AdministrativeArea", userInfo.administrativeArea);
        newUser.put("Locality", userInfo.locality);
        newUser.put("Location",userInfo.myLocation);
        newUser.put("TextIntroduction", mFriendsImpression);

        showProgress(true);
        newUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
                if(e == null){

                    uploadFiles(newUser, new OnSaveAccountListener() {
                        @Override
                        public void onSucceed() {
                            //register account finished at backend, then go to main activity;
                            finish();
                            UserInfo.getInstance().getTagsFromUser(newUser); // the new user's own (empty) lists
                            // The intent is built on the application context. finish() above only
                            // schedules the activity to close, so startActivity and the event post
                            // still run.
                            Intent intent = new Intent(EachApplication.getInstance(), MainActivity.class);
                            startActivity(intent);
                            //notify that registration has finished
                            EventBus.getDefault().post(new EventBusEvent(EachEvent.RegisterFinished,null));
                        }

                        @Override
                        public void onFail() {
                            // The save failed: the pages and buttons come back. saveUser also
                            // shows its own retry prompt.
                            showProgress(false);
                        }
                    });

                }else{
                    // failed.
                    showProgress(false);
                    // A sign-up error shows the backend's message. newUser is not saved, and the
                    // finish button is visible again for another try.
                    SuperToast.create(RegisterActivity.this, e.getLocalizedMessage(), SuperToast.Duration.LONG).show();

                }
            }
        });
    }

    /** upload image and Mp4 and create the chat account;
     * the user is saved once all of these steps have finished
     */
    public boolean uploadFiles(final AVUser newUser,
                               final OnSaveAccountListener saveListener) {
        // Kept in a field because registerStepFinished is called later from the upload and chat
        // callbacks and has no other way to reach this listener.
        mSaveListener = saveListener;
        //check video url, if has video, upload video as well
        final File file = new File(mImageFilePath);
        // All steps are counted before any upload or the chat step starts, so the total is fixed
        // before the first completion is compared with it. For example, an image and a video give
        // registerSteps 3, and an image alone gives 2.
        if (file.exists()) {
            registerSteps += 1;
        }

        File mp4File = null;
        if (!TextUtils.isEmpty(mMp4FilePath)) {
            mp4File = new File(mMp4FilePath);
            if (mp4File!= null && mp4File.exists()) {
                registerSteps += 1;
            }
        }

        //upload image

        if (file.exists()) {
            try {
                // The remote name is the username plus ".png"; the video below uses ".mp4".
                final AVFile imageFile = AVFile.withAbsoluteLocalPath(newUser.getUsername() + ".png",
                        mImageFilePath);
                // Once uploaded, the file is put on newUser under ProfileImage. The last argument
                // only names the file type in the error prompt.
                uploadFile(imageFile, newUser,"ProfileImage",getString(R.string.message_file_type_image));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mp4File!= null && mp4File.exists()) {

            try {
                final AVFile videoFile = AVFile.withAbsoluteLocalPath(newUser.getUsername() + ".mp4",
                        mMp4FilePath);
                // The video goes under PrivateVideo through the same upload and counting path.
                uploadFile(videoFile, newUser,"PrivateVideo",getString(R.string.message_file_type_video));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Chat-account creation runs alongside the uploads and always counts as one step, which is
        // why registerSteps starts at 1.
        registerEaseMobAccount(newUser);
        return true;
    }

    /** upload the file in background
     */
    private void uploadFile(final AVFile avFile, final AVUser newUser, final String fileKey, final String fileType) {

        // On success the file is attached to newUser under fileKey and counted as a finished step.
        // On failure an alert offers a retry that calls this method again with the same arguments;
        // declining leaves the step unfinished.
        avFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    newUser.put(fileKey, avFile);
                    ++finishedSteps;
                    registerStepFinished(newUser);
                } else {
                    //if fail to save the file, ask user whether to retry
                    String errorString = e.getLocalizedMessage();
                    String messageString = getString(R.string.error_uploadfile_format);
                    // The error resource is a format string, and the file type label is put into
                    // it, so the prompt names which file failed.
                    String errorMessageFile = String.format(messageString,fileType);

                    PostOffice.newAlertMail(RegisterActivity.this,
                            errorMessageFile , errorString, new AlertHandler() {
                        @Override
                        public void onAccept() {
                            uploadFile(avFile, newUser, fileKey, fileType);
                        }

                        @Override
                        public void onDecline() {
                        }
                    }).show(getFragmentManager());
                }
            }
        });
    }

    /**
     * The last step, reached only from registerStepFinished, saves newUser with its attached
     * files. On failure the listener gets onFail first, and then an alert offers a retry that
     * reports to the same listener again.
     */
    private void saveUser(final AVUser newUser, final OnSaveAccountListener listener) {

        newUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    if (listener != null) {
                        listener.onSucceed();
                    }
                } else {
                    if (listener != null) {
                        listener.onFail();
                    }
                    String errorString = e.getLocalizedMessage();
                    String errorMessage = getString(R.string.error_save_user);
                    PostOffice.newAlertMail(RegisterActivity.this,
                            errorMessage, errorString, new AlertHandler() {
                        @Override
                        public void onAccept() {
                            saveUser(newUser, listener);
                        }

                        @Override
                        public void onDecline() {
                        }
                    }).show(getFragmentManager());
                }
            }
        });
    }

    /**
     * The chat username is the user's objectId, which sign-up assigned. The password is the MD5 of
     * the username in upper case, so it can be rebuilt from the username alone.
     */
    private void registerEaseMobAccount( final AVUser newUser) {
        final String password = AVUtils.md5(newUser.getUsername()).toUpperCase();
        // Account creation runs on a new thread. The login and the step counter are sent back to
        // the UI thread with runOnUiThread, so finishedSteps is only changed there.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // create ease mob account
                    // username will be set as avoscloud's objectId
                    EMChatManager.getInstance().createAccountOnServer(newUser.getObjectId(), password);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // after create account, login with the account
                            EMChatManager.getInstance().login(newUser.getObjectId(), password, new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    EMChatManager.getInstance().updateCurrentUserNick(newUser.getUsername());
                                }

                                @Override
                                public void onError(int i, String s) {
                                    final String error = s;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            SuperToast superToast = new SuperToast(EachApplication.getInstance());
                                            superToast.setDuration(SuperToast.Duration.LONG);
                                            superToast.setText(error);
                                            superToast.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
                                            superToast.setBackground(SuperToast.Background.BLUE);
                                            superToast.setAnimations(SuperToast.Animations.FLYIN);
                                            superToast.show();

                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }
                            });

                            // The chat step is counted as soon as login is started; it does not
                            // wait for onSuccess or onError.
                            ++finishedSteps;
                            registerStepFinished(newUser);
                        }
                    });
                } catch (final Exception e) {

                    String errorString;
                    // The error is chosen by searching the exception message. Text naming an
                    // unconnected network gives the chat-register message, and "conflict" gives
                    // the username-in-use message. Any other message is added after the
                    // chat-register text, and a null message gives the unknown-error text.
                    if(e!= null && e.getMessage()!= null){

                        String errorMsg = e.getMessage();

                        if(errorMsg.indexOf("EMNetworkUnconnectedException")!= -1){
                            errorString = getString(R.string.error_register_chat);
                        }else if(errorMsg.indexOf("conflict")!= -1){
                            errorString = getString(R.string.error_username_inuse);
                        }else{
                            errorString = getString(R.string.error_register_chat)+"\n" + e.getMessage();
                        }

                    }else {
                        errorString = getString(R.string.error_register_unknown);
                    }

                    final String errorMessage = getString(R.string.error_register);
                    final String errorText = errorString;
                    // This runs on the worker thread, and the retry prompt must be shown from the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            PostOffice.newAlertMail(RegisterActivity.this,
                                    errorMessage, errorText, new AlertHandler() {
                                @Override
                                public void onAccept() {
                                    registerEaseMobAccount(newUser);
                                }

                                @Override
                                public void onDecline() {
                                }
                            }).show(getFragmentManager());
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Called after each finished step; only the call that brings finishedSteps up to registerSteps
     * saves the user. With an image and no video, registerSteps is 2, so the save waits for both
     * the upload and the chat step, in either order.
     */
    private void registerStepFinished(AVUser newUser) {
        if (finishedSteps == registerSteps) {
            saveUser(newUser, mSaveListener);
        }
    }

    /**
     * Shows the progress UI and hides the pages.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On API 13 and later the views fade using the system short animation time; older versions
        // only switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again when it ends, so each view finishes in
            // the requested state.
            mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
            mViewPager.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {

                            mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
                        }

                    });

            mButtonsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            mButtonsLayout.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {

                            mButtonsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                        }

                    });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {

                            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }

                    });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
            mButtonsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. The crop result reaches the account page only if the
        // adapter still has that page registered.
        if (resultCode == RESULT_OK) {
            // result of the image crop request
            if (requestCode == 6709) {
                Fragment fragment = mSectionsPagerAdapter.getRegisteredFragment(6);

                if (fragment!= null && fragment instanceof AccountFragment) {
                    AccountFragment accountFragment = (AccountFragment)fragment;
                    accountFragment.cropImage();
                }

            }

        }

    }


    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        /**
         * Fragments the pager currently holds, keyed by position. instantiateItem fills it and
         * destroyItem empties it, so getRegisteredFragment returns null for pages that were never
         * created or have been dropped.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a page's fragment by position; the pager calls this only when it has no fragment
         * for that position yet. Both tag pages use InfoTagsFragment and differ only in the first
         * flag: true for page 2, false for page 3.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new LeadPageFragment();
                    break;
                case 1:
                    fragment = new BasicInfoFragment();
                    break;
                case 2:
                    fragment = InfoTagsFragment.newInstance(true, false, false);
                    break;
                case 3:
                    fragment = InfoTagsFragment.newInstance(false, false, false);
                    break;
                case 4:
                    fragment = FriendsImpressionFragment.newInstance(null, false);
                    break;
                case 5:
                    fragment = new VideoIntroFragment();
                    break;
                case 6:
                    fragment = AccountFragment.newInstance();
                    break;
            }
            return fragment;
        }

        /**
         * Must match the seven cases in getItem and the checks that treat position 6 as the last
         * page.
         */
        @Override
        public int getCount() {
            // Show total 7 pages.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each of the seven positions has its own title resource; any other position returns
            // null.
            String pageTitle = null;
            switch (position) {
                case 0:
                    pageTitle = getString(R.string.title_register0);
                    break;
                case 1:
                    pageTitle = getString(R.string.title_register1);
                    break;
                case 2:
                    pageTitle = getString(R.string.title_register2);
                    break;
                case 3:
                    pageTitle = getString(R.string.title_register3);
                    break;
                case 4:
                    pageTitle = getString(R.string.title_register4);
                    break;
                case 5:
                    pageTitle = getString(R.string.title_register5);
                    break;
                case 6:
                    pageTitle = getString(R.string.title_register6);
                    break;

            }
            return pageTitle;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whatever the superclass returns, which can be a fragment the fragment
            // manager already holds rather than a new one from getItem, so the map keeps the
            // instance actually in use.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        // Unregister when the item is inactive
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped from the map before the superclass removes it, so lookups never return a
            // page the pager has given up.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for positions not currently held; callers check for null before they cast.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

    }

}
