/*
 * Runs the callback-number step of adding a card. It shows the card number and the expiry chosen
 * earlier as read-only values, takes a 10-digit callback number, and posts an AddCardVerifyPin
 * SOAP request through the application's Volley queue. The ExpMonth, ExpYear and CardNumber
 * arguments arrive in the fragment's bundle, fill the disabled spinners, and are passed back again
 * on Cancel. The response is parsed into the shared SessionManager, which gets its session header,
 * cookies and flags updated. A non-zero x_response moves on to AddCardAccountFragment; a failure
 * shows an alert, sends the user to login, or logs out.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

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
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddCardPinFragment extends SessionFragment {

    private Button nextButton, cancelButton;
    private EditText callbackNumberInput;
    private Intent loginIntent;
    /**
     * Request and response state shared by the click handler, getBody and the response listener;
     * responseCode, errorMessage and errorCode hold the values of the last return element parsed.
     */
    private String cardNumber, expMonth, expYear, callbackNumber, soapRequest, responseCode, errorMessage, expirationDate, errorCode;
    private Spinner monthSpinner, yearSpinner;
    /**
     * Shared singleton, assigned in onCreateView; the request and response code read and write it,
     * so it must be set before any click.
     */
    private SessionManager session = null;
    /**
     * Read only for the current year, which is the first real entry of the year spinner.
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Shows an alert whose OK button sends the user back to the login screen.
     */
    private void showAlertDialog(String title, String message, Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_simple_alert, null);

        builder.setView(alertLayout);
        final AlertDialog dialog = builder.create();
        // Not cancelable, so back presses and outside taps cannot close it; only OK dismisses it,
        // and OK always leads to login.
        dialog.setCancelable(false);

        TextView tv_title = (TextView) alertLayout.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_description = (TextView) alertLayout.findViewById(R.id.tv_description);
        tv_description.setText(message);
        Button btn_ok = (Button) alertLayout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            dialog.dismiss();
            // The intent uses the fragment's inherited context field, while the builder above uses
            // the context argument.
            loginIntent = new Intent(this.context, Login.class);
            // CLEAR_TOP drops activities stacked above an existing Login, and the current activity
            // is then finished so the add-card flow is left behind.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("appLaunch", false);
            startActivity(loginIntent);
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        dialog.show();

    }

    /**
     * Stores the context in the inherited field that the adapters, dialogs and network check use;
     * the caller sets the arguments separately.
     */
    public static AddCardPinFragment newInstance(Context context) {
        AddCardPinFragment frag = new AddCardPinFragment();
        frag.context = context;
        return frag;

    }

    /**
     * Must run before setupListeners and the spinner setup, which use the views assigned here. The
     * spinners are disabled so the expiry is shown but cannot be changed on this screen, and focus
     * goes to the callback number.
     */
    private void bindViews(View view) {
        nextButton = (Button) view.findViewById(R.id.btn_next);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        monthSpinner = (Spinner) view.findViewById(R.id.sp_month);
        yearSpinner = (Spinner) view.findViewById(R.id.sp_year);
        monthSpinner.setClickable(false);
        monthSpinner.setEnabled(false);

        yearSpinner.setClickable(false);
        yearSpinner.setEnabled(false);

        EditText et_card_number = (EditText) view.findViewById(R.id.et_card_number);
        et_card_number.setText(cardNumber);

        callbackNumberInput = (EditText) view.findViewById(R.id.et_callback_number);
        callbackNumberInput.requestFocus();
    }

    /**
     * Position 0 is the Month placeholder, so each month string sits at its own number: expMonth
     * "07" is found at position 7. The value must match a zero-padded entry exactly for
     * getPosition to find it.
     */
    private void setupMonthSpinner(String expMonth) {
        final List<String> list_month_adapter = new ArrayList<>();
        list_month_adapter.add("Month");
        list_month_adapter.add("01");
        list_month_adapter.add("02");
        list_month_adapter.add("03");
        list_month_adapter.add("04");
        list_month_adapter.add("05");
        list_month_adapter.add("06");
        list_month_adapter.add("07");
        list_month_adapter.add("08");
        list_month_adapter.add("09");
        list_month_adapter.add("10");
        list_month_adapter.add("11");
        list_month_adapter.add("12");

        ArrayAdapter<String> adp = new ArrayAdapter<>(context, R.layout.item_spinner_date, list_month_adapter);
        adp.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(adp);
        if (expMonth != null) {
            int spinnerPosition = adp.getPosition(expMonth);
            monthSpinner.setSelection(spinnerPosition);

        }
        monthSpinner.setClickable(false);
        adp.notifyDataSetChanged();
    }

    /**
     * Lists the placeholder, then twelve years starting at the calendar's current year; with
     * current year Y, the string for Y+2 is at position 3.
     */
    private void setupYearSpinner(String expYear) {
        List<String> list_year_adapter = new ArrayList<>();
        list_year_adapter.add("Year");
        int year = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            list_year_adapter.add(Integer.toString(year));
            year++;
        }
        ArrayAdapter<String> adp = new ArrayAdapter<>(context, R.layout.item_spinner_date, list_year_adapter);
        adp.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(adp);
        if (expYear != null) {
            int spinnerPosition = adp.getPosition(expYear);
            yearSpinner.setSelection(spinnerPosition);

        }
        yearSpinner.setClickable(false);
        adp.notifyDataSetChanged();
    }

    /**
     * Shows the progress dialog and queues a POST to ApiUrls.wsdlUrl; the anonymous request stores
     * cookies, builds the body from the current fields and session values, and sets SOAP headers,
     * while each listener dismisses the dialog.
     */
    private void sendVerifyPinRequest() {
        progressDialog.show();
        StringRequest loginRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---AddCardVerifyPin Response---");
            // The handling below runs between the inherited suspendSession and resumeSession
            // calls; no branch returns early, so each path reaches resumeSession.
            suspendSession();
            progressDialog.dismiss();
            // The parsed document is kept on the shared session, and any SessionHeader elements
            // update the session from it.
            session.responseDocument = XmlParser.parseXml(response);

            NodeList nodeList_sessionHeader = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nodeList_sessionHeader.getLength(); i++) {
                Element element = (Element) nodeList_sessionHeader.item(i);
                session.parseSessionHeader(element);
            }

            NodeList nodeList = session.responseDocument.getElementsByTagName("return");
            // If several return elements exist, the last one's fields win; if none exist, the
            // three fields keep their previous values.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                responseCode = XmlParser.getChildText(element, "x_response");
                errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                errorCode = XmlParser.getChildText(element, "x_error_code");
            }

            // A missing or 0 x_response is a failure, split by x_error_code: 4006 forces a return
            // to login through the local dialog, 1000 flags the session, sets state 1, clears the
            // input and logs out, and any other code shows the server's message.
            if (responseCode == null || responseCode.equalsIgnoreCase("0")) {
                if ("4006".equalsIgnoreCase(errorCode)) {
                    // getString needs the fragment to be attached, and the response may arrive
                    // after it has left the screen.
                    if (isAdded()) {
                        showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                } else if ("1000".equalsIgnoreCase(errorCode)) {
                    session.flagged = true;
                    session.sessionState = 1;
                    clearCallbackNumber();
                    session.logout(context);
                } else {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                }
            } else {
                // Any other x_response counts as success: the session is flagged, and the account
                // step replaces this one only if the fragment is still added.
                session.flagged = true;
                if (isAdded()) {
                    final Fragment addAccountFragment = AddCardAccountFragment.newInstance(context);
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Show the account step in the content frame
                    ft.replace(R.id.content_frame, addAccountFragment);
                    ft.commit();
                }
            }
            resumeSession();
        }, error -> {
            // Any Volley error gets the same no-internet alert; the progress dialog is dismissed
            // in every case.
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before either listener, so the cookies from this response are stored before
                // the session is updated from the body.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The expiry is sent as year, dash, month: year YYYY and month 07 give YYYY-07. It
                // reads the fields at send time, which the spinner listeners may have changed.
                String yearPrefix = expYear.concat("-");
                expirationDate = yearPrefix.concat(expMonth);
                // The callback number is HTML-encoded before insertion; the other values come from
                // the session and the application instance.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" + "<soapenv:Header>" + "<SessionHeader>" + "<sessionId>" + session.getSessionId() + "</sessionId>" + "</SessionHeader>" + "</soapenv:Header>" + "<soapenv:Body>" + "<urn:AddCardVerifyPin soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + "<!--Use Application Id-->" + "<appid xsi:type=\"urn:AddCardVerifyPinInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" + "<card xsi:type=\"urn:AddCardVerifyPinInput\">" + "<!--You may enter the following 6 items in any order-->" + "<x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>" + "<x_pan xsi:type=\"xsd:string\">" + session.pan + "</x_pan>" + "<x_expiration_date xsi:type=\"xsd:string\">" + expirationDate + "</x_expiration_date>" + "<x_callback_number xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(callbackNumber) + "</x_callback_number>" + "<x_bin xsi:type=\"xsd:string\">" + session.bin + "</x_bin>" + BOLTApplication.getInstance().deviceExtendedXml + "</card>" + "</urn:AddCardVerifyPin>" + "</soapenv:Body>" + "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---AddCardVerifyPin Request---");
                    // Volley's default params encoding is UTF-8, matching the charset declared in
                    // the Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();

                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null or empty map from the parent is replaced with a fresh one; its entries
                // are added last, so they override the SOAPAction, Content-Type and Cookie set
                // here.
                Map<String, String> params = super.getHeaders();
                Map<String, String> newParams;
                if (params != null && !params.equals(Collections.emptyMap())) {
                    newParams = params;
                } else {
                    newParams = new HashMap<>();
                }
                Map<String, String> header = new HashMap<>();
                header.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                header.put("Content-Type", "text/xml; charset=utf-8");
                // The cookie comes from the session, where storeCookies saves the headers of
                // earlier responses.
                header.put("Cookie", session.getCookie());
                header.putAll(newParams);
                return header;
            }
        };
        // Uses the app-wide retry policy before handing the request to the application's queue.
        loginRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * Only clears the callback number field. It is called on error 1000 and when the network is
     * unavailable.
     */
    private void clearCallbackNumber() {
        callbackNumberInput.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card_3b_pin, container, false);
        view.setBackgroundColor(Color.WHITE);
        // The session must be fetched before bindViews and the listeners, since the request and
        // response code read it.
        session = SessionManager.getInstance();
        // Without arguments, the expiry and card number stay null: the spinners keep their
        // placeholders and the card field shows no text.
        final Bundle args = getArguments();
        if (args != null) {
            expMonth = args.getString("ExpMonth");
            expYear = args.getString("ExpYear");
            cardNumber = args.getString("CardNumber");
        }
        bindViews(view);
        setupListeners();
        // The item-selected listeners are already attached when the adapters and selections are
        // set here.
        setupMonthSpinner(expMonth);
        setupYearSpinner(expYear);
        return view;
    }

    /**
     * Sets up the button and spinner listeners.
     */
    public void setupListeners() {
        final OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.btn_next:
                        // Read on each click; the check below counts characters only, so any 10
                        // characters pass.
                        callbackNumber = callbackNumberInput.getText().toString();
                        // Without a network the field is cleared, an alert is shown, and no
                        // request is sent.
                        if (!AppUtils.isNetworkAvailable(context)) {
                            clearCallbackNumber();
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                            }
                            return;
                        }
                        if ((callbackNumber.length()) == 10) {
                            sendVerifyPinRequest();
                        } else if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter valid 10-digit mobile number.", context);
                        }

                        break;

                    case R.id.btn_cancel:
                        // Cancel returns to AddCardFragment2 with the card number and the current
                        // expMonth and expYear, which the spinner listeners may have set to the
                        // selected item's text.
                        final Fragment addCardFragment = AddCardFragment2.newInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("ExpMonth", expMonth);
                        bundle.putString("ExpYear", expYear);
                        bundle.putString("CardNumber", cardNumber);
                        addCardFragment.setArguments(bundle);
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // Show the previous add-card step in the content frame
                        ft.replace(R.id.content_frame, addCardFragment);
                        ft.commit();

                        break;

                    default:
                        break;
                }
            }
        };

        nextButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Each selection writes the shown text into expMonth, including the Month placeholder at
        // position 0; getBody and Cancel read that field.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String selectedItem_month = monthSpinner.getSelectedItem().toString();
                expMonth = selectedItem_month;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Same as the month listener: the selected text, placeholder included, becomes expYear.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String selectedItem_year = yearSpinner.getSelectedItem().toString();
                expYear = selectedItem_year;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

}
