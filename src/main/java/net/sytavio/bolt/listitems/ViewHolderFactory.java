/*
 * Builds the holder for a RecyclerView row type. Type 0 inflates list_item_accounts into an
 * AccountViewHolder, and any other value inflates list_cards_and_balances into a
 * CardBalanceViewHolder.
 */
package net.sytavio.bolt.listitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.listeners.ItemActionListener;

public class ViewHolderFactory {

    public static ItemViewHolder<? extends IndexedRecord> create(Context context, ItemActionListener listener, ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                // Inflation uses the parent's context with attachToRoot set to false, leaving
                // attachment to the RecyclerView. The context passed in goes to the holder for its
                // strings and colors.
                return new AccountViewHolder(context, listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_accounts, parent, false));
            default:
                return new CardBalanceViewHolder(context, listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cards_and_balances, parent, false));
        }
    }
}
