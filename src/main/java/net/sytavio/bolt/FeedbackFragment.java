package net.sytavio.bolt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
 * Lets the user send feedback text to the server.
 */
public class FeedbackFragment extends SessionFragment {
    private Button submitButton;
    private Button cancelButton;
    private EditText feedbackInput;
    private String feedbackText;
    private String responseCode, errorMessage;

    private String soapRequest;

    SessionManager sessionManager = null;

    /**
     * Handles the submit and cancel buttons.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Both buttons share this listener, so the view id picks the action. Ids other than
            // cancel and submit do nothing.
            switch (v.getId()) {
                // This sequence matches the OK handler in showAlertDialog. Change both together so
                // cancel and a successful send end on the same screen.
                case R.id.btn_cancel:
                    hideKeyboard(v);
                    final CardAccountsFragment cardAccountsFragment = CardAccountsFragment.newInstance(context);
                    final FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, cardAccountsFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    break;
                case R.id.btn_submit:
                    // The text is read into a field here because the request body built later in
                    // sendFeedback() uses feedbackText, not the live input.
                    feedbackText = feedbackInput.getText().toString();
                    // With no network, the input is cleared and nothing is sent. The dialog
                    // appears only when isAdded() returns true.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        clearFeedbackInput();
                        if (isAdded()) {
                            AppUtils.showAlertDialog(
                                    getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), requireContext());
                        }
                        return;
                    }
                    // Only exactly empty text is rejected. Text made only of spaces still goes to
                    // the server.
                    if (feedbackText.equals("")) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(
                                    getString(R.string.dialog_title_alert),
                                    "Please provide feedback",
                                    requireContext());
                        }

                    } else {
                        // This sends the AddFeedBack request.
                        sendFeedback();
                    }
                    break;
            }
        }
    };

    /**
     * Shows a dialog that returns to the card accounts screen when confirmed.
     *
     * @param title Dialog Title
     * @param message Dialog Message
     */
    private void showAlertDialog(String title, String message, Context context) {
        // The dialog cannot be cancelled, so OK is the only way out, and OK always leads back to
        // the card accounts screen. If no inflater is available, nothing is shown.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogFeedBackView = inflater.inflate(R.layout.dialog_simple_alert, null);
            builder.setView(dialogFeedBackView);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            TextView textView_title = (TextView) dialogFeedBackView.findViewById(R.id.tv_title);
            textView_title.setText(title);
            TextView textView_message = (TextView) dialogFeedBackView.findViewById(R.id.tv_description);
            textView_message.setText(message);
            Button btn_OK = (Button) dialogFeedBackView.findViewById(R.id.btn_ok);

            btn_OK.setOnClickListener(v -> {
                dialog.dismiss();
                // The new fragment gets the fragment's own context, not the context passed in for
                // the dialog.
                CardAccountsFragment cardAccountsFragment = CardAccountsFragment.newInstance(this.context);
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, cardAccountsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            });
            dialog.show();
        }
    }

    /**
     * @return FeedbackFragment
     */
    public static FeedbackFragment newInstance(Context context) {
        // The given context is stored in the inherited field that the listeners and dialogs use.
        final FeedbackFragment fragment = new FeedbackFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * @param rootView FragmentLayout
     */
    private void bindViews(final View rootView) {
        feedbackInput = (EditText) rootView.findViewById(R.id.et_feedback);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
    }

    /**
     * Sends the AddFeedBack SOAP request.
     */
    private void sendFeedback() {

        // Every path, both response and error, dismisses this progress dialog.
        progressDialog.show();
        final StringRequest postRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
                    AppUtils.logInfo("---AddFeedBack Response---" + response);
                    // The session is suspended while the reply is handled and resumed after the
                    // dialogs are raised.
                    suspendSession();
                    progressDialog.dismiss();

                    sessionManager.responseDocument = XmlParser.parseXml(response);
                    // reading Session's header attributes
                    NodeList sessionHeaderNode = sessionManager.responseDocument.getElementsByTagName("SessionHeader");
                    Element sessionHeaderElement;
                    // Every SessionHeader element is passed to the session manager, in document
                    // order.
                    for (int i = 0; i < sessionHeaderNode.getLength(); i++) {
                        sessionHeaderElement = (Element) sessionHeaderNode.item(i);
                        sessionManager.parseSessionHeader(sessionHeaderElement);
                    }

                    NodeList returnNode = sessionManager.responseDocument.getElementsByTagName("return");
                    responseCode = null;
                    errorMessage = null;

                    // If several return elements are present, the last one decides responseCode
                    // and errorMessage.
                    for (int i = 0; i < returnNode.getLength(); i++) {
                        final Element returnElement = (Element) returnNode.item(i);
                        responseCode = XmlParser.getChildText(returnElement, "x_response");
                        errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                    }
                    // A missing response code, or a code of "0" in any case, is treated as failure:
                    // the input is cleared and the server's long message is shown. Any other code
                    // shows the success dialog.
                    if (responseCode == null || responseCode.equalsIgnoreCase("0")) {
                        clearFeedbackInput();
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage,
                                    context);
                        }

                    } else {
                        if (isAdded()) {
                            // Display success dialog
                            showAlertDialog(
                                    getString(R.string.dialog_title_success),
                                    getString(R.string.dialog_message_feedback_success),
                                    context
                            );
                        }
                    }
                    resumeSession();
                },
                error -> {
                    // The dialog needs both a non-null error and isAdded() to be true. The progress
                    // dialog is dismissed either way.
                    if (error != null) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(
                                    getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), context);
                        }
                    }
                    progressDialog.dismiss();

                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The cookies are updated from response.allHeaders before the superclass handles the
                // response, so the session cookie is current for the next call.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // Username and feedback pass through escapeXml because they come from the user and
                // could break the envelope. The app id and device id are inserted as they are.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/><soapenv:Body><urn:AddFeedBack soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:AddFeedBackInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml + "</appid><userdetails xsi:type=\"urn:AddFeedBackInput\"><!--You may enter the following 5 items in any order--><x_username xsi:type=\"xsd:string\">" +
                        escapeXml(sessionManager.userName) +
                        "</x_username><x_device_id xsi:type=\"xsd:string\">" +
                        BOLTApplication.deviceId +
                        "</x_device_id><x_feedBack_description xsi:type=\"xsd:string\">" +
                        escapeXml(feedbackText) + "</x_feedBack_description></userdetails></urn:AddFeedBack></soapenv:Body></soapenv:Envelope>";
                try {
                    AppUtils.logInfo("---AddFeedBack Request---" + soapRequest);
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> oldHeaders = super.getHeaders();
                final Map<String, String> headers;

                // An empty or null map is swapped for a new HashMap, so the putAll below always
                // gets a non-null map.
                if (oldHeaders == null || oldHeaders.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                } else {
                    headers = oldHeaders;
                }

                Map<String, String> params = new HashMap<>();
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", sessionManager.getCookie());
                // This goes last, so any key also returned by super.getHeaders() overrides the SOAPAction,
                // Content-Type or Cookie set above.
                params.putAll(headers);
                return params;
            }
        };
        postRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        // Adding request to request queue
        BOLTApplication.getInstance().addToRequestQueue(postRequest);
    }

    // escapes characters that would break the SOAP envelope
    private static String escapeXml(String value) {
        // Null stays null, and the concatenation in sendFeedback() then writes it as the text "null".
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&" in "&lt;" would become "&amp;lt;". For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Clears the feedback input.
     */
    private void clearFeedbackInput() {
        // This only clears the feedback input.
        feedbackInput.setText("");
    }

    /**
     * Attaches the click listener to the buttons.
     */
    private void setClickListeners() {
        // This only attaches the click listener. It needs bindViews to have run
        // first, or the buttons are null.
        submitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_provide_feedback, container, false);
        // The session manager is set before any click can reach the request code that reads it.
        sessionManager = SessionManager.getInstance();
        // bind view from xml
        bindViews(rootView);
        // This must follow bindViews, which assigns the buttons used here.
        setClickListeners();
        // returns rootview to the Container Activity
        return rootView;
    }
}
