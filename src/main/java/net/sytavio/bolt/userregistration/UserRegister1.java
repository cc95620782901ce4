/*
 * Runs the first step of card registration. It collects a card number (typed or scanned with
 * card.io), an expiry month and year from two spinners, and acceptance of the terms checkbox. On
 * Next it checks these locally and then posts a SOAP GetCardEligibility request. A successful
 * reply chains a GetTermsAndConditions request, and that reply either opens the terms screen or
 * routes by enrollment code to the PIN screen, the plastic screen, or a verifyCardReceiveOnly
 * request that leads to UserRegister3. The requests are chained from response callbacks, so each
 * request body reads SessionManager fields and cookies stored by the previous response.
 */
package net.sytavio.bolt.userregistration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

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
import net.sytavio.bolt.TermsConditions;
import net.sytavio.bolt.ach.AddAccountDialogActivity;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserRegister1 extends SessionBaseActivity implements Screen {

    /**
     * Read only for Calendar.YEAR, which becomes the first real entry of the year spinner in both
     * initYearSpinner and selectYear.
     */
    GregorianCalendar calendar = new GregorianCalendar();
    private TextView termsLabel;
    private CheckBox termsCheckBox;
    /**
     * Each of these intents is built just before its startActivity call, and the same extras are
     * rebuilt every time.
     */
    private Intent termsIntent, pinIntent, verifyIntent, plasticIntent, loginIntent;
    private Button nextButton, cancelButton;
    private ImageButton cameraButton;
    private TextView captureCardLabel;
    private Spinner monthSpinner, yearSpinner;
    private EditText cardNumberInput;
    private Context context;
    /**
     * Holds the typed card number with all whitespace removed; it is sent as x_pan in the
     * eligibility request and passed forward as the CardNumber extra.
     */
    private String cardNumber;
    /**
     * expMonth and expYear hold the spinners' selected strings, including the placeholders "Month"
     * and "Year". The item-selected listeners and the Back extras in onCreate are the only places
     * that set them.
     */
    private String expMonth;
    private String expYear;
    private String verifyRequest;
    private String expiryDate;
    /**
     * Assigned from the SessionManager singleton in onCreate. The request callbacks write into it,
     * for example pan, aggregatorId, enrollmentCode and cookies, and later request bodies and
     * headers read those values back.
     */
    SessionManager sessionManager = null;
    private String eligibilityRequest;
    private String responseCode;
    private String errorMessage, verifyResponse;
    private String termsRequest;
    private String errorCode;

    /**
     * One listener serves five views and dispatches on the view id. In each branch, the first
     * failing check shows an alert and returns without sending any request.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            String msg = "Please accept Terms & Conditions";
            String title = getString(R.string.dialog_title_alert);
            // Reads the context field that findViews sets to this activity, so clicks before
            // findViews would see null.
            Context context = UserRegister1.this.context;

            switch (id) {
                case R.id.btn_next:
                    hideKeyboard(view);
                    cardNumber = cardNumberInput.getText().toString();
                    // Removes every whitespace run, so "1234 5678 9012" becomes "123456789012"
                    // before validation and before it is sent.
                    cardNumber = cardNumber.replaceAll("\\s+", "");
                    // Checks run in this order: network, terms checkbox, card number, expiry
                    // selection, then whether the expiry is in the future.
                    if (AppUtils.isNetworkAvailable(context)) {
                        if (termsCheckBox.isChecked()) {
                            // Returns 0 for an acceptable number; any other value is a string
                            // resource id, which is shown through getString(err).
                            int err = InputValidator.validateCardNumber(cardNumber);
                            if (err == 0) {
                                // The placeholder strings mean the user has not picked a month or
                                // a year yet.
                                if (!expMonth.equals("Month") && !expYear.equals("Year"))
                                    if (AppUtils.isValidExpiry(expMonth, expYear))
                                        checkCardEligibility(false);
                                    else {
                                        // The isDestroyed guards keep alerts from being built on a
                                        // destroyed activity window, which Android rejects.
                                        if (!isDestroyed())
                                            AppUtils.showAlertDialog(title, "Expiration date must be greater than present date.", UserRegister1.this.context);
                                    }
                                else {
                                    if (!isDestroyed())
                                        AppUtils.showAlertDialog(title, "Please enter valid expiration date.", UserRegister1.this.context);
                                }
                                return;
                            }
                            if (!isDestroyed())
                                AppUtils.showAlertDialog(title, getString(err), UserRegister1.this.context);
                            return;
                        }
                        if(!isDestroyed())
                            AppUtils.showAlertDialog(title, msg, context);
                        return;
                    }

                    if (!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    return;

                // Returns to Login and clears the activities stacked above it; appLaunch false is
                // passed through to Login.
                case R.id.btn_cancel:
                    hideKeyboard(view);
                    loginIntent = new Intent(UserRegister1.this, Login.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.putExtra("appLaunch", false);
                    startActivity(loginIntent);
                    finish();
                    break;

                // Has no body of its own, so it falls through; the camera button and the capture
                // label both start the scan.
                case R.id.img_camera:

                case R.id.tv_capturecard:
                    onScan(view);
                    return;

                // This path validates the card number and requires the checkbox, then runs
                // eligibility with true so the terms screen opens afterwards. Unlike Next, it does
                // not check network availability or the expiry selection.
                case R.id.tv_terms_conditions:
                    hideKeyboard(view);
                    cardNumber = cardNumberInput.getText().toString();
                    cardNumber = cardNumber.replaceAll("\\s+", "");
                    int err = InputValidator.validateCardNumber(cardNumber);
                    if (err == 0) {
                        if (termsCheckBox.isChecked()) {
                            checkCardEligibility(true);
                            return;
                        }
                        if (!isDestroyed())
                            AppUtils.showAlertDialog(title, msg, UserRegister1.this.context);
                        return;
                    }
                    if (!isDestroyed())
                        showAlertDialog(title, getString(err), UserRegister1.this.context);

            }
        }
    };

    /**
     * Reached from the terms callback when the enrollment code is neither "1" nor "2". It sends
     * sessionManager.pan, the pan returned by the eligibility reply, rather than the typed number.
     */
    private void verifyCard() {
        // The progress dialog is shown before the request is queued and is dismissed in both the
        // success and error listeners.
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                AppUtils.logInfo("---verifyCardReceiveOnly Response---" + response);
                progressDialog.dismiss();
                // The parsed document replaces the session's previous one; the SessionHeader
                // elements in it update session state through parseSessionHeader.
                sessionManager.responseDocument = XmlParser.parseXml(response);
                NodeList sessionNodes = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                for (int i = 0; i < sessionNodes.getLength(); i++) {
                    Element element = (Element) sessionNodes.item(i);
                    sessionManager.parseSessionHeader(element);
                }

                NodeList returnersVerifyCard = sessionManager.responseDocument.getElementsByTagName("return");
                // If the reply holds several return elements, the values from the last one are
                // kept.
                for (int i = 0; i < returnersVerifyCard.getLength(); i++) {
                    Element element = (Element) returnersVerifyCard.item(i);
                    verifyResponse = XmlParser.getChildText(element, "x_response");
                    errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                }
                // A response code of "0" is treated as failure and shows the server's long
                // message; any other value opens UserRegister3 with the card details.
                if (verifyResponse.equalsIgnoreCase("0")) {
                    if (!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                } else {
                    verifyIntent = new Intent(UserRegister1.this, UserRegister3.class);
                    verifyIntent.putExtra("ExpMonth", expMonth);
                    verifyIntent.putExtra("ExpYear", expYear);
                    verifyIntent.putExtra("CardNumber", cardNumber);
                    startActivity(verifyIntent);
                }
                resumeSession();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error object shows no alert, but the progress dialog is still dismissed.
                if(error!=null) {
                    if (!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this off the main thread before delivering the reply. It saves the
                // response cookies so the next request's Cookie header carries them.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Expiration date is sent as year-month
                expiryDate = expYear.concat("-");
                expiryDate = expiryDate.concat(expMonth);
                // The envelope is built by string concatenation. appIdXml and deviceXml are XML
                // fragments inserted as they are, between the appid and card elements.
                verifyRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:verifyCardReceiveOnly soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:verifyCardReceiveOnlyInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><card xsi:type=\"urn:verifyCardReceiveOnly\"><pan xsi:type=\"xsd:string\">"
                        + sessionManager.pan + "</pan><expirationDate xsi:type=\"xsd:string\">"
                        + expiryDate + "</expirationDate>" + BOLTApplication.getInstance().deviceXml
                        + "</card></urn:verifyCardReceiveOnly></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---verifyCardReceiveOnly Request---");
                    // Volley's default params encoding is UTF-8, which matches the Content-Type
                    // charset set in getHeaders.
                    return verifyRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is unsupported, the body sent is the bytes of the exception
                    // message.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // By default Volley's Request.getHeaders returns an immutable empty map, so it is
                // swapped for a new HashMap.
                Map<String, String> params = super.getHeaders();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> params1 = new HashMap<>();
                params1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params1.put("Content-Type", "text/xml; charset=utf-8");
                params1.put("Cookie", sessionManager.getCookie());
                // putAll runs last, so any header supplied by the superclass overrides SOAPAction,
                // Content-Type or Cookie set above.
                params1.putAll(params);
                return params1;
            }
        };

        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        // Volley delivers both listeners on the main thread, so the callbacks may touch views and
        // start activities directly.
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Index 0 is the "Month" placeholder and indexes 1 to 12 hold "01" to "12", so an item's index
     * equals its month number.
     */
    private void initMonthSpinner() {

        ArrayList<String> monthlist = new ArrayList<String>();
        monthlist.add("Month");
        monthlist.add("01");
        monthlist.add("02");
        monthlist.add("03");
        monthlist.add("04");
        monthlist.add("05");
        monthlist.add("06");
        monthlist.add("07");
        monthlist.add("08");
        monthlist.add("09");
        monthlist.add("10");
        monthlist.add("11");
        monthlist.add("12");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_spinner_date, monthlist);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(adapter);
    }

    /**
     * Index 0 is the "Year" placeholder, followed by twelve consecutive four-digit years that
     * start at the current year.
     */
    private void initYearSpinner() {
        ArrayList<String> yearlist = new ArrayList<String>();
        yearlist.add("Year");
        int nextYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            yearlist.add(Integer.toString(nextYear));
            nextYear++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_spinner_date, yearlist);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(adapter);
    }

    /**
     * Scans every item and returns the last index whose string equals compare, or 0 (the
     * placeholder) when none matches.
     */
    private int findSpinnerPosition(Spinner s, String compare) {
        int position = 0;
        for (int x = 0; x < s.getCount(); x++) {
            if (s.getItemAtPosition(x).equals(compare)) {
                position = x;
            }
        }
        return position;
    }

    /**
     * Shows a non-cancelable dialog from the dialog_simple_alert layout. If no inflater is
     * available, nothing is shown.
     */
    private void showAlertDialog(String title, String msg, final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_simple_alert, null);
            alertDialogBuilder.setView(dialogView);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);

            TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_description);
            tvTitle.setText(title);
            tvMessage.setText(msg);

            Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // toggleSoftInput with HIDE_NOT_ALWAYS toggles the soft keyboard before focus
                    // moves back to the card number field.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    cardNumberInput.requestFocus();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Used for error code "4042" in the eligibility reply. The error code, heading and message are
     * handed to AddAccountDialogActivity as extras, with isComesFromNavigationMenu set to "3".
     */
    private void openAddAccountDialog(String errorCode, String errorHead, String errorMsg) {
        Intent intent = new Intent(context, AddAccountDialogActivity.class);
        intent.putExtra("isEditMode", false);
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("isComesFromNavigationMenu", "3");
        intent.putExtra("errorHead", errorHead);
        intent.putExtra("errorMessage", errorMsg);
        startActivity(intent);
    }

    /**
     * The openTermsIntent flag is not used here; it is only passed on to getTermsAndConditions
     * when the reply succeeds.
     */
    private void checkCardEligibility(boolean openTermsIntent) {
        progressDialog.show();
        Request<String> resetPasswordRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logInfo("---Server  Url---" + ApiUrls.wsdlUrl);

                // response
                AppUtils.logInfo("---GetCardEligibility Response---");
                progressDialog.dismiss();
                // Both the parsed document and the raw XML string are kept on the session, so
                // later screens can read this reply.
                sessionManager.responseDocument = XmlParser.parseXml(response);
                sessionManager.xmlPayload = response;

                NodeList returners = sessionManager.responseDocument.getElementsByTagName("return");
                // The fields are stored and the branch below runs once for each return element, so
                // several elements would each trigger a dialog or a terms request.
                for (int i = 0; i < returners.getLength(); i++) {
                    Element element = (Element) returners.item(i);
                    sessionManager.aggregatorId = XmlParser.getChildText(element, "x_aggregator_id");
                    // The aggregator id is copied to currentAggregatorId as well as aggregatorId.
                    // The terms request reads aggregatorId, so this response must arrive before
                    // getTermsAndConditions builds its body.
                    sessionManager.currentAggregatorId = sessionManager.aggregatorId;
                    sessionManager.enrollmentCode = XmlParser.getChildText(element, "x_mobile_enrollment_code");
                    sessionManager.pan = XmlParser.getChildText(element, "x_pan");
                    sessionManager.bin = XmlParser.getChildText(element, "x_bin");
                    responseCode = XmlParser.getChildText(element, "x_response");
                    errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
                    errorCode = XmlParser.getChildText(element, "x_error_code");
                    // A response code of "0" means rejection, and x_error_code picks how the
                    // message is shown; any other code continues the flow.
                    if (responseCode.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("4002")) {
                            // A message containing "|" splits into more than one part and is shown
                            // through showAppLinkDialog; a message without "|" gets a plain alert.
                            String arr[] = errorMessage.split("\\|");

                            if (arr.length > 1) {
                                if (!isDestroyed())
                                    sessionManager.showAppLinkDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                            } else {
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, UserRegister1.this.context);
                            }
                        } else if (errorCode.equalsIgnoreCase("4042")) {
                            String errorHead = "Card not eligible";
                            openAddAccountDialog(errorCode, errorHead, errorMessage);
                        } else {
                            if (!isDestroyed())
                                AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, UserRegister1.this.context);
                        }
                    } else {
                        // This call is what carries the openTermsIntent flag forward, and it only
                        // happens after aggregatorId has been stored.
                        getTermsAndConditions(openTermsIntent);
                    }
                }
                resumeSession();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error!=null) {
                    if (!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }

        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Expiration date is sent as year-month
                String expirationDate = expYear.concat("-").concat(expMonth);
                // Unlike verifyCard, this body sends the typed and whitespace-stripped cardNumber,
                // and it adds the app version from the versionNumber string resource.
                eligibilityRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body> <urn:GetCardEligibility soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"> <!--Use Application Id--><appid xsi:type=\"urn:GetCardEligibilityInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><card xsi:type=\"urn:GetCardEligibilityInput\"> <!--You may enter the following 3 items in any order--> <x_pan xsi:type=\"xsd:string\">"
                        + cardNumber + "</x_pan><x_expiration_date xsi:type=\"xsd:string\">" + expirationDate
                        + "</x_expiration_date><x_application_version xsi:type=\"xsd:string\">"
                        + getString(R.string.versionNumber)
                        + "</x_application_version>" + BOLTApplication.getInstance().deviceXml
                        + " </card></urn:GetCardEligibility></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetCardEligibility Request---");
                    return eligibilityRequest.getBytes(getParamsEncoding());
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
                Map<String, String> params2 = new HashMap<>();
                params2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params2.put("Content-Type", "text/xml; charset=utf-8");
                params2.put("Cookie", sessionManager.getCookie());
                params2.putAll(params);
                return params2;
            }
        };

        resetPasswordRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(resetPasswordRequest);
    }

    /**
     * When goToterms is true the terms screen opens. When it is false,
     * sessionManager.enrollmentCode from the eligibility reply picks the next step.
     */
    private void getTermsAndConditions(boolean goToterms) {
        progressDialog.show();
        Request<String> resetPasswordRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                AppUtils.logInfo("---GetTermsAndConditions Response---" + response);
                progressDialog.dismiss();
                sessionManager.responseDocument = XmlParser.parseXml(response);

                NodeList returners = sessionManager.responseDocument.getElementsByTagName("return");
                for (int i = 0; i < returners.getLength(); i++) {
                    Element element = (Element) returners.item(i);
                    // The terms text and version are stored on the session rather than passed as
                    // extras.
                    sessionManager.termsText = XmlParser.getChildText(element, "x_text");
                    sessionManager.termsVersion = XmlParser.getChildText(element, "x_version");
                    XmlParser.getChildText(element, "x_response");
                }
                if (goToterms) {
                    termsIntent = new Intent(UserRegister1.this, TermsConditions.class);
                    termsIntent.putExtra("CardNumber", cardNumber);
                    termsIntent.putExtra("ExpMonth", expMonth);
                    termsIntent.putExtra("ExpYear", expYear);
                    startActivity(termsIntent);

                } else {
                    // Code "1" leads to the PIN screen, "2" to the plastic screen, and any other
                    // value starts verifyCard. A null enrollmentCode would throw here.
                    if (sessionManager.enrollmentCode.equalsIgnoreCase("1")) {
                        pinIntent = new Intent(UserRegister1.this, UserRegister2BPin.class);
                        pinIntent.putExtra("ExpMonth", expMonth);
                        pinIntent.putExtra("ExpYear", expYear);
                        pinIntent.putExtra("CardNumber", cardNumber);
                        startActivity(pinIntent);

                    } else if (sessionManager.enrollmentCode.equalsIgnoreCase("2")) {
                        plasticIntent = new Intent(UserRegister1.this, UserRegister2APlastic.class);
                        plasticIntent.putExtra("ExpMonth", expMonth);
                        plasticIntent.putExtra("ExpYear", expYear);
                        plasticIntent.putExtra("CardNumber", cardNumber);
                        startActivity(plasticIntent);
                    } else {
                        verifyCard();
                    }
                }

                resumeSession();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error!=null) {
                    if(!isDestroyed())
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // x_aggregator_id comes from the eligibility reply stored in sessionManager, and
                // x_username is sent empty.
                termsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:GetTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:GetTermsAndConditionsInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><card xsi:type=\"urn:GetTermsAndConditionsInput\"><!--You may enter the following 3 items in any order--><x_aggregator_id xsi:type=\"xsd:int\">"
                        + sessionManager.aggregatorId
                        + "</x_aggregator_id><!--Optional:--><x_username xsi:type=\"xsd:string\"></x_username>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</card></urn:GetTermsAndConditions></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---GetTermsAndConditions Request---" + termsRequest);
                    return termsRequest.getBytes(getParamsEncoding());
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

                Map<String, String> params1 = new HashMap<>();
                params1.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params1.put("Content-Type", "text/xml; charset=utf-8");
                params1.put("Cookie", sessionManager.getCookie());
                params1.putAll(params);
                return params1;
            }
        };

        resetPasswordRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(resetPasswordRequest);
    }

    /**
     * Rebuilds the month adapter, then selects compare by its index in the list. For example, "05"
     * is index 5.
     */
    private void selectMonth(String compare) {
        ArrayList<String> monthlist = new ArrayList<String>();
        monthlist.add("Month");
        monthlist.add("01");
        monthlist.add("02");
        monthlist.add("03");
        monthlist.add("04");
        monthlist.add("05");
        monthlist.add("06");
        monthlist.add("07");
        monthlist.add("08");
        monthlist.add("09");
        monthlist.add("10");
        monthlist.add("11");
        monthlist.add("12");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_spinner_date, monthlist);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        monthSpinner.setAdapter(adapter);
        if (compare != null) {
            int spinnerPosition = adapter.getPosition(compare);
            monthSpinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Rebuilds the year adapter, then selects compare through findSpinnerPosition. A year outside
     * the twelve listed leaves the placeholder selected.
     */
    private void selectYear(String compare) {
        ArrayList<String> yearlist = new ArrayList<String>();
        yearlist.add("Year");
        int nextYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            yearlist.add(Integer.toString(nextYear));
            nextYear++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_spinner_date, yearlist);
        adapter.setDropDownViewResource(R.layout.item_spinner_date);
        yearSpinner.setAdapter(adapter);
        if (compare != null) {
            int position = findSpinnerPosition(yearSpinner, compare);
            yearSpinner.setSelection(position);
        }
    }

    /**
     * Must run before the spinners are initialised and before setListeners, because both use
     * context and these view fields.
     */
    public void findViews() {
        this.context = this;
        this.termsLabel = (TextView) findViewById(R.id.tv_terms_conditions);
        this.termsCheckBox = (CheckBox) findViewById(R.id.cb_terms);
        this.nextButton = (Button) findViewById(R.id.btn_next);
        this.cancelButton = (Button) findViewById(R.id.btn_cancel);
        this.cameraButton = (ImageButton) findViewById(R.id.img_camera);
        this.captureCardLabel = (TextView) findViewById(R.id.tv_capturecard);
        this.monthSpinner = (Spinner) findViewById(R.id.sp_month);
        this.yearSpinner = (Spinner) findViewById(R.id.sp_year);
        this.cardNumberInput = (EditText) findViewById(R.id.et_card_number);
    }

    /**
     * Attaches clickListener to every clickable view and keeps expMonth and expYear in step with
     * the spinners.
     */
    public void setListeners() {
        this.nextButton.setOnClickListener(clickListener);
        this.cancelButton.setOnClickListener(clickListener);
        this.cameraButton.setOnClickListener(clickListener);
        this.captureCardLabel.setOnClickListener(clickListener);
        this.termsLabel.setOnClickListener(clickListener);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Each selection, whether made by the user or by setSelection, copies the selected
                // string, placeholder included, into expMonth.
                expMonth = monthSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Mirrors the month listener; expYear holds a four-digit year string or "Year".
                expYear = yearSpinner.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.isChecked();
            }
        });
    }

    /**
     * Handles only request code 100 from onScan, and only when the result carries card.io's scan
     * result extra.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            final CreditCard card = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            if (card == null)
                return;
            String cardNumber = card.getFormattedCardNumber();
            if (cardNumber != null)
                cardNumber = cardNumber.replace(" ", "").replace("-", "");
            cardNumberInput.setText(cardNumber);
            // Expiry spinners are changed only when the scanner reports a valid expiry; otherwise
            // the current selections stay.
            if (card.isExpiryValid()) {
                String month = String.valueOf(card.expiryMonth);
                // Pads single-digit months to match the list, so 5 becomes "05" while 11 stays
                // "11".
                if (month.length() == 1)
                    month = "0" + card.expiryMonth;
                else
                    month = String.valueOf(card.expiryMonth);
                String year = String.valueOf(card.expiryYear);
                if (year.length() == 4 && TextUtils.isDigitsOnly(year)) {
                    selectYear(year.substring(2, 4));
                }
                selectMonth(month);
                // The year list holds four-digit strings, so this call, which passes the full
                // scanned year, is the one that can match a listed entry.
                selectYear(year);
            }
        }

    }

    /**
     * Back behaves like Cancel: it returns to Login with the stack above it cleared and finishes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        loginIntent = new Intent(UserRegister1.this, Login.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("appLaunch", false);
        startActivity(loginIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_1);
        sessionManager = SessionManager.getInstance();
        findViews();

        Bundle data = getIntent().getExtras();
        // A Back extra means this screen was reopened from a later step. The saved card number and
        // expiry are restored, and the terms box is checked again.
        if (data != null && data.getBoolean("Back")) {
            cardNumber = data.getString("CardNumber");
            expMonth = data.getString("ExpMonth");
            expYear = data.getString("ExpYear");
            termsCheckBox.setChecked(true);
            cardNumberInput.setText(cardNumber);
            selectMonth(expMonth);
            selectYear(expYear);
        } else {
            initMonthSpinner();
            initYearSpinner();
        }
        // Runs last, once the views are found and the spinners have adapters.
        setListeners();
    }

    /**
     * Opens card.io with expiry required, its logo hidden and a green guide. Request code 100 must
     * match the check in onActivityResult.
     */
    public void onScan(View v) {
        Intent intent = new Intent(context, CardIOActivity.class)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
                .putExtra("io.card.payment.intentSenderIsPayPal", false)
                .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.GREEN)
                .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
        startActivityForResult(intent, 100);
    }
}
