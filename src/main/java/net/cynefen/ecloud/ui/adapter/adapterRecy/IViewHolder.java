package net.cynefen.ecloud.ui.adapter.adapterRecy;

/**
 * Lets a view holder report its position in the adapter.
 */
public interface IViewHolder {

    /**
     * 获取 adapter position 方法
     */
    int getAdpPosition();
}
