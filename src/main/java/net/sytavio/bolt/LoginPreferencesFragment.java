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

import androidx.appcompat.app.d;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.m;
import androidx.fragment.app.u;

import c.a.a.k;
import c.a.a.o;
import c.a.a.v.l;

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

public class LoginPreferencesFragment extends SessionFragment {
	private Button cancelButton, saveButton;
	private SwitchCompat quickBalanceSwitch, fingerprintSwitch, rememberMeSwitch;
	SessionManager session = null;
	private String errorCode, responseCode, errorMessage;
	private String requestXml;

	private final View.OnClickListener buttonListener = view -> {
		int id = view.getId();
		if (id == R.id.btn_cancel) {
			CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
			m fragmentManager = D();
			fragmentManager.a("root_fragment", 1);
			u fragmentTransaction = fragmentManager.b();

			fragmentTransaction.b(R.id.content_frame, fragment);
			fragmentTransaction.a((String) null);
			fragmentTransaction.b();
		}else if(id == R.id.btn_save){
			if (!AppUtils.isNetworkAvailable(context)) {
				if (X()) {
					AppUtils.showAlertDialog(b(R.string.internet_msg_title), b(R.string.internet_message), context);
				}
			} else
				launchLoginIfNeeded();
		}
	};

	private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.switchQuickBalance:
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
						if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
							if(fingerprintSwitch != null) fingerprintSwitch.setChecked(true);
							rememberMeSwitch.setChecked(true);
							scheduleLogoutAlarm();
						}
					} else if (buttonView.isPressed() && !isChecked) {
						if(fingerprintSwitch != null) fingerprintSwitch.setChecked(false);
					}
					break;
				case R.id.switchRememberMe:
					if (buttonView.isPressed() && isChecked) {
						rememberMeSwitch.setChecked(true);
					} else if (buttonView.isPressed() && !isChecked) {
						showRememberUsernameDialog();
					}
					break;
			}
		}
	};

	private void showQuickBalanceDialog(){
		d.a_2 builder = new d.a_2(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_quickbalance, null);
		builder.b(dialogView);
		final d dialog = builder.a();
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
		d.a_2 builder = new d.a_2(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_remember_username, null);
		builder.b(dialogView);
		final d dialog = builder.a();
		dialog.setCancelable(false);

		Button btnDone = (Button) dialogView.findViewById(R.id.btn_done);
		btnDone.setOnClickListener(v -> {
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

	private void saveLoginPreferences(){
		if( quickBalanceSwitch.isChecked())
			CachePrefs.setQuickBalanceFlag("1", context);
		else
			CachePrefs.setQuickBalanceFlag("0",context);

		if(rememberMeSwitch.isChecked()){
			session.rememberMeFlag = "1";
			CachePrefs.saveCredentials(session.username, session.password, context);
			CachePrefs.setRememberMeFlag("1",context);
		}else{
			session.rememberMeFlag = "0";
			CachePrefs.setRememberMeFlag("0",context);
		}

		if (BiometricUtils.hasEnrolledFingerprints(context) && BiometricUtils.isFingerprintHardwareDetected(context)) {
			if(fingerprintSwitch != null && fingerprintSwitch.isChecked())
				CachePrefs.setFingerprintFlag("1",context);
			else
				CachePrefs.setFingerprintFlag("0",context);
		}
	}

	public static LoginPreferencesFragment newInstance(Context context) {
		LoginPreferencesFragment fragment = new LoginPreferencesFragment();
		fragment.context = context;
		return fragment;
	}

	private void launchLoginIfNeeded() {
		progressDialog.show();

		c.a.a.m<String> stringRequest = new l(1, ApiUrls.wsdlUrl,
				response -> {
					AppUtils.logInfo("---Add Login Preferences Response---");
					suspendSession();
					progressDialog.dismiss();
					session.responseDoc = XmlParser.parseXml(response);
					NodeList nl_return = session.responseDoc.getElementsByTagName("return");

					for (int i = 0; i < nl_return.getLength(); i++) {
						Element eReturn = (Element) nl_return.item(i);
						responseCode = XmlParser.getChildText(eReturn, "x_response");
					}

					NodeList eSessionHeader = session.responseDoc.getElementsByTagName("SessionHeader");
					for (int i = 0; i < eSessionHeader.getLength(); i++) {
						Element eSession = (Element) eSessionHeader.item(i);
						session.parseSessionHeader(eSession);
					}

					NodeList errorList = session.responseDoc.getElementsByTagName("x_error");
					if (errorList != null) {
						for (int i = 0; i < errorList.getLength(); i++) {
							session.errorElement = (Element) errorList.item(i);
							errorMessage = XmlParser.getChildText(session.errorElement, "x_error_longmessage");
							errorCode = XmlParser.getChildText(session.errorElement, "x_error_code");
						}
					}

					if (responseCode != null) {
						if (responseCode.equalsIgnoreCase("0")) {
							if (errorCode != null && errorCode.equalsIgnoreCase("1000")) {
								session.loggedIn = true;
								session.loginState = 1;
								session.startSession(context);
							} else {
								if (X()) {
									AppUtils.showAlertDialog(b(R.string.dialog_title_alert), errorMessage, context);
								}
							}
						} else {
							saveLoginPreferences();
							CardAccountsFragment fragment = CardAccountsFragment.newInstance(context);
							m fragmentManager = D();
							fragmentManager.a("root_fragment", 1);
							u fragmentTransaction = fragmentManager.b();
							fragmentTransaction.b(R.id.content_frame, fragment);
							fragmentTransaction.a((String) null);
							fragmentTransaction.b();
						}
					}
					resumeSession();
				},
				error -> {
					if (error != null) {
						if (X()) {
							AppUtils.showAlertDialog(b(R.string.internet_msg_title), b(R.string.internet_message), context);
						}
					}
					progressDialog.dismiss();
				}) {
			@Override
			protected o<String> a(k response) {
				session.storeCookies(response.d);
				AppUtils.logInfo("daoClass.latestCookie updated");
				return super.a(response);
			}

			@Override
			public byte[] a() {
				// Flags are read from the switches when the request body is built
				String rememberMe = rememberMeSwitch.isChecked() ? "1" : "0";
				String quickBalanceFlag = quickBalanceSwitch.isChecked() ? "1" : "0";
				String fingerPrintFlag  = !fingerprintSwitch.isChecked() ? "0" : "1";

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
						"<x_username xsi:type=\"xsd:string\">" + session.username + "</x_username>" +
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
					return requestXml.getBytes(h());
				} catch (UnsupportedEncodingException uee) {
					return Objects.requireNonNull(uee.getMessage()).getBytes();
				}
			}

			@Override
			public Map<String, String> e() {
				Map<String, String> headers = super.e();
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
		stringRequest.a(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue(stringRequest);
	}

	private void scheduleLogoutAlarm() {
		d.a_2 builder = new d.a_2(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_login_preferences_fingerprint, null);
		builder.b(dialogView);
		final d dialog = builder.a();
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
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_preferences, container, false);
		view.setBackgroundColor(Color.WHITE);
		session = SessionManager.getInstance();
		initViews(view);
		cancelLogoutAlarm();
		return view;
	}

	public void initViews(View view) {
		quickBalanceSwitch = (SwitchCompat) view.findViewById(R.id.switchQuickBalance);
		rememberMeSwitch   = (SwitchCompat) view.findViewById(R.id.switchRememberMe);
		LinearLayout fingerLayout = (LinearLayout) view.findViewById(R.id.layoutFingerprint);
		fingerprintSwitch  = (SwitchCompat) fingerLayout.findViewById(R.id.switchLoginWithFingerprint);
		fingerprintSwitch.setOnCheckedChangeListener(switchListener);

		boolean isFingerAvailable = (BiometricUtils.hasEnrolledFingerprints(context)
				&& BiometricUtils.isFingerprintHardwareDetected(context));

		fingerLayout.setVisibility(isFingerAvailable ? View.VISIBLE : View.INVISIBLE);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		saveButton   = (Button) view.findViewById(R.id.btn_save);
		restoreSwitchStates();
	}

	public void cancelLogoutAlarm() {
		saveButton.setOnClickListener(buttonListener);
		cancelButton.setOnClickListener(buttonListener);
		quickBalanceSwitch.setOnCheckedChangeListener(switchListener);
		rememberMeSwitch.setOnCheckedChangeListener(switchListener);
	}
}
