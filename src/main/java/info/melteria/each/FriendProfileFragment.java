/*
 * Shows another user's profile from the shared application state: photo, basic facts,
 * introductions, gallery thumbnails and tag comparisons, with buttons to like, dislike, chat, play
 * media or report. onCreate takes the user from EachApplication and the arguments; onCreateView
 * then wires every button, lays out the image grid before starting DownloadDataTask, and fills in
 * the text and tags. The background task collects gallery URLs into imageUrls and counts each item
 * through oneFileDownloaded. When the count reaches the total, that method hands the grid over to
 * the UI thread. The hosting activity must implement OnFragmentInteractionListener, which onAttach
 * enforces.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.RefreshCallback;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.activity.ChatActivity;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FriendProfileFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FriendProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FriendProfileFragment extends Fragment {

    private static String TAG = "FriendProfileActivity";
    /**
     * Spacing in dp between gallery cells and around the grid edges; InitilizeGridLayout converts
     * it to pixels.
     */
    private static final int GRID_PADDING = 4;
    /**
     * Fixed number of gallery columns; the column width is derived from it and the screen width.
     */
    private static final int NUM_OF_COLUMNS = 4;
    // the fragment initialization parameters
    private static final String ARG_ENABLE_CHAT_BUTTON = "EnableChatButton";
    private static final String ARG_PROFILE_INDEX = "ProfileIndex";
    /**
     * The profile being viewed, read once in onCreate from EachApplication; a null value makes
     * onCreateView finish the activity and skip all profile content.
     */
    private AVUser userProfile;
    private ProgressBar progressBar;
    private TextView basicInfoTextView;
    private ImageView profileImageView;
    private SegmentedGroup segmentedGroup;
    private FloatingActionButton imageFab;
    private FloatingActionButton audioFab;
    private FloatingActionButton videoFab;
    private FloatingActionButton msgFab;
    private FloatingActionButton dislikeFab;
    private FloatingActionButton likeFab;
    private GridView gridView;
    private CardView imagesCard;
    private TextView introTextView;
    private LinearLayout container;
    /**
     * Media URLs read from the AudioIntroduction and PrivateVideo files; a null or empty path
     * hides the matching play button.
     */
    private String videoFilePath;
    private String audioFilePath;
    /**
     * Filled from the background task and later handed both to the grid adapter and to the
     * full-screen viewer, so the same list order gives the clicked position.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private GridViewImageAdapter imageAdapter;
    /**
     * Pixel width of one gallery column, computed in InitilizeGridLayout before the download task
     * starts, because oneFileDownloaded passes it to the adapter.
     */
    private int columnWidth;
    /**
     * fileToDownload is the expected number of gallery items and fileDownloaded the number handled
     * so far; the grid is shown only when the two become equal.
     */
    private int fileToDownload = 0;
    private int fileDownloaded = 0;
    private boolean enableChatButton = true;
    /**
     * Picks which bundled default avatar to show; -1 means none was given, which onCreateView
     * replaces with a random value.
     */
    private int profileIndex = -1;
    private boolean hasProfileImage = false;
    /**
     * True when the viewed user's MyPsychologicalGender is 0; chooses he/she wording and is passed
     * to the tag adapter.
     */
    private boolean male = false;
    /**
     * Host activity used as Context throughout; set in onAttach and refreshed in onResume.
     */
    private Activity mActivity;
    /**
     * Tag line views currently added to container, kept so that switching the segmented control
     * can remove exactly these before adding the other set.
     */
    private ArrayList<View> tagListViews = new ArrayList<View>();
    /**
     * Set in onAttach and cleared in onDetach, so callers check it for null before use.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FriendProfileFragment.
     */
    public static FriendProfileFragment newInstance(boolean enableChatButton, int profileIndex) {
        // Both options travel in the arguments Bundle rather than in fields, so onCreate can read
        // them back when the system recreates the fragment.
        FriendProfileFragment fragment = new FriendProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ENABLE_CHAT_BUTTON, enableChatButton);
        args.putInt(ARG_PROFILE_INDEX, profileIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public FriendProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay: chat button enabled and profileIndex -1.
        if (getArguments() != null) {
            enableChatButton = getArguments().getBoolean(ARG_ENABLE_CHAT_BUTTON);
            profileIndex = getArguments().getInt(ARG_PROFILE_INDEX);
        }
        userProfile = EachApplication.getInstance().getUserToShow();
    }

    /**
     * Builds the whole screen in order: views, button handlers, avatar, grid setup, media buttons,
     * background download, intro text and tag comparison. The grid must be sized before the
     * download task starts, because the task's final step reads columnWidth.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_friend_profile, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        introTextView = (TextView) rootView.findViewById(R.id.introTextView);
        this.container = (LinearLayout) rootView.findViewById(R.id.container);
        imagesCard = (CardView) rootView.findViewById(R.id.imagesCard);
        basicInfoTextView = (TextView) rootView.findViewById(R.id.basicInfoTextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        profileImageView = (ImageView) rootView.findViewById(R.id.profileImageView);
        segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.segmentControl);
        imageFab = (FloatingActionButton) rootView.findViewById(R.id.profileImageFab);
        // Opens the full-screen viewer with a one-item list holding the profile image URL,
        // starting at position 0.
        imageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, FullScreenViewActivity.class);
                i.putExtra("position", 0);
                ArrayList<String> tmpPaths = new ArrayList<String>();
                AVFile file = userProfile.getAVFile("ProfileImage");
                tmpPaths.add(file.getUrl());
                i.putStringArrayListExtra("FileUrls", tmpPaths);
                startActivity(i);
            }
        });
        audioFab = (FloatingActionButton) rootView.findViewById(R.id.audioFab);
        videoFab = (FloatingActionButton) rootView.findViewById(R.id.videoFab);
        // Audio and video play only when both users like each other; otherwise the buttons show
        // locked icons and a short notice instead.
        if (UserInfo.likeEachOther(userProfile)) {
            audioFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playOnlineAudio(mActivity, null, audioFilePath);
                }
            });
            videoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.playOnlineVideo(mActivity, videoFilePath);
                }
            });
        }
        else {
            // Locked state; the like handler can later swap these icons and listeners for playable
            // ones once the refresh shows a mutual like.
            audioFab.setImageResource(R.drawable.playaudiolocked);
            videoFab.setImageResource(R.drawable.playvideolocked);
            audioFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SuperActivityToast superActivityToast = new SuperActivityToast(mActivity);
                    superActivityToast.setText(mActivity.getString(R.string.message_detail_locked));
                    superActivityToast.setBackground(SuperToast.Background.BLUE);
                    superActivityToast.setAnimations(SuperToast.Animations.FLYIN);
                    superActivityToast.setTextSize(15);
                    superActivityToast.setDuration(SuperToast.Duration.SHORT);
                    superActivityToast.show();
                }
            });
            videoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SuperActivityToast superActivityToast = new SuperActivityToast(mActivity);
                    superActivityToast.setText(mActivity.getString(R.string.message_detail_locked));
                    superActivityToast.setBackground(SuperToast.Background.BLUE);
                    superActivityToast.setAnimations(SuperToast.Animations.FLYIN);
                    superActivityToast.setTextSize(15);
                    superActivityToast.setDuration(SuperToast.Duration.SHORT);
                    superActivityToast.show();
                }
            });
        }
        msgFab = (FloatingActionButton) rootView.findViewById(R.id.messageFab);
        dislikeFab = (FloatingActionButton) rootView.findViewById(R.id.dislikeFab);
        // Dislike records an analytics event, puts the user on the local blacklist, tells the host
        // activity, then unfollows on the server; the unfollow result is not checked.
        dislikeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVAnalytics.onEvent(mActivity, "Dislike", userProfile.getUsername());
                UserInfo.getInstance().addToBlackList(userProfile);
                if (mListener != null) mListener.onDislike();
                final AVUser currentUser = AVUser.getCurrentUser();
                currentUser.unfollowInBackground(userProfile.getObjectId(), new FollowCallback() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                    }
                });
            }
        });

        likeFab = (FloatingActionButton) rootView.findViewById(R.id.likeFab);
        // Like adds the user to the local like list, then refreshes the profile from the server
        // before deciding whether the like is now mutual, so the decision uses fresh data rather
        // than the copy loaded earlier.
        likeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVAnalytics.onEvent(mActivity, "Like", userProfile.getUsername());
                UserInfo.getInstance().addToLikeList(userProfile);
                // Indeterminate progress toast shown for the length of the refresh; the callback
                // dismisses it first, on both success and failure.
                final SuperActivityToast progressToast = new SuperActivityToast(mActivity, SuperToast.Type.PROGRESS_HORIZONTAL);
                progressToast.setText(getString(R.string.title_please_wait));
                progressToast.setIndeterminate(true);
                progressToast.setMaxProgress(100);
                progressToast.setBackground(SuperToast.Background.BLUE);
                progressToast.setAnimations(SuperToast.Animations.FLYIN);
                progressToast.setTextSize(15);
                progressToast.show();

                userProfile.refreshInBackground(new RefreshCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        progressToast.dismiss();
                        if (e == null) {
                            EMMessage message;
                            TextMessageBody txtBody;
                            SuperActivityToast tmpToast;
                            StringBuilder tipContent = new StringBuilder();
                            StringBuilder msgContent = new StringBuilder();
                            // Mutual like: the media buttons are unlocked in place, the current
                            // user follows the other user, and the auto-sent message and tip say
                            // both profiles are unlocked.
                            if (UserInfo.likeEachOther(userProfile) ) {
                                audioFab.setImageResource(R.drawable.playaudio);
                                videoFab.setImageResource(R.drawable.playvideo);
                                audioFab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Utilities.playOnlineAudio(mActivity, null, audioFilePath);
                                    }
                                });
                                videoFab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Utilities.playOnlineVideo(mActivity, videoFilePath);
                                    }
                                });
                                msgContent.append("既然君有情我有意，何不约个时间，");
                                msgContent.append("燃心灯一盏，煮月光一壶，共谱新曲一阙，共候青丝舞长？");
                                msgContent.append("(双方已互赞，私密资料已相互解锁，系统自动发送)");
                                // Follow is fired without waiting; its callback is empty, so a
                                // failure here does not change the UI.
                                final AVUser currentUser = AVUser.getCurrentUser();
                                currentUser.followInBackground(userProfile.getObjectId(), new FollowCallback() {
                                    @Override
                                    public void done(AVObject avObject, AVException e) {
                                    }
                                });
                                tipContent.append("你们已互赞，双方的声音及视频介绍已解锁，恭喜二位成功破冰^_^");
                            }
                            else {
                                // One-sided like: the auto message includes the current user's
                                // name so the receiver knows who liked them.
                                msgContent.append("执一笔墨香，凝痴念一份。");
                                msgContent.append("彼人也许貌不倾城，才不惊世，弱水三千却心唯君恻。");
                                msgContent.append("不才").append(AVUser.getCurrentUser().getUsername());
                                msgContent.append("，为君点赞，候君佳音");
                                msgContent.append("(点击头像查看资料，系统自动发送)");
                                tipContent.append("已发送，恭喜你迈出破冰第一步^_^");

                            }
                            // The text is sent to the other user's objectId, which also keys the
                            // local conversation.
                            message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                            txtBody = new TextMessageBody(msgContent.toString());
                            message.addBody(txtBody);
                            // setReceipt sets the recipient id; the send callback is null, so
                            // delivery results are not reported.
                            message.setReceipt(userProfile.getObjectId());
                            EMChatManager.getInstance().sendMessage(message, null);
                            // Green tip toast confirms which case happened; the error path below
                            // uses a blue toast with the server's message.
                            tmpToast = new SuperActivityToast(mActivity);
                            tmpToast.setText(tipContent);
                            tmpToast.setBackground(SuperToast.Background.GREEN);
                            tmpToast.setAnimations(SuperToast.Animations.FLYIN);
                            tmpToast.setTextSize(15);
                            tmpToast.setDuration(SuperToast.Duration.SHORT);
                            tmpToast.show();
                        }
                        else {
                            SuperActivityToast tmpToast = new SuperActivityToast(mActivity);
                            tmpToast.setText(e.getLocalizedMessage());
                            tmpToast.setBackground(SuperToast.Background.BLUE);
                            tmpToast.setAnimations(SuperToast.Animations.FLYIN);
                            tmpToast.setTextSize(15);
                            tmpToast.setDuration(SuperToast.Duration.SHORT);
                            tmpToast.show();
                        }

                    }
                });
            }
        });

        // With no index given, a random avatar number between 1 and 10 is chosen; otherwise the
        // next index is used, wrapped by adjustIndex with a limit of 10, so neighbouring profiles
        // get different default pictures.
        if (profileIndex < 0) profileIndex = Utilities.getRandomNumber(1,10);
        else {
            profileIndex++;
            profileIndex = Utilities.adjustIndex(profileIndex, 10);
        }
        if (userProfile != null){
            // Both the large avatar and its resize use the screen width for each side, giving a
            // square image cropped to fill.
            male = (userProfile.getInt("MyPsychologicalGender") == 0);
            Point size = Utilities.getScreenSize(mActivity);
            final AVFile file = userProfile.getAVFile("ProfileImage");
            // Without a ProfileImage file, the full-screen button is removed and a bundled asset
            // named default_avatar plus the index is loaded, with the drawable default as
            // placeholder.
            if (file == null) {
                hasProfileImage = false;
                imageFab.setVisibility(View.GONE);
                int index = Utilities.adjustIndex(profileIndex, 10);
                Picasso.with(mActivity).load("file:///android_asset/default_avatar" + index+".jpg")
                        .config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar)
                        .resize(size.x, size.x).centerCrop().into(profileImageView);
            } else {
                hasProfileImage = true;
                // INVISIBLE rather than GONE keeps the button's space in the layout; it becomes
                // visible only after Picasso loads the picture, so it never opens a viewer for an
                // image that failed.
                imageFab.setVisibility(View.INVISIBLE);
                Picasso.with(mActivity).load(file.getUrl()).config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .resize(size.x, size.x)
                        .centerCrop().into(profileImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageFab.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });
                // The round thumbnail fills part of the button: 5/6 of its width from Lollipop on,
                // 3/5 before. With a 56 px button that is 56*5/6 = 46 px or 56*3/5 = 33 px in
                // integer math.
                int diameter;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    diameter = imageFab.getWidth() * 5 / 6;
                else
                    diameter = imageFab.getWidth() * 3 / 5;
                // Before the first layout the button width is 0, so the diameter is 0 and loading
                // waits for the layout listener instead.
                if (diameter > 0) {
                    Picasso.with(mActivity).load(file.getUrl()).config(Bitmap.Config.RGB_565)
                            .error(R.drawable.default_avatar).resize(diameter, diameter).centerCrop()
                            .transform(new CropCircleTransformation()).into(imageFab);
                }
                else {
                    // the button has no size before layout, so load the round image once it is measured
                    imageFab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                         @Override
                        public void onGlobalLayout() {
                                 // Same diameter rule as above; the listener stays registered, so
                                 // each later layout pass with a non-zero width starts this load
                                 // again.
                                 int diameter;
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                     diameter = imageFab.getWidth() * 5 / 6;
                                 else
                                     diameter = imageFab.getWidth() * 3 / 5;

                                 if (diameter > 0){
                                     Picasso.with(mActivity).load(file.getUrl())
                                             .config(Bitmap.Config.RGB_565)
                                             .error(R.drawable.default_avatar)
                                             .resize(diameter, diameter)
                                             .centerCrop()
                                             .transform(new CropCircleTransformation())
                                             .into(imageFab);
                                 }
                        }
                      });
                }


            }
        }
        else {
            // No profile to show, so the host activity is closed.
            mActivity.finish();
        }
        // When chat is disabled the message button is removed entirely rather than left without a
        // handler.
        if (enableChatButton) {
            msgFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVAnalytics.onEvent(mActivity, "ClickChat");
                    startChatting();
                }
            });
        }
        else {
            msgFab.setVisibility(View.GONE);
        }
        // Must run before DownloadDataTask starts, since oneFileDownloaded builds the adapter from
        // columnWidth.
        InitilizeGridLayout();
        if (userProfile != null) {
            // The spinner stays visible until oneFileDownloaded sees the last gallery item and
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
            // getBasicInfo returns HTML with the username escaped, rendered here as styled text.
            basicInfoTextView.setText(Html.fromHtml(getBasicInfo()));
            AVFile audioFile = userProfile.getAVFile("AudioIntroduction");
            if (audioFile != null) audioFilePath = audioFile.getUrl();
            // TextUtils.isEmpty covers both a missing file, which leaves the path null, and an
            // empty URL.
            if (TextUtils.isEmpty(audioFilePath)) {
                audioFab.setVisibility(View.GONE);
            }
            else audioFab.setVisibility(View.VISIBLE);

            AVFile videoFile = userProfile.getAVFile("PrivateVideo");
            if (videoFile != null) videoFilePath = videoFile.getUrl();
            if (TextUtils.isEmpty(videoFilePath)) {
                videoFab.setVisibility(View.GONE);
            }
            else videoFab.setVisibility(View.VISIBLE);

            // Runs off the UI thread; the task's per-item callbacks update the shared counters and
            // imageUrls.
            new DownloadDataTask(mActivity).execute(userProfile);
            String selfIntro = userProfile.getString("TextIntroduction");
            if (TextUtils.isEmpty(selfIntro)) {
                introTextView.setVisibility(View.GONE);
            }
            else {
                introTextView.setText(selfIntro);
            }
            // Two comparisons are prepared: the other user's own tags against what the current
            // user wants, and the current user's tags against what the other user wants.
            final ArrayList<SparseBooleanArray> hisInfoTags = new ArrayList<SparseBooleanArray>();
            addInfoTags(userProfile, hisInfoTags);
            final SparseBooleanArray hisTargetMap = new SparseBooleanArray();
            addTargetTags(userProfile, hisTargetMap);
            final ArrayList<SparseBooleanArray> myInfoTags = new ArrayList<SparseBooleanArray>();
            addInfoTags(AVUser.getCurrentUser(), myInfoTags);
            final SparseBooleanArray myTargetMap = new SparseBooleanArray();
            addTargetTags(AVUser.getCurrentUser(), myTargetMap);

            RadioButton buttonHimToMe = (RadioButton) rootView.findViewById(R.id.buttonHimToMe);
            RadioButton buttonMeToHim = (RadioButton) rootView.findViewById(R.id.buttonMeToHim);
            // Match percentages stored on the profile are used as they are; only when both are 0
            // are they computed locally from the two users' data.
            int himToMe = userProfile.getInt("HimToMe");
            int meToHim = userProfile.getInt("MeToHim");
            if (himToMe == 0 && meToHim == 0) {
                himToMe = (int) Utilities.calcSimilarityHimToMe(AVUser.getCurrentUser(), userProfile);
                meToHim = (int) Utilities.calcSimilarityMeToHim(AVUser.getCurrentUser(), userProfile);
            }

            // Exactly the zh_CN locale gets Chinese labels; every other locale gets the English
            // ones.
            if(Locale.getDefault().toString().equalsIgnoreCase("zh_CN")){
                StringBuilder matchString = new StringBuilder(male ? "他" : "她");
                matchString.append("满足我");
                matchString.append(himToMe);
                matchString.append("%");
                buttonHimToMe.setText(matchString);
                matchString = new StringBuilder("我满足");
                matchString.append(male ? "他" : "她");
                matchString.append(meToHim);
                matchString.append("%");
                buttonMeToHim.setText(matchString);
            }
            else {
                StringBuilder matchString = new StringBuilder(male ? "He" : "She");
                matchString.append(" matches me ");
                matchString.append(himToMe);
                matchString.append("%");
                buttonHimToMe.setText(matchString);
                matchString = new StringBuilder("U match ");
                matchString.append(male ? "him " : "her ");
                matchString.append(meToHim);
                matchString.append("%");
                buttonMeToHim.setText(matchString);
            }

            // Switching tabs removes every tag line added earlier, then rebuilds the lines for the
            // chosen direction; without the removal, the two sets would stack in the container.
            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    int size = tagListViews.size();
                    for (int j = 0; j < size; j++) {
                        container.removeView(tagListViews.get(j));
                    }
                    tagListViews.clear();
                    if (i == R.id.buttonHimToMe) {
                        showTags(hisInfoTags, myTargetMap);
                    }
                    else if (i == R.id.buttonMeToHim) {
                        showTags(myInfoTags, hisTargetMap);
                    }
                }
            });
            // Initial display matches the first tab: his tags marked against my wishes.
            showTags(hisInfoTags, myTargetMap);
        }
        setHasOptionsMenu(true);
        return rootView;
    }

    // infoTags:   tags to show, one line per category
    // targetMap:  tags the other side is interested in
    private void showTags(ArrayList<SparseBooleanArray> infoTags, SparseBooleanArray targetMap) {
        // The adapter is used only to build row views, with clicks and own-profile mode off; each
        // row is then recoloured by matchTags and added straight to the container rather than
        // shown through a list view.
        TagListAdapter tagListAdapter = new TagListAdapter(mActivity, infoTags);
        tagListAdapter.setClickable(false);
        tagListAdapter.setMyInfoMode(false);
        tagListAdapter.setMale(male);

        // One row per category array that addInfoTags found, so users with missing categories get
        // fewer rows.
        int lineCount = infoTags.size();
        for (int i = 0; i < lineCount; i++){
            // getView is called with no convertView and no parent, so each row is newly inflated;
            // the row's tag must be a TagListAdapter.ViewHolder.
            View v = tagListAdapter.getView(i, null, null);
            TagListAdapter.ViewHolder holder = (TagListAdapter.ViewHolder)v.getTag();
            matchTags(holder, targetMap);
            container.addView(v, new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tagListViews.add(v);
        }
    }
    // tags line -- tags found in targetMap get the "same" border
    private void matchTags(TagListAdapter.ViewHolder viewHolder, SparseBooleanArray targetMap) {

        // Only CheckBox children count as tags; their view id is the tag number looked up in
        // targetMap.
        View tmpView;
        int size = viewHolder.tag.getChildCount();
        for (int i = 0; i < size; i++) {
            tmpView = viewHolder.tag.getChildAt(i);
            if (tmpView instanceof CheckBox) {
                int id = tmpView.getId();
                // A tag matches only if it is present in the map and set to true. For example,
                // with targetMap {3:true}, a CheckBox with id 3 gets border_same and one with id 5
                // gets border_selected.
                boolean found = (targetMap != null && targetMap.indexOfKey(id) >= 0 && targetMap.get(id));
                if (found) tmpView.setBackgroundResource(R.drawable.border_same);
                else tmpView.setBackgroundResource(R.drawable.border_selected);
            }
        }
    }

    /**
     * Builds an HTML snippet: the escaped username as a heading, then age, height and weight where
     * each is positive, then distance. Strings differ by locale, as in onCreateView.
     */
    private String getBasicInfo() {
        StringBuilder basicInfo = new StringBuilder("<h1>");
        String returnString;
        basicInfo.append(TextUtils.htmlEncode(String.valueOf(userProfile.getUsername())));
        basicInfo.append("</h1><p>");
        if(Locale.getDefault().toString().equalsIgnoreCase("zh_CN")){
            int someInt = userProfile.getInt("Age");
            // A value of 0 or below is treated as not set and skipped, with no separator added for
            // it.
            if (someInt > 0){
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append("岁");
            }
            someInt = userProfile.getInt("Height");
            if (someInt > 0){
                basicInfo.append(",");
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append("厘米");
            }
            someInt = userProfile.getInt("Weight");
            if (someInt > 0){
                basicInfo.append(",");
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append("千克");
            }
            basicInfo.append("</p><p>距离");
            AVGeoPoint userPoint = userProfile.getAVGeoPoint("Location");
            // A missing location, or one within 0.0001 degrees of 0,0 on both axes, is shown as
            // unknown rather than as a distance from that point.
            if (userPoint == null
                    || (Math.abs(userPoint.getLatitude()) <= 0.0001
                    && Math.abs(userPoint.getLongitude()) <= 0.0001)) {
                basicInfo.append("未知");
            }else {
                // Distances of 1 km or more are truncated to whole kilometres, shorter ones to
                // whole metres. For example, 12.8 becomes 12 km and 0.4567 becomes 456 m.
                double distance = userPoint.distanceInKilometersTo(UserInfo.getInstance()
                        .myLocation);
                if (distance >= 1){
                    basicInfo.append(String.valueOf((int) distance));
                    basicInfo.append("千米");
                }
                else {
                    basicInfo.append(String.valueOf((int) (distance * 1000)));
                    basicInfo.append("米");
                }
            }
            basicInfo.append("</p>");
            returnString = basicInfo.toString();
        }
        else {
            int someInt = userProfile.getInt("Age");
            if (someInt > 0) {
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append(" years old");
            }
            someInt = userProfile.getInt("Height");
            if (someInt > 0){
                basicInfo.append(",");
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append("cm");
            }
            someInt = userProfile.getInt("Weight");
            if (someInt > 0){
                basicInfo.append(",");
                basicInfo.append(String.valueOf(someInt));
                basicInfo.append("kg");
            }
            // English wording mirrors the Chinese branch, with units placed after the numbers.
            basicInfo.append("</p><p>");
            AVGeoPoint userPoint = userProfile.getAVGeoPoint("Location");
            if (userPoint == null
                    || (Math.abs(userPoint.getLatitude()) <= 0.0001
                    && Math.abs(userPoint.getLongitude()) <= 0.0001)) {
                basicInfo.append("distance unknown");
            }else {
                double distance = userPoint.distanceInKilometersTo(UserInfo.getInstance()
                        .myLocation);
                if (distance >= 1){
                    basicInfo.append(String.valueOf((int) distance));
                    basicInfo.append("km away");
                }
                else {
                    basicInfo.append(String.valueOf((int) (distance * 1000)));
                    basicInfo.append("m away");
                }
            }
            basicInfo.append("</p>");
            returnString = basicInfo.toString();

        }

        return returnString;
    }

    /**
     * Called from the background task for every gallery item, whether it succeeded or failed, and
     * once for the empty case. When the count reaches fileToDownload, the UI work is posted to the
     * UI thread, since views cannot be touched from the task thread.
     */
    private void oneFileDownloaded() {
        fileDownloaded++;
        if (fileDownloaded == fileToDownload) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // No URLs collected, so the whole gallery card is hidden instead of showing an
                    // empty grid.
                    if (imageUrls.isEmpty()) {
                        imagesCard.setVisibility(View.GONE);
                    } else {
                        imagesCard.setVisibility(View.VISIBLE);
                        imageAdapter = new GridViewImageAdapter(mActivity, imageUrls, columnWidth);

                        gridView.setAdapter(imageAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent i = new Intent(mActivity, FullScreenViewActivity.class);
                                i.putExtra("position", position);
                                // The viewer gets the full URL list plus the tapped index, so it
                                // can page through all gallery images starting at that one.
                                i.putStringArrayListExtra("FileUrls", imageUrls);
                                startActivity(i);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens a single chat keyed by the other user's objectId, the same id used as the recipient
     * for the auto message sent on like.
     */
    private void startChatting() {
        Intent intent = new Intent(mActivity, ChatActivity.class);
        intent.putExtra("chatType", 1);
        intent.putExtra("userId", userProfile.getObjectId());
        intent.putExtra("realUserName", userProfile.getUsername());
        startActivity(intent);
    }

    /**
     * Converts the dp padding to pixels, then divides the screen width minus one gap per column
     * plus one for the edge. For example, on a 1080 px screen at density 3 the padding is 12 px,
     * so (1080 - 5*12) / 4 = 255 px per column.
     */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                GRID_PADDING, r.getDisplayMetrics());

        columnWidth = (int) ((Utilities.getScreenWidth(mActivity) - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }

    /**
     * Reads the user's own tags in a fixed category order, one SparseBooleanArray per category
     * present, which becomes one tag line per category.
     */
    private void addInfoTags(AVUser user, ArrayList<SparseBooleanArray> hisInfoTags) {
        JSONArray array = user.getJSONArray("MyStatusLifegoals");
        addInfoTagsToArray(array, hisInfoTags);
        array = user.getJSONArray("MyPersonality");
        addInfoTagsToArray(array, hisInfoTags);
        array = user.getJSONArray("MyAppearanceBodyShape");
        addInfoTagsToArray(array, hisInfoTags);
        array = user.getJSONArray("MyHobbiesTalents");
        addInfoTagsToArray(array, hisInfoTags);
        array = user.getJSONArray("MyProfession");
        addInfoTagsToArray(array, hisInfoTags);
    }

    /**
     * A null category adds no line. If a JSON element is not an int, the loop stops and the
     * integers read before it are still used. Duplicate values collapse into one key.
     */
    private void addInfoTagsToArray(JSONArray array, ArrayList<SparseBooleanArray> hisInfoTags) {
        if (array == null) return;
        List<Integer> infoList = new ArrayList<Integer>();
        int size = array.length();
        try {
            for (int a = 0; a < size; a++) {
                infoList.add(array.getInt(a));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(infoList);
        SparseBooleanArray map = new SparseBooleanArray();
        for (int a = 0; a < infoList.size(); a++) {
            map.put(infoList.get(a), true);
        }
        hisInfoTags.add(map);
    }

    /**
     * Merges all five wanted-tag categories into one map, since matching only needs to know
     * whether a tag id is wanted anywhere.
     */
    private void addTargetTags(AVUser user, SparseBooleanArray targetTags) {
        JSONArray array = user.getJSONArray("HisStatusLifegoals");
        addTagsToMap(array, targetTags);
        array = user.getJSONArray("HisPersonality");
        addTagsToMap(array, targetTags);
        array = user.getJSONArray("HisAppearanceBodyShape");
        addTagsToMap(array, targetTags);
        array = user.getJSONArray("HisHobbiesTalents");
        addTagsToMap(array, targetTags);
        array = user.getJSONArray("HisProfession");
        addTagsToMap(array, targetTags);
    }

    /**
     * Same parsing as addInfoTagsToArray, but it adds to the shared map the caller passes in
     * instead of creating a new one per category.
     */
    private void addTagsToMap(JSONArray array, SparseBooleanArray targetTags) {
        if (array == null) return;
        List<Integer> infoList = new ArrayList<Integer>();
        int size = array.length();
        try {
            for (int a = 0; a < size; a++) {
                infoList.add(array.getInt(a));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(infoList);
        for (int a = 0; a < infoList.size(); a++) {
            targetTags.put(infoList.get(a), true);
        }
    }

    /**
     * Stores the activity for later use and requires it to implement
     * OnFragmentInteractionListener; otherwise attaching fails at once with a ClassCastException
     * naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clearing the listener keeps a detached fragment from calling back into the old activity; the
     * dislike handler checks it for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Paired with onFragmentStart in onResume so analytics measures the time this fragment is on
     * screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        AVAnalytics.onFragmentEnd("FriendProfileFragment");
    }

    /**
     * mActivity is taken again from getActivity here, so later handlers use the current host.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mActivity = getActivity();
        AVAnalytics.onFragmentStart("FriendProfileFragment");
    }

    /**
     * Collects the URLs of the user's gallery images in the background
     */
    private class DownloadDataTask extends AsyncTask<AVUser, Void, Boolean> {
        /**
         * Stored context; doInBackground works through the outer fragment's fields instead.
         */
        Context mContext;
        public DownloadDataTask(Context context){
            mContext = context;
        }
        /**
         * Fetches a file for each ImageGallery entry by its object id; this call can throw checked
         * exceptions, so each item is wrapped. Every path through the loop body calls
         * oneFileDownloaded exactly once, so the counter always reaches the total added to
         * fileToDownload.
         */
        @Override
        protected Boolean doInBackground(AVUser... params) {

            int size;
            List<AVObject> imageArray = params[0].getList("ImageGallery");
            // fileToDownload is raised before any item is counted, so oneFileDownloaded cannot see
            // fileDownloaded equal to the total in the middle of the loop.
            if (imageArray != null && imageArray.size() != 0){
                size = imageArray.size();
                fileToDownload += size;
                for (int i = 0; i < size; i++){
                    try
                    {
                        AVObject obj = imageArray.get(i);
                        AVFile file = AVFile.withObjectId(obj.getObjectId());
                        if (file != null){
                            // Only items that yield a file add a URL, so imageUrls can be shorter
                            // than the gallery while the count still finishes.
                            imageUrls.add(file.getUrl());
                            oneFileDownloaded();
                        }
                        else oneFileDownloaded();
                    }
                    catch (AVException e1) {
                        e1.printStackTrace();
                        oneFileDownloaded();
                    }
                    catch (ClassCastException e2){
                        e2.printStackTrace();
                        oneFileDownloaded();
                    }
                    catch (FileNotFoundException e3) {
                        e3.printStackTrace();
                        oneFileDownloaded();
                    }
                }
            }
            else {
                // fake one file for no image
                fileToDownload = 1;
                // Counting the fake file hides the spinner and, with imageUrls empty, hides the
                // image card.
                oneFileDownloaded();
            }

            return Boolean.TRUE;
        }
    }

    /**
     * Adds the report action; setHasOptionsMenu in onCreateView is what makes the framework call
     * this.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_friend_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Report asks for a reason in a three-line field. An empty reason keeps the dialog open
        // with an error, and a filled one saves a ReportedUser record and shows a thank-you
        // dialog.
        if (id == R.id.action_report) {
            final EditText userInput = new EditText(mActivity);
            userInput.setHint(R.string.message_report_reason);
            userInput.setLines(3);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setView(userInput).setTitle(R.string.action_report);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The text is read before the dialog is touched, so the check uses what was
                    // typed at the moment OK was pressed.
                    final String input = userInput.getText().toString();
                    // reflect to ensure the dialog won't dismiss after click on button
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With the flag left false, the automatic close after this handler has no
                    // effect, so the user can fix the empty field.
                    if (TextUtils.isEmpty(input)) {
                        userInput.setError(getString(R.string.error_field_required));
                    } else {
                        // The flag is restored first; otherwise this explicit dismiss would also
                        // do nothing and the dialog would stay on screen.
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        // Stores both the user objects and their names, plus the typed reason;
                        // saveEventually lets this return without waiting for the network.
                        AVObject report = new AVObject("ReportedUser");
                        report.put("Reporter", AVUser.getCurrentUser());
                        report.put("ReporterName", AVUser.getCurrentUser().getUsername());
                        report.put("Reported", userProfile);
                        report.put("ReportedName", userProfile.getUsername());
                        report.put("Reason", input);
                        report.saveEventually();
                        (new AlertDialog.Builder(mActivity))
                                .setTitle(R.string.title_thank_you)
                                .setMessage(R.string.message_report_success)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancel triggers the OnCancelListener below, which restores the showing flag
                    // before closing.
                    dialog.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // An OK press with an empty reason left the flag false, so the dismiss of
                    // Cancel or Back did nothing; it is set back and the dialog closed here.
                    try {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onLike();
        public void onDislike();
    }

}
