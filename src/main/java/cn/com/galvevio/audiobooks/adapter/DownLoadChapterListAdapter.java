/*
 * Shows chapters as checkable rows, each with at most one action control chosen by the chapter's
 * download status, and turns taps on those controls into status changes or deletions. getView
 * recycles rows through a ViewHolder. setItemDetails first hides every action control and fills
 * the checkbox. setClickListener then attaches one shared listener and reveals the control that
 * matches the status. Tapping the checkbox flips the item's selected flag in the list and redraws.
 * The other controls either hand the item to SinaService.doUpdateStatusAction or ask DBManager to
 * delete it.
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
import cn.com.galvevio.audiobooks.db.DBManager;
import cn.com.galvevio.audiobooks.db.FileStatus;
import cn.com.galvevio.audiobooks.db.TableChapterItem;
import cn.com.galvevio.audiobooks.service.SinaService;

import java.util.List;

public class DownLoadChapterListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<TableChapterItem> mList;

    private int selectedId = 0;

    /**
     * Keeps a reference to the caller's list, so getCount follows its current size and selection
     * flags set here are seen by anyone else holding the list.
     */
    public DownLoadChapterListAdapter(Context context, List<TableChapterItem> list) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
    }

    /**
     * Stores the id and always asks the list to redraw, even when the id is unchanged.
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
    public TableChapterItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered or
        // shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // from the tag, so every bound field must be reset on each bind.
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

    /**
     * Hides all six status controls first because a recycled row may still show the control of the
     * chapter it held before; for example, a row reused from a finished chapter would otherwise
     * keep its delete button.
     */
    private void setItemDetails(ViewHolder holder, int position) {
        holder.tv_Progress.setVisibility(View.GONE);
        holder.bt_DownLoad.setVisibility(View.GONE);
        holder.bt_Delete.setVisibility(View.GONE);
        holder.bt_Error.setVisibility(View.GONE);
        holder.bt_pause.setVisibility(View.GONE);
        holder.bt_DownLoading.setVisibility(View.GONE);
        TableChapterItem item = getItem(position);
        holder.checkBox.setChecked(item.isSelected());
        // A chapter with num 3 is labelled 第3章.
        holder.checkBox.setText("第" + item.getNum() + "章");
        setClickListener(holder, item);
    }

    /**
     * The listener captures the item for this bind, and each bind replaces the listeners on the
     * recycled views, so a tap acts on the chapter currently shown.
     */
    private void setClickListener(final ViewHolder holder, final TableChapterItem item) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.CataLogItem_CheckBox:// 切换选中状态
                    // The flag is flipped on the model rather than read from the CheckBox, and the
                    // redraw makes the checkbox show item.isSelected() again.
                    if (item.isSelected()) {
                        item.setSelected(false);
                    } else {
                        item.setSelected(true);
                    }
                    notifyDataSetChanged();
                    break;
                // Waiting, download, retry and downloading taps fall through to the same call,
                // which receives the item with its current status.
                case R.id.CataLogItem_Progress:// 等待下载
                case R.id.CataLogItem_Bt_DownLoad:// 下载
                case R.id.CataLogItem_Bt_Error:// 重新下载
                case R.id.CataLogItem_Bt_DownLoading:// 暂停下载
                    SinaService.doUpdateStatusAction(mContext.getApplicationContext(), item);
                    break;
                case R.id.CataLogItem_Bt_Pause:// 继续下载
                    SinaService.doUpdateStatusAction(mContext.getApplicationContext(), item);
                    break;
                case R.id.CataLogItem_Bt_Detete:// 删除
                    DBManager.getInstance().deleteTableChapterItem(mContext.getApplicationContext(), item);
                    break;
                }
            }
        };
        holder.bt_DownLoad.setOnClickListener(listener);
        holder.bt_Delete.setOnClickListener(listener);
        holder.bt_pause.setOnClickListener(listener);
        holder.bt_DownLoading.setOnClickListener(listener);
        holder.bt_Error.setOnClickListener(listener);
        holder.tv_Progress.setOnClickListener(listener);
        holder.checkBox.setOnClickListener(listener);
        // Exactly one control is made visible per known status; a status matching none of the six
        // constants leaves the row with no action control. For example, Pause shows only the pause
        // button.
        int status = item.getStatus();
        if (status == FileStatus.Normal) {
            holder.bt_DownLoad.setVisibility(View.VISIBLE);
        } else if (status == FileStatus.WaitingDownLoad) {
            // The waiting state uses the progress text instead of a button, and it stays clickable
            // because tv_Progress has the listener.
            holder.tv_Progress.setText("等待下载");
            holder.tv_Progress.setVisibility(View.VISIBLE);
        } else if (status == FileStatus.DownLoading) {
            holder.bt_DownLoading.setVisibility(View.VISIBLE);
        } else if (status == FileStatus.Pause) {
            holder.bt_pause.setVisibility(View.VISIBLE);
        } else if (status == FileStatus.Finished) {
            holder.bt_Delete.setVisibility(View.VISIBLE);
        } else if (status == FileStatus.Error) {
            holder.bt_Error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the views found once per inflated row, stored in that row's tag.
     */
    private class ViewHolder {
        TextView tv_Vip;

        CheckBox checkBox;

        TextView tv_Progress;

        Button bt_DownLoad;

        Button bt_Delete;

        Button bt_Error;

        Button bt_pause;

        Button bt_DownLoading;
    }
}
