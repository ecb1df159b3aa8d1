/*
 * Gives a ViewPager one full-size ImageView per entry of the path list, created when the pager
 * asks for a page and removed when it releases it. Picasso loads each image asynchronously and
 * scales it to fit inside the page, showing the default avatar while loading and keeping it if the
 * load fails.
 */
package info.melteria.each;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One page per image URL or file uri, each image scaled to fit the page whole.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity _activity;
    private ArrayList<String> _imagePaths;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this._activity = activity;
        // The list is kept by reference, so the caller's later edits are this adapter's data.
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        // A null list has no pages.
        return _imagePaths == null ? 0 : _imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(_activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Picasso.with(_activity)
                .load(_imagePaths.get(position))
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit()
                .centerInside()
                .into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
