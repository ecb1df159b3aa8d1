/*
 * Binds each activity record to a row showing its title, location name, formatted start time and
 * an intro image. onBindViewHolder fills the text views, then calls setImage once the image view
 * has a measured size. When the view has not been laid out yet, that call is deferred through a
 * one-shot layout listener. setImage loads the record's uploaded image with Picasso, or a bundled
 * default image chosen from the row's position when there is no URL, and hides the row's progress
 * bar once loading finishes either way. The list is shared with the caller, who must call
 * notifyDataSetChanged after changing it.
 */
package info.melteria.each;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ViewHolder> {
    /**
     * Not copied: the fragment refills this same list object on refresh.
     */
    private List<AVObject> activities;
    private int rowLayout;
    private Context mContext;

    /**
     * Looks up the row's child views once, so binding does not search the view tree on every
     * scroll.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel, placeLabel, dateLabel;
        public ImageView mBackgroundImageView;
        public ProgressBar mProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            titleLabel = (TextView) itemView.findViewById(R.id.titleLabel);
            placeLabel = (TextView) itemView.findViewById(R.id.placeLabel);
            dateLabel = (TextView) itemView.findViewById(R.id.dateLabel);
            mBackgroundImageView = (ImageView) itemView.findViewById(R.id.imageViewIntro);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    public ActivityAdapter(List<AVObject> activities, int rowLayout, Context context) {
        this.activities = activities;
        this.rowLayout = rowLayout;
        mContext = context;
    }

    @Override
    public ActivityAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        AVObject activity = activities.get(i);
        viewHolder.titleLabel.setText(activity.getString("Title"));

        Date date = activity.getDate("StartTime");
        // The pattern comes from a string resource, so each locale's resources can supply their
        // own date layout. A new formatter is made on every bind.
        viewHolder.dateLabel.setText(new SimpleDateFormat(mContext.getString(R.string.date_format)).format(date));
        viewHolder.placeLabel.setText(activity.getString("LocationName"));

        // Final copy of the position so the deferred layout listener can use it.
        final int position = i;
        final AVFile imageFile = activity.getAVFile("IntroductionImage");

        // The image is resized to the view, so wait until the view has been laid out
        if (viewHolder.mBackgroundImageView.getWidth() < 1) {
            // A width below 1 means no layout pass has happened yet. The listener runs setImage
            // after the next layout and then removes itself, so it fires once per bind.
            viewHolder.mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The index is one-based: position 0 passes 1.
                    setImage(imageFile == null ? null : imageFile.getUrl(), position + 1, viewHolder);

                    viewHolder.mBackgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else
            setImage(imageFile == null ? null : imageFile.getUrl(), position + 1, viewHolder);
    }

    /**
     * index only matters when url is empty, where it selects which bundled default image to load.
     */
    private void setImage(String url, int index, final ViewHolder viewHolder) {
        ImageView imageView = viewHolder.mBackgroundImageView;

        if (!TextUtils.isEmpty(url)) {
            // The placeholder shows while loading, and the error drawable replaces a failed
            // download. Both callbacks hide the progress bar, so it does not keep spinning after
            // either outcome.
            Picasso.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(imageView.getWidth(), imageView.getHeight())
                    .centerCrop()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // No image uploaded: fall back to one of the bundled default images
            int assetIndex = Utilities.adjustIndex(index, 10);
            // The asset name is built from assetIndex, so 3 gives default_avatar3.jpg.
            Picasso.with(mContext)
                    .load("file:///android_asset/default_avatar" + assetIndex + ".jpg")
                    .placeholder(R.drawable.default_avatar)
                    .resize(imageView.getWidth(), imageView.getHeight())
                    .centerCrop()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            // This branch sets no error drawable, so a failed asset load leaves
                            // the placeholder shown while the progress bar is hidden.
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return activities == null ? 0 : activities.size();
    }
}
