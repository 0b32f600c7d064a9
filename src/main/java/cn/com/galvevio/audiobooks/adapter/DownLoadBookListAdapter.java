/*
 * Lists downloaded-book records, reusing the sina_book_item row layout. getView inflates or
 * recycles a row through a ViewHolder, and setInfos writes the book name and download count into
 * it.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.db.TableDownLoadBookItem;

import java.util.List;

/**
 * @Title: DownLoadBookListAdapter.java
 */
public class DownLoadBookListAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private List<TableDownLoadBookItem> list = null;

    // ---------------------------------------------------------------------
    public DownLoadBookListAdapter(Context context, List<TableDownLoadBookItem> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    // ---------------------------------------------------------------------
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TableDownLoadBookItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sina_book_item, null);

            holder.tv_Top = (TextView) convertView.findViewById(R.id.SinaBookItem_TopTextView);

            holder.tv_Title = (TextView) convertView.findViewById(R.id.SinaBookItem_Title);

            holder.tv_Chapter = (TextView) convertView.findViewById(R.id.SinaBookItem_Chapter);
            holder.tv_Announcer = (TextView) convertView.findViewById(R.id.SinaBookItem_Announcer);

            // The header text and reciter line are hidden once at inflation; setInfos never
            // changes visibility, so recycled rows keep them hidden.
            holder.tv_Top.setVisibility(View.GONE);
            holder.tv_Announcer.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setInfos(holder, position);
        return convertView;
    }

    // ---------------------------------------------------------------------
    private void setInfos(ViewHolder holder, int position) {
        TableDownLoadBookItem item = getItem(position);

        // Set Infos
        holder.tv_Title.setText(item.getName());

        // Example: a download count of 3 shows as 下载[3] in the chapter slot of the shared layout.
        holder.tv_Chapter.setText("下载[" + item.getDownloadNum() + "]");

    }

    // ---------------------------------------------------------------------
    private class ViewHolder {
        /**
         * Holds only the views this adapter touches; the layout's body and info views stay as
         * inflated.
         */
        TextView tv_Top;

        TextView tv_Title;

        TextView tv_Chapter;
        TextView tv_Announcer;
    }
}
