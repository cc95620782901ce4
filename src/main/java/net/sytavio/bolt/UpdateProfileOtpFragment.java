/*
 * Collects a verification code and submits the user's profile update together with it. bindViews
 * must run before setListeners, because the listeners attach to the views it finds, and
 * onCreateView calls them in that order. A text watcher enables submit only for an acceptable
 * code. The submit handler checks connectivity before updateUserProfile posts an UpdateUserProfile
 * SOAP request built from the profile fields in SessionManager plus the code. The response updates
 * the session header data and lastResponseCode. It then ends the session, shows an error, or shows
 * a success dialog whose button moves to CardAccountsFragment; cancel returns to
 * UserProfileFragment.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Relies on progressDialog, context, hideKeyboard, suspendSession and resumeSession, which come
 * from SessionFragment.
 */
public class UpdateProfileOtpFragment extends SessionFragment {

    private EditText otpInput;
    private Button cancelButton;
    private Button submitButton;
    /**
     * Rebuilt each time Volley asks for the request body.
     */
    private String soapRequest;
    /**
     * These three are reset to null at the start of each response, so values from an earlier
     * attempt do not carry over.
     */
    private String errorCode;
    private String errorMessage;
    private String responseCode;
    /**
     * Captured from the input when submit is tapped, and read later by getBody when Volley builds
     * the request.
     */
    private String otp;


    /**
     * Stores the given context in the inherited field, which colors, dialogs and fragment creation
     * all use.
     */
    public static UpdateProfileOtpFragment newInstance(Context context) {
        UpdateProfileOtpFragment f = new UpdateProfileOtpFragment();
        f.context = context;
        return f;
    }

    /**
     * Assigned in onCreateView before any listener can fire, and shared by the request callbacks
     * and getBody.
     */
    SessionManager session = null;

    /**
     * This method is to bind control elements to view
     *
     * @param v view
     */
    private void bindViews(View v) {

        otpInput = (EditText) v.findViewById(R.id.et_mobile_otp);
        // Focus goes to the code field so it is ready for typing.
        otpInput.requestFocus();
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        submitButton = (Button) v.findViewById(R.id.btn_submit);

        // Submit starts disabled; only the text watcher set up in setListeners can enable
        // it.
        submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonDisabled));
        submitButton.setEnabled(false);
    }


    /**
     * Sends the profile update together with the entered verification code.
     */
    private void updateUserProfile() {

        // Dismissed on both the success and the error listener path.
        progressDialog.show();
        Request<String> stringRequest1 = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {

            AppUtils.logInfo("---Update User Profile Response---" + response);

            // Paired with the resumeSession call at the end of this listener.
            this.suspendSession();

            progressDialog.dismiss();
            session.responseDocument = XmlParser.parseXml(response);
            // A parse failure leaves responseDocument null, and header and return handling is
            // skipped.
            if (session.responseDocument != null) {
                NodeList sessionHeaderNode = session.responseDocument.getElementsByTagName("SessionHeader");

                for (int i = 0; i < sessionHeaderNode.getLength(); i++) {
                    Element element = (Element) sessionHeaderNode.item(i);
                    session.parseSessionHeader(element);
                }

                NodeList serverErrorNodeList = session.responseDocument.getElementsByTagName("return");
                // lastResponseCode ends up holding x_response from the last return element. With
                // no return element, the earlier value stays.
                for (int i = 0; i < serverErrorNodeList.getLength(); i++) {
                    Element element = (Element) serverErrorNodeList.item(i);
                    session.lastResponseCode = XmlParser.getChildText(element, "x_response");
                }
            }
            // getElementsByTagName returns a list, possibly empty, and never null. This condition
            // therefore only checks that the document parsed. When parsing fails, responseCode
            // is null.
            responseCode = null;
            errorCode = null;
            errorMessage = null;
            if ((session.responseDocument != null) && (session.responseDocument.getElementsByTagName("x_error") != null)) {
                // Read as a child of the document's root element, not of a return element.
                responseCode = XmlParser.getChildText(session.responseDocument.getDocumentElement(), "x_response");
            }

            // A missing code or "0" takes the error path. Any other value takes the success
            // path.
            if (TextUtils.isEmpty(responseCode) || "0".equalsIgnoreCase(responseCode)) {
                // Example: when the response fails to parse, responseCode is null and the error
                // path is taken. errorCode stays null, so the 1000 check fails, and the alert
                // shows internet_message because errorMessage is empty.
                if (session.responseDocument != null) {
                    errorCode = XmlParser.getChildText(session.responseDocument.getDocumentElement(), "x_error_code");
                    errorMessage = XmlParser.getChildText(session.responseDocument.getDocumentElement(), "x_error_longmessage");
                }
                // Error code 1000 marks a refresh as required, sets sessionState to 1, clears the
                // code field and ends the session. Any other code shows the server's long
                // message, or the connection message when there is none.
                if ("1000".equalsIgnoreCase(errorCode)) {
                    session.flagged = true;
                    session.sessionState = 1;
                    clearOtpInput();
                    session.logout(context);
                } else {
                    if (isAdded())
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                TextUtils.isEmpty(errorMessage) ? getString(R.string.internet_message) : errorMessage, context);
                }
            } else {
                // On success, the code field is cleared and flagged is set. The dialog's OK button
                // then leads to CardAccountsFragment.
                clearOtpInput();
                session.flagged = true;
                if (isAdded())
                    showSimpleAlert(context.getString(R.string.profile_update_success_title),
                            context.getString(R.string.profile_update_success_desc),
                            context);
            }

            // Reached after the error handling and after the success handling alike.
            resumeSession();
        }, error -> {
            // Any Volley failure, including a timeout after retries, shows the generic connection
            // alert.
            if (error != null) {
                if (isAdded())
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message),
                            context);
            }
            progressDialog.dismiss();
        })

        {
            // Runs on Volley's network thread before the listener, so the stored cookies are ready
            // for the next request's Cookie header.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Keep the session cookie from the response headers
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                return super.parseNetworkResponse(response);
            }


            @Override
            public byte[] getBody() {
                // Each profile field from SessionManager goes through xmlText, and the code goes
                // through htmlEncode, so markup characters are escaped. appIdXml and deviceXml are
                // inserted as already formed XML.
                soapRequest = "<soapenv:Envelope" +
                        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                        " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                        " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header>" +
                        "<SessionHeader>" +
                        "<sessionId>" + session.getSessionId() + "</sessionId>" +
                        "</SessionHeader>" +
                        "</soapenv:Header>" +
                        "<soapenv:Body>" +
                        "<urn:UpdateUserProfile soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:UpdateUserProfileInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<userdetails xsi:type=\"urn:UpdateUserProfileInput\">" +
                        "<!--You may enter the following 12 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + xmlText(session.userName) + "</x_username>" +
                        "<x_address xsi:type=\"xsd:string\">" + xmlText(session.addressLine) + "</x_address>" +
                        "<x_city xsi:type=\"xsd:string\">" + xmlText(session.city) + "</x_city>" +
                        "<x_email_address xsi:type=\"xsd:string\">" + xmlText(session.email) + "</x_email_address>" +
                        "<x_first_name xsi:type=\"xsd:string\">" + xmlText(session.givenName) + "</x_first_name>" +
                        "<x_last_name xsi:type=\"xsd:string\">" + xmlText(session.familyName) + "</x_last_name>" +
                        "<!--Optional:-->" +
                        "<x_middle_initial xsi:type=\"xsd:string\">" + xmlText(session.middleInitial) + "</x_middle_initial>" +
                        "<x_phone xsi:type=\"xsd:string\">" + xmlText(session.phoneNumber) + "</x_phone>" +
                        "<x_secondary_email xsi:type=\"xsd:string\">" + xmlText(session.secondaryEmail) + "</x_secondary_email>" +
                        "<x_state xsi:type=\"xsd:string\">" + xmlText(session.state) + "</x_state>" +
                        "<x_zipcode xsi:type=\"xsd:string\">" + xmlText(session.zipCode) + "</x_zipcode>" +
                        "<mobileOTP xsi:type=\"xsd:int\">" + TextUtils.htmlEncode(otp) + "</mobileOTP>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</userdetails>" +
                        "</urn:UpdateUserProfile></soapenv:Body>" +
                        "</soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---UpdateUserProfile Request---");
                    // Volley's default params encoding is UTF-8, matching the charset in the
                    // Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                // Volley's base getHeaders returns an empty immutable map, which is swapped for a
                // mutable one.
                if (header == null || header.equals(Collections.emptyMap())) {
                    header = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());

                // Copied last, so any key returned by the base class overrides the three headers
                // set above.
                headers.putAll(header);

                return headers;
            }
        };

        // Timeouts and retries come from AppUtils.getRetryPolicy. The request then runs on the
        // application-wide queue.
        stringRequest1.setRetryPolicy(AppUtils.getRetryPolicy());

        BOLTApplication.getInstance().addToRequestQueue(stringRequest1);
    }

    /**
     * Setting empty text fires onTextChanged with length 0, which disables submit again.
     */
    private void clearOtpInput() {
        otpInput.setText("");
    }

    /**
     * A null value passes through unchanged. Otherwise TextUtils.htmlEncode escapes <, >, &, the
     * double quote and the apostrophe.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }


    /**
     * Sets the button listeners and enables submit only for a 6 character code other than "000000".
     */
    private void setListeners() {
        // Both buttons share clickListener, which branches on the tapped view's id.
        cancelButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "123456" has length 6 and is not "000000", so submit is enabled.
                // "12345" and "000000" both leave it disabled. Length counts characters, not only
                // digits.
                if (s != null && String.valueOf(s).length() == 6 && !"000000".equals(String.valueOf(s))) {
                    submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonBackground));
                    submitButton.setClickable(true);
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonDisabled));
                    submitButton.setEnabled(false);
                    submitButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Handles cancel, which returns to the profile screen, and submit, which validates the code
     * and sends the update.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    // The keyboard is hidden before the screen is replaced.
                    hideKeyboard(v);
                    final UserProfileFragment targetFragment = UserProfileFragment.newInstance(context);
                    if (targetFragment != null) {

                        // Replaces the current screen with UserProfileFragment without adding the
                        // change to the back stack.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, targetFragment);

                        transaction.commit();
                    }
                    break;

                case R.id.btn_submit:
                    // Read at tap time. getBody uses this stored value when the request is built.
                    otp = otpInput.getText().toString();
                    // Check Mobile Network Connectivity
                    if (!AppUtils.isNetworkAvailable(context)) {
                        // Without a network, the code is cleared, which also disables submit
                        // through the text watcher, and no request is sent.
                        clearOtpInput();
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message),
                                    requireContext());
                    } else if(otp != null && otp.length() < 6){
                        if (isAdded())
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter 6 digit verification code.", context);
                    } else {
                        hideKeyboard(v);
                        // Only reached with a network and a code of at least six characters.
                        updateUserProfile();
                    }

                    break;

                default:
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain et_mobile_otp, btn_cancel and btn_submit for bindViews to find.
        View v = inflater.inflate(R.layout.fragment_text_alerts_user_profile, container, false);
        // Paints the root view white behind the layout.
        v.setBackgroundColor(Color.WHITE);

        session = SessionManager.getInstance();

        bindViews(v);
        setListeners();
        return v;
    }


    /**
     * Shows a non-cancelable dialog with the given title and text. Its OK button is the only way
     * to close it and always navigates to CardAccountsFragment. If no inflater is available,
     * nothing is shown.
     */
    public void showSimpleAlert(String title, String description,final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(R.layout.dialog_simple_alert, null);
            builder.setView(view);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);

            final TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText(title);

            final TextView tv_description = (TextView) view.findViewById(R.id.tv_description);
            tv_description.setText(description);

            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(v -> {
                alertDialog.dismiss();

                // 1. Instantiate your fragment
                final CardAccountsFragment targetFragment = CardAccountsFragment.newInstance(this.context);

                // 2. Get the FragmentManager and start a transaction
                androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                // Pops the back stack down to and including the entry named root_fragment before
                // the new fragment is shown.
                fragmentManager.popBackStack("root_fragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // 3. Replace the fragment in container
                fragmentTransaction.replace(R.id.content_frame, targetFragment);

                // 4. Commit the transaction
                fragmentTransaction.addToBackStack(null);
                // Unlike the cancel path, this replace is added to the back stack, so pressing
                // back reverses it.
                fragmentTransaction.commit();
            });

            // The dialog only closes through the OK button, because it was made non-cancelable.
            alertDialog.show();
        }
    }
}
