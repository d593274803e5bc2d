package net.cynefen.ecloud.ui.adapter.adapterRecy;

/**
 * Receives the clicked item and its position, typed by the adapter's item type.
 */
public interface ItemClickInterface<M> {

    /**
     * 监听器实体类 M 为泛型
     * @param t 点击事件的 Item 实体类
     */
    void onItemClick(M t, int position);
}
