/*
 * Binds a list of SinaBook entries to rows of one shared layout, showing each entry either as a
 * book row or as a plain header row. getView reuses recycled rows through a ViewHolder stored in
 * the view tag, and setInfos then decides per entry which parts are visible. The three-argument
 * constructor can hide the chapter and reciter line for every book row of this adapter.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.client.SinaBook;

import java.util.List;

/**
 * @Title: BookListAdapter.java
 */
public class BookListAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private List<SinaBook> list = null;
    /**
     * Fixed at construction; when true, book rows show only the title.
     */
    private boolean isHiddenBottom = false;

    // ---------------------------------------------------------------------
    public BookListAdapter(Context context, List<SinaBook> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    // ---------------------------------------------------------------------
    public BookListAdapter(Context context, List<SinaBook> list, boolean isHiddenBottom) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.isHiddenBottom = isHiddenBottom;
    }

    // ---------------------------------------------------------------------
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SinaBook getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are looked up only when a new row is inflated; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sina_book_item, null);

            holder.tv_Top = (TextView) convertView.findViewById(R.id.SinaBookItem_TopTextView);

            holder.v_Body = convertView.findViewById(R.id.SinaBookItem_Body);

            holder.tv_Title = (TextView) convertView.findViewById(R.id.SinaBookItem_Title);

            holder.v_Info = convertView.findViewById(R.id.SinaBookItem_Info);
            holder.tv_Chapter = (TextView) convertView.findViewById(R.id.SinaBookItem_Chapter);
            holder.tv_Announcer = (TextView) convertView.findViewById(R.id.SinaBookItem_Announcer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setInfos(holder, position);
        return convertView;
    }

    // ---------------------------------------------------------------------
    private void setInfos(ViewHolder holder, int position) {
        SinaBook item = getItem(position);
        // Recycled rows may carry another item's visibility, so the header, body and reciter are
        // hidden first and only the parts this item needs are shown again.
        holder.tv_Top.setVisibility(View.GONE);
        holder.v_Body.setVisibility(View.GONE);
        holder.tv_Announcer.setVisibility(View.GONE);

        // Non-book entries show their title in the top text alone, like a section header; book
        // entries show the body instead.
        if (item.isBook()) {
            // Set Infos
            holder.tv_Title.setText(item.getTitle());

            if (isHiddenBottom) {
                holder.v_Info.setVisibility(View.GONE);

            } else {
                // Example: a chapter_amount of 12 gives 共12集; the reciter line is shown only when
                // a reciter name exists.
                holder.tv_Chapter.setText("共" + item.getChapter_amount() + "集");
                if (item.getReciter_name() != null) {
                    holder.tv_Announcer.setText("播音:" + item.getReciter_name());
                    holder.tv_Announcer.setVisibility(View.VISIBLE);
                }
            }

            holder.v_Body.setVisibility(View.VISIBLE);
        } else {
            holder.tv_Top.setText(item.getTitle());
            holder.tv_Top.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------
    private class ViewHolder {
        TextView tv_Top;

        View v_Body;

        TextView tv_Title;

        View v_Info;
        TextView tv_Chapter;
        TextView tv_Announcer;
    }
}
