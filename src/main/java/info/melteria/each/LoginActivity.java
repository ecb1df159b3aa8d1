/*
 * Checks that both fields are filled, signs in through AVUser in the background, then runs
 * LoginTask to load the user off the main thread before opening MainActivity and closing. One
 * progress dialog stays up from the sign-in request until either the error toast or the end of
 * LoginTask. The activity is subscribed to the default EventBus from onCreate to onDestroy so it
 * can close once registration finishes in RegisterActivity.
 */
package info.melteria.each;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.github.johnpersano.supertoasts.SuperToast;

import de.greenrobot.event.EventBus;

/**
 * Logs in with user name and password, loads the user as StartUpActivity does and opens
 * MainActivity. Closes itself when RegisterActivity posts RegisterFinished.
 */
public class LoginActivity extends ActionBarActivity {

    private EditText mUserNameView;
    private EditText mPasswordView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserNameView = (EditText) findViewById(R.id.userNameEditText);
        mPasswordView = (EditText) findViewById(R.id.passwordEditText);

        // The isRegistered check avoids registering the same subscriber twice.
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

    /**
     * EventBus finds this method by its name and calls it on the main thread; message types other
     * than RegisterFinished are ignored.
     */
    public void onEventMainThread(EventBusEvent event) {
        if (event.messageType == EachEvent.RegisterFinished) {
            finish();
        }
    }

    public void onClickRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onClickLogin(View view) {
        String username = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();
        // The user name is checked first, so with both fields empty only that field shows the
        // error and takes focus.
        EditText emptyView = TextUtils.isEmpty(username) ? mUserNameView
                : TextUtils.isEmpty(password) ? mPasswordView : null;
        if (emptyView != null) {
            emptyView.setError(getString(R.string.error_field_required));
            emptyView.requestFocus();
            return;
        }

        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.title_please_wait), true);
        AVUser.logInInBackground(username, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                if (e == null) {
                    // The dialog is not dismissed here; it stays up until LoginTask's
                    // onPostExecute.
                    new LoginTask().execute(user);
                } else {
                    mProgressDialog.dismiss();
                    SuperToast.create(LoginActivity.this, e.getLocalizedMessage(), SuperToast.Duration.LONG).show();
                }
            }
        });
    }

    /** Loads the user's basic info, tags and chat sign-in, as StartUpActivity does. */
    private class LoginTask extends AsyncTask<AVUser, Void, Void> {

        @Override
        protected Void doInBackground(AVUser... users) {
            StartUpActivity.loadUser(users[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            // Runs on the main thread after loadUser has returned, so MainActivity starts with the
            // user loaded; finishing keeps Back from returning here.
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }
}
