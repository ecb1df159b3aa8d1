/*
 * Manages the signed-in user's profile screen: it shows the stored avatar, age, height and weight,
 * and lets the user edit them or move to other screens. Every button sends its click to onClick,
 * which dispatches by view id to a handler. Numeric fields are typed into a validated dialog,
 * written into the shared mUser record and saved in the background. Avatar and video changes go
 * out to another app through startActivityForResult and come back in onActivityResult. The new
 * media file is then uploaded, the user is pointed at it, and only after that is the previous
 * server file deleted.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.r0adkll.postoffice.PostOffice;
import com.r0adkll.postoffice.model.Design;
import com.r0adkll.postoffice.styles.ListStyle;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Registered as the single click listener for all eleven profile views, so adding a button means
 * adding both a setOnClickListener call and a case in onClick.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener {

    // 完成操作
    public interface OnInputListener {
        /**
         * Receives the raw text, which is already known to be non-empty, digits only and at most
         * three characters long.
         */
        void onOK(String newVal);
        /**
         * Called after the dialog is cancelled through its Cancel button.
         */
        void onCancel();
    }

    // 操作
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    /**
     * Sent by selectProfileImage. Its result goes to the same crop step as PICK_FROM_CAMERA.
     */
    private static final int PICK_FROM_FILE = 3;
    private static final int CROP_FROM_FILE = 4;
    private static final int REQUEST_RECORD_AUDIO = 5;
    /**
     * Sent by recordVideo. Its result is uploaded through onNewVideo.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 6;
    private static final int REQUEST_SELF_INTRO = 7;

    /**
     * Read once, when the fragment object is built. Every edit and save in this class goes through
     * this one record, so a user who signs in later is not seen by this instance.
     */
    private AVUser mUser = AVUser.getCurrentUser();
    private Context mContext;
    /**
     * Handed to the crop step and later uploaded by cropImage, so both steps must use the same
     * path.
     */
    private String mImageFilePath; // 头像文件
    private Uri mVideoUri; // where the recording app was asked to save the video
    private int mOperation = 0; // 操作类型

    private ImageButton mImageButton; // 头像
    private Button mAgeButton;
    private Button mHeightButton;
    private Button mWeightButton;
    private Button mVideoButton;
    private Button mTextButton;
    private Button mGalleryButton;
    private Button mMyTagsButton;
    private Button mSettingsButton;
    private Button mFeedbackButton;
    private Button mLogoutButton;
    private ProgressBar mProgressBar;

    /**
     * Takes no arguments. All the state comes from the current user and the cache directory.
     */
    public static MyProfileFragment newInstance() {

        MyProfileFragment fragment = new MyProfileFragment();

        return fragment;
    }

    public MyProfileFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so the fields (including
        // mImageFilePath) are kept across rotation; mContext is set again for each new view. The
        // bundle path in onCreate only runs when the fragment is recreated from saved state.
        setRetainInstance(true);

        // Needed here because the default image path below needs a Context before any view exists.
        mContext = getActivity();

        // A restored bundle wins over the default, so a crop that started before the fragment was
        // recreated still finds its target path.
        if (savedInstanceState!=null) {
            mImageFilePath = savedInstanceState.getString("ImagePath");
        }
        else {
            // If Utilities.getCacheDir returns a directory D, the avatar path becomes
            // D/ProfileImage.png. The same name is reused for every pick, so each crop overwrites
            // the one before.
            String outputDir = Utilities.getCacheDir(mContext);
            mImageFilePath = outputDir + "/" + "ProfileImage.png";
        }
    }

    /**
     * 保存屏幕方向变化所需要的状态
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before calling super, so the path is in the bundle when onCreate reads it back.
        savedInstanceState.putString("ImagePath", mImageFilePath);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // Refreshed on each new view because a retained fragment can outlive the activity that
        // mContext pointed to.
        mContext = getActivity();

        mImageButton = (ImageButton) rootView.findViewById(R.id.imageButton); // 头像
        mAgeButton = (Button) rootView.findViewById(R.id.ageButton);
        mHeightButton = (Button) rootView.findViewById(R.id.heightButton);
        mWeightButton = (Button) rootView.findViewById(R.id.weightButton);
        mVideoButton = (Button) rootView.findViewById(R.id.videoButton);
        mTextButton = (Button) rootView.findViewById(R.id.textButton);
        mGalleryButton = (Button) rootView.findViewById(R.id.galleryButton);
        mMyTagsButton = (Button) rootView.findViewById(R.id.myTagsButton);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mSettingsButton = (Button) rootView.findViewById(R.id.settingsButton);
        mFeedbackButton = (Button) rootView.findViewById(R.id.feedbackButton);
        mLogoutButton = (Button) rootView.findViewById(R.id.logoutButton);

        // Shown while the avatar loads. It is hidden in both Picasso callbacks, or straight away
        // when there is no file, so it never stays visible.
        mProgressBar.setVisibility(View.VISIBLE);
        AVFile imageFile = mUser.getAVFile("ProfileImage");
        if (imageFile != null) {
            // RGB_565 uses two bytes per pixel instead of four. The image is scaled and
            // centre-cropped to 256 by 256, so a 1024 by 768 photo is decoded at about 128 KB.
            Picasso.with(mContext)
                    .load(imageFile.getUrl())
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(256, 256)
                    .centerCrop()
                    .into(mImageButton, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
        else {
            // With no stored file the default avatar is set directly and the spinner is dropped at
            // once.
            mImageButton.setImageResource(R.drawable.default_avatar);
            mProgressBar.setVisibility(View.GONE);
        }
        // A value of 0 is treated as unset and the prompt text is shown instead. A user who really
        // enters 0 therefore sees the prompt again.
        int age = mUser.getInt("Age");
        if (age != 0) {
            mAgeButton.setText(String.valueOf(age));
        }
        else {
            mAgeButton.setText(R.string.prompt_age);
        }
        int height = mUser.getInt("Height");
        if (height != 0) {
            // Stored as a bare number; the unit is only added for display, so 175 shows as
            // "175cm".
            mHeightButton.setText(String.valueOf(height) + "cm");
        }
        else {
            mHeightButton.setText(R.string.prompt_height);
        }
        int weight = mUser.getInt("Weight");
        if (weight != 0) {
            mWeightButton.setText(String.valueOf(weight) + "kg");
        }
        else {
            mWeightButton.setText(R.string.prompt_weight);
        }

        // All listeners point at this fragment, and onClick tells the buttons apart by their view
        // id.
        mImageButton.setOnClickListener(this);
        mAgeButton.setOnClickListener(this);
        mHeightButton.setOnClickListener(this);
        mWeightButton.setOnClickListener(this);
        mVideoButton.setOnClickListener(this);
        mTextButton.setOnClickListener(this);
        mGalleryButton.setOnClickListener(this);
        mMyTagsButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);
        mFeedbackButton.setOnClickListener(this);
        mLogoutButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Ids with no case fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.imageButton:
                // The avatar goes straight to the picker without the select-or-delete menu.
                selectProfileImage();
                break;
            case R.id.weightButton:
                onClickWeight(v);
                break;
            case R.id.ageButton:
                onClickAge(v);
                break;
            case R.id.heightButton:
                onClickHeight(v);
                break;
            case R.id.galleryButton:
                onClickGallery(v);
                break;
            case R.id.myTagsButton:
                onClickMyTags(v);
                break;
            case R.id.videoButton:
                onClickVideo(v);
                break;
            case R.id.textButton:
                onClickText(v);
                break;
            case R.id.settingsButton:
                onClickSettings(v);
                break;
            case R.id.feedbackButton:
                onClickFeedback(v);
                break;
            case R.id.logoutButton:
                onClickLogout(v);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a two-entry menu, select or delete, when a ProfileImage file exists. Otherwise it
     * opens the picker directly.
     */
    public void onSelectImage(View v) {
        final AVFile avFile = mUser.getAVFile("ProfileImage");
        if (avFile != null) {
            CharSequence[] menuItems;
            menuItems = new CharSequence[] { getString(R.string.action_select_image),
                    getString(R.string.action_delete)
            };
            ArrayAdapter<CharSequence> adapt = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, menuItems);
            PostOffice.newMail(mContext)
                    .setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setDesign(Design.MATERIAL_LIGHT)
                    .setStyle(new ListStyle.Builder(mContext)
                            .setDividerHeight(2)
                            .setOnItemAcceptedListener(new ListStyle.OnItemAcceptedListener<CharSequence>() {
                                @Override
                                public void onItemAccepted(CharSequence charSequence, int i) {
                                    // Index 0 is the select entry. Any other index is the delete
                                    // entry, since the menu has only two items.
                                    if (i == 0) {
                                        selectProfileImage();
                                    } else {
                                        final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_deleting), getString(R.string.title_please_wait), true);
                                        // The file is deleted first. Only after that succeeds is
                                        // the user's field cleared and saved, and the progress
                                        // dialog is dismissed on every path.
                                        avFile.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e == null) {
                                                    mUser.put("ProfileImage", null);
                                                    mUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(AVException e) {
                                                            progressDialog.dismiss();
                                                            if (e != null) {
                                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    progressDialog.dismiss();
                                                    Log.d("deleteInBackground", avFile.getObjectId() + e.getLocalizedMessage());
                                                }
                                            }
                                        });
                                        // The avatar view is cleared as soon as the delete starts,
                                        // without waiting for the server callbacks.
                                        mImageButton.setImageBitmap(null);
                                    }
                                }
                            })
                            .build(adapt))
                    .build()
                    .show(getFragmentManager());
        }
        else {
            selectProfileImage();
        }
    }

    /**
     * Opens the image picker over external media and returns through onActivityResult with
     * PICK_FROM_FILE.
     */
    private void selectProfileImage() {
        // 选择头像
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Wrapping the intent in a chooser lets the user pick the gallery app with the given
        // title.
        startActivityForResult(Intent.createChooser(intent,
                getResources().getString(R.string.title_select_action)), PICK_FROM_FILE);
    }

    /**
     * Saves every field put on mUser so far in one call. The progress dialog closes on success and
     * on failure, and only a failure shows a toast.
     */
    private void saveUserData() {
        final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_saving), getString(R.string.title_please_wait), true);
        mUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                progressDialog.dismiss();
                if (e != null) {
                    Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds a dialog with one numeric field. OK validates the text and only passes it to
     * listener.onOK when it is non-empty digits; Cancel calls listener.onCancel.
     */
    private void showInputDialog(int editHint, int titleId, final OnInputListener listener) {
        final EditText userInput = new EditText(mContext);
        userInput.setHint(editHint);
        // The signed flag lets the keyboard offer a minus sign, but isDigitsOnly below rejects it,
        // so "-5" gets the not-a-number error.
        userInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
        InputFilter[] filterArray = new InputFilter[1];
        // A limit of three characters caps values at 999, so Integer.valueOf in the callers always
        // fits in an int.
        filterArray[0] = new InputFilter.LengthFilter(3);
        userInput.setFilters(filterArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(userInput)
                .setTitle(titleId);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String input = userInput.getText().toString();
                try {
                    // Clearing the dialog superclass's private mShowing field makes the dialog
                    // treat itself as already hidden. The dismissal that follows the button press
                    // then leaves it on screen, so the error set below stays visible.
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Empty input and input with any non-digit keep the dialog open with an error on
                // the field. Neither case reaches the listener.
                if (TextUtils.isEmpty(input)) {
                    userInput.setError(getString(R.string.error_field_required));
                }
                else if (TextUtils.isDigitsOnly(input) == false) {
                    userInput.setError(getString(R.string.error_not_number));
                }
                else {
                    // On valid input the flag is restored before dismiss, otherwise the dialog
                    // would treat itself as already hidden and stay on screen.
                    try {
                        Field field = dialog.getClass().getSuperclass()
                                .getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();

                    // 通知
                    if (listener != null) {
                        listener.onOK(input);
                    }
                }
            }
        });

        // Cancel restores the flag too, because an earlier OK with bad input may have cleared it.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.cancel();

                // 通知
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        builder.show();
    }

    /**
     * Typing "27" sets the button text to "27", stores the int 27 under Age, and saves the user.
     */
    public void onClickAge(View v) {
        showInputDialog(R.string.prompt_age, R.string.title_input_new_value, new OnInputListener() {
            @Override
            public void onOK(String newVal) {
                mAgeButton.setText(newVal);
                // The dialog has already validated the text, so the parse here cannot see letters
                // or more than three digits.
                mUser.put("Age", Integer.valueOf(newVal));
                saveUserData();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void onClickHeight(View v) {
        showInputDialog(R.string.prompt_height, R.string.title_input_new_value, new OnInputListener() {
            @Override
            public void onOK(String newVal) {
                // Entering "180" shows "180cm" and stores 180 under Height.
                mHeightButton.setText(newVal + "cm");
                mUser.put("Height", Integer.valueOf(newVal));
                saveUserData();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void onClickWeight(View v) {
        showInputDialog(R.string.prompt_weight, R.string.title_input_new_value, new OnInputListener() {
            @Override
            public void onOK(String newVal) {
                // Entering "65" shows "65kg" and stores 65 under Weight.
                mWeightButton.setText(newVal + "kg");
                mUser.put("Weight", Integer.valueOf(newVal));
                saveUserData();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * When a PrivateVideo file exists, a menu offers record, delete or play. Otherwise recording
     * starts at once.
     */
    public void onClickVideo(View v) {
        final AVFile videoFile = mUser.getAVFile("PrivateVideo");
        if (videoFile != null) {
            CharSequence[] menuItems;
            menuItems = new CharSequence[] { getString(R.string.action_record_video),
                    getString(R.string.action_delete),
                    getString(R.string.action_play)
            };
            ArrayAdapter<CharSequence> adapt = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, menuItems);
            PostOffice.newMail(mContext)
                    .setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setDesign(Design.MATERIAL_LIGHT)
                    .setStyle(new ListStyle.Builder(mContext)
                            .setDividerHeight(2)
                            .setOnItemAcceptedListener(new ListStyle.OnItemAcceptedListener<CharSequence>() {
                                @Override
                                public void onItemAccepted(CharSequence charSequence, int i) {
                                    // Menu indexes follow the array above: 0 records, 1 deletes,
                                    // and any other index (2) plays.
                                    if (i == 0) {
                                        recordVideo();
                                    } else if (i == 1) {
                                        final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_deleting), getString(R.string.title_please_wait), true);
                                        // Delete follows the same order as the avatar: remove the
                                        // file, then clear PrivateVideo and save the user.
                                        videoFile.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e == null) {
                                                    mUser.put("PrivateVideo", null);
                                                    mUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(AVException e) {
                                                            progressDialog.dismiss();
                                                            if (e != null) {
                                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    progressDialog.dismiss();
                                                    Log.d("deleteInBackground", videoFile.getObjectId() + e.getLocalizedMessage());
                                                }
                                            }
                                        });
                                    } else {
                                        // Plays the server copy by URL, not a local file.
                                        String fileUrl = videoFile.getUrl();
                                        Utilities.playOnlineVideo(mContext, fileUrl);
                                    }
                                }
                            })
                            .build(adapt))
                    .build()
                    .show(getFragmentManager());
        }
        else {
            recordVideo();
        }
    }

    /**
     * Starts the camera app with an output Uri, low quality and a time limit, and expects
     * REQUEST_VIDEO_CAPTURE back.
     */
    private void recordVideo() {
        // 录像
        final Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // resolveActivity returns null when no installed app handles video capture; a toast is
        // shown instead of starting it.
        if (takeVideoIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // type 1: video
            mVideoUri = Utilities.getVideoFileUri(mContext, 1);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri);
            // 低画质
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // 限制时长20秒
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
        else {
            Toast.makeText(mContext, "No video recording apps installed", Toast.LENGTH_LONG).show();
        }
    }

    public void onClickText(View v) {
        Intent intent = new Intent(mContext, PublicHolderActivity.class);
        // Mode 2 is used for the text screen, mode 0 for the gallery and mode 1 for tags, all in
        // the same holder activity.
        intent.putExtra("FragmentMode", 2);
        startActivity(intent);
    }

    public void onClickGallery(View v) {
        Intent intent = new Intent(mContext, PublicHolderActivity.class);
        intent.putExtra("FragmentMode", 0);
        startActivity(intent);
    }

    public void onClickMyTags(View v) {
        Intent intent = new Intent(mContext, PublicHolderActivity.class);
        intent.putExtra("FragmentMode", 1);
        startActivity(intent);
    }

    public void onClickSettings(View v) {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        startActivity(intent);
    }

    public void onClickFeedback(View v) {
        // Opens the feedback thread screen from the cloud SDK's feedback agent.
        FeedbackAgent agent = new FeedbackAgent(mContext);
        agent.startDefaultThreadActivity();
    }

    public void onClickLogout(View v) {
        // The session is cleared first, then the login screen is started, and finishing the host
        // activity keeps Back from returning to this profile.
        Utilities.logout();
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled pick or recording leaves the profile unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    // 调用裁剪操作
                    Utilities.doCrop(data, mImageFilePath, this);
                    break;
                case PICK_FROM_FILE:
                    // 调用裁剪操作
                    Utilities.doCrop(data, mImageFilePath, this);
                    break;
                case REQUEST_VIDEO_CAPTURE:
                    // The Uri returned in the result data is the one uploaded. An app that wrote to
                    // EXTRA_OUTPUT may return none, and then that file is uploaded.
                    Uri videoUri = data != null && data.getData() != null ? data.getData() : mVideoUri;
                    onNewVideo(videoUri);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 裁剪头像处理
     */
    public void cropImage() {
        // 新的图像路径
        onNewImage(mImageFilePath);
    }

    /**
     * The local file is shown at once. The server-side replacement then runs in three steps:
     * upload the new file, point the user at it, then delete the old file.
     */
    private void onNewImage(final String newFilePath) {
        // The new file is shown locally before the upload, so the screen changes even if the
        // upload then fails.
        Picasso.with(mContext)
                .load(Uri.fromFile(new File(newFilePath)).toString())
                .config(Bitmap.Config.RGB_565)
                .resize(256, 256)
                .centerCrop()
                .into(mImageButton);
        // Deleted only after the user points at the new file, so a failed upload keeps it.
        final AVFile oldFile = mUser.getAVFile("ProfileImage");
        try {
            // The server file is named after the user, so user name u uploads as "u.png". An
            // IOException from reading the local file only shows a toast and uploads nothing.
            final AVFile avFile = AVFile.withAbsoluteLocalPath(mUser.getUsername() + ".png", newFilePath);
            final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_saving), getString(R.string.title_please_wait), true);
            // The user record is saved only after the upload succeeds, because the field must
            // point at a file that exists on the server.
            avFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        mUser.put("ProfileImage", avFile);
                        mUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                progressDialog.dismiss();
                                if (e != null) {
                                    Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                } else if (oldFile != null) {
                                    oldFile.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e != null) {
                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        // When the upload fails the progress dialog still closes, and the old file
                        // and field stay as they were.
                        progressDialog.dismiss();
                        Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (IOException e) {
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads a local .m4a file as the AudioIntroduction field. A missing file returns at once
     * with no dialog or message.
     */
    private void onNewAudio(final String newFilePath) {
        File m4aFile = new File(newFilePath);
        if (!m4aFile.exists()) {
            return;
        }
        // Deleted only after the user points at the new file, so a failed upload keeps it.
        final AVFile oldFile = mUser.getAVFile("AudioIntroduction");
        try {
            // Same order as onNewImage: upload the new file, then set the field, then save the
            // user, then delete the old file. The name ends in ".m4a".
            final AVFile avFile = AVFile.withAbsoluteLocalPath(mUser.getUsername() + ".m4a", newFilePath);
            final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_saving), getString(R.string.title_please_wait), true);
            avFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        mUser.put("AudioIntroduction", avFile);

                        mUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                progressDialog.dismiss();
                                if (e != null) {
                                    Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                } else if (oldFile != null) {
                                    oldFile.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e != null) {
                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (IOException e) {
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The new file's path is resolved from the returned Uri and uploaded as the username plus
     * ".mp4". The old PrivateVideo is deleted once the user points at the new one.
     */
    private void onNewVideo(final Uri newVideo) {
        // Deleted only after the user points at the new file, so a failed upload keeps it.
        final AVFile oldFile = mUser.getAVFile("PrivateVideo");
        try {
            // The returned Uri is turned into a filesystem path before upload, and an IOException
            // there is caught below like the others.
            final AVFile avFile = AVFile.withAbsoluteLocalPath(mUser.getUsername() + ".mp4", Utilities.getRealPathFromURI(mContext, newVideo));
            final ProgressDialog progressDialog = ProgressDialog.show(mContext, getString(R.string.title_saving), getString(R.string.title_please_wait), true);
            avFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // The field is set only after the upload succeeds, so PrivateVideo never
                        // points at a file that failed to upload.
                        mUser.put("PrivateVideo", avFile);
                        mUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                progressDialog.dismiss();
                                if (e != null) {
                                    Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                } else if (oldFile != null) {
                                    oldFile.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e != null) {
                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (IOException e) {
            // A local read failure is reported by toast and leaves the old video in place.
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
