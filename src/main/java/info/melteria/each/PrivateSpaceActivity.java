/*
 * Shows the current user's timeline inbox as a pull-to-refresh list of statuses and lets the user
 * publish new ones. onCreate wires up the toolbar, the floating button, the list and the swipe
 * layout, then starts the first load. queryContents fetches in the background and is guarded by
 * mQuerying, so overlapping loads are skipped. The first successful result becomes the adapter's
 * backing list, and later results refill that same list in place. A successful return from the
 * publish screen (request code 111) triggers a reload.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVStatusQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.InboxStatusFindCallback;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.melnykov.fab.FloatingActionButton;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class PrivateSpaceActivity extends ActionBarActivity {

    /**
     * Set while a fetch is in flight and cleared in the callback on both success and failure, so a
     * failed query does not block later refreshes.
     */
    private boolean mQuerying = false;
    private FloatingActionButton mFabNew;
    private Toolbar mToolbar;
    /**
     * Null until the first successful fetch. After that it is the same list instance the adapter
     * holds, so it is refilled and never reassigned.
     */
    private List mContents;
    private SwipeRefreshLayout mSwipeLayout;
    RecyclerView mRecyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_space);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_publish) {
                    // The toolbar's publish item reuses the floating button's click handler, so
                    // both open the publish screen the same way. mFabNew is only read at click
                    // time, after it has been assigned below.
                    mFabNew.performClick();
                }

                return true;
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFabNew = (FloatingActionButton) findViewById(R.id.fabNew);
        mFabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrivateSpaceActivity.this, PublishActivity.class);
                // Request code 111 is matched in onActivityResult to reload the list after a
                // successful publish.
                startActivityForResult(intent, 111);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Links the button to the list so it can react to the list's scrolling.
        mFabNew.attachToRecyclerView(mRecyclerView);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryContents();
            }
        });

        // Initial load. queryContents also turns the refresh spinner on, so the spinner shows
        // during the first fetch.
        queryContents();
    }

    private void queryContents() {

        // Returns early while a fetch is running. For example, a swipe made during the initial
        // load does not start a second query.
        if (mQuerying)
            return;

        mQuerying = true;
        mSwipeLayout.setRefreshing(true);

        AVUser currentUser = AVUser.getCurrentUser();
        AVStatusQuery inboxQuery =
                AVStatus.inboxQuery(currentUser, AVStatus.INBOX_TYPE.TIMELINE.toString());
        inboxQuery.setLimit(100);
        inboxQuery.setSinceId(0);
        // Newest statuses come first, capped at 100 by the limit above.
        inboxQuery.orderByDescending("createdAt");
        inboxQuery.findInBackground(new InboxStatusFindCallback() {
            @Override
            public void done(List<AVStatus> list, AVException e) {

                // The toasts, spinner and flag are reset before branching, so either outcome
                // leaves the screen ready for another refresh.
                SuperActivityToast.cancelAllSuperActivityToasts();
                mSwipeLayout.setRefreshing(false);
                mQuerying = false;

                if (e == null) {

                    // If the first fetch fails, mContents stays null and the list has no adapter
                    // until a later success. Once it is set, new results are cleared and added
                    // into the shared list, and the adapter is then notified.
                    if (mContents == null) {
                        mContents = list;
                        PrivateSpaceAdapter recyclerAdapter = new PrivateSpaceAdapter(mContents, PrivateSpaceActivity.this);
                        mRecyclerView.setAdapter(recyclerAdapter);
                    } else {

                        mContents.clear();
                        mContents.addAll(list);
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    // Errors appear as a long toast that uses the application context rather than
                    // this activity.
                    SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG,
                            Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN))
                            .show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }

    /** The up arrow goes back to the main screen, which opened this one. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_private_space, menu);
        return true;
    }

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only an OK result for request code 111 reloads the list. A cancelled publish leaves it
    // unchanged.
    if (resultCode == RESULT_OK) {

        if (requestCode == 111) {
            queryContents();
        }
    }
}
}
