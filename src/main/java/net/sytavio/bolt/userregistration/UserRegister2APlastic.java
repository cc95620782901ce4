/*
 * Collects the last four SSN digits for a card whose number and expiry come in as intent extras,
 * and checks them with the server in a SOAP VerifyCardPlastics request. The request also carries
 * the PAN held by the shared SessionManager. onCreate reads the extras, then calls bindViews,
 * setupListeners and setupFilters, and finally fills the month and year spinners. The spinners are
 * disabled, so the expiry passed in is shown but cannot be changed. The spinner listeners keep
 * expMonth and expYear equal to the shown items, and getBody joins them into the expiration date
 * that is sent and then forwarded. Each response stores cookies and session headers in the
 * SessionManager; a code other than "0" opens UserRegister3, and "0" shows the server's message.
 */
package net.sytavio.bolt.userregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserRegister2APlastic extends SessionBaseActivity implements Screen
{

	private Button nextButton, cancelButton;
	private Spinner monthSpinner, yearSpinner;

	private EditText ssnField;

	private Context context;

	/**
	 * Static, so it is shared by all instances of this screen; it is looked up again each time the
	 * SSN field loses focus.
	 */
	private static InputMethodManager inputMethodManager;

	/**
	 * Created with the activity, so populateYears starts its list at the year current when the
	 * screen opened.
	 */
	GregorianCalendar calendar = new GregorianCalendar();

	// This variable holds the ID of the last focused field
	public int focusedFieldId = R.id.et_ssn;

	/**
	 * expMonth and expYear start from the extras and are then overwritten by the spinner
	 * listeners. expirationDate is only built inside getBody, so it is set once the request body
	 * has been produced.
	 */
	private String ssn, expMonth, expYear, cardNumber, requestBody, expirationDate, responseCode, errorMessage;

	private Intent intent;

	/**
	 * Assigned the SessionManager singleton in onCreate. It supplies the PAN and cookie for the
	 * request and receives the parsed response, the session headers and the stored cookies.
	 */
	SessionManager daoClass = null;

	// Instantiating the click listeners
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				/**
				 * Move to the next screen Invoke verify card respective
				 * transaction details
				 */
				case R.id.btn_next:
					hideKeyboard(v);
					ssn = ssnField.getText().toString();

					// Without a network the SSN is cleared and an alert is shown, and no request
					// is made.
					if (!AppUtils.isNetworkAvailable(context))
					{
						clearInput();
						// Dialogs are shown only while the activity is not destroyed, here and in
						// every later alert.
						if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
						break;
					}

					// validateSsn returns 0 for accepted input; otherwise it returns a string
					// resource id, which getString turns into the alert text.
					int ssnError = InputValidator.validateSsn(ssn);
					if (ssnError == 0)
					{
						verifyCard();
					}
					else
					{
						if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), getString(ssnError), context);
					}
					break;

				case R.id.btn_cancel:
					hideKeyboard(v);
					// Cancel goes back to Login with CLEAR_TOP, so activities above Login in the
					// task are removed, and passes appLaunch as false. finish also closes this
					// screen.
					Intent logoutIntent = new Intent(UserRegister2APlastic.this, Login.class);
					logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					logoutIntent.putExtra("appLaunch", false);
					startActivity(logoutIntent);
					finish();
					break;
			}
		}
	};

	/**
	 * Shows the progress dialog and queues a POST to the WSDL URL. Both listeners run later, once
	 * a response or an error arrives.
	 */
	private void verifyCard()
	{
		progressDialog.show();

		Request<String> verifyRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
			AppUtils.logInfo("---VerifyCardPlastics Response---" + response);
			progressDialog.dismiss();
			// The parsed document is stored on the shared SessionManager and replaces any earlier
			// response document.
			daoClass.responseDocument = XmlParser.parseXml(response);

			// Verifying Session Header element sent in the response
			NodeList NL_session = daoClass.responseDocument.getElementsByTagName("SessionHeader");

			// Each SessionHeader element in the response is handed to the SessionManager to update
			// the session.
			for (int i = 0; i < NL_session.getLength(); i++)
			{
				Element EL_session = (Element) NL_session.item(i);
				daoClass.parseSessionHeader(EL_session);
			}

			NodeList NL_return = daoClass.responseDocument.getElementsByTagName("return");
			// When there are several return elements, the values read from the last one are the
			// ones kept.
			for (int j = 0; j < NL_return.getLength(); j++)
			{
				Element EL_return = (Element) NL_return.item(j);
				responseCode = XmlParser.getChildText(EL_return, "x_response");
				errorMessage = XmlParser.getChildText(EL_return, "x_error_longmessage");
				XmlParser.getChildText(EL_return, "x_error_code");
			}

			// A code of "0" means the card was not verified, and the server's long message is
			// shown. Any other code clears the SSN and opens UserRegister3 with the month, year,
			// card number and joined expiration date.
			if (responseCode.equalsIgnoreCase("0"))
			{
				if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
			}
			else
			{
				clearInput();
				intent = new Intent(UserRegister2APlastic.this, UserRegister3.class);
				intent.putExtra("ExpMonth", expMonth);
				intent.putExtra("ExpYear", expYear);
				intent.putExtra("CardNumber", cardNumber);
				intent.putExtra("CardExpirationDate", expirationDate);
				startActivity(intent);
			}
			// Runs after either branch of a parsed response, but not on the error path.
			resumeSession();
		}, error -> {

			// A failed request only shows the connection alert and dismisses the progress dialog;
			// the SSN is kept.
			if (error != null)
			{
				if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
			}

			progressDialog.dismiss();
		})
		{
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response)
			{
				// Volley calls this before delivering the response, so the cookies from this
				// response are stored before the response listener reads the session.
				daoClass.storeCookies(response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");

				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody()
			{
				// The date is the year, a hyphen, then the month as shown in the spinner. For
				// example, year Y with month "05" gives "Y-05". The same value is later passed to
				// UserRegister3.
				expirationDate = expYear.concat("-");
				expirationDate = expirationDate.concat(expMonth);

				// XML Request
				requestBody = "<soapenv:Envelope "
						+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
						+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
						+ "xmlns:urn=\"urn:ShazamMobileAPI\">"
						+ "<soapenv:Header/>"
						+ "<soapenv:Body>"
						+ "<urn:VerifyCardPlastics soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
						+ "<!--Use Application Id-->"
						+ "<appid xsi:type=\"urn:VerifyCardPlasticsInputAppId\">"
						+ BOLTApplication.getInstance().appIdXml
						+ "</appid>"
						+ "<card xsi:type=\"urn:VerifyCardPlasticsInput\">"
						+ "<!--You may enter the following 4 items in any order-->"
						+ "<x_pan xsi:type=\"xsd:string\">"
						+ daoClass.pan
						+ "</x_pan>"
						+ "<x_expiration_date xsi:type=\"xsd:string\">"
						+ expirationDate
						+ "</x_expiration_date>"
						+ "<x_last4ssn xsi:type=\"xsd:string\">"
						+ ssn
						+ "</x_last4ssn>"
						+ BOLTApplication.getInstance().deviceXml
						+ "</card>"
						+ "</urn:VerifyCardPlastics>"
						+ "</soapenv:Body>"
						+ "</soapenv:Envelope>";

				// The body is encoded with Volley's params encoding. If that encoding is
				// unsupported, the bytes of the exception message are returned instead of
				// throwing.
				try
				{
					AppUtils.logInfo("---VerifyCardPlastics Request---");
					return requestBody.getBytes(getParamsEncoding());
				}
				catch (UnsupportedEncodingException uee)
				{
					return Objects.requireNonNull(uee.getMessage()).getBytes();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				// The superclass headers are merged last, so they override SOAPAction,
				// Content-Type or Cookie when keys clash.
				Map<String, String> params = super.getHeaders();
				if (params == null || params.equals(Collections.emptyMap()))
				{
					params = new HashMap<>();
				}

				Map<String, String> headers = new HashMap<>();
				// SOAPAction is set to the same WSDL URL that the request posts to.
				headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				headers.put("Content-Type", "text/xml; charset=utf-8");
				headers.put("Cookie", daoClass.getCookie());
				headers.putAll(params);

				return headers;
			}
		};

		// Uses the shared retry policy from AppUtils and the application-wide request queue.
		verifyRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue(verifyRequest);
	}

	// Clears the SSN input field
	private void clearInput()
	{
		ssnField.setText("");
	}

	/**
	 * Checks every item and returns the last index whose item equals value, or 0, the placeholder
	 * position, when none match.
	 */
	private int findSpinnerPosition(Spinner spinner, String value)
	{

		int pos = 0;
		for (int i = 0; i < spinner.getCount(); i++)
		{
			if (spinner.getItemAtPosition(i).equals(value))
				pos = i;
		}
		return pos;
	}

	private void populateMonths(String val1)
	{

		List<String> months = new ArrayList<>();
		// Index 0 holds the "Month" placeholder, so "01" sits at position 1 and "12" at position
		// 12.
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

		ArrayAdapter<String> monthSpallAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, months);
		monthSpallAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		monthSpinner.setAdapter(monthSpallAdapter);

		if (val1 != null)
		{
			// getPosition matches the exact string, so the month extra must use the two-digit
			// form, such as "05", to select an entry.
			int spinnerPosition = monthSpallAdapter.getPosition(val1);
			monthSpinner.setSelection(spinnerPosition);
		}

		// Disable User Interaction
		monthSpinner.setClickable(false);
		monthSpallAdapter.notifyDataSetChanged();
	}

	private void populateYears(String val1)
	{

		List<String> years = new ArrayList<>();
		// The list holds the "Year" placeholder followed by twelve consecutive years starting at
		// the calendar's current year.
		int y = calendar.get(Calendar.YEAR);
		years.add("Year");
		for (int i = 0; i < 12; i++)
		{
			years.add(Integer.toString(y));
			y++;
		}
		ArrayAdapter<String> yearSpallAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, years);
		yearSpallAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		yearSpinner.setAdapter(yearSpallAdapter);

		if (val1 != null)
		{
			// Looks the year up with findSpinnerPosition, so a year outside the list falls back to
			// position 0, the "Year" placeholder.
			int spinnerPosition = findSpinnerPosition(yearSpinner, val1);
			yearSpinner.setSelection(spinnerPosition);
		}

		// Disable User Interaction
		yearSpinner.setClickable(false);
		yearSpallAdapter.notifyDataSetChanged();
	}

	// Bind all the views by IDs
	public void bindViews()
	{
		// context must be set here because the spinner population and the listeners use it, and
		// onCreate calls bindViews before them.
		context = UserRegister2APlastic.this;
		ssnField = findViewById(R.id.et_ssn);
		ssnField.requestFocus();

		EditText cardNumberField = findViewById(R.id.et_card_number);
		// The card number from the extras is only displayed; the request sends the PAN held by the
		// SessionManager.
		cardNumberField.setText(cardNumber);
		monthSpinner = findViewById(R.id.sp_month);
		yearSpinner = findViewById(R.id.sp_year);
		// The spinners are both unclickable and disabled, so the expiry from the previous screen
		// stays fixed.
		monthSpinner.setClickable(false);
		monthSpinner.setEnabled(false);
		yearSpinner.setClickable(false);
		yearSpinner.setEnabled(false);
		nextButton = findViewById(R.id.btn_next);
		cancelButton = findViewById(R.id.btn_cancel);
		AppUtils.setSecureInput(ssnField);

	}

	// Setup the filters on SSN input field
	public void setupFilters()
	{
		// Handling SSN field focus change
		ssnField.setOnFocusChangeListener((view, hasFocus) -> {
			// setupFilters runs after setupListeners, so this focus listener replaces the one set
			// there. Both record the id on focus and hide the keyboard when focus is lost.
			if (hasFocus)
			{
				focusedFieldId = view.getId();
			}
			else
			{
				inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(ssnField.getWindowToken(), 0);
			}
		});

		// Limits the field to four digits
		InputFilter ssnFilter = (source, start, end, dest, dstart, dend) -> {

			// The filter acts only while a field id is recorded, and it reads that field's current
			// text rather than dest.
			if (focusedFieldId != -1)
			{
				EditText field = findViewById(focusedFieldId);

				// At four or more characters the last inserted character is dropped. Typing one
				// digit into "1234" becomes an empty insert, so the length stays at four.
				// Deletions pass, because their source is empty.
				if (field.getText().toString().length() > 3)
				{
					if (source.length() > 0)
					{
						return source.subSequence(0, source.length() - 1);
					}
				}
				else
				{
					// Below four characters, a single non-digit in the inserted range rejects the
					// whole insert; for example, pasting "1a" inserts nothing.
					if (end > start)
					{
						char[] validNumeric = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
						for (int i = start; i < end; i++)
						{
							if (!new String(validNumeric).contains(String.valueOf(source.charAt(i))))
							{
								return "";
							}
						}
					}
				}
			}
			// Returning null accepts the source text as typed.
			return null;
		};

		InputFilter[] filters = new InputFilter[]{ssnFilter};
		ssnField.setFilters(filters);
	}

	// Adds listeners to the controls
	public void setupListeners()
	{
		// Set OnClick listeners for the buttons
		cancelButton.setOnClickListener(clickListener);
		// Both buttons share one listener, which branches on the view id.
		nextButton.setOnClickListener(clickListener);

		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Keeps expMonth equal to the shown item, which getBody uses when it builds the
				// request.
				expMonth = monthSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Keeps expYear equal to the shown item, which is used for the expiration date in
				// the request.
				expYear = yearSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});

		// Handling SSN field focus change
		ssnField.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus)
			{
				focusedFieldId = view.getId();
			}
			else
			{
				inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(ssnField.getWindowToken(), 0);
			}
		});

	}

	// Override the default back functionality
	@Override
	public void onBackPressed()
	{

	}

	/**
	 * Extras are read before bindViews so the card number can be displayed. bindViews must run
	 * before the listeners, the filters and the spinner population, because it assigns the views
	 * and context they use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_register_2a_plastic);

		// Assigned before any button can send a request, because verifyCard and its callbacks use
		// it.
		daoClass = SessionManager.getInstance();
		Bundle extras = getIntent().getExtras();

		// Without extras, the card field stays empty and both spinners keep their placeholder at
		// position 0.
		if (extras != null)
		{

			expMonth = extras.getString("ExpMonth");
			expYear = extras.getString("ExpYear");
			cardNumber = extras.getString("CardNumber");
		}

		bindViews();
		setupListeners();
		setupFilters();

		// populate month and year spinners
		populateMonths(expMonth);
		populateYears(expYear);
	}
}
