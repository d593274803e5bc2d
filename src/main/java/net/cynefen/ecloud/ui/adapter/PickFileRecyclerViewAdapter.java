/*
 * Shows a pickable list of FileList.DataBean files and folders in a RecyclerView, with one extra
 * footer row after the data whose text follows the load-more status. Each data row shows an icon
 * chosen by storage type, the name, the creation date, a size for files and a check image from the
 * item's select flag. Row clicks go to an OnItemClickListener together with the backing list.
 * Hosts change data through notifyAdapter, AddHeaderItem or AddFooterItem and change the footer
 * text through changeMoreStatus or noMoreStatus, and each of these refreshes the whole list. The
 * listener must be set before rows are bound, because it is attached only during binding.
 */
package net.cynefen.ecloud.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.util.DateUtils;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.utils.BytetoKbUtils;

public class PickFileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;  //说明是带有Footer的
    // 正在加载
    public static final int LOADING_MORE = 1;
    //没有加载更多
    public static final int NO_LOAD_MORE = 2;


    //上拉加载更多
    public static final int PULLUP_LOAD_MORE=0;
    LayoutInflater mInflater;
    Context context;
    List<FileList.DataBean> list;
    private OnItemClickListener mOnItemClickListener;
    private static final int MYLIVE_MODE_CHECK = 0;
    int mEditMode = MYLIVE_MODE_CHECK;
    /**
     * Starts at PULLUP_LOAD_MORE, so the footer asks the user to pull up until a host sets another
     * status.
     */
    private int mLoadMoreStatus = PULLUP_LOAD_MORE;
    public PickFileRecyclerViewAdapter(Context context, List<FileList.DataBean> list ) {
        this.context=context;
        this.list = list;
        mInflater = LayoutInflater.from(context);

    }

    /**
     * With isRefresh false the given list replaces the current one and is kept by reference. With
     * true its items are appended to the current list, which must therefore accept additions.
     */
    public void notifyAdapter(List<FileList.DataBean> list,boolean isRefresh) {
        if (!isRefresh) {
            this.list=list;
        } else {
            this.list.addAll(list);
        }

        notifyDataSetChanged();
    }

    public List<FileList.DataBean> getMyLiveList() {
        // Creates an empty list on demand so callers never receive null.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType yields only TYPE_ITEM or TYPE_FOOTER, so the null return below is not
        // reached for the adapter's own types.
        if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.pickfile_item, parent, false);
            return new RecyclerViewViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.load_more_footview_layout, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RecyclerViewViewHolder) {
            final RecyclerViewViewHolder viewHolder = (RecyclerViewViewHolder) holder;
            // Storage type "1" marks a folder, which gets the folder icon and no size; any other
            // type is a file whose file_size text is parsed as bytes and formatted.
            if (list.get(position).getStorage_type().equals("1")) {
                viewHolder.im_pickfile_photo.setImageResource(R.mipmap.icon_list_folder);
                viewHolder.tv_pickfile_size.setText("");
            } else {
                viewHolder.im_pickfile_photo.setImageResource(R.mipmap.disk_upanddown);
                String s1 = BytetoKbUtils.getNetFileSizeDescription(Long.parseLong(list.get(position).getFile_size()));
                viewHolder.tv_pickfile_size.setText(s1);
            }
            viewHolder.tv_pickfile_name.setText(list.get(position).getStorage_name());
            viewHolder.tv_pickfile_time.setText(DateUtils.stampToDate(list.get(position).getCreate_time()));
            // Clicks are taken on the first child of the RelativeLayout root, so the row layout
            // must keep that root type and put the clickable area first.
            View v= ((RelativeLayout)viewHolder.itemView).getChildAt(0);
            if (mOnItemClickListener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than taken from the bind, so
                        // it reflects the row's current layout position.
                        int position = viewHolder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(viewHolder.itemView, position,list);
                    }
                });
            }

            // A selected item shows the nocheck image and an unselected one shows the check image.
            if (list.get(position).isSelect()){
                viewHolder.im_pickfile_select.setImageResource(R.mipmap.nocheck);
            } else {
                viewHolder.im_pickfile_select.setImageResource(R.mipmap.check);
            }
        } else if(holder instanceof FooterViewHolder){
            FooterViewHolder footerHolder=(FooterViewHolder)holder;
            // LOADING_MORE, PULLUP_LOAD_MORE and NO_LOAD_MORE show the loading, pull-up-to-load
            // and all-loaded texts; any other status leaves the text as last set.
            switch (mLoadMoreStatus){
                case LOADING_MORE:
                    footerHolder.mTvLoadText.setText("正加载更多...");
                    break;
                case PULLUP_LOAD_MORE:
                    footerHolder.mTvLoadText.setText("上拉加载更多...");
                    break;
                case NO_LOAD_MORE:
                    footerHolder.mTvLoadText.setText("数据已经全部加载");
                    break;
            }

        }
    }
    @Override
    public int getItemViewType(int position) {

        // The last position is always the footer. For example, with 3 items the count is 4,
        // positions 0 to 2 are items and 3 is the footer; an empty list shows only the footer.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer row.
        return list.size() + 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setEditMode(int editMode) {
        // Stores the mode and then redraws every row.
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    public static class RecyclerViewViewHolder extends RecyclerView.ViewHolder {
        ImageView im_pickfile_photo;
        ImageView im_pickfile_select;
        TextView tv_pickfile_name;
        TextView tv_pickfile_size;
        TextView tv_pickfile_time;

        public RecyclerViewViewHolder(View view) {
            super(view);
            im_pickfile_select = view.findViewById(R.id.im_pickfile_select);
            tv_pickfile_name = view.findViewById(R.id.tv_pickfile_name);
            tv_pickfile_time = view.findViewById(R.id.tv_pickfile_time);
            im_pickfile_photo = view.findViewById(R.id.im_pickfile_photo);
            tv_pickfile_size = view.findViewById(R.id.tv_pickfile_size);
    }

    }
    /**开头部添加数据**/
    public void AddHeaderItem(List<FileList.DataBean> items) {
        // Inserts the items before the current first item, keeping their given order.
        list.addAll(0,items);
        notifyDataSetChanged();
    }

    /**底部添加数据**/
    public void AddFooterItem(List<FileList.DataBean> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView mTvLoadText;
        LinearLayout mLoadLayout;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mTvLoadText = (TextView)itemView.findViewById(R.id.tvLoadText);
            mLoadLayout=(LinearLayout)itemView.findViewById(R.id.loadLayout);
        }
    }

    /**
     * 改变加载更多状态
     *
     * @param status
     */
    public void changeMoreStatus(int status) {
        // The footer reads this field on its next bind, which the full refresh below triggers.
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }
    /**
     * 改变加载更多状态
     *
     * @param status
     */
    public void noMoreStatus(int status) {
        // Has the same effect as changeMoreStatus: the value passed decides the footer text, not
        // the method name.
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }

}
