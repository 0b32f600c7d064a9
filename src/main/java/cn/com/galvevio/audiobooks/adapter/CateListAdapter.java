/*
 * Lists Category names as tabs and highlights the one at the selected position. setSelectedTab
 * stores the position and always asks the list to redraw, and getView compares each row's position
 * against it to set the selected state and background.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.ext.Category;

import java.util.List;

/**
 * @Title: CateListAdapter.java
 */
public class CateListAdapter extends BaseAdapter {
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private List<Category> mList = null;

    /**
     * A list position, not a category id; it starts at 0, so the first row is highlighted until
     * another tab is chosen.
     */
    private int selectedId = 0;

    // ---------------------------------------------------------------------
    public CateListAdapter(Context context, List<Category> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
    }

    // ---------------------------------------------------------------------
    public void setSelectedTab(int tab) {
        if (tab != selectedId) {
            selectedId = tab;
        }

        // The redraw request runs even when the tab is unchanged.
        notifyDataSetChanged();
    }

    public int getSelectedTab() {
        return selectedId;
    }

    // ---------------------------------------------------------------------
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Category getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cate_item, null);

            holder.tv = (TextView) convertView.findViewById(R.id.TextView_CateItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the state and background, so a recycled row never keeps a highlight
        // from its previous position; for example, after setSelectedTab(2) only the row at
        // position 2 gets item_selector, and resource 0 removes the background from the others.
        if (position == selectedId) {
            holder.tv.setSelected(true);
            holder.tv.setBackgroundResource(R.drawable.item_selector);
        } else {
            holder.tv.setSelected(false);
            holder.tv.setBackgroundResource(0);
        }

        holder.tv.setText(getItem(position).getName());

        return convertView;
    }

    // ---------------------------------------------------------------------
    private class ViewHolder {
        TextView tv;
    }
}
