/*
 * Draws a set of tab labels and highlights the one whose position equals selectedId. The
 * constructor copies the given OnlineTabItem entries into its own TabItem list, so later changes
 * to the caller's list are not seen. setSelectedTab stores a position and redraws. getView gives
 * the selected position the item's down color and background and every other position its over
 * ones.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.ext.OnlineTabItem;
import cn.com.galvevio.audiobooks.ext.TabItem;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<TabItem> mList;

    /**
     * A list position starting at 0, so the first tab is highlighted until changed; nothing checks
     * the range, and a value outside 0 to count-1 highlights no tab.
     */
    private int selectedId = 0;

    public TabsAdapter(Context context, List<OnlineTabItem> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<TabItem>();
        // A null list yields an empty adapter with a count of 0.
        if (list != null) {
            mList.addAll(list);
        }
    }

    /**
     * Always triggers a redraw so the highlight moves, even when the id is unchanged.
     */
    public void setSelectedTab(int id) {
        if (id != selectedId) {
            selectedId = id;
        }
        notifyDataSetChanged();
    }

    public int getSelectedTab() {
        return selectedId;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public TabItem getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.tab_item, null);
            holder.tv = (TextView) convertView.findViewById(R.id.TextView_Item_Text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TabItem item = getItem(position);
        // Both color and background are set on every bind because a recycled view keeps its last
        // look; with selectedId 2, position 2 gets the down resources and positions 0, 1 and 3 the
        // over ones.
        if (position == selectedId) {
            // getColor turns the color resource id into a color value, while setBackgroundResource
            // takes the drawable id directly.
            holder.tv.setTextColor(mContext.getResources().getColor(item.getColorDown()));
            holder.tv.setBackgroundResource(item.getDown());
        } else {
            holder.tv.setTextColor(mContext.getResources().getColor(item.getColorOver()));
            holder.tv.setBackgroundResource(item.getOver());
        }
        holder.tv.setText(getItem(position).getName());
        return convertView;
    }

    private class ViewHolder {
        TextView tv;
    }
}
