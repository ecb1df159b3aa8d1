/*
 * Shows one activity record fetched from AVOS Cloud by the "ObjectID" intent extra, and lets the
 * current user join or leave it. getActivity fetches the record, and showActivity fills the text
 * views and sets the expired and signed-up flags. showActivity also starts one user lookup per
 * attendee. Each lookup adds an avatar URL and a profile at the same position in imageUrls and
 * attendeesProfile, and oneFileDownloaded builds the avatar grid once every lookup has answered.
 * The attend button saves the changed attendee list and updates the flags and the grid in place,
 * and onNewIntent resets all of this state before loading another record.
 */
package info.melteria.each;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityDetailsActivity extends ActionBarActivity {
    private ImageView imageViewIntro;
    private ImageView imageViewType;
    private TextView textViewTitle;
    private TextView textViewType;
    private TextView textViewPrice;
    private TextView textViewLocationName;
    private TextView textViewLocationDetail;
    private TextView textViewDetails;
    private ProgressBar progressBar;
    private Button buttonAttend;
    private GridView gridView;
    private RelativeLayout relativeLayout;

    private AVObject mActivityInfo;
    private GridViewImageAdapter imageAdapter;

    /**
     * Number of attendee lookups started for the current record; oneFileDownloaded builds the grid
     * when fileDownloaded reaches this value.
     */
    private int fileToDownload = 0;
    private int fileDownloaded = 0;
    /**
     * Grid tiles in arrival order; position i here and in attendeesProfile always describe the
     * same attendee, because both lists are appended in the same callback.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Set from the fetched attendee list and flipped after each successful save; it decides
     * whether the button adds or removes the current user.
     */
    private boolean alreadySignedUp = false;
    /**
     * True once the start time has passed; the button is then labelled as expired and never
     * enabled by the fetch callback.
     */
    private boolean alreadyExpired = false;
    private boolean gridViewResized = false; // control resize gridview
    private ArrayList<AVUser> attendeesProfile = new ArrayList<AVUser>(); // to get user object for further action

    // Gridview image props
    private static final int NUM_OF_COLUMNS = 4;
    // Gridview image padding
    private static final int GRID_PADDING = 4; // in dp
    // Gridview column width
    private int columnWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_details);

        imageViewIntro = (ImageView)findViewById(R.id.imageViewIntro);
        imageViewType = (ImageView)findViewById(R.id.imageViewType);
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        textViewType = (TextView)findViewById(R.id.textViewType);
        textViewPrice = (TextView)findViewById(R.id.textViewPrice);
        textViewLocationName = (TextView)findViewById(R.id.textViewLocationName);
        textViewLocationDetail = (TextView)findViewById(R.id.textViewLocationDetail);
        textViewDetails = (TextView)findViewById(R.id.textViewDetails);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        gridView = (GridView)findViewById(R.id.gridView);

        relativeLayout = (RelativeLayout)findViewById(R.id.locationContainer);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // The map screen depends on whether the user is in China; both receive the same
                // extras.
                if (UserInfo.getInstance().mInChina) {
                    intent = new Intent(ActivityDetailsActivity.this, AMapActivity.class);
                } else {
                    intent = new Intent(ActivityDetailsActivity.this, MapQuestMapActivity.class);
                }

                // Coordinates are sent only when the record has a location, while the address text
                // is always sent, even if it is still the layout default.
                AVGeoPoint location = mActivityInfo.getAVGeoPoint("Location");
                if (location != null) {
                    intent.putExtra("latitude", location.getLatitude());
                    intent.putExtra("longitude", location.getLongitude());
                }
                intent.putExtra("address", textViewLocationDetail.getText());
                startActivity(intent);
            }
        });

        buttonAttend = (Button)findViewById(R.id.buttonAttend);
        buttonAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button until the save callback runs stops a second tap from saving
                // while the first save is in flight.
                buttonAttend.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // A record with no attendee list yet starts from an empty list, so the first
                // sign-up still works.
                List<String> attendees = mActivityInfo.getList("Attendee");
                if (attendees == null)
                    attendees = new ArrayList<String>();

                String objID = AVUser.getCurrentUser().getObjectId();
                // Put back if the save fails, so a retry starts from the stored list.
                final List<String> oldAttendees = new ArrayList<String>(attendees);
                // The same flag that sets the button label picks the action, so "quit" removes the
                // user's object id and "attend" appends it.
                if (alreadySignedUp)
                    attendees.remove(objID);
                else
                    attendees.add(objID);

                AVFile file = AVUser.getCurrentUser().getAVFile("ProfileImage");
                String myImageUrl = null;
                if (file != null) {
                    myImageUrl = file.getUrl();
                } else {
                    // This fallback URI is built exactly as in showActivity, so a later remove on
                    // imageUrls or the adapter finds the same string.
                    myImageUrl = Uri.parse("android.resource://info.melteria.each/" + R.drawable.default_avatar).toString();
                }

                mActivityInfo.put("Attendee", attendees);
                final String attendeeImageUrl = myImageUrl;
                mActivityInfo.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(final AVException e) {
                        // The save callback may not run on the main thread, so all view and list
                        // updates are posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonAttend.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                if (e == null) {
                                    // On success the flag and button flip, and the user's avatar
                                    // is removed from or added to the grid without refetching the
                                    // record.
                                    if (alreadySignedUp) {
                                        alreadySignedUp = false;
                                        buttonAttend.setText(R.string.action_attend);
                                        buttonAttend.setBackgroundResource(R.drawable.background_kitkat_green);
                                        attendeesProfile.remove(AVUser.getCurrentUser());
                                        imageUrls.remove(attendeeImageUrl);
                                        imageAdapter.deleteImage(attendeeImageUrl);
                                    } else {
                                        alreadySignedUp = true;
                                        buttonAttend.setText(R.string.action_quit);
                                        buttonAttend.setBackgroundResource(R.drawable.background_kitkat_red);
                                        attendeesProfile.add(AVUser.getCurrentUser());
                                        imageUrls.add(attendeeImageUrl);
                                        // No adapter exists yet when the record had no attendees,
                                        // because oneFileDownloaded never ran; building the grid
                                        // here shows the first avatar.
                                        if (imageAdapter != null) {
                                            imageAdapter.addImage(attendeeImageUrl);
                                        } else {
                                            // signup is the first attendee
                                            setupImageGrid();
                                        }
                                    }
                                } else {
                                    // The local record gets its pre-change list back, the flag and
                                    // button keep their old state, and the error text is shown in
                                    // a short toast.
                                    mActivityInfo.put("Attendee", oldAttendees);
                                    SuperActivityToast tipToast = new SuperActivityToast(ActivityDetailsActivity.this);
                                    tipToast.setText(e.getLocalizedMessage());
                                    tipToast.setBackground(SuperToast.Background.BLUE);
                                    tipToast.setAnimations(SuperToast.Animations.FLYIN);
                                    tipToast.setTextSize(15);
                                    tipToast.setDuration(SuperToast.Duration.SHORT);
                                    tipToast.show();
                                }
                            }
                        });
                    }
                });
            }
        });

        // Runs before the fetch so columnWidth is known when setupImageGrid passes it to the
        // adapter.
        InitilizeGridLayout();

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing or empty id closes the screen, since there is nothing to fetch.
        String objectID = intent.getStringExtra("ObjectID");
        if (!TextUtils.isEmpty(objectID)) {
            AVAnalytics.trackAppOpened(intent);
            getActivity(objectID);
        } else {
            finish();
        }
    }

    /**
     * A reused instance must reset the counters, lists, flags, grid and button before fetching.
     * Otherwise the new attendee count would be added to the old one and the grid would never be
     * built, and the old activity's state would show.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String objectID = intent.getStringExtra("ObjectID");
        if (!TextUtils.isEmpty(objectID)) {
            // Clear first
            fileToDownload = fileDownloaded = 0;
            imageUrls.clear();
            attendeesProfile.clear();
            alreadySignedUp = alreadyExpired = gridViewResized = false;
            imageAdapter = null;
            gridView.setAdapter(null);
            buttonAttend.setEnabled(false);
            buttonAttend.setText(R.string.action_attend);
            buttonAttend.setBackgroundResource(R.drawable.background_kitkat_green);
            progressBar.setVisibility(View.VISIBLE);
            getActivity(objectID);
        }
    }

    // get AVOSCloud data
    void getActivity(String activityID) {
        // Creates a reference holding only the id, then fetches all fields in the background;
        // mActivityInfo is the object that the attend button later edits and saves.
        mActivityInfo = AVObject.createWithoutData("Activity", activityID);
        mActivityInfo.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(final AVObject avObject, AVException e) {
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showActivity(avObject);
                            // showActivity has already set both flags by this point, because it
                            // computes them before its attendee lookups start.
                            if (alreadyExpired) {
                                buttonAttend.setText(R.string.action_expired);
                                buttonAttend.setBackgroundResource(R.drawable.background_kitkat_gray);
                            } else {
                                buttonAttend.setEnabled(true);
                                if (alreadySignedUp) {
                                    buttonAttend.setText(R.string.action_quit);
                                    buttonAttend.setBackgroundResource(R.drawable.background_kitkat_red);
                                }
                            }
                        }
                    });
                } else {
                    // A failed fetch closes the screen instead of showing an empty record.
                    e.printStackTrace();
                    ActivityDetailsActivity.this.finish();
                }
            }
        });
    }

    // Show info
    void showActivity(AVObject activity) {
        // Intro image
        AVFile file = activity.getAVFile("IntroductionImage");
        if (file != null) {
            Picasso.with(this)
                    .load(file.getUrl())
                    .error(R.drawable.login_error_icon)
                    .fit()
                    .centerCrop()
                    .into(imageViewIntro);
        }

        // Type
        switch (activity.getInt("Category")) {
            // Category codes 0 to 2 each map to a fixed label; any other value leaves the type
            // text as the layout set it.
            case 0:
                textViewType.setText("联谊交友");
                break;
            case 1:
                textViewType.setText("户外活动");
                break;
            case 2:
                textViewType.setText("休闲活动");
                break;
        }

        // Title
        String title = activity.getString("Title");
        if (!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
            // The title is also sent as the value of an analytics event, and only when it is
            // non-empty.
            AVAnalytics.onEvent(this, "ActivityDetails", title);
        }

        // Price
        String price = activity.getString("Price");
        if (!TextUtils.isEmpty(price)) {
            textViewPrice.setText(price);
        }

        String locationName = activity.getString("LocationName");
        if (!TextUtils.isEmpty(locationName)) {
            textViewLocationName.setText(locationName);
        }

        String locationDetail = activity.getString("FullAddress");
        if (!TextUtils.isEmpty(locationDetail)) {
            textViewLocationDetail.setText(locationDetail);
        }

        String activityDetail = activity.getString("Details");
        if (!TextUtils.isEmpty(activityDetail)) {
            textViewDetails.setText(activityDetail);
        }

        Date startTime = activity.getDate("StartTime");
        // The record counts as expired as soon as the current time is after its start time.
        if (new Date().after(startTime)) {
            alreadyExpired = true;
        }

        List<String> attendees = activity.getList("Attendee");
        // With no attendees nothing is counted and no grid is built here; the attend handler
        // builds it on the first sign-up.
        if (attendees != null && attendees.size() != 0) {
            // The signed-up check compares the list against the current user's object id, the same
            // value the attend button adds and removes.
            alreadySignedUp = attendees.contains(AVUser.getCurrentUser().getObjectId());
            // The target count is set before any lookup starts, so an early callback cannot reach
            // it too soon. For example, 3 attendees need 3 callbacks before the grid appears.
            fileToDownload = attendees.size();
            for (String attendeeID : attendees) {
                AVQuery<AVUser> attendeeQuery = AVUser.getQuery();
                // A cached profile is used when available and the network is asked only otherwise,
                // so revisiting a record does not refetch every attendee.
                attendeeQuery.setPolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
                attendeeQuery.setMaxCacheAge(86400L);
                attendeeQuery.getInBackground(attendeeID, new GetCallback<AVUser>() {
                    @Override
                    public void done(AVUser user, AVException e) {
                        // Each lookup calls oneFileDownloaded exactly once, on success or failure,
                        // so the counter always reaches its target.
                        if (e == null) {
                            attendeesProfile.add(user);
                            AVFile file = user.getAVFile("ProfileImage");
                            if (file != null)
                                imageUrls.add(file.getUrl());
                            else
                                imageUrls.add(Uri.parse("android.resource://info.melteria.each/" + R.drawable.default_avatar).toString());
                        } else {
                            // A failed lookup still adds a placeholder, with no profile behind its
                            // tile, and counts, so the grid gets built anyway.
                            attendeesProfile.add(null);
                            imageUrls.add(Uri.parse("android.resource://info.melteria.each/" + R.drawable.default_avatar).toString());
                        }
                        oneFileDownloaded();
                    }
                });
            }
        }
    }

    /**
     * Counts finished attendee lookups and builds the grid on the last one; results arrive in any
     * order, so tiles follow completion order, not list order.
     */
    private void oneFileDownloaded() {
        fileDownloaded++;
        if (fileDownloaded == fileToDownload)
            setupImageGrid();
    }

    /**
     * Adding image urls to gridview
     * */
    private void setupImageGrid() {
        // The adapter gets the shared imageUrls list and the width computed in
        // InitilizeGridLayout; later sign-ups change the grid through addImage and deleteImage.
        imageAdapter = new GridViewImageAdapter(ActivityDetailsActivity.this, imageUrls, columnWidth);
        gridView.setAdapter(imageAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking your own avatar, or one whose lookup failed, does nothing. Other users
                // open their profile with chat disabled.
                AVUser user = attendeesProfile.get(position);
                if (user != null && !user.equals(AVUser.getCurrentUser())) {
                    EachApplication.getInstance().setUserToShow(user);
                    Intent intent = new Intent(ActivityDetailsActivity.this, FriendProfileActivity.class);
                    intent.putExtra("EnableChatButton", false);
                    startActivity(intent);
                }
            }
        });

        // The height can be measured only after layout, so resizing waits for the first global
        // layout pass. The gridViewResized flag stops later passes from growing the height again.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(gridViewResized == false) {
                    gridViewResized = true;
                    resizeGridView(gridView, attendeesProfile.size(), NUM_OF_COLUMNS);
                }
            }
        });
    }

    /**
     * Set Initial values of Gridview
     * */
    private void InitilizeGridLayout() {
        Resources r = getResources();
        // Converts the 4 dp gap into pixels for this screen's density.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_PADDING, r.getDisplayMetrics());

        // Splits the screen width left after five gaps, one on each side and three between
        // columns, into four columns. For example, 1080 px at density 3 gives a 12 px gap and
        // (1080 - 60) / 4 = 255 px per column.
        columnWidth = (int) ((Utilities.getScreenWidth(this) - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing((int)padding);
        gridView.setVerticalSpacing((int)padding);
    }

    /**
     * Resize GridView
     * */
    private void resizeGridView(GridView gridView, int itemCount, int columns) {

        ViewGroup.LayoutParams params = gridView.getLayoutParams();

        int totalHeight;
        // The height measured at first layout is taken as one row's height, and the new height is
        // that times the row count.
        int oneRowHeight = gridView.getHeight();
        // Rounds the row count up. For example, 9 avatars in 4 columns give 9 / 4 = 2 with
        // remainder 1, so 3 rows.
        int rows = itemCount / columns;
        if (itemCount%columns != 0)
            rows++;
        totalHeight = (rows * oneRowHeight);

        params.height = totalHeight;

        gridView.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both analytics SDKs are resumed here and paused in onPause, so each session is bracketed
        // by the visible lifetime.
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }
}
