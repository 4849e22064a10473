/*
 * Adapts a list of data items for a RecyclerView, with any number of header rows placed before the
 * items. Each header's view type is its index in the header list, and all data rows share
 * TYPE_ITEM. Each ViewHolder carries the ItemHolder that built its view, so binding calls setData
 * and then bindView on that same object. Click and long-click listeners receive the data index,
 * which is the adapter position minus the header count. Every mutator calls notifyDataSetChanged
 * except refreshItem.
 */
package mf.xs.xsgm.ui.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 头部在前、数据项在后的列表适配器；点击回调的位置是数据项的下标
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.Holder> {

    /**
     * -1 can never equal a header type, because header types are the indexes 0 to n-1.
     */
    private static final int TYPE_ITEM = -1;

    private final List<T> mItems = new ArrayList<>();
    private final List<ItemHolder> mHeaders = new ArrayList<>();
    private ItemClickListener mClickListener;
    private ItemListeners.ItemLongClickListener mLongClickListener;

    /** 单个条目：创建视图，再把数据填进视图 */
    public interface ItemHolder<T> {
        View createView(ViewGroup parent);

        void bindView(View itemView);

        default void setData(T data) {
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    protected abstract ItemHolder<T> createItemHolder();

    @Override
    public int getItemViewType(int position) {
        // The header's position doubles as its view type, so onCreateViewHolder can look the
        // header up by viewType; with two headers, position 1 gives type 1 and position 5 gives
        // TYPE_ITEM.
        return position < mHeaders.size() ? position : TYPE_ITEM;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each data row gets a fresh ItemHolder from the subclass, so rows never share one, while
        // a header reuses the single instance passed to addHeader.
        ItemHolder holder = viewType == TYPE_ITEM ? createItemHolder() : mHeaders.get(viewType);
        Holder viewHolder = new Holder(holder.createView(parent), holder);
        if (viewType != TYPE_ITEM) {
            // 头部视图不进回收池：换上的新头部要用它自己的 createView 建视图
            viewHolder.setIsRecyclable(false);
        }
        return viewHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(Holder holder, int position) {
        if (position < mHeaders.size()) {
            holder.itemHolder.bindView(holder.itemView);
            return;
        }
        // The data index is the position minus the header count; with two headers, position 2
        // reads mItems[0].
        holder.itemHolder.setData(mItems.get(position - mHeaders.size()));
        holder.itemHolder.bindView(holder.itemView);
        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) {
                // The position is read when the click happens rather than when the row is bound,
                // so it follows later moves; with one header, a click at adapter position 3
                // reports 2.
                mClickListener.onItemClick(v, holder.getAdapterPosition() - mHeaders.size());
            }
        });
        // With no listener the lambda returns false, which leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener(v -> mLongClickListener != null
                && mLongClickListener.onItemLongClick(v, holder.getAdapterPosition() - mHeaders.size()));
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mItems.size();
    }

    public void addHeader(ItemHolder header) {
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    public void removeAllHeaders() {
        mHeaders.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is cleared before copying, so the adapter keeps its own entries and later changes
     * to the caller's list do not reach it.
     */
    public void refreshItems(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void updateItems(List<T> items) {
        refreshItems(items);
    }

    /**
     * The position goes straight to notifyItemChanged, so it counts headers, unlike the data index
     * that getItem takes.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void removeItem(T item) {
        // Removes the first element equal to item. If there is none, nothing is removed, but the
        // list is still redrawn.
        mItems.remove(item);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    public List<T> getItems() {
        // Returns a copy, so callers cannot change the rows without the adapter being notified.
        return new ArrayList<>(mItems);
    }

    public int getCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemListeners.ItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    /**
     * Keeps the ItemHolder that created itemView so onBindViewHolder can feed it data.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final ItemHolder itemHolder;

        Holder(View itemView, ItemHolder itemHolder) {
            super(itemView);
            this.itemHolder = itemHolder;
        }
    }
}
