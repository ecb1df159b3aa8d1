/*
 * Splash screen that decides where the app starts. InitializationTask sets up crash reporting and
 * creates the UserInfo singleton off the UI thread, then checks for a cached signed-in user. With
 * no user it opens the login screen; otherwise LoginTask loads the user's info, tag lists and chat
 * login in the background and then opens the main screen. The logo fades in while this runs.
 */
package info.melteria.each;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVUser;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import io.fabric.sdk.android.Fabric;

public class StartUpActivity extends ActionBarActivity {

    ImageView imageView;
    RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

        relativeLayout = (RelativeLayout)findViewById(R.id.splashLayout);
        imageView = (ImageView)findViewById(R.id.imageViewIntro);

        InitializationTask initTask= new InitializationTask(this);
        initTask.execute();

        //run fadein animation
        YoYo.with(Techniques.FadeInDown)
                .duration(1500)
                .playOn(imageView);


    }

    /** Loads the user's basic info and tags and signs in to chat; LoginActivity calls it too. */
    static void loadUser(AVUser user) {
        //get all tags ids;
        UserInfo userInfo = UserInfo.getInstance();

        // Here it is called from LoginTask.doInBackground, so these steps run off the UI thread.
        userInfo.initBasicInfo(user);
        userInfo.initAllTags(true);
        userInfo.initAllTags(false);
        userInfo.initMyTags(true);
        userInfo.initHisTags(true);
        userInfo.getTagsFromUser(user);
        Utilities.loginToEaseMob(user);
    }

    /**
     * Started only when a current user exists, so it normally returns true. If the user is gone by
     * the time it runs, it returns false and the splash screen stays open.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        Context mContext;

        public LoginTask(Context context) {
            mContext = context;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            AVUser user = AVUser.getCurrentUser();
            if (user != null) {
                loadUser(user);
                return  true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasRegistered) {
            // On false nothing is started and the splash screen stays.
            if (hasRegistered) {
                Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

        }
    }

    private class InitializationTask extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        public InitializationTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Crash reporting is set up before any other start-up work.
            Fabric.with(mContext, new Crashlytics());

            // Called only so that the singleton exists before the later screens use it.
            UserInfo.getInstance();

            // Always returns true, so onPostExecute always goes on to either the login screen or
            // LoginTask.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean didInit) {
            if (didInit) {
                AVUser user = AVUser.getCurrentUser();

                // With no cached user, the login screen opens and the splash screen closes. With a
                // cached user, LoginTask takes over.
                if (user == null) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    LoginTask loginTask = new LoginTask(mContext);
                    loginTask.execute();
                }
            }

        }
    }
}
