/*
 * Shows the services listed in the session's card document and moves the add-card flow forward or
 * back. onCreateView reads month, year and card number from the arguments and fills two boxes with
 * service descriptions, putting service id "100" in the ineligible box and every other id in the
 * eligible box. It then wires Next and Cancel to one shared listener. Cancel returns to
 * AddCardFragment, and Next branches on SessionManager.enrollmentCode: code "0" posts a SOAP
 * addCardVerifyReceiveOnly request through Volley, code "1" opens the PIN step and code "2" opens
 * the SSN step. The request and its handlers share session id, cookies and the parsed response
 * through the SessionManager singleton.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sub class of {@link Fragment} for the UI of adding a card.
 */
public class AddCardFragment2 extends SessionFragment {

    /**
     * Filled from the fragment arguments in onCreateView and passed on to whichever fragment the
     * user moves to next.
     */
    private String expMonth;
    private String expYear;
    private String cardNumber;
    /**
     * Cleared and then refilled from the last "return" element of each verify response before it
     * is examined.
     */
    private String responseCode;
    private String errorCode;
    private String errorMessage;

    private Button nextButton;
    private Button cancelButton;
    private LinearLayout servicesBox;
    private LinearLayout ineligibleServicesBox;
    private TextView ineligibleServicesText;

    /**
     * Rebuilt on every getBody call, so it always holds the most recently sent envelope.
     */
    private String soapRequest;

    /**
     * Built in getBody as expYear, a hyphen, then expMonth, in that order.
     */
    private String expirationDate;
    private Intent loginIntent;

    /**
     * Eligible service descriptions keyed by service id
     */
    private HashMap<String, String> eligibleServices = new HashMap<>();
    /**
     * Instance variable for {@link SessionManager}
     */
    private SessionManager sessionManager = null;

	/**
	 * Unlike AppUtils.showAlertDialog, this dialog cannot be cancelled, and its OK button sends
	 * the user to Login. Login is started with CLEAR_TOP and appLaunch=false, and the host
	 * activity is then finished. The launch uses the fragment's context field, not the context
	 * parameter. The verify response uses it for error code 4006.
	 */
	private void showAlertDialog(String title, String message, Context context) {
		final AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.dialog_simple_alert, null);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCancelable(false);

		TextView titletv = (TextView) view.findViewById(R.id.tv_title);
		TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);

		Button btnOk = (Button) view.findViewById(R.id.btn_ok);

		titletv.setText(title);
		tvDescription.setText(message);
		btnOk.setOnClickListener(v -> {
			dialog.dismiss();
			// Stored in the loginIntent field, so the field only holds a value once OK has been
			// pressed.
			loginIntent = new Intent(this.context, Login.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			loginIntent.putExtra("appLaunch", false);
			this.context.startActivity(loginIntent);
			if (getActivity() != null)
				getActivity().finish();
		});
		dialog.show();
	}

    /**
     * Instantiates a new AddCardFragment2. Must be public
     */
    public AddCardFragment2() {
    }

    /**
     * Returns an instance of AddCardFragment2
     */
    public static AddCardFragment2 newInstance(Context context) {
        // The empty constructor leaves context unset, so this factory assigns it directly on the
        // new instance.
        AddCardFragment2 addCardFragment = new AddCardFragment2();
        addCardFragment.context = context;
        return addCardFragment;
    }

    /**
     * Binds the xml views
     */
    private void bindViews(View v) {

        nextButton = (Button) v.findViewById(R.id.btn_next);
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        servicesBox = (LinearLayout) v.findViewById(R.id.servicesbox);
        ineligibleServicesText = (TextView) v.findViewById(R.id.ineligbleservices);
        ineligibleServicesBox = (LinearLayout) v.findViewById(R.id.ineligbleservicesbox);
    }


    /**
     * Listener for Next and cancel Button clicked
     */
    private final View.OnClickListener nextCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // One listener serves both buttons, and the clicked view's id picks the branch.
            switch (v.getId()) {
                case R.id.btn_cancel: {

                    Fragment fragment = AddCardFragment.newInstance(context);
                    if (fragment != null) {
                        // Sends the entered values back with Back=true, so the previous screen
                        // gets the card number and expiry that were passed in here.
                        Bundle b = new Bundle();
                        b.putString("CardNumber", cardNumber);
                        b.putString("ExpMonth", expMonth);
                        b.putString("ExpYear", expYear);
                        b.putBoolean("Back", true);
                        fragment.setArguments(b);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction ftTransaction = fragmentManager.beginTransaction();
                        ftTransaction.replace(R.id.content_frame, fragment);
                        ftTransaction.commit();
                    }
                    break;
                }

                case R.id.btn_next:

                    // Enrollment code "0" needs a server check before moving on. When the code is
                    // null or not "0", "1" or "2", Next does nothing.
                    boolean isSpecificError = sessionManager.enrollmentCode != null && Objects.requireNonNull(sessionManager.enrollmentCode).equalsIgnoreCase("0");

                    if (isSpecificError) {

                        sessionManager.isInternalNavigation = true;
                        // Without a network connection no request is queued and only the internet
                        // message is shown. The isAdded check keeps getString from running on a
                        // detached fragment.
                        if (AppUtils.isNetworkAvailable(context)) {
                            sendVerifyReceiveOnlyRequest();
                        } else {

                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message),
                                        context);
                            }
                        }
                    } else if (sessionManager.enrollmentCode != null
                            && sessionManager.enrollmentCode.equalsIgnoreCase("1")) {

                        sessionManager.isInternalNavigation = true;
                        // Code "1" goes straight to the PIN step with the same three values and
                        // makes no server call.
                        Fragment fragment = AddCardPinFragment.newInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString("ExpMonth", expMonth);
                        bundle.putString("ExpYear", expYear);
                        bundle.putString("CardNumber", cardNumber);
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            FragmentTransaction ftTransaction = fragmentManager.beginTransaction();
                            ftTransaction.replace(R.id.content_frame, fragment);
                            ftTransaction.commit();
                        }
                    } else if (sessionManager.enrollmentCode != null
                            && sessionManager.enrollmentCode.equalsIgnoreCase("2")) {

                        sessionManager.isInternalNavigation = true;
                        // Code "2" goes to the SSN step with the same three values.
                        Fragment fragment = AddCardSsnFragment.newInstance(context);
                        Bundle ss = new Bundle();
                        ss.putString("ExpMonth", expMonth);
                        ss.putString("ExpYear", expYear);
                        ss.putString("CardNumber", cardNumber);
                        fragment.setArguments(ss);
                        if (fragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction ftTransaction = fragmentManager.beginTransaction();
                            ftTransaction.replace(R.id.content_frame, fragment);
                            ftTransaction.commit();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Sends the addCardVerifyReceiveOnly request and handles its response
     */
    private void sendVerifyReceiveOnlyRequest() {

        // Both the success and the error listener dismiss this dialog. The success path dismisses
        // it only after suspendSession.
        progressDialog.show();

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
            AppUtils.logInfo("--addCardVerifyReceiveOnly--response--" + response);
            // resumeSession is called again only on the branch that navigates to the account step.
            // The dialog and logout branches leave it suspended.
            suspendSession();

            progressDialog.dismiss();

            // Stored on the shared SessionManager so other screens can read the latest parsed
            // response.
            sessionManager.responseDocument = XmlParser.parseXml(response);
            NodeList nodes = sessionManager.responseDocument
                    .getElementsByTagName("SessionHeader");
            // Each SessionHeader is handed to parseSessionHeader, which lets the session manager
            // update its session data from the server's header.
            for (int i = 0; i < nodes.getLength(); i++) {

                Element element = (Element) nodes.item(i);

                sessionManager.parseSessionHeader(element);
            }

            NodeList nList = sessionManager.responseDocument
                    .getElementsByTagName("return");
            // The reset keeps values from an earlier response from leaking into this one. If
            // several "return" elements arrive, the last one wins.
            responseCode = null;
            errorMessage = null;
            errorCode = null;
            for (int i = 0; i < nList.getLength(); i++) {

                Element element = (Element) nList.item(i);

                responseCode = XmlParser.getChildText(element, "x_response");

                errorMessage = XmlParser.getChildText(element,
                        "x_error_longmessage");
                errorCode = XmlParser.getChildText(element,
                        "x_error_code");
            }

            // A missing x_response, for example an unparsable body, is shown as the same internet
            // message used for network failures.
            if (responseCode == null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
                return;
            }
            boolean wasSuccessful = responseCode.equalsIgnoreCase("0");
            // Any x_response other than "0" goes on to AddCardAccountFragment with only the expiry
            // values. The card number is not passed on this branch.
            if (!wasSuccessful) {
                sessionManager.isInternalNavigation = true;
                resumeSession();

                Fragment fragment = AddCardAccountFragment.newInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("ExpMonth", expMonth);
                bundle.putString("ExpYear", expYear);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ftTransaction = fragmentManager.beginTransaction();
                ftTransaction.replace(R.id.content_frame, fragment);
                ftTransaction.commit();

            } else if (errorCode.equalsIgnoreCase("4006")) {
                if (isAdded()) {
                    showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
            } else if (errorCode.equalsIgnoreCase("1000")) {
                sessionManager.isInternalNavigation = true;
                // Sets sessionState to 1 right before logout, so logout sees that state.
                sessionManager.sessionState = 1;
                sessionManager.logout(context);
            } else {

                // Any other error code shows the server's long message in a plain alert and leaves
                // the user on this screen.
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
            }


        }, error -> {

            // Volley failures such as timeouts after the retry policy runs out show the internet
            // message, and the progress dialog is closed either way.
            if (error != null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();


        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley runs this on its worker thread before delivery, so cookies from the
                // response headers are stored before the response listener or any later request
                // reads them.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie : "
                        + sessionManager.cookieHeader);
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // getBody runs when Volley sends the request, so the envelope uses the session id,
                // user name, pan and BIN held by SessionManager at that moment.
                expirationDate = expYear.concat("-").concat(expMonth);

                // The application id and device XML fragments from BOLTApplication are spliced in
                // as raw markup, and the other values sit inside xsd:string elements.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader>"
                        + "<sessionId>"
                        + sessionManager.getSessionId()
                        + "</sessionId>"
                        +

                        "</SessionHeader></soapenv:Header><soapenv:Body><urn:addCardVerifyReceiveOnly soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<addCardVerifyReceiveOnly xsi:type=\"urn:addCardVerifyReceiveOnly\"><!--You may enter the following 6 items in any order-->" +
                        "<!--Use Application Id-->" + BOLTApplication.getInstance().appIdXml +
                        "<userName xsi:type=\"xsd:string\">" + sessionManager.userName + "</userName>" +
                        "<pan xsi:type=\"xsd:string\">" + sessionManager.pan + "</pan><expirationDate xsi:type=\"xsd:string\">" + expirationDate + "</expirationDate>" +
                        " <BIN xsi:type=\"xsd:string\">" + sessionManager.bin + "</BIN>" + BOLTApplication.getInstance().deviceExtendedXml +
                        "</addCardVerifyReceiveOnly></urn:addCardVerifyReceiveOnly></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("--addCardVerifyReceiveOnly--request--" + soapRequest);
                    // getParamsEncoding is Volley's request parameter encoding, which is UTF-8 by
                    // default and matches the charset in the Content-Type header.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {

                    // If the encoding is unsupported, the body sent is the exception message's
                    // bytes in the platform charset.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley's default getHeaders returns Collections.emptyMap(), which cannot be
                // written to, so it is swapped for a HashMap.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }

                Map<String, String> params = new HashMap<>();
                // SOAPAction, Content-Type and Cookie are set first, and putAll then lets any
                // header from the superclass override them.
                params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                params.put("Content-Type", "text/xml; charset=utf-8");
                params.put("Cookie", sessionManager.getCookie());
                params.putAll(headers);

                return params;
            }
        };

        // Replaces Volley's default timeout and retry settings with the app-wide policy from
        // AppUtils.
        jsObjRequest.setRetryPolicy(AppUtils.getRetryPolicy());

        // Access the RequestQueue through your singleton class.
        BOLTApplication.getInstance().addToRequestQueue(jsObjRequest);

    }

    /**
     * Collects the eligible services of the lookup response
     *
     * @return servicesDisplayHashMap containing all Lookup Services display description retrieved
     * from XML-response, keyed by service id
     */
    private HashMap<String, String> collectEligibleServices() {
        // Reads sessionManager.cardDocument, so that document must already be loaded before this
        // fragment builds its view. Each x_eligible_services element is scanned child by child,
        // and an id and a description are paired when both have been seen. For example, children
        // x_service_id "12" and x_fi_service_description "Alerts" add the entry 12 -> Alerts.
        NodeList nList = sessionManager.cardDocument.getElementsByTagName("x_eligible_services");
        for (int i = 0; i < nList.getLength() && nList.item(i) != null; i++) {
            String description = null;
            String id = null;

            if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element tmpElement = (Element) nList.item(i);
                NodeList nodeList = tmpElement.getChildNodes();
                for (int j = 0; j < nodeList.getLength() && nodeList.item(j) != null; j++) {
                    if (nodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        Element e2 = (Element) nodeList.item(j);
                        if ("x_fi_service_description".equals(e2.getNodeName())) {
                            description = nodeList.item(j).getFirstChild().getNodeValue();
                        }
                        if ("x_service_id".equals(e2.getNodeName())) {
                            id = nodeList.item(j).getFirstChild().getNodeValue();
                        }
                    }
                    // After a pair is stored both are reset, so one parent can hold several id and
                    // description pairs in sequence. A duplicate id overwrites the earlier
                    // description.
                    if (description != null && id != null) {
                        eligibleServices.put(id, description);
                        description = null;
                        id = null;
                    }
                }
            }
        }
        // Returns the field itself, so entries build up in the same map across repeated calls.
        return eligibleServices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_add_card_2, container,
                false);
        // The white background keeps fragments underneath from showing through the replaced
        // container.
        v.setBackgroundColor(Color.WHITE);
        sessionManager = SessionManager.getInstance();
        // The arguments come from the previous add-card screen. Without them the three values stay
        // null, and getBody would then fail on expYear.concat.
        Bundle bun = getArguments();
        if (bun != null) {

            expMonth = bun.getString("ExpMonth");
            expYear = bun.getString("ExpYear");
            cardNumber = bun.getString("CardNumber");
        }

        // bindViews must run before the services loop and before setClickListeners, which use the
        // bound views.
        bindViews(v);

        eligibleServices = collectEligibleServices();
        if (eligibleServices != null) {

            // HashMap iteration order is unspecified, so services may not appear in the order of
            // the response.
            for (Map.Entry<String, String> entry : eligibleServices.entrySet()) {
                // Service id "100" goes to the ineligible box and makes its heading visible. Every
                // other id is listed as an eligible service.
                if (!"100".equals(entry.getKey())) {
                    String s = entry.getValue();
                    TextView tv = new TextView(context);
                    // The &#8226 entity renders a bullet before the description, so each service
                    // shows as a bulleted line.
                    tv.setText(Html.fromHtml("&#8226  " + s));
                    tv.setTextSize(14.0f);
                    tv.setTextColor(Color.BLACK);
                    servicesBox.addView(tv);
                } else {
                    if ("100".equals(entry.getKey())) {
                        if (ineligibleServicesText.getVisibility() == View.GONE)
                            ineligibleServicesText.setVisibility(View.VISIBLE);
                        String s = entry.getValue();
                        TextView tv = new TextView(context);
                        tv.setText(Html.fromHtml("&#8226  " + s));
                        tv.setTextSize(14.0f);
                        tv.setTextColor(Color.BLACK);
                        ineligibleServicesBox.addView(tv);
                    }
                }
            }
        }

        // Runs after bindViews, because it dereferences the buttons that bindViews assigns.
        setClickListeners();
        return v;
    }

    /**
     * Sets the click listener of the Next and Cancel buttons
     */
    public void setClickListeners() {

        // Both buttons share nextCancelListener, which tells them apart by view id.
        nextButton.setOnClickListener(nextCancelListener);
        cancelButton.setOnClickListener(nextCancelListener);
    }
}
