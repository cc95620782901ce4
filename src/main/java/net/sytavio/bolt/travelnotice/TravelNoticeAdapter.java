/*
 * Shows travel notices as a list of stacked cards, each with a details section that opens and
 * closes. getView inflates a row once, caches its views in a ViewHolder stored as the row tag, and
 * rebinds the data each time the row is reused. The row's position is written into a hidden
 * TextView, so the edit and remove handlers read the current position instead of the one from when
 * the row was inflated. Edit swaps in CreateTravelNoticeFragment in edit mode, and remove hands
 * the notice to the listener. setRemoveMode switches rows between the edit and remove buttons.
 */
package net.sytavio.bolt.travelnotice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.account.TravelNotice;
import net.sytavio.bolt.travel.CreateTravelNoticeFragment;
import net.sytavio.bolt.util.AppUtils;

public class TravelNoticeAdapter extends ArrayAdapter<TravelNotice>{
    /**
     * When true, rows show the remove button instead of the edit button. Set through setRemoveMode
     * and applied the next time getView binds a row.
     */
    private boolean loading;
    /**
     * Together with expandedView, tracks the one details section currently open. Until a row has
     * been expanded, expandedView is null.
     */
    private int expandedPosition=0;
    private View expandedView;
    private TravelNoticeListener listener;
    private ArrayList<TravelNotice> travelNotices;
    private FragmentManager fragmentManager;
    private Context context;

    /**
     * Formats with US month/day/year digits, zero-padded, e.g. 03/07/ followed by the four-digit
     * year.
     */
    private String formatDate(Date date){
        return new SimpleDateFormat("MM/dd/yyyy",
                Locale.US).format(date);
    }
    /**
     * Views are looked up once per inflated row and reused through the row tag when the view is
     * recycled.
     */
    public class ViewHolder {
        TextView hiddenIdText,summaryText,periodText,fiNameText,submissionDateText,panNumberText,destinationsText,noteText,submittedLabel;
        ImageButton editButton,removeButton,upButton;
        LinearLayout expandLayout,tripLayout;
    }

    public TravelNoticeAdapter(TravelNoticeListener travelNoticeListener, FragmentManager fragmentManager, Context context, ArrayList<TravelNotice> travelNotices) {
        super(context,R.layout.list_travel_notices,travelNotices);
        this.listener=travelNoticeListener;
        this.fragmentManager=fragmentManager;
        this.context=context;
        this.travelNotices=travelNotices;
    }

    /**
     * Despite the field name, this only picks which button the rows show.
     */
    public void setRemoveMode(boolean loading) {
        this.loading = loading;
    }

    /**
     * The note, destinations and hidden id texts keep their layout colours. The edit button is
     * tinted with a colour filter instead.
     */
    private void applyTextColors(ViewHolder viewHolder,int colorId){
        viewHolder.summaryText.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.periodText.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.fiNameText.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.submissionDateText.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.panNumberText.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.submittedLabel.setTextColor(ContextCompat.getColor(context, colorId));
        viewHolder.editButton.setColorFilter(ContextCompat.getColor(context, colorId));
    }
    /**
     * Uses the device locale and a 24-hour clock, with dashes in the date.
     */
    private String formatDateTime(Date date){
        return new SimpleDateFormat("MM-dd-yyyy HH:mm",
                Locale.getDefault()).format(date);
    }
    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for one.
        return travelNotices !=null?travelNotices.size():0;
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        TravelNotice requestById= travelNotices.get(pos);
        if(convertView==null){
            viewHolder=new ViewHolder();
            view= LayoutInflater.from(getContext()).inflate(R.layout.list_travel_notices, parent, false);

            if(requestById!=null){
                viewHolder.hiddenIdText = (TextView) view.findViewById(R.id.textHiddenId);
                viewHolder.summaryText = (TextView) view.findViewById(R.id.tv_travel_notice_summary);
                viewHolder.periodText = (TextView) view.findViewById(R.id.tv_travel_notice_period);
                viewHolder.fiNameText = (TextView) view.findViewById(R.id.tv_fi_name);
                viewHolder.submissionDateText = (TextView) view.findViewById(R.id.tv_submission_date);
                viewHolder.panNumberText = (TextView) view.findViewById(R.id.tv_pan_number);
                viewHolder.destinationsText = (TextView) view.findViewById(R.id.tv_destinations);
                viewHolder.noteText = (TextView) view.findViewById(R.id.tv_note);
                viewHolder.submittedLabel = (TextView) view.findViewById(R.id.lbl_submitted);
                viewHolder.editButton = (ImageButton) view.findViewById(R.id.img_btn_edit_trip);
                viewHolder.removeButton = (ImageButton) view.findViewById(R.id.img_btn_remove_trip);
                viewHolder.upButton = (ImageButton) view.findViewById(R.id.img_btn_up_trip);
                viewHolder.expandLayout = (LinearLayout) view.findViewById(R.id.ll_trip_expand);
                viewHolder.tripLayout = (LinearLayout) view.findViewById(R.id.ll_trip);

                // The index is read from the hidden text because this listener stays with the view
                // while the view is recycled for other positions.
                viewHolder.editButton.setOnClickListener(v -> {

                    int index = Integer.parseInt(viewHolder.hiddenIdText.getText().toString());
                    TravelNotice travelNotice = travelNotices.get(index);
                    CreateTravelNoticeFragment fragment = CreateTravelNoticeFragment.newInstance("edit",context,travelNotice,"navigation");
                    if (fragmentManager != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        fragmentTransaction.commit();
                    }

                });
                // Collapses the previously opened section when the tapped row's inflation-time
                // position differs, then toggles this row's section. A null expandedView throws
                // inside the try and is only logged.
                viewHolder.tripLayout.setOnClickListener(v -> {
                    try {
                        if(expandedPosition!=pos) {
                            expandedView.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e){
                        AppUtils.logInfo("onClick"+e.toString());
                    }
                    viewHolder.expandLayout.setVisibility(viewHolder.expandLayout.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
                    if(viewHolder.expandLayout.getVisibility()==View.VISIBLE){
                        expandedView=viewHolder.expandLayout;
                        expandedPosition=pos;
                    }

                });
                // Collapses this row without clearing expandedView, which still refers to it.
                viewHolder.upButton.setOnClickListener(v -> viewHolder.expandLayout.setVisibility(View.GONE));

                viewHolder.removeButton.setOnClickListener(v -> {
                    int index = Integer.parseInt(viewHolder.hiddenIdText.getText().toString());
                    TravelNotice travelNotice = travelNotices.get(index);
                    listener.onRemove(travelNotice);
                });
            }
            view.setTag(viewHolder);
        }else{
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The hidden text keeps the row position for the click handlers
        viewHolder.hiddenIdText.setText(String.valueOf(pos));
        // In remove mode the edit button is hidden; otherwise the remove button is hidden.
        if(loading) {
            viewHolder.removeButton.setVisibility(View.VISIBLE);
            viewHolder.editButton.setVisibility(View.GONE);
        }else{
            viewHolder.editButton.setVisibility(View.VISIBLE);
            viewHolder.removeButton.setVisibility(View.GONE);
        }
        try{
            // Every rebind starts collapsed, so a recycled view does not carry another row's open
            // state.
            viewHolder.expandLayout.setVisibility(View.GONE);
        }catch (Exception e){
            AppUtils.logInfo("While close the opened"+e);
        }
        // Backgrounds and text colours cycle every three positions. For example, position 4 gives
        // 4 % 3 = 1, so card_stack_2 and text_color_card2 are used.
        if(pos % 3 == 0) {
            view.setBackgroundResource(R.drawable.card_stack_1);
            applyTextColors(viewHolder,R.color.text_color_card1);
        } else if(pos % 3 == 1) {
            view.setBackgroundResource(R.drawable.card_stack_2);
            applyTextColors(viewHolder,R.color.text_color_card2);
        } else {
            view.setBackgroundResource(R.drawable.card_stack_3);
            applyTextColors(viewHolder,R.color.text_color_card3);
        }

        if(requestById!=null){
            // The region is shown unless it is empty, in which case the reference is shown.
            viewHolder.summaryText.setText(!requestById.getRegion().equals("")?requestById.getRegion():requestById.getReference());
            String travelPeriod="";
            // The period is shown only when both start text and updated-on are non-null. It spans
            // from the start date to the updatedAt date.
            if(requestById.getStartText()!=null&&requestById.getUpdatedOn()!=null){
                travelPeriod=formatDate(requestById.getStartDate())+" - "+formatDate(requestById.getUpdatedAt());
            }
            viewHolder.periodText.setText(travelPeriod);
            viewHolder.fiNameText.setText(requestById.getSummary());

            String submission=requestById.getPublishedText()!=null?formatDateTime(requestById.getPublishedAt()):"";
            viewHolder.submissionDateText.setText(submission);
            String panNo=requestById.getCardNumber();
            // Requires a non-null card number of at least four characters. For example,
            // "4111111111111234" becomes " 1234".
            panNo=" "+ panNo.substring(panNo.length()-4);
            viewHolder.panNumberText.setText(panNo);
            String destinations =null;
            try {
                destinations = requestById.getCode();
                destinations = destinations.replaceAll("##", ", ");
            }catch(Exception e){
                AppUtils.logInfo("while set destination to list");
            }
            viewHolder.destinationsText.setText(destinations==null?requestById.getCode():destinations);
            // An empty string is set when there is no title, so a recycled row does not keep the
            // previous note.
            if(requestById.getTitle()!=null){
                viewHolder.noteText.setText(requestById.getTitle());
            }else{
                viewHolder.noteText.setText("");
            }
        }
        return view;
    }
    public interface TravelNoticeListener{
        void onRemove(TravelNotice travelNotice);
    }
}
