/*
 * Binds a list of business AVObjects into RecyclerView rows that show a title, a location name and
 * an introduction image. onBindViewHolder fills the texts, then calls setImage once the row's
 * image view has a measured width, because Picasso resizes to that width and height. Rows without
 * an image URL load a bundled asset picture chosen from the row position. Either way, the row's
 * progress bar is hidden when loading succeeds or fails.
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

import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter<BusinessAdapter.ViewHolder> {

    /**
     * Held by reference, so the owner can change the list and notify the adapter; getItemCount
     * treats null as empty.
     */
    private List<AVObject> businesses;
    private int rowLayout;
    private Context mContext;


    public BusinessAdapter(List<AVObject> businesses, int rowLayout, Context context) {
        this.businesses = businesses;
        this.rowLayout = rowLayout;
        this.mContext = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        final AVObject business = businesses.get(i);
        viewHolder.titleLabel.setText(business.getString("Title"));
        viewHolder.placeLabel.setText(business.getString("LocationName"));

        final int position = i;
        final AVFile imageFile = business.getAVFile("IntroductionImage");
        // A view that has not been measured yet reports width 0. The listener waits for the first
        // layout pass, binds once and removes itself, so later layouts do not reload the image.
        if (viewHolder.mBackgroundImageView.getWidth() < 1) {
            viewHolder.mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Passes the 1-based position to setImage, which uses it only to pick the
                    // fallback asset.
                    setImage(imageFile == null ? null : imageFile.getUrl(), position + 1, viewHolder);

                    viewHolder.mBackgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
            setImage(imageFile==null ? null : imageFile.getUrl(), position + 1, viewHolder);
        }
    }

    private void setImage(String url, int index, final ViewHolder viewHolder) {
        final ImageView imageView = viewHolder.mBackgroundImageView;
        // A null or empty URL takes the asset branch. The remote branch also shows default_avatar
        // as the placeholder and as the picture when the download fails.
        if (!TextUtils.isEmpty(url)) {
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
            // Utilities.adjustIndex receives the 1-based index and 10, and its result names the
            // asset file; a result of 3, for example, loads default_avatar3.jpg.
            int adjustIndex = Utilities.adjustIndex(index, 10);
            Picasso.with(mContext).load("file:///android_asset/default_avatar" + adjustIndex + ".jpg")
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
        // A null list counts as empty, so the RecyclerView shows no rows instead of calling size
        // on null.
        return businesses==null ? 0 : businesses.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleLabel;
        public TextView placeLabel;
        public ImageView mBackgroundImageView;
        public ProgressBar mProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            titleLabel = (TextView)itemView.findViewById(R.id.titleLabel);
            placeLabel = (TextView) itemView.findViewById(R.id.placeLabel);
            mBackgroundImageView = (ImageView) itemView.findViewById(R.id.imageViewIntro);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
