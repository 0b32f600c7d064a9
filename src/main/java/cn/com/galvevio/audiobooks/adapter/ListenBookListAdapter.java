/*
 * Renders each listened-book record as a row with its title and a line showing total episodes, the
 * episode reached and the elapsed time from SinaUtils.secToTime. Rows are recycled through a
 * ViewHolder kept in the view's tag. The top and announcer views are hidden once at inflation and
 * nothing shows them again, so setInfos only refreshes the title and chapter text.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.db.TableListenBookItem;
import cn.com.galvevio.utils.SinaUtils;

import java.util.List;

public class ListenBookListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<TableListenBookItem> list;

    /**
     * Holds the caller's list by reference, so count and items follow later changes to it.
     */
    public ListenBookListAdapter(Context context, List<TableListenBookItem> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TableListenBookItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Hiding the top and announcer views only here is enough, since no bind makes them visible
        // and recycled rows keep them hidden.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sina_book_item, null);
            holder.tv_Top = (TextView) convertView.findViewById(R.id.SinaBookItem_TopTextView);
            holder.tv_Title = (TextView) convertView.findViewById(R.id.SinaBookItem_Title);
            holder.tv_Chapter = (TextView) convertView.findViewById(R.id.SinaBookItem_Chapter);
            holder.tv_Announcer = (TextView) convertView.findViewById(R.id.SinaBookItem_Announcer);
            holder.tv_Top.setVisibility(View.GONE);
            holder.tv_Announcer.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setInfos(holder, position);
        return convertView;
    }

    private void setInfos(ViewHolder holder, int position) {
        TableListenBookItem item = getItem(position);
        holder.tv_Title.setText(item.getName());
        // With count 20 and num 5 this reads 共20集 听至第5集 followed by the time formatted from the
        // item's seconds.
        holder.tv_Chapter.setText("共" + item.getCount() + "集 听至第" + item.getNum() + "集 "
                + SinaUtils.secToTime(item.getSecond()));
    }

    private class ViewHolder {
        TextView tv_Top, tv_Title, tv_Chapter, tv_Announcer;
    }
}
