/*
 * Spinner adapter that lists IndexedRecord entries as one-line card or account labels. getView
 * reuses rows through a SpinnerViewHolder kept in the view's tag and chooses the text by the
 * record's concrete type. A NoticeExtras shows its label with the owner's last four characters,
 * unless it is the selection prompt. A NoticeDetails shows an optional comment prefix, its name
 * and a shortened detail. Records of any other type leave the row's text as it was.
 */
package net.sytavio.bolt.travelnotice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.IndexedRecord;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.account.NoticeExtras;

public class SpinnerAccountAdapter extends BaseAdapter
{

    private List<? extends IndexedRecord> accounts;
    private Context context;

    public SpinnerAccountAdapter(Context context, List<IndexedRecord> accounts)
    {
        this.accounts = accounts;

        this.context = context;

    }

    @Override
    public int getCount()
    {

        return accounts.size();
    }

    @Override
    public IndexedRecord getItem(int i)
    {
        return accounts.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the item id, so an id follows the slot rather than the record
        // when the list changes.
        return i;
    }

    @Override
    public int getItemViewType(int i)
    {
        // The record's own index is reported as its view type.
        return accounts.get(i).getIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        SpinnerViewHolder holder = null;
        IndexedRecord cardAccLists = accounts.get(position);

        // A row is inflated only when no recycled view is offered; otherwise the holder saved in
        // the tag is reused.
        if (convertView == null) {

            holder = new SpinnerViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_card_accounts_list_item, parent, false);

            if (cardAccLists != null) {

                holder.textView = convertView.findViewById(R.id.textViewCardAndAccInfo);
            }

            convertView.setTag(holder);
        }
        else {

            holder = (SpinnerViewHolder) convertView.getTag();
        }

        if (cardAccLists != null) { // Update the TextViews with data

            if (cardAccLists instanceof NoticeExtras) {
                NoticeExtras cardAccount = (NoticeExtras) cardAccLists;
                String  label = cardAccount.getLabel();
                String cardNumber = cardAccount.getOwner();


                // Apart from the "Select Card/Account" prompt entry, the owner's last four
                // characters are shown. Label "Debit" with "4111222233334444" gives "Debit - x4444".
                if (!cardNumber.equalsIgnoreCase("Select Card/Account")) {
                    cardNumber = label+ " - " + "x" + cardNumber.substring(cardNumber.length() - 4);
                }
                holder.textView.setText(cardNumber);
            }
            else if (cardAccLists instanceof NoticeDetails) {

                NoticeDetails singleCard = (NoticeDetails) cardAccLists;
                String prefix = "";

                // A non-null comment becomes a "comment - " prefix in front of the rest of the
                // text.
                if (singleCard.getComment() != null) {
                    prefix = singleCard.getComment() + " - ";

                }
                String cardNumber;
                String nickNameOrLabel = singleCard.getName();
                int length = singleCard.getDetail().length();
                // A detail longer than four characters is cut to "x" plus its last four; shorter
                // ones are shown whole. For example, name "Travel" with detail "987654" and
                // comment "Primary" gives "Primary - Travel - x7654".
                cardNumber = nickNameOrLabel + " - " + ((length > 4) ? "x" + singleCard.getDetail().substring(singleCard.getDetail().length() - 4) : singleCard.getDetail());

                holder.textView.setText(prefix + cardNumber);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's single TextView so a recycled row can be refilled without looking it up
     * again.
     */
    public class SpinnerViewHolder
    {
        TextView textView;
    }
}
