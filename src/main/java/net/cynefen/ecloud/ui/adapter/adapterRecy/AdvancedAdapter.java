/*
 * Lays out headers, then the rows of mData, then footers in one flat sequence. Every adapter
 * position maps to one of the three parts. getItemViewType gives each header and footer its own
 * negative view type. onCreateViewHolder reverses that code to find the stored view. Subclasses
 * handle only row types, and these must be at least TYPE_FOOTER plus the footer count, so
 * non-negative types always work.
 */
package net.cynefen.ecloud.ui.adapter.adapterRecy;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of items of type M, with optional header and footer views around them.
 * Subclasses make and bind the item rows (holders of type VH) through the advance methods, whose
 * positions count items only.
 */
public abstract class AdvancedAdapter<VH extends RecyclerView.ViewHolder, M> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements IAdapter<VH, M> {

    /** view types of headers and footers, below those of the rows */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    /**
     * Headers take types from Integer.MIN_VALUE upward and footers from MIN_VALUE/2 upward.
     * Anything below TYPE_FOOTER is therefore a header.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    protected List<M> mData = new ArrayList<>();
    private final List<View> mHeaders = new ArrayList<>();
    private final List<View> mFooters = new ArrayList<>();
    private ItemClickInterface<M> mListener;

    @Override
    public List<M> getData() {
        return mData;
    }

    @Override
    public void setData(List<M> mList) {
        // The list is swapped without a notify, so the caller must notify afterwards.
        mData = mList;
    }

    @Override
    public void addHeaderView(View header) {
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    @Override
    public void addFooterView(View footer) {
        mFooters.add(footer);
        notifyDataSetChanged();
    }

    @Override
    public void setListener(ItemClickInterface<M> mListener) {
        this.mListener = mListener;
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mData.size() + mFooters.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mHeaders.size()) {
            // Each header gets its own type because the holder must wrap that exact view. For
            // example, with two headers, positions 0 and 1 give MIN_VALUE and MIN_VALUE+1.
            return TYPE_HEADER + position;
        }
        int item = position - mHeaders.size();
        if (item >= mData.size()) {
            // With 2 headers, 3 rows and 1 footer, position 5 gives item 3. That is footer 0, of
            // type TYPE_FOOTER.
            return TYPE_FOOTER + item - mData.size();
        }
        return getAdvanceViewType(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < TYPE_FOOTER) {
            return new ViewHolder(mHeaders.get(viewType - TYPE_HEADER));
        }
        // Types from TYPE_FOOTER up to TYPE_FOOTER plus the footer count map back to a footer
        // index. Anything higher is a subclass row type.
        if (viewType < TYPE_FOOTER + mFooters.size()) {
            return new ViewHolder(mFooters.get(viewType - TYPE_FOOTER));
        }
        return onCreateAdvanceViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int item = position - mHeaders.size();
        // Headers and footers are bound once, when made, so they are skipped here.
        if (item < 0 || item >= mData.size()) {
            return;
        }
        if (mListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uses the row index fixed at bind time.
                    mListener.onItemClick(mData.get(item), item);
                }
            });
        }
        onBindAdvanceViewHolder((VH) holder, item);
    }

    /** A row's holder, which knows its item's position. */
    public class ViewHolder extends RecyclerView.ViewHolder implements IViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public int getAdpPosition() {
            // Gives the row index in mData by removing the header offset from the adapter
            // position.
            return getAdapterPosition() - mHeaders.size();
        }
    }
}
