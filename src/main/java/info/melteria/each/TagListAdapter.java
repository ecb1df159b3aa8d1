/*
 * Backs a list with one SparseBooleanArray per row and rebuilds each row's check boxes on every
 * getView. The category title comes from the first tag id, tag names from UserInfo's own or target
 * list depending on the mode, and each check box writes its new state straight back into the row's
 * array, so the caller's arrays end up holding the choices. Each setter redraws the list at once.
 */
package info.melteria.each;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per tag category: the category's name and a check box per tag id, whose view id is the
 * tag id and which is checked as the category's flag array says. Ticking a box updates that array
 * while the adapter is clickable.
 */
public class TagListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<SparseBooleanArray> mInfos;
    private LayoutInflater mInflater;
    private boolean mMyInfoMode = true;
    private boolean mClickable = true;
    private boolean mMale = true;

    public static class ViewHolder {
        public TextView category;
        public ViewGroup tag; // holds the row's check boxes
    }

    public TagListAdapter(Context context, ArrayList<SparseBooleanArray> infos) {
        mContext = context;
        mInfos = infos;
        mInflater = LayoutInflater.from(context);
    }

    /** true: tag names from my tags list, false: from the target tags list. */
    public void setMyInfoMode(boolean myInfoMode) {
        mMyInfoMode = myInfoMode;
        notifyDataSetChanged();
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
        notifyDataSetChanged();
    }

    /** Tag colours follow the gender of the user shown. */
    public void setMale(boolean male) {
        mMale = male;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_tag_list, parent, false);
            holder = new ViewHolder();
            holder.category = (TextView) convertView.findViewById(R.id.tagCategory);
            holder.tag = (ViewGroup) convertView.findViewById(R.id.tagContainer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // final so the listeners made below can write into this row's array.
        final SparseBooleanArray tags = mInfos.get(position);
        // the ids' hundreds name the category, so a user without some category keeps the names right
        int category = tags.size() > 0 ? tags.keyAt(0) / 100 - 1 : position;
        // For example, a first id of 305 gives 305 / 100 - 1 = 2, so the title is that of category
        // 2 whatever the row's position; an empty row falls back to its position.
        holder.category.setText(UserInfo.getTagsCategoryName(category, mContext));
        // Recycled rows still hold the previous row's boxes, which must go first.
        holder.tag.removeAllViews();
        UserInfo userInfo = UserInfo.getInstance();
        for (int i = 0; i < tags.size(); i++) {
            final int id = tags.keyAt(i);
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setId(id);
            // In target mode the target list is tried first and a null name falls back to my tags
            // list; in my-info mode my tags list is used directly.
            String name = mMyInfoMode ? null : userInfo.getTargetTagName(id);
            // my own tags shown beside a profile are named from my tags list
            checkBox.setText(name != null ? name : userInfo.getMyTagName(id));
            checkBox.setTextColor(mMale ? Color.BLUE : Color.MAGENTA);
            // Set before the listener is attached, so filling the row writes nothing back.
            checkBox.setChecked(tags.valueAt(i));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is read when the box changes, so a change made while the adapter is
                    // not clickable leaves the array as it was.
                    if (mClickable) tags.put(id, isChecked);
                }
            });
            checkBox.setClickable(mClickable);
            holder.tag.addView(checkBox);
        }
        return convertView;
    }
}
