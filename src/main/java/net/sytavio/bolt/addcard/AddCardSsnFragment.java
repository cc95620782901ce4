/*
 * Runs one step of adding a card: it shows the card number and a locked expiry month and year,
 * takes the last four digits of the SSN, and posts a SOAP AddCardVerifyPlastics request through
 * the Volley queue. The card number and expiry arrive as arguments from AddCardFragment2, and
 * Cancel sends them back there unchanged. Session id, cookies, user name, PAN, BIN and the parsed
 * reply live on the shared SessionManager singleton, which this fragment reads for the request and
 * writes from the reply. The reply decides the next step: on success it moves on to
 * AddCardAccountFragment; on failure it shows an alert, logs out, or shows a dialog that leads to
 * Login.
 */
package net.sytavio.bolt.addcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Must be built through newInstance so that the inherited context is set before onCreateView,
 * since the adapters, dialogs and system services below all use it.
 */
public class AddCardSsnFragment extends SessionFragment {
	private EditText ssnField;
	private Spinner monthSpinner;
	private Spinner yearSpinner;
	private Button nextButton;
	private Button cancelButton;
	private String ssn;
	private String expMonth;
	private String expYear;
	private String cardNumber;
	private String expirationDate;
	/**
	 * The three reply fields keep the values from the last parsed return element, and they are
	 * read only inside the response handler.
	 */
	private String responseCode;
	private String errorCode;
	private String errorMessage;
	private String requestBody;
	private GregorianCalendar calendar = new GregorianCalendar();
	private static InputMethodManager inputMethodManager;
	private Intent loginIntent;
	/**
	 * The id of the field the input filter inspects; it starts at the SSN field and is rewritten
	 * on focus gain, and a value of -1 turns the filter off.
	 */
	public int focusedViewId = R.id.et_ssn;

	private SessionManager dao = null;

	/**
	 * The context is stored on the inherited field instead of being taken from the attached
	 * activity, so it is available when views and adapters are built.
	 */
	public static AddCardSsnFragment newInstance(Context context) {
		AddCardSsnFragment addCardSsnFragment = new AddCardSsnFragment();
		addCardSsnFragment.context = context;
		return addCardSsnFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_card_3a_plastic,
				container, false);
		view.setBackgroundColor(Color.WHITE);
		dao = SessionManager.getInstance();

		// Without arguments the three values stay null, so the card number field is left empty and
		// neither spinner is preselected.
		Bundle b = getArguments();
		if (b != null) {

			expMonth = b.getString("ExpMonth");
			expYear = b.getString("ExpYear");
			cardNumber = b.getString("CardNumber");

		}

		bindViews(view);
		setupListeners();
		// A view holds one focus listener, so this one replaces the one set in setupListeners.
		setupSsnInput(view);
		// Spinners are filled after setupListeners, so selecting the preset entry triggers the
		// item listeners, and those copy the shown text back into expMonth and expYear.
		populateMonthSpinner(expMonth);
		populateYearSpinner(expYear);
		
		return view;
	}

	/**
	 * Both spinners are disabled and not clickable, so the expiry can't be changed here and only
	 * the values passed in from the previous step are shown.
	 */
	private void bindViews(View view) {
		nextButton = (Button) view.findViewById(R.id.btn_next);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		monthSpinner = (Spinner) view.findViewById(R.id.sp_month);
		yearSpinner = (Spinner) view.findViewById(R.id.sp_year);
		monthSpinner.setClickable(false);
		monthSpinner.setEnabled(false);
		yearSpinner.setClickable(false);
		yearSpinner.setEnabled(false);
		EditText creditCardNumberField = (EditText) view
				.findViewById(R.id.et_card_number);
		creditCardNumberField.setText(cardNumber);
		ssnField = (EditText) view.findViewById(R.id.et_ssn);
		ssnField.requestFocus();
		
	}

	/**
	 * Position 0 holds the "Month" placeholder, so month "01" is at index 1 and "12" at index 12;
	 * getPosition matches the exact string, so a passed month such as "05" selects index 5 only if
	 * it uses two digits.
	 */
	private void populateMonthSpinner(String expMonth) {
		List<String> months = new ArrayList<String>();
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
		ArrayAdapter<String> monthSpinnerAdapter = new ArrayAdapter<String>(context,
				R.layout.item_spinner_date, months);
		monthSpinnerAdapter
		.setDropDownViewResource(R.layout.item_spinner_date);
		monthSpinner.setAdapter(monthSpinnerAdapter);
		if (expMonth != null) {
			int monthPosition = monthSpinnerAdapter.getPosition(expMonth);
			monthSpinner.setSelection(monthPosition);
		}
		monthSpinner.setClickable(false);
		monthSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists the placeholder and then twelve consecutive years starting with the calendar's current
	 * year, so for a current year Y the entries are Y through Y+11 at indices 1 to 12.
	 */
	private void populateYearSpinner(String expYear) {
		List<String> years = new ArrayList<String>();
		years.add("Year");
		int thisYear = calendar.get(Calendar.YEAR);
		for (int i = 0; i < 12; i++) {
			years.add(Integer.toString(thisYear));
			thisYear++;
		}
		ArrayAdapter<String> yearSpinnerAdapter = new ArrayAdapter<String>(context,
				R.layout.item_spinner_date, years);
		yearSpinnerAdapter.setDropDownViewResource(R.layout.item_spinner_date);
		yearSpinner.setAdapter(yearSpinnerAdapter);
		if (expYear != null) {
			int yearPosition = yearSpinnerAdapter.getPosition(expYear);
			yearSpinner.setSelection(yearPosition);
		}
		yearSpinner.setClickable(false);
		yearSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the progress dialog, then queues the request; every branch of the response handler and
	 * the error handler dismisses it.
	 */
	private void sendVerifyPlasticsRequest() {
		progressDialog.show();
		Request<String> request = new StringRequest(Request.Method.POST,
				ApiUrls.wsdlUrl, response -> {
						AppUtils.logInfo("---AddCardVerifyPlastics Response---");
						// suspendSession and resumeSession from SessionFragment enclose all
						// handling of the reply, including the navigation and logout branches.
						suspendSession();
						progressDialog.dismiss();
						// The parsed document is kept on the shared session manager, and each
						// SessionHeader element is handed to it so that it can update its session
						// data before the result is checked.
						dao.responseDocument = XmlParser
								.parseXml(response);
						NodeList sessionHeaderElementList = dao.responseDocument
								.getElementsByTagName("SessionHeader");
						for (int i = 0; i < sessionHeaderElementList.getLength(); i++) {
							Element element = (Element) sessionHeaderElementList
									.item(i);
							dao.parseSessionHeader(element);
						}
						NodeList returnList = dao.responseDocument
								.getElementsByTagName("return");
						for (int j = 0; j < returnList.getLength(); j++) {
							Element element = (Element) returnList.item(j);
							responseCode = XmlParser.getChildText(element,
									"x_response");
							errorMessage = XmlParser.getChildText(element,
									"x_error_longmessage");
							errorCode = XmlParser.getChildText(element,
									"x_error_code");
						}

						// A null or "0" response code is a failure whose handling depends on the
						// error code: 4006 shows the local dialog that leads to Login, 1000 marks
						// the session, clears the SSN and logs out, and any other code shows a
						// plain alert with the server message.
						if (responseCode == null || responseCode
								.equalsIgnoreCase("0")) {
							if ("4006"
									.equalsIgnoreCase(errorCode)) {
								if (isAdded()) {
									showAlertDialog(
											getString(R.string.dialog_title_alert),
											errorMessage, context);
								}
							} else if ("1000"
									.equalsIgnoreCase(errorCode)) {
								dao.flagged = true;
								dao.sessionState = 1;
								clearSsn();
								dao.logout(context);
							} else {
								if (isAdded()) {
									AppUtils.showAlertDialog(
											getString(R.string.dialog_title_alert),
											errorMessage, context);
								}
							}
						} else
						{
							// Any other response code counts as success, so the account step
							// replaces this fragment in the content frame.
							dao.flagged = true;
							final AddCardAccountFragment addCardAccountFragment = AddCardAccountFragment
									.newInstance(context);
							if (addCardAccountFragment != null) {
								FragmentTransaction addCardAccountTransaction = getFragmentManager()
										.beginTransaction()
										;
								addCardAccountTransaction.replace(R.id.content_frame,addCardAccountFragment);
								addCardAccountTransaction.commit();
							}
						}

						resumeSession();
				}, error -> {
						// Alerts are shown only while the fragment is attached, because getString
						// needs it; the progress dialog is dismissed in either case.
						if (error != null && isAdded()) {
							AppUtils.showAlertDialog(
									getString(R.string.internet_msg_title),
									getString(R.string.internet_message), context);
						}
						progressDialog.dismiss();
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				dao.storeCookies(response.allHeaders);
				AppUtils.logInfo("daoClass.latestCookie updated");
				return super.parseNetworkResponse(response);
			}

			@Override
			public byte[] getBody() {
				expirationDate = expYear.concat("-").concat(expMonth);
				requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
						+ "<soapenv:Header><SessionHeader><sessionId>"
						+ dao.getSessionId()
						+ "</sessionId></SessionHeader></soapenv:Header>"
						+ "<soapenv:Body><urn:AddCardVerifyPlastics soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:AddCardVerifyPlasticsInputAppId\">"
						+ BOLTApplication.getInstance().appIdXml
						+ "</appid><card xsi:type=\"urn:AddCardVerifyPlasticsInput\">"
						+ "<!--You may enter the following 6 items in any order-->"
						+ "<x_username xsi:type=\"xsd:string\">"
						+ dao.userName
						+ "</x_username>"
						+ "<x_pan xsi:type=\"xsd:string\">"
						+ dao.pan
						+ "</x_pan>"
						+ "<x_expiration_date xsi:type=\"xsd:string\">"
						+ expirationDate
						+ "</x_expiration_date>"
						+ "<x_last4ssn xsi:type=\"xsd:string\">"
						+ TextUtils.htmlEncode(ssn)
						+ "</x_last4ssn>"
						+ "<x_bin xsi:type=\"xsd:string\">"
						+ dao.bin
						+ "</x_bin>"
						+ BOLTApplication.getInstance().deviceExtendedXml
						+ "</card>"
						+ "</urn:AddCardVerifyPlastics></soapenv:Body></soapenv:Envelope>";

				try {
					AppUtils.logInfo("---AddCardVerifyPlastics Request---");
					return requestBody.getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException e) {
					return Objects.requireNonNull(e.getMessage()).getBytes();
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();
				// An empty base map is replaced with a new HashMap before it is merged, so putAll
				// always receives a usable map.
				if (headers == null || headers.equals(Collections.emptyMap())) {
					headers = new HashMap<String, String>();
				}

				Map<String, String> headers2 = new HashMap<String, String>();
				headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				headers2.put("Content-Type", "text/xml; charset=utf-8");
				headers2.put("Cookie", dao.getCookie());
				headers2.putAll(headers);
				return headers2;
			}

		};
		request.setRetryPolicy(AppUtils.getRetryPolicy());

		// Add a request to RequestQueue
		BOLTApplication.getInstance().addToRequestQueue(
				request);
	}

	public void setupSsnInput(final View view) {

		ssnField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {

					focusedViewId = view.getId();

				} else {
					inputMethodManager = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(
								ssnField.getWindowToken(), 0);

					}
				}

			}
		});

		InputFilter ssnFilter = new InputFilter() {
			// Returning null keeps the edit as typed, returning "" drops it, and any other
			// sequence replaces the inserted text.
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned destinationStringSpanned, int destinationStringStartPosition,
					int destinationEndPositionIndex) {

				if (focusedViewId != -1) {
					EditText focusedEditText = (EditText) view
							.findViewById(focusedViewId);
					String currentTextInFocusedEditText = focusedEditText
							.getText().toString();
					// Once the focused field holds four or more characters, an insertion loses its
					// last character; a single typed digit becomes empty and is dropped, while a
					// deletion has an empty source, returns null and still goes through.
					if (currentTextInFocusedEditText.length() > 3) {
						if ((source.length() > 0))
							return source.subSequence(0, source.length() - 1);
						return null;
					} else {
						// only accept digits

						if (end > start) {
							char[] acceptedDigits = new char[] { '0', '1',
									'2', '3', '4', '5', '6', '7', '8', '9' };
							// If any inserted character is not a digit, the whole insertion is
							// rejected, so pasting "12a" inserts nothing at all.
							for (int index = start; index < end; index++) {
								if (!new String(acceptedDigits).contains(String
										.valueOf(source.charAt(index)))) {
									return "";
								}
							}
						}
					}
				}
				return null;

			}
		};

		ssnField.setFilters(new InputFilter[] { ssnFilter });

	}

	public void setupListeners() {

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {

				case R.id.btn_next:
					// The text is read on each press; when the network is unavailable the field is
					// cleared without a message and no request is sent.
					ssn = ssnField.getText().toString();
					if (!AppUtils.isNetworkAvailable(context)) {
						clearSsn();
					} else {
						// Fewer than four characters only shows a prompt, so the request needs at
						// least four characters in the field.
						if (ssn.length() < 4) {
							if (isAdded()) {
								AppUtils.showAlertDialog(
										getString(R.string.dialog_title_alert),
										"Please enter last four digits of SSN",
										context);
							}
						} else {
							sendVerifyPlasticsRequest();
						}
					}
					break;
				case R.id.btn_cancel:

					// The same three arguments are passed back so that the previous screen can
					// show the card number and expiry again.
					Fragment fragment2 = AddCardFragment2.newInstance(context);
					Bundle b = new Bundle();
					b.putString("ExpMonth", expMonth);
					b.putString("ExpYear", expYear);
					b.putString("CardNumber", cardNumber);
					fragment2.setArguments(b);
					FragmentTransaction ft2 = getFragmentManager()
							.beginTransaction();
					
					ft2.replace(R.id.content_frame,fragment2);
					ft2.commit();
					break;

				}

			}

		};
		nextButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		
		  ssnField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			
		 @Override 
		 public void onFocusChange(View view, boolean hasFocus) {
		  
		  if (hasFocus) {
			  
			  focusedViewId = view.getId();
		  
		  } else { 
			  inputMethodManager = (InputMethodManager)
		  context.getSystemService
		  (Context.INPUT_METHOD_SERVICE); 
		  
		  if (inputMethodManager != null){ 
			  inputMethodManager.hideSoftInputFromWindow(
					  ssnField.getWindowToken(), 0);
		  
		  } 
		  } 
		  } 
		  });
		 

		// Since the spinners are disabled, these listeners fire only for the selection made in the
		// populate methods, and they keep the expiry fields in sync with the text shown.
		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				expMonth = monthSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				expYear = yearSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		

	}

	private void clearSsn() {
		ssnField.setText("");
	}

	/**
	 * Used only for error code 4006; unlike AppUtils.showAlertDialog, it uses its own layout,
	 * can't be cancelled, and its OK button leaves this flow for Login.
	 */
	private void showAlertDialog(final String title,
			final String description, Context context) {

		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.dialog_simple_alert,
				null);
		builder.setView(view);

		final AlertDialog alertVoucher = builder.create();

		alertVoucher.setCancelable(false);

		TextView titleTV = (TextView) view
				.findViewById(R.id.tv_title);

		titleTV.setText(title);
		TextView descTV = (TextView) view
				.findViewById(R.id.tv_description);
		descTV.setText(description);
		Button done = (Button) view.findViewById(R.id.btn_ok);

		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertVoucher.dismiss();
				
				// CLEAR_TOP together with finishing the hosting activity leaves Login as the
				// screen the user returns to, and appLaunch is set to false.
				loginIntent = new Intent(AddCardSsnFragment.this.context, Login.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("appLaunch", false);
				AddCardSsnFragment.this.context.startActivity(loginIntent);
				if (getActivity() != null) {
					getActivity().finish();
				}

			}

		});

		alertVoucher.show();

	}
	

}
