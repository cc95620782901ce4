/*
 * Collects a 10-digit callback mobile number for a card whose number and expiry come in as intent
 * extras, and checks it with the server in a SOAP VerifyCardPin request. The request also carries
 * the PAN from the shared SessionManager. onCreate reads the extras and then binds the views,
 * attaches the listeners and fills the fixed, disabled month and year spinners. The spinner
 * listeners keep expMonth and expYear current, and getBody joins them into the expiration date.
 * Each response updates the SessionManager's cookies and session headers; a code other than "0"
 * opens UserRegister3, while "0" or a missing code shows the server's message.
 */
package net.sytavio.bolt.userregistration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserRegister2BPin extends SessionBaseActivity implements Screen
{

	private Button nextButton, cancelButton;
	private Spinner monthSpinner, yearSpinner;

	private EditText phoneField;

	private Context context;

	/**
	 * Created with the activity, so populateYears starts its list at the year current when the
	 * screen opened.
	 */
	GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * expMonth and expYear start from the extras and follow the spinner selection. expirationDate
	 * is assigned only when getBody builds the request.
	 */
	private String phoneNumber, expMonth, expYear, cardNumber, requestBody, expirationDate, responseCode, errorMessage;

	private Intent intent;

	/**
	 * Assigned the SessionManager singleton in onCreate. It holds the PAN, cookie, parsed response
	 * and session headers shared with the other screens.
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
					// The keyboard is hidden before the number is read and checked.
					hideKeyboard(v);
					phoneNumber = phoneField.getText().toString();

					// Without a network the number is cleared and an alert is shown, and no
					// request is made.
					if (!AppUtils.isNetworkAvailable(context))
					{
						clearInput();
						if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
						break;
					}

					// Only emptiness and length are checked here. Any 10 characters are sent, and
					// 9 or 11 characters show the "valid 10-digit" alert.
					if (phoneNumber.equals(""))
					{
						if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Mobile number must not be empty.", context);
					}
					else if (phoneNumber.length() == 10)
					{
						verifyCard();
					}
					else
					{
						if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), "Please enter valid 10-digit mobile number.", context);
					}

					break;

				case R.id.btn_cancel:
					hideKeyboard(v);
					// Cancel goes back to Login with CLEAR_TOP and appLaunch set to false, then
					// finishes this screen.
					Intent logoutIntent = new Intent(UserRegister2BPin.this, Login.class);
					logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					logoutIntent.putExtra("appLaunch", false);
					startActivity(logoutIntent);
					finish();
					break;
			}
		}
	};

	/**
	 * Shows the progress dialog and queues a POST to the WSDL URL. The listeners below handle the
	 * result later.
	 */
	private void verifyCard()
	{
		progressDialog.show();

		Request<String> verifyRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
			AppUtils.logInfo("---VerifyCardPin Response---" + response);

			// The dialog is dismissed only when it exists, here and on the error path.
			if (progressDialog != null) progressDialog.dismiss();

			// The parsed response replaces the document held on the shared SessionManager.
			daoClass.responseDocument = XmlParser.parseXml(response);

			// Verifying Session Header element sent in the response
			NodeList NL_session = daoClass.responseDocument.getElementsByTagName("SessionHeader");

			// Each SessionHeader element updates the session state held by the SessionManager.
			for (int i = 0; i < NL_session.getLength(); i++)
			{
				Element EL_session = (Element) NL_session.item(i);
				daoClass.parseSessionHeader(EL_session);
			}

			NodeList NL_return = daoClass.responseDocument.getElementsByTagName("return");
			// The code and message are reset before each parse so values from an earlier response
			// are not reused. If no return element exists, the code stays null.
			responseCode = null;
			errorMessage = null;
			// With several return elements, the last one's values are kept.
			for (int j = 0; j < NL_return.getLength(); j++)
			{
				Element EL_return = (Element) NL_return.item(j);
				responseCode = XmlParser.getChildText(EL_return, "x_response");
				errorMessage = XmlParser.getChildText(EL_return, "x_error_longmessage");
				XmlParser.getChildText(EL_return, "x_error_code");
			}

			// A missing code or "0" shows the server's long message. Any other code clears the
			// number and opens UserRegister3 with the expiry and card details.
			if (responseCode == null || responseCode.equalsIgnoreCase("0"))
			{
				if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
			}
			else
			{
				clearInput();
				intent = new Intent(UserRegister2BPin.this, UserRegister3.class);
				intent.putExtra("ExpMonth", expMonth);
				intent.putExtra("ExpYear", expYear);
				intent.putExtra("CardNumber", cardNumber);
				intent.putExtra("CardExpirationDate", expirationDate);
				startActivity(intent);
			}
			// Runs after both outcomes of a parsed response; the error listener does not call it.
			resumeSession();
		}, error -> {

			if (progressDialog != null) progressDialog.dismiss();

			// A failed request shows the connection alert and leaves the typed number in place.
			if (error != null)
			{
				if (!isDestroyed()) AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
			}

		})
		{
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response)
			{
				// Cookies are stored here, before the response listener runs, so the session
				// update sees the cookies from this response.
				daoClass.storeCookies(response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");

				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody()
			{
				// The year, a hyphen and the shown month are joined; year Y with month "11" gives
				// "Y-11". The value is then forwarded on success.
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
						+ "<urn:VerifyCardPin soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
						+ "<!--Use Application Id-->"
						+ "<appid xsi:type=\"urn:VerifyCardPinInputAppId\">"
						+ BOLTApplication.getInstance().appIdXml
						+ "</appid>"
						+ "<card xsi:type=\"urn:VerifyCardPinInput\">"
						+ "<!--You may enter the following 4 items in any order-->"
						+ "<x_pan xsi:type=\"xsd:string\">"
						+ daoClass.pan
						+ "</x_pan>"
						+ "<x_expiration_date xsi:type=\"xsd:string\">"
						+ expirationDate
						+ "</x_expiration_date>"
						+ "<x_callback_number xsi:type=\"xsd:string\">"
						+ phoneNumber
						+ "</x_callback_number>"
						+ BOLTApplication.getInstance().deviceXml
						+ "</card>"
						+ "</urn:VerifyCardPin>"
						+ "</soapenv:Body>"
						+ "</soapenv:Envelope>";

				try
				{
					AppUtils.logInfo("---VerifyCardPin Request---");
					// Encoded with Volley's params encoding. If that encoding is unsupported, the
					// exception message's bytes are sent in its place.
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
				// The superclass headers are added last, so on a key clash they replace the
				// SOAPAction, Content-Type or Cookie values set here.
				Map<String, String> params = super.getHeaders();
				if (params == null || params.equals(Collections.emptyMap()))
				{
					params = new HashMap<>();
				}

				Map<String, String> headers = new HashMap<>();
				headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				headers.put("Content-Type", "text/xml; charset=utf-8");
				headers.put("Cookie", daoClass.getCookie());
				headers.putAll(params);

				return headers;
			}
		};

		// Uses the shared retry policy and the application-wide Volley queue.
		verifyRequest.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue(verifyRequest);
	}

	// Clears the mobile number input field
	private void clearInput()
	{
		phoneField.setText("");
	}

	/**
	 * Returns the last matching index, or 0, the "Year" placeholder, when value is absent.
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
		// The placeholder occupies index 0, so each month's position equals its number; "07" is at
		// 7.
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

		// Create an ArrayAdapter using the string array
		ArrayAdapter<String> monthSpallAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, months);
		// Specify the layout to use when the list of choices appears
		monthSpallAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		// Apply the adapter to the spinner
		monthSpinner.setAdapter(monthSpallAdapter);

		if (val1 != null)
		{
			// getPosition needs an exact match, so the month extra must be the two-digit text
			// shown in the list.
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
		// The year list holds the placeholder followed by twelve years counting up from the
		// calendar's current year.
		int y = calendar.get(Calendar.YEAR);
		years.add("Year");
		for (int i = 0; i < 12; i++)
		{
			years.add(Integer.toString(y));
			y++;
		}
		// Create an ArrayAdapter using the string array
		ArrayAdapter<String> yearSpallAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_date, years);
		// Specify the layout to use when the list of choices appears
		yearSpallAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		// Apply the adapter to the spinner
		yearSpinner.setAdapter(yearSpallAdapter);

		if (val1 != null)
		{
			// An unmatched year falls back through findSpinnerPosition to the placeholder at
			// position 0.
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
		// context is set before setupListeners and the spinner population run, since both use it.
		context = UserRegister2BPin.this;
		phoneField = findViewById(R.id.et_callback_number);
		phoneField.requestFocus();

		EditText cardNumberField = findViewById(R.id.et_card_number);
		// The card number from the extras is shown for reference; the request uses the
		// SessionManager's PAN.
		cardNumberField.setText(cardNumber);
		monthSpinner = findViewById(R.id.sp_month);
		yearSpinner = findViewById(R.id.sp_year);
		// Both spinners are unclickable and disabled, so the expiry passed in cannot be edited
		// here.
		monthSpinner.setClickable(false);
		monthSpinner.setEnabled(false);
		yearSpinner.setClickable(false);
		yearSpinner.setEnabled(false);
		nextButton = findViewById(R.id.btn_next);
		cancelButton = findViewById(R.id.btn_cancel);
		AppUtils.setSecureInput(phoneField);
	}

	// Adds listeners to the controls
	public void setupListeners()
	{
		// Set OnClick listeners for the buttons
		cancelButton.setOnClickListener(clickListener);
		// Next and Cancel share one click listener that branches on the view id.
		nextButton.setOnClickListener(clickListener);

		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// expMonth tracks the shown month, which getBody reads when building the date.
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
				// expYear tracks the shown year, the first part of the expiration date.
				expYear = yearSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});

	}

	/**
	 * Called from onCreate between setupListeners and the spinner population. It has no body, and
	 * the extras are read directly in onCreate.
	 */
	public void initExtras()
	{

	}

	// Override the default back functionality
	@Override
	public void onBackPressed()
	{

	}

	/**
	 * Extras are read first so bindViews can show the card number. bindViews then assigns the
	 * views and context before the listeners and spinners use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_register_2b_pin);

		daoClass = SessionManager.getInstance();
		Bundle extras = getIntent().getExtras();

		// Without extras, the card field is empty and the spinners stay on their placeholders.
		if (extras != null)
		{

			expMonth = extras.getString("ExpMonth");
			expYear = extras.getString("ExpYear");
			cardNumber = extras.getString("CardNumber");
		}

		bindViews();
		setupListeners();
		initExtras();

		// populate month and year spinners
		populateMonths(expMonth);
		populateYears(expYear);

	}
}
