/*
 * Binds each status to a row showing its formatted creation date, its message, an optional
 * picture, and the source user's name and avatar. Images load through Picasso, resized to the
 * view's measured width. When a row's view has not been laid out yet, loading waits for the next
 * global layout pass. Tapping the picture opens a full-screen viewer with that one URL. Tapping
 * the avatar opens another user's profile and does nothing for the current user. The list is held
 * by reference, so the owning activity can change it and then notify.
 */
package info.melteria.each;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivateSpaceAdapter extends RecyclerView.Adapter<PrivateSpaceAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. It may be null, in which case getItemCount reports zero rows.
     */
    private List<AVStatus> mItemList;
    private Context mContext;

    public PrivateSpaceAdapter(List<AVStatus> itemList, final Context context) {

        mItemList = itemList;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        View itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.row_private_space,
                viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        final AVStatus status = mItemList.get(position);

        // date
        Date date = status.getCreatedAt();
        // A new formatter is built on each bind, with its pattern taken from a string resource.
        viewHolder.textViewDate.setText(new SimpleDateFormat(mContext.getString(R.string.date_format_detail)).format(date));

        // content
        viewHolder.textViewContent.setText(status.getMessage());

        // image
        final String imageUrl = status.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {

            viewHolder.imageView.setVisibility(View.VISIBLE);
            // A width below 1 means the view has not been measured yet, for example in a freshly
            // inflated row. Loading therefore waits for layout so the resize uses the real width.
            // The listener removes itself after its first call, so it fires once.
            if (viewHolder.imageView.getWidth() < 1) {
                viewHolder.imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                setImage(imageUrl, viewHolder.imageView);
                                viewHolder.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                );
            } else {
                setImage(imageUrl, viewHolder.imageView);
            }

            // 查看大图
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, FullScreenViewActivity.class);
                    // Position 0 together with a one-item URL list opens the viewer on this
                    // status's image only.
                    i.putExtra("position", 0);
                    ArrayList<String> tmpPaths = new ArrayList<>();
                    tmpPaths.add(imageUrl);
                    i.putStringArrayListExtra("FileUrls", tmpPaths);
                    mContext.startActivity(i);
                }
            });

        } else {
            // GONE also removes the image's space from the row, so text-only statuses stay
            // compact.
            viewHolder.imageView.setVisibility(View.GONE);
        }

        // speaker
        final AVUser speaker = status.getSource();
        if (speaker != null) {

            viewHolder.textViewUserName.setText(speaker.getUsername());
            // A missing "ProfileImage" file gives a null URL, and setImage then shows the default
            // avatar.
            final AVFile profileFile = speaker.getAVFile("ProfileImage");

            if (viewHolder.imageViewProfile.getWidth() < 1) {
                viewHolder.imageViewProfile.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                setImage(profileFile == null ? null : profileFile.getUrl(), viewHolder.imageViewProfile);
                                viewHolder.imageViewProfile.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                );
            } else {
                setImage(profileFile == null ? null : profileFile.getUrl(), viewHolder.imageViewProfile);
            }

            // 查看详情
            viewHolder.imageViewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Comparing object ids keeps the user's own avatar inert. The user to show is
                    // handed over through the application singleton rather than the intent, and
                    // the chat button is enabled there.
                    if (!speaker.getObjectId().contentEquals(AVUser.getCurrentUser().getObjectId())) {
                        EachApplication.getInstance().setUserToShow(speaker);
                        Intent intent = new Intent(mContext, FriendProfileActivity.class);
                        intent.putExtra("EnableChatButton", true);
                        mContext.startActivity(intent);
                    }
                }
            });

        } else {

            // Statuses without a source user show the app icon and app name, and open nothing.
            viewHolder.imageViewProfile.setImageResource(R.drawable.ic_launcher);
            // Rows are reused, so the old listener is cleared here. Otherwise a row that was
            // earlier bound to a user would still open that user's profile.
            viewHolder.imageViewProfile.setOnClickListener(null);
            viewHolder.textViewUserName.setText(R.string.app_name);
        }
    }

    private void setImage(String url, ImageView imageView) {

        // Null or empty URLs show the default avatar, so a reused row drops the previous one.
        if (!TextUtils.isEmpty(url)) {

            int width = imageView.getWidth();
            // Before layout the width falls back to 400 px. A height of 0 in resize keeps the
            // aspect ratio, so a 1080 px wide view loads the image scaled to 1080 px wide with a
            // proportional height.
            if (width < 1)
                width = 400;

            // The empty-photo drawable shows while loading, and the system report-image icon shows
            // if loading fails.
            Picasso.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.empty_photo)
                    .error(android.R.drawable.ic_menu_report_image)
                    .resize(width, 0)
                    .into(imageView);
        } else {
            Picasso.with(mContext).load(R.drawable.default_avatar).into(imageView);
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so the adapter can exist before any data arrives.
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Looks up a row's child views once, when the row is inflated, so binding reuses the
     * references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView imageViewProfile;
        public TextView textViewUserName;
        public TextView textViewContent;
        public TextView textViewDate;
        public ImageView imageView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            imageViewProfile = (CircularImageView) itemLayoutView.findViewById(R.id.imageViewProfile);
            textViewUserName = (TextView) itemLayoutView.findViewById(R.id.textViewUserName);
            textViewContent = (TextView) itemLayoutView.findViewById(R.id.textViewContent);
            textViewDate = (TextView) itemLayoutView.findViewById(R.id.textViewDate);
            imageView = (ImageView) itemLayoutView.findViewById(R.id.imageView);
        }
    }
}
