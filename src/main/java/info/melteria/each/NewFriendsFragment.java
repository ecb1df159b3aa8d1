/*
 * Shows a pull-to-refresh list of other users fetched from the cloud user table. The list is
 * filtered by the current user's orientation, target gender and wanted tags, scored for similarity
 * both ways, and sorted by score or by distance. queryNewFriends fills friendsSource in place, and
 * the same list backs NewFriendsAdapter, so sortNewFriends and the EventBus handlers change it and
 * then only notify the adapter. The instance is retained, so onResume either starts the first
 * query (after location is known) or reattaches the kept adapter to the new ListView. The sort
 * choice persists in SharedPreferences, and mQuerying keeps two queries from running at once.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.r0adkll.postoffice.PostOffice;
import com.r0adkll.postoffice.model.Design;
import com.r0adkll.postoffice.styles.ListStyle;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewFriendsFragment extends Fragment {
    /**
     * Name of the private SharedPreferences file that holds the "SortType" int, read in onCreate
     * and written by the sort dialog.
     */
    static final String STORE_NAME = "Settings";

    private UserInfo mUserInfo;
    private Context mContext;

    private FloatingActionButton mFabSearch;
    private FloatingActionButton mFabSort;
    private ListView mListView;
    private NewFriendsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Set from the start of queryNewFriends until its callback finishes; a call made while it is
     * set returns at once, so swipe, search event and location callbacks cannot start overlapping
     * queries.
     */
    private boolean mQuerying = false;

    /**
     * ListView scroll position captured in onPause and onSaveInstanceState and reapplied in
     * onResume when a loaded list already exists.
     */
    private Parcelable mScrollState;
    /**
     * Sort order passed to sortNewFriends and the adapter: 0 sorts by HimToMe score, 2 by
     * distance. onCreate overwrites this with the stored value, which is 0 when nothing has been
     * saved yet.
     */
    private int mSortType = 2;

    /**
     * Null until the first successful query, and onResume treats that null as "nothing loaded".
     * Afterwards it is the same list object the adapter was built on, so a row position is an
     * index into it.
     */
    private List<AVUser> friendsSource;     // Does not need recover

    public static NewFriendsFragment newInstance() {
        NewFriendsFragment fragment = new NewFriendsFragment();
        return fragment;
    }

    public NewFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields such as friendsSource, mAdapter and mQuerying survive activity recreation while
        // the views are rebuilt in onCreateView; onResume relies on this to skip a fresh query.
        setRetainInstance(true);

        if (getArguments() != null) {
        }

        mUserInfo = UserInfo.getInstance();

        // Registration lets onEvent receive search, dislike and undo events until onDestroy
        // unregisters; the check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Get sort type
        SharedPreferences settings = getActivity().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        mSortType = settings.getInt("SortType", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_friends, container, false);

        mListView = (ListView)rootView.findViewById(R.id.list);
        // The clicked position is used directly as an index into friendsSource, the list the
        // adapter was built on.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showProfile(view, i);
            }
        });

        // Swipe layout
        mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A pull always runs the tagged query; queryNewFriends itself falls back to an untagged
        // one when too few users match.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryNewFriends(true);
            }
        });

        // Restore scroll state
        if (savedInstanceState != null)
            mScrollState = savedInstanceState.getParcelable("ScrollState");

        mFabSort = (FloatingActionButton)rootView.findViewById(R.id.fabSort);
        // Offers two choices: position 0 maps to sort type 0 (matching score) and position 1 to
        // sort type 2 (distance). The list is re-sorted in place, the adapter's mode is switched
        // and refreshed, and the choice is saved so onCreate restores it next time.
        mFabSort.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                CharSequence[] items = { getString(R.string.action_order_by_matching),
                                         getString(R.string.action_order_by_distance)};
                ArrayAdapter<CharSequence> ada = new ArrayAdapter<CharSequence>(mContext,
                        android.R.layout.simple_list_item_1, items);

                PostOffice.newMail(mContext)
                        .setCanceledOnTouchOutside(true)
                        .setCancelable(true)
                        .setDesign(Design.MATERIAL_LIGHT)                   // Theme
                        .setStyle(new ListStyle.Builder(mContext)
                                .setDividerHeight(2)
                                .setOnItemAcceptedListener(new ListStyle.OnItemAcceptedListener<CharSequence>() {
                                    @Override
                                    public void onItemAccepted(CharSequence item, int position) {
                                        // Update adapter
                                        if (position == 0) {
                                            sortNewFriends(0);
                                            // No list is shown before the first query ends; it
                                            // is then built in the stored order.
                                            if (mAdapter != null) {
                                                mAdapter.setSortMode(0);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            mSortType = 0;
                                        } else if (position == 1) {
                                            sortNewFriends(2);
                                            // No list is shown before the first query ends; it
                                            // is then built in the stored order.
                                            if (mAdapter != null) {
                                                mAdapter.setSortMode(2);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            mSortType = 2;
                                        }

                                        // Save to file
                                        SharedPreferences settings = mContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putInt("SortType", mSortType);
                                        editor.apply();
                                    }
                                })
                                .build(ada)
                        )
                        .build()
                        .show(getFragmentManager());
            }
        });

        mFabSearch = (FloatingActionButton)rootView.findViewById(R.id.fabSearch);
        // Opens the search screen with FragmentMode 3; request code 111 is matched in
        // onActivityResult, where a RESULT_OK answer leads to a new tagged query.
        mFabSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PublicHolderActivity.class);
                intent.putExtra("FragmentMode", 3);
                startActivityForResult(intent, 111);
            }
        });

        // attachToListView makes the search button react to list scrolling; this listener mirrors
        // that on the sort button, showing it on scroll down and hiding it on scroll up.
        mFabSearch.attachToListView(mListView, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                mFabSort.show();
            }

            @Override
            public void onScrollUp() {
                mFabSort.hide();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume because the retained fragment may now belong to a new
        // activity; the sort dialog, the search intent and the empty-list toast all use mContext.
        mContext = getActivity();

        // No list loaded yet: show the spinner and query, but if UserInfo has no location yet,
        // wait for its locating callback first so distances can be computed.
        if (friendsSource == null) {
            mSwipeLayout.setRefreshing(true);

            if (!mUserInfo.mLocationUpdated) {
                final SuperActivityToast superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.PROGRESS);
                superActivityToast.setText(getString(R.string.title_locating));
                superActivityToast.setBackground(SuperToast.Background.BLUE);
                superActivityToast.setTextColor(Color.WHITE);
                superActivityToast.setIndeterminate(true);
                superActivityToast.setProgressIndeterminate(true);
                superActivityToast.show();

                // Success and failure both dismiss the locating toast and run the tagged query, so
                // a failed fix still loads users. The work is posted with runOnUiThread so views
                // are touched on the main thread, and it is skipped if the fragment has no
                // activity by then.
                mUserInfo.mGetLocationListener = new UserInfo.OnGetLocationListener() {
                    @Override
                    public void onSucceed() {
                        final Activity ctx = getActivity();
                        if (ctx != null) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (superActivityToast != null && superActivityToast.isShowing())
                                        superActivityToast.dismiss();
                                    queryNewFriends(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                        final Activity ctx = getActivity();
                        if (ctx != null) {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (superActivityToast != null && superActivityToast.isShowing())
                                        superActivityToast.dismiss();
                                    queryNewFriends(true);
                                }
                            });
                        }
                    }
                };
            } else {
                queryNewFriends(true);
            }
        } else {
            // Rebinds the kept adapter to the newly inflated ListView, which has no adapter of its
            // own, and restores the saved scroll position.
            mListView.setAdapter(mAdapter);
            mSwipeLayout.setRefreshing(false);

            if (mScrollState != null)
                mListView.onRestoreInstanceState(mScrollState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Saved on every pause so that coming back from the profile or search screen puts the list
        // at the same spot when onResume restores it.
        mScrollState = mListView.onSaveInstanceState();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mScrollState = mListView.onSaveInstanceState();

        outState.putParcelable("ScrollState", mScrollState);

        super.onSaveInstanceState(outState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; because the instance is retained, this runs only
        // when the fragment is finished, not on each rotation.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Posted through EventBus instead of querying here, so onEvent handles it the same way as
        // any other search request, spinner included.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 111) {
                EventBus.getDefault().post(new EventBusEvent(EachEvent.SearchNewFriends, null));
            }
        }
    }

    /**
     * One-step undo record for the last disliked user: its former position and the object itself,
     * set by DislikeUser and read by UndeleteUser.
     */
    private int lastDeletedIndex = -1;
    private AVUser lastDeletedUser = null;

    // Show my little friend's profile
    private void showProfile(View v, int i) {
        Intent intent = new Intent(getActivity(), FriendProfileActivity.class);
        AVUser usr = friendsSource.get(i);

        // The chosen user is handed over through the application object, not the intent; the
        // "Index" extra carries its position in friendsSource.
        EachApplication.getInstance().setUserToShow(usr);
        intent.putExtra("Index", i);

        startActivity(intent);
    }

    /**
     * SearchNewFriends runs a tagged query with the spinner. DislikeUser removes and remembers a
     * user, and UndeleteUser puts the remembered user back.
     */
    public void onEvent(EventBusEvent event){
        if(event.messageType == EachEvent.SearchNewFriends) {
            mSwipeLayout.setRefreshing(true);

            queryNewFriends(true);
        } else if (event.messageType == EachEvent.DislikeUser) {
            // The row index arrives as text; -1 means no user to remove.
            lastDeletedIndex = Integer.valueOf(event.msgString);
            if (lastDeletedIndex != -1) {
                lastDeletedUser = friendsSource.get(lastDeletedIndex);
                friendsSource.remove(lastDeletedIndex);
                mAdapter.notifyDataSetChanged();

                if (friendsSource.isEmpty() == false) {         // Still has something left
                    // The user now at the removed index becomes the next to show, or the previous
                    // one if the last row was removed. Example: with 5 users, removing index 4
                    // leaves 4, so index 3 is shown; removing index 2 shows the user that was at 3
                    // and is now at 2.
                    int index = lastDeletedIndex;
                    if (index >= friendsSource.size())
                        index--;

                    AVUser user = friendsSource.get(index);
                    EachApplication.getInstance().setUserToShow(user);

                    EventBus.getDefault().post(new EventBusEvent(EachEvent.ShowNextUser, String.valueOf(index)));
                }
            }
        } else if (event.messageType == EachEvent.UndeleteUser) {
            // Reinserts at the remembered position, so the list order is as before the dislike,
            // and takes the user off the blacklist again.
            friendsSource.add(lastDeletedIndex, lastDeletedUser);
            mAdapter.notifyDataSetChanged();

            UserInfo.getInstance().removeFromBlackList(lastDeletedUser);
        }
    }

    /**
     * Gathers the user's own tags from five profile columns into one list, in column order,
     * through Utilities.addTagsToArray.
     */
    private List<Integer> getSelfTags(AVUser user) {
        List<Integer> tagList = new ArrayList<Integer>();

        Utilities.addTagsToArray(user, "MyStatusLifegoals", tagList);
        Utilities.addTagsToArray(user, "MyPersonality", tagList);
        Utilities.addTagsToArray(user, "MyAppearanceBodyShape", tagList);
        Utilities.addTagsToArray(user, "MyHobbiesTalents", tagList);
        Utilities.addTagsToArray(user, "MyProfession", tagList);

        return tagList;
    }

    /**
     * Same as getSelfTags, but over the five columns that describe the wanted partner.
     */
    private List<Integer> getTargetTags(AVUser user) {

        List<Integer> tagList = new ArrayList<Integer>();

        Utilities.addTagsToArray(user, "HisStatusLifegoals", tagList);
        Utilities.addTagsToArray(user, "HisPersonality", tagList);
        Utilities.addTagsToArray(user, "HisAppearanceBodyShape", tagList);
        Utilities.addTagsToArray(user, "HisHobbiesTalents", tagList);
        Utilities.addTagsToArray(user, "HisProfession", tagList);

        return tagList;
    }

    /**
     * Runs one user query and shows its result. With useTagFilter true the wanted-tag constraints
     * are added; if that yields fewer than 20 usable users it retries once with false, and that
     * second result is shown whatever its size.
     */
    private void queryNewFriends(final boolean useTagFilter) {
        if (mQuerying == true)
            return;
        else
            mQuerying = true;

        // Both buttons stay hidden during the search. Each path that ends the query shows them
        // again, except the retry path, which leaves that to the retry.
        mFabSearch.setVisibility(View.INVISIBLE);
        mFabSort.setVisibility(View.INVISIBLE);

        final SuperActivityToast superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.PROGRESS);
        String searchLine;

        // One of four search messages is chosen at random, and any other value falls back to the
        // generic querying text. The chosen line is repeated in the result toast.
        switch (Utilities.getRandomNumber(1, 4)) {
            case 1:
                searchLine = getString(R.string.message_search1);
                break;
            case 2:
                searchLine = getString(R.string.message_search2);
                break;
            case 3:
                searchLine = getString(R.string.message_search3);
                break;
            case 4:
                searchLine = getString(R.string.message_search4);
                break;
            default:
                searchLine = getString(R.string.title_querying);
                break;
        }

        superActivityToast.setText(searchLine);
        superActivityToast.setBackground(SuperToast.Background.GREEN);
        superActivityToast.setTextColor(Color.WHITE);
        superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
        superActivityToast.setIndeterminate(true);
        superActivityToast.setProgressIndeterminate(true);
        superActivityToast.show();

        final String finalSearchLine = searchLine;

        AVQuery<AVUser> allQuery = AVUser.getQuery();

        // A cached answer is used when one exists, otherwise the server is asked; with
        // setMaxCacheAge, quick repeated refreshes can reuse the last result.
        allQuery.setPolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        allQuery.setMaxCacheAge(120L);

        // At most 1000 users are fetched per query; any beyond that are never scored or shown.
        allQuery.setLimit(1000);

        // Query myself
        allQuery.whereEqualTo("MySexualOrientation", mUserInfo.sexualOrientation.getValue());

        // Both widens the match to the Male and Female values; otherwise the candidate's
        // MyPsychologicalGender must equal the single target value.
        if (mUserInfo.targetGender == UserInfo.Gender.Both) {
            List<Integer> genderList = new ArrayList<Integer>();
            genderList.add(Integer.valueOf(UserInfo.Gender.Male.getValue()));
            genderList.add(Integer.valueOf(UserInfo.Gender.Female.getValue()));

            allQuery.whereContainedIn("MyPsychologicalGender", genderList);
        } else {
            allQuery.whereEqualTo("MyPsychologicalGender", mUserInfo.targetGender.getValue());
        }

        if (useTagFilter) {
            // Query his info
            int typeCount = mUserInfo.hisInfo.size();

            // For each wanted-tag category, the keys marked true are collected. Only categories 0
            // to 3 map to a column; a category with no true key, or any index from 4 up, adds no
            // constraint. Example: category 1 with key 7 true and key 9 false adds
            // whereContainedIn("MyPersonality", [7]).
            for (int i = 0; i < typeCount; i++) {
                SparseBooleanArray category = mUserInfo.hisInfo.get(i);

                List<Integer> storeTagArray = null;

                for (int j = 0; j < category.size(); j++) {
                    int key = category.keyAt(j);
                    boolean selected = category.get(key);

                    if (selected == true) {
                        if (storeTagArray == null)
                            storeTagArray = new ArrayList<Integer>();

                        storeTagArray.add(Integer.valueOf(key));
                    }
                }

                if (storeTagArray != null) {
                    // Column of the other user's own tags to match against
                    String columnName = null;

                    switch (i) {
                        case 0:
                            columnName = "MyStatusLifegoals";
                            break;
                        case 1:
                            columnName = "MyPersonality";
                            break;
                        case 2:
                            columnName = "MyAppearanceBodyShape";
                            break;
                        case 3:
                            columnName = "MyHobbiesTalents";
                            break;
                    }

                    if (columnName != null)
                        allQuery.whereContainedIn(columnName, storeTagArray);
                }
            }
        }

        // My gender tags (looked up only, not applied to the query)
        for (SparseBooleanArray category : mUserInfo.myInfo) {
            if (category.keyAt(0) / 100 == 4) {
                if (category.indexOfKey(430) >= 0) {
                    category.get(430);
                }
                if (category.indexOfKey(431) >= 0) {
                    category.get(431);
                }
                break;
            }
        }

        final AVUser currentUser = AVUser.getCurrentUser();
        final List<AVUser> blackList = UserInfo.getInstance().myBlackList;

        // A null or empty blacklist turns the per-user check off, so the loop below never calls
        // contains on null.
        final boolean checkBlackList = (blackList != null ? !blackList.isEmpty() : false);

        allQuery.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> avObjects, AVException avException) {

                // A result that arrives after the screen was left is dropped: the strings and
                // toasts below need the fragment's activity.
                if (getActivity() == null) {
                    mQuerying = false;
                    return;
                }

                if (avException == null) {
                    // The list is cleared and refilled in place, never replaced, and only on
                    // success, so a failed query keeps what is shown. After the adapter is built,
                    // refreshes only call notifyDataSetChanged on it.
                    if (friendsSource == null)
                        friendsSource = new ArrayList<AVUser>();
                    else
                        friendsSource.clear();

                    // Calculate the similarity
                    for (AVUser user : avObjects) {

                        // Exclude blacklist
                        if (checkBlackList && blackList.contains(user))
                            continue;

                        // Exclude myself
                        if (currentUser.getUsername().compareTo(user.getUsername()) == 0)
                            continue;

                        int himToMe = (int) Utilities.calcSimilarityHimToMe(currentUser, user);
                        int meToHim = (int) Utilities.calcSimilarityMeToHim(currentUser, user);

                        user.put("HimToMe", himToMe);
                        user.put("MeToHim", meToHim);

                        friendsSource.add(user);
                    }

                    // Example: a tagged query that leaves 12 users is too few, so the list,
                    // already refilled with those 12, is queried again without tags. An untagged
                    // result of 12 is shown as it is, with a toast only when the list is empty.
                    if (friendsSource.size() < 20) {
                        if (useTagFilter == true) {
                            // The shown list changed, so its adapter is told before the retry.
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                            // Cleared first so the guard at the top of queryNewFriends lets the
                            // retry run; the retry's own result clears it again.
                            mQuerying = false;
                            queryNewFriends(false);
                            return;
                        } else {
                            SuperActivityToast.cancelAllSuperActivityToasts();
                            mSwipeLayout.setRefreshing(false);
                            mFabSearch.setVisibility(View.VISIBLE);
                            mFabSort.setVisibility(View.VISIBLE);

                            // Sorting happens before the adapter is created or notified, so the
                            // first display is already in the stored order.
                            sortNewFriends(mSortType);

                            if (mAdapter == null) {
                                mAdapter = new NewFriendsAdapter(getActivity(), R.layout.row_friend, friendsSource, mSortType);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }

                            if (friendsSource.isEmpty())
                                Toast.makeText(mContext, R.string.message_no_friend, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SuperActivityToast.cancelAllSuperActivityToasts();
                        mSwipeLayout.setRefreshing(false);
                        mFabSearch.setVisibility(View.VISIBLE);
                        mFabSort.setVisibility(View.VISIBLE);

                        sortNewFriends(mSortType);

                        if (mAdapter == null) {
                            mAdapter = new NewFriendsAdapter(getActivity(), R.layout.row_friend, friendsSource, mSortType);
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                        // The count is formatted into message_new_friends, then the search line
                        // chosen at the start is appended on a new line in quotes.
                        String st = getString(R.string.message_new_friends);
                        StringBuilder sb = new StringBuilder(String.format(st, friendsSource.size()));
                        sb.append("\n\"");
                        sb.append(finalSearchLine);
                        sb.append("\"");

                        SuperActivityToast resultToast = new SuperActivityToast(getActivity());
                        resultToast.setText(sb);
                        resultToast.setDuration(SuperToast.Duration.LONG);
                        resultToast.setBackground(SuperToast.Background.GREEN);
                        resultToast.setTouchToDismiss(true);
                        resultToast.setAnimations(SuperToast.Animations.FLYIN);
                        resultToast.setTextSize(SuperToast.TextSize.LARGE);

                        resultToast.show();
                    }
                } else {

                    // On error the list and adapter are left untouched; only the progress UI is
                    // reset, and the error text is shown through the application context while the
                    // fragment is still added.
                    SuperActivityToast.cancelAllSuperActivityToasts();
                    mSwipeLayout.setRefreshing(false);
                    mFabSearch.setVisibility(View.VISIBLE);
                    mFabSort.setVisibility(View.VISIBLE);

                    if (isAdded()) {
                        SuperToast.create(EachApplication.getInstance(), getString(R.string.error_find_friends) + avException.getLocalizedMessage(),
                                SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
                    }
                }

                // Reached by every path except the retry, errors included, so the next refresh can
                // start.
                mQuerying = false;
            }
        });
    }

    /**
     * Sorts friendsSource in place; a null or empty list is skipped, and any orderType other than
     * 0, 1 or 2 leaves the list unchanged. Collections.sort is stable, so users with equal keys
     * keep their query order.
     */
    private void sortNewFriends(int orderType) {
        switch (orderType) {
            // 0 puts the highest HimToMe first. Example: scores 40, 90 and 70 become 90, 70, 40.
            case 0:
                if (friendsSource != null && !friendsSource.isEmpty()) {
                    Collections.sort(friendsSource, new Comparator<AVUser>() {
                        @Override
                        public int compare(AVUser lhs, AVUser rhs) {
                            int r1 = lhs.getInt("HimToMe");
                            int r2 = rhs.getInt("HimToMe");

                            if (r1 == r2)
                                return 0;

                            return (r2 > r1 ? 1 : -1);
                        }
                    });
                }
                break;
            // 1 puts the lowest HimToMe first, the reverse of case 0.
            case 1:
                if (friendsSource != null && !friendsSource.isEmpty()) {
                    Collections.sort(friendsSource, new Comparator<AVUser>() {
                        @Override
                        public int compare(AVUser lhs, AVUser rhs) {
                            int r1 = lhs.getInt("HimToMe");
                            int r2 = rhs.getInt("HimToMe");

                            if (r1 == r2)
                                return 0;

                            return (r1 > r2 ? 1 : -1);
                        }
                    });
                }
                break;
            case 2:
                // Ascending by distance from mUserInfo.myLocation. A user with no "Location" point
                // counts as 0 km and sorts first. Distances within 0.00001 km of each other count
                // as equal.
                if (friendsSource != null && !friendsSource.isEmpty()) {
                    Collections.sort(friendsSource, new Comparator<AVUser>() {
                        @Override
                        public int compare(AVUser lhs, AVUser rhs) {

                            double d1 = 0.0;
                            double d2 = 0.0;

                            // Each comparison recomputes both distances from the users' Location
                            // points.
                            AVGeoPoint point = lhs.getAVGeoPoint("Location");
                            if (point != null) {
                                d1 = point.distanceInKilometersTo(mUserInfo.myLocation);
                            }

                            point = rhs.getAVGeoPoint("Location");
                            if (point != null) {
                                d2 = point.distanceInKilometersTo(mUserInfo.myLocation);
                            }

                            if (Math.abs(d1 - d2) < 0.00001)
                                return 0;
                            else {
                                return (d1 > d2 ? 1 : -1);
                            }
                        }
                    });
                }
                break;
        }
    }

}
