/*
 * Lets a signed-in user add, edit or remove a bank (ACH) account, or check one during setup, by
 * typing a routing number and an account number twice and choosing type and use with radio
 * buttons. onCreate reads the arguments into isEditMode, comesFromMenu and the current account
 * values. onCreateView binds the views and wires onClick, which checks the four entries with
 * validateFields and then sends one of three SOAP requests through the shared Volley queue; the
 * removal dialog sends a fourth. Each request stores cookies in parseNetworkResponse, builds its
 * envelope in getBody and sets SOAP headers in getHeaders. Each reply handler refreshes
 * SessionManager, logs out on error code 1000, and otherwise shows a dialog or moves to another
 * screen. Update and delete successes chain into loadAccounts, and onDestroy cancels every queued
 * request.
 */
package net.sytavio.bolt.ach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.addcard.AddCardAccountFragment;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.userregistration.UserRegister3;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddUpdateAchAccountFragment extends SessionFragment implements ActionMode.Callback, View.OnClickListener {
  /**
   * Text of the checked radio buttons, kept current by the listeners set in onCreateView. Add,
   * update and verify receive this displayed text as the account type and use, not an enum name.
   */
  private String selectedAccountType, selectedAccountUse;
  private String errorMessage;
  /**
   * Loaded in onCreateView before bindViews, which may put it in the hidden top heading. It is
   * also the title of every validation alert.
   */
  private String appName;
  /**
   * Set from the arguments in onCreate(). When false, the screen adds or verifies instead of updating.
   */
  private boolean isEditMode = false;
  private EditText routingNoField, reRoutingNoField, accountNoField, reAccountNoField;
  private TextView deleteAccountText, headerText, whatRtnText, errorHeadText;
  /**
   * The account as passed in the arguments, read only in edit mode. The form edits copies in the
   * text fields, so accountNumber and routingNumber keep their opening values: they name the old
   * account in the update request and the account that gets removed.
   */
  private String accountName, accountNumber, accountType, accountUse, routingNumber;
  private RadioGroup accountTypeGroup, accountUseGroup;
  private Button nextButton, cancelButton;
  private SessionManager session;
  /**
   * Raw value of the isComesFromNavigationMenu argument. "3" selects verification and the setup
   * heading. "0", "1" and "4" choose how leaveScreen exits, and any other value sends leaveScreen
   * to Login.
   */
  private String comesFromMenu;
  /**
   * These reply fields are overwritten by every return element a handler reads, so after a reply
   * with several elements they hold the last element's values.
   */
  private String responseCode;
  private String shortErrorMessage;
  private String errorCode;
  /**
   * Counts 4041 replies from addAchAccount, updateAchAccount and verifyAchAccount together for the
   * life of this fragment instance. The shown code only increments it, so once it is past 6 every
   * further 4041 reply shows the limit dialog.
   */
  private int retryCount = 1;
  /**
   * Context for dialogs, intents and new fragments. newInstance sets it, onCreateView fills it
   * from getActivity() when it is null, and onDestroy clears it.
   */
  private Context cntxt;
  /**
   * Every request this fragment queues is added here so that onDestroy can cancel it. Entries are
   * not removed when their reply arrives.
   */
  private final List<Request<?>> pendingRequests = new ArrayList<>();

  /**
   * Fetches the user's cards and ACH accounts so that SessionManager holds the current list after
   * an update or a delete, then shows the message passed as title through showSimpleAlert. The OK
   * button of that dialog returns to CardAccountsFragment. It is called only from the success
   * branches of updateAchAccount and deleteAchAccount.
   */
  private void loadAccounts(final String title, final Context context) {
    // progressDialog is inherited and may be null. It is shown here and dismissed in whichever
    // callback runs.
    if (null != progressDialog) {
      progressDialog.show();
    }
    // Every request in this class posts to the same endpoint; the element inside the SOAP body
    // selects the operation.
    Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
        // The inherited suspendSession and resumeSession bracket the whole handling of the reply,
        // including any dialog or logout it starts.
        suspendSession();
        AppUtils.logInfo("getUserCardsAndACHAccounts response - AddUpdateAchAccFrag");
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {

          // The parsed document is stored on the shared SessionManager and replaces whatever reply
          // was stored there before. A null result gets the same connection alert as a null reply.
          session.responseDocument = XmlParser.parseXml(response);

          if (session.responseDocument != null) {
            // Each SessionHeader in the reply goes to parseSessionHeader before the result is
            // read, so session data is refreshed even when the call failed.
            NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
              Element e = (Element) nl.item(i);
              session.parseSessionHeader(e);
            }

            // An x_response of "0" means failure and "1" means success; any other value does
            // nothing here. Among failures, error code 1000 flags the session, sets sessionState
            // to 1 and logs out instead of showing the server's message.
            NodeList nodes = session.responseDocument.getElementsByTagName("return");
            for (int i = 0; i < nodes.getLength(); i++) {
              Element e = (Element) nodes.item(i);
              responseCode = XmlParser.getChildText(e, "x_response");
              errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
              errorCode = XmlParser.getChildText(e, "x_error_code");
              if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                  session.flagged = true;
                  session.sessionState = 1;
                  session.logout(context);
                } else {
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                }
              } else if (responseCode.equalsIgnoreCase("1")) {
                // On success the x_details elements go to parseDetails with false, which refreshes
                // the session's account data before the confirmation appears.
                NodeList nodeListDetails1 = session.responseDocument.getElementsByTagName("x_details");
                if (nodeListDetails1 != null) {
                  session.parseDetails(nodeListDetails1, false);
                }
                // The string passed in as title becomes the dialog's description; the dialog title
                // is the fixed alert string.
                showSimpleAlert(getString(R.string.dialog_title_alert), title, context);
              }
            }
          } else {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
          }
        } else {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
        }
        resumeSession();
    }, error -> {
        // The error callback does not call suspendSession or resumeSession. It shows the
        // connection alert and dismisses the progress dialog.
        if (error != null) {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
        }
        progressDialog.dismiss();
    }) {
      // Hands response.allHeaders to session.storeCookies before the normal parse. getHeaders() sends
      // session.getCookie() back as the Cookie header on the next request.
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response) {
        session.storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
      }

      @Override
      public byte[] getBody() {
        // Volley calls getBody when it sends the request, so the session id and username are read
        // at that moment, not when the request object is created. appIdXml and deviceExtendedXml
        // are inserted as raw element content.
        final String requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
            "<soapenv:Header>" +
            "<SessionHeader>" +
            "<sessionId>" + session.getSessionId() + "</sessionId>" +
            "</SessionHeader>" +
            "</soapenv:Header>" +
            "   <soapenv:Body>\n" +
            "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" +
            BOLTApplication.getInstance().appIdXml +
            "         </appid>\n" +
            "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
            "            <!--You may enter the following 2 items in any order-->\n" +
            "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" +
            BOLTApplication.getInstance().deviceExtendedXml + "         </achaccountdetails>\n" +
            "      </urn:GetUserCardsAndACHAccounts>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

        try {
          AppUtils.logInfo("getUserCardsAndACHAccounts - request =");
          // getParamsEncoding() is not overridden, so it gives Volley's default UTF-8, which
          // matches the charset declared in the Content-Type header.
          return requestBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
          return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base getHeaders returns an empty map. It is merged last, so any key it did
        // carry would replace the SOAP headers set here.
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap())) {
          params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        // SOAPAction carries the same value as the request URL; the operation is named inside the
        // body.
        headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        headers.put("Content-Type", "text/xml; charset=utf-8");
        // Cookie sends back what storeCookies captured from earlier replies, which keeps the
        // server session tied to this client.
        headers.put("Cookie", session.getCookie());
        headers.putAll(params);
        return headers;
      }
    };

    // All five requests here take their retry policy from AppUtils. The request goes into
    // pendingRequests before it is queued, so onDestroy can reach it even if no reply has arrived
    // yet.
    stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
    pendingRequests.add(stringRequest);
    BOLTApplication.getInstance().addToRequestQueue(stringRequest);
  }

  /**
   * The context is kept in cntxt until onDestroy() clears it.
   */
  public static AddUpdateAchAccountFragment newInstance(Context context) {
    AddUpdateAchAccountFragment fragment = new AddUpdateAchAccountFragment();
    fragment.cntxt = context;
    return fragment;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A cancelled Volley request never delivers its reply, so no handler touches views, getString
    // or cntxt after the fragment is gone.
    for (Request<?> request : pendingRequests) {
      request.cancel();
    }
    pendingRequests.clear();
    if (null != cntxt) {
      cntxt = null;
    }
  }

  /**
   * Asks for confirmation before deleteAchAccount. cardType receives the account name and
   * cardNumber the account number, both from the arguments. The routing number for the delete is
   * read from the routingNumber field, not passed in.
   */
  private void showRemoveCardDialog(final Context context, final String cardType, final String cardNumber) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) {
      return;
    }

    final View view = inflater.inflate(R.layout.dialog_remove_card, null);
    builder.setView(view);

    final AlertDialog customDialog = builder.create();
    customDialog.setCancelable(false);
    TextView tvTitle = view.findViewById(R.id.tv_remove_card);

    String displayAcNo;
    // Only the last four characters are shown: "000123456" gives "x3456" in the prompt, while a
    // number of four or fewer characters is shown whole.
    if (cardNumber.length() > 4) {
      displayAcNo = cardNumber.substring(cardNumber.length() - 4);
    } else {
      displayAcNo = cardNumber;
    }

    tvTitle.setText(String.format("Are you sure you want to remove %s account ending with x%s.", cardType, displayAcNo));
    // The view with id btn_cancel only closes the dialog; the view with id btn_confirm goes on to
    // remove the account.
    final Button okButton = view.findViewById(R.id.btn_cancel);
    Button closeButton = view.findViewById(R.id.btn_confirm);
    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        customDialog.dismiss();
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The network check runs before dismissing. When offline, nothing is sent, and the alert
        // appears only if isAdded() is true.
        boolean internetConnected = AppUtils.isNetworkAvailable(context);
        customDialog.dismiss();

        if (!internetConnected) {
          if (isAdded()) {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
          }
        } else {
          deleteAchAccount(routingNumber, cardNumber);
        }
      }
    });

    // The close image is a third way out that sends nothing. Back does not close the dialog,
    // because it is not cancelable.
    ImageButton closeImg = view.findViewById(R.id.img_close);
    closeImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        customDialog.dismiss();
      }
    });

    customDialog.show();
  }

  /**
   * Success dialog shown by loadAccounts. It is not cancelable, so OK, which always leads to the
   * account list, is its only way out.
   */
  private void showSimpleAlert(final String title, final String description, final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) {
      return;
    }

    final View view = inflater.inflate(R.layout.dialog_simple_alert, null);
    builder.setView(view);
    final AlertDialog customDialog = builder.create();
    customDialog.setCancelable(false);

    TextView tvTitle = view.findViewById(R.id.tv_title);
    tvTitle.setText(title);

    TextView tvDescription = view.findViewById(R.id.tv_description);
    tvDescription.setText(description);

    Button okButton = view.findViewById(R.id.btn_ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        customDialog.dismiss();
        // Popping inclusively up to the root_fragment entry removes that entry and everything
        // stacked above it. The account list then replaces content_frame as a new back stack
        // entry.
        Fragment fragment = CardAccountsFragment.newInstance(cntxt);
        FragmentManager manager = getFragmentManager();
        manager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
      }
    });
    customDialog.show();
  }

  /**
   * Adds the account for a signed-in user when the screen is not editing and comesFromMenu is not
   * "3". On success it opens AddCardAccountFragment; on error 4041 the reply counts toward the
   * shared attempt limit.
   */
  private void addAchAccount(final String accountType, final String accountUse, final String routingNumber, final String accountNumber) {
    if (null != progressDialog) {
      progressDialog.show();
    }
    // Volley delivers both callbacks on the main thread, so the handlers can show dialogs and run
    // fragment transactions directly.
    Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
        suspendSession();
        AppUtils.logInfo("AddAccountForAch response -");
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {

          // The reply is handled as in loadAccounts up to the result check; only the error codes
          // and the success step differ.
          session.responseDocument = XmlParser.parseXml(response);
          if (session.responseDocument != null) {
            NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
              Element e = (Element) nl.item(i);
              session.parseSessionHeader(e);
            }

            NodeList nodes = session.responseDocument.getElementsByTagName("return");

            for (int i = 0; i < nodes.getLength(); i++) {
              Element e = (Element) nodes.item(i);
              responseCode = XmlParser.getChildText(e, "x_response");
              errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
              errorCode = XmlParser.getChildText(e, "x_error_code");
              if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                  session.flagged = true;
                  session.sessionState = 1;
                  session.logout(cntxt);
                } else if (errorCode.equalsIgnoreCase("4041")){
                  // Replies one to six show the server's message. The seventh and later show
                  // rtn_too_many_attempt through this class's showAlertDialog, whose OK button
                  // leads into leaveScreen. retryCount rises after the dialog is chosen.
                  if (retryCount > 6){
                    showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.rtn_too_many_attempt), cntxt);
                  }else{
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                  }
                  retryCount++;
                } else {
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                }
              } else if (responseCode.equalsIgnoreCase("1")) {

                resumeSession();
                // The next screen gets isComesFromNavigationMenu copied unchanged, plus
                // isComesFromACHAccount set to true to show it was reached from this step.
                Fragment fragment = AddCardAccountFragment.newInstance(cntxt);
                Bundle args = new Bundle();
                args.putString("isComesFromNavigationMenu", comesFromMenu);
                args.putBoolean("isComesFromACHAccount", true);
                fragment.setArguments(args);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The replace is added to the back stack under AddCardAccountFragment's class
                // name, so popping that entry brings this form back.
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
              }
            }
          } else {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
          }
        } else {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        resumeSession();
    }, error -> {
        if (error != null) {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        progressDialog.dismiss();
    }) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Runs on Volley's network thread before the reply is delivered, so cookies are stored
        // before the main-thread handler reads the session.
        session.storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
      }

      @Override
      public byte[] getBody() {
        final String requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
            "<soapenv:Header>" +
            "<SessionHeader>" +
            "<sessionId>" + session.getSessionId() + "</sessionId>" +
            "</SessionHeader>" +
            "</soapenv:Header>" +
            "   <soapenv:Body>\n" +
            "      <urn:AddACHAccount soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <appid xsi:type=\"urn:AddACHAccountInputAppId\">\n" +
            BOLTApplication.getInstance().appIdXml +
            "         </appid>\n" +
            "         <achaccountdetails xsi:type=\"urn:AddACHAccountInput\">\n" +
            "            <!--You may enter the following 3 items in any order-->\n" +
            "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" +
            BOLTApplication.getInstance().deviceExtendedXml +
            "            <achAccount xsi:type=\"urn:ACHAccount\">\n" +
            "               <!--Optional:-->\n" +
            "            <x_account_type xsi:type=\"xsd:string\">" + accountType + "</x_account_type>\n" +
            "            <x_account_use xsi:type=\"xsd:string\">" + accountUse + "</x_account_use>\n" +
            "            <x_routing_number xsi:type=\"xsd:string\">" + routingNumber + "</x_routing_number>\n" +
            "            <x_account_number xsi:type=\"xsd:string\">" + accountNumber + "</x_account_number>\n" +
            "            </achAccount>\n" +
            "         </achaccountdetails>\n" +
            "      </urn:AddACHAccount>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

        try {
          AppUtils.logInfo("AddAAccountForAch - request =");
          return requestBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
          return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap())) {
          params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        headers.put("Content-Type", "text/xml; charset=utf-8");
        headers.put("Cookie", session.getCookie());
        headers.putAll(params);
        return headers;
      }
    };
    stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
    pendingRequests.add(stringRequest);
    BOLTApplication.getInstance().addToRequestQueue(stringRequest);
  }

  /**
   * Opened from the routing-number help link. It sends nothing, is not cancelable, and only the
   * close image dismisses it.
   */
  private void showRtnHintDialog(final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) {
      return;
    }

    final View view = inflater.inflate(R.layout.dialog_rtn_hint_alert, null);

    builder.setView(view);
    final AlertDialog customDialog = builder.create();
    customDialog.setCancelable(false);

    TextView tvTitle = view.findViewById(R.id.tv_title);
    tvTitle.setText("");
    TextView tvDescription = view.findViewById(R.id.tv_description);
    tvDescription.setText("");

    ImageButton closeImg = view.findViewById(R.id.img_close);
    closeImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        customDialog.dismiss();
      }
    });

    customDialog.show();
  }

  /**
   * Must run after onCreate, because the remove link's visibility reads isEditMode and the heading
   * reads comesFromMenu. It must also run after appName is loaded in onCreateView.
   */
  private void bindViews(View view) {
    accountTypeGroup = (RadioGroup) view.findViewById(R.id.radio_grp_account_type);
    accountUseGroup = (RadioGroup) view.findViewById(R.id.radio_grp_account_use);
    errorHeadText =  view.findViewById(R.id.textViewErrorTopHead);
    headerText = view.findViewById(R.id.tv_user_register_4);
    whatRtnText = view.findViewById(R.id.textViewWhatRTN);
    routingNoField = view.findViewById(R.id.et_routing_no);
    reRoutingNoField = view.findViewById(R.id.et_re_routing_no);
    accountNoField = view.findViewById(R.id.et_account_no);
    reAccountNoField = view.findViewById(R.id.et_re_account_no);
    nextButton = view.findViewById(R.id.btn_next);
    deleteAccountText = view.findViewById(R.id.tv_delete_account);
    // The remove link applies only to an existing account, so it is hidden unless the screen is
    // editing.
    deleteAccountText.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    cancelButton = view.findViewById(R.id.btn_cancel);

    deleteAccountText.setText(underline(getString(R.string.remove_account)));
    whatRtnText.setText(underline(getString(R.string.where_do_i_found_this_info)));

    // With comesFromMenu "3" the top heading shows setup_ach_1 and is visible. Any other non-null
    // value sets appName but hides the view, and null leaves the view as the layout defines it.
    if (comesFromMenu != null) {
      errorHeadText.setText(comesFromMenu.equalsIgnoreCase("3") ? getString(R.string.setup_ach_1) : appName);
      errorHeadText.setVisibility(comesFromMenu.equalsIgnoreCase("3") ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Replaces the account the fragment was opened with by the entered values. Success calls
   * loadAccounts with account_updated_success. Error 2000 prefers the short server message, and
   * error 4041 shares retryCount with add and verify.
   */
  private void updateAchAccount(final String accountType, final String accountUse, final String routingNumber, final String accountNumber) {
    if (null != progressDialog) {
      progressDialog.show();
    }
    Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
        suspendSession();
        AppUtils.logInfo("updateAccountForAch response -");
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {

          session.responseDocument = XmlParser.parseXml(response);

          if (session.responseDocument != null) {
            NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
              Element e = (Element) nl.item(i);
              session.parseSessionHeader(e);
            }

            NodeList nodes = session.responseDocument.getElementsByTagName("return");

            for (int i = 0; i < nodes.getLength(); i++) {
              Element e = (Element) nodes.item(i);
              responseCode = XmlParser.getChildText(e, "x_response");
              errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
              // Only the update reply reads the short message, and only the 2000 case below uses
              // it.
              shortErrorMessage = XmlParser.getChildText(e, "x_error_shortmessage");
              errorCode = XmlParser.getChildText(e, "x_error_code");
              if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                  session.flagged = true;
                  session.sessionState = 1;
                  session.logout(cntxt);
                } else if (errorCode.equalsIgnoreCase("2000")){
                  // An empty short message falls back to the long one.
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                      (!shortErrorMessage.isEmpty()) ? shortErrorMessage : errorMessage, cntxt);
                } else if (errorCode.equalsIgnoreCase("4041")){
                    // Same limit as in addAchAccount: all three senders increment this one
                    // retryCount field.
                    if (retryCount > 6){
                      showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.rtn_too_many_attempt), cntxt);
                    }else{
                      AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                    }
                    retryCount++;
                }else {
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                }
              } else if (responseCode.equalsIgnoreCase("1")) {

                // A second request refreshes the account list, and the success dialog comes from
                // loadAccounts once that request replies.
                loadAccounts(getString(R.string.account_updated_success), cntxt);

              }
            }
          } else {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
          }
        } else {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        resumeSession();
    }, error -> {
        if (error != null) {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        progressDialog.dismiss();
    }) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response) {
        session.storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
      }

      // Inside this anonymous request, the unqualified accountType, accountUse, routingNumber and
      // accountNumber resolve to the method's parameters, which shadow the fields of the same
      // names. The old values are reached through AddUpdateAchAccountFragment.this. For example,
      // if the screen was opened with 111111111 and the user entered 222222222, the body sends
      // 111111111 as the old routing number and 222222222 as the new one.
      @Override
      public byte[] getBody() {
        // the old values are the ones the fragment was opened with
        final String requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
            "<soapenv:Header>" +
            "<SessionHeader>" +
            "<sessionId>" + session.getSessionId() + "</sessionId>" +
            "</SessionHeader>" +
            "</soapenv:Header>" +
            "   <soapenv:Body>\n" +
            "      <urn:UpdateACHAccount soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <appid xsi:type=\"urn:UpdateACHAccountInputAppId\">\n" +
            BOLTApplication.getInstance().appIdXml +
            "         </appid>\n" +
            "         <achaccountdetails xsi:type=\"urn:UpdateACHAccountInput\">\n" +
            "            <!--You may enter the following 5 items in any order-->\n" +
            "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" +
            BOLTApplication.getInstance().deviceExtendedXml +
            "            <x_old_ach_account xsi:type=\"xsd:string\">" + AddUpdateAchAccountFragment.this.accountNumber + "</x_old_ach_account>\n" +
            "            <x_old_routing_number xsi:type=\"xsd:string\">" + AddUpdateAchAccountFragment.this.routingNumber + "</x_old_routing_number>\n" +
            "            <achAccount xsi:type=\"urn:ACHAccount\">\n" +
            "<x_account_type xsi:type=\"xsd:string\">" + accountType + "</x_account_type>\n" +
            "<x_account_use xsi:type=\"xsd:string\">" + accountUse + "</x_account_use>\n" +
            "<x_routing_number xsi:type=\"xsd:string\">" + routingNumber + "</x_routing_number>\n" +
            "<x_account_number xsi:type=\"xsd:string\">" + accountNumber + "</x_account_number>\n" +
            "            </achAccount>\n" +
            "         </achaccountdetails>\n" +
            "      </urn:UpdateACHAccount>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

        try {
          AppUtils.logInfo("updateAccountForAch - request =");
          return requestBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
          return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap())) {
          params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        headers.put("Content-Type", "text/xml; charset=utf-8");
        headers.put("Cookie", session.getCookie());
        headers.putAll(params);
        return headers;
      }
    };
    stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
    pendingRequests.add(stringRequest);
    BOLTApplication.getInstance().addToRequestQueue(stringRequest);
  }

  /**
   * Edit mode only. accountType and accountUse must be non-null, and both come from the arguments
   * read in onCreate(). Matching against the enum names ignores case. Any type other than Savings selects
   * Checking, and any use other than Business selects Personal. Entry and re-entry fields are both
   * prefilled, so unchanged values pass validateFields.
   */
  private void populateFields(View view) {
    RadioButton radioButton;
    // One radioButton variable serves both groups. Each group gets a single setChecked(true), and
    // RadioGroup unchecks the other button in that group.
    if (accountType.equalsIgnoreCase(String.valueOf(AppConfig.AccountKind.Savings))){
      radioButton = view.findViewById(R.id.rdoSavings);
    }else {
      radioButton = view.findViewById(R.id.rdoChecking);
    }
    radioButton.setChecked(true);
    if(accountUse.equalsIgnoreCase(String.valueOf(AppConfig.AccountCategory.Business))){
      radioButton = view.findViewById(R.id.rdoBusiness);
    }else {
      radioButton = view.findViewById(R.id.rdoPersonal);
    }
    radioButton.setChecked(true);

    accountNoField.setText(accountNumber);
    reAccountNoField.setText(accountNumber);
    routingNoField.setText(routingNumber);
    reRoutingNoField.setText(routingNumber);
  }

  /**
   * Removes the account named by the routing and account numbers the fragment was opened with, as
   * passed by showRemoveCardDialog. On success it shortens the number for the message and hands
   * the message to loadAccounts.
   */
  private void deleteAchAccount(final String routingNumber, final String accountNumber) {
    if (null != progressDialog) {
      progressDialog.show();
    }
    Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
        suspendSession();
        AppUtils.logInfo("deleteUserACHAccounts response -");
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {

          session.responseDocument = XmlParser.parseXml(response);

          if (session.responseDocument != null) {
            NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
              Element e = (Element) nl.item(i);
              session.parseSessionHeader(e);
            }

            NodeList nodes = session.responseDocument.getElementsByTagName("return");

            for (int i = 0; i < nodes.getLength(); i++) {
              Element e = (Element) nodes.item(i);
              responseCode = XmlParser.getChildText(e, "x_response");
              errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
              errorCode = XmlParser.getChildText(e, "x_error_code");
              if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                  session.flagged = true;
                  session.sessionState = 1;
                  session.logout(cntxt);
                } else {
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                }
              } else if (responseCode.equalsIgnoreCase("1")) {
                String displayAcNo;
                // For example, "123456789" gives "6789", which is appended on a new line after
                // dialog_message_remove_ach_account. If shortening throws, the error is logged and
                // the full value is used.
                try {
                  if (accountNumber.length() > 4) {
                    displayAcNo = accountNumber.substring(accountNumber.length() - 4);
                  } else {
                    displayAcNo = accountNumber;
                  }
                } catch (Exception e1) {
                  AppUtils.logError(e1.toString());
                  displayAcNo = accountNumber;
                }
                loadAccounts(getString(R.string.dialog_message_remove_ach_account) + "\n" + displayAcNo, cntxt);
              }
            }
          } else {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
          }
        } else {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        resumeSession();
    }, error -> {
        if (error != null) {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        progressDialog.dismiss();
    }) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response) {
        session.storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
      }

      @Override
      public byte[] getBody() {
        final String requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
            "<soapenv:Header>" +
            "<SessionHeader>" +
            "<sessionId>" + session.getSessionId() + "</sessionId>" +
            "</SessionHeader>" +
            "</soapenv:Header>" +
            "   <soapenv:Body>\n" +
            "      <urn:DeleteACHAccount soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <appid xsi:type=\"urn:DeleteACHAccountInputAppId\">\n" +
            BOLTApplication.getInstance().appIdXml +
            "         </appid>\n" +
            "         <achaccountdetails xsi:type=\"urn:DeleteACHAccountInput\">\n" +
            "            <!--You may enter the following 4 items in any order-->\n" +
            "            <!--Optional:-->\n" +
            "            <x_username xsi:type=\"xsd:string\">" + session.userName + "</x_username>\n" +
            BOLTApplication.getInstance().deviceExtendedXml +
            "            <x_routing_number xsi:type=\"xsd:string\">" + routingNumber + "</x_routing_number>\n" +
            "            <x_account_number xsi:type=\"xsd:string\">" + accountNumber + "</x_account_number>\n" +
            "         </achaccountdetails>\n" +
            "      </urn:DeleteACHAccount>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

        try {
          AppUtils.logInfo("deleteUserACHAccounts - request =");
          return requestBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
          return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap())) {
          params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        headers.put("Content-Type", "text/xml; charset=utf-8");
        headers.put("Cookie", session.getCookie());
        headers.putAll(params);
        return headers;
      }
    };
    stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
    pendingRequests.add(stringRequest);
    BOLTApplication.getInstance().addToRequestQueue(stringRequest);
  }

  /**
   * Used during setup, when comesFromMenu is "3" and the screen is not editing, to check the
   * routing and account numbers. Its envelope has an empty SOAP header, so no session id is sent,
   * and it carries the app version instead of a username.
   */
  private void verifyAchAccount(final String accountType, final String accountUse, final String routingNumber, final String accountNumber) {
    if (null != progressDialog) {
      progressDialog.show();
    }
    Request<String> stringRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl, response -> {
        suspendSession();
        AppUtils.logInfo("AddAchAccountVerify response -");
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (response != null) {

          session.responseDocument = XmlParser.parseXml(response);

          if (session.responseDocument != null) {
            NodeList nl = session.responseDocument.getElementsByTagName("SessionHeader");
            for (int i = 0; i < nl.getLength(); i++) {
              Element e = (Element) nl.item(i);
              session.parseSessionHeader(e);
            }

            NodeList nodes = session.responseDocument.getElementsByTagName("return");

            for (int i = 0; i < nodes.getLength(); i++) {
              Element e = (Element) nodes.item(i);
              responseCode = XmlParser.getChildText(e, "x_response");
              errorMessage = XmlParser.getChildText(e, "x_error_longmessage");
              errorCode = XmlParser.getChildText(e, "x_error_code");
              if (responseCode.equalsIgnoreCase("0")) {
                if (errorCode.equalsIgnoreCase("1000")) {
                  session.flagged = true;
                  session.sessionState = 1;
                  session.logout(cntxt);
                } else if (errorCode.equalsIgnoreCase("4041")){
                  // The count is logged before the check, so the first 4041 reply logs 1.
                  AppUtils.logInfo("retry count" + retryCount);
                  if (retryCount > 6){
                    showAlertDialog(getString(R.string.dialog_title_alert), getString(R.string.rtn_too_many_attempt), cntxt);
                  }else{
                    AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                  }
                  retryCount++;
                }else {
                  AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, cntxt);
                }
              } else if (responseCode.equalsIgnoreCase("1")) {

                // On success UserRegister3 starts with EXTRA_ACH_VERIFIED set to true and all four
                // values. Type and use, which this request leaves empty, therefore reach the next
                // step from the form.
                Intent registerIntent = new Intent(cntxt, UserRegister3.class);
                registerIntent.putExtra(UserRegister3.EXTRA_ACH_VERIFIED, true);
                registerIntent.putExtra("account_type", accountType);
                registerIntent.putExtra("account_use", accountUse);
                registerIntent.putExtra("routing_number", routingNumber);
                registerIntent.putExtra("account_number", accountNumber);
                startActivity(registerIntent);

              }
            }
          } else {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
          }
        } else {
          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        resumeSession();
    }, error -> {
        if (error != null) {

          AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), cntxt);
        }
        progressDialog.dismiss();
    }) {
      @Override
      protected Response<String> parseNetworkResponse(NetworkResponse response) {
        session.storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
      }

      @Override
      public byte[] getBody() {
        // The type, use, default-receive and bank-name elements are sent empty; only the two
        // numbers and the version string have values. Here deviceExtendedXml sits inside details
        // after achAccount, while the other requests place it after x_username.
        final String requestBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
            "<soapenv:Header/>" +
            "   <soapenv:Body>\n" +
            "      <urn:AddAchAccountVerify soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <appid xsi:type=\"urn:AddAchAccountVerifyInputAppId\">\n" +
            BOLTApplication.getInstance().appIdXml +
            "         </appid>\n" +
            "         <details xsi:type=\"urn:AddAchAccountVerifyInput\">\n" +
            "            <!--You may enter the following 2 items in any order-->\n" +
            "  <x_application_version xsi:type=\"xsd:string\">" + AddUpdateAchAccountFragment.this.getString(R.string.versionNumber) + "</x_application_version>\n" +
            "            <achAccount xsi:type=\"urn:ACHAccount\">\n" +
            "               <!--Optional:-->\n" +
            "               <x_account_type xsi:type=\"xsd:string\"></x_account_type>\n" +
            "               <!--Optional:-->\n" +
            "               <x_account_use xsi:type=\"xsd:string\"></x_account_use>\n" +
            "               <x_routing_number xsi:type=\"xsd:string\">" + routingNumber + "</x_routing_number>\n" +
            "               <x_account_number xsi:type=\"xsd:string\">" + accountNumber + "</x_account_number>\n" +
            "               <!--Optional:-->\n" +
            "               <x_default_receive_account xsi:type=\"xsd:string\"></x_default_receive_account>\n" +
            "               <!--Optional:-->\n" +
            "               <x_account_bank_name xsi:type=\"xsd:string\"></x_account_bank_name>\n" +
            "            </achAccount>\n" +
            BOLTApplication.getInstance().deviceExtendedXml +
            "         </details>\n" +
            "      </urn:AddAchAccountVerify>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

        try {
          AppUtils.logInfo("AddAchAccountVerify - request =");
          return requestBody.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
          return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
      }

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = super.getHeaders();
        if (params == null || params.equals(Collections.emptyMap())) {
          params = new HashMap<>();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        headers.put("Content-Type", "text/xml; charset=utf-8");
        headers.put("Cookie", session.getCookie());
        headers.putAll(params);
        return headers;
      }
    };
    stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
    pendingRequests.add(stringRequest);
    BOLTApplication.getInstance().addToRequestQueue(stringRequest);
  }

  /**
   * Wraps the whole text in one UnderlineSpan with no flags. bindViews uses it for the two
   * tappable links.
   */
  private SpannableString underline(String text) {
    SpannableString spanString = new SpannableString(text);
    spanString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    return spanString;
  }

  /**
   * Applies AppUtils.setSecureInput to all four number fields. It must follow bindViews, which
   * assigns them.
   */
  private void secureNumberFields() {
    AppUtils.setSecureInput(routingNoField);
    AppUtils.setSecureInput(reRoutingNoField);
    AppUtils.setSecureInput(accountNoField);
    AppUtils.setSecureInput(reAccountNoField);
  }

  /**
   * comesFromMenu must be non-null here, or equalsIgnoreCase throws NullPointerException. It comes
   * only from the "isComesFromNavigationMenu" argument. "0" puts a new CardAccountsFragment into
   * content_frame. "1" and "4" run a transaction on this fragment. Any other value starts Login
   * with FLAG_ACTIVITY_CLEAR_TOP and appLaunch false, then calls finish() on getActivity(), which must not
   * be null.
   */
  private void leaveScreen() {
    if (comesFromMenu.equalsIgnoreCase("0"))
    {
      Fragment fragment = CardAccountsFragment.newInstance(cntxt);
      FragmentManager manager = getFragmentManager();
      manager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.replace(R.id.content_frame, fragment);
      transaction.addToBackStack(null);
      transaction.commit();
    } else if (comesFromMenu.equalsIgnoreCase("1") ||
        comesFromMenu.equalsIgnoreCase("4")) {
      // commitAllowingStateLoss lets the removal go through even after the activity state has been
      // saved. popBackStack then pops the top back stack entry.
      FragmentManager fragManager = getFragmentManager();
      FragmentTransaction trans = fragManager.beginTransaction();
      trans.remove(this);
      trans.commitAllowingStateLoss();
      fragManager.popBackStack();
    } else {
      // With CLEAR_TOP, an existing Login in the task comes forward and the activities above it
      // close. Finishing the current activity keeps it out of the way as well.
      Intent loginIntent = new Intent(cntxt, Login.class);
      loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      loginIntent.putExtra("appLaunch", false);
      startActivity(loginIntent);
      Objects.requireNonNull(getActivity()).finish();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_add_update_achaccount, container, false);
    // A fragment built by newInstance keeps that context. Otherwise, or after onDestroy() has cleared it,
    // getActivity() fills it in.
    if (cntxt == null) {
      cntxt = getActivity();
    }
    // appName and session are loaded before bindViews, which reads appName for the heading, and
    // before any handler can use the session.
    appName = getString(R.string.msg_app_name);
    session = SessionManager.getInstance();
    bindViews(rootView);

    secureNumberFields();

    headerText.setText(getString(isEditMode ? R.string.edit_ach_acc : R.string.add_ach_acc));

    // set on click listeners
    whatRtnText.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    deleteAccountText.setOnClickListener(this);
    cancelButton.setOnClickListener(this);


    // Prefilling runs before the initial selections are read below, so in edit mode
    // selectedAccountType and selectedAccountUse start with the opened account's values.
    if (isEditMode) {
      populateFields(rootView);
    }

    // Each group must have a checked button at this point, from populateFields or from the layout.
    // With none, getCheckedRadioButtonId returns -1 and the lookup finds no button.
    RadioButton radioButton = rootView.findViewById(accountTypeGroup.getCheckedRadioButtonId());
    selectedAccountType = radioButton.getText().toString();
    // The listeners keep both selections current. They look up the checked id in rootView, this
    // fragment's own layout.
    accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = rootView.findViewById(checkedId);
        selectedAccountType = radioButton.getText().toString();
      }
    });
    radioButton = rootView.findViewById(accountUseGroup.getCheckedRadioButtonId());
    selectedAccountUse = radioButton.getText().toString();
    accountUseGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = rootView.findViewById(checkedId);
        selectedAccountUse = radioButton.getText().toString();
      }
    });

    return rootView;
  }

  /**
   * Unlike AppUtils.showAlertDialog, OK here runs leaveScreen before dismissing, so the
   * user leaves this screen. It is used only for the attempt-limit message. The dialog is not
   * cancelable, so OK is the only way out.
   */
  public void showAlertDialog(final String title, final String description, final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) {
      return;
    }

    final View view = inflater.inflate(R.layout.dialog_simple_alert, null);

    builder.setView(view);
    final AlertDialog customDialog = builder.create();
    customDialog.setCancelable(false);

    TextView tvTitle = view.findViewById(R.id.tv_title);
    tvTitle.setText(title);
    TextView tvDescription = view.findViewById(R.id.tv_description);
    tvDescription.setText(description);
    Button okButton = view.findViewById(R.id.btn_ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // leaveScreen is called before dismiss, so the navigation it starts is already under way
        // when the dialog closes.
        leaveScreen();
        customDialog.dismiss();
      }
    });
    customDialog.show();
  }

  /**
   * @param receivedRTN Received Routing Number
   * @param inputRTN Input RTN
   * @return Boolean True if same, otherwise false
   */
  boolean routingNumbersMatch(String receivedRTN, String inputRTN) {
    // Compares numeric values, so leading zeros do not matter: "021000021" parses to 21000021.
    // validateFields calls this only after both entries are nine characters long, and any
    // nine-digit value fits in an int.
    return Integer.parseInt(receivedRTN) == Integer.parseInt(inputRTN);
  }

  /**
   * @param receivedRTN Received RTN
   * @return Boolean True if Received RTN has the expected length, otherwise false
   */
  boolean isNineDigits(String receivedRTN) {
    // A routing number must be exactly nine characters long.
    return receivedRTN.length() == 9;
  }

  /**
   * @param receivedAcNo Received A/C number
   * @return Boolean True if Received A/C Number is zero, otherwise false
   */
  boolean isZeroNumber(String receivedAcNo) {
    // Parses as a double, so "0", "000" and "0.0" all count as zero. validateFields calls this
    // only after both entries are non-empty and have matched.
    return Double.parseDouble(receivedAcNo) == 0;
  }

  /**
   * @param accountNumber1 Account Number 1
   * @param accountNumber2 Account Number 2
   * @return Boolean True if Account number's are same, otherwise false
   */
  boolean accountNumbersMatch(String accountNumber1, String accountNumber2) {
    // Compares parsed values, not text: "00123" and "123" both become 123.0 and count as a match.
    return Double.parseDouble(accountNumber1) == Double.parseDouble(accountNumber2);
  }

  /**
   * Validate Fields
   *
   * @return true if validated, otherwise false
   */
  boolean validateFields(String routingNo, String reRoutingNo,String accountNo, String reAccountNo) {
    // Each failing branch sets dialogTitle to appName and message to its own reason, so the single
    // alert at the end reports whichever check failed.
    String dialogTitle;
    String message;
    // Both routing entries must be non-empty and nine characters long before
    // routingNumbersMatch parses them. The account checks then run in order: presence, match,
    // zero. Only the first failure is reported.
    if (!routingNo.isEmpty() && isNineDigits(routingNo) && !reRoutingNo.isEmpty() && isNineDigits(reRoutingNo)) {
      if (!routingNumbersMatch(routingNo, reRoutingNo)) {
        dialogTitle = appName;
        message = getString(R.string.rtn_mismatch_message);
      } else if (accountNo.isEmpty() || reAccountNo.isEmpty()) {
        dialogTitle = appName;
        message = getString(R.string.acc_required);
      } else if (!accountNumbersMatch(accountNo, reAccountNo)) {
        dialogTitle = appName;
        message = getString(R.string.acc_mismatch_message);
      } else if (isZeroNumber(accountNo) || isZeroNumber(reAccountNo)) {
        dialogTitle = appName;
        message = getString(R.string.acc_invalid);
      } else {
        // validation is success
        return true;
      }
    } else {
      // Reached when either routing entry is empty or not nine characters long. For example,
      // "12345678" in the first field reports rtn_9_digit_message even if the account fields are
      // wrong too.
      dialogTitle = appName;
      message = getString(R.string.rtn_9_digit_message);
    }
    // The alert uses cntxt, so it needs the context set by onCreateView. Returning false tells
    // onClick to send nothing.
    AppUtils.showAlertDialog(dialogTitle, message, cntxt);
    return false;
  }

  /**
   * Without arguments, isEditMode stays false and comesFromMenu stays null. The account details
   * are read only in edit mode and stay null otherwise. bindViews, populateFields, onClick and
   * leaveScreen all depend on the values set here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      // isEditMode falls back to false when its key is missing, while comesFromMenu has no
      // fallback and stays null.
      isEditMode = getArguments().getBoolean("isEditMode", false);
      comesFromMenu = getArguments().getString("isComesFromNavigationMenu");
      if (isEditMode){
        // Each account value is null if its key is missing. populateFields later calls
        // equalsIgnoreCase on account_type and account_use.
        accountName = getArguments().getString("account_name");
        accountNumber = getArguments().getString("account_number");
        routingNumber = getArguments().getString("routing_number");
        accountUse = getArguments().getString("account_use");
        accountType = getArguments().getString("account_type");
      }
    }
  }

  /**
   * These ActionMode.Callback methods do nothing. Returning false from onCreateActionMode cancels
   * any action mode started with this callback.
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    return false;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {

  }

  @Override
  public void onClick(View v) {
    // One listener serves the four views registered in onCreateView, and each case first hides the
    // keyboard through the inherited hideKeyboard.
    switch (v.getId()) {

      // Cancel discards the entries and leaves by whichever route leaveScreen picks from
      // comesFromMenu.
      case R.id.btn_cancel:
        hideKeyboard(v);
        leaveScreen();
        break;

      case R.id.btn_next:
        hideKeyboard(v);
        // The entries are read exactly as typed. If validateFields fails, it has already shown the
        // reason and nothing is sent.
        String strRoutingNo = routingNoField.getText().toString();
        String strReRoutingNo = reRoutingNoField.getText().toString();
        String strAccNo = accountNoField.getText().toString();
        String strReAccNo = reAccountNoField.getText().toString();
        if (validateFields(strRoutingNo, strReRoutingNo, strAccNo, strReAccNo)) {
          // The log records the type, the use and the routing number, but not the account number.
          AppUtils.logInfo("Account Type :" + selectedAccountType + "\n" +
              "Account Use :" + selectedAccountUse + "\n" +
              "RTN Number :" + strRoutingNo);
          // Edit mode is checked first, so comesFromMenu is read only when adding or verifying; on
          // that path it must be non-null.
          if (isEditMode) {
            updateAchAccount(selectedAccountType, selectedAccountUse, strRoutingNo, strAccNo);
          } else if (comesFromMenu.equalsIgnoreCase("3")) {
            verifyAchAccount(selectedAccountType, selectedAccountUse, strRoutingNo, strAccNo);
          } else {
            addAchAccount(selectedAccountType, selectedAccountUse, strRoutingNo, strAccNo);
          }
        }
        break;

      case R.id.textViewWhatRTN:
        hideKeyboard(v);
        showRtnHintDialog(cntxt);
        break;

      case R.id.tv_delete_account:
        hideKeyboard(v);
        // accountName fills the account-kind slot of the removal prompt. Both values are null
        // unless the fragment was opened in edit mode, which is the only mode that shows this
        // link.
        showRemoveCardDialog(cntxt, accountName, accountNumber);
        break;
    }
  }
}
