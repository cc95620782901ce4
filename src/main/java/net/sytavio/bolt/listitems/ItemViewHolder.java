/*
 * Base for list rows: each subclass keeps its row views and fills them from a record of type T in
 * bind, given the row position.
 */
package net.sytavio.bolt.listitems;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.sytavio.bolt.account.IndexedRecord;

public abstract class ItemViewHolder<T extends IndexedRecord> extends RecyclerView.ViewHolder {

    ItemViewHolder(View rootView) {
        super(rootView);
    }

    public abstract void bind(int position, T model);
}
