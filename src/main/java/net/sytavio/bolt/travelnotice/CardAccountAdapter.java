/*
 * Adapter that renders NoticeExtras entries as stacked card tiles. Each tile shows an institution
 * label, a masked account number, an available balance and a ledger balance. getView reuses
 * recycled rows through a CardViewHolder kept in the view's tag, then styles the row by its
 * position and fills it from the entry. The background and text colours cycle through three card
 * styles every three rows. getLabel supplies the institution text, getOwner the account number,
 * getChannel the available balance and getKind the ledger balance.
 */
package net.sytavio.bolt.travelnotice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeExtras;

public class CardAccountAdapter extends ArrayAdapter<NoticeExtras>
{

    /**
     * Used to resolve colours and the not-applicable string; the null checks further down treat it
     * as possibly absent.
     */
    private Context context;
    /**
     * The same list handed to ArrayAdapter; getCount and getView read it directly.
     */
    private ArrayList<NoticeExtras> cardList;

    public CardAccountAdapter(Context context, ArrayList<NoticeExtras> cardList)
    {

        super(context, R.layout.list_cards_and_balances, cardList);
        this.context = context;
        this.cardList = cardList;
    }

    @Override
    public int getCount()
    {
        // A null list yields zero rows instead of an exception.
        if (cardList != null) {
            return cardList.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        CardViewHolder holder = null;
        NoticeExtras cardsAccount = cardList.get(position);

        // A row is inflated and its TextViews are looked up only when no recycled view is offered;
        // a recycled view brings back the holder stored in its tag, which avoids repeated
        // findViewById calls.
        if (convertView == null) {

            holder = new CardViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_cards_and_balances, parent, false);

            if (cardsAccount != null) {

                holder.financialInstitution = convertView.findViewById(R.id.tv_financial_institution);
                holder.accountNo = convertView.findViewById(R.id.tv_account_no);
                holder.availableBalance = convertView.findViewById(R.id.tv_available_balance);
                holder.ledgerBalance = convertView.findViewById(R.id.tv_ledger_balance);
                holder.availableBalanceLabel = convertView.findViewById(R.id.tv_txt_available_balance);
                holder.ledgerBalanceLabel = convertView.findViewById(R.id.tv_txt_ledger_balance);
            }

            // The holder is stored in the tag even when the lookups above were skipped, so every
            // view this adapter creates carries a CardViewHolder in its tag.
            convertView.setTag(holder);
        }
        else {

            holder = (CardViewHolder) convertView.getTag();
        }

        // The remainder picks the style: rows 0, 3 and 6 get card_stack_1, rows 1, 4 and 7 get
        // card_stack_2, and the rest get card_stack_3. For example, position 7 gives 7 % 3 = 1.
        // The style is applied on every call because a recycled view may still carry another
        // position's colours.
        int position1 = position % 3;

        if (position1 == 0) {

            convertView.setBackgroundResource(R.drawable.card_stack_1);
            holder.financialInstitution.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
            holder.availableBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
            holder.ledgerBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
            holder.accountNo.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
            holder.availableBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
            holder.ledgerBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
        }
        else if (position1 == 1) {
            convertView.setBackgroundResource(R.drawable.card_stack_2);
            holder.financialInstitution.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
            holder.availableBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
            holder.ledgerBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
            holder.accountNo.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
            holder.availableBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
            holder.ledgerBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
        }
        else {

            convertView.setBackgroundResource(R.drawable.card_stack_3);
            holder.financialInstitution.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
            holder.availableBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
            holder.ledgerBalance.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
            holder.accountNo.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
            holder.availableBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
            holder.ledgerBalanceLabel.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
        }

        if (cardsAccount != null) { // Update the TextViews with data
            holder.financialInstitution.setText(cardsAccount.getLabel());
            String accountNumber = cardsAccount.getOwner();
            // Only the last four characters of the owner value are kept, so it must be at least
            // four characters long. For example, "1234567812345678" is shown as three groups of
            // four mask characters followed by "5678".
            String endingXXXX = accountNumber.substring(accountNumber.length() - 4);
            String maskedAccountNumber = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 " + endingXXXX;
            holder.accountNo.setText(maskedAccountNumber);

            if (cardsAccount.getChannel() != null) {
                String value = cardsAccount.getChannel();
                // Plus signs are stripped and a dollar sign is prepended, so "+125.50" becomes
                // "$125.50".
                String newValue = value.replace("+", "");
                newValue = "$" + newValue;
                holder.availableBalance.setText(newValue);
            }
            else {

                // A null balance shows the not-applicable string, or empty text when no context is
                // available to resolve it.
                if (context == null) {
                    holder.availableBalance.setText("");
                }
                else {

                    holder.availableBalance.setText(context.getString(R.string.string_not_applicable));
                }
            }

            // The ledger balance follows the same rules as the available balance above.
            if (cardsAccount.getKind() != null) {
                String value = cardsAccount.getKind();
                String newValue = value.replace("+", "");
                newValue = "$" + newValue;
                holder.ledgerBalance.setText(newValue);
            }
            else {

                if (context == null) {
                    holder.ledgerBalance.setText("");
                }
                else {

                    holder.ledgerBalance.setText(context.getString(R.string.string_not_applicable));
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the six TextViews of one tile so that a recycled row can be refilled without looking
     * them up again.
     */
    public class CardViewHolder
    {
        TextView financialInstitution;
        TextView accountNo;
        TextView availableBalance;
        TextView ledgerBalance;
        TextView availableBalanceLabel;
        TextView ledgerBalanceLabel;
    }
}
