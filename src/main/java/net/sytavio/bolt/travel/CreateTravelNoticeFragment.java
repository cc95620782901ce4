/*
 * Collects a travel notice's card, trip dates, nickname, notes and up to fifteen destinations,
 * checks them, and sends them as a SOAP request that creates a new notice or updates an existing
 * one. onCreateView builds the destination option list, binds views, lets configureMode prefill
 * the form from the passed notice in edit mode, and wires a chain of destination spinners. In that
 * chain each real choice writes into destinationMap and reveals the next slot. Date pickers are
 * bounded by the static millisecond ranges set by initStartDateRange and updateEndDateRange, and a
 * text watcher reruns updateEndDateRange whenever the start date changes. Submit runs
 * validateInput, then addTravelNotice or updateTravelNotice; each request stores cookies, parses
 * its reply into the shared SessionManager document and logs out on the session error code, and a
 * success dialog's OK button swaps this form for TravelNoticeFragment.
 */
package net.sytavio.bolt.travel;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.account.Couple;
import net.sytavio.bolt.account.TravelNotice;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Its state is set by newInstance writing fields directly rather than through fragment arguments.
 * mode is read with equalsIgnoreCase and in a switch throughout, so it must be non-null, and
 * configureMode only reacts to "create" and "edit".
 */
public class CreateTravelNoticeFragment extends SessionFragment {
    /**
     * Epoch-millisecond bounds handed to DatePickerFragment. They are static, so every instance of
     * this fragment shares and overwrites them. initStartDateRange sets the start pair each time a
     * view is created, and updateEndDateRange sets the end pair whenever the start text changes or
     * an edit form loads.
     */
    public static long minStartDateMillis;
    public static long maxStartDateMillis;
    public static long minEndDateMillis;
    public static long maxEndDateMillis;
    /**
     * One listener serves the two date buttons, submit and cancel, and dispatches on view id. The
     * start and end date fields get matching lambdas in bindViews, so a change to a picker rule
     * has to be made in both places.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            switch (v.getId()) {
                case R.id.img_btn_trip_start_date:
                    // "create".endsWith(mode) is true when mode is "create", so a new notice may
                    // always repick its start date. Otherwise the start date may be repicked only
                    // while the current text parses to a day after today.
                    if ("create".endsWith(mode)) {
                        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minStartDateMillis, maxStartDateMillis);
                        datePickerFragment.setDateSetListener(startDateSetListener);
                        datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
                    } else {
                        String startDate = startDateField.getText().toString();
                        if (isFutureDate(startDate)) {
                            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minStartDateMillis, maxStartDateMillis);
                            datePickerFragment.setDateSetListener(startDateSetListener);
                            datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
                        } else {
                            // Reached in edit mode when the loaded start date is today or earlier;
                            // configureMode has usually disabled this button in that case already.
                            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Start date can't be modified after trip has started.", context);
                        }
                    }
                    break;
                case R.id.img_btn_trip_end_date:
                    // startDateChosen is set by the start-date text watcher, so in create mode the
                    // end picker stays closed until a start date exists and minEndDateMillis has
                    // been computed from it. In edit mode both dates were loaded, so the picker
                    // opens directly with the range computed at load.
                    if (startDateChosen || !"create".endsWith(mode)) {
                        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minEndDateMillis, maxEndDateMillis);
                        datePickerFragment.setDateSetListener(endDateSetListener);
                        datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
                    } else {
                        Toast.makeText(context, "Kindly select start date first.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btn_submit:
                    // validateInput shows its own alert for the first failing check, so a false
                    // result needs no message here. The keyboard is hidden whether or not a
                    // request is sent.
                    if (validateInput()) {
                        if (mode.equalsIgnoreCase("create"))
                            addTravelNotice();
                        else
                            updateTravelNotice();
                    }
                    hideKeyboard(v);

                    break;
                case R.id.btn_cancel:
                    hideKeyboard(v);
                    returnToList();
                    break;
            }
        }
    };
    /**
     * Maps a slot number, as the strings "1" to "15", to the destination text chosen in that slot.
     * A slot on the placeholder has no entry, so the map's size is the number of real choices;
     * validateInput requires at least one, and joinDestinations turns the values into the request
     * string.
     */
    private HashMap<String, String> destinationMap;
    // destination spinner
    private ArrayList<String> destinationList;
    /**
     * Fifteen destination slots. Only the first is set up in onCreateView; each later one gets an
     * adapter and becomes visible when its predecessor's listener sees a real choice.
     */
    private SearchableSpinner destinationSpinner1, destinationSpinner2, destinationSpinner3, destinationSpinner4, destinationSpinner5, destinationSpinner6, destinationSpinner7, destinationSpinner8, destinationSpinner9, destinationSpinner10, destinationSpinner11, destinationSpinner12, destinationSpinner13, destinationSpinner14, destinationSpinner15;
    private ImageButton startDateButton, endDateButton;
    private Button submitButton, cancelButton;
    private EditText startDateField, endDateField, nicknameField, notesField;
    private Spinner cardSpinner;
    private EditText cardNumberField;
    private TextView headerText;
    private SessionManager sessionManager = null;
    private TravelNotice travelNotice;
    /**
     * The text fields here are overwritten inside each request's getBody and the response
     * handlers, so they hold values from the last request built or parsed rather than live form
     * state.
     */
    private String mode, startDateText, endDateText, tripNickname, selectedCardNumber, tripNotes,
            requestBody, errorMessage, responseCode, errorCode, backFragmentTag;
    /**
     * The selected card's record from sessionManager.cardList2, or null while the card spinner is
     * on position 0. validateInput uses it for the expiry lookup and falls back to travelNotice
     * when it is null.
     */
    private Couple selectedCardDetails;
    /**
     * Positions in destinationList of the saved notice's destinations, in the order they appear in
     * the saved string, filled by selectDestinations. Slot n restores its choice from element n -
     * 1.
     */
    private ArrayList<Integer> selectedDestinationIndexes = new ArrayList<>();
    /**
     * How many saved destinations are still waiting to be restored. Each setupDestinationSpinnerN
     * applies its saved index only while this is positive, then decrements it. For a notice with
     * two known destinations it starts at 2: slot 1 applies element 0 and leaves 1, slot 2 applies
     * element 1 and leaves 0, and slot 3 opens on the placeholder.
     */
    private int pendingSelectionCount = 0;
    private String msg = "Selected destination already exist in your list";
    /**
     * Cleared by configureMode when an edited notice's start date is today or earlier.
     * validateInput then skips every start-date rule and checks only the end date.
     */
    private boolean isStartDateEditable = true;
    /**
     * Becomes true on the first change to the start date text after the watcher is attached, and
     * nothing in this class resets it.
     */
    private boolean startDateChosen = false;

    /**
     * Creates the form for mode "create" or "edit". In edit mode travelNotice must be non-null,
     * because fillFormFromNotice, updateTravelNotice's request body and validateInput's expiry
     * fallback all read it. backFragmentTag is only passed on to TravelNoticeFragment when the
     * form closes.
     */
    public static CreateTravelNoticeFragment newInstance(String mode, Context context, TravelNotice travelNotice, String backFragmentTag) {
        CreateTravelNoticeFragment fragment = new CreateTravelNoticeFragment();
        fragment.context = context;
        fragment.mode = mode;
        fragment.travelNotice = travelNotice;
        fragment.backFragmentTag = backFragmentTag;
        return fragment;
    }

    /**
     * Replaces whatever occupies content_frame with a fresh TravelNoticeFragment built from the
     * same context and backFragmentTag. The transaction is committed without addToBackStack, so
     * back navigation does not return to this form.
     */
    private void returnToList() {

        TravelNoticeFragment travelNoticeListFragment = TravelNoticeFragment.newInstance(context, backFragmentTag);
        FragmentTransaction travelNoticeListTransaction = getFragmentManager().beginTransaction();
        travelNoticeListTransaction.replace(R.id.content_frame, travelNoticeListFragment);
        travelNoticeListTransaction.commit();

    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one alert: card,
     * both dates present, start-date rules, end-date rules, then destinations. The InputValidator
     * date methods used here return either a numeric code or a message. A result that does not
     * parse as an integer is shown as the message, and the code 1 means the check passed and leads
     * to the next one.
     */
    private boolean validateInput() {
        // Only a new notice picks a card. "Select Card" is the single label populateCardSpinner
        // uses when the session has no card labels, so choosing it counts as no card.
        if (mode.equalsIgnoreCase("create") && (selectedCardNumber == null || selectedCardNumber.equalsIgnoreCase("Select Card"))) {
            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Please select card.", context);
            return false;
        }

        if (startDateField.getText().toString().equalsIgnoreCase("")) {
            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Please select start date.", context);
            return false;
        }

        if (endDateField.getText().toString().equalsIgnoreCase("")) {
            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Please select end date.", context);
            return false;
        }

        // The emptiness checks above already called toString on both texts, so once both dates are
        // present this block runs.
        if (startDateField.getText() != null && endDateField.getText() != null) {

            String startDate = startDateField.getText().toString();
            String endDate = endDateField.getText().toString();
            try {
                // When the start date is locked, all start-date rules are skipped, including the
                // date comparison and the start-date expiry check, and only the end-date rules
                // below apply.
                if (isStartDateEditable) {
                    String result1 = InputValidator.validateTripStartDate(startDate);
                    boolean equalFound1 = false;
                    int sdDateValidationResult = 0;

                    // parseInt failing means validateTripStartDate returned message text, which is
                    // then shown as the alert. Any numeric value other than 1 passes silently to
                    // the end-date rules.
                    try {
                        sdDateValidationResult = Integer.parseInt(result1);
                        equalFound1 = true;
                    } catch (Exception e) {
                    }

                    if (!equalFound1) {
                        AppUtils.showAlertDialog(getString(R.string.msg_app_name), result1, context);
                        return false;
                    }

                    if (sdDateValidationResult == 1) {
                        // compareTripDates uses the same result convention: text is shown and
                        // stops submission, the code 1 leads to the expiry check, and other
                        // numbers pass on.
                        String result2 = InputValidator.compareTripDates(startDate, endDate);
                        boolean equalFound2 = false;
                        int endDateDurationValidationResult = 0;

                        try {
                            endDateDurationValidationResult = Integer.parseInt(result2);
                            equalFound2 = true;
                        } catch (Exception e) {
                        }

                        if (!equalFound2) {
                            AppUtils.showAlertDialog(getString(R.string.msg_app_name), result2, context);
                            return false;
                        }

                        if (endDateDurationValidationResult == 1) {
                            // findCardExpiry returns the selected card's own expiry when it
                            // carries one; otherwise it searches the session account list with the
                            // number chosen here. A 0 from isDateBeforeMonthEnd is treated as the
                            // date falling past the card's expiry month.
                            String expiryDate = selectedCardDetails != null ? selectedCardDetails.getCardNumber() : travelNotice.getCardNumber();
                            if (InputValidator.isDateBeforeMonthEnd(startDate, findCardExpiry(selectedCardDetails, expiryDate)) == 0) {
                                AppUtils.showAlertDialog(getString(R.string.msg_app_name), "These trip dates exceed your card expiration date.", context);
                                return false;
                            }
                        }
                    }
                }

                // The end date is checked even when the start date is locked. 0 rejects it with
                // the "after today" alert, 1 leads to the trip-length rule, and any other value
                // passes with no further end-date checks.
                int endDateValidationResult = InputValidator.validateDateNotFuture(endDate);

                if (endDateValidationResult == 0) {
                    AppUtils.showAlertDialog(getString(R.string.msg_app_name), "End date should be after today.", context);
                    return false;
                } else if (endDateValidationResult == 1) {
                    // checkTripLength follows the same text-or-code convention. Only the code 1
                    // goes on to compare the end date with the card's expiry month, the same way
                    // the start date was compared above.
                    String weeksResult = InputValidator.checkTripLength(startDate, endDate);
                    boolean equalFound = false;
                    int daysValue = 0;

                    try {
                        daysValue = Integer.parseInt(weeksResult);
                        equalFound = true;
                    } catch (Exception e) {
                    }

                    if (!equalFound) {
                        AppUtils.showAlertDialog(getString(R.string.msg_app_name), weeksResult, context);
                        return false;
                    }

                    if (daysValue == 1) {
                        String expiryDate = selectedCardDetails != null ? selectedCardDetails.getCardNumber() : travelNotice.getCardNumber();
                        if (InputValidator.isDateBeforeMonthEnd(endDate, findCardExpiry(selectedCardDetails, expiryDate)) == 0) {
                            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "These trip dates exceed your card expiration date.", context);
                            return false;
                        }
                    }
                }
            } catch (ParseException e) {
                // A ParseException from the validators rejects the form without an alert; the
                // exception is only logged.
                AppUtils.logInfo("hasDataValidated :" + e);
                return false;
            }
        }

        // destinationMap holds only real choices, so a form with every slot on the placeholder
        // fails here.
        if (destinationMap == null || destinationMap.size() == 0) {
            AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Please select at least one destination.", context);
            return false;
        }

        return true;
    }

    /**
     * Lays out the card area and header for the mode. Edit mode shows the card as disabled text
     * instead of the spinner, fills the fields from travelNotice, and locks the start date when it
     * is not after today. Any other mode value leaves the layout as inflated.
     */
    private void configureMode() {

        switch (mode) {
            case "create":
                cardNumberField.setVisibility(View.GONE);
                cardSpinner.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.create_travel_notice_title));
                break;
            case "edit":
                cardNumberField.setVisibility(View.VISIBLE);
                cardNumberField.setEnabled(false);
                cardSpinner.setVisibility(View.GONE);
                headerText.setText(getString(R.string.edit_travel_notice_title));

                if (travelNotice != null)
                    fillFormFromNotice();

                // The field is read after fillFormFromNotice, so the lock reflects the loaded
                // start date. With no notice the field is empty, isFutureDate fails to parse it
                // and returns false, and the start date is locked.
                String startDate = startDateField.getText().toString();

                if (!isFutureDate(startDate)) {
                    isStartDateEditable = false;
                    startDateField.setEnabled(false);
                    startDateButton.setEnabled(false);
                    startDateField.setClickable(false);
                    startDateButton.setClickable(false);
                } else
                    isStartDateEditable = true;

                break;
        }
    }

    private void fillFormFromNotice() {
        // Builds the read-only card label from the summary and the last four characters of the
        // card number; a number ending in 1234 with summary S gives "S x1234". A card number
        // shorter than four characters makes substring throw.
        String cardNumber = travelNotice.getSummary() + " x" + travelNotice.getCardNumber().substring(travelNotice.getCardNumber().length() - 4);
        cardNumberField.setText(cardNumber);
        nicknameField.setText(travelNotice.getRegion());
        notesField.setText(travelNotice.getTitle());
        // Both dates go through formatDate, giving the MM/dd/yyyy text that isFutureDate,
        // updateEndDateRange and the validators parse back. The end field is filled from the
        // notice's getUpdatedAt value.
        startDateField.setText(formatDate(travelNotice.getStartDate()));
        endDateField.setText(formatDate(travelNotice.getUpdatedAt()));
        // This runs from configureMode before setupDestinationSpinner1 has set an adapter, so its
        // main effect is recording indexes that each slot picks up as it is set up.
        selectDestinations(travelNotice.getCode());
    }

    /**
     * Sets the end picker's bounds from the start date text. The minimum is the day after the
     * start, unless validateDateNotFuture does not return 1 for that day, in which case it becomes
     * now plus one day. The maximum is the start plus six months, with Calendar clamping the day,
     * so a start on the 31st whose sixth month has 30 days gives the 30th. Text that does not
     * parse is only logged and leaves the previous bounds in the static fields.
     */
    private void updateEndDateRange() {
        try {

            final Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date startDate = sdf.parse(startDateField.getText().toString());
            c.setTime(startDate);
            // The parsed start carries a midnight time, so these bounds are midnights, while the
            // fallback branch keeps the current time of day.
            c.add(Calendar.DATE, 1);
            String minDate = sdf.format(c.getTime());
            int minDateValidationResult = InputValidator.validateDateNotFuture(minDate);

            if (minDateValidationResult == 1) {
                minEndDateMillis = c.getTime().getTime();
            } else {
                c.setTime(new Date());
                c.add(Calendar.DATE, 1);
                minEndDateMillis = c.getTime().getTime();
            }
            Log.d("CreateTravelNotice", "setEndDateRange: " + c.getTime());

            c.setTime(startDate);
            c.add(Calendar.MONTH, 6);
            Log.d("CreateTravelNotice", "setEndDateRange: " + c.getTime());
            maxEndDateMillis = c.getTime().getTime();
        } catch (Exception e) {
            Log.e("CreateTravelNotice", "setEndDateRange: ", e);
        }

    }

    /**
     * Besides the card spinner listener, this attaches buttonClickListener to the four buttons. It
     * runs from onCreateView and again after the card list arrives, and setting a listener again
     * replaces the earlier one.
     */
    private void setupCardSpinnerListener() {
        startDateButton.setOnClickListener(buttonClickListener);
        endDateButton.setOnClickListener(buttonClickListener);
        submitButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);


        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    // The position indexes cardNumberLabels and cardLabelsWithPan directly, while
                    // cardList2 is offset by one because position 0 maps to no record; position 3
                    // reads cardList2.get(2). Any exception, such as a list shorter than the
                    // spinner, is logged and leaves the earlier selection in place.
                    selectedCardNumber = sessionManager.cardNumberLabels.get(arg2);
                    // This writes into the shared SessionManager, so the label chosen here is
                    // visible to any other code reading that field.
                    sessionManager.ownerName = sessionManager.cardLabelsWithPan.get(arg2);
                    if (arg2 != 0)
                        selectedCardDetails = sessionManager.cardList2.get(arg2 - 1);
                    else
                        selectedCardDetails = null;
                } catch (Exception e) {
                    AppUtils.logInfo(e.toString());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /**
     * Shows the session's card labels, or a one-item list holding "Select Card" when there are
     * none; validateInput rejects that label in create mode. Selection starts at position 0.
     */
    private void populateCardSpinner() {
        if (sessionManager.cardLabelsWithPan != null && sessionManager.cardLabelsWithPan.size() > 0) {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, sessionManager.cardLabelsWithPan);
            cardSpinner.setAdapter(spinnerArrayAdapter);
        } else {
            ArrayList<String> errors = new ArrayList<>();
            errors.add("Select Card");
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, errors);
            cardSpinner.setAdapter(spinnerArrayAdapter);
        }

        cardSpinner.setSelection(0);

    }

    /**
     * Start bounds run from 29 days before now to 12 months after now, both keeping the current
     * time of day. In create mode the end date stays disabled until the start-date watcher enables
     * it.
     */
    private void initStartDateRange() {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, -29);
            Log.d("CreateTravelNotice", "setStartDateRange: " + c.getTime());
            minStartDateMillis = c.getTime().getTime();

            c.setTime(new Date());
            c.add(Calendar.MONTH, 12);
            Log.d("CreateTravelNotice", "setStartDateRange: " + c.getTime());
            maxStartDateMillis = c.getTime().getTime();

            if ("create".endsWith(mode)) {
                endDateField.setEnabled(false);
                endDateButton.setEnabled(false);
            }
        } catch (Exception e) {
            Log.e("CreateTravelNotice", "setStartDateRange: ", e);
        }

    }

    /**
     * Unlike the later slots, this one builds its adapter from destinationList itself, whose index
     * 0 is the placeholder. Its listener either records a real choice under key "1" and reveals
     * slot 2, or removes key "1" and hides slot 2 if that slot is also on the placeholder.
     */
    private void setupDestinationSpinner1() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinationList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner1.setAdapter(spinnerArrayAdapter);
        // Restores saved element 0 in edit mode; selectDestinations already selected slot 1 once,
        // before any adapter was set.
        if (pendingSelectionCount > 0)
            destinationSpinner1.setSelection(selectedDestinationIndexes.get(0));
        // The counter is decremented even when it was not positive, so in create mode it turns
        // negative and later slots never read selectedDestinationIndexes.
        pendingSelectionCount--;
        destinationSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equalsIgnoreCase("Please select destination")) {
                    String key = "1";
                    // A destination already held by another slot is refused: this slot is reset to
                    // the placeholder and the toast shown. Each destination therefore appears at
                    // most once in destinationMap, compared ignoring case.
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner1.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    ArrayList<String> destinations = destinationList;
                    // The next slot is set up again only when it has never had an adapter, so
                    // nothing is selected, or when it is on the placeholder. A next slot already
                    // holding a choice keeps its adapter and value.
                    if (destinationSpinner2.getSelectedItem() == null || (destinationSpinner2.getSelectedItem() != null && destinationSpinner2.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner2.setVisibility(View.VISIBLE);
                        setupDestinationSpinner2(destinations);
                    }
                } else {
                    // The size check only avoids a remove on an empty map; removing an absent key
                    // changes nothing either way.
                    if (destinationMap.size() > 0)
                        destinationMap.remove("1");
                    // The next slot is hidden only while it is on the placeholder. A next slot
                    // holding a real destination stays visible and keeps its entry in
                    // destinationMap.
                    if (destinationSpinner2.getSelectedItem() != null && destinationSpinner2.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner2.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Prefers the expiry on the selected card, if it is non-null and non-empty. Otherwise it takes
     * the first NoticeExtras in accountList whose number appears anywhere inside cardNumber. It
     * returns null when neither source matches, and entries that are not NoticeExtras are skipped.
     */
    private String findCardExpiry(Couple cardDetails, String cardNumber) {
        if (cardDetails != null && cardDetails.getExpiryDate() != null && !cardDetails.getExpiryDate().isEmpty()) {
            return cardDetails.getExpiryDate();
        }
        // Fall back to the account entry whose number is part of the given card number
        for (int i = 0; i < sessionManager.accountList.size(); i++) {
            if (sessionManager.accountList.get(i) instanceof NoticeExtras) {
                NoticeExtras account = (NoticeExtras) sessionManager.accountList.get(i);
                if (cardNumber.contains(account.getOwner())) {
                    return account.getZone();
                }
            }
        }
        return null;
    }

    /**
     * Returns true when any other slot's value equals destination ignoring case. The slot's own
     * key is excluded, so reselecting the value it already holds is allowed: with {"2": "A"}, key
     * "2" with "a" gives false, while key "3" with "a" gives true.
     */
    private boolean isDestinationTaken(String key, String destination) {
        for (String existingKey : destinationMap.keySet()) {
            String existingDestination = destinationMap.get(existingKey);
            if (existingDestination != null && existingDestination.equalsIgnoreCase(destination) && !existingKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Looks up every view from the inflated layout and attaches the date-field click handlers and
     * the keyboard-dismissing editor actions. It has to run before configureMode,
     * setupCardSpinnerListener and the spinner setup, which all use these fields.
     */
    private void bindViews(View view) {
        headerText = view.findViewById(R.id.textHeaderText);
        startDateField = view.findViewById(R.id.et_trip_start_date);
        endDateField = view.findViewById(R.id.et_trip_end_date);
        nicknameField = view.findViewById(R.id.et_trip_nickname);
        notesField = view.findViewById(R.id.et_notes);
        submitButton = view.findViewById(R.id.btn_submit);
        cancelButton = view.findViewById(R.id.btn_cancel);
        startDateButton = view.findViewById(R.id.img_btn_trip_start_date);
        endDateButton = view.findViewById(R.id.img_btn_trip_end_date);
        destinationSpinner1 = view.findViewById(R.id.sp_destination_1);
        destinationSpinner2 = view.findViewById(R.id.sp_destination_2);
        destinationSpinner3 = view.findViewById(R.id.sp_destination_3);
        destinationSpinner4 = view.findViewById(R.id.sp_destination_4);
        destinationSpinner5 = view.findViewById(R.id.sp_destination_5);
        destinationSpinner6 = view.findViewById(R.id.sp_destination_6);
        destinationSpinner7 = view.findViewById(R.id.sp_destination_7);
        destinationSpinner8 = view.findViewById(R.id.sp_destination_8);
        destinationSpinner9 = view.findViewById(R.id.sp_destination_9);
        destinationSpinner10 = view.findViewById(R.id.sp_destination_10);
        destinationSpinner11 = view.findViewById(R.id.sp_destination_11);
        destinationSpinner12 = view.findViewById(R.id.sp_destination_12);
        destinationSpinner13 = view.findViewById(R.id.sp_destination_13);
        destinationSpinner14 = view.findViewById(R.id.sp_destination_14);
        destinationSpinner15 = view.findViewById(R.id.sp_destination_15);
        // Tapping the start date field follows the same rules as the start date button in
        // buttonClickListener.
        startDateField.setOnClickListener(v -> {
            if ("create".endsWith(mode)) {
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minStartDateMillis, maxStartDateMillis);
                datePickerFragment.setDateSetListener(startDateSetListener);
                datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
            } else {
                String startDate = startDateField.getText().toString();
                if (isFutureDate(startDate)) {
                    DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minStartDateMillis, maxStartDateMillis);
                    datePickerFragment.setDateSetListener(startDateSetListener);
                    datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
                } else {
                    AppUtils.showAlertDialog(getString(R.string.msg_app_name), "Start date can't be modified after trip has started.", context);
                }
            }
        });
        // Tapping the end date field follows the same rules as the end date button.
        endDateField.setOnClickListener(v -> {
            if (startDateChosen || !"create".endsWith(mode)) {
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(minEndDateMillis, maxEndDateMillis);
                datePickerFragment.setDateSetListener(endDateSetListener);
                datePickerFragment.show(getFragmentManager().beginTransaction(), "DatePickerFragment");
            } else {
                Toast.makeText(context, "Kindly select start date first.", Toast.LENGTH_SHORT).show();
            }
        });
        // Every branch returns true, so the editor action is always consumed. The keyboard is
        // hidden for search, done, enter or a null event; other actions are swallowed without
        // hiding it.
        startDateField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                hideKeyboard(v);
                return true;
            }
            return true;
        });
        endDateField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                hideKeyboard(v);
                return true;
            }
            return true;
        });
        notesField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                hideKeyboard(v);
                return true;
            }
            return true;
        });
        // The card spinner is used in create mode and the read-only card text in edit mode;
        // configureMode shows exactly one of them.
        cardSpinner = view.findViewById(R.id.multi);
        cardNumberField = view.findViewById(R.id.et_textCard);
    }

    /**
     * Compares at day level. Today is formatted and parsed back, dropping the time of day, so a
     * date equal to today gives false and tomorrow gives true. Empty or unparsable text is logged
     * and gives false, which configureMode and the start-date handlers treat as a date already
     * reached.
     */
    private boolean isFutureDate(String startDateText) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            Date startDate = sdf.parse(startDateText);
            Date currentDate = sdf.parse(sdf.format(new Date()));
            if (startDate != null && startDate.after(currentDate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.logInfo("Getting error while checkForDate :" + e);
        }
        return false;
    }

    /**
     * DatePicker months are zero-based, so month is raised by one before padding. Month 2 and day
     * 5 give "03/05/" followed by the year, the MM/dd/yyyy form every parser in this class reads.
     * Setting the text fires the start-date watcher, which recomputes the end range.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            AppUtils.logInfo("Date Picker: Year= " + year + " Month=" + month + " Day=" + day);
            String textString = "";
            month = month + 1;

            if (String.valueOf(month).length() == 1)
                textString = "0";
            textString += month;
            textString += "/";

            if (String.valueOf(day).length() == 1)
                textString += "0";
            textString += day;
            textString += "/";
            textString += year;

            startDateField.setText(textString);
        }
    };
    /**
     * Builds the same MM/dd/yyyy text for the end field; no watcher listens on it.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            AppUtils.logInfo("Date Picker: Year= " + year + " Month=" + month + " Day=" + day);
            String textString = "";
            month = month + 1;

            if (String.valueOf(month).length() == 1)
                textString = "0";
            textString += month;
            textString += "/";

            if (String.valueOf(day).length() == 1)
                textString += "0";
            textString += day;
            textString += "/";
            textString += year;

            endDateField.setText(textString);
        }
    };

    /**
     * Produces the MM/dd/yyyy text that the form's parsers and validators read back.
     */
    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        return sdf.format(date);
    }

    /**
     * Splits the saved list on "##", the separator joinDestinations writes, and looks each name up
     * in destinationList ignoring case. Names not found are skipped without leaving a gap, so with
     * "A##Q##B" and no Q in the list, the indexes of A and B are stored, the count is 2, and slot
     * 2 restores B.
     */
    private void selectDestinations(String selectedDestinations) {
        String[] destinationsArray = selectedDestinations.split("##");
        int size = destinationsArray.length;
        for (int i = 0; i < size; i++) {
            String destination = destinationsArray[i];
            boolean equalFound = false;
            int tripIndex = 0;
            for (int j = 0; j < destinationList.size(); j++) {
                if (destination.equalsIgnoreCase(destinationList.get(j))) {
                    tripIndex = j;
                    equalFound = true;
                    break;
                }
            }

            if (equalFound) {
                pendingSelectionCount++;
                selectedDestinationIndexes.add(tripIndex);
            }
            // For the first name, slot 1 is selected directly, at position 0, the placeholder,
            // when the name was not found.
            if (i == 0)
                destinationSpinner1.setSelection(tripIndex);
        }
    }

    /**
     * Same pattern as slot 1 with key "2", using the list passed down the chain, which is
     * destinationList itself. It restores element 1 of selectedDestinationIndexes when a saved
     * choice is pending, and its listener reveals or hides slot 3.
     */
    private void setupDestinationSpinner2(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner2.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner2.setSelection(selectedDestinationIndexes.get(1));
        pendingSelectionCount--;
        destinationSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                // From this slot on, the placeholder is tested with case-sensitive equals; the
                // text matches index 0 of destinationList exactly.
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "2";
                    if (!isDestinationTaken(key, selectedDestination)) {
                        destinationMap.put(key, selectedDestination);
                    } else {

                        destinationSpinner2.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner3.getSelectedItem() == null || (destinationSpinner3.getSelectedItem() != null && destinationSpinner3.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner3.setVisibility(View.VISIBLE);
                        setupDestinationSpinner3(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("2");
                    if (destinationSpinner3 != null && destinationSpinner3.getSelectedItem() != null && destinationSpinner3.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner3.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 3 of the chain: key "3", restores saved element 2 while one is pending, and reveals or
     * hides slot 4.
     */
    private void setupDestinationSpinner3(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner3.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner3.setSelection(selectedDestinationIndexes.get(2));
        pendingSelectionCount--;
        destinationSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "3";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner3.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner4.getSelectedItem() == null || (destinationSpinner4.getSelectedItem() != null && destinationSpinner4.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner4.setVisibility(View.VISIBLE);
                        setupDestinationSpinner4(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("3");
                    if (destinationSpinner4 != null && destinationSpinner4.getSelectedItem() != null && destinationSpinner4.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner4.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 4: key "4", restores saved element 3, and controls slot 5 the same way slot 2 controls
     * slot 3.
     */
    private void setupDestinationSpinner4(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner4.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner4.setSelection(selectedDestinationIndexes.get(3));
        pendingSelectionCount--;
        destinationSpinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "4";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner4.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner5.getSelectedItem() == null || (destinationSpinner5.getSelectedItem() != null && destinationSpinner5.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner5.setVisibility(View.VISIBLE);
                        setupDestinationSpinner5(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("4");
                    if (destinationSpinner5 != null && destinationSpinner5.getSelectedItem() != null && destinationSpinner5.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner5.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 5: key "5", restores saved element 4, controls slot 6.
     */
    private void setupDestinationSpinner5(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner5.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner5.setSelection(selectedDestinationIndexes.get(4));
        pendingSelectionCount--;
        destinationSpinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "5";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner5.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner6.getSelectedItem() == null || (destinationSpinner6.getSelectedItem() != null && destinationSpinner6.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner6.setVisibility(View.VISIBLE);
                        setupDestinationSpinner6(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("5");
                    if (destinationSpinner6.getSelectedItem() != null && destinationSpinner6.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner6.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 6: key "6", restores saved element 5, controls slot 7.
     */
    private void setupDestinationSpinner6(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner6.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner6.setSelection(selectedDestinationIndexes.get(5));
        pendingSelectionCount--;
        destinationSpinner6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "6";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner6.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner7.getSelectedItem() == null || (destinationSpinner7.getSelectedItem() != null && destinationSpinner7.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner7.setVisibility(View.VISIBLE);
                        setupDestinationSpinner7(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("6");
                    if (destinationSpinner7.getSelectedItem() != null && destinationSpinner7.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner7.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 7: key "7", restores saved element 6, controls slot 8.
     */
    private void setupDestinationSpinner7(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner7.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner7.setSelection(selectedDestinationIndexes.get(6));
        pendingSelectionCount--;
        destinationSpinner7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "7";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner7.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner8.getSelectedItem() == null || (destinationSpinner8.getSelectedItem() != null && destinationSpinner8.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner8.setVisibility(View.VISIBLE);
                        setupDestinationSpinner8(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("7");
                    if (destinationSpinner8.getSelectedItem() != null && destinationSpinner8.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner8.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }


    /**
     * Slot 8: key "8", restores saved element 7, controls slot 9.
     */
    private void setupDestinationSpinner8(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner8.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner8.setSelection(selectedDestinationIndexes.get(7));
        pendingSelectionCount--;
        destinationSpinner8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "8";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner8.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner9.getSelectedItem() == null || (destinationSpinner9.getSelectedItem() != null && destinationSpinner9.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner9.setVisibility(View.VISIBLE);
                        setupDestinationSpinner9(destinations);
                    }

                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("8");
                    if (destinationSpinner9.getSelectedItem() != null && destinationSpinner9.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner9.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 9: key "9", restores saved element 8, controls slot 10.
     */
    private void setupDestinationSpinner9(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner9.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner9.setSelection(selectedDestinationIndexes.get(8));
        pendingSelectionCount--;
        destinationSpinner9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "9";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner9.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner10.getSelectedItem() == null || (destinationSpinner10.getSelectedItem() != null && destinationSpinner10.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner10.setVisibility(View.VISIBLE);
                        setupDestinationSpinner10(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("9");
                    if (destinationSpinner10.getSelectedItem() != null && destinationSpinner10.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner10.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 10: key "10", restores saved element 9, controls slot 11.
     */
    private void setupDestinationSpinner10(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner10.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner10.setSelection(selectedDestinationIndexes.get(9));
        pendingSelectionCount--;
        destinationSpinner10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "10";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner10.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner11.getSelectedItem() == null || (destinationSpinner11.getSelectedItem() != null && destinationSpinner11.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner11.setVisibility(View.VISIBLE);
                        setupDestinationSpinner11(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("10");
                    if (destinationSpinner11.getSelectedItem() != null && destinationSpinner11.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner11.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 11: key "11", restores saved element 10, controls slot 12.
     */
    private void setupDestinationSpinner11(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner11.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner11.setSelection(selectedDestinationIndexes.get(10));
        pendingSelectionCount--;
        destinationSpinner11.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "11";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner11.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner12.getSelectedItem() == null || (destinationSpinner12.getSelectedItem() != null && destinationSpinner12.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner12.setVisibility(View.VISIBLE);
                        setupDestinationSpinner12(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("11");
                    if (destinationSpinner12.getSelectedItem() != null && destinationSpinner12.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner12.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 12: key "12", restores saved element 11, controls slot 13.
     */
    private void setupDestinationSpinner12(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner12.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner12.setSelection(selectedDestinationIndexes.get(11));
        pendingSelectionCount--;
        destinationSpinner12.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "12";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner12.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner13.getSelectedItem() == null || (destinationSpinner13.getSelectedItem() != null && destinationSpinner13.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner13.setVisibility(View.VISIBLE);
                        setupDestinationSpinner13(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("12");
                    if (destinationSpinner13.getSelectedItem() != null && destinationSpinner13.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner13.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 13: key "13", restores saved element 12, controls slot 14.
     */
    private void setupDestinationSpinner13(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner13.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner13.setSelection(selectedDestinationIndexes.get(12));
        pendingSelectionCount--;
        destinationSpinner13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "13";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner13.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner14.getSelectedItem() == null || (destinationSpinner14.getSelectedItem() != null && destinationSpinner14.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner14.setVisibility(View.VISIBLE);
                        setupDestinationSpinner14(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("13");
                    if (destinationSpinner14.getSelectedItem() != null && destinationSpinner14.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner14.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Slot 14: key "14", restores saved element 13, controls slot 15.
     */
    private void setupDestinationSpinner14(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner14.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner14.setSelection(selectedDestinationIndexes.get(13));
        pendingSelectionCount--;
        destinationSpinner14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "14";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner14.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (destinationSpinner15.getSelectedItem() == null || (destinationSpinner15.getSelectedItem() != null && destinationSpinner15.getSelectedItem().toString().equalsIgnoreCase("Please select destination"))) {
                        destinationSpinner15.setVisibility(View.VISIBLE);
                        setupDestinationSpinner15(destinations);
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("14");
                    if (destinationSpinner15.getSelectedItem() != null && destinationSpinner15.getSelectedItem().toString().equalsIgnoreCase("Please select destination")) {
                        destinationSpinner15.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The last slot: key "15", restores saved element 14, and its listener only updates
     * destinationMap because no slot follows. This caps a notice at fifteen destinations.
     */
    private void setupDestinationSpinner15(ArrayList<String> destinations) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, destinations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinationSpinner15.setAdapter(spinnerArrayAdapter);
        if (pendingSelectionCount > 0)
            destinationSpinner15.setSelection(selectedDestinationIndexes.get(14));
        pendingSelectionCount--;
        destinationSpinner15.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                String selectedDestination = arg0.getItemAtPosition(position).toString();
                if (!selectedDestination.equals("Please select destination")) {
                    String key = "15";
                    if (!isDestinationTaken(key, selectedDestination))
                        destinationMap.put(key, selectedDestination);
                    else {
                        destinationSpinner15.setSelection(0);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (destinationMap.size() > 0)
                        destinationMap.remove("15");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Joins the map's values with "##", using the counter to skip the separator after the last
     * one. Order follows HashMap iteration over the keys, which need not be slot order, so {"1":
     * "A", "2": "B"} gives "A##B" or "B##A". An empty map gives "".
     */
    private String joinDestinations(HashMap<String, String> destinationMap) {
        StringBuilder destStringBuilder = new StringBuilder();
        Set<String> destKeySet = destinationMap.keySet();
        int counter = 0;
        for (String key : destKeySet) {
            destStringBuilder.append(destinationMap.get(key));
            if (counter != destinationMap.size() - 1)
                destStringBuilder.append("##");
            counter++;
        }
        return destStringBuilder.toString();
    }

    // Escapes user-entered text before it is placed into a SOAP body.
    private static String escapeXml(String text) {
        // "&" must be replaced first. If it came later, the "&" in an already escaped "&lt;" would
        // become "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts an add-notice SOAP request through Volley. Cookies from the reply are stored in
     * parseNetworkResponse, then the success handler parses the XML into
     * sessionManager.responseDocument, applies any SessionHeader and reads each return element's
     * codes. Response "0" with error "1000" flags the session and logs out, any other "0" shows
     * the server message, and "1" shows a dialog whose OK returns to TravelNoticeFragment. A null
     * or unparsable reply, or a Volley error, shows the connection alert.
     */
    private void addTravelNotice() {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, (String response) -> {
            // suspendSession and resumeSession bracket the handling of a received reply.
            suspendSession();
            AppUtils.logInfo("AddTravelNotice response received");
            progressDialog.dismiss();
            if (response != null) {
                sessionManager.responseDocument = XmlParser.parseXml(response);
                if (sessionManager.responseDocument != null) {

                    // Session header fields are applied first, so they are in place before the
                    // return codes lead to a logout or a dialog.
                    NodeList headerInfo = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    for (int index = 0; index < headerInfo.getLength(); index++) {
                        Element headerElement = (Element) headerInfo.item(index);

                        sessionManager.parseSessionHeader(headerElement);
                    }

                    NodeList returnNode = sessionManager.responseDocument.getElementsByTagName("return");

                    // Each return element is handled in turn, so a reply with several of them can
                    // show several dialogs.
                    for (int i = 0; i < returnNode.getLength(); i++) {
                        final Element result = (Element) returnNode.item(i);

                        responseCode = XmlParser.getChildText(result, "x_response");
                        errorMessage = XmlParser.getChildText(result, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(result, "x_error_code");

                        // Codes are compared as text ignoring case: "0" is a failure, "1" a
                        // success, and any other value shows nothing.
                        if (responseCode.equalsIgnoreCase("0")) {
                            if (errorCode.equalsIgnoreCase("1000")) {
                                // flagged and sessionState are set on the shared SessionManager
                                // before logout is called with this fragment's context.
                                sessionManager.flagged = true;
                                sessionManager.sessionState = 1;
                                sessionManager.logout(context);
                            } else {
                                // getString needs the fragment attached to its activity, so the
                                // alert is skipped once the fragment has been removed.
                                if (isAdded())
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        } else if (responseCode.equalsIgnoreCase("1")) {
                            String msg = "Any blocks you've set still apply.\nManage your Alerts & Blocks so they don't interfere with your trip.";
                            // The success dialog is showSimpleAlert rather than
                            // AppUtils.showAlertDialog because its OK button also navigates back
                            // to TravelNoticeFragment.
                            showSimpleAlert(getString(R.string.msg_app_name), msg, context);
                        }
                    }
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            resumeSession();
        }, error -> {
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            // The error path only shows the connection alert and dismisses the progress dialog.
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this before delivering the reply, so the cookies are stored before
                // the success handler runs and are sent by the next request's getHeaders.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            // Volley asks for the body when it sends the request, so the fields are read at that
            // point, not when submit was pressed.
            @Override
            public byte[] getBody() {

                tripNickname = "";
                tripNickname = nicknameField.getText().toString();
                startDateText = "";
                startDateText = startDateField.getText().toString();
                endDateText = "";
                endDateText = endDateField.getText().toString();
                tripNotes = "";
                tripNotes = notesField.getText().toString();
                // joinDestinations gives the "##"-joined names, which
                // sessionManager.formatDestinations turns into the element's text.
                String destinationsString = joinDestinations(destinationMap);

                // Only the trip name, dates and notes pass through escapeXml; the session id, user
                // name, card number, formatted destinations and the application's appIdXml and
                // deviceXml fragments go in as supplied.
                requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header>"
                        + "<SessionHeader>"
                        + "<sessionId>" + sessionManager.getSessionId() + "</sessionId>"
                        + "</SessionHeader>"
                        + "</soapenv:Header>"
                        + "<soapenv:Body>"
                        + "<urn:AddTravelNotice soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<!--Use Application Id-->"
                        + "<appid xsi:type=\"urn:AddTravelNoticeInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid>"

                        + "<travelnoticedetails xsi:type=\"urn:AddTravelNoticeInput\">"
                        + "<!--You may enter the following items in any order-->"

                        + "<x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>"

                        + "<x_trip_name xsi:type=\"xsd:string\">" + escapeXml(tripNickname) + "</x_trip_name>"

                        + "<x_start_date xsi:type=\"xsd:string\">" + escapeXml(startDateText) + "</x_start_date>"

                        + "<x_end_date xsi:type=\"xsd:string\">" + escapeXml(endDateText) + "</x_end_date>"

                        + "<x_travel_destination xsi:type=\"xsd:string\">" + sessionManager.formatDestinations(destinationsString) + "</x_travel_destination>"

                        + "<x_pan xsi:type=\"xsd:string\">" + selectedCardNumber + "</x_pan>"

                        + "<x_note xsi:type=\"xsd:string\">" + escapeXml(tripNotes) + "</x_note>"

                        + "<x_create_userid xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_create_userid>"

                        + "<x_update_userid xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_update_userid>"

                        + BOLTApplication.getInstance().deviceXml
                        + "</travelnoticedetails>"
                        + "</urn:AddTravelNotice>"
                        + "</soapenv:Body>"
                        + "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("AddTravelNotice - request prepared");
                    // Volley's default params encoding is UTF-8, matching the charset in the
                    // Content-Type header. If the encoding were unsupported, the exception
                    // message's bytes would be sent as the body.
                    return requestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's base getHeaders returns an empty map. Its entries are copied in last,
                // so any header it supplied would replace a fixed SOAPAction, Content-Type or
                // Cookie value of the same name.
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                // The SOAPAction header carries the endpoint URL string.
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", sessionManager.getCookie());

                headers.putAll(params);

                return headers;
            }

        };
        // AppUtils supplies the timeout and retry settings, and the application's shared queue
        // runs the request.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Mirrors addTravelNotice for an update. The notice id and card number come from travelNotice
     * rather than the card spinner, the device fragment sits before the trip fields, and success
     * shows "Updated successfully." before returning to TravelNoticeFragment. travelNotice must be
     * non-null, since getBody reads it.
     */
    private void updateTravelNotice() {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, (String response) -> {
            suspendSession();
            AppUtils.logInfo("EditTravelNotice response received");
            progressDialog.dismiss();
            if (response != null) {
                sessionManager.responseDocument = XmlParser.parseXml(response);
                if (sessionManager.responseDocument != null) {

                    NodeList headerInfo = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    for (int index = 0; index < headerInfo.getLength(); index++) {
                        Element headerElement = (Element) headerInfo.item(index);

                        sessionManager.parseSessionHeader(headerElement);
                    }

                    NodeList returnNode = sessionManager.responseDocument.getElementsByTagName("return");

                    for (int i = 0; i < returnNode.getLength(); i++) {
                        final Element result = (Element) returnNode.item(i);

                        responseCode = XmlParser.getChildText(result, "x_response");
                        errorMessage = XmlParser.getChildText(result, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(result, "x_error_code");

                        // Same code handling as addTravelNotice; only the success message differs.
                        if (responseCode.equalsIgnoreCase("0")) {
                            if (errorCode.equalsIgnoreCase("1000")) {
                                sessionManager.flagged = true;
                                sessionManager.sessionState = 1;
                                sessionManager.logout(context);
                            } else {
                                if (isAdded())
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        } else if (responseCode.equalsIgnoreCase("1")) {
                            showSimpleAlert(getString(R.string.msg_app_name), "Updated successfully.", context);
                        }
                    }
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            resumeSession();
        }, error -> {
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Same cookie step as addTravelNotice, run before the success handler.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {

                // As in addTravelNotice, the form's text is read when Volley builds the body.
                tripNickname = "";
                tripNickname = nicknameField.getText().toString();
                startDateText = "";
                startDateText = startDateField.getText().toString();
                endDateText = "";
                endDateText = endDateField.getText().toString();
                tripNotes = "";
                tripNotes = notesField.getText().toString();
                // getReference supplies the x_travel_notice_id value, and the card number is the
                // one stored on the notice.
                String vTravelNoticeID = travelNotice.getReference();
                String cardNumber = travelNotice.getCardNumber();
                String destinationsString = joinDestinations(destinationMap);

                requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n"
                        + "<soapenv:Header>"
                        + "<SessionHeader>"
                        + "<sessionId>" + sessionManager.getSessionId() + "</sessionId>"
                        + "</SessionHeader>"
                        + "</soapenv:Header>"
                        + "<soapenv:Body>\n"
                        + "<urn:UpdateTravelNotice soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "<appid xsi:type=\"urn:UpdateTravelNoticeInputAppId\">\n"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid>\n"
                        + "<travelnoticedetails xsi:type=\"urn:UpdateTravelNoticeInput\">\n"
                        + "<!--You may enter the following 9 items in any order-->\n"
                        + "<x_travel_notice_id xsi:type=\"xsd:string\">" + vTravelNoticeID + "</x_travel_notice_id>\n"
                        + "<x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>\n"
                        + BOLTApplication.getInstance().deviceXml
                        + "<x_trip_name xsi:type=\"xsd:string\">" + escapeXml(tripNickname) + "</x_trip_name>\n"
                        + "<x_start_date xsi:type=\"xsd:string\">" + escapeXml(startDateText) + "</x_start_date>\n"
                        + "<x_end_date xsi:type=\"xsd:string\">" + escapeXml(endDateText) + "</x_end_date>\n"
                        + "<x_travel_destination xsi:type=\"xsd:string\">" + sessionManager.formatDestinations(destinationsString) + "</x_travel_destination>\n"
                        + "<x_pan xsi:type=\"xsd:string\">" + cardNumber + "</x_pan>\n"
                        + "<x_note xsi:type=\"xsd:string\">" + escapeXml(tripNotes) + "</x_note>\n"
                        + "<x_create_userid xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_create_userid>"
                        + "<x_update_userid xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_update_userid>"
                        + "</travelnoticedetails>\n"
                        + "</urn:UpdateTravelNotice>\n"
                        + "</soapenv:Body>\n"
                        + "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("EditTravelNotice - request prepared");
                    return requestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", sessionManager.getCookie());

                headers.putAll(params);

                return headers;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * Requests the user's card list in create mode. Any reply other than "0" is taken as success:
     * the x_card_details nodes are parsed into the session's card lists, the spinner is rebuilt
     * from them and its listeners are attached again. Session header, logout and cookie handling
     * follow addTravelNotice.
     */
    private void fetchTravelMemoCards() {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, (String response) -> {
            suspendSession();
            AppUtils.logInfo("GetTravelMemoCards response received");
            progressDialog.dismiss();
            if (response != null) {
                sessionManager.responseDocument = XmlParser.parseXml(response);
                if (sessionManager.responseDocument != null) {
                    NodeList headerinfo = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    for (int index = 0; index < headerinfo.getLength(); index++) {
                        Element headerElement = (Element) headerinfo.item(index);

                        sessionManager.parseSessionHeader(headerElement);
                    }

                    NodeList returnNode = sessionManager.responseDocument.getElementsByTagName("return");

                    for (int i = 0; i < returnNode.getLength(); i++) {
                        final Element result = (Element) returnNode.item(i);

                        String responseStatus = XmlParser.getChildText(result, "x_response");
                        errorMessage = XmlParser.getChildText(result, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(result, "x_error_code");

                        if (responseStatus.equalsIgnoreCase("0")) {
                            if (errorCode.equalsIgnoreCase("1000")) {
                                sessionManager.flagged = true;
                                sessionManager.sessionState = 1;
                                sessionManager.logout(context);
                            } else {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            }
                        } else {
                            NodeList cardsList = sessionManager.responseDocument.getElementsByTagName("x_card_details");
                            if (cardsList != null) {
                                // parseCardList fills the SessionManager lists that
                                // populateCardSpinner and the card listener read by position.
                                sessionManager.parseCardList(cardsList);
                                populateCardSpinner();
                            }
                            setupCardSpinnerListener();
                        }
                    }
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            } else {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            resumeSession();
        }, error -> {
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The body sends only the session id, user name and the application's id and
                // device fragments.
                requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n"
                        + "<soapenv:Header>"
                        + "<SessionHeader>"
                        + "<sessionId>" + sessionManager.getSessionId() + "</sessionId>"
                        + "</SessionHeader>"
                        + "</soapenv:Header>"
                        + "   <soapenv:Body>\n"
                        + "      <urn:GetTravelMemoCards soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                        + "         <appid xsi:type=\"urn:GetTravelMemoCardsInputAppId\">\n"
                        + BOLTApplication.getInstance().appIdXml
                        + "         </appid>\n"
                        + "         <userdetails xsi:type=\"urn:GetTravelMemoCardsInput\">\n"
                        + "            <!--You may enter the following 2 items in any order-->\n"
                        + "            <x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>\n"
                        + BOLTApplication.getInstance().deviceXml
                        + "         </userdetails>\n"
                        + "      </urn:GetTravelMemoCards>\n"
                        + "   </soapenv:Body>\n"
                        + "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("GetDestinationList - request prepared");
                    return requestBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", sessionManager.getCookie());

                headers.putAll(params);

                return headers;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Order matters here. destinationList must exist before configureMode, because
     * selectDestinations reads it in edit mode; bindViews must run before anything touches a view;
     * configureMode must record the saved destinations before setupDestinationSpinner1 applies
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_travel_notice, container, false);

        // The context from newInstance is used when present; otherwise the hosting activity.
        if (context == null) {
            context = getActivity();
        }

        isStartDateEditable = true;
        sessionManager = SessionManager.getInstance();
        // Initial capacity matches the fifteen destination slots.
        destinationMap = new HashMap<>(15);
        ArrayList<String> destinations = new ArrayList<>();

        destinationList = new ArrayList<>();
        // Each session destination contributes its getPath text. The placeholder goes first, so
        // spinner position 0 is "Please select destination" and every real choice sits at position
        // 1 or higher.
        for (int i = 0; i < sessionManager.destinations.size(); i++) {
            destinations.add(sessionManager.destinations.get(i).getPath());
        }
        destinationList.add("Please select destination");
        destinationList.addAll(destinations);
        AppUtils.logInfo("Destinations = " + destinations);

        bindViews(v);
        setupCardSpinnerListener();
        configureMode();
        populateCardSpinner();
        setupDestinationSpinner1();

        initStartDateRange();
        // Cards are fetched only for a new notice; the spinner shows the session's current labels
        // until the reply arrives. Edit mode displays the notice's own card instead.
        if (mode.equalsIgnoreCase("create"))
            fetchTravelMemoCards();

        // The watcher is added after configureMode has filled the dates in edit mode. The loaded
        // start date therefore does not set startDateChosen or clear the end date. The end range
        // for the loaded notice is computed once after the watcher is added.
        startDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any start date change enables the end picker and recomputes its range. In create
                // mode it also clears the end date, so an end date from the old range cannot
                // remain; in edit mode the old end date is kept.
                startDateChosen = true;
                endDateField.setEnabled(true);
                endDateButton.setEnabled(true);
                if (mode.equalsIgnoreCase("create")) {
                    endDateField.setText("");
                    endDateField.setHint("mm/dd/yyyy");
                }

                updateEndDateRange();
            }
        });

        if (mode.equalsIgnoreCase("edit"))
            updateEndDateRange();

        return v;
    }


    /**
     * Shows a non-cancelable dialog built from dialog_simple_alert, whose only way out is its OK
     * button; that button closes it and returns to TravelNoticeFragment. If no LayoutInflater
     * service is available, nothing is shown and the form stays open.
     */
    public void showSimpleAlert(String title, String message, Context context) {
        // custom dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
            alertDialogBuilder.setView(dialogView);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);

            TextView tvTitle = dialogView.findViewById(R.id.tv_title);
            TextView tvDesc = dialogView.findViewById(R.id.tv_description);
            tvTitle.setText(title);
            tvDesc.setText(message);


            Button btnOk = dialogView.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(view -> {
                alertDialog.dismiss();
                returnToList();
            });


            // show it
            alertDialog.show();

        }
    }

}
