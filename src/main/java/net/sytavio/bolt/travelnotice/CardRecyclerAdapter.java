/*
 * RecyclerView adapter over IndexedRecord items in which each record's getIndex value is its view
 * type. RecyclerView passes that type to onCreateViewHolder, which delegates to ViewHolderFactory
 * with the stored context and action listener. onBindViewHolder then hands the holder its position
 * and record through bind.
 */
package net.sytavio.bolt.travelnotice;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.listeners.ItemActionListener;
import net.sytavio.bolt.listitems.ItemViewHolder;
import net.sytavio.bolt.listitems.ViewHolderFactory;

public class CardRecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder<? extends IndexedRecord>>
{
    private List<? extends IndexedRecord> items;
    private Context context;
    private ItemActionListener listener;

    public CardRecyclerAdapter(ItemActionListener listener, Context context, List<IndexedRecord> items){
        this.items = items;
        this.context = context;
        this.listener = listener;

    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position){
        holder.bind(position, items.get(position));
    }

    @Override
    public int getItemViewType(int position){
        // Records that return the same index share a view type, so RecyclerView can reuse their
        // holders for one another.
        return items.get(position).getIndex();
    }

    @Override
    public ItemViewHolder<? extends IndexedRecord> onCreateViewHolder(ViewGroup parent, int view){
        return ViewHolderFactory.create(context, listener, parent, view);
    }
}
