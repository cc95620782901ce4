/*
 * Collects a card's expiration month and year and a typed callback number, checks the selection on
 * the device, and sends it with the session's card number in an AddDeviceVerifyCardPin SOAP call.
 * onCreate binds the views, fills both spinners with a placeholder at index 0, and wires the
 * listeners. A Next click checks the network and the dates, then verifyCardPin queues a Volley
 * POST whose body and headers are read from these fields and the shared SessionManager at send
 * time. Any x_response other than "0" opens DeviceRegister3, while "0" leads by x_error_code to an
 * alert or to Login. Back presses are ignored, so Cancel or a dialog is the only way off the
 * screen.
 */
package net.sytavio.bolt.deviceregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceRegister2BPin extends SessionBaseActivity implements Screen {

    /**
     * Both calendars are created with the activity, so the year list and the expiration check use
     * the time the screen opened, not the time Next is pressed.
     */
    GregorianCalendar gregcal = new GregorianCalendar();
    Calendar currentDate = Calendar.getInstance();
    private Intent loginIntent;
    private Intent deviceRegister3Intent;
    /**
     * Set to this activity in bindViews and passed to the spinner adapters and the dialogs.
     */
    private Context context;

    private Button nextButton, cancelButton;

    private Spinner monthSpinner, yearSpinner;

    private EditText callbackNumberField;

    /**
     * Hold the text of the current spinner item: the placeholder "Month" or "Year", a two-digit
     * month or a four-digit year. The Next handler compares them with the placeholders, and
     * isExpirationValid parses them as integers.
     */
    private String selectedMonth, selectedYear;

    /**
     * Read from the input field on each Next press, before the network check, and read again by
     * getBody when the request is sent.
     */
    private String callbackNumber;

    private String cardNumber;

    private String expirationDate;

    /**
     * The request and result fields are overwritten on every verifyCardPin call; responseCode,
     * errorMessage and errorCode keep the values of the last return element parsed.
     */
    private String soapRequest;

    private String responseCode;

    private String errorMessage;

    private String errorCode;

    SessionManager sessionManager = null;

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_register_2b_pin);
        sessionManager = SessionManager.getInstance();
        // bindViews has to run first because it sets context and the spinner fields that the
        // populate methods pass to their adapters, and setListeners needs the buttons it looks up.
        bindViews();
        populateMonthSpinner();
        populateYearSpinner();
        setListeners();
    }

    public void bindViews() {

        context = this;

        callbackNumberField = findViewById(R.id.et_callback_number);

        nextButton = findViewById(R.id.btn_next);

        cancelButton = findViewById(R.id.btn_cancel);

        monthSpinner = findViewById(R.id.sp_month);

        yearSpinner = findViewById(R.id.sp_year);

        TextView tv_card_number = findViewById(R.id.tv_card_number);

        // Only the last four digits of the card are shown
        if (sessionManager.footerText != null) {
            // For example, a footerText ending in "5678" shows the card_dots string followed by
            // "5678".
            tv_card_number.setText(getString(R.string.card_dots) + sessionManager.footerText.substring(sessionManager.footerText.length() - 4));
        }
        AppUtils.setSecureInput(callbackNumberField);

    }

    public void setListeners() {

        cancelButton.setOnClickListener(onClickListener);

        nextButton.setOnClickListener(onClickListener);

        // Each selection copies the chosen item's text into the matching field, and
        // onNothingSelected leaves the previous value as it is.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedMonth = monthSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedYear = yearSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void verifyCardPin() {
        progressDialog.show();
        // The response listener suspends the session while it handles the reply and resumes it
        // after every branch. The error listener only shows the connection alert and dismisses the
        // progress dialog.
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("---AddDeviceVerifyCardPin Response---");
            suspendSession();
            progressDialog.dismiss();

            // The parsed document is stored on the shared SessionManager, and every SessionHeader
            // element goes to parseSessionHeader before the result fields are read.
            sessionManager.responseDocument = XmlParser.parseXml(response);

            NodeList nodeListReturn = sessionManager.responseDocument.getElementsByTagName("SessionHeader");

            for (int i = 0; i < nodeListReturn.getLength(); i++) {
                Element returnElement = (Element) nodeListReturn.item(i);

                sessionManager.parseSessionHeader(returnElement);
            }

            NodeList nodeList = sessionManager.responseDocument.getElementsByTagName("return");
            // When there are several return elements, each pass overwrites the three fields, so
            // only the last element decides the outcome below.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element returnElement = (Element) nodeList.item(i);
                responseCode = XmlParser.getChildText(returnElement, "x_response");
                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
            }


            // With x_response "0", codes 4006 and 4007 use this class's own alert, whose OK opens
            // Login. Code 1000 goes straight to Login with selectedIndex 1, and any other code is
            // shown through AppUtils.showAlertDialog. Any other x_response opens DeviceRegister3.
            if (responseCode.equalsIgnoreCase("0")) {

                if (errorCode.equalsIgnoreCase("4006")) {
                    if (!isDestroyed())
                        showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                } else if (!errorCode.equalsIgnoreCase("4007")) {
                    if (errorCode.equalsIgnoreCase("1000")) {
                        sessionManager.selectedIndex = 1;
                        clearCallbackInput();
                        loginIntent = new Intent(this, Login.class);
                        // If Login is already in the task, CLEAR_TOP removes the activities above
                        // it, and finish closes this one.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginIntent.putExtra("appLaunch", false);
                        startActivity(loginIntent);
                        finish();
                    } else {
                        if (!isDestroyed())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                } else {
                    if (!isDestroyed()) {
                        showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }
                }
            } else {
                // The field is emptied before DeviceRegister3 starts; this activity is not
                // finished and stays beneath it.
                clearCallbackInput();
                deviceRegister3Intent = new Intent(this, DeviceRegister3.class);
                startActivity(deviceRegister3Intent);
            }

            resumeSession();

        }, error -> {
            if (error != null && !isDestroyed()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {

            // Keeps the session cookie from the response headers
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before the response listener is called, so the cookies in this reply are
                // already in SessionManager when the next request builds its Cookie header.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : ");

                return super.parseNetworkResponse(response);
            }

            // SOAP request body
            @Override
            public byte[] getBody() {

                // The body is built when Volley asks for it, so it uses the spinner values and
                // callback number as they are at send time. expirationDate is the year, a hyphen
                // and the two-digit month; for example, month "07" gives a value ending in "-07".
                cardNumber = sessionManager.footerText;
                expirationDate = selectedYear.concat("-").concat(selectedMonth);

                // Only the callback number, the one value typed by the user, goes through
                // htmlEncode, so characters such as < and & arrive as entities.
                // sessionManager.userName is sent as x_username.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header> <SessionHeader> <sessionId>" + sessionManager.getSessionId() + "</sessionId>" +
                        "</SessionHeader></soapenv:Header> <soapenv:Body><urn:AddDeviceVerifyCardPin soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:AddDeviceVerifyCardPinInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" + " <card xsi:type=\"urn:AddDeviceVerifyCardPinInput\"><!--You may enter the following 5 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>" +
                        "<x_pan xsi:type=\"xsd:string\">" + cardNumber + "</x_pan>" +
                        "<x_expiration_date xsi:type=\"xsd:string\">" + expirationDate + "</x_expiration_date>" +
                        "<x_callback_number xsi:type=\"xsd:string\">" + TextUtils.htmlEncode(callbackNumber) + "</x_callback_number>" +
                        BOLTApplication.getInstance().deviceExtendedXml +
                        " </card></urn:AddDeviceVerifyCardPin></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---AddDeviceVerifyCardPin Request---");
                    // getParamsEncoding is Volley's parameter encoding, UTF-8 unless overridden,
                    // which matches the charset in the Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // The fixed SOAP headers are put first, and any headers from super.getHeaders() are copied
                // over them, so a base header with the same name wins. A null or empty base map
                // adds nothing.
                Map<String, String> baseHeaders = headers == null || headers.equals(Collections.emptyMap()) ? new HashMap<>() : headers;
                Map<String, String> requestHeaders = new HashMap<>();
                // SOAPAction carries the service URL itself, and Cookie is the value
                // SessionManager collected in earlier parseNetworkResponse calls.
                requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
                requestHeaders.put("Cookie", sessionManager.getCookie());
                requestHeaders.putAll(baseHeaders);

                return requestHeaders;
            }
        };

        request.setRetryPolicy(AppUtils.getRetryPolicy());

        // Building the request sends nothing; adding it to the application's shared queue is what
        // dispatches it.
        BOLTApplication.getInstance().addToRequestQueue(request);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            // Cancel starts DeviceRegister1B without finishing this activity, so this screen stays
            // below it on the back stack.
            if (id == R.id.btn_cancel) {
                hideKeyboard(view);
                loginIntent = new Intent(DeviceRegister2BPin.this, DeviceRegister1B.class);
                startActivity(loginIntent);

            } else if (id == R.id.btn_next) {

                hideKeyboard(view);

                callbackNumber = callbackNumberField.getText().toString();

                // Without a network, the field is cleared, the connection alert is shown and no
                // request is made.
                if (!AppUtils.isNetworkAvailable(context)) {
                    clearCallbackInput();
                    if (!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    return;
                }

                // Both spinners must have left their placeholder. For example, a chosen month with
                // "Year" still showing gets the valid-date alert, and no date comparison is made.
                if (!selectedMonth.equals("Month") && !selectedYear.equals("Year")) {

                    if (isExpirationValid()) {
                        verifyCardPin();
                    } else {
                        // The isDestroyed checks keep a dialog from being built on an activity
                        // that is already destroyed.
                        if (isDestroyed())
                            return;
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Expiration date must be greater than present date.", context);
                    }

                } else {
                    if (isDestroyed())
                        return;
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter valid expiration date.", context);
                }

            }
        }
    };

    private void clearCallbackInput() {
        callbackNumberField.setText("");
    }

    /**
     * Compares the selection with the current month: an earlier year fails, the same year fails
     * only for an earlier month, and the current month passes. For example, if the current month
     * is 6, month 05 of this year is rejected and 06 is accepted. Both selections must be numeric,
     * which the placeholder check in the Next handler ensures.
     */
    private boolean isExpirationValid() {

        boolean isValid = true;

        // Calendar.MONTH counts from 0 for January, so adding 1 puts it on the same scale as the
        // spinner's "01" to "12".
        int month = currentDate.get(Calendar.MONTH) + 1;

        int year = currentDate.get(Calendar.YEAR);

        if (Integer.parseInt(selectedYear) < year) {
            isValid = false;
        } else if (Integer.parseInt(selectedYear) == year && Integer.parseInt(selectedMonth) < month) {
            isValid = false;
        }

        return isValid;
    }

    private void populateMonthSpinner() {

        ArrayList<String> months = new ArrayList<>();
        // Index 0 is the placeholder the Next handler rejects; the twelve two-digit entries become
        // the month part of expirationDate as sent.
        months.add("Month");
        months.add("01");
        months.add("02");
        months.add("03");
        months.add("04");
        months.add("05");
        months.add("06");
        months.add("07");
        months.add("08");
        months.add("09");
        months.add("10");
        months.add("11");
        months.add("12");

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, months);
        monthAdapter.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(monthAdapter);

    }

    private void populateYearSpinner() {

        ArrayList<String> years = new ArrayList<>();
        years.add("Year");
        // Twelve years starting at the current one follow the placeholder, so the list holds 13
        // entries and no past year can be chosen.
        int thisYear = gregcal.get(Calendar.YEAR);
        // With the current year 0 steps ahead, the loop adds that year and the next eleven, one
        // per pass.
        for (int i = 0; i < 12; i++) {
            years.add(Integer.toString(thisYear));
            thisYear += 1;
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, years);
        yearAdapter.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(yearAdapter);

    }

    /**
     * The dialog cannot be dismissed by Back or by an outside touch. Its only exit is OK, which
     * opens Login with CLEAR_TOP and appLaunch false and finishes this activity.
     */
    private void showAlertDialog(String title, String description, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_simple_alert, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_description)).setText(description);

        // Confirming the alert returns to the login screen
        view.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {
            dialog.dismiss();
            Intent intent = new Intent(DeviceRegister2BPin.this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);
            startActivity(intent);
            finish();
        });

        dialog.show();

    }
}
