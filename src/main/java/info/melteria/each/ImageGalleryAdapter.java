/*
 * Backs a square-tiled image grid from a set of file paths, showing a trailing "plus" tile when
 * not in selection mode and checkboxes when it is. A LinkedHashMap holds each path's selected flag
 * in insertion order, and mFilePaths is a positional copy of its keys that getView indexes.
 * Checkbox changes, selectAll and setSelectable update that map or mode, and getDeleteFile
 * collects the checked paths from it.
 */
package info.melteria.each;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ImageGalleryAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mFilePaths;
    private boolean mSelectable = false;
    private boolean mAllSelect = false;
    private int mImageWidth;
    /**
     * Selected flag per path; its key order defines the order of mFilePaths and of getDeleteFile's
     * result.
     */
    private Map<String, Boolean> mFileSelectMap;
    private LayoutInflater mInflater;

    public ImageGalleryAdapter(Context context, Set<String> filePaths, int imageWidth) {
        mContext = context;
        mFileSelectMap = new LinkedHashMap<String, Boolean>();
        for(String s: filePaths) {
            mFileSelectMap.put(s, false);
        }
        // Positions follow the map's insertion order, which is the iteration order of the given
        // set.
        mFilePaths = new ArrayList<String>(mFileSelectMap.keySet());
        mImageWidth = imageWidth;
        mInflater = LayoutInflater.from(context);
    }

    public void addImage(String filePath) {
        mFileSelectMap.put(filePath, false);
        mFilePaths.add(filePath);
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
        notifyDataSetChanged();
    }

    public void selectAll(boolean selectAll) {
        // The flag only records the last selectAll call; checkbox changes made afterwards do not
        // update it.
        mAllSelect = selectAll;
        for (Map.Entry<String, Boolean> entry : mFileSelectMap.entrySet()) {
            entry.setValue(selectAll);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return mAllSelect;
    }

    /**
     * Paths marked by selectAll or whose checkbox listener recorded true are returned.
     */
    public ArrayList<String> getDeleteFile() {
        ArrayList<String> keys = new ArrayList<String>();
        for(String name: mFileSelectMap.keySet()) {
            if(mFileSelectMap.get(name)) {
                keys.add(name);
            }
        }
        return keys;
    }

    public void deleteFile(String filename) {
        mFileSelectMap.remove(filename);
        // The position list is rebuilt from the remaining keys so later positions shift down.
        mFilePaths = new ArrayList<String>(mFileSelectMap.keySet());
    }

    @Override
    public int getCount() {
        // An extra "add" item is shown when not in selection mode
        return mSelectable ? mFilePaths.size() : mFilePaths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the last path belong to the plus tile and map to null.
        return position < mFilePaths.size() ? mFilePaths.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image_gallery, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // Size and scale type are set only when a row is first inflated, since recycled rows
            // already carry them.
            holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.mImageView.setLayoutParams(new FrameLayout.LayoutParams(mImageWidth, mImageWidth));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(position < mFilePaths.size()) {
            // RGB_565 halves decoding memory; the default avatar shows while loading and on
            // failure, and resize plus centerCrop match the square cell.
            Picasso.with(mContext).load(mFilePaths.get(position))
                    .config(Bitmap.Config.RGB_565).
                    placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(mImageWidth, mImageWidth).centerCrop().into(holder.mImageView);
        } else {
            // The plus tile is only reached when not selectable, because getCount then adds one
            // item past the last path.
            Picasso.with(mContext).load(R.drawable.plus).resize(mImageWidth, mImageWidth).into(holder.mImageView);
        }

        if (mSelectable) {
            holder.mCheckBox.setVisibility(View.VISIBLE);
            // The recycled row's listener is dropped first, so showing this path's recorded state
            // does not write it to the previous path.
            holder.mCheckBox.setOnCheckedChangeListener(null);
            // In selection mode getCount has no plus tile, so position always indexes a real path
            // and the map lookup finds a flag.
            holder.mCheckBox.setChecked(mFileSelectMap.get(mFilePaths.get(position)));
            // The path is kept on the checkbox so the listener records the change for the path
            // this row currently shows.
            holder.mCheckBox.setTag(mFilePaths.get(position));
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String name = (String)buttonView.getTag();
                    mFileSelectMap.put(name, isChecked);
                }
            });
        } else {
            holder.mCheckBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's image and checkbox views on the row's tag so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder{
        public ImageView mImageView;
        public CheckBox mCheckBox;
        public ViewHolder(View view) {
            mCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
            mImageView = (ImageView)view.findViewById(R.id.imageViewIntro);
        }
    }

}
