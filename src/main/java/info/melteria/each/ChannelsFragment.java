/*
 * Lists Channel records that match the device language and the user's sexual orientation in a
 * pull-to-refresh RecyclerView, and opens each tapped channel according to its ContentType. Types
 * 0 and 2 open ArticleActivity, first fetching the BackgroundImage file when the record has one
 * and blurring a downscaled copy of it. Type 1 opens AudioPlayerActivity with the Content field
 * turned into a download URL. queryChannels loads the list through an AVQuery guarded by mQuerying
 * and replaces both the list and the adapter on each success. The list's scroll position is saved
 * in onSaveInstanceState and reapplied in onResume when data is already present.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetDataCallback;
import com.npi.blureffect.Blur;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChannelsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private boolean mQuerying = false;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private ChannelAdapter mAdapter;
    /**
     * Null until the first successful query, which is how onResume tells a first load from a
     * return to the screen.
     */
    private List<AVObject> channelsSource;
    /**
     * Layout manager state kept across recreation; onCreateView reads it back from the saved
     * bundle.
     */
    private Parcelable mScrollState;

    public static ChannelsFragment newInstance() {
        ChannelsFragment fragment = new ChannelsFragment();
        return fragment;
    }

    public ChannelsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_channels, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {
                // Positions index channelsSource, the list the current adapter was built over.
                final AVObject channel = channelsSource.get(position);
                final int contentType = channel.getInt("ContentType");
                final String title = channel.getString("Title");

                AVAnalytics.onEvent(getActivity(), "ChannelDetails", title);
                // ContentType values other than 0, 1 and 2 match no case and open nothing.
                switch (contentType) {
                    case 0:
                    case 2:
                        final AVFile imageFile = channel.getAVFile("BackgroundImage");
                        if (imageFile != null) {
                            // Uncached image data is downloaded behind a cancelable progress
                            // dialog. The callback dismisses the dialog on success and on failure,
                            // and does nothing once the dialog was cancelled or the screen left.
                            if (!imageFile.isDataAvailable()) {
                                // The last two flags make the dialog indeterminate and cancelable.
                                final ProgressDialog progressDialog = ProgressDialog.show(ChannelsFragment.this.getActivity(), ChannelsFragment.this.getString(R.string.title_downloading),
                                        ChannelsFragment.this.getString(R.string.title_please_wait), true, true);

                                imageFile.getDataInBackground(new GetDataCallback() {
                                    public void done(byte[] imageBytes, AVException e) {
                                        if (!progressDialog.isShowing() || !isAdded())
                                            return;
                                        progressDialog.dismiss();
                                        if (e == null) {
                                            openArticle(imageBytes, title, channel.getString("Content"), contentType);
                                        } else {
                                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Load file from local cache
                                try {
                                    // Data already available locally is read synchronously; on an
                                    // AVException the trace is printed and no screen opens.
                                    byte[] imageBytes = imageFile.getData();
                                    openArticle(imageBytes, title, channel.getString("Content"), contentType);
                                } catch (AVException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Open the activity without background image
                            openArticle(null, title, channel.getString("Content"), contentType);
                        }
                        break;
                    case 1:
                        // Audio channels pass no image bytes, so the player gets a null
                        // background.
                        playAudio(null, title, channel.getString("Content"));
                        break;
                }
            }
        }));

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryChannels();
            }
        });
        int Offset_start = 150;
        int Offset_end = 200;
        mSwipeLayout.setProgressViewOffset(false, Offset_start, Offset_end);

        if (savedInstanceState != null) {
            mScrollState = savedInstanceState.getParcelable("ScrollState");
        }

        return rootView;
    }

    /**
     * Example: a 1080x1920 screen gives a 270x480 target for the sampled decode, and the result is
     * then blurred with radius 20. With null bytes the intent carries a null BackgroundImage.
     */
    private void openArticle(byte[] imageBytes, String title, String content, int contentType) {
        Bitmap backgroundImage = null;
        if (imageBytes != null) {
            // Blur a downscaled copy of the background image
            Point point = Utilities.getScreenSize(ChannelsFragment.this.getActivity());
            point.x /= 4;
            point.y /= 4;
            backgroundImage = Utilities.decodeSampledBitmapFromBytes(imageBytes, point.x, point.y);
            backgroundImage = Blur.fastblur(ChannelsFragment.this.getActivity(), backgroundImage, 20);
        }
        Intent intent = new Intent(ChannelsFragment.this.getActivity(), ArticleActivity.class);
        // The Bitmap travels inside the intent as a Parcelable extra, so it adds to the intent's
        // payload.
        intent.putExtra("BackgroundImage", backgroundImage);
        intent.putExtra("Content", content);
        intent.putExtra("ContentType", contentType);
        intent.putExtra("Title", title);
        startActivity(intent);
    }

    private void playAudio(byte[] imageBytes, String title, String audioFileName) {
        // A null or empty audio file name does nothing and gives no feedback.
        if (!TextUtils.isEmpty(audioFileName)) {

            Bitmap backgroundImage = null;
            if (imageBytes != null) {
                Point point = Utilities.getScreenSize(getActivity());
                point.x /= 4;
                point.y /= 4;
                backgroundImage = Utilities.decodeSampledBitmapFromBytes(imageBytes, point.x, point.y);
                backgroundImage = Blur.fastblur(getActivity(), backgroundImage, 20);
            }

            // Content holds a file name, which Utilities.GetDownloadUrl turns into the URL handed
            // to the player.
            String url = Utilities.GetDownloadUrl(audioFileName);
            Intent intent = new Intent(getActivity(), AudioPlayerActivity.class);
            intent.putExtra("BackgroundImage", backgroundImage);
            intent.putExtra("Title", title);
            intent.putExtra("URL", url);
            startActivity(intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // On the first visit a query starts with the spinner showing; on later visits the kept
        // adapter is attached to the RecyclerView created in onCreateView.
        if (channelsSource == null) {
            mSwipeLayout.setRefreshing(true);
            queryChannels();
        } else {
            mRecyclerView.setAdapter(mAdapter);
            mSwipeLayout.setRefreshing(false);

            //Restore position
            if (mScrollState != null) {
                mRecyclerView.getLayoutManager().onRestoreInstanceState(mScrollState);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped if the view was never created; the state also goes into the field so onResume
        // can use it when the fragment is not recreated.
        if (mRecyclerView != null) {
            mScrollState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("ScrollState", mScrollState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Host callback that receives a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void queryChannels() {
        if (!mQuerying) {
            mQuerying = true;

            AVQuery avQuery = AVQuery.getQuery("Channel");
            avQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            avQuery.setMaxCacheAge(60);

            // Filter by the user's language setting
            String language = Locale.getDefault().toString();
            // Locale strings such as zh_CN become zh-Hans, and zh_TW or zh_HK become zh-Hant;
            // others such as en_US are sent as they are.
            if (language.equalsIgnoreCase("zh_CN")) {
                language = "zh-Hans";
            } else if (language.equalsIgnoreCase("zh_TW") || language.equalsIgnoreCase("zh_HK")) {
                language = "zh-Hant";
            }
            // Matches channels tagged with that language or with all.
            String[] values = {language, "all"};
            avQuery.whereContainedIn("Language", Arrays.asList(values));

            // Filter by the user's sexual orientation
            int sexualOrientationValue = UserInfo.getInstance().sexualOrientation.getValue();
            avQuery.whereEqualTo("SexualOrientation", sexualOrientationValue);

            // Fetch both linked file objects with the results so the adapter and the click handler
            // can read them through getAVFile.
            avQuery.include("IntroductionImage");
            avQuery.include("BackgroundImage");
            avQuery.findInBackground(new FindCallback() {
                @Override
                public void done(List list, AVException e) {
                    mSwipeLayout.setRefreshing(false);
                    if (e == null) {
                        // Each success swaps in a new list and a new adapter, which resets the
                        // scroll position; failures are only logged and leave the old rows.
                        channelsSource = list;
                        mAdapter = new ChannelAdapter(channelsSource, R.layout.row_channel, getActivity());
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        Log.d("queryChannels", e.getLocalizedMessage());
                    }
                    // Cleared after either outcome so the next swipe can query again.
                    mQuerying = false;
                }
            });
        }
    }
}
