/*
 * Fills a grid with square thumbnails of the listed image URLs or paths, loaded with Picasso at
 * the given width. The constructor copies the caller's list, so later changes to that list don't
 * show; addImage and deleteImage edit the copy and refresh the grid.
 */
package info.melteria.each;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridViewImageAdapter extends BaseAdapter {

    private Activity _activity;
    private ArrayList<String> _fileUrls = new ArrayList<String>();
    private int imageWidth;

    public GridViewImageAdapter(Activity activity, ArrayList<String> fileUrls, int imageWidth) {
        this._activity = activity;
        // addAll copies the entries; a null list throws here.
        this._fileUrls.addAll(fileUrls);
        this.imageWidth = imageWidth;
    }

    public void addImage(String filePath) {
        _fileUrls.add(filePath);
        notifyDataSetChanged();
    }

    public void deleteImage(String filePath) {
        // remove(Object) drops only the first equal entry; an absent path leaves the list
        // unchanged but still triggers a refresh.
        _fileUrls.remove(filePath);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this._fileUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return this._fileUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only new views get the square layout size; recycled views keep the size they already
        // have.
        if (convertView == null) {
            imageView = new ImageView(_activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
        } else {
            imageView = (ImageView) convertView;
        }

        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888; the default avatar shows
        // while loading and after a failure, and resize with centerCrop fills the square cell.
        Picasso
                .with(_activity)
                .load(_fileUrls.get(position))
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .resize(imageWidth, imageWidth)
                .centerCrop()
                .into(imageView);
        return imageView;
    }
}
