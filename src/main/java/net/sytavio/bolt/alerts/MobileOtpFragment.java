/*
 * A screen for confirming a change to card alert settings with a 6-digit mobile verification code.
 * Card details arrive as fragment arguments in onCreateView and are copied into the bundle for
 * whichever screen comes next. Submit posts a SOAP UpdateCardAlerts request carrying the code and
 * the session's alert settings, Resend posts resendActivationCode, and Cancel returns to the
 * screen named by the PassFrom argument. Both requests share the same steps: store the response
 * cookies, parse the SessionHeader and "return" elements, then show either an error or a success
 * dialog. The context must be set through newInstance before the view is created, because button
 * colors are resolved with it.
 */
package net.sytavio.bolt.alerts;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileOtpFragment extends SessionFragment {
	/**
	 * Holds the last UpdateCardAlerts body built by getBody. It is rebuilt on every call and only
	 * kept for this fragment.
	 */
	private String updateCardAlertsRequest;
	/**
	 * Response fields shared by both requests and overwritten by whichever response arrives last.
	 * When a response has several "return" elements, the values from the last one win.
	 */
	private String responseCode;
	private String errorMessage;
	private String errorCode;
	private String resendActivationRequest;
	/**
	 * Names the screen that opened this one. The Cancel button uses it to choose its target
	 * screen.
	 */
	private String passFrom;
	private String aggregatorId;
	private String cardNumber;
	private String accountName;
	private String cardExpiration;
	private String availableBalance;
	private String ledgerBalance;
	private String blockStatus;
	private String p2p;
	private String mobileEnrollmentCode;
	/**
	 * Captured when Submit is clicked. It is read later, when the queued request builds its body.
	 */
	private String mobileOtp;
	private Button resendButton;
	private EditText otpEditText;
	private Button cancelButton;
	private Button submitButton;
	
	/**
	 * Assigned in onCreateView. Both requests read the session id, cookie and user name from it
	 * and write the parsed response back to it.
	 */
	SessionManager sessionService = null;
	/**
	 * Newly created instance of {@link MobileOtpFragment} will be initialized with the
	 * {@link Context} which hosts this fragment instance.
	 */
	public static MobileOtpFragment newInstance(Context context) {
		// The context is set straight on the new instance. bindViews and the text watcher resolve
		// colors with it, so it must be set before onCreateView runs.
		MobileOtpFragment mobileOtpFragment = new MobileOtpFragment();
		mobileOtpFragment.context = context;
		return mobileOtpFragment;
	}
	/**
	 * Binds the listeners for each of the views in this fragment.
	 */
	private void bindListeners() {
		cancelButton.setOnClickListener(onClickListener);
		submitButton.setOnClickListener(onClickListener);
		resendButton.setOnClickListener(onClickListener);

		//handle the text change listener to enable/disable the confirmation button
		otpEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				//enable submit button only for a 6 digit code other than 000000
				if(s!= null && String.valueOf(s).length ()== 6 && !"000000".equals(String.valueOf(s))) {
					submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonBackground));
					submitButton.setClickable(true);
					submitButton.setEnabled(true);

				} else {
					submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonDisabled));
					submitButton.setEnabled(false);
					submitButton.setClickable(false);
				}
			}
		});
	}
	/**
	 * Binds the member variables of this class to the views found in this fragment.
	 * 
	 * @param fragmentView
	 */
	private void bindViews(View fragmentView) {
		// Focus goes to the code field so typing can start at once.
		otpEditText = (EditText) fragmentView.findViewById(R.id.et_mobile_otp);
		otpEditText.requestFocus();
		cancelButton = (Button) fragmentView.findViewById(R.id.btn_cancel);
		submitButton = (Button) fragmentView.findViewById(R.id.btn_submit);
		resendButton = (Button) fragmentView.findViewById(R.id.btn_resendOTP);
		// Submit starts disabled and only becomes active when the text watcher sees a valid
		// 6-character code.
		submitButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorButtonDisabled));
		submitButton.setEnabled (false);
	}
	/**
	 * Inflates the fragment UI.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false, because the fragment manager attaches it
		// itself.
		View fragmentView = inflater.inflate(R.layout.fragment_text_alerts,
				container, false);
		fragmentView.setBackgroundColor (Color.WHITE);
		sessionService = SessionManager.getInstance ();
		Bundle args = getArguments();
		// Without arguments, every card field stays null, and those nulls are passed on in the
		// bundles built later.
		if(args != null){
			passFrom							  = args.getString ("PassFrom");
			aggregatorId                          = args.getString("AggregatorId");
			cardNumber                            = args.getString("CardNumber");
			accountName                           = args.getString("AccountName");
			cardExpiration                        = args.getString("CardExpiration");
			availableBalance                      = args.getString("AvailableBalance");
			ledgerBalance                         = args.getString("LedgerBalance");
			blockStatus                           = args.getString("BlockStatus");
			p2p                                   = args.getString("P2P");
			mobileEnrollmentCode                  = args.getString("MobileEnrollmentCode");
		}
		// Views must be bound before the listeners, because bindListeners attaches to the buttons
		// and field found here.
		bindViews(fragmentView);
		bindListeners();
		return fragmentView;
	}
	/**
	 * Invokes the required actions based on the button or view clicked, using the View.OnClickListener specific to this
	 * Fragment. 
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_cancel: {
				hideKeyboard(v);
				Fragment fragment;
				String passFromKey = "PassFrom";
				// Maps the originating screen to a fresh fragment for it. Both
				// "InternetTransactions" and "NotificationAlerts" lead to card alert screens. Any
				// other value returns at once, after the keyboard is already hidden.
				switch (passFrom)
				{
				case "TransactionAmount":
					fragment = TransactionAmountFragment.newInstance (context);
					break;
				case "InternetTransactions":
					fragment = CardAlertsFragment.newInstance (context);
					break;
				case "TransactionOutsideUS":
					fragment = TransactionOutsideUsFragment.newInstance (context);
					break;
				case "FraudAlerts":
					fragment = FraudAlertFragment.newInstance(context);
					break;
				case "NotificationAlerts":
					fragment = CardAlertsFragment2.newInstance(context);
					break;
				default:
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("AggregatorId", aggregatorId);
				bundle.putString("CardNumber", cardNumber);
				bundle.putString("AccountName", accountName);
				bundle.putString("CardExpiration", cardExpiration);
				bundle.putString("AvailableBalance", availableBalance);
				bundle.putString("LedgerBalance", ledgerBalance);
				bundle.putString("BlockStatus", blockStatus);
				bundle.putString("P2P", p2p);
				bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
				// The origin is recorded under PassFrom, so the target screen knows it was reached
				// from here.
				bundle.putString(passFromKey, "MobileOTPConfirm");
				fragment.setArguments(bundle);
				// The current screen is replaced in content_frame. No back stack entry is added
				// here.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, fragment);
				transaction.commit();
				break;
			}
			case R.id.btn_resendOTP:
				// Offline, the typed code is cleared, which also disables Submit through the text
				// watcher, and no request is sent.
				if (!AppUtils.isNetworkAvailable(context)) {
					clearVerificationCode();
					if(isAdded()) {
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
								getString(R.string.internet_message), getContext());
					}
					return;
				}
				resendVerificationCode();
				break;
			case R.id.btn_submit:
				// The code is read before the network check because clearVerificationCode below
				// empties the field, and a later submit must see what was typed.
				mobileOtp = otpEditText.getText().toString();

				//check internet connection
				if (!AppUtils.isNetworkAvailable(context)) {
					clearVerificationCode();
					if(isAdded()) {
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
								getString(R.string.internet_message), getContext());
					}
					return;
				}
				// Only a code shorter than 6 characters is rejected here. Normally Submit is
				// disabled until exactly 6 characters are entered, so this branch is a second
				// check.
				if(mobileOtp !=null && mobileOtp.length ()<6) {
					if(isAdded()) {
						AppUtils.showAlertDialog(getString (R.string.dialog_title_alert),
								"Please enter 6 digit verification code.", context);
					}
				} else {
					hideKeyboard(v);
					submitVerificationCode();
				}
				break;
			}
		}
	};
	/**
	 * A local dialog that differs from AppUtils.showAlertDialog in what OK does. With isResendOTP
	 * true, OK just dismisses it. With false, OK also opens AlertsBlocksFragment with the card
	 * fields but no PassFrom value.
	 */
	private void showAlertDialog (String title, String message, Context context, Boolean isResendOTP)
	{
		final AlertDialog alertDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder (context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.dialog_simple_alert, null);
		builder.setView(layout);
		alertDialog = builder.create();
		// The dialog is not cancelable, so the OK button is the only way to close it and trigger
		// the navigation.
		alertDialog.setCancelable(false);

		TextView titltTextView = layout.findViewById(R.id.tv_title);
		titltTextView.setText(title);

		TextView descTextView = layout.findViewById(R.id.tv_description);
		descTextView.setText(message);

		Button okButtonView = (Button) layout.findViewById(R.id.btn_ok);
		okButtonView.setOnClickListener(v1 -> {
			alertDialog.dismiss();
			// This navigation runs only after a successful alert update. A successful resend
			// leaves the user here to type the new code.
			if (!isResendOTP) {
				AlertsBlocksFragment alertsBlocksFragment = AlertsBlocksFragment.newInstance (this.context);
				Bundle bundle = new Bundle();
				bundle.putString("AggregatorId", aggregatorId);
				bundle.putString("CardNumber", cardNumber);
				bundle.putString("AccountName", accountName);
				bundle.putString("CardExpiration", cardExpiration);
				bundle.putString("AvailableBalance", availableBalance);
				bundle.putString("LedgerBalance", ledgerBalance);
				bundle.putString("BlockStatus", blockStatus);
				bundle.putString("P2P", p2p);
				bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
				alertsBlocksFragment.setArguments(bundle);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, alertsBlocksFragment);
				transaction.commit();
			}
		});
		alertDialog.show ();
	}

	/**
	 * Clears the entered verification code.
	 */
	private void clearVerificationCode(){
		// Setting empty text fires onTextChanged with length 0, which greys out and disables
		// Submit.
		otpEditText.setText("");
	}
	/*Requests the server to resend the verification code*/
	private void resendVerificationCode() 
	{
		// The progress dialog is dismissed in both the response listener and the error listener.
		progressDialog.show();
		final Request<String> ResendActivationCodeRequest = new StringRequest(Request.Method.POST,ApiUrls.wsdlUrl,
				response -> {
					suspendSession();
					AppUtils.logInfo ("---resendActivationCode Response---" + response);
					progressDialog.dismiss();
					// The parsed document is stored on the shared session manager, replacing any
					// earlier response document.
					sessionService.responseDocument = XmlParser.parseXml (response);
					
					NodeList sessionHeaderNodeList = sessionService.responseDocument.getElementsByTagName("SessionHeader");
					// Every SessionHeader element is passed to the session manager, so session
					// data in the response updates the shared session.
					for (int i = 0; i < sessionHeaderNodeList.getLength(); i++)
					{
						
						Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(i);
						sessionService.parseSessionHeader(sessionHeaderElement);
					}
					NodeList daoNodeList = sessionService.responseDocument.getElementsByTagName("return");
					// If no "return" element exists, the three fields keep their values from an
					// earlier response.
					for (int i = 0; i < daoNodeList.getLength (); i++)
					{
						Element daoElement = (Element) daoNodeList.item (i);
						responseCode 								= XmlParser.getChildText (daoElement, "x_response");
						errorMessage     							= XmlParser.getChildText (daoElement, "x_error_longmessage");
						errorCode    								= XmlParser.getChildText (daoElement, "x_error_code");
					}
					
					// A response code of "0" means failure. Error code "1000" logs the user out,
					// and any other error shows the server's message. Any non-"0" code counts as
					// success.
					if (responseCode.equalsIgnoreCase("0"))
					{
						if(errorCode.equalsIgnoreCase("1000"))
						{
							sessionService.logout(context);
							
						} else if (isAdded()) {
							AppUtils.showAlertDialog("Error", errorMessage, context);
							
						}
					} else {
						// isResendOTP is true, so OK only closes the dialog.
						if(isAdded()) {
							showAlertDialog(getString(R.string.dialog_title_success),
									getString(R.string.dialog_message_resend_code_success),
									context, true);
						}
					}
					resumeSession ();
				},
				error -> {
					progressDialog.dismiss();
					AppUtils.logInfo("---resendActivationCode Response---" + error.toString());
					if(isAdded()) {
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
								getString(R.string.internet_message), getContext());
					}
				})
		{
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// store the session cookies delivered with the response headers
				sessionService.storeCookies (response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");
				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody() {
				// The envelope is built fresh on each call from the current session id, user name
				// and device fields. The os element is always sent as 1, and the session id is
				// wrapped in a SessionHeader element.
				resendActivationRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
						"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
						+"xmlns:urn=\"urn:ShazamMobileAPI\" "
						+"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
						+"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
						+"<soapenv:Header>"
						+"<SessionHeader><sessionId>"+sessionService.getSessionId ()+"</sessionId></SessionHeader>"
						+"</soapenv:Header><soapenv:Body><urn:resendActivationCode soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
						+"<appid xsi:type=\"urn:resendActivationCodeInputAppId\">"
						+"<x_appid xsi:type=\"xsd:string\">"+MobileOtpFragment.this.getString(R.string.appId)+"</x_appid>"
						+"</appid>"
						+"<userdetails xsi:type=\"urn:resendActivationCodeInput\"><!--You may enter the following 2 items in any order--><!--Optional:--><x_username xsi:type=\"xsd:string\">"+sessionService.userName+"</x_username>"
						+"<device xsi:type=\"urn:Device\"><deviceId xsi:type=\"xsd:string\">"+BOLTApplication.deviceId+"</deviceId>"
						+"<!--Optional:--><model xsi:type=\"xsd:string\">"+BOLTApplication.deviceModel+"</model>"
						+"<!--Optional:--><os xsi:type=\"xsd:string\">1</os>"
						+"<!--Optional:--><osVersion xsi:type=\"xsd:string\">"+BOLTApplication.osVersion+"</osVersion>"
						+"<!--Optional:--><network xsi:type=\"xsd:string\">"+BOLTApplication.networkName+"</network></device>"
						+"</userdetails>"
						+"</urn:resendActivationCode>"
						+"</soapenv:Body>"
						+"</soapenv:Envelope>";
				try {
					AppUtils.logInfo("---resendActivationCode Request---");
					// The body is encoded with Volley's parameter encoding, UTF-8 by default,
					// which matches the charset given in Content-Type.
					return resendActivationRequest.getBytes
							(getParamsEncoding());
				} catch (UnsupportedEncodingException uee) {
					// If the encoding is unsupported, the bytes of the exception message are sent
					// as the body.
					return Objects.requireNonNull (uee.getMessage ()).getBytes ();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String>headers					= super.getHeaders();

				// Defaults are put in first and the superclass headers are merged over them, so a
				// superclass header with the same key replaces it. For example, a "Cookie" entry
				// from super.getHeaders() replaces the session cookie.
				if (headers == null|| headers.equals(Collections.emptyMap())){
					headers = new HashMap<>();
				}
				Map<String, String> headersep 				= new HashMap<>();

				// SOAPAction carries the service URL string itself.
				headersep.put("SOAPAction", String.valueOf (ApiUrls.wsdlUrl));
				headersep.put("Content-Type",	 "text/xml; charset=utf-8");
				headersep.put("Cookie", sessionService.getCookie());
				// add headers <key,value>
				headersep.putAll(headers);
				return headersep;
			}
		};
		// Timeouts and retries follow the shared AppUtils policy. The request is then handed to
		// the application-wide queue, which sends it asynchronously.
		ResendActivationCodeRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue (ResendActivationCodeRequest);
	}
	/*Submits the entered verification code together with the card alert settings*/
	private void submitVerificationCode(){
		// Submit mirrors the resend request, but calls a different operation and takes different
		// steps on success.
		progressDialog.show();
		final Request<String> UpdateCardAlertsRequest = new StringRequest(Request.Method.POST,ApiUrls.wsdlUrl,
				response -> {
					suspendSession();
					AppUtils.logInfo ("---UpdateCardAlerts Response---" + response);
					progressDialog.dismiss();
					sessionService.responseDocument = XmlParser.parseXml (response);
					
					NodeList sessionHeaderNodeList = sessionService.responseDocument.getElementsByTagName("SessionHeader");
					for (int i = 0; i < sessionHeaderNodeList.getLength(); i++)
					{
						
						Element sessionHeaderElement = (Element) sessionHeaderNodeList.item(i);
						sessionService.parseSessionHeader(sessionHeaderElement);
					}
					NodeList daoNodeList 			 			= sessionService.responseDocument.getElementsByTagName("return");
					for (int i = 0; i < daoNodeList.getLength (); i++)
					{
						Element daoElement = (Element) daoNodeList.item (i);
						responseCode 								= XmlParser.getChildText (daoElement, "x_response");
						errorMessage     							= XmlParser.getChildText (daoElement, "x_error_longmessage");
						errorCode    								= XmlParser.getChildText (daoElement, "x_error_code");
					}
					
					
					// Same outcome rules as resend. Here, success shows a dialog with isResendOTP
					// false, so OK goes on to AlertsBlocksFragment.
					if (responseCode.equalsIgnoreCase("0"))
					{
						if(errorCode.equalsIgnoreCase("1000"))
						{
							sessionService.logout(context);
							
						} else if (isAdded()){
							AppUtils.showAlertDialog("Error", errorMessage, context);
							
						}
					} else {
						if (isAdded()) {
							showAlertDialog(getString(R.string.dialog_title_success),
							 		getString(R.string.dialog_message_alert_settings_success), context, false);
						}
					}
					resumeSession ();
				},
				error -> {
					// Error dialogs are shown only while isAdded() is true, the same check made before
					// every dialog in this class.
					if(error != null && isAdded()) {
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
								getString(R.string.internet_message), context);
					}
					// The progress dialog is dismissed even when error is null or the fragment is
					// detached.
					progressDialog.dismiss();
				})
		{
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// store the session cookies delivered with the response headers
				sessionService.storeCookies (response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");
				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody() {
				// The code typed at Submit is copied into the session manager as the body is
				// built, so the session holds the last submitted code.
				sessionService.verificationCodeText								= mobileOtp;
				// Unlike the resend body, sessionId sits directly inside soapenv:Header. The app
				// id, the device details and the alert settings come from prebuilt XML strings,
				// with cardAlerts providing its elements through toString.
				updateCardAlertsRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
						+"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
						+"xmlns:urn=\"urn:ShazamMobileAPI\">\n"
						+"<soapenv:Header><sessionId>"+sessionService.getSessionId()+"</sessionId></soapenv:Header>"
						+"<soapenv:Body>"
						+"<urn:UpdateCardAlerts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
						+"<!--Use Application Id-->"
						+"<appid xsi:type=\"urn:UpdateCardAlertsInputAppId\">"
						+BOLTApplication.getInstance().appIdXml
						+"</appid>"
						+"<card xsi:type=\"urn:UpdateCardAlertsInput\">"
						+"<!--You may enter the following 5 items in any order-->"
						+"<userName xsi:type=\"xsd:string\">"+sessionService.userName+"</userName>"
						+"<pan xsi:type=\"xsd:string\">"+sessionService.pan+"</pan>"
						+sessionService.cardAlerts.toString()
						+"<mobileOTP xsi:type=\"xsd:int\">"+TextUtils.htmlEncode(sessionService.verificationCodeText)+"</mobileOTP>"
						+BOLTApplication.getInstance().deviceXml
						+"</card>"
						+"</urn:UpdateCardAlerts>"
						+"</soapenv:Body>"
						+"</soapenv:Envelope>";
				try {
					AppUtils.logInfo ("---Checking Logs---MobileOTP" +MobileOtpFragment.this.getClass ().getSimpleName ());
					AppUtils.logInfo ("---UpdateCardAlerts Request---");
					return updateCardAlertsRequest.getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException uee) {
					return Objects.requireNonNull (uee.getMessage ()).getBytes ();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String>headers					= super.getHeaders();

				// Headers are merged the same way as in the resend request: defaults go in first,
				// and the superclass headers override them.
				if (headers == null|| headers.equals(Collections.emptyMap())){
					headers = new HashMap<>();
				}
				Map<String, String> headersep 				= new HashMap<>();

				headersep.put("SOAPAction", String.valueOf (ApiUrls.wsdlUrl));
				headersep.put("Content-Type",	 "text/xml; charset=utf-8");
				headersep.put("Cookie", sessionService.getCookie());
				// add headers <key,value>
				headersep.putAll(headers);
				return headersep;
			}
		};
		// The request is queued with the same retry policy as resend. The response listener runs
		// once the server replies.
		UpdateCardAlertsRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue (UpdateCardAlertsRequest);
	}
	
	
}
