/*
 * Runs the device-registration screen where the user confirms a card by picking its expiration
 * month and year and typing the last four SSN digits. onCreate binds views, fills both spinners,
 * attaches listeners and installs the SSN input filter. The spinner listeners store the chosen
 * text in month and year, and a text watcher enables Next only for a valid four-digit entry. The
 * Next click checks network, date and SSN, then verifyCard posts a SOAP envelope built from these
 * fields and the shared SessionManager state. The response routes the user to DeviceRegister3, to
 * Login, or to an alert.
 */
package net.sytavio.bolt.deviceregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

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
import net.sytavio.bolt.util.AppUtils;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceRegister2APlastic extends SessionBaseActivity implements Screen
{

	private Button nextButton, cancelButton;
	private Spinner spMonth, spYear;
	private EditText ssnInput;
	/**
	 * Captured from the SSN field when Next is clicked and sent as x_last4ssn.
	 */
	private String last4Ssn;
	/**
	 * Set to the full session.footerText just before verifyCard runs and sent as x_pan.
	 */
	private String cardNumber;
	/**
	 * Holds the month spinner's displayed text, so it can be the placeholder "Month" as well as
	 * "01" to "12".
	 */
	private String month;
	private String year;
	/**
	 * Built in getBody as year, a dash, then month, so year "2030" and month "03" give "2030-03".
	 */
	private String expirationDate;
	private String soapRequest;
	/**
	 * These three are overwritten for each "return" element in a response, so with several
	 * elements the last one's values remain.
	 */
	private String responseCode;
	private String errorCode;
	private String errorMessage;
	private Context context;
	/**
	 * Both capture the time at construction: gregorianCalendar seeds the year list and now is the
	 * reference for the expiry check.
	 */
	GregorianCalendar gregorianCalendar = new GregorianCalendar();
	Calendar now = Calendar.getInstance();
	private Intent intent;
	/**
	 * Resource id the input filter looks up to read the current SSN text; setting it to -1 turns
	 * the filter's checks off.
	 */
	public int ssnFieldId = R.id.et_ssn;
	private Intent nextIntent;
	SessionManager session = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: session must be set before bindViews reads footerText, and bindViews sets
		// context before the spinner adapters and listeners use it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_register_2a_plastic);
		session = SessionManager.getInstance();
		bindViews();
		populateMonthSpinner();
		populateYearSpinner();
		setListeners();
		setupInputFilters();
	}

	// Sends the AddDeviceVerifyCardPlastics SOAP request and handles its result
	private void verifyCard() {
		// Dismissed in both the success and error callbacks.
		progressDialog.show();

		StringRequest verifyCardRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
			AppUtils.logInfo("---AddDeviceVerifyCardPlastics Response---" + response);
            suspendSession();
			progressDialog.dismiss();
			// The parsed document is kept on the shared session, and every SessionHeader element
			// in it is handed to parseSessionHeader.
			session.responseDocument = XmlParser.parseXml(response);


			NodeList nodeList = session.responseDocument.getElementsByTagName("SessionHeader");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				session.parseSessionHeader(element);
			}

			NodeList nodeList1 = session.responseDocument.getElementsByTagName("return");
			for (int i = 0; i < nodeList1.getLength(); i++) {
				Element element = (Element) nodeList1.item(i);
				responseCode = XmlParser.getChildText(element, "x_response");
				errorMessage = XmlParser.getChildText(element, "x_error_longmessage");
				errorCode = XmlParser.getChildText(element, "x_error_code");
			}

				// When x_response is "0", x_error_code picks the outcome. Two codes show this
				// class's dialog, whose OK returns to Login. "1000" sets selectedIndex to 1 and
				// opens Login directly, and any other code shows the AppUtils alert. Any other
				// x_response continues to DeviceRegister3.
				if (responseCode.equalsIgnoreCase("0")) {
					if (errorCode.equalsIgnoreCase("4006")) {
						// The response can arrive after the activity is gone, and a dialog cannot
						// be attached to a destroyed activity's window.
						if (!isDestroyed())
							showAlertDialog(getString(R.string.dialog_title_alert),errorMessage,context);
					}
					else if (errorCode.equalsIgnoreCase("4007")) {

						if (!isDestroyed())
							showAlertDialog(getString(R.string.dialog_title_alert),errorMessage,context);
					} else if (errorCode.equalsIgnoreCase("1000")) {
						session.selectedIndex=1;
						clearSsn();
						intent = new Intent(DeviceRegister2APlastic.this, Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("appLaunch", false);
						startActivity(intent);
						finish();
					} else {
						if (!isDestroyed())
							AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),errorMessage,context);
					}
				} else {
					// Clearing the field also fires the text watcher, which disables Next again if
					// the user returns here.
					clearSsn();
					nextIntent = new Intent(DeviceRegister2APlastic.this, DeviceRegister3.class);
					startActivity(nextIntent);
				}
                resumeSession();
		}, error -> {
			// A Volley failure shows the connectivity alert; the progress dialog is dismissed
			// either way.
			if (error != null) {
				if (!isDestroyed())
					AppUtils.showAlertDialog(getString(R.string.internet_msg_title),getString(R.string.internet_message),context);
			}
			progressDialog.dismiss();
		}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Cookies from every response header are saved before parsing, so later requests
				// can send them through getHeaders.
				session.storeCookies(response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie : [hidden]");
				return super.parseNetworkResponse(response);
			}
			//Passing parameters in the body
			@Override
			public byte[] getBody() {
				expirationDate = year.concat("-");
				expirationDate = expirationDate.concat(month);

				// The envelope carries the session id, app id, username, card number, expiry and
				// last four SSN digits. It also sends fixed device values (push token "sam", OS 1,
				// form factor 0), the OS version and the application's extended device XML.
				soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"
						+ session.getSessionId() + "</sessionId> </SessionHeader></soapenv:Header><soapenv:Body><urn:AddDeviceVerifyCardPlastics soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->" +
						"<appid xsi:type=\"urn:AddDeviceVerifyCardPlasticsInputAppId\">" + BOLTApplication
						.getInstance().appIdXml + "</appid><card xsi:type=\"urn:AddDeviceVerifyCardPlasticsInput\">" +
						"<!--You may enter the following 10 items in any order-->" +
						"<x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>" +
						"<x_pan xsi:type=\"xsd:string\">" + cardNumber + "</x_pan>" +
						"<x_expiration_date xsi:type=\"xsd:string\">" + expirationDate + "</x_expiration_date><!--Optional:--><x_device_pushtoken xsi:type=\"xsd:string\">sam</x_device_pushtoken><!--Optional:-->" +
						"<x_device_os xsi:type=\"xsd:short\">" + "1" + "</x_device_os><!--Optional:-->" +
						"<x_device_os_version xsi:type=\"xsd:string\">" + BOLTApplication.osVersion + "</x_device_os_version><!--Optional:-->" +
						"<x_form_factor xsi:type=\"xsd:short\">0</x_form_factor><!--Optional:--><x_browser_info xsi:type=\"xsd:string\"></x_browser_info>" +
						"<x_last4ssn xsi:type=\"xsd:string\">" + last4Ssn + "</x_last4ssn>" + BOLTApplication.getInstance().deviceExtendedXml + "</card></urn:AddDeviceVerifyCardPlastics></soapenv:Body></soapenv:Envelope>";

				try {
					AppUtils.logInfo("---AddDeviceVerifyCardPlastics Request---");
					// Encoded with Volley's params encoding, which is UTF-8 by default and matches
					// the Content-Type header.
					return soapRequest.getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException uee) {
					return Objects.requireNonNull(uee.getMessage()).getBytes();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();

				// A null or empty base map is swapped for a fresh HashMap. Because putAll runs
				// last, any base header overrides the three fixed entries of the same name.
				if (headers == null || headers.equals(Collections.emptyMap()))
					headers = new HashMap<>();

				Map<String, String> params = new HashMap<>();
				params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				params.put("Content-Type", "text/xml; charset=utf-8");
				params.put("Cookie",session.getCookie());
				params.putAll(headers);
				return params;
			}
		};
		verifyCardRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		//-- Add the String Request to the Request Queue
		BOLTApplication.getInstance().addToRequestQueue(verifyCardRequest);
	}




	/*             ===== HELPER METHODS =====
		All helper methods are private. These include populating views, validating input and showing alerts
	--------------------------------------------------------------------------*/
		private void clearSsn(){

			// Runs on network failure, on success and on the "1000" path, so the typed digits do
			// not stay on screen.
			ssnInput.setText("");
		}
	/**
	 * Returns false only when the selected year is before the current year, or is the current year
	 * with an earlier month. A card therefore stays valid through its whole expiry month: with the
	 * current month at 3, picking 03 of this year passes and 02 fails. The month and year fields
	 * must hold numbers, so the caller rules out the placeholders first.
	 */
	private boolean isExpirationValid(){

		// Calendar.MONTH counts from 0, so adding 1 matches the "01" to "12" spinner values.
		int month = now.get(Calendar.MONTH) + 1;
		int year = now.get(Calendar.YEAR);
		if (Integer.parseInt(DeviceRegister2APlastic.this.year)< year){
			return false;
		}else if (Integer.parseInt(DeviceRegister2APlastic.this.year)==year && Integer.parseInt(DeviceRegister2APlastic.this.month)<month){
			return false;
		}else {
			return true;
		}

	}

	// Function to populate month Spinner
	private void populateMonthSpinner() {
		ArrayList<String> list = new ArrayList<>();
		// Index 0 is a placeholder that the Next handler compares against.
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

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date,
				list);
		dataAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		spMonth.setAdapter(dataAdapter);
	}


	// Function to populate year Spinner
	private void populateYearSpinner() {
		ArrayList<String> list = new ArrayList<>();
		list.add("Year");

		// Lists the current year and the eleven after it, so a start year Y gives Y through Y+11
		// after the placeholder.
		int year = gregorianCalendar.get(Calendar.YEAR);

		for (int i = 0; i < 12; i++) {
			list.add(Integer.toString(year));
			year++;
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date,
				list);
		dataAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		spYear.setAdapter(dataAdapter);
	}

	// Popup dialog for show logout Alert
	private void showAlertDialog(String title, String description,Context context) {
		// Builds a non-cancelable dialog from dialog_simple_alert. Its OK button dismisses it,
		// clears back to Login with appLaunch false and finishes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// With no inflater the method shows nothing.
		if(inflater != null) {
			View dialogLayout = inflater.inflate(R.layout.dialog_simple_alert, null);
			builder.setView(dialogLayout);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
			TextView dialogTitle = dialogLayout.findViewById(R.id.tv_title);
			dialogTitle.setText(title);
			TextView dialogDescription = dialogLayout.findViewById(R.id.tv_description);
			dialogDescription.setText(description);
			Button ok = dialogLayout.findViewById(R.id.btn_ok);
			ok.setOnClickListener(v -> {

				alertDialog.dismiss();
				Intent intent = new Intent(DeviceRegister2APlastic.this, Login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("appLaunch", false);
				startActivity(intent);
				finish();
			});
			alertDialog.show();
		}
	}
	/*             ===== PRE-DEFINED METHODS =====
		All native, overridden or interface declared methods go here.
	-----------------------------------------------------------------*/
	@Override
	public void bindViews() {

		// The context set here is used later by the spinner adapters and every alert.
		context=DeviceRegister2APlastic.this;
		ssnInput= findViewById(R.id.et_ssn);
		spMonth = findViewById(R.id.sp_month);
		spYear = findViewById(R.id.sp_year);
		TextView tvCardNumber = findViewById(R.id.tv_card_number);
		// Shows the card_dots string followed by the last four characters of footerText, so
		// footerText needs at least four characters.
		if (session.footerText != null) {
			String first = getString(R.string.card_dots);
			String last = session.footerText.
					substring(session.footerText.length()-4);
			tvCardNumber.setText(first+last);
		}

		nextButton = findViewById(R.id.btn_next);
		// Next stays disabled until the text watcher sees an acceptable SSN.
		nextButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDisabled));
		nextButton.setEnabled(false);

		cancelButton = findViewById(R.id.btn_cancel);
		AppUtils.setSecureInput(ssnInput);

	}

	@Override
	public void onBackPressed() {
		//Empty block
	}

	@Override
	public void setListeners() {
		cancelButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		ssnInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Empty block
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Next is enabled only for exactly four characters that are not "0000": "1234"
				// enables it, while "123" or "0000" disables it.
				if (s!= null && String.valueOf(s).length() == 4 && !"0000".equals(String.valueOf(s))) {
					nextButton.setBackgroundColor(ContextCompat.getColor(DeviceRegister2APlastic.this, R.color.colorButtonBackground));
					nextButton.setClickable(true);
					nextButton.setEnabled(true);
				} else {
					nextButton.setBackgroundColor(ContextCompat.getColor(DeviceRegister2APlastic.this,R.color.colorButtonDisabled));
					nextButton.setEnabled(false);
					nextButton.setClickable(false);

				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				//Empty block
			}
		});

		//listener for spinner
		spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the displayed string, so choosing the first row stores "Month".
				month=spMonth.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				year=spYear.getSelectedItem().toString();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	@Override
	public void setupInputFilters() {

		// When the field already holds more than three characters, the filter drops the last
		// character of the incoming text, so a single typed digit becomes empty and is rejected.
		// Otherwise any non-digit in the inserted range rejects the whole insertion by returning
		// "". Returning null keeps the input unchanged.
		InputFilter EditTextFilter = (source, start, end, dest, dstart, dend) -> {
			//if ssnFieldId is set to -1 then do not validate on this input filter.
			if(ssnFieldId!=-1)
			{
				EditText ssnEditText = findViewById(ssnFieldId);
				String existingText =ssnEditText.getText().toString();

				if (existingText.length() > 3) {
					if (source.length() > 0)
						return source.subSequence(0, source.length() - 1);
					return null;
				}
				if (end > start) {
					// Here we check if entered value in ssn info is numeric or not
					char[] acceptedChars = new char[]{'0','1','2','3','4','5','6','7','8','9'};
					for (int index = start; index < end; index++) {
						if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) {
							return "";
						}
					}
				}
			}
			return null;
		};

		ssnInput.setFilters(new InputFilter[]{EditTextFilter});
	}
	//------------------------------------------------------------------------------------------------------------
	//---------------------------------------- LISTENERS -------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------

	// click listener for the next and cancel buttons
	private final View.OnClickListener clickListener = v -> {
		switch (v.getId()) {
			case R.id.btn_cancel:
				hideKeyboard(v);
				// Opens DeviceRegister1B without finishing this activity.
				intent = new Intent(this,DeviceRegister1B.class);
				startActivity(intent);
				break;

			case R.id.btn_next:
				hideKeyboard(v);
				// Read before the network check, which clears the field on failure.
				last4Ssn=ssnInput.getText().toString();

				if(!AppUtils.isNetworkAvailable(context)){
					clearSsn();
					if (!isDestroyed())
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title),getString(R.string.internet_message),context);
					return;
				}

				// Placeholders are caught here before isExpirationValid, whose Integer.parseInt
				// calls need numeric month and year.
				if (month.equals("Month") || year.equals("Year")) {
					if (!isDestroyed())
						AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),"Please enter valid expiration date.",context);
				}else if(isExpirationValid()) {

					// Returns 0 when the digits are acceptable, otherwise the string resource id
					// of the message to show.
					int resourceId = InputValidator.validateSsn(last4Ssn);

					if (resourceId == 0) {

						cardNumber=session.footerText;
						verifyCard();
					}else if (!isDestroyed())
						AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(resourceId),context);
				}else if(month.equals("Month") || year.equals("Year"))
				{
					if (!isDestroyed())
						AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),"Please enter valid expiration date.",context);
				}
				else{
					// Reached when both spinners hold real values but the date is before the
					// current month.
					if (!isDestroyed())
						AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),"Expiration date must be greater than present date.",context);

				}
				break;
		}
	};
}
