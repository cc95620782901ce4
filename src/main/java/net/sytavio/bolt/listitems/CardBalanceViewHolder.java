/*
 * Fills one card row with balances from a NoticeExtras record. The constructor finds seven views
 * once. bind() attaches two click handlers: the row click reports the position and record to the
 * shared ItemActionListener, and the indicator click shows an alert. It then picks one of three
 * rotating styles by position and writes the label, a masked number and two dollar balances.
 * Unlike the account row, the indicator here is hidden only for a phone value of "0".
 */
package net.sytavio.bolt.listitems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.listeners.ItemActionListener;
import net.sytavio.bolt.util.AppUtils;

public class CardBalanceViewHolder extends ItemViewHolder<NoticeExtras> {

    private Context context;
    private View rootView;

    private ImageView indicatorView;
    private TextView institutionView;
    private TextView accountIDView;
    private TextView availableBalanceView;
    private TextView ledgerBalanceView;
    private TextView availableTxtBalanceView;
    private TextView ledgerTxtBalanceView;

    private ItemActionListener clickListener;

    /**
     * All views are resolved once here, so repeated bind() calls on recycled holders only need to
     * set values.
     */
    CardBalanceViewHolder(Context context, ItemActionListener clickListener, View rootView) {
        super(rootView);
        this.context = context;
        this.rootView = rootView;
        this.clickListener = clickListener;

        indicatorView = rootView.findViewById(R.id.imageViewDefaultResIndicator);
        institutionView = rootView.findViewById(R.id.tv_financial_institution);
        accountIDView = rootView.findViewById(R.id.tv_account_no);
        availableBalanceView = rootView.findViewById(R.id.tv_available_balance);
        ledgerBalanceView = rootView.findViewById(R.id.tv_ledger_balance);
        availableTxtBalanceView = rootView.findViewById(R.id.tv_txt_available_balance);
        ledgerTxtBalanceView = rootView.findViewById(R.id.tv_txt_ledger_balance);
    }

    @Override
    public void bind(final int position, final NoticeExtras model) {


        //A row click method
        rootView.setOnClickListener(view -> clickListener.onItemAction(view, position, model));


        indicatorView.setOnClickListener(v -> AppUtils.showAlertDialog(context.getString(R.string.msg_app_name), context.getString(R.string.default_reciver_message), context));

        // position % 3 picks the style, so rows 0, 3 and 6 share card_stack_1, and rows 2 and 5
        // share card_stack_3. Each case recolors all six text views, since recycled views keep
        // their earlier colors.
        switch (position % 3) {
            case 0:
                rootView.setBackgroundResource(R.drawable.card_stack_1);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                availableBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                ledgerBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                availableTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                ledgerTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                break;
            case 1:
                rootView.setBackgroundResource(R.drawable.card_stack_2);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                availableBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                ledgerBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                availableTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                ledgerTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                break;
            case 2:
                rootView.setBackgroundResource(R.drawable.card_stack_3);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                availableBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                ledgerBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                availableTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                ledgerTxtBalanceView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                break;
        }

        // A null model leaves the texts and the indicator's visibility as they were. Otherwise
        // getPhone() must be non-null. "0" in any case hides the indicator, and any other value,
        // even an empty one, shows it.
        if (model != null) {
            // show indicator image if the default reciever is ture
            indicatorView.setVisibility(
                    model.getPhone().equalsIgnoreCase("0") ? View.GONE : View.VISIBLE
            );

            // Setting values on views...
            institutionView.setText(model.getLabel());

            // replacing the first 12 digit to dots
            String dots = model.getOwner();
            // Three fixed dot groups replace everything except the last four characters, whatever
            // the real length, so owner "4111222233334444" becomes "•••• •••• •••• 4444".
            // getOwner() must be non-null and have at least four characters, or substring throws.
            String replaceText = "••••" + " " + "••••" + " " + "••••" + " " + dots.substring(dots.length() - 4);
            // Setting account id
            accountIDView.setText(replaceText);


            //setting available balance's value
            if (model.getChannel() == null) {
                // A null channel shows the not-applicable string, or empty text when the holder
                // has no context.
                if (context == null) {
                    availableBalanceView.setText("");
                } else {
                    availableBalanceView.setText(context.getString(R.string.string_not_applicable));
                }
            } else {
                // Every "+" is removed before the "$" prefix is added, so "+125.40" becomes
                // "$125.40". The rest of the text is shown unchanged, with no other number
                // formatting.
                availableBalanceView.setText("$".concat(model.getChannel().replace("+", "")));
            }

            //setting ledgerBalance's value
            if (model.getKind() == null) {
                // This uses the same fallback as the available balance, but it depends on
                // getKind().
                if (context == null) {
                    ledgerBalanceView.setText("");
                } else {
                    ledgerBalanceView.setText(context.getString(R.string.string_not_applicable));
                }
            } else {
                // A getKind() value of "+80.00" is shown as "$80.00".
                ledgerBalanceView.setText("$".concat(model.getKind().replace("+", "")));
            }
        }
    }
}
