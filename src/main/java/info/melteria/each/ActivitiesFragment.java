/*
 * Shows a pull-to-refresh list of activity records fetched from the AVOS cloud "Activity" class,
 * filtered by the device language and the current user's sexual orientation. onCreateView builds
 * the list and refresh views and reads any saved scroll state. onResume then either starts the
 * first query or reattaches the existing adapter and restores the scroll position. queryActivities
 * runs the background fetch, guarded by mQuerying, and its callback fills activitiesSource, which
 * the ActivityAdapter shares by reference. Tapping a row opens a detail screen chosen by the
 * record's Type field.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ActivitiesFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ActivitiesFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private ActivityAdapter mAdapter;
    /**
     * Holds the fetched records and is null until a query succeeds. The same list object is handed
     * to mAdapter, so later refreshes must change it in place rather than reassign it.
     */
    private List<AVObject> activitiesSource;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Layout manager state saved in onSaveInstanceState and restored in onResume once data is
     * present.
     */
    private Parcelable mScrollState;
    /**
     * True while a query is in flight, so pulling to refresh during an ongoing fetch does not
     * start a second one.
     */
    private boolean mQuerying = false;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ActivitiesFragment.
     */
    public static ActivitiesFragment newInstance() {
        ActivitiesFragment fragment = new ActivitiesFragment();
        return fragment;
    }

    public ActivitiesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_activities, container, false);

        // Find the RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        // Set LayoutManager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Add Animator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Handle on click
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The click position indexes activitiesSource directly, which matches the rows
                // because the adapter reads that same list.
                AVObject activity = activitiesSource.get(position);
                int type = activity.getInt("Type");
                // Type 0 opens BusinessDetailsActivity and type 1 opens ActivityDetailsActivity,
                // each receiving the record's object id under the ObjectID extra. Any other value
                // is ignored.
                switch (type) {
                    case 0: {//Business
                        Intent intent = new Intent(getActivity(), BusinessDetailsActivity.class);
                        intent.putExtra("ObjectID", activity.getObjectId());
                        startActivity(intent);
                        break;
                    } case 1:
                        Intent intent = new Intent(getActivity(), ActivityDetailsActivity.class);
                        intent.putExtra("ObjectID", activity.getObjectId());
                        startActivity(intent);

                        break;
                }
            }
        }));

        // Now find the SwipeRefreshLayout to setup
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Setup refresh listener which triggers new data loading
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Your code to refresh the list contents
                queryActivities();
            }
        });


        // Set allowable offset for the progress spinner
        mSwipeLayout.setProgressViewOffset(false, 150, 200);

        // The state is only kept here; it is applied in onResume after the adapter has been
        // attached.
        if (savedInstanceState != null)
            mScrollState = savedInstanceState.getParcelable("ScrollState");


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No successful load yet, so the spinner is turned on by hand before the first query,
        // since no pull gesture started it.
        if (activitiesSource == null) {
            mSwipeLayout.setRefreshing(true);
            queryActivities();
        } else {
            // The view was recreated but the data survived in the fragment, so the existing
            // adapter is reattached instead of querying again.
            mRecyclerView.setAdapter(mAdapter);
            mSwipeLayout.setRefreshing(false);
            if (mScrollState != null) {
                mRecyclerView.getLayoutManager().onRestoreInstanceState(mScrollState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also stored in the field so onResume can restore it when the fragment instance is kept
        // and onCreateView receives no bundle.
        mScrollState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("ScrollState", mScrollState);

        //call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs at most one fetch at a time; a call made while mQuerying is true does nothing.
     */
    private void queryActivities() {
        if (!mQuerying) {
            mQuerying = true;
            AVQuery query = AVQuery.getQuery("Activity");
            // Cached results are used when present and within the max cache age, otherwise the
            // network is queried.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(60L);

            // Maps the default locale to the server's language codes: zh_CN becomes zh-Hans, zh_TW
            // or zh_HK becomes zh-Hant, and anything else, such as en_US, is sent unchanged.
            String languageId = Locale.getDefault().toString();
            if (languageId.equalsIgnoreCase("zh_CN"))
                languageId = "zh-Hans";
            else if (languageId.equalsIgnoreCase("zh_TW") || languageId.equalsIgnoreCase("zh_HK"))
                languageId = "zh-Hant";

            // Records tagged all match every language, so a zh_CN device gets rows whose Language
            // is either zh-Hans or all.
            String[] languages = {languageId, "all"};
            query.whereContainedIn("Language", Arrays.asList(languages));
            // Only records whose SexualOrientation equals the current user's orientation value are
            // returned.
            query.whereEqualTo("SexualOrientation", UserInfo.getInstance().sexualOrientation.getValue());
            query.findInBackground(new FindCallback() {
                @Override
                public void done(List list, AVException e) {
                    // Stops the spinner and releases the guard on both success and failure, so a
                    // failed fetch can be retried by pulling again.
                    mSwipeLayout.setRefreshing(false);
                    mQuerying = false;
                    if (e == null) {
                        // On the first success, the returned list becomes the shared source, and a
                        // new adapter is built around it and attached.
                        if (activitiesSource == null) {
                            activitiesSource = list;
                            mAdapter = new ActivityAdapter(activitiesSource, R.layout.row_activity, getActivity());
                            mRecyclerView.setAdapter(mAdapter);
                        } else {
                            // Later successes refill the existing list rather than replace it,
                            // because mAdapter holds its own reference to that list.
                            activitiesSource.clear();
                            activitiesSource.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }

                    } else {
                        // On failure, a long toast with the exception's message is shown on the
                        // application context, and the current list is left as it was.
                        SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG,
                                Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();

                    }
                }
            });
        }
    }
}
