/*
 * Shows the current user's image gallery as a fixed-width three-column grid and lets the user add
 * or delete images. onResume fills mImageData from the user's "ImageGallery" list, keyed by file
 * URL, and oneFileDownloaded builds the adapter once every entry has been counted. Tapping an
 * image opens a full-screen viewer, and tapping past the last image opens a picker. The picker
 * result goes through onActivityResult to onNewImage, which uploads the file and appends it to the
 * user record and the adapter. The delete menu item switches the adapter into selection mode, and
 * the delete button removes the selected files from the server, the user record, the map and the
 * adapter.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ImageGalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ImageGalleryFragment extends Fragment {
    /**
     * Request code for the image picker started from the grid's item click; onActivityResult acts
     * only on this code.
     */
    private static final int PICK_FROM_FILE = 3;

    private static final int NUM_OF_COLUMNS = 3; // Number of columns
    private static final int GRID_PADDING = 4; // in dp

    private Context mContext;
    private GridView mGridView;
    private LinearLayout mButtonsContainer;
    private Button mCancelButton;
    private Button mDeleteButton;
    private ImageGalleryAdapter mAdapter;
    private ProgressBar mProgressBar;
    private Menu mMenu;

    /**
     * Maps each image's key to its AVFile. Keys are server URLs for loaded files and file URIs for
     * files added here. Insertion order matters: the adapter is built from keySet and the
     * full-screen viewer receives the same keys as a list, so a grid position indexes both the
     * same way.
     */
    private Map<String, AVFile> mImageData = new LinkedHashMap<>();
    private int mColumnWidth;

    /**
     * Completion counter pair for downloadImages: fileToDownload is the expected number of
     * oneFileDownloaded calls and fileDownloaded the calls made so far. The grid is built when
     * they match.
     */
    private int fileToDownload = 0;
    private int fileDownloaded = 0;

    private int fileToDelete = 0;
    private int fileDeleted = 0;

    private boolean mDeleteMode = false;
    /**
     * The user is read once, when the fragment object is created; all gallery reads and writes in
     * this class go through this reference.
     */
    private AVUser mUser = AVUser.getCurrentUser();

    public static ImageGalleryFragment newInstance() {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        return fragment;
    }

    public ImageGalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        mGridView = (GridView)rootView.findViewById(R.id.gridView);
        mButtonsContainer = (LinearLayout)rootView.findViewById(R.id.buttonsContainer);
        mCancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        mDeleteButton = (Button)rootView.findViewById(R.id.deleteButton);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);

        // Cancel leaves selection mode without deleting: it hides the buttons and restores the
        // normal menu. mMenu is set in onCreateOptionsMenu, so the menu must exist before this is
        // clicked.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsContainer.setVisibility(View.INVISIBLE);
                mDeleteMode = false;
                if (mAdapter != null) {
                    mAdapter.setSelectable(false);
                }
                mMenu.findItem(R.id.action_delete).setVisible(true);
                mMenu.findItem(R.id.action_select_all).setVisible(false);
            }
        });

        // Delete first resets the UI exactly like cancel, then edits the user's gallery list.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsContainer.setVisibility(View.INVISIBLE);
                mDeleteMode = false;
                if (mAdapter != null) {
                    mAdapter.setSelectable(false);
                }
                mMenu.findItem(R.id.action_delete).setVisible(true);
                mMenu.findItem(R.id.action_select_all).setVisible(false);

                // remove user's image gallery files
                JSONArray jsonArray = mUser.getJSONArray("ImageGallery");
                // Every non-null entry of the stored array is collected, so the whole list can be
                // removed and the survivors written back afterwards.
                List<AVFile> avFileList = new LinkedList<>();
                if (jsonArray != null) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            AVFile avFile = (AVFile)jsonArray.get(i);
                            if (avFile != null) {
                                avFileList.add(avFile);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Clearing the field before re-adding the remaining files leaves the user record
                // with only the unselected entries once addAllUnique runs.
                mUser.removeAll("ImageGallery", avFileList);

                // get image gallery files to delete and delete them on the server
                ArrayList<String> filePaths = mAdapter.getDeleteFile();
                fileToDelete = filePaths.size();
                for (String path : filePaths) {
                    // A selected path missing from mImageData is skipped. A found file is deleted
                    // on the server in the background and removed from the surviving list, the map
                    // and the adapter, so all four stay consistent.
                    AVFile avFile = mImageData.get(path);
                    if (avFile != null) {
                        avFile.deleteEventually();
                        avFileList.remove(avFile);
                        mImageData.remove(path);
                        mAdapter.deleteFile(path);
                    }
                }

                // put the remaining files back and save the user
                mUser.addAllUnique("ImageGallery", avFileList);
                // The user save is not awaited; the grid is refreshed immediately below whatever
                // its outcome.
                mUser.saveEventually();

                // finally refresh the gridview
                mAdapter.notifyDataSetChanged();

            }
        });


        // The context is set before InitilizeGridLayout, which uses it to read the screen width.
        mContext = getActivity();

        InitilizeGridLayout();

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty map means nothing has been loaded yet, so the list is read from the user.
        // Otherwise the grid is rebuilt from the keys already held, which keeps images added or
        // deleted in this fragment.
        if (mImageData.isEmpty()) {
            downloadImages();
        } else {
            mAdapter = new ImageGalleryAdapter(mContext, mImageData.keySet(), mColumnWidth);
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks do nothing; for a successful pick the returned data is assumed non-null.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_FILE:
                    String filePath = null;
                    Uri uri = data.getData();
                    String scheme = uri.getScheme();
                    // Picker results come as file URIs or content URIs. For content URIs the path
                    // is read from the media store DATA column of the first row. Any other scheme
                    // leaves filePath null.
                    if (scheme.equals("file")) {
                        filePath = uri.getPath();
                    } else if (scheme.equals("content")) {
                        String[] proj = {MediaColumns.DATA};
                        Cursor cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null && cursor.getCount() != 0) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                            cursor.moveToFirst();
                            filePath = cursor.getString(columnIndex);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    String fileName = null;
                    if (!TextUtils.isEmpty(filePath)) {
                        // The file name is the text after the last slash, so "/sdcard/DCIM/a.jpg"
                        // gives "a.jpg". A path with no slash gives -1 + 1 = 0, so the whole path
                        // is used.
                        int i = filePath.lastIndexOf("/");
                        fileName = filePath.substring(i + 1);
                        // A pick with no resolvable path adds nothing.
                        onNewImage(filePath, fileName);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so the click handlers can toggle the delete and select-all items later.
        // The shared menu resource also has save and search items, which this screen does not use.
        mMenu = menu;
        inflater.inflate(R.menu.menu_public_holder, menu);
        menu.removeItem(R.id.action_save);
        menu.removeItem(R.id.action_search);

        // initially disable the action select_all
        menu.findItem(R.id.action_select_all).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Entering selection mode swaps the delete item for select-all and shows the cancel and
        // delete buttons. If the adapter is not built yet, only the menu and the buttons change.
        if (id == R.id.action_delete) {
            mDeleteMode = true;
            mMenu.findItem(R.id.action_delete).setVisible(false);
            mMenu.findItem(R.id.action_select_all).setVisible(true);
            if (mAdapter != null) {
                mAdapter.setSelectable(true);
            }

            mButtonsContainer.setVisibility(View.VISIBLE);
            return true;
        }
        if (id == R.id.action_select_all) {
            // Select-all toggles. When not everything is selected, it selects all and the title
            // becomes "deselect all"; otherwise it clears the selection. Without an adapter,
            // allSelect stays false and only the title is reset.
            boolean allSelect = false;
            if (mAdapter != null) {
                if (!mAdapter.isAllSelected()) {
                    allSelect = true;
                } else {
                    allSelect = false;
                }
                mAdapter.selectAll(allSelect);
            }
            if (allSelect) {
                mMenu.findItem(R.id.action_select_all).setTitle(R.string.action_deselect_all);
            } else {
                mMenu.findItem(R.id.action_select_all).setTitle(R.string.action_select_all);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Called once per gallery entry. Only the call that makes fileDownloaded equal fileToDownload
     * swaps the progress bar for the grid and installs the adapter and click listener. For three
     * entries, the third call does the setup.
     */
    private void oneFileDownloaded() {
        fileDownloaded++;
        if (fileDownloaded == fileToDownload) {
            mProgressBar.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);

            mAdapter = new ImageGalleryAdapter(mContext, mImageData.keySet(), mColumnWidth);
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions below the image count open the viewer with the position and the
                    // ordered key list. Any later position, for example position 3 with three
                    // images, launches the image picker instead.
                    if (position < mImageData.size()) {
                        Intent i = new Intent(mContext,
                                FullScreenViewActivity.class);
                        i.putExtra("position", position);
                        i.putStringArrayListExtra("FileUrls", new ArrayList<>(mImageData.keySet()));
                        startActivity(i);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.title_select_action)),
                                PICK_FROM_FILE);
                    }

                }
            });
        }
    }

    private void downloadImages() {
        // The counters are reset so a repeated load starts its completion count from zero.
        fileToDownload = 0;
        fileDownloaded = 0;

        // the runnable is run directly on the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cacheDirPath = Utilities.getCacheDir(mContext) + "/";
                List<AVFile> imageArray = mUser.getList("ImageGallery");
                // Each entry counts toward completion, including a null one or one that fails the
                // cast; otherwise the totals would never match and the grid would not appear.
                // Entries are keyed by their URL, so files with the same URL collapse into one
                // grid cell.
                if (imageArray != null && imageArray.size() != 0) {
                    int size = imageArray.size();
                    fileToDownload = size;
                    for (int j = 0; j < size; j++) {
                        try {
                            AVFile avFile = imageArray.get(j);
                            if (avFile != null) {
                                mImageData.put(avFile.getUrl(), avFile);
                                oneFileDownloaded();
                            } else {
                                oneFileDownloaded();
                            }
                        } catch (ClassCastException ex) {
                            ex.printStackTrace();
                            oneFileDownloaded();
                        }
                    }
                } else {
                    // no images found in the user's image gallery
                    fileToDownload = 1;
                    // Setting the target to 1 and making one call still runs the grid setup,
                    // leaving an empty map and an adapter with no images.
                    oneFileDownloaded();
                }
            }
        }).run();

    }

    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                GRID_PADDING, r.getDisplayMetrics());

        // The padding covers NUM_OF_COLUMNS + 1 horizontal gaps: left and right padding plus the
        // spacings between the columns. Example: at density 2, padding is 8px; a 1080px screen
        // gives (1080 - 32) / 3 = 349px per column.
        mColumnWidth = (int) ((Utilities.getScreenWidth(mContext) - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        // NO_STRETCH keeps the columns at mColumnWidth. Using the same padding for the grid edges
        // and the spacings is what the NUM_OF_COLUMNS + 1 gap count above assumes.
        mGridView.setNumColumns(NUM_OF_COLUMNS);
        mGridView.setColumnWidth(mColumnWidth);
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        mGridView.setHorizontalSpacing((int) padding);
        mGridView.setVerticalSpacing((int) padding);


    }

    /**
     * The upload runs as two chained background saves: first the file, then the user record with
     * the file appended. The progress toast is shown first and cancelled in whichever callback
     * ends the chain. Each failure, including the IOException from building the AVFile, shows its
     * message as a long toast.
     */
    private void onNewImage(final String imagePath, String fileName) {
        try {
            final AVFile imageFile = AVFile.withAbsoluteLocalPath(fileName, imagePath);
            final SuperActivityToast superActivityToast = new SuperActivityToast(getActivity(),
                    SuperToast.Type.PROGRESS);
            superActivityToast.setText(getString(R.string.title_saving));
            superActivityToast.setIndeterminate(true);
            superActivityToast.setProgressIndeterminate(true);
            superActivityToast.setBackground(SuperToast.Background.BLUE);
            superActivityToast.setAnimations(SuperToast.Animations.FLYIN);
            superActivityToast.setTextSize(15);
            superActivityToast.setTextColor(Color.WHITE);
            superActivityToast.show();
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // addUnique keeps the same file from being listed twice in the user's
                        // gallery field.
                        mUser.addUnique("ImageGallery", imageFile);
                        mUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                SuperActivityToast.cancelAllSuperActivityToasts();
                                if (e == null) {
                                    // After success, the image is keyed by its local file URI
                                    // rather than the server URL. It is added to the map and the
                                    // adapter so it shows without reloading, which requires
                                    // mAdapter to exist by then.
                                    String uriStr = Uri.fromFile(new File(imagePath)).toString();
                                    mImageData.put(uriStr, imageFile);
                                    mAdapter.addImage(uriStr);
                                } else {
                                    SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
                                }
                            }
                        });
                    } else {
                        SuperActivityToast.cancelAllSuperActivityToasts();
                        SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
                    }
                }
            });
        } catch (IOException e) {
            SuperToast.create(EachApplication.getInstance(), e.getLocalizedMessage(), SuperToast.Duration.LONG, Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
        }
    }
}
