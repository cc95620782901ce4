/*
 * Runs the first step of adding a payment card: the user enters or scans a card number and picks
 * an expiry month and year, and the fragment checks the input and sends a SOAP
 * GetCardAddEligibility request. A response that is not an error leads to a GetTermsAndConditions
 * request, and its result opens either the terms screen or AddCardFragment2, carrying the card
 * values in a Bundle. The spinner listeners and the scanner result write cardNumber, expMonth and
 * expYear, and the click handler reads them. The SessionManager singleton carries the session id,
 * cookies, aggregator id and terms text between the two requests and the later screens. The terms
 * request reads session.aggregatorId, so it must only run after a successful eligibility response
 * has set that value.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.ach.AddAccountDialogFragment;
import net.sytavio.bolt.receivecard.SettingsFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shares the inherited context and progressDialog with every request and dialog here; context is
 * set only through newInstance.
 */
public class AddCardFragment extends SessionFragment {
    private Button nextButton;
    private Button cancelButton;
    private ImageButton cameraButton;
    private TextView captureCardTextView;
    private TextView termsTextView;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cardNumberInput;
    private CheckBox termsCheckBox;
    private GregorianCalendar calendar = new GregorianCalendar();
    private String cardNumber;
    private String expYear;
    private String expMonth;
    private String passFrom;
    /**
     * Assigned in onCreateView, so every handler and request callback relies on the view having
     * been created first.
     */
    private SessionManager session = null;
    private String errorCode;
    private String errorMessage;
    private String responseCode;
    /**
     * Holds the last SOAP body built by getBody, so it keeps the raw card number until the next
     * request overwrites it.
     */
    private String eligibilityRequest;
    private String termsRequest;

    // Keeps a dash after every fourth digit of the card number.
    public static class CardNumberWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Each edit made to s here calls this method again, and the loops stop changing the text
         * once dashes sit only at indexes 4, 9 and 14 (index 19 would also be kept).
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                // Walks from the end so that deleting a character never shifts an index the loop
                // has yet to visit; a dash is dropped if it is the last character or sits where (i
                // + 1) is not a multiple of 5, so backspacing "1234-5" to "1234-" removes the dash
                // and leaves "1234".
                for (int i = s.length() - 1; i >= 0; i--) {
                    if (s.charAt(i) == '-' && (i + 1 == s.length() || (i + 1) % 5 != 0)) {
                        s.delete(i, i + 1);
                    }
                }
                // Checks indexes 14, 9 and 4 in that order; pasting "123456789" gets only the dash
                // at 4 in this pass ("1234-56789"), and the nested call made by that insert then
                // adds the one at 9, giving "1234-5678-9".
                for (int i = 14; i >= 4; i = i - 5) {
                    if (i < s.length() && s.charAt(i) != '-') {
                        s.insert(i, String.valueOf('-'));
                    }
                }
            }
        }
    }

    /**
     * Position 0 holds the "Month" placeholder, and positions 1 to 12 hold two-digit months, so a
     * position equals its month number. The click handler treats "Month" as no choice.
     */
    private void populateMonths() {
        List<String> list = new ArrayList<>();
        list.add("Month");
        list.add("01");
        list.add("02");
        list.add("03");
        list.add("04");
        list.add("05");
        list.add("06");
        list.add("07");
        list.add("08");
        list.add("09");
        list.add("10");
        list.add("11");
        list.add("12");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.item_spinner_date, list);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(adapter);
    }

    /**
     * Lists the placeholder "Year" followed by twelve four-digit years, starting with the current
     * calendar year (Y through Y + 11).
     */
    private void populateYears() {
        List<String> list = new ArrayList<>();
        list.add("Year");
        int thisYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            list.add(Integer.toString(thisYear));
            thisYear += 1;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.item_spinner_date, list);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(adapter);
    }

    /**
     * Compares with equals against each item and keeps the last match; when nothing matches it
     * returns 0, which is the placeholder position in both spinners.
     */
    private int findPosition(final Spinner spinner, final String item) {
        int position = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                position = i;
            }
        }

        return position;
    }

    /**
     * Builds a non-cancelable dialog from dialog_simple_alert. Its OK button dismisses the dialog,
     * forces the soft keyboard open and returns focus to the card number field so the user can
     * correct it.
     */
    private void showAlert(String title, String message, final Context context) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
        alertDialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        TextView textTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        textTitle.setText(title);

        TextView textDescription = (TextView) dialogView.findViewById(R.id.tv_description);
        textDescription.setText(message);

        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Uses the fragment's own context for the keyboard service, not the context
                // parameter that inflated the dialog.
                InputMethodManager keyboard2 = (InputMethodManager) AddCardFragment.this.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard2 != null) {
                    keyboard2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                cardNumberInput.requestFocus();
            }
        });
        alertDialog.show();
    }

    /**
     * Replaces the content with AddAccountDialogFragment, which is given the error code, heading
     * and message under the keys shown. Adding it to the back stack lets Back return to this form.
     */
    private void showErrorScreen(String errorCode, String errorName, String errorMessage) {
        Fragment fragment = AddAccountDialogFragment.newInstance(context);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEditMode", false);
        bundle.putString("isComesFromNavigationMenu", "1");
        bundle.putString("errorCode", errorCode);
        bundle.putString("errorHead", errorName);
        bundle.putString("errorTopHead", "ADD CARD");
        bundle.putString("errorMessage", errorMessage);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * The only place that sets context; code that builds adapters, dialogs or intents reads this
     * field.
     */
    public static AddCardFragment newInstance(Context context) {
        final AddCardFragment fragment = new AddCardFragment();
        fragment.context = context;
        return fragment;
    }

    private void bindViews(View rootView) {
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        cameraButton = rootView.findViewById(R.id.img_camera);
        captureCardTextView = rootView.findViewById(R.id.tv_capturecard);
        termsTextView = rootView.findViewById(R.id.tv_terms_conditions);
        monthSpinner = (Spinner) rootView.findViewById(R.id.sp_month);
        yearSpinner = (Spinner) rootView.findViewById(R.id.sp_year);
        termsCheckBox = rootView.findViewById(R.id.cb_terms);
        cardNumberInput = rootView.findViewById(R.id.et_card_number);
    }

    /**
     * Rebuilds the month adapter and then selects sm by its exact text, so "03" selects position
     * 3; with a null sm the placeholder stays selected.
     */
    private void selectMonth(String sm) {
        ArrayList<String> arrMonByName = new ArrayList<>();
        arrMonByName.add("Month");
        arrMonByName.add("01");
        arrMonByName.add("02");
        arrMonByName.add("03");
        arrMonByName.add("04");
        arrMonByName.add("05");
        arrMonByName.add("06");
        arrMonByName.add("07");
        arrMonByName.add("08");
        arrMonByName.add("09");
        arrMonByName.add("10");
        arrMonByName.add("11");
        arrMonByName.add("12");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context
                        , R.layout.item_spinner_date
                , arrMonByName);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(adapter);

        if (sm != null) {
            int intMon = adapter.getPosition(sm);
            monthSpinner.setSelection(intMon);
        }
    }

    /**
     * Rebuilds the year adapter and selects sy through findPosition, so a value that is not in the
     * list, such as a two-digit year, falls back to the "Year" placeholder.
     */
    private void selectYear(String sy) {
        List<String> list = new ArrayList<>();
        list.add("Year");
        int thisYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            list.add(Integer.toString(thisYear));
            thisYear += 1;
        }
        ArrayAdapter<String> adapterY = new ArrayAdapter<>(
                context,
                R.layout.item_spinner_date, list);
        adapterY.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(adapterY);
        if (sy != null) {
            int intYear = findPosition(yearSpinner, sy);
            yearSpinner.setSelection(intYear);
        }
    }

    /**
     * isCheck is passed unchanged to fetchTermsAndConditions: true when the request started from
     * the terms link, false when it started from the Next button.
     */
    private void checkEligibility(boolean isCheck) {
        progressDialog.show();

        final boolean check = isCheck;
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("--GetCardAddEligibility--Response--");

                    // The response handling sits between suspendSession and resumeSession; the
                    // error listener calls neither.
                    suspendSession();
                    progressDialog.dismiss();

                    session.responseDocument = XmlParser.parseXml(response);
                    // cardDocument keeps a reference to this eligibility response; the terms
                    // request later replaces only responseDocument.
                    session.cardDocument = session.responseDocument;
                    NodeList cardList0 = session.responseDocument.getElementsByTagName("return");
                    NodeList sessionHeaderList = session.responseDocument.getElementsByTagName("SessionHeader");

                    // Session header elements are parsed before the return elements, so session
                    // data is updated before any branch below can log out or move to another
                    // screen.
                    for (int j = 0; j < sessionHeaderList.getLength(); j++) {
                        Element mElement = (Element) sessionHeaderList.item(j);
                        session.parseSessionHeader(mElement);
                    }

                    for (int i = 0; i < cardList0.getLength(); i++) {
                        Element mElement = (Element) cardList0.item(i);

                        // Aggregator id, enrollment code, PAN and BIN are copied into the shared
                        // session; the terms request body reads aggregatorId afterwards.
                        session.aggregatorId = XmlParser
                                .getChildText(mElement, "x_aggregator_id");
                        session.currentAggregatorId = session.aggregatorId;
                        session.enrollmentCode = XmlParser.getChildText(mElement, "x_mobile_enrollment_code");

                        session.pan = XmlParser.getChildText(mElement, "x_pan");
                        session.bin = XmlParser.getChildText(mElement, "x_bin");
                        responseCode = XmlParser.getChildText(mElement, "x_response");
                        errorMessage = XmlParser.getChildText(mElement, "x_error_longmessage");
                        errorCode = XmlParser.getChildText(mElement, "x_error_code");

                        // An x_response of "0" marks a failure, and x_error_code then picks the
                        // reaction; any other value moves on to fetching the terms.
                        if (responseCode.equalsIgnoreCase("0")) {
                            // For 4006 the field is cleared and the server message is shown.
                            if (errorCode.equalsIgnoreCase("4006")) {
                                clearCardNumber();
                                if (isAdded()) {
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                }
                                continue;
                            }

                            // For 4002 a message containing "|" goes whole to
                            // session.showAppLinkDialog; a message without it is shown as a plain
                            // alert.
                            if (errorCode.equalsIgnoreCase("4002")) {
                                String[] errorMessages = errorMessage.split("\\|");
                                if (errorMessages.length > 1) {
                                    if ((getActivity() != null) && !getActivity().isDestroyed()) {
                                        session.showAppLinkDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    }
                                    continue;
                                }
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                continue;
                            }

                            // For 4042 the full error screen opens with the heading "Card not
                            // eligible", but only while the activity is alive.
                            if (errorCode.equalsIgnoreCase("4042")) {
                                if ((getActivity() != null) && !getActivity().isDestroyed()) {
                                    showErrorScreen(errorCode, "Card not eligible", errorMessage);
                                }
                                continue;
                            }

                            // For 1000 the session is flagged, its state set to 1 and the user
                            // logged out. Any other error code clears the field and shows the
                            // message.
                            if (errorCode.equalsIgnoreCase("1000")) {
                                session.flagged = true;
                                session.sessionState = 1;
                                clearCardNumber();
                                session.logout(context);
                            } else {
                                clearCardNumber();
                                if (isAdded()) {
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                }
                            }
                        } else {
                            // Each return element that is not an error starts its own terms
                            // request, passing check through unchanged.
                            if (check) {
                                fetchTermsAndConditions(true);
                            } else {
                                fetchTermsAndConditions(false);
                            }
                        }
                    }

                    resumeSession();
                },
                error -> {
                    // Volley network failures show the generic connection message; the spinner is
                    // dismissed whether or not the fragment is still added.
                    if (error != null && isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    progressDialog.dismiss();
                })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on every response before parsing, so the cookies stored here are the ones
                // the next request's getHeaders sends.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }
            @Override
            public byte[] getBody() {
                // Joins year, dash and month, so a year "YYYY" and month "07" become "YYYY-07";
                // both come from the spinners' selected text.
                String expiry = expYear.concat("-").concat(expMonth);

                // deviceXml goes verbatim inside the card element after x_expiration_date, so it
                // must be a well-formed XML fragment.
                String templateStr3 = BOLTApplication.getInstance().deviceXml;

                // The session id goes in the SOAP header, and the username, digits-only card
                // number, expiry and device fragment go in the card element, all by string
                // concatenation.
                eligibilityRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"
                        +session.getSessionId()+
                        "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:GetCardAddEligibility soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:GetCardAddEligibilityInputAppId\">"
                        +BOLTApplication.getInstance().appIdXml+
                        "</appid><card xsi:type=\"urn:GetCardAddEligibilityInput\"><x_username xsi:type=\"xsd:string\">"
                        +session.userName+
                        "</x_username><x_pan xsi:type=\"xsd:string\">"
                        +cardNumber+
                        "</x_pan><x_expiration_date xsi:type=\"xsd:string\">"
                        +expiry+
                        "</x_expiration_date>"
                        +templateStr3+
                        "</card></urn:GetCardAddEligibility></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("--GetCardAddEligibility--Request--");

                    // getParamsEncoding is Volley's parameter encoding, which defaults to UTF-8
                    // and matches the charset in the Content-Type header.
                    return eligibilityRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                requestHeaders.put("Cookie", session.getCookie());
                // Headers from super.getHeaders() are added last and replace SOAPAction, Content-Type or
                // Cookie if they use the same key. The null-or-empty check above ensures putAll
                // never receives null.
                requestHeaders.putAll(headers);

                return requestHeaders;
            }
        };

        // Uses the shared retry policy and the application-wide request queue; the response
        // listeners run on the main thread once the queue delivers.
        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the returned terms in the session and then moves to the next screen. The screen
     * depends on isCheck, which is true when the request started from the terms link.
     */
    private void fetchTermsAndConditions(boolean isCheck) {
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("---GetTermsAndConditions Response---"+response);

                    suspendSession();
                    progressDialog.dismiss();
                    // Replaces responseDocument only; the eligibility document stays in
                    // session.cardDocument.
                    session.responseDocument = XmlParser.parseXml(response);

                    NodeList mResponse = session.responseDocument.getElementsByTagName("return");
                    // With several return elements, the last one's text and version are the values
                    // left in the session.
                    for (int i = 0; i < mResponse.getLength(); i++) {
                        Element mElement = (Element) mResponse.item(i);
                        session.termsText = XmlParser.getChildText(mElement, "x_text");
                        session.termsVersion = XmlParser.getChildText(mElement, "x_version");
                    }

                    Fragment tDto;
                    Bundle args;
                    // The terms screen also gets PassFrom, which AddCardFragment2 does not
                    // receive; both get the digits-only card number and the spinner texts for
                    // month and year.
                    if (isCheck) {
                        tDto = AddCardTermsFragment.newInstance(context);

                        args = new Bundle();
                        args.putString("CardNumber", cardNumber);
                        args.putString("ExpMonth", expMonth);
                        args.putString("ExpYear", expYear);
                        args.putString("PassFrom", passFrom);
                    } else {
                        tDto = AddCardFragment2.newInstance(context);
                        args = new Bundle();
                        args.putString("CardNumber", cardNumber);
                        args.putString("ExpMonth", expMonth);
                        args.putString("ExpYear", expYear);

                    }
                    tDto.setArguments(args);

                    // getFragmentManager is null once the fragment is detached, and in that case
                    // no navigation happens. commitAllowingStateLoss avoids the exception a plain
                    // commit throws after the activity has saved its state.
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        // The replace is not added to the back stack, unlike the error screen.
                        ft.replace(R.id.content_frame, tDto);
                        ft.commitAllowingStateLoss();
                    }

                    resumeSession();
                },
                error -> {
                    if (error != null && isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }

                    progressDialog.dismiss();
                })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                String templateStr31 = BOLTApplication.getInstance().deviceXml;
                // Unlike the eligibility request, this envelope has an empty SOAP header and an
                // empty username, and it names the card only by the aggregator id from the
                // eligibility response.
                termsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:GetTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:GetTermsAndConditionsInputAppId\">"
                        +BOLTApplication.getInstance().appIdXml+
                        "</appid><card xsi:type=\"urn:GetTermsAndConditionsInput\"><!--You may enter the following 3 items in any order--><x_aggregator_id xsi:type=\"xsd:int\">"
                        +session.aggregatorId+
                        "</x_aggregator_id><!--Optional:--><x_username xsi:type=\"xsd:string\"></x_username>" +
                        templateStr31+
                        "</card></urn:GetTermsAndConditions></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetTermsAndConditions Request---"+termsRequest);

                    return termsRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            // Built the same way as the eligibility request headers, so server-supplied headers
            // from super.getHeaders override the three set here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                Map<String, String> requestHeaders = new HashMap<>();
                requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                requestHeaders.put("Cookie", session.getCookie());
                requestHeaders.putAll(headers);

                return requestHeaders;
            }
        };

        request.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    // Clears the card number field.
    private void clearCardNumber() {
        cardNumberInput.setText("");
    }

    // Opens the card.io scanner; the result arrives with request code 100.
    private void openCardScanner() {
        // Requires the scanner to capture the expiry, hides its logo, draws the guide in green and
        // asks for the card image.
        Intent scanIntent = new Intent(context, CardIOActivity.class)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
                .putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false)
                .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.GREEN)
                .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
        // Request code 100 must match the check in onActivityResult, or the scan result is
        // ignored.
        startActivityForResult(scanIntent, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_card_1, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // Assigned before any listener is wired, because the click handler and the request
        // callbacks all read session.
        session = SessionManager.getInstance();

        bindViews(rootView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            passFrom = bundle.getString("PassFrom");

            // "Back" set to true means the next screen returned here with its values, so the card
            // number, expiry and accepted terms are restored instead of starting with empty
            // spinners.
            boolean isBack = bundle.getBoolean("Back");
            if (isBack) {
                expMonth = bundle.getString("ExpMonth");
                expYear = bundle.getString("ExpYear");
                cardNumber = bundle.getString("CardNumber");

                // Setting the text runs CardNumberWatcher, so the restored number is shown with
                // dashes while the cardNumber field keeps it as passed.
                cardNumberInput.setText(cardNumber);
                selectMonth(expMonth);
                selectYear(expYear);
                termsCheckBox.setChecked(true);
            } else {
                populateMonths();
                populateYears();
            }
        }

        // Listeners are wired after the spinners are filled, so any spinner callback that follows
        // sees the restored or placeholder values.
        setListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 100 that carry a card.io scan result are handled; a
        // cancelled scan brings no data and is skipped.
        if (requestCode == 100 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            if (scanResult != null) {
                cardNumber = scanResult.getFormattedCardNumber();

                if (cardNumber != null) {
                    // The formatted number has its spaces and dashes removed for cardNumber; the
                    // field then gets dashes back from CardNumberWatcher.
                    cardNumber = cardNumber.replace(" ", "");
                    cardNumber = cardNumber.replace("-", "");
                }
                cardNumberInput.setText(cardNumber);

                if (scanResult.isExpiryValid()) {
                    int expM = scanResult.expiryMonth;
                    String finalExpM;
                    // Pads one-digit months, so month 3 becomes "03" and matches the spinner's
                    // text.
                    if (String.valueOf(expM).length() == 1) {
                        finalExpM = "0" + expM;
                    } else {
                        finalExpM = String.valueOf(expM);
                    }
                    int expY = scanResult.expiryYear;
                    String finalExpY = String.valueOf(expY);
                    if (finalExpY.length() == 4 && TextUtils.isDigitsOnly(finalExpY)) {
                        selectYear(finalExpY.substring(2, 4));
                    }

                    selectMonth(finalExpM);
                    // The full four-digit year is the form that matches the year spinner's items,
                    // so this call decides the final selection.
                    selectYear(String.valueOf(expY));
                }
            }
        }
    }

    // Wires the click, text and selection listeners of the form.
    public void setListeners() {
        nextButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        captureCardTextView.setOnClickListener(clickListener);
        termsTextView.setOnClickListener(clickListener);

        cardNumberInput.addTextChangedListener(new CardNumberWatcher());

        // Copies the selected text into expMonth, including the "Month" placeholder, which the
        // Next handler tests for.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                    long l) {
                expMonth = monthSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Copies the selected text into expYear, including the "Year" placeholder.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                expYear = yearSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The listener does nothing; both handlers read isChecked at click time instead.
        termsCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
        });
    }

    /**
     * Handles Next, the camera button and capture text, Cancel, and the terms link; the terms link
     * and Next both end in checkEligibility, with true and false.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_next:
                    // Spaces and the dashes that CardNumberWatcher put in the field are removed
                    // before InputValidator and the eligibility request see the number.
                    cardNumber = cardNumberInput.getText().toString().replace(" ","").replace("-", "");
                    // Without a network the handler returns before any validation message is
                    // shown.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        return;
                    }
                    if (termsCheckBox.isChecked()) {
                        // A non-zero result is a string resource id for the message to show; zero
                        // means the number passed.
                        int cardMsg = InputValidator.validateCardNumber(cardNumber);

                        if (cardMsg != 0) {
                            if (isAdded()) {
                                showAlert(getString(R.string.dialog_title_alert), getString(cardMsg), context);
                            }
                            return;
                        }

                        // Both spinners must be off their placeholders before
                        // AppUtils.isValidExpiry decides whether the date lies ahead.
                        if (!expMonth.equals("Month") && !expYear.equals("Year")) {
                            if (AppUtils.isValidExpiry(expMonth, expYear)) {
                                checkEligibility(false);
                            } else {
                                if (isAdded()) {
                                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                            "Expiration date must be greater than present date.", context);
                                }
                            }
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                        "Please enter valid expiration date.", context);
                            }
                        }
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    "Please accept Terms & Conditions", context);
                        }
                    }
                    break;
                case R.id.img_camera:
                case R.id.tv_capturecard:
                    openCardScanner();
                    break;
                case R.id.btn_cancel:
                    SessionFragment fragment;
                    FragmentTransaction transaction;
                    FragmentManager fragmentManager = null;
                    // Cancel leads back to the screen named by session.lookupKey. A null
                    // value or any unmatched value falls through to CardAccountsFragment.
                    if (session.lookupKey != null && session.lookupKey
                            .equals("UserSettings")) {
                        fragment = SettingsFragment.newInstance(context);
                        if (fragment != null) {
                            fragmentManager = getFragmentManager();
                        } else {
                            return;
                        }
                    } else if (session.lookupKey != null && session.lookupKey
                            .equals("Login")) {
                        // Login is reached as a new activity with CLEAR_TOP, and the current
                        // activity finishes, so none of the fragment transaction below runs.
                        Intent intent = new Intent(context, Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("appLaunch", false);
                        startActivity(intent);

                        if (getActivity() != null) {
                            getActivity().finish();
                        }

                        return;
                    } else {
                        fragment = CardAccountsFragment.newInstance(context);
                        fragmentManager = getFragmentManager();
                        // Pops everything up to and including the "root_fragment" entry before
                        // CardAccountsFragment is added on top.
                        fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    // fragmentManager has a value on every path that reaches here, because the
                    // Login branch returns first.
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    break;
                case R.id.tv_terms_conditions:
                    // Unlike Next, this path checks neither the network nor the expiry before
                    // asking for eligibility; it validates only the card number and the checkbox.
                    cardNumber = cardNumberInput.getText().toString().replace(" ","").replace("-", "");
                    int msg = InputValidator.validateCardNumber(cardNumber);

                    if (msg != 0) {
                        if (isAdded()) {
                            showAlert(getString(R.string.dialog_title_alert), getString(msg), context);
                        }

                        return;
                    }

                    if (termsCheckBox.isChecked()) {
                        checkEligibility(true);
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please accept Terms & Conditions", context);
                        }
                    }
                    break;
            }
        }
    };
}
