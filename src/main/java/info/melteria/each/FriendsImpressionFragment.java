/*
 * Lets the user read or edit a short text introduction, prefilled from the fragment arguments,
 * with a live counter of characters left out of 70. In modify mode an options menu offers save,
 * which stores the editor text in the current user's "TextIntroduction" field in the background
 * and closes the activity on success. A global layout listener guesses when the soft keyboard is
 * open and scrolls to the bottom so the editor stays visible. getText lets the host read the
 * current text.
 */
package info.melteria.each;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

public class FriendsImpressionFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_IMPRESSION = "FriendsImpression";
    private static final String ARG_MODIFY_MODE = "ModifyMode";

    private String friendsImpression;
    /**
     * True while the keyboard is judged open and false otherwise; nothing in this class reads it.
     */
    private boolean softKeyOpened = false;
    private ScrollView scrollView;
    private EditText editText;
    private TextView textViewLeft;
    /**
     * Set only from the arguments; decides whether the save menu is shown.
     */
    private boolean mModifyMode = false;

    public static FriendsImpressionFragment newInstance(String impression, boolean modifyMode) {
        FriendsImpressionFragment fragment = new FriendsImpressionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMPRESSION, impression);
        args.putBoolean(ARG_MODIFY_MODE, modifyMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without arguments keeps a null impression and stays out of modify mode.
        if (getArguments() != null) {
            friendsImpression = getArguments().getString(ARG_IMPRESSION);
            mModifyMode = getArguments().getBoolean(ARG_MODIFY_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_friends_impression, container, false);
        textViewLeft = (TextView) rootView.findViewById(R.id.textViewLeft);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        editText = (EditText) rootView.findViewById(R.id.editText);
        // The counter is filled here only for prefilled text; with no impression it shows whatever
        // the layout holds until the first edit.
        if (!TextUtils.isEmpty(friendsImpression)) {
            editText.setText(friendsImpression);
            setLeftCharacterCount();
        }

        editText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setLeftCharacterCount();
            }
        });

        // Without this call onCreateOptionsMenu is never invoked, so a read-only view has no save
        // action.
        if (mModifyMode) {
            setHasOptionsMenu(true);
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {                            //ON SOFT KEYBOARD POPUP
                // Window height minus this view's height, e.g. a 1920 px window around a view
                // shrunk to 1100 px gives 820, which counts as keyboard open.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // A difference above 100 px while the text has focus is treated as the keyboard
                // being open; smaller gaps are ignored.
                if (heightDiff > 100 && editText.hasFocus()) {
                    // Scroll to down
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                    softKeyOpened = true;
                } else {
                    if (softKeyOpened) {
                        softKeyOpened = false;
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Shows 70 minus the current length, e.g. 25 typed characters give "45/70"; afterTextChanged
     * calls this on every edit.
     */
    private void setLeftCharacterCount() {

        StringBuilder textLeft = new StringBuilder();
        textLeft.append(70 - editText.length());
        textLeft.append("/70");
        textViewLeft.setText(textLeft);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the shared menu and strips select-all, delete and search, leaving save and any
        // other items the menu file holds.
        inflater.inflate(R.menu.menu_public_holder, menu);
        menu.removeItem(R.id.action_select_all);
        menu.removeItem(R.id.action_delete);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            // Saves what is in the editor now, not the impression passed in.
            saveImpression(getText());
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void saveImpression(String impression) {
        AVUser user = AVUser.getCurrentUser();
        // Expects a logged-in user; the field is changed on the local user object before the save
        // result is known.
        user.put("TextIntroduction", impression);
        // The indeterminate dialog stays up until the save callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.title_saving), getString(R.string.title_please_wait), true);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                progressDialog.dismiss();
                // Leaves the screen once saved; a failure shows its message and keeps the text
                // for another try.
                if (e != null) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Valid only after onCreateView has set editText.
     */
    public String getText() {
        return editText.getText().toString();
    }
}
