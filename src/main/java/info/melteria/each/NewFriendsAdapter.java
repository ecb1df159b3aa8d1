/*
 * Binds a list of AVUser records to recycled list rows. Each row shows the name, age and first
 * profession tag, the distance from the current user's location, a "HimToMe" percentage, rating
 * stars for the top three rows, an online status icon, and a profile image loaded with Picasso. It
 * also shows either the user's text introduction or a tag summary built on a background thread.
 * The profile image size lives in static fields shared by every instance and is measured once from
 * a laid-out image view. addOneTag feeds both the subtitle and the tag summary, reading tag names
 * from UserInfo.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NewFriendsAdapter extends ArrayAdapter<AVUser> {
    private final Activity context;
    private final List<AVUser> friends;
    /**
     * Zero means not yet measured; the first measured width is used for both sizes, so images are
     * loaded square.
     */
    private static int profileImageWidth = 0;
    private static int profileImageHeight = 0;
    /**
     * Zero turns on the top-three rating stars; any other value hides the rating bar.
     */
    private int sortMode = 0;

    public NewFriendsAdapter(Context context, int resource, List<AVUser> objects, int mode) {
        super(context, resource, objects);

        // The cast requires an Activity, because getView needs its layout inflater; any other
        // Context throws ClassCastException here.
        this.context = (Activity) context;
        // Keeps a reference to the constructor's list, which getData and getView index by
        // position.
        this.friends = objects;
        sortMode = mode;
    }

    public void setSortMode(int mode) {
        // Affects only rows bound after this call; nothing here redraws rows already on screen.
        sortMode = mode;
    }

    public AVUser getData(int position) {
        return friends.get(position);
    }

    /**
     * Holds a row's child views so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    static class ViewHolder {
        public TextView percentageText;
        public TextView textViewDistance;
        public TextView textViewTags;
        public TextView textViewMatch;
        public RatingBar mRatingBar;
        public TextView textViewName;
        public TextView textViewSubtitle;
        public ImageView mStatusImageView;
        public ImageView mBackgroundImageView;
        public CircularImageView mProfileImageView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        // A null view means there is no row to recycle, so one is inflated and its holder
        // attached; a recycled row already carries its holder.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_friend, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.percentageText = (TextView) rowView.findViewById(R.id.textViewPercent);
            viewHolder.textViewDistance = (TextView) rowView.findViewById(R.id.textViewDistance);
            viewHolder.textViewName = (TextView) rowView.findViewById(R.id.textViewName);
            viewHolder.textViewSubtitle = (TextView) rowView.findViewById(R.id.textViewSubtitle);
            viewHolder.textViewTags = (TextView) rowView.findViewById(R.id.tagsLabel);
            viewHolder.textViewMatch = (TextView) rowView.findViewById(R.id.textViewMatch);
            viewHolder.mStatusImageView = (ImageView) rowView.findViewById(R.id.imageViewStatus);
            viewHolder.mBackgroundImageView = (ImageView) rowView.findViewById(R.id.imageViewIntro);
            viewHolder.mProfileImageView = (CircularImageView) rowView.findViewById(R.id.imageViewProfile);
            viewHolder.mRatingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
            rowView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        final int index  = position;
        final AVUser user = friends.get(index);

        viewHolder.textViewName.setText(user.getUsername());

        StringBuilder subTitle = new StringBuilder();
        int age = user.getInt("Age");
        // A non-positive age adds nothing; an age of 28 gives "28", the years-old string and a
        // comma, followed by the lowest profession tag name.
        if (age > 0) {
            subTitle.append(String.valueOf(age));
            subTitle.append(context.getString(R.string.title_years_old));
            subTitle.append(",");
        }
        // False, so no comma trails the profession name.
        addOneTag(user.getJSONArray("MyProfession"), subTitle, false);
        viewHolder.textViewSubtitle.setText(subTitle.toString());

        AVGeoPoint point = user.getAVGeoPoint("Location");
        // Points within 0.0001 degrees of zero on both axes count as no location, and the distance
        // is left blank.
        if (point != null && (Math.abs(point.getLatitude()) > 0.0001 || Math.abs(point.getLongitude()) > 0.0001)) {
            double distance = point.distanceInKilometersTo(UserInfo.getInstance().myLocation);
            StringBuilder distString = new StringBuilder();
            // Values are truncated, not rounded: 2.7 km shows "2" plus the km string, and 0.35 km
            // shows "350" plus the metre string.
            if (distance >= 1.0) {
                distString.append(String.valueOf((int) distance));
                distString.append(context.getString(R.string.title_km));
            } else {
                distString.append(String.valueOf((int) (1000 * distance)));
                distString.append(context.getString(R.string.title_m));
            }
            viewHolder.textViewDistance.setText(distString.toString());
        } else {
            viewHolder.textViewDistance.setText("");
        }

        int himToMe = user.getInt("HimToMe");
        viewHolder.percentageText.setText(String.valueOf(himToMe)+"%");
        // In sort mode 0 the top three rows get 3, 2 and 1 stars
        if (sortMode == 0) {
            viewHolder.mRatingBar.setVisibility(View.VISIBLE);
            switch (index) {
                case 0:
                    viewHolder.mRatingBar.setRating(3);
                    break;
                case 1:
                    viewHolder.mRatingBar.setRating(2);
                    break;
                case 2:
                    viewHolder.mRatingBar.setRating(1);
                    break;
                default:
                    viewHolder.mRatingBar.setVisibility(View.GONE);
                    break;
            }
        } else {
            viewHolder.mRatingBar.setVisibility(View.GONE);
        }

        // Resetting to the default avatar first keeps a recycled row from showing the previous
        // user's picture while the new image loads.
        viewHolder.mProfileImageView.setImageResource(R.drawable.default_avatar);
        if (profileImageHeight > 0 && profileImageWidth > 0) {
            // The one-based row number only chooses the bundled avatar when the user has no image
            // file.
            setProfileImage(user, index + 1, viewHolder.mProfileImageView);
        } else {
            // The image size is not known until the view has been laid out
            viewHolder.mProfileImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The sizes are static, so once they are set, later rows in any
                            // adapter instance load directly and skip this listener.
                            profileImageWidth = viewHolder.mProfileImageView.getWidth();
                            profileImageHeight = profileImageWidth;
                            setProfileImage(user, index+1, viewHolder.mProfileImageView);
                            // Removing the listener makes it fire only once for this image view.
                            viewHolder.mProfileImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
        }

        // The row's current user, so a tag task finishing after the row was reused leaves it alone.
        viewHolder.textViewTags.setTag(user);
        String introText = user.getString("TextIntroduction");
        // When an introduction exists, it is shown in quotes and no tag task starts.
        if (!TextUtils.isEmpty(introText)) {
            StringBuilder impression = new StringBuilder("\"");
            impression.append(introText);
            impression.append("\"");
            viewHolder.textViewTags.setText(impression);
        } else {
            // Clearing first keeps the recycled row from showing old text until the task finishes.
            viewHolder.textViewTags.setText("");

            // Tag names are gathered on the thread pool executor, so tasks for several rows may
            // run in parallel; only onPostExecute touches the view.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // The result is one name from each group inside quotes, such as
                    // "goal,trait,shape,hobby"; if hobbies yield no name, the comma after shape is
                    // left at the end.
                    StringBuilder tagsString = new StringBuilder("\"");
                    addOneTag(user.getJSONArray("MyStatusLifegoals"), tagsString, true);
                    addOneTag(user.getJSONArray("MyPersonality"), tagsString, true);
                    addOneTag(user.getJSONArray("MyAppearanceBodyShape"), tagsString, true);
                    addOneTag(user.getJSONArray("MyHobbiesTalents"), tagsString, false);
                    tagsString.append("\"");
                    return tagsString.toString();
                }

                @Override
                protected void onPostExecute(String tagString) {
                    // Compares references with the user set during binding, so a result arriving
                    // after the row was rebound is dropped.
                    if (viewHolder.textViewTags.getTag() == user)
                        viewHolder.textViewTags.setText(tagString);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        boolean state = user.getBoolean("AvailableState");
        if (state) {
            viewHolder.mStatusImageView.setImageResource(android.R.drawable.presence_online);
        } else {
            viewHolder.mStatusImageView.setImageResource(android.R.drawable.presence_invisible);
        }

        return rowView;
    }

    // Appends the name of the lowest tag id in the array
    private void addOneTag(JSONArray tagIds, StringBuilder tagsString, boolean addComma) {
        // A null array appends nothing.
        if (tagIds != null) {
            List<Integer> tags = new ArrayList<Integer>();
            int len = tagIds.length();
            for (int idx = 0; idx < len; ++idx) {
                try {
                    tags.add(Integer.valueOf(tagIds.getInt(idx)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
            Collections.sort(tags);
            String tagName;
            // The loop runs at most once, for the smallest id, and the len check skips empty
            // arrays.
            for (int j = 0; j < 1 && j < len; ++j) {
                tagName = UserInfo.getInstance().getTargetTagName(tags.get(j));
                // An id with no known name appends nothing, not even the comma.
                if (!TextUtils.isEmpty(tagName)) {
                    tagsString.append(tagName);
                    if (addComma) {
                        tagsString.append(",");
                    }
                }
            }
        }
    }

    private void setProfileImage(AVUser user, int position, final CircularImageView profileImageView) {
        AVFile imageFile = user.getAVFile("ProfileImage");
        // A stored file is loaded from its URL, with the default avatar shown while loading and on
        // error; RGB_565 uses two bytes per pixel instead of four.
        if (imageFile != null) {
            Picasso.with(context)
                    .load(imageFile.getUrl())
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(profileImageWidth, profileImageHeight)
                    .centerCrop()
                    .into(profileImageView);
        } else {
            // Without a file, the row number goes through Utilities.adjustIndex with 10 to pick a
            // bundled asset named default_avatar plus that index; this branch sets no error image.
            int imageIndex = Utilities.adjustIndex(position, 10);
            Picasso.with(context)
                    .load("file:///android_asset/default_avatar"+imageIndex+".jpg")
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.default_avatar)
                    .resize(profileImageWidth, profileImageHeight)
                    .centerCrop()
                    .into(profileImageView);
        }
    }

}
