/*
 * Binds Channel records to RecyclerView rows showing a title, the creation date, a category label
 * and an introduction image. onBindViewHolder fills the text fields, then hands the image to
 * setImage. That call waits until the ImageView has been laid out, because the image is resized to
 * the view's width and height. setImage loads the record's IntroductionImage URL or, when there is
 * none, a bundled asset chosen from the row number, and it hides the row's progress bar once
 * loading ends either way.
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Held by reference, so it is the same list the owning fragment reads click positions from.
     */
    private List<AVObject> channels;
    private int rowLayout;
    private Context mContext;

    /**
     * Caches the row's child views so each bind skips findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel;
        public TextView dateLabel;
        public TextView categoryLabel;
        public ImageView mBackgroundImageView;
        public ProgressBar mProgressBar;

        public ViewHolder(View v) {
            super(v);
            titleLabel = (TextView) v.findViewById(R.id.titleLabel);
            categoryLabel = (TextView) v.findViewById(R.id.categoryLabel);
            dateLabel = (TextView) v.findViewById(R.id.dateLabel);
            mBackgroundImageView = (ImageView) v.findViewById(R.id.imageViewIntro);
            mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    public ChannelAdapter(List<AVObject> channels, int rowLayout, Context context) {
        this.channels = channels;
        this.rowLayout = rowLayout;
        this.mContext = context;
    }

    @Override
    public ChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        AVObject channel = channels.get(i);
        String title = channel.getString("Title");
        viewHolder.titleLabel.setText(title);

        Date date = channel.getCreatedAt();
        // The pattern comes from the date_format string resource, and a new formatter is built on
        // every bind.
        SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.date_format));
        String dateString = formatter.format(date);
        viewHolder.dateLabel.setText(dateString);

        // Category values 0 to 4 map to fixed labels; any other value keeps Unknown.
        String category = "Unknown";
        int value = channel.getInt("Category");
        switch (value) {
            case 0:
                category = "情感指导";
                break;
            case 1:
                category = "同志生活";
                break;
            case 2:
                category = "自我认同";
                break;
            case 3:
                category = "出柜指导";
                break;
            case 4:
                category = "艾滋防治";
                break;
        }
        viewHolder.categoryLabel.setText(category);

        final AVFile imageFile = channel.getAVFile("IntroductionImage");
        // A width below 1 means the view has not been measured yet, as with a freshly inflated
        // row; setImage needs the real size, so the default drawable is shown until layout.
        int width = viewHolder.mBackgroundImageView.getWidth();
        if (width < 1) {
            viewHolder.mBackgroundImageView.setImageResource(R.drawable.default_avatar);
            // setImage receives the position + 1, so the first row uses 1.
            // Wait for layout so the image can be resized to the view's size
            viewHolder.mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            String url = null;
                            if (imageFile != null)
                                url = imageFile.getUrl();
                            setImage(url, i + 1, viewHolder);

                            // The listener removes itself after its first call, so the image is
                            // requested once per bind rather than on every later layout pass.
                            viewHolder.mBackgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
        } else {
            String url = null;
            if (imageFile != null)
                url = imageFile.getUrl();
            setImage(url, i + 1, viewHolder);
        }
    }

    /**
     * Both branches resize to the ImageView's current width and height and center-crop, so this
     * must run after layout; the progress bar is hidden on success and on error alike.
     */
    private void setImage(String url, int index, final ViewHolder viewHolder) {
        final ImageView imageView = viewHolder.mBackgroundImageView;
        // A record whose image file has an empty URL takes the same fallback path as one with no
        // file.
        if (!TextUtils.isEmpty(url)) {
            viewHolder.mBackgroundImageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(url)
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
            // With no remote image, the row number goes through Utilities.adjustIndex with 10, and
            // the result names an asset file, e.g. default_avatar<n>.jpg.
            int newIndex = Utilities.adjustIndex(index, 10);
            Picasso.with(mContext).load("file:///android_asset/default_avatar" + newIndex + ".jpg")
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
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return channels == null ? 0 : channels.size();
    }
}
