/*
 * Shows a book's chapters as rows with a selection checkbox, a free or VIP label and one control
 * reflecting the chapter's download status. Each bind in getView resets the row, fills in its
 * text, and builds a fresh click listener tied to that row's BookChapter. Checkbox clicks toggle
 * the selected flag kept on the BookChapter itself and redraw the list. Download clicks go to
 * SinaService and delete clicks to DBManager, both with the chapter's TableChapterItem and the
 * application context.
 */
package cn.com.galvevio.audiobooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.audiobooks.client.BookChapter;
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.audiobooks.service.SinaService;

import java.util.List;

/**
 * @Title: ChapterListAdapter.java
 */
public class ChapterListAdapter extends BaseAdapter {
    /**
     * Kept so click handlers can reach the application context for service and database calls.
     */
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private List<BookChapter> mList = null;

    private int selectedId = 0;

    // ---------------------------------------------------------------------
    public ChapterListAdapter(Context context, List<BookChapter> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
    }

    // ---------------------------------------------------------------------
    public void setSelectedTab(int tab) {
        if (tab != selectedId) {
            selectedId = tab;
        }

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
    public BookChapter getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.catalog_item, null);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.CataLogItem_CheckBox);
            holder.tv_Vip = (TextView) convertView.findViewById(R.id.CataLogItem_Vip);
            holder.tv_Progress = (TextView) convertView.findViewById(R.id.CataLogItem_Progress);

            holder.bt_DownLoad = (Button) convertView.findViewById(R.id.CataLogItem_Bt_DownLoad);
            holder.bt_Delete = (Button) convertView.findViewById(R.id.CataLogItem_Bt_Detete);
            holder.bt_Error = (Button) convertView.findViewById(R.id.CataLogItem_Bt_Error);
            holder.bt_pause = (Button) convertView.findViewById(R.id.CataLogItem_Bt_Pause);
            holder.bt_DownLoading = (Button) convertView.findViewById(R.id.CataLogItem_Bt_DownLoading);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setItemDetails(holder, position);
        return convertView;
    }

    // ---------------------------------------------------------------------
    private void setItemDetails(ViewHolder holder, int position) {
        // Initial
        holder.tv_Progress.setVisibility(View.GONE);
        // Together with the progress text above, every status view starts hidden, since a recycled
        // row may still show the control for another chapter's status.
        holder.bt_DownLoad.setVisibility(View.GONE);
        holder.bt_Delete.setVisibility(View.GONE);
        holder.bt_Error.setVisibility(View.GONE);
        holder.bt_pause.setVisibility(View.GONE);
        holder.bt_DownLoading.setVisibility(View.GONE);

        // Set details
        BookChapter item = getItem(position);
        // The checkbox mirrors the flag stored on the item, so selections survive scrolling and
        // row recycling.
        holder.checkBox.setChecked(item.isSelected());
        // Chapter labels are numbered from the row position, not read from the item: position 0
        // reads 第1章.
        holder.checkBox.setText("第" + (position + 1) + "章");

        // Any chapter not marked VIP is labelled 免费.
        String isVip = "免费";
        if (item.isIs_vip()) {
            isVip = "VIP";
        }
        holder.tv_Vip.setText(isVip);

        // Set status
        setClickListener(holder, item, position);

    }

    // ---------------------------------------------------------------------
    private void setClickListener(ViewHolder holder, final BookChapter item, final int position) {
        // A new listener is created on every bind so that it closes over this row's item; the
        // setOnClickListener calls below replace whatever listener a recycled view still had.
        View.OnClickListener clickListener = new View.OnClickListener() {
            // The TableChapterItem is read once, when the listener is built during binding.
            TableChapterItem mItem = item.getTableChapterItem();
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.CataLogItem_CheckBox: {
                    // Toggles the flag on the item, then redraws so getView sets the checkbox from
                    // the flag again.
                    if (item.isSelected()) {
                        item.setSelected(false);
                    } else {
                        item.setSelected(true);
                    }

                    notifyDataSetChanged();
                }
                    break;
                // 下载
                case R.id.CataLogItem_Bt_DownLoad: {
                    SinaService.doUpdateStatusAction(mContext.getApplicationContext(), mItem);
                }
                    break;
                // 删除
                case R.id.CataLogItem_Bt_Detete: {
                    DBManager.getInstance().deleteTableChapterItem(
                            mContext.getApplicationContext(), mItem);
                }
                    break;
                }
            }
        };

        // The listener tells these views apart by their view id in its switch.
        holder.bt_DownLoad.setOnClickListener(clickListener);
        holder.bt_Delete.setOnClickListener(clickListener);
        holder.bt_pause.setOnClickListener(clickListener);
        holder.bt_DownLoading.setOnClickListener(clickListener);

        holder.tv_Progress.setOnClickListener(clickListener);
        holder.checkBox.setOnClickListener(clickListener);

        // Exactly one status view is shown for a known FileStatus value: for example, Finished
        // shows the delete button and WaitingDownLoad shows the 等待下载 text; any other value leaves
        // them all hidden.
        int status = item.getStatus();
        if (status == FileStatus.Normal) {
            // 下载
            holder.bt_DownLoad.setVisibility(View.VISIBLE);

        } else if (status == FileStatus.WaitingDownLoad) {
            // 等待下载
            holder.tv_Progress.setText("等待下载");
            holder.tv_Progress.setVisibility(View.VISIBLE);

        } else if (status == FileStatus.DownLoading) {
            // 下载中
            holder.bt_DownLoading.setVisibility(View.VISIBLE);

        } else if (status == FileStatus.Pause) {
            // 暂停
            holder.bt_pause.setVisibility(View.VISIBLE);

        } else if (status == FileStatus.Finished) {
            // 删除
            holder.bt_Delete.setVisibility(View.VISIBLE);

        } else if (status == FileStatus.Error) {
            // 错误
            holder.bt_Error.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------------
    private class ViewHolder {
        CheckBox checkBox;
        TextView tv_Vip;
        TextView tv_Progress;

        Button bt_DownLoad;
        Button bt_DownLoading;
        Button bt_Delete;
        Button bt_pause;
        Button bt_Error;
    }
}
