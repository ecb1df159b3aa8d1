package info.melteria.each;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;

import de.greenrobot.event.EventBus;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InfoTagsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class InfoTagsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_MYINFO_MODE = "MyInfoMode";
    private static final String ARG_MODIFY_MODE = "ModifyMode";
    private static final String ARG_SEARCH_MODE = "SearchMode";

    private Context mContext;
    private Menu mMenu;
    private ListView mTagsListView;

    /**
     * Stays true when no arguments were supplied.
     */
    public boolean mMyInfoMode = true; // show current user's own info or other info
    private boolean mModifyMode = false; // change modify menu UI
    private boolean mSearchMode = false; // search instead of save

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.

     * @return A new instance of fragment InfoTagsFragment.
     */
    public static InfoTagsFragment newInstance(boolean myInfoMode, boolean modifyMode, boolean searchMode) {
        InfoTagsFragment fragment = new InfoTagsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MYINFO_MODE, myInfoMode);
        args.putBoolean(ARG_MODIFY_MODE, modifyMode);
        args.putBoolean(ARG_SEARCH_MODE, searchMode);
        fragment.setArguments(args);
        return fragment;
    }


    public InfoTagsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stand: own info, not modifying, not searching.
        if (getArguments() != null) {
            mMyInfoMode = getArguments().getBoolean(ARG_MYINFO_MODE);
            mModifyMode = getArguments().getBoolean(ARG_MODIFY_MODE);
            mSearchMode = getArguments().getBoolean(ARG_SEARCH_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_tags, container, false);
        mTagsListView = (ListView)rootView.findViewById(R.id.infoTagsList);

        // The options menu appears only in modify mode.
        if (mModifyMode) {
            setHasOptionsMenu(true);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here rather than in onCreateView. Any createAdapter call before the first resume
        // does nothing.
        mContext = getActivity();

        createAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.menu_public_holder, menu);
        menu.removeItem(R.id.action_select_all);
        menu.removeItem(R.id.action_delete);
        // Search mode keeps search and drops save; otherwise save is kept and search dropped.
        if (!mSearchMode) {
            menu.removeItem(R.id.action_search);
        } else {
            menu.removeItem(R.id.action_save);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveUserData();
            return true;
        } else if (id == R.id.action_search) {
            saveUserData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the adapter once and afterwards only refreshes it. If the tag list is null or empty,
     * no adapter is set and the next call tries again.
     */
    public void createAdapter() {
        if (mContext == null) {
            return;
        }

        if (mTagsListView.getAdapter() == null) {
            TagListAdapter adapter;
            if (mMyInfoMode) {
                if (UserInfo.getInstance().myTags != null && !UserInfo.getInstance().myTags.isEmpty()) {
                    adapter = new TagListAdapter(mContext, UserInfo.getInstance().myInfo);
                    adapter.setMyInfoMode(mMyInfoMode);
                    mTagsListView.setAdapter(adapter);
                }
            } else {
                if (UserInfo.getInstance().targetTags != null && !UserInfo.getInstance().targetTags.isEmpty()) {
                    adapter = new TagListAdapter(mContext, UserInfo.getInstance().hisInfo);
                    adapter.setMyInfoMode(mMyInfoMode);
                    mTagsListView.setAdapter(adapter);
                }
            }
        } else {
            // Safe to cast because the adapter is only ever set in this method.
            TagListAdapter adapter = (TagListAdapter)mTagsListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    private void saveUserData() {
        AVUser user = AVUser.getCurrentUser();
        // Nothing is saved and no navigation happens unless the getter returns true.
        if (mMyInfoMode ? UserInfo.getInstance().getMyInfoObject(user, mContext) :
                UserInfo.getInstance().getHisInfoObject(user, mContext)) {
            user.saveEventually(); // save user data in background
            if (mSearchMode) {
                // Search mode stays on this screen and posts a change event with no payload.
                EventBus.getDefault().post(new EventBusEvent(EachEvent.HisInfoChanged, null));
            } else {
                // go back to previous view
                getActivity().finish();
            }
        }
    }

}
