/*
 * Shows a pull-to-refresh list of Business records fetched with an AVQuery filtered by the current
 * user's sexual orientation, and opens BusinessDetailsActivity with the tapped record's object ID.
 * onCreateView wires the RecyclerView and SwipeRefreshLayout. onResume either starts the first
 * query or reattaches the existing adapter, and queryBusinesses fills businessSource from a
 * background callback. The mQuerying flag keeps a swipe and a resume from running two queries at
 * once.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.List;

public class BusinessFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private BusinessAdapter mAdapter;
    /**
     * Null until the first successful query; later refreshes clear and refill this list rather
     * than replacing it.
     */
    private List<AVObject> businessSource;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Set while a query is in flight and cleared first thing in its callback, on success or error
     * alike.
     */
    private boolean mQuerying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_business, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Click positions come from the adapter built over businessSource, so they index
                // this list directly.
                AVObject business = businessSource.get(position);

                Intent intent = new Intent(getActivity(), BusinessDetailsActivity.class);
                intent.putExtra("ObjectID", business.getObjectId());
                startActivity(intent);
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
                queryBusinesses();
            }
        });
        int Offset_start = 150;
        int Offset_end = 200;
        // The spinner appears 150 px from the top and settles at 200 px, without scaling.
        mSwipeLayout.setProgressViewOffset(false, Offset_start, Offset_end);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No data means a first load; otherwise the view was recreated, so the kept adapter is
        // attached to the new RecyclerView without a new request.
        if (businessSource == null) {
            mSwipeLayout.setRefreshing(true);
            queryBusinesses();
        } else {
            mRecyclerView.setAdapter(mAdapter);
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void queryBusinesses() {
        if (!mQuerying) {
            mQuerying = true;
            AVQuery avQuery = AVQuery.getQuery("Business");
            // Serve a cached result when one exists within the max cache age of 60, else go to the
            // network.
            avQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            avQuery.setMaxCacheAge(60);

            // Filter by the user's sexual orientation
            int value = UserInfo.getInstance().sexualOrientation.getValue();
            avQuery.whereEqualTo("SexualOrientation", value);

            // Fetch the linked User with each result so rows can read it without extra requests.
            avQuery.include("User");
            avQuery.findInBackground(new FindCallback() {
                @Override
                public void done(List list, AVException e) {
                    mSwipeLayout.setRefreshing(false);
                    mQuerying = false;
                    if (e == null) {
                        // The first success creates the adapter over the returned list; after that
                        // the list is cleared and refilled, so the adapter keeps its reference and
                        // only needs notifyDataSetChanged.
                        if (businessSource == null) {
                            businessSource = list;
                            mAdapter = new BusinessAdapter(businessSource, R.layout.row_business, getActivity());
                            mRecyclerView.setAdapter(mAdapter);
                        } else {
                            businessSource.clear();
                            businessSource.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Errors leave the current rows in place and show the message as a long
                        // toast through the application context.
                        SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
                    }
                }
            });
        }
    }
}
