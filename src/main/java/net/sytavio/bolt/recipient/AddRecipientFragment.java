/*
 * Screen for adding a recipient by email address and optional nickname, either typed or taken from
 * a device contact. The add button checks the fields and copies them into the shared
 * SessionManager's pending values. addRecipient then posts a SOAP request built from those values
 * and parses the reply for a result flag, session header and error. The contact icon goes through
 * the READ_CONTACTS permission, the system picker and contact queries before filling the fields,
 * and asks the user to choose when a contact has several emails. Success and cancel both swap the
 * content frame back to ManageRecipientFragment.
 */
package net.sytavio.bolt.recipient;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.alerts.ContactDetails;
import net.sytavio.bolt.listeners.EmailKeyListener;
import net.sytavio.bolt.listeners.NicknameKeyListener;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.InputValidator;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddRecipientFragment extends SessionFragment {
	
	/**
	 * Shared session singleton, assigned in onCreateView; the click listener and the request
	 * callbacks all read it, so they must not run before the view is created.
	 */
	SessionManager session = null; 
	private EditText emailField;
	private EditText nicknameField;
	private Button addButton;
	private Button cancelButton;
	/**
	 * xResponse, errorMessage and errorCode hold values parsed from the latest addRecipient reply;
	 * when a tag occurs several times, only its last occurrence is kept.
	 */
	private String xResponse;
	/**
	 * Request body and escaped nickname, rebuilt each time Volley asks getBody for the body.
	 */
	private String soapBody;
	private String encodedNickname;
	private String errorMessage;
	private String errorCode;

	/**
	 * Routes both buttons by view id. The add branch stores the trimmed inputs on the session
	 * before any check, because getBody later reads them from there rather than from the fields.
	 */
	private final OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_add:
				hideKeyboard(v);
				session.pendingCode = emailField.getText().toString().trim();
				session.pendingNickname = nicknameField.getText().toString().trim();
				// With no network the fields are wiped and a connectivity alert is shown instead
				// of running the checks.
				if(!AppUtils.isNetworkAvailable(context)){
					clearFields();
					// getString and the dialogs need the fragment attached, so each alert is
					// skipped once it is detached.
					if(isAdded()) {
						AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), getContext());
					}
					return;
				}
				String email = emailField.getText().toString();
				// Checks run in order and the first failure shows its alert: an empty trimmed
				// email, then a nonzero result from validateEmail on the raw text, then a nickname
				// of one or two characters. For example, the nickname "Al" fails, while an empty
				// nickname or "Ali" passes on to addRecipient.
				if (session.pendingCode.length() < 1) {
					if(isAdded()) {
						showErrorAlert(getString(R.string.dialog_title_alert), getString(R.string.Emptymailiderror), context);
					}
				} else if (InputValidator.validateEmail(email) > 0){
					if(isAdded()) {
						showErrorAlert(getString(R.string.dialog_title_alert), getString(R.string.InValidemailerror), context);
					}
					
				}else if("".equalsIgnoreCase(session.pendingCode)) {
					if(isAdded()) {
						showErrorAlert(getString(R.string.dialog_title_alert), getString(R.string.Emptyemailerror), context);
					}
				}else if(nicknameField.getText().toString().length() > 0 && nicknameField.getText().toString().length() < 3){
					if(isAdded()) {
						showErrorAlert(getString(R.string.dialog_title_alert), getString(R.string.Nicknameerror1), context);
					}
				} else {
					addRecipient();
				}
				break;
			case R.id.btn_cancel:
				// Cancel puts the recipient list in place of this screen in the content frame, and
				// skips the swap if no fragment manager is available.
				ManageRecipientFragment newFragment = ManageRecipientFragment.newInstance(context);
				if(newFragment != null) {
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						FragmentTransaction ts = fragmentManager.beginTransaction();
						ts.replace(R.id.content_frame, newFragment);
						ts.commit();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Launches the system picker over phone-number contacts; onActivityResult recognises the reply
	 * by the same request code 11.
	 */
	private void openContactPicker() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		contactPickerIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
		startActivityForResult(contactPickerIntent, 11);
	}

	@Override
	public void onActivityResult( int reqCode, int resultCode, Intent data){
		super.onActivityResult(reqCode, resultCode, data);		
		if (resultCode == Activity.RESULT_OK&&reqCode == 11) {
			try {
				Uri returnUri;
				ContactDetails contactDetails = null;				
				returnUri = data.getData();
				contactDetails = findContactByUri(context, returnUri);
				nicknameField.setText(contactDetails.displayName);

				if (contactDetails.emails.size() > 0) {
					if (contactDetails.emails.size() == 1) {
						emailField.setText(contactDetails.emails.get(0));

					} else {
						showEmailPicker(true, contactDetails.emails, getString(R.string.email_found));
					}

				} else {
					showEmailPicker(false, contactDetails.emails, getString(R.string.email_not_found));

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the picked row to its contact lookup key, then fills a ContactDetails from the
	 * phone and email data rows that share that key. Returns null when the cursor has no row or
	 * the key is null; the cursor is closed only on the path where a first row exists.
	 */
	private ContactDetails findContactByUri(Context ctx,Uri returnUri) {
		ContentResolver contentResover = ctx.getContentResolver();
		Cursor contactCursor = contentResover
				.query(returnUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		ContactDetails details = null;
		if (contactCursor != null && contactCursor.moveToFirst()) {
			String lookupKey = contactCursor.getString(contactCursor
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			if (lookupKey != null) {
				details = new ContactDetails();
				fillPhoneDetails(lookupKey, ctx, details);
				fillEmails(lookupKey, ctx, details);
			}
			contactCursor.close();
		}
		return details;
	}

	/**
	 * Reads only the first phone data row for the contact. Name parts, number and phone type are
	 * copied only when its HAS_PHONE_NUMBER column parses above zero; otherwise details comes back
	 * untouched, so displayName can stay unset.
	 */
	private ContactDetails fillPhoneDetails(String lookupKey, Context context,ContactDetails details) {
		ContentResolver resver = context.getContentResolver();
		String where = ContactsContract.Data.LOOKUP_KEY + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[] { lookupKey, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		Cursor phonesCursor = resver.query(ContactsContract.Data.CONTENT_URI,null, where, params, null);
		if (phonesCursor != null && phonesCursor.getCount() > 0) {
			if (phonesCursor.moveToNext()) {
				int isPhoneNumber = Integer.parseInt(phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
				if (isPhoneNumber > 0) {
					String displayName = phonesCursor.getString(phonesCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String familyName = phonesCursor.getString(phonesCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					String middleName = phonesCursor.getString(phonesCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
					int phoneType = phonesCursor.getInt(phonesCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String phoneNumber = phonesCursor.getString(phonesCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					details.phone = phoneNumber;
					details.displayName = displayName;
					details.familyName = familyName;
					details.middleName = middleName;
					details.phoneType = phoneType;

				}

			}
			phonesCursor.close();
		}

		return details;
	}

	/**
	 * Appends the address from every email data row in cursor order, keeping duplicates; with no
	 * rows the list stays as it was.
	 */
	private ContactDetails fillEmails(String lookupKey, Context context,ContactDetails details) {
		ContentResolver resver = context.getContentResolver();
		String where = ContactsContract.Data.LOOKUP_KEY + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[] { lookupKey, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		Cursor emailsCursor = resver.query(ContactsContract.Data.CONTENT_URI,null, where, params, null);
		if (emailsCursor != null && emailsCursor.moveToFirst()) {
			do {
				String emailId = emailsCursor.getString(emailsCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				details.emails.add(emailId);
			} while (emailsCursor.moveToNext());
			emailsCursor.close();
		}
		return details;
	}
	/**
	 * Stores the caller's context on the fragment; dialogs, permission checks and contact queries
	 * use this field rather than the attached host.
	 */
	public static AddRecipientFragment newInstance(Context context) {
		AddRecipientFragment f = new AddRecipientFragment();
		f.context = context;
		return f;
	}

	/**
	 * When isClose is true, the email list and a cancel button are shown for choosing among
	 * several addresses; when false, both are hidden and only OK appears, for the no-email case.
	 * The dialog is not cancelable, so it closes only through these controls or a list tap, which
	 * copies that address into the email field.
	 */
	private void showEmailPicker(boolean isClose,ArrayList<String> emails,String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog_view = inflater.inflate(R.layout.dialog_simple_alert_email_selection, null);  
        alert.setView(dialog_view);
        final AlertDialog dialogue = alert.create();
        dialogue.setCancelable(false);
		TextView tv_title = (TextView) dialog_view.findViewById(R.id.tv_title);    
		tv_title.setText("Alert");
		TextView tv_description = (TextView) dialog_view.findViewById(R.id.tv_description);   
		tv_description.setText(message);
		ListView listView = (ListView) dialog_view.findViewById(R.id.listViewEmail);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
				R.layout.select_dialog_singlechoice, emails);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {				
				String selectedEmail = adapter.getItem(position);
				emailField.setText(selectedEmail);
				dialogue.dismiss();
			}
		});
		
				
		listView.setVisibility(isClose?View.VISIBLE:View.GONE);
		
		Button ok = (Button) dialog_view.findViewById(R.id.btn_ok);    
		ok.setVisibility(isClose?View.GONE:View.VISIBLE);
		ok.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialogue.dismiss();				
			}
		});
		
		Button cancel = (Button) dialog_view.findViewById(R.id.btn_cancel);   
		cancel.setVisibility(isClose?View.VISIBLE:View.GONE);
		cancel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialogue.dismiss();	
				
			}
		});
		
		dialogue.show();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The session is fetched before listeners are attached because the button handler
		// dereferences it.
		View rootView = inflater.inflate(R.layout.fragment_add_recipient, container, false);
		session = SessionManager.getInstance();
		bindViews(rootView);
		setListeners();
		return rootView;
	}

	private void bindViews(View v) {
		emailField = (EditText) v.findViewById(R.id.et_new_recipient_email);
		nicknameField = (EditText) v.findViewById(R.id.et_new_recipient_nickname);
		cancelButton = (Button) v.findViewById(R.id.btn_cancel);
		addButton = (Button) v.findViewById(R.id.btn_add);  
		ImageView imageViewContact = (ImageView) v.findViewById(R.id.imageViewContact);

		// The contact icon clears the email field, then either asks for READ_CONTACTS with request
		// code 22 or, if that is already granted, opens the picker directly.
		imageViewContact.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				emailField.setText("");
				if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},22);
				}else{
					openContactPicker();	
				}
			}
		});    
	}
	private void clearFields() {
		emailField.setText("");
		nicknameField.setText("");
	}	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Rechecks the current permission state instead of reading grantResults; code 22 matches
		// the request made from the contact icon.
		if(requestCode == 22) {
			if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
				openContactPicker();
			}else{
				Toast.makeText(context, "Permission is not granted, You are not able select contact information with this permission.", Toast.LENGTH_SHORT).show();
			}
		}

	}
	/** Sets the key listeners and the button click listeners. */
	private void setListeners() {		
		emailField.setKeyListener(new EmailKeyListener());	
		nicknameField.setKeyListener(new NicknameKeyListener());
		addButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);

	}

	/** Sends the addRecipient SOAP request. */
	private void addRecipient() {
		// The progress dialog is dismissed in both the success and the error listener. The success
		// path calls suspendSession first and resumeSession last, around the parsing and alerts.
		progressDialog.show();
		// method 1 = POST
		Request<String> request = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
				response -> {
						AppUtils.logInfo("--addRecipient--response--"+ response);
						suspendSession();
						progressDialog.dismiss();
						session.responseDocument = XmlParser.parseXml(response);
						NodeList nodes = session.responseDocument.getElementsByTagName("return");
						for (int i = 0; i < nodes.getLength(); i++) {
							Element element = (Element) nodes.item(i);
							xResponse = XmlParser.getChildText( element, "x_response");
						}
						NodeList sessionHeader = session.responseDocument.getElementsByTagName("SessionHeader");
						for (int i = 0; i < sessionHeader.getLength(); i++) {
							Element e_sessionHeader = (Element) sessionHeader.item(i);
							session.parseSessionHeader(e_sessionHeader);
						}
						NodeList erroMessage = session.responseDocument.getElementsByTagName("x_error");
						for (int i = 0; i < erroMessage.getLength(); i++) {
							Element e_erroMessage = (Element) erroMessage.item(i);								
							errorMessage = XmlParser.getChildText(e_erroMessage, "x_error_longmessage");
							errorCode = XmlParser.getChildText(e_erroMessage,"x_error_code");
						}
						// An x_response of "0" means the add failed. Error code 1000 flags the
						// session, sets state 1 and logs out; any other code shows the server's
						// long message. Any other x_response counts as success, and its alert
						// leads back to the recipient list. With no x_response, no alert is shown.
						if (xResponse != null) {
							if (xResponse.equalsIgnoreCase("0")) {
								if (errorCode.equalsIgnoreCase("1000")) {
									session.flagged = true;
									session.sessionState = 1;
									session.logout(context);								
								} else {
									if(isAdded()) {
										showErrorAlert("Error", errorMessage, context);
									}							
								}

							} else {
								if(isAdded()) {
									showSimpleAlert("Add Recipient", context.getString(R.string.Recipient_successfully_added),context);						
								}
							}

						}
						resumeSession();
				}, error -> {
						// A failed call shows the connectivity alert only while the fragment is
						// attached; the progress dialog is dismissed in every case.
						if(error != null){				
							if(isAdded()) {
								AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
							}
						}
						progressDialog.dismiss();
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
				return super.parseNetworkResponse(response);
			}
			@Override
			public byte[] getBody() {
				encodedNickname = session.escapeXml(session.pendingNickname);
				soapBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header><SessionHeader><sessionId>"
						+ session.getSessionId()
						+ "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:addRecipient soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><urn:addRecipient xsi:type=\"urn:addRecipient\"><!--Use Application Id-->"
						+ BOLTApplication.getInstance().appIdXml
						+ "<recipient xsi:type=\"urn:Recipient\"><emailId xsi:type=\"xsd:string\">"
						+ TextUtils.htmlEncode(session.pendingCode)
						+ "</emailId><nickName xsi:type=\"xsd:string\">"
						+ encodedNickname
						+ "</nickName><!--Optional:--><activeCode xsi:type=\"xsd:short\"></activeCode><userName xsi:type=\"xsd:string\">"
						+ session.userName
						+ "</userName></recipient>"
						+ BOLTApplication.getInstance().deviceXml
						+ "</urn:addRecipient></urn:addRecipient></soapenv:Body></soapenv:Envelope>";
				try {
					AppUtils.logInfo("--addRecipient--request--"+ soapBody);
					// Volley's getParamsEncoding is UTF-8 unless overridden, which matches the
					// charset declared in getHeaders.
					return soapBody.getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException uee) {
					return Objects.requireNonNull(uee.getMessage()).getBytes();
				}
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Starts from the base request headers, using a fresh map when those are null or
				// empty, then adds SOAPAction, content type and session cookie. putAll runs last,
				// so a base header with the same name replaces the one set here.
				Map<String, String> headersSys = super.getHeaders();
				Map<String, String> headers = new HashMap<>();
				if (headersSys == null || headersSys.equals(Collections.EMPTY_MAP)) {
					headersSys = new HashMap<>();
				}
				headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
				headers.put("Content-Type", "text/xml; charset=utf-8");
				headers.put("Cookie", session.getCookie());
				headers.putAll(headersSys);
				return headers;
			}
		};
		// Uses the app's shared retry policy and request queue.
		request.setRetryPolicy(AppUtils.getRetryPolicy());
		BOLTApplication.getInstance().addToRequestQueue(request);
	}	
	/**
	 * Success dialog. Its only button swaps the content frame to ManageRecipientFragment, built
	 * from this fragment's context field rather than the parameter, and then closes.
	 */
	public void showSimpleAlert(String title,String message,Context  context){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog_view = inflater.inflate(R.layout.dialog_simple_alert, null);  
		alert.setView(dialog_view);
		final AlertDialog dialogue = alert.create();
		dialogue.setCancelable(false);
		TextView tv_title = (TextView) dialog_view.findViewById(R.id.tv_title);    
		tv_title.setText(title);
		TextView tv_description = (TextView) dialog_view.findViewById(R.id.tv_description);   
		tv_description.setText(message);
		Button ok = (Button) dialog_view.findViewById(R.id.btn_ok);    
		ok.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				ManageRecipientFragment newFragment = ManageRecipientFragment.newInstance(AddRecipientFragment.this.context);
				if(newFragment != null) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction ts = fragmentManager.beginTransaction();
					ts.replace(R.id.content_frame, newFragment);
					ts.commit();
				}
				dialogue.dismiss();
			}
		});
		dialogue.show();

	}
	/**
	 * Non-cancelable alert whose OK button moves focus back to the field the message is about,
	 * found by comparing the message text with the email and nickname error strings. A message
	 * that matches none of them only closes the dialog.
	 */
	public void showErrorAlert(String title,final String message,Context context){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog_view = inflater.inflate(R.layout.dialog_simple_alert, null);  
		alert.setView(dialog_view);
		final AlertDialog dialogue = alert.create();
		dialogue.setCancelable(false);
		TextView tv_title = (TextView) dialog_view.findViewById(R.id.tv_title);    
		tv_title.setText(title);
		TextView tv_description = (TextView) dialog_view.findViewById(R.id.tv_description);   
		tv_description.setText(message);
		Button ok = (Button) dialog_view.findViewById(R.id.btn_ok);    
		ok.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				EditText editText;
				if(message.equalsIgnoreCase(getString(R.string.Emptymailiderror))||
					message.equalsIgnoreCase(getString(R.string.InValidemailerror))||
					message.equalsIgnoreCase(getString(R.string.Emptyemailerror))){
					editText = emailField;
					editText.requestFocus(KeyEvent.KEYCODE_ENTER);
				}else if(message.equalsIgnoreCase(getString(R.string.Nicknameerror1))){
					editText = nicknameField;
					editText.requestFocus(KeyEvent.KEYCODE_ENTER);
				}else if(message.equalsIgnoreCase(getString(R.string.Emptymailiderror1))){
					editText = emailField;
					editText.requestFocus(KeyEvent.KEYCODE_ENTER);

				}				
				dialogue.dismiss();
			}
		});
		dialogue.show();
	}
}
