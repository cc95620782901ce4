/*
 * Callback for actions on a list item at a given position, overloaded to carry either notice type.
 */
package net.sytavio.bolt.listeners;

import android.view.View;

import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;

public interface ItemActionListener {
    void onItemAction(View view, int pos, NoticeDetails notice);

    void onItemAction(View view, int pos, NoticeExtras notice);
}
