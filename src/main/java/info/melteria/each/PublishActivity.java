/*
 * Lets the user pick an image from the media store, remembering its file path and previewing it in
 * the image button, then on publish uploads that file as an AVFile and sends a status carrying the
 * text and the uploaded file's URL. Without a picked image the status is sent with text only. One
 * progress dialog covers the whole chain and is dismissed on success or by showError on any
 * failure.
 */
package info.melteria.each;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.SaveCallback;
import com.github.johnpersano.supertoasts.SuperToast;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

/**
 * Publishes a text with an optional picked image as a status to the current user's followers,
 * then returns RESULT_OK.
 */
public class PublishActivity extends ActionBarActivity {

    /**
     * Request code that marks the picker's result in onActivityResult.
     */
    private static final int PICK_FROM_FILE = 1;

    private EditText mEditText;
    private ImageButton mImageButton;
    /**
     * Null until an image is picked, and also when getRealPathFromURI finds no path; then the
     * status goes out without an image.
     */
    private String mImagePath;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        mEditText = (EditText) findViewById(R.id.editText);
        mImageButton = (ImageButton) findViewById(R.id.imageButton);
    }

    public void onClickImage(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PICK_FROM_FILE && data != null) {
            mImagePath = Utilities.getRealPathFromURI(this, data.getData());
            // The preview loads from the uri itself, so it shows even when no file path was
            // resolved.
            Picasso.with(this).load(data.getData()).fit().centerCrop().into(mImageButton);
        }
    }

    public void onClickPublish(View view) {
        final String text = mEditText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            mEditText.setError(getString(R.string.error_field_required));
            mEditText.requestFocus();
            return;
        }

        mProgressDialog = ProgressDialog.show(this, getString(R.string.title_saving),
                getString(R.string.title_please_wait), true);
        if (TextUtils.isEmpty(mImagePath)) {
            sendStatus(text, null);
            return;
        }
        try {
            // The remote file is named after the local file's last path segment; an IOException
            // here is reported the same way as a failed upload.
            final AVFile imageFile = AVFile.withAbsoluteLocalPath(new File(mImagePath).getName(), mImagePath);
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // The URL is read only after the save succeeded, so the status points at
                        // the uploaded copy.
                        sendStatus(text, imageFile.getUrl());
                    } else {
                        showError(e.getLocalizedMessage());
                    }
                }
            });
        } catch (IOException e) {
            showError(e.getLocalizedMessage());
        }
    }

    private void sendStatus(String text, String imageUrl) {
        AVStatus status = new AVStatus();
        status.setMessage(text);
        if (imageUrl != null) {
            status.setImageUrl(imageUrl);
        }
        AVStatus.sendStatusToFollowersInBackground(status, new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    mProgressDialog.dismiss();
                    // RESULT_OK tells the caller that a status was sent.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(e.getLocalizedMessage());
                }
            }
        });
    }

    private void showError(String message) {
        // Leaves the activity open with its text and image, so the user can publish again.
        mProgressDialog.dismiss();
        SuperToast.create(this, message, SuperToast.Duration.LONG).show();
    }
}
