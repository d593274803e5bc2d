/*
 * Presents header rows followed by the wrapped adapter's items as one list. Positions below the
 * header count map to headers by index in the slot-sorted array. Other positions are shifted down
 * by that count before they reach the inner adapter, and the inner adapter's change notices come
 * back shifted up by the same count. Three SparseArrays must stay in step (slot to header, slot to
 * type, type to header), and setHeaderView and removeHeaderView update all three. Header changes
 * are not announced to the RecyclerView, so the caller must notify after making them.
 */
package net.cynefen.ares.framework.view.recycleview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a RecyclerView adapter and shows header rows above its items. Headers sit in numbered
 * slots, in slot order; setting a header into a taken slot replaces it. Positions handed to the
 * wrapped adapter are its own (without the headers).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A header row: makes its view and fills it.
     */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View view);
    }

    /** View types of headers count down from here, far below any type of a wrapped adapter. */
    private static final int HEADER_TYPE_BASE = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter mInnerAdapter;
    /** Slot to header, kept sorted by slot. */
    private final SparseArray<ItemView> mHeaders = new SparseArray<>();
    /** Slot to the view type given to the header in that slot. */
    private final SparseArray<Integer> mHeaderTypes = new SparseArray<>();
    /** View type to header, for onCreateViewHolder. */
    private final SparseArray<ItemView> mHeadersByType = new SparseArray<>();
    // Only decremented and never reset, so a type is never reused, even after its header is
    // removed.
    private int mNextHeaderType = HEADER_TYPE_BASE;

    public HeaderFooterAdapter(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
        mInnerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Example: with 2 headers, a change to inner item 0 is reported at outer position
                // 2. The header count is read when the notice arrives.
                notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getHeadersCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getHeadersCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // RecyclerView only moves one item at a time.
                int headers = getHeadersCount();
                notifyItemMoved(fromPosition + headers, toPosition + headers);
            }
        });
    }

    /**
     * Puts the header into the slot, replacing the one there. The caller notifies the change.
     */
    public void setHeaderView(int slot, ItemView header) {
        // Removing first drops the old header's type from mHeadersByType, so that type can no
        // longer create views.
        removeHeaderView(slot);
        // Each header gets its own view type, so a replaced header never binds into a view made
        // by another one.
        int type = mNextHeaderType--;
        mHeaders.put(slot, header);
        mHeaderTypes.put(slot, type);
        mHeadersByType.put(type, header);
    }

    /**
     * Removes the header of the slot, if any. The caller notifies the change.
     */
    public void removeHeaderView(int slot) {
        // SparseArray.get returns null for a slot with no header, and removing absent keys does
        // nothing, so clearing an empty slot is harmless.
        Integer type = mHeaderTypes.get(slot);
        if (type != null) {
            mHeadersByType.remove(type);
        }
        mHeaders.remove(slot);
        mHeaderTypes.remove(slot);
    }

    private int getHeadersCount() {
        return mHeaders.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeadersCount();
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // valueAt follows key order and SparseArray keeps keys sorted: with headers in slots 5
            // and 2, position 0 is slot 2. Slots need not be contiguous.
            return mHeaderTypes.valueAt(position);
        }
        return mInnerAdapter.getItemViewType(position - getHeadersCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header types are looked up first; any type not found there belongs to the inner adapter.
        ItemView header = mHeadersByType.get(viewType);
        if (header != null) {
            return new HeaderViewHolder(header.onCreateView(parent));
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            // Bound by index, in the same slot order that getItemViewType used.
            mHeaders.valueAt(position).onBindView(holder.itemView);
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeadersCount());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mInnerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mInnerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header holders are not passed on, since the inner adapter did not create them.
        if (!(holder instanceof HeaderViewHolder)) {
            mInnerAdapter.onViewRecycled(holder);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
