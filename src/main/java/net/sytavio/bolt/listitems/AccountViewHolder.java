/*
 * Fills one account row of a RecyclerView list. The constructor looks up the row's views once.
 * bind() then sets the click handlers, picks one of three rotating card styles by position, and
 * writes masked account text from a NoticeDetails record. Row clicks go to the shared
 * ItemActionListener with the row's position and record.
 */
package net.sytavio.bolt.listitems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.NoticeDetails;
import net.sytavio.bolt.listeners.ItemActionListener;
import net.sytavio.bolt.util.AppUtils;

public class AccountViewHolder extends ItemViewHolder<NoticeDetails> {

    private Context context;
    private View rootView;

    private ImageView indicatorView;
    private TextView institutionView;
    private TextView accountIDView;
    private TextView accountTypeView;

    private ItemActionListener clickListener;

    /**
     * Views are looked up once per holder here, so bind() can run again for each recycled row
     * without searching the layout.
     */
    AccountViewHolder(Context context, ItemActionListener clickListener, View rootView) {
        super(rootView);
        this.context = context;
        this.rootView = rootView;
        this.clickListener = clickListener;

        indicatorView = rootView.findViewById(R.id.imageViewDefaultResIndicator);
        institutionView = rootView.findViewById(R.id.tv_financial_institution);
        accountIDView = rootView.findViewById(R.id.tv_account_no);
        accountTypeView = rootView.findViewById(R.id.tv_account_type);
    }

    @Override
    public void bind(final int position, final NoticeDetails model) {
        //A row click method
        rootView.setOnClickListener(view -> clickListener.onItemAction(view, position, model));


        indicatorView.setOnClickListener(v -> AppUtils.showAlertDialog(context.getString(R.string.msg_app_name), context.getString(R.string.default_reciver_message), context));


        // Styles cycle every three rows. Position 4 gives 4 % 3 = 1, which selects card_stack_2
        // and text_color_card2. Each case sets all three text colors, since a recycled holder
        // keeps the previous row's colors.
        switch (position % 3) {
            case 0:
                rootView.setBackgroundResource(R.drawable.card_stack_1);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                accountTypeView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card1));
                break;
            case 1:
                rootView.setBackgroundResource(R.drawable.card_stack_2);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                accountTypeView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card2));
                break;
            case 2:
                rootView.setBackgroundResource(R.drawable.card_stack_3);
                institutionView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                accountIDView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                accountTypeView.setTextColor(ContextCompat.getColor(context, R.color.text_color_card3));
                break;
        }

        // With a null model, only the listeners and style are applied, and the texts keep whatever
        // a recycled row held. getStatus() must not be null. A status of "1" in any case shows the
        // indicator, and anything else hides it.
        if (model != null) {
            // show indicator image if the default reciever is ture
            indicatorView.setVisibility(model.getStatus().equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);

            //setting values on views
            institutionView.setText(model.getComment());
            accountIDView.setText(model.getDetail());
            // A detail longer than four characters is shown as "x" plus its last four characters,
            // so "123456789" becomes "x6789". A detail of "1234" is shown unchanged.
            String replaceText = model.getDetail().length() > 4 ? ("x" + model.getDetail().substring(model.getDetail().length() - 4)) : model.getDetail();
            accountIDView.setText(replaceText);
            accountTypeView.setText(String.format("%s ACCOUNT", model.getName().toUpperCase()));
        }
    }
}
