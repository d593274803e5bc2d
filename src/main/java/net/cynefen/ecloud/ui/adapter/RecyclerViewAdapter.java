/*
 * Shows a list of file and folder entries in a RecyclerView, with one extra footer row at the end
 * that shows the load-more state. The item count is the list size plus one, and getItemViewType
 * treats the last position as the footer, so onCreateViewHolder and onBindViewHolder pick the row
 * layout from that position. Data is swapped, appended or prepended through the mutator methods,
 * and each of them calls notifyDataSetChanged to rebind every row. Checkbox taps go to the
 * Callback with the row position stored in the view tag, and taps on the row body go to the
 * OnItemClickListener.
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

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    // 上拉加载更多
    public static final int PULLUP_LOAD_MORE = 0;
    // 正在加载中
    public static final int LOADING_MORE = 1;
    // 没有更多数据
    public static final int NO_LOAD_MORE = 2;

    LayoutInflater mInflater;
    /**
     * The list reference the caller passes in is kept as is, so appends here change the caller's
     * list, and the reverse is also true; most methods need it to be non-null.
     */
    List<FileList.DataBean> list;
    Context context;
    Callback callback;

    private OnItemClickListener mOnItemClickListener;
    // 普通状态0
    private static final int MYLIVE_MODE_CHECK = 0;

    int mEditMode = MYLIVE_MODE_CHECK;
    // 上拉加载状态
    private int mLoadMoreStatus = PULLUP_LOAD_MORE;

    /**
     * The inflater is built once here from the given context and reused for every row and footer.
     */
    public RecyclerViewAdapter(Context context, List<FileList.DataBean> list, Callback callback) {
        this.context = context;
        this.list = list;
        this.callback = callback;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onClick(View v) {
        // Only the checkbox images register this adapter as a listener, so v is a checkbox, and
        // its tag holds the bound row position as an Integer.
        callback.itemclick(v);
    }

    /**
     * When isAddMore is false the adapter switches to list1 itself, not a copy; when it is true,
     * list1's items are appended to the current list.
     */
    public void notifyAdapter(List<FileList.DataBean> list1, boolean isAddMore) {
        if (!isAddMore) {
            list = list1;
        } else {
            list.addAll(list1);
        }
        notifyDataSetChanged();
    }


    /**
     * Creates an empty list when none is held, so the caller always gets a list it can add to.
     */
    public List<FileList.DataBean> getMyLiveList() {
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    // RecyclerView的count设置为数据总条数+ 1（footerView）
    @Override
    public int getItemCount() {
        // The extra slot is the footer; an empty list still gives a count of 1, so the footer
        // alone is shown.
        return list.size() + 1;
    }

    // 根据位置判断根据返回不同的View
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;


    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder {

        ImageView im_main_photo;
        TextView tv_main_name;
        TextView tv_main_time;
        TextView tv_main_more;
        ImageView mCheckBox;
        TextView tv_main_size;

        public RecyclerViewViewHolder(View view) {
            super(view);
            im_main_photo = view.findViewById(R.id.im_main_photo);
            tv_main_name = view.findViewById(R.id.tv_main_name);
            tv_main_time = view.findViewById(R.id.tv_main_time);
            mCheckBox = view.findViewById(R.id.check_box_select);
            tv_main_size = view.findViewById(R.id.tv_main_size);
        }
    }

    //创建不同的ViewHolder,根据viewType
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = mInflater.inflate(R.layout.recyclerview_item, parent, false);
            return new RecyclerViewViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.load_more_footview_layout, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    // 绑定不同的ViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecyclerViewViewHolder) {
            final RecyclerViewViewHolder recyclerViewViewHolder = (RecyclerViewViewHolder) holder;
            // Storage type "1" marks a folder: it gets the folder icon and a blank size, and below
            // its checkbox is hidden.
            if (list.get(position).getStorage_type().equals("1")) {
                recyclerViewViewHolder.im_main_photo.setImageResource(R.mipmap.icon_list_folder);
                recyclerViewViewHolder.tv_main_size.setText("");
            } else {
                if (list.get(position).getStstus().equals("3")) {
                    recyclerViewViewHolder.im_main_photo.setImageResource(R.mipmap.disk_down);
                } else {
                    recyclerViewViewHolder.im_main_photo.setImageResource(R.mipmap.disk_upanddown);
                }
                // file_size must be a decimal integer string, because Long.parseLong throws
                // NumberFormatException for anything else, and that would stop binding.
                recyclerViewViewHolder.tv_main_size.setText(BytetoKbUtils.getNetFileSizeDescription(Long.parseLong(list.get(position).getFile_size())));
            }
            recyclerViewViewHolder.tv_main_name.setText(list.get(position).getStorage_name());
            recyclerViewViewHolder.tv_main_time.setText(DateUtils.stampToDate(list.get(position).getCreate_time()));
            // The click target is the first child of the row's root layout, so the item layout
            // must have a RelativeLayout root with at least one child.
            View child = ((RelativeLayout) recyclerViewViewHolder.itemView).getChildAt(0);
            // The listener is only attached while binding, so a listener set after rows are bound
            // reaches them only when they are bound again.
            if (mOnItemClickListener != null) {
                child.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position is read when the tap happens, not when the row is bound, so
                        // it stays correct if rows have moved since binding.
                        int pos = recyclerViewViewHolder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(recyclerViewViewHolder.itemView, pos, list);
                    }
                });

            }
            recyclerViewViewHolder.mCheckBox.setOnClickListener(this);
            // The tag is overwritten on every bind because recycled holders move between
            // positions; Callback.itemclick reads it to find the row.
            recyclerViewViewHolder.mCheckBox.setTag(position);

            if (list.get(position).getStorage_type().equals("1")) {
                recyclerViewViewHolder.mCheckBox.setVisibility(View.GONE);
            } else {

                recyclerViewViewHolder.mCheckBox.setVisibility(View.VISIBLE);
                if (list.get(position).isSelect()) {
                    recyclerViewViewHolder.mCheckBox.setImageResource(R.mipmap.nocheck);
                } else {
                    recyclerViewViewHolder.mCheckBox.setImageResource(R.mipmap.check);
                }
            }

        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // A status outside the three constants leaves the footer text as it was.
            switch (mLoadMoreStatus) {
                case PULLUP_LOAD_MORE:
                    footerViewHolder.mTvLoadText.setText("上拉加载更多...");
                    break;
                case LOADING_MORE:
                    footerViewHolder.mTvLoadText.setText("正加载更多...");
                    break;
                case NO_LOAD_MORE:
                    footerViewHolder.mTvLoadText.setText("数据已经全部加载");
                    break;
            }
        }

    }

    // FooterViewHolder
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView mTvLoadText;
        LinearLayout mLoadLayout;

        public FooterViewHolder(View view) {
            super(view);
            mTvLoadText = view.findViewById(R.id.tvLoadText);
            mLoadLayout = view.findViewById(R.id.loadLayout);
        }
    }

    @Override // 这里定义并判断最后一个item为footer
    public int getItemViewType(int position) {
        // Example: with 3 items the count is 4, so position 3 gives allPos 4, which makes it the
        // footer, while positions 0 to 2 are items.
        int allPos = position + 1;
        if (allPos == this.getItemCount()) {
            // 最后一个item设置为footerView
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    public interface Callback {
        void itemclick(View v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    // 设置是否可编辑
    public void setEditMode(int status) {
        mEditMode = status;
        notifyDataSetChanged();
    }

    // 加在顶部数据
    public void AddHeaderItem(List<FileList.DataBean> items) {
        // Putting items at index 0 shifts every existing row down by items.size(), which is why
        // the whole list is rebound here.
        list.addAll(0, items);
        notifyDataSetChanged();
    }

    // 加在底部数据
    public void AddFooterItem(List<FileList.DataBean> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }

    // 修改上拉刷新状态
    public void changeMoreStatus(int status) {
        // Pass PULLUP_LOAD_MORE, LOADING_MORE or NO_LOAD_MORE; the full rebind refreshes the
        // footer text along with every other row.
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }

    // 提示没有更多数据了
    public void noMoreStatus(int status) {
        // Does the same as changeMoreStatus; the status passed in decides which footer text is
        // shown, so the caller supplies NO_LOAD_MORE.
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }
}
