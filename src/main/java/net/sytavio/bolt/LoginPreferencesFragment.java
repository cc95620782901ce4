/*
 * Shows three login-preference switches (quick balance, remember me and fingerprint sign-in),
 * fills them from the stored login preferences, and on save posts them to the server as a SOAP
 * request through the shared Volley queue. onCreateView gets the SessionManager singleton, then
 * initViews finds the views and restores the switches before setListeners wires the buttons and
 * the remaining switches. The switch listener and three dialogs keep the switches consistent:
 * turning quick balance or fingerprint on forces remember me on, and confirming remember me off
 * clears all three. Values reach local storage through CachePrefs only after the server answers
 * with a non-zero x_response.
 */
package net.sytavio.bolt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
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
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.util.BiometricUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Relies on context, progressDialog, suspendSession and resumeSession from SessionFragment, so it
 * must be built through newInstance so that context is set before onCreateView runs.
 */
public class LoginPreferencesFragment extends SessionFragment {
	private Button cancelButton, saveButton;
	private SwitchCompat quickBalanceSwitch, fingerprintSwitch, rememberMeSwitch;
	SessionManager session = null;
	/**
	 * These fields are not reset between requests, so a value parsed from an earlier response
	 * stays in place when a later response lacks that tag.
	 */
	private String errorCode, responseCode, errorMessage;
	/**
	 * Rebuilt every time Volley asks for the request body.
	 */
	private String requestXml;

	/**
	 * Cancel leaves without saving anything, so switch changes made on this screen are dropped.
	 * Save first checks the network and only then sends the request.
	 */
	private final View.OnClickListener buttonListener = view -> {
		int id = view.getId();
		if (id == R.id.btn_cancel) {
			CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
			FragmentManager fragmentManager = getFragmentManager();
			// The inclusive pop removes the entry named root_fragment and everything above it. The
			// cards fragment then replaces the content frame as a new, unnamed back-stack entry.
			fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}else if(id == R.id.btn_save){
			if (!AppUtils.isNetworkAvailable(context)) {
				if (isAdded()) {
					AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
				}
			} else
				sendLoginPreferences();
		}
	};

	/**
	 * Every branch requires isPressed, so only a user's touch acts. setChecked calls made from
	 * code, such as the restore or the dialogs, re-enter this listener and fall through.
	 */
	private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.switchQuickBalance:
					// Turning quick balance on also turns remember me on before the dialog
					// explains it. Closing that dialog with the close icon unchecks quick balance
					// again but leaves remember me on.
					if (buttonView.isPressed() && isChecked) {
						quickBalanceSwitch.setChecked(true);
						rememberMeSwitch.setChecked(true);
						showQuickBalanceDialog();
					} else if (buttonView.isPressed() && !isChecked) {
						quickBalanceSwitch.setChecked(false);
					}
					break;
				case R.id.switchLoginWithFingerprint:
					if (buttonView.isPressed() && isChecked) {
						// When the device has no enrolled fingerprint or no sensor, the touched
						// switch keeps its new state and no dialog is shown.
						if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
							if(fingerprintSwitch != null) fingerprintSwitch.setChecked(true);
							rememberMeSwitch.setChecked(true);
							showFingerprintDialog();
						}
					} else if (buttonView.isPressed() && !isChecked) {
						if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
					}
					break;
				case R.id.switchRememberMe:
					if (buttonView.isPressed() && isChecked) {
						rememberMeSwitch.setChecked(true);
					} else if (buttonView.isPressed() && !isChecked) {
						// Turning remember me off is not final here. The dialog decides: Done
						// clears all three switches, while Cancel or the close icon turns remember
						// me back on.
						showRememberUsernameDialog();
					}
					break;
			}
		}
	};

	/**
	 * The dialog cannot be cancelled, so the user must leave through Done or the close icon, and
	 * each of them sets the switch state explicitly.
	 */
	private void showQuickBalanceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_quickbalance, null);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);

		Button btnDone = (Button) dialogView.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(v -> {
			quickBalanceSwitch.setChecked(true);
			rememberMeSwitch.setChecked(true);
			dialog.dismiss();
		});

		ImageButton imgClose = (ImageButton) dialogView.findViewById(R.id.img_close);
		imgClose.setOnClickListener(v -> {
			quickBalanceSwitch.setChecked(false);
			dialog.dismiss();
		});

		dialog.show();
	}

	private void showRememberUsernameDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_remember_username, null);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);

		Button btnDone = (Button) dialogView.findViewById(R.id.btn_done);
		btnDone.setOnClickListener(v -> {
			// Quick balance and fingerprint sign-in are cleared along with remember me, because
			// the listener turns remember me on whenever either of them is enabled.
			if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
			quickBalanceSwitch.setChecked(false);
			rememberMeSwitch.setChecked(false);
			dialog.dismiss();
		});

		Button cancel_btn = (Button) dialogView.findViewById(R.id.btn_cancel);
		cancel_btn.setOnClickListener(v -> {
			rememberMeSwitch.setChecked(true);
			dialog.dismiss();
		});

		ImageButton imgClose = (ImageButton) dialogView.findViewById(R.id.img_close);
		imgClose.setOnClickListener(v -> {
			rememberMeSwitch.setChecked(true);
			dialog.dismiss();
		});

		dialog.show();
	}

	/**
	 * A stored value of "1" means on. Any other value, or a missing key read as "", means off.
	 * When AppConfig.loginPrefs is null the switches keep their layout defaults.
	 */
	private void restoreSwitchStates() {
		final SharedPreferences loginPrefs = AppConfig.loginPrefs;
		if (loginPrefs == null) {
			return;
		}
		if (loginPrefs.getString("BOLT$_QUICK_BALANCE", "").equals("1")) {
			quickBalanceSwitch.setChecked(true);
		} else {
			quickBalanceSwitch.setChecked(false);
		}

		if (AppConfig.loginPrefs.getString("BOLT$_REMEMBER_ME", "").equals("1")) {
			rememberMeSwitch.setChecked(true);
		} else {
			rememberMeSwitch.setChecked(false);
		}

		// The fingerprint switch shows on only when fingerprints are enrolled, a sensor is
		// detected and the stored flag is "1". Otherwise it is unchecked.
		final String fingerprintFlag = AppConfig.loginPrefs.getString("BOLT$_FINGERPRINT", "");
		if (BiometricUtils.hasEnrolledFingerprints(context)) {
			if (BiometricUtils.isFingerprintHardwareDetected(context)) {
				if (fingerprintFlag.equals("1")) {
					if(fingerprintSwitch != null) fingerprintSwitch.setChecked(true);
				} else {
					if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
				}
			} else {
				if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
			}
		} else {
			if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
		}
	}

	/**
	 * Runs only after the server has accepted the preferences. It stores "1" or "0" for each flag
	 * from the current switch positions.
	 */
	private void saveLoginPreferences(){
		if( quickBalanceSwitch.isChecked())
			CachePrefs.saveQuickBalance("1", context);
		else
			CachePrefs.saveQuickBalance("0",context);

		if(rememberMeSwitch.isChecked()){
			session.rememberMeFlag = "1";
			// With remember me on, the session's username and password are stored along with the
			// flag. With it off, only the "0" flag is written and any stored credentials are left
			// untouched.
			CachePrefs.saveCredentials(session.userName, session.password, context);
			CachePrefs.saveRememberMe("1",context);
		}else{
			session.rememberMeFlag = "0";
			CachePrefs.saveRememberMe("0",context);
		}

		// On a device without enrolled fingerprints or a sensor, the stored fingerprint flag is
		// left unchanged.
		if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
			// Fingerprint sign-in turned on here: the cards screen shown next asks to register the finger.
			if (fingerprintSwitch != null && fingerprintSwitch.isChecked() && !AppConfig.loginPrefs.getString("BOLT$_FINGERPRINT", "").equals("1"))
				CachePrefs.saveFingerprintRegister("false", context);
			// The check above reads the stored flag before this line overwrites it. If the order
			// were swapped, the stored value would already be "1" and the register flag would
			// never be reset to "false".
			if(fingerprintSwitch != null && fingerprintSwitch.isChecked())
				CachePrefs.saveFingerprint("1",context);
			else
				CachePrefs.saveFingerprint("0",context);
		}
	}

	/**
	 * Sets context directly on the new fragment. Views and listeners that use it are created
	 * later, in onCreateView.
	 */
	public static LoginPreferencesFragment newInstance(Context context) {
		LoginPreferencesFragment fragment = new LoginPreferencesFragment();
		fragment.context = context;
		return fragment;
	}

	private void sendLoginPreferences() {
		// Shown here and dismissed in both the success and the error callback.
		progressDialog.show();

		Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
				response -> {
					AppUtils.logInfo("---Add Login Preferences Response---");
					// suspendSession and resumeSession bracket the success handling. The error
					// path calls neither.
					suspendSession();
					progressDialog.dismiss();
					session.responseDocument = XmlParser.parseXml(response);
					NodeList nl_return = session.responseDocument.getElementsByTagName("return");

					// Each loop keeps only its last match. For example, with two return elements,
					// the x_response of the second one wins.
					for (int i = 0; i < nl_return.getLength(); i++) {
						Element eReturn = (Element) nl_return.item(i);
						responseCode = XmlParser.getChildText(eReturn, "x_response");
					}

					NodeList eSessionHeader = session.responseDocument.getElementsByTagName("SessionHeader");
					for (int i = 0; i < eSessionHeader.getLength(); i++) {
						Element eSession = (Element) eSessionHeader.item(i);
						session.parseSessionHeader(eSession);
					}

					NodeList errorList = session.responseDocument.getElementsByTagName("x_error");
					if (errorList != null) {
						for (int i = 0; i < errorList.getLength(); i++) {
							session.errorElement = (Element) errorList.item(i);
							errorMessage = XmlParser.getChildText(session.errorElement, "x_error_longmessage");
							errorCode = XmlParser.getChildText(session.errorElement, "x_error_code");
						}
					}

					// A null responseCode shows nothing and stays on this screen. "0" with error
					// code 1000 flags the session, sets sessionState to 1 and logs out. "0" with
					// any other code shows the server's long message. Any other value, such as
					// "1", saves locally and opens the cards screen.
					if (responseCode != null) {
						if (responseCode.equalsIgnoreCase("0")) {
							if (errorCode != null && errorCode.equalsIgnoreCase("1000")) {
								session.flagged = true;
								session.sessionState = 1;
								session.logout(context);
							} else {
								if (isAdded()) {
									AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
								}
							}
						} else {
							saveLoginPreferences();
							CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
							FragmentManager fragmentManager = getFragmentManager();
							fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.replace(R.id.content_frame, fragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
					}
					resumeSession();
				},
				error -> {
					if (error != null) {
						if (isAdded()) {
							AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
						}
					}
					progressDialog.dismiss();
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Volley calls this on its worker thread before delivery, so the cookies from
				// every response header are in the session by the time the success callback runs.
				session.storeCookies(response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");
				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody() {
				// Flags are read from the switches when the request body is built
				String rememberMe = rememberMeSwitch.isChecked() ? "1" : "0";
				String quickBalanceFlag = quickBalanceSwitch.isChecked() ? "1" : "0";
				// Each flag is sent as "1" when its switch is checked and "0" otherwise, the same
				// values saveLoginPreferences stores.
				String fingerPrintFlag  = !fingerprintSwitch.isChecked() ? "0" : "1";

				// The session id, application id XML, username, device id and three flags are
				// concatenated directly into the envelope.
				requestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
						"<soapenv:Header> " +
						"<SessionHeader>" +
						"<sessionId>" + session.getSessionId() + "</sessionId>" +
						"</SessionHeader>" +
						"</soapenv:Header>" +
						"<soapenv:Body>" +
						"<urn:AddLoginPreferences soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
						"<!--Use Application Id-->" +
						"<appid xsi:type=\"urn:AddLoginPreferencesInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
						"<userdetails xsi:type=\"urn:AddLoginPreferencesInput\">" +
						"<!--You may enter the following 5 items in any order-->" +
						"<x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>" +
						"<x_device_id xsi:type=\"xsd:string\">" + BOLTApplication.deviceId + "</x_device_id>" +
						"<x_quick_balance_flag xsi:type=\"xsd:string\">" + quickBalanceFlag + "</x_quick_balance_flag>" +
						"<x_fingerprint_flag xsi:type=\"xsd:string\">" + fingerPrintFlag + "</x_fingerprint_flag>" +
						"<x_remember_username_flag xsi:type=\"xsd:string\">" + rememberMe + "</x_remember_username_flag>" +
						"</userdetails>" +
						"</urn:AddLoginPreferences>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";

				try {
					AppUtils.logInfo("---Add Login Preferences Request---");
					// Volley's default params encoding is UTF-8, which matches the charset in the
					// Content-Type header below.
					return requestXml.getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException uee) {
					return Objects.requireNonNull(uee.getMessage()).getBytes();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The base headers are added last, so any of them with the same name replaces the
				// SOAPAction, Content-Type or Cookie set here.
				Map<String, String> headers = super.getHeaders();
				if (headers == null || headers.equals(Collections.emptyMap())) {
					headers = new HashMap<>();
				}
				Map<String, String> requestHeaders = new HashMap<>();
				// The SOAPAction header carries the service URL string itself.
				requestHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				requestHeaders.put("Content-Type", "text/xml; charset=utf-8");
				requestHeaders.put("Cookie", session.getCookie());
				requestHeaders.putAll(headers);
				return requestHeaders;
			}
		};
		// The retry policy comes from AppUtils, and the request runs on the application-wide
		// queue.
		stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Done re-checks fingerprint sign-in only when the device still supports it, and also sets
	 * remember me. The close icon unchecks fingerprint sign-in but leaves remember me on, as the
	 * listener set it.
	 */
	private void showFingerprintDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_fingerprint, null);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);

		Button btnDone = (Button) dialogView.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(v -> {
			if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
				if(fingerprintSwitch != null)
					fingerprintSwitch.setChecked(true);
			}
			rememberMeSwitch.setChecked(true);
			dialog.dismiss();
		});

		ImageButton imgClose = (ImageButton) dialogView.findViewById(R.id.img_close);
		imgClose.setOnClickListener(v -> {
			if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
				if(fingerprintSwitch != null)
					fingerprintSwitch.setChecked(false);
			}
			dialog.dismiss();
		});
		dialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_preferences, container, false);
		view.setBackgroundColor(Color.WHITE);
		session = SessionManager.getInstance();
		// initViews restores the switch states before setListeners attaches the quick balance and
		// remember me listeners.
		initViews(view);
		setListeners();
		return view;
	}

	public void initViews(View view) {
		quickBalanceSwitch = (SwitchCompat) view.findViewById(R.id.switchQuickBalance);
		rememberMeSwitch   = (SwitchCompat) view.findViewById(R.id.switchRememberMe);
		LinearLayout fingerLayout = (LinearLayout) view.findViewById(R.id.layoutFingerprint);
		// The fingerprint switch is looked up inside its own layout, which is hidden as a whole on
		// unsupported devices.
		fingerprintSwitch  = (SwitchCompat) fingerLayout.findViewById(R.id.switchLoginWithFingerprint);
		// This listener is attached before restoreSwitchStates runs. The restore's setChecked
		// calls still reach it, but isPressed is false, so they are ignored.
		fingerprintSwitch.setOnCheckedChangeListener(switchListener);

		boolean isFingerAvailable = (BiometricUtils.hasEnrolledFingerprints(context)
				&& BiometricUtils.isFingerprintHardwareDetected(context));

		// INVISIBLE hides the fingerprint row but keeps its space in the layout, unlike GONE.
		fingerLayout.setVisibility(isFingerAvailable ? View.VISIBLE : View.INVISIBLE);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		saveButton   = (Button) view.findViewById(R.id.btn_save);
		restoreSwitchStates();
	}

	public void setListeners() {
		saveButton.setOnClickListener(buttonListener);
		cancelButton.setOnClickListener(buttonListener);
		quickBalanceSwitch.setOnCheckedChangeListener(switchListener);
		rememberMeSwitch.setOnCheckedChangeListener(switchListener);
	}
}
