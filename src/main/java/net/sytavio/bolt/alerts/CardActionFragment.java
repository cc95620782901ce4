/*
 * Shows one card's details and sends the user on to its actions: alerts and blocks, sending money,
 * expiry date, removal, terms and travel notices. Card fields arrive in an argument bundle that
 * restoreArguments copies into fields. onCreateView then fills the views in bindViews and wires
 * one shared click listener. Removal runs a confirmation dialog and then deleteCard. On success,
 * deleteCard drops the card from the shared session list and calls loadCards, which refetches the
 * cards, recomputes and broadcasts the P2P flag, and shows a success alert that leads back to the
 * accounts list. All three SOAP requests share the SessionManager singleton's cookies, session id
 * and responseDocument.
 */
package net.sytavio.bolt.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.alerts2.BlockState;
import net.sytavio.bolt.listeners.SwipeTouchListener;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.travel.TravelNoticeFragment;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * onCreateView must have run before any click or request callback, because session is assigned
 * there and every handler dereferences it.
 */
public class CardActionFragment extends SessionFragment {
    /**
     * Used to build the logo URL in bindViews and to fill x_aggregator_id in the terms request. It
     * is also copied into every child fragment's bundle.
     */
    private String aggregatorId;
    private TextView alertText, sendMoneyText, expiryDateText, removeCardText, termsText, travelNoticeText;
    /**
     * Set only when the OK button of the session-expired dialog starts the login screen.
     */
    private Intent launchIntent;
    private String cardNumber;
    private String cardExpiration;
    private String accountName;
    private String availableBalance;
    private String ledgerBalance;
    private String blockStatus;
    private String p2pStatus;
    private String mobileEnrollmentCode;
    /**
     * Hold the last SOAP body built by getBody in the terms request and the delete request.
     */
    private String termsRequestXml;
    private String deleteRequestXml;
    /**
     * Filled from the parsed return elements. In deleteCard the values of the last element decide
     * which branch runs.
     */
    private String errorCode;
    private String errorMessage;
    private String responseCode;
    private ImageButton upButton;
    /**
     * Stays XXXX until bindViews takes the last four characters of cardNumber. It is used in the
     * alerts label, the removal prompt and the success alert.
     */
    private String lastFourDigits = "XXXX";
    SessionManager session = null;
    /**
     * Recomputed from session.accountList each time loadCards succeeds, and then broadcast.
     */
    private boolean p2pEnabled;
    /**
     * The last non-null bundle seen, either from setArguments or from restoreArguments.
     */
    private Bundle savedArguments;

    /**
     * A null bundle falls back to the last one kept, and a non-null bundle replaces it. A later
     * call where getArguments() returns null therefore still finds card data. Keys missing from
     * the bundle read as null.
     */
    private void restoreArguments(Bundle arguments) {
        if (arguments == null) {
            arguments = savedArguments;
        }
        if (arguments != null) {
            this.savedArguments = arguments;
            aggregatorId = arguments.getString("AggregatorId");
            cardNumber = arguments.getString("CardNumber");
            accountName = arguments.getString("AccountName");
            cardExpiration = arguments.getString("CardExpiration");
            availableBalance = arguments.getString("AvailableBalance");
            ledgerBalance = arguments.getString("LedgerBalance");
            blockStatus = arguments.getString("BlockStatus");
            p2pStatus = arguments.getString("P2P");
            mobileEnrollmentCode = arguments.getString("MobileEnrollmentCode");
        }
    }

    /**
     * The given context is stored and used for every dialog, request and child fragment. Card data
     * must be supplied separately through setArguments with the keys read in restoreArguments.
     */
    public static CardActionFragment newInstance(Context context) {
        CardActionFragment fragment = new CardActionFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state bundle takes priority over getArguments(). The fallback in restoreArguments covers
        // the case where both are null.
        restoreArguments(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A copy of the argument bundle is kept here so restoreArguments has a fallback when getArguments()
        // returns null.
        savedArguments = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_card_action, container, false);
        // Assigned here rather than in onCreate. The click listener and all response handlers rely
        // on it being set.
        session = SessionManager.getInstance();

        // Arguments are read again before bindViews, which needs blockStatus, p2pStatus and
        // mobileEnrollmentCode to be non-null.
        restoreArguments(getArguments());

        // bindViews must run before setClickListeners, because it assigns the rows and upButton
        // that the listeners are attached to.
        bindViews(rootView);

        setClickListeners();

        return rootView;
    }

    // Defining click Listeners Facilitating the required events
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each branch does one of three things: navigates by itself, opens a dialog or
            // request, or leaves fragment and transaction for the shared commit at the end.
            Fragment fragment = null;
            FragmentTransaction transaction = null;
            switch (view.getId()) {
                case R.id.tv_alert:

                    // Stored on the shared session as well as in the bundle. The label joins
                    // accountName and lastFourDigits with a space, so Checking and 5678 give
                    // Checking 5678.
                    session.pan = cardNumber;
                    session.cardLabel = accountName + " " + lastFourDigits;
                    fragment = AlertsBlocksFragment.newInstance(context);
                    Bundle alertBundle = new Bundle();
                    alertBundle.putString("AggregatorId", aggregatorId);
                    alertBundle.putString("CardNumber", cardNumber);
                    alertBundle.putString("AccountName", accountName);
                    alertBundle.putString("CardExpiration", cardExpiration);
                    alertBundle.putString("AvailableBalance", availableBalance);
                    alertBundle.putString("LedgerBalance", ledgerBalance);
                    alertBundle.putString("BlockStatus", blockStatus);
                    alertBundle.putString("P2P", p2pStatus);
                    alertBundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    // Back is set only in this bundle, not in the bundles for the other actions.
                    alertBundle.putBoolean("Back", true);
                    fragment.setArguments(alertBundle);
                    if (getFragmentManager() != null) {
                        transaction = getFragmentManager().beginTransaction();
                    }
                    break;

                case R.id.send_money:
                    // Offline, navigation is skipped. The message is shown only when isAdded() holds.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message), getContext());
                        }
                        return;
                    }
                    fragment = SendMoneyFragment.newInstance(context);
                    Bundle sendMoneyBundle = new Bundle();

                    // lookupKey records on the shared session that this screen opened send money.
                    // PassFrom in the bundle carries the same value.
                    session.lookupKey = "CardAction";

                    sendMoneyBundle.putString("AggregatorId", aggregatorId);
                    String cardNumber_temp = cardNumber;
                    // This local lastFourDigits shadows the field and is cut from cardNumber,
                    // which must be non-null with at least four characters. SpinnerCard then reads
                    // like Checking **** **** **** 5678.
                    String lastFourDigits = cardNumber_temp.substring(cardNumber_temp.length() - 4);
                    String MaskedCard_temp = accountName + " **** **** **** " + lastFourDigits;
                    sendMoneyBundle.putString("SpinnerCard", MaskedCard_temp);
                    sendMoneyBundle.putString("CardNumber", cardNumber);
                    sendMoneyBundle.putString("AccountName", accountName);
                    sendMoneyBundle.putString("CardExpiration", cardExpiration);
                    sendMoneyBundle.putString("AvailableBalance", availableBalance);
                    sendMoneyBundle.putString("LedgerBalance", ledgerBalance);
                    sendMoneyBundle.putString("BlockStatus", blockStatus);
                    sendMoneyBundle.putString("P2P", p2pStatus);
                    sendMoneyBundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    sendMoneyBundle.putString("PassFrom", "CardAction");
                    fragment.setArguments(sendMoneyBundle);
                    transaction = getFragmentManager().beginTransaction();
                    break;
                case R.id.expir_date:
                    // This branch adds the fragment on top of this one, puts it on the back stack
                    // and commits by itself. transaction stays null, so the shared commit below is
                    // skipped.
                    fragment = ExpiryDateFragment.newInstance(context);
                    Bundle expiryCardBundle = new Bundle();
                    expiryCardBundle.putString("AggregatorId", aggregatorId);
                    expiryCardBundle.putString("CardNumber", cardNumber);
                    expiryCardBundle.putString("CardExpiration", cardExpiration);
                    expiryCardBundle.putString("AccountName", accountName);
                    expiryCardBundle.putString("AvailableBalance", availableBalance);
                    expiryCardBundle.putString("LedgerBalance", ledgerBalance);
                    expiryCardBundle.putString("BlockStatus", blockStatus);
                    expiryCardBundle.putString("P2P", p2pStatus);
                    expiryCardBundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
                    fragment.setArguments(expiryCardBundle);

                    if (fragment != null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(R.id.content_frame, fragment);
                        ft.addToBackStack(fragment.getClass().getName());
                        // commitAllowingStateLoss lets the commit go through even after the host's
                        // state has been saved, where commit() would throw.
                        ft.commitAllowingStateLoss();
                    }
                    break;

                case R.id.tv_remove_card:
                    // The removal dialog is built only while the fragment is attached.
                    if (isAdded()) {
                        showRemoveCardDialog();
                    }
                    break;
                case R.id.tv_terms_conditions:
                    // Sends the terms request. The move to the terms screen happens in its
                    // response handler, not here.
                    requestTermsAndConditions();
                    break;
                case R.id.tv_manage_travel_notice:
                    // The travel notice fragment gets only the context and a source tag, with no
                    // card bundle.
                    fragment = TravelNoticeFragment.newInstance(context, "card_action");
                    if (fragment != null) {
                        transaction = getFragmentManager().beginTransaction();
                    }
                    break;

            }
            // Navigation happens only when a branch set both a fragment and a transaction. The
            // alert branch leaves transaction null when getFragmentManager() is null, and then nothing is
            // committed.
            if (fragment != null && transaction != null) {
                // Committed without addToBackStack, unlike the expiry branch and
                // returnToAccountsList.
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
            }

        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void setClickListeners() {

        // All six action rows share clickListener, which dispatches on the view id.
        alertText.setOnClickListener(clickListener);
        sendMoneyText.setOnClickListener(clickListener);
        expiryDateText.setOnClickListener(clickListener);
        removeCardText.setOnClickListener(clickListener);
        termsText.setOnClickListener(clickListener);
        travelNoticeText.setOnClickListener(clickListener);

        // Only an upward swipe on the up button acts, returning to the accounts list. The other
        // swipe callbacks and the click listener below are empty.
        upButton.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeDown() {
            }

            @Override
            public void onSwipeUp() {
                returnToAccountsList();
            }

        });

        upButton.setOnClickListener(v -> {
        });

    }

    /**
     * Builds a non-cancelable confirmation from dialog_remove_card, so only the cancel, confirm
     * and close controls dismiss it. The prompt uses lastFourDigits, so it names the card that
     * bindViews set up.
     */
    private void showRemoveCardDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View customView = inflater.inflate(R.layout.dialog_remove_card, null);
        alertDialogBuilder.setView(customView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        TextView tv_remove_card = customView.findViewById(R.id.tv_remove_card);
        tv_remove_card.setText("Are you sure you want to remove " + accountName + " card ending with " + lastFourDigits + "?");

        Button btn_cancel = customView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(v -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });

        Button btn_confirm = customView.findViewById(R.id.btn_confirm);
        // Confirm checks the network again. Offline, it closes the dialog and shows the internet
        // message without sending anything. Online, it closes the dialog and starts deleteCard.
        btn_confirm.setOnClickListener(v -> {
            if (!AppUtils.isNetworkAvailable(context)) {

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }

            } else {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                deleteCard();
            }
        });

        ImageButton img_close = customView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });

        // Show the dialog
        alertDialog.show();
    }

    /**
     * Shown after a successful removal. Its OK button dismisses the dialog and then calls
     * returnToAccountsList.
     */
    private void showSimpleAlert(String alertTitle, String alertMessage, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View customView = inflater.inflate(R.layout.dialog_simple_alert, null);

        alertDialogBuilder.setView(customView);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        TextView tv_title = customView.findViewById(R.id.tv_title);
        tv_title.setText(alertTitle);

        TextView tv_description = customView.findViewById(R.id.tv_description);
        tv_description.setText(alertMessage);

        Button btn_ok = customView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            alertDialog.dismiss();
            returnToAccountsList();
        });

        // Show the dialog
        alertDialog.show();
    }

    /**
     * Reached from deleteCard on error code 4006. The first string becomes the title and the
     * second the message. OK starts Login with CLEAR_TOP and appLaunch false, then finishes the
     * host activity.
     */
    private void showSessionExpiredDialog(String alertMessage, String alertText, Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(alertMessage);
        alertDialog.setMessage(alertText);
        alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            launchIntent = new Intent(this.context, Login.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // launch the
            // LoginActivity
            launchIntent.putExtra("appLaunch", false);

            this.context.startActivity(launchIntent);

            // The host activity is finished only when getActivity() returns one.
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        alertDialog.show();
    }

    /** Escapes a value before it is placed inside a SOAP element. */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. For example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /*** Loading Cards from Server **/
    private void loadCards(Context context) {
        // Posts GetUserCardsAndACHAccounts with the current session id and user name. The response
        // feeds parseDetails, then drives the P2P broadcast and the removal success alert.
        if (progressDialog != null) {
            progressDialog.show();
        }

        com.android.volley.Request<String> stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                ApiUrls.wsdlUrl, response1 -> {

            // suspendSession and resumeSession bracket the response work, as they do in the other
            // two success handlers.
            suspendSession();
            AppUtils.logInfo("getUserCardsAndACHAccounts response -CardAction");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (response1 != null) {
                // The parsed document is stored on the shared session and replaces whatever
                // document an earlier request left there.
                session.responseDocument = XmlParser.parseXml(response1);

                if (session.responseDocument == null) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                    resumeSession();
                    return;
                }
                NodeList headerNodes = session.responseDocument.getElementsByTagName("SessionHeader");
                Element sessionHeader;
                // Each SessionHeader element is passed to parseSessionHeader before any return
                // element is read.
                for (int i = 0; i < headerNodes.getLength(); i++) {
                    sessionHeader = (Element) headerNodes.item(i);
                    session.parseSessionHeader(sessionHeader);
                }

                NodeList list = session.responseDocument.getElementsByTagName("return");
                Element la;
                for (int i = 0; i < list.getLength(); i++) {
                    la = (Element) list.item(i);
                    String responseCode = XmlParser.getChildText(la, "x_response");
                    errorMessage = XmlParser.getChildText(la, "x_error_longmessage");
                    errorCode = XmlParser.getChildText(la,
                            "x_error_code");

                    // x_response 0 with x_error_code 1000 flags the session, sets sessionState to
                    // 1 and logs out. Any other code with x_response 0 shows x_error_longmessage.
                    // x_response 1 passes every x_details element to parseDetails with false.
                    if (responseCode.equalsIgnoreCase("0")) {
                        if (errorCode.equalsIgnoreCase("1000")) {
                            session.flagged = true;
                            session.sessionState = 1;
                            session.logout(context);
                        } else {
                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                    errorMessage, context);
                        }
                    } else if (responseCode.equalsIgnoreCase("1")) {
                        NodeList detailsList = session.responseDocument
                                .getElementsByTagName("x_details");
                        if (detailsList != null) {
                            session.parseDetails(detailsList, false);

                        }
                    }
                }

                // Reset before the scan, so a list with no qualifying card broadcasts false.
                p2pEnabled = false;

                // P2P stays enabled if any card that is not blocked allows it
                for (int i = 0; i < session.accountList.size(); i++) {
                    if (session.accountList.get(i) instanceof NoticeExtras) {
                        NoticeExtras shAchAccount = (NoticeExtras) session.accountList.get(i);
                        // Flag for p2p
                        if (!shAchAccount.getStreet().equalsIgnoreCase(BlockState.BLOCKED.name())) {
                            String p2pFlag = shAchAccount.getEmail();
                            if (p2pFlag.equals("1") || p2pFlag.equals("3")) {
                                p2pEnabled = true;
                                break;
                            }
                        }
                    }
                }

                // Sent after the list has been parsed, so receivers get the flag computed from the
                // refreshed entries.
                broadcastP2pStatus(p2pEnabled);

                resumeSession();

                // The success alert for the removal is shown only after the card list has been
                // reloaded, and only when isAdded() holds and a context exists.
                if (isAdded() && context != null) {
                    String title_success = getString(R.string.dialog_title_success);
                    String alert_message = getString(R.string.dialog_message_remove_card);
                    String lastFourDigits1 = lastFourDigits;
                    // lastFourDigits has four characters, so this substring keeps all of it. XXXX
                    // is shown when cardNumber was null in bindViews.
                    String maskedPan = lastFourDigits1.substring(lastFourDigits1.length() - 4);
                    showSimpleAlert(title_success, alert_message + maskedPan, context);
                }
            } else {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message), context);
            }
            resumeSession();
        }, error -> {
            // The internet message is shown for any non-null Volley error, and then the progress
            // dialog is closed.
            if (error != null) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message), context);
            }
            progressDialog.dismiss();
        }) {

            // Volley calls this on its worker thread before the response listener. The cookies are
            // therefore stored before the handler runs and before any later request builds its
            // headers.
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {

                // Saving cookie header for further use.
                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The session id and user name go through escapeXml. appIdXml and
                // deviceExtendedXml from the application singleton are inserted as they are.
                String requestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">\n" +
                        "<soapenv:Header><SessionHeader><sessionId>" + escapeXml(session.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header>" +
                        "   <soapenv:Body>\n" +
                        "      <urn:GetUserCardsAndACHAccounts soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                        "         <appid xsi:type=\"urn:GetUserCardsAndACHAccountsInputAppId\">\n" +
                        BOLTApplication.getInstance().appIdXml +
                        "         </appid>\n" +
                        "         <achaccountdetails xsi:type=\"urn:GetUserCardsAndACHAccountsInput\">\n" +
                        "            <!--You may enter the following 2 items in any order-->\n" +
                        "            <x_username xsi:type=\"xsd:string\">" + escapeXml(session.userName) + "</x_username>\n" +
                        BOLTApplication.getInstance().deviceExtendedXml +
                        "         </achaccountdetails>\n" +
                        "      </urn:GetUserCardsAndACHAccounts>\n" +
                        "   </soapenv:Body>\n" +
                        "</soapenv:Envelope>";

                try {
                    AppUtils.logInfo("getUserCardsAndACHAccounts - request");
                    // getParamsEncoding is Volley's request encoding, UTF-8 by default, which
                    // matches the charset in Content-Type. If the encoding is unsupported, the
                    // bytes of the exception message are sent instead.
                    return requestXml.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders()
                    throws com.android.volley.AuthFailureError {

                // The custom headers are put first and the superclass headers are copied over
                // them. Any key the superclass also supplies, Cookie for example, takes the
                // superclass value. A null or empty superclass map leaves the three custom headers
                // unchanged.
                Map<String, String> superHeaders = super.getHeaders();
                Map<String, String> headers =
                        (superHeaders == null || superHeaders.equals(Collections.emptyMap())) ? new HashMap<>() : superHeaders;

                Map<String, String> customHeaders = new HashMap<>();
                customHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                customHeaders.put("Content-Type", "text/xml; charset=utf-8");
                customHeaders.put("Cookie", session.getCookie());

                customHeaders.putAll(headers);
                return customHeaders;
            }

        };
        // Retry behaviour comes from AppUtils, and the request runs on the application's shared
        // request queue.
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);

    }

    /**************** Send Broadcast **************************************/
    private void broadcastP2pStatus(boolean p2pEnabled) {

        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // SERVER_RESPONSE_ACTION get the p2p_value extra. Nothing is sent without a context.
        Intent intent = new Intent("SERVER_RESPONSE_ACTION");
        intent.putExtra("p2p_value", p2pEnabled);

        if (context != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Binding Views for card detailes xml and some click
     */

    private void bindViews(View rootView) {

        // The six action rows are kept as fields for setClickListeners. The card detail views
        // below are used only inside this method.
        alertText = rootView.findViewById(R.id.tv_alert);
        sendMoneyText = rootView.findViewById(R.id.send_money);
        expiryDateText = rootView.findViewById(R.id.expir_date);
        removeCardText = rootView.findViewById(R.id.tv_remove_card);
        termsText = rootView.findViewById(R.id.tv_terms_conditions);
        travelNoticeText = rootView.findViewById(R.id.tv_manage_travel_notice);


        TextView cardNumberTxt = rootView.findViewById(R.id.tv_card_number);
        TextView availableBalanceTxt = rootView.findViewById(R.id.tv_available_balance);
        TextView ledgerBalanceTxt = rootView.findViewById(R.id.tv_ledger_balance);
        TextView statusOnTxt = rootView.findViewById(R.id.tv_status_on);
        TextView statusOffTxt = rootView.findViewById(R.id.tv_status_off);
        TextView expiryTxt = rootView.findViewById(R.id.tv_exp_date);

        LinearLayout linearLayout = rootView.findViewById(R.id.linCard);
        linearLayout.setOnClickListener(view -> {

        });
        final ImageView brandImage = rootView.findViewById(R.id.brandimage);
        final TextView brandImageText = rootView.findViewById(R.id.brandimagetext);
        // The logo loads only when both logo views exist and aggregatorId is non-empty. The URL is
        // imageBaseUrl plus aggregatorId plus /logo.jpg, so aggregatorId 42 gives imageBaseUrl
        // followed by 42/logo.jpg.
        if (brandImage != null && brandImageText != null && aggregatorId != null && !aggregatorId.isEmpty()) {
            String imageOptions = ApiUrls.imageBaseUrl + aggregatorId + "/logo.jpg";

            try {
                com.bumptech.glide.RequestBuilder<Drawable> gc8_image = com.bumptech.glide.Glide.with(this).load(imageOptions);

                gc8_image.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    // On failure the image is hidden and accountName is shown as text in its
                    // place. Returning false from either callback lets Glide carry on with its
                    // normal handling of the target.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        brandImage.setVisibility(View.GONE);
                        brandImageText.setVisibility(View.VISIBLE);

                        if (accountName != null) {
                            brandImageText.setText(accountName);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        brandImage.setVisibility(View.VISIBLE);
                        brandImageText.setVisibility(View.GONE);
                        return false;
                    }
                });

                gc8_image.into(brandImage);
            } catch (Exception e) {
                AppUtils.logInfo("Glide exception in Card Action - " + e.getMessage());
            }
        }

        upButton = rootView.findViewById(R.id.img_btn_up);

        if (cardNumber != null) {
            // Keeps the last four characters, so a number ending 5678 shows 5678. cardNumber needs
            // at least four characters.
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        }
        cardNumberTxt.setText(lastFourDigits);

        if (cardExpiration != null) {
            // The part after the first dash is shown first, so a value shaped YYYY-MM displays as
            // MM/YYYY. cardExpiration must contain a dash.
            String[] cardExpiry = cardExpiration.split("-");
            if (cardExpiry != null) {
                expiryTxt.setText(cardExpiry[1] + "/" + cardExpiry[0]);
            }
        }

        // blockStatus must be non-null here. The three BlockState names pick the layout, and a
        // value that matches none leaves the rows as inflated.
        if (blockStatus.equalsIgnoreCase(BlockState.BLOCKED.name())) {
            alertText.setText(getString(R.string.title_set_alerts_blocks));
            availableBalanceTxt.setText(getString(R.string.string_not_applicable));
            ledgerBalanceTxt.setText(getString(R.string.string_not_applicable));
            statusOffTxt.setVisibility(View.VISIBLE);

        } else if (blockStatus.equalsIgnoreCase(BlockState.NOT_ALLOWED.name())) {
            alertText.setText(getString(R.string.title_set_alerts));

            TextView cardStatusTxt = rootView.findViewById(R.id.lbl_card_status);
            cardStatusTxt.setVisibility(View.INVISIBLE);
            statusOnTxt.setVisibility(View.INVISIBLE);
            statusOffTxt.setVisibility(View.INVISIBLE);

            availableBalanceTxt.setText(availableBalance);

            ledgerBalanceTxt.setText(ledgerBalance);

            // For NOT_ALLOWED cards, an account name containing External disables the alerts row.
            // Any other name only logs.
            if (accountName.contains("External")) {
                alertText.setEnabled(false);
            } else {
                AppUtils.logInfo("This account is SHAZAM Account.");
            }

        } else if (blockStatus.equalsIgnoreCase(BlockState.NOT_BLOCKED.name())) {
            alertText.setText(getString(R.string.title_set_alerts_blocks));
            statusOnTxt.setVisibility(View.VISIBLE);
            availableBalanceTxt.setText(availableBalance);
            ledgerBalanceTxt.setText(ledgerBalance);
            alertText.setEnabled(true);
        }

        // Send money is decided in two steps. An enrollment code of 0 disables it; then a blocked
        // card, or a P2P status containing neither 1 nor 3, disables it. Only a non-zero
        // enrollment code enables it again. NOT_BLOCKED with P2P 3 and enrollment 0 stays
        // disabled. p2pStatus and mobileEnrollmentCode must be non-null.
        if (mobileEnrollmentCode.equalsIgnoreCase("0")) {
            sendMoneyText.setEnabled(false);
        }

        if (blockStatus.equalsIgnoreCase(BlockState.BLOCKED.name()) || (!p2pStatus.contains("1") && !p2pStatus.contains("3"))) {
            sendMoneyText.setEnabled(false);
        } else if (!mobileEnrollmentCode.equalsIgnoreCase("0")) {
            sendMoneyText.setEnabled(true);
        }

    }

    /**
     * Posts GetTermsAndConditions with aggregatorId and no session header. On success it stores
     * the terms on the session and opens TermsFragment with the card bundle. No network check is
     * made before sending.
     */
    private void requestTermsAndConditions() {
        progressDialog.show();

        // Request the terms and conditions
        com.android.volley.Request<String> stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                ApiUrls.wsdlUrl, response2 -> {
            AppUtils.logInfo("---GetTermsAndConditions Response---" + response2);

            suspendSession();

            progressDialog.dismiss();
            Fragment fragment;
            // A response that does not parse shows the internet message, resumes the session and
            // stops before any navigation.
            session.responseDocument = XmlParser.parseXml(response2);
            if (session.responseDocument == null) {
                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
                resumeSession();
                return;
            }

            NodeList headersList = session.responseDocument.getElementsByTagName("return");
            Element terms;

            // If several return elements arrive, the x_text and x_version of the last one stay on
            // the session.
            for (int i = 0; i < headersList.getLength(); i++) {
                terms = (Element) headersList.item(i);

                session.termsText = XmlParser.getChildText(terms, "x_text");
                session.termsVersion = XmlParser.getChildText(terms, "x_version");
            }

            fragment = TermsFragment.newInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("AggregatorId", aggregatorId);
            bundle.putString("CardNumber", cardNumber);
            bundle.putString("AccountName", accountName);
            bundle.putString("CardExpiration", cardExpiration);
            bundle.putString("AvailableBalance", availableBalance);
            bundle.putString("LedgerBalance", ledgerBalance);
            bundle.putString("BlockStatus", blockStatus);
            bundle.putString("AggregatorId", aggregatorId);
            bundle.putString("P2P", p2pStatus);
            bundle.putString("MobileEnrollmentCode", mobileEnrollmentCode);
            fragment.setArguments(bundle);

            // Navigation is skipped when there is no fragment manager. The replace is committed
            // without a back stack entry.
            FragmentManager fragmentManager = getFragmentManager();

            if (fragmentManager != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }

            resumeSession();
        }, error -> {

            if (error != null) {

                if (isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {

                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // x_username is sent empty, and deviceXml is used here rather than
                // deviceExtendedXml. aggregatorId is escaped even though the element is typed as
                // int.
                termsRequestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\"><soapenv:Header/>" +
                        "<soapenv:Body><urn:GetTermsAndConditions soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:GetTermsAndConditionsInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:GetTermsAndConditionsInput\"><!--You may enter the following 3 items in any order-->" +
                        "<x_aggregator_id xsi:type=\"xsd:int\">" + escapeXml(aggregatorId) + "</x_aggregator_id>" +
                        "<!--Optional:-->" +
                        "<x_username xsi:type=\"xsd:string\"></x_username>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:GetTermsAndConditions></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---GetTermsAndConditions Request---"
                            + termsRequestXml);
                    return termsRequestXml
                            .getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders()
                    throws com.android.volley.AuthFailureError {

                Map<String, String> superHeaders = super.getHeaders();
                Map<String, String> headers =
                        (superHeaders == null || superHeaders.equals(Collections.emptyMap())) ? new HashMap<>() : superHeaders;

                Map<String, String> customHeaders = new HashMap<>();

                customHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                customHeaders.put("Content-Type", "text/xml; charset=utf-8");
                customHeaders.put("Cookie", session.getCookie());

                customHeaders.putAll(headers);
                return customHeaders;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);

    }

    /**
     * Posts DeleteCard with the session id, the user name and cardNumber as x_pan. x_response 0
     * branches on x_error_code, and any other x_response is handled as success.
     */
    private void deleteCard()
    {
        progressDialog.show();

        com.android.volley.Request<String> stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
                ApiUrls.wsdlUrl, response3 -> {
            suspendSession();
            AppUtils.logInfo("delete card - " + "response");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            session.responseDocument = XmlParser.parseXml(response3);
            if (session.responseDocument == null) {
                if (isAdded() && context != null) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
                resumeSession();
                return;
            }

            NodeList headerNodes = session.responseDocument.getElementsByTagName("SessionHeader");
            Element sessionHeader;
            for (int i = 0; i < headerNodes.getLength(); i++) {
                sessionHeader = (Element) headerNodes.item(i);
                session.parseSessionHeader(sessionHeader);
            }

            NodeList list = session.responseDocument.getElementsByTagName("return");
            Element la;

            // Only the last return element's values survive the loop and decide the branch below.
            // responseCode and errorCode must be non-null for the comparisons.
            for (int i = 0; i < list.getLength(); i++) {
                la = (Element) list.item(i);
                responseCode = XmlParser.getChildText(la, "x_response");
                errorMessage = XmlParser.getChildText(la, "x_error_longmessage");
                errorCode = XmlParser.getChildText(la, "x_error_code");
            }

            if (responseCode.equalsIgnoreCase("0")) {
                // 4007 shows a fixed message, 4006 opens the session-expired dialog, and 1000
                // flags the session and logs out. Any other code shows x_error_longmessage.
                if (errorCode.equalsIgnoreCase("4007")) {
                    if (isAdded() && context != null) {

                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                "Card is no longer available for this service; please contact your financial institution.",
                                context);

                    }
                } else if (errorCode.equalsIgnoreCase("4006")) {

                    if (isAdded() && context != null) {
                        showSessionExpiredDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                    }

                } else if (errorCode.equalsIgnoreCase("1000")) {
                    session.flagged = true;
                    session.sessionState = 1;
                    session.logout(context);

                } else {

                    if (isAdded() && context != null) {
                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert),
                                errorMessage, context);
                    }
                }
                resumeSession();

            } else {
                // The session is flagged and resumed before the shared list is changed and
                // reloaded.
                session.flagged = true;

                resumeSession();

                // Entries are matched when getOwner equals cardNumber, and each match is removed
                // from the shared session list.
                for (int j = 0; j < session.accountList.size(); j++) {
                    if (session.accountList.get(j) instanceof NoticeExtras) {
                        NoticeExtras cardObj = (NoticeExtras) session.accountList.get(j);

                        if (cardObj.getOwner().equals(cardNumber)) {
                            session.accountList.remove(j);
                        }
                    }
                }
                // loadCards refetches the cards and ends with the success alert for this removal.
                loadCards(context);

            }
        }, error -> {

            if (error != null) {

                if (context != null && isAdded()) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message), context);
                }
            }
            progressDialog.dismiss();
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {

                session.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The session id, user name and card number go through escapeXml, and the full
                // card number is sent as x_pan.
                deleteRequestXml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                        "<soapenv:Header><SessionHeader><sessionId>" + escapeXml(session.getSessionId()) + "</sessionId></SessionHeader></soapenv:Header>" +
                        "<soapenv:Body><urn:DeleteCard soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id-->" +
                        "<appid xsi:type=\"urn:DeleteCardInputAppId\">" +
                        BOLTApplication.getInstance().appIdXml +
                        "</appid>" +
                        "<card xsi:type=\"urn:DeleteCardInput\"><!--You may enter the following 3 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + escapeXml(session.userName) + "</x_username>" +
                        "<x_pan xsi:type=\"xsd:string\">" + escapeXml(cardNumber) + "</x_pan>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</card></urn:DeleteCard></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("delete card request");
                    return deleteRequestXml
                            .getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return uee.getMessage().getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> superHeaders = super.getHeaders();
                Map<String, String> headers =
                        (superHeaders == null || superHeaders.equals(Collections.emptyMap())) ? new HashMap<>() : superHeaders;

                Map<String, String> customHeaders = new HashMap<>();
                customHeaders.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                customHeaders.put("Content-Type", "text/xml; charset=utf-8");
                customHeaders.put("Cookie", session.getCookie());

                customHeaders.putAll(headers);

                return customHeaders;
            }

        };
        stringRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * If no back stack entry is named root_fragment, nothing is popped. popBackStack is queued
     * rather than run at once, and the replace committed after it is queued behind it.
     * CardAccountsFragment therefore lands on the stack as it is after the pop.
     */
    private void returnToAccountsList() {
        final Fragment fragment = CardAccountsFragment.newInstance(context);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Pop the back stack up to and including the root fragment
            fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();

        }
    }
}
