package net.cynefen.ecloud.ui.adapter.adapterRecy;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Contract for an adapter with optional header and footer views around the data; VH is the holder
 * type and M the item type.
 */
public interface IAdapter<VH, M> {

    /**
     * 获取数据
     */
    List<M> getData();

    /**
     * 设置数据
     */
    void setData(List<M> mList);

    /**
     * 加入 Header 方法
     */
    void addHeaderView(View header);

    /**
     * 加入 Footer 方法
     */
    void addFooterView(View footer);

    /**
     * 获取 View Type 扩展接口
     */
    int getAdvanceViewType(int position);

    /**
     * 创建 ViewHolder 抽象方法
     */
    RecyclerView.ViewHolder onCreateAdvanceViewHolder(ViewGroup parent, int viewType);

    /**
     * 绑定 ViewHolder 抽象方法
     */
    void onBindAdvanceViewHolder(VH holder, int position);

    /**
     * 设置单击监听器方法
     */
    void setListener(ItemClickInterface<M> mListener);
}
