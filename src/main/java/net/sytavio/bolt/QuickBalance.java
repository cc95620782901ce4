/*
 * Shows card balances without a login by sending a GetQuickBalance SOAP request for the saved
 * username. onCreate binds views and wires the down button. It then shows an offline alert, shows
 * a feature-off message when the username or the remember-me or quick-balance preference is
 * missing, or sends the request. The success listener resets the session's card lists and walks
 * each x_quick_balance element whose aggregator name lacks "External". It records PANs and block
 * statuses into the session and turns each inquiry result into a NoticeExtras for the list
 * adapter. A touch on the down button, a swipe down, or Back all leave for Login.
 */
package net.sytavio.bolt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import net.sytavio.bolt.account.NoticeExtras;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.listeners.SwipeTouchListener;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.travelnotice.CardAccountAdapter;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QuickBalance extends SessionBaseActivity implements Screen{
    /**
     * Holds the request body most recently built by getBody.
     */
    private String soapRequest;
    /**
     * Only onCreate sets this, to "USERNAME_NOT_PERSISTED"; when set, onCreate shows the
     * feature-off message instead of sending the request.
     */
    private String pendingError = null;
    private Intent loginIntent;
    private Context context;
    private ListView cardList;
    private ImageButton downButton;
    private TextView institutionText;
    /**
     * Field used as the index while walking the x_card_inquiry_details elements.
     */
    private int itemIndex;
    private LinearLayout emptyView;
    SessionManager session = null;

    /**
     * Sends GetQuickBalance and renders the cards from the reply. It is only called from onCreate
     * after the saved-username checks pass, so session.userName is non-null and non-empty here.
     */
    private void fetchQuickBalance(){
        progressDialog.show();
        Request<String> getQuickBalanceRequest = new StringRequest(Request.Method.POST, ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("---GetQuickBalance Response---" + response);

                    // Parsing and display run between suspendSession and resumeSession.
                    suspendSession();

                    progressDialog.dismiss();

                    // The reply replaces the shared session document, so other screens reading
                    // session.responseDocument afterwards see this response.
                    session.responseDocument = XmlParser.parseXml(response);

                    Node node;

                    // These session collections are emptied or replaced first, so only data from
                    // this reply remains; inquiryResults and pendingCodes are cleared but not
                    // refilled here.
                    session.p2pEligibilityCodes.clear();
                    session.p2pDefaultCodes.clear();

                    session.cardNumbers = new ArrayList<>();
                    session.inquiryResults.clear();
                    session.pendingCodes.clear();
                    session.blockStatusList.clear();

                    // Collects every x_quick_balance element in the reply, at any depth.
                    NodeList checkingAggregator = session.responseDocument.getElementsByTagName("x_quick_balance");
                    String checkAggregator = null;

                    NoticeExtras noticeExtras =  null;
                    ArrayList<NoticeExtras> legacyCards = new ArrayList<>();

                    NodeList j = null;
                    NodeList auxJ;
                    Element e;
                    Node n;

                    String elementName;
                    String elementValue = null;
                    String cardAccount = "";
                    session.cardNumbers = new ArrayList<>();
                    session.cardAccounts = new ArrayList<>();

                    session.blockStatusList.clear();

                    for (int i = 0; i < checkingAggregator.getLength(); i++) {
                        // j is reset for each element, so card details found under a previous
                        // element are never reused.
                        j = null;
                        if (checkingAggregator.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            auxJ = checkingAggregator.item(i).getChildNodes();
                            e = (Element) checkingAggregator.item(i);

                            for (int k = 0; k < auxJ.getLength(); k++) {
                                if (auxJ.item(k) == null)
                                    break;
                                if (auxJ.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                    node = (Element) auxJ.item(k);
                                    elementName = node.getNodeName();
                                    // With several x_aggregator_name children, the last one sets
                                    // checkAggregator and decides j. Its first child is read
                                    // directly, so the element must contain text.
                                    if (elementName.equalsIgnoreCase("x_aggregator_name")) {
                                        n = node.getFirstChild();
                                        checkAggregator = n.getNodeValue();

                                        // external aggregators have no card details read
                                        if (!checkAggregator.contains("External")) {
                                            // Collects every x_card_inquiry_details at any depth
                                            // under this x_quick_balance, not only its direct
                                            // children.
                                            j = e.getElementsByTagName("x_card_inquiry_details");
                                        }
                                    }
                                }
                            }
                        }
                    if (j != null) {
                        for (itemIndex = 0; itemIndex < j.getLength(); itemIndex++) {
                            auxJ = j.item(itemIndex).getChildNodes();

                            // Reset for each details element, so one card's label never carries
                            // into the next.
                            cardAccount = "";
                            for (int k = 0; k < auxJ.getLength(); k++) {
                                if (auxJ.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                    if (auxJ.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) auxJ.item(k);

                                        n = eElement.getFirstChild();
                                        // Each element child must hold text, since its first
                                        // child's value is read without a null check.
                                        elementValue = n.getNodeValue();

                                        if ("x_pan".equals(eElement.getNodeName())) {
                                            // A PAN already in cardNumbers is not added again, so
                                            // the list keeps first-seen order without duplicates;
                                            // lastPan still moves to every PAN seen.
                                            if (session.cardNumbers.size() <= 0 || !session.cardNumbers.contains(elementValue)) {
                                                session.cardNumbers.add(elementValue);
                                            }
                                            session.lastPan = elementValue;
                                            // Builds "aggregator:last four"; for example,
                                            // aggregator "Alpha" and PAN "1234567890123456" give
                                            // "Alpha:3456". The PAN needs at least four
                                            // characters. parseCard splits this on ':', so x_pan
                                            // has to come before x_inquiry_result in the same
                                            // details element.
                                            cardAccount = checkAggregator + ":" + elementValue.substring(elementValue.length() - 4);
                                        } else if ("x_inquiry_result".equals(eElement.getNodeName())) {
                                            // parseCard returns null for results with neither a
                                            // ledger nor an available balance, and those are left
                                            // out of the list.
                                            noticeExtras = parseCard(eElement.getChildNodes(), cardAccount);
                                            if (noticeExtras != null){
                                                legacyCards.add(noticeExtras);
                                            }
                                        }
                                        else if ("blockStatus".equalsIgnoreCase(eElement.getNodeName())) {
                                            // blockStatus matches case-insensitively, and values
                                            // are appended in document order across all cards.
                                            session.blockStatusList.add(elementValue);
                                            }
                                    }
                                }
                            }
                        }
                    }
                    else{
                    // Reached when this element has no non-External aggregator; the check after the
                    // loop still decides what is finally shown.
                    showCardsOrMessage(null, "NO_CARDS");
                    }
                }
                    // Makes the final choice after all elements. An empty list shows the no-cards
                    // text; otherwise every parsed card goes to the adapter, replacing any message
                    // an earlier element showed. For example, an External element followed by one
                    // with two inquiry results ends with a two-card list.
                    if (legacyCards.size() == 0) {
                        showCardsOrMessage(null, "NO_CARDS");
                    } else {
                        showCardsOrMessage(legacyCards, null);
                    }

                    resumeSession();

                },
                error -> {
                    // The alert is skipped once the activity is destroyed, but the progress dialog
                    // is dismissed either way.
                    if (error != null && !isDestroyed()) {
                        AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
                    }
                    progressDialog.dismiss();
                }) {

            @Override
            public byte[] getBody() {

                // The SOAP header is empty, so no session id travels in the envelope; the username
                // is escaped, while appIdXml and deviceXml are inserted as ready-made XML.
                soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header/>"
                        + "<soapenv:Body>"
                        + "<urn:GetQuickBalance soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<!--Use Application Id-->"
                        + "<appid xsi:type=\"urn:GetQuickBalanceInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid>" +
                        "<userdetails xsi:type=\"urn:GetQuickBalanceInput\">" +
                        "<!--You may enter the following 2 items in any order-->" +
                        "<x_username xsi:type=\"xsd:string\">" + escapeXml(session.userName) + "</x_username>" +
                        BOLTApplication.getInstance().deviceXml +
                        "</userdetails>" +
                        "</urn:GetQuickBalance>"
                        + "</soapenv:Body>"
                        + "</soapenv:Envelope>";
                try {

                    AppUtils.logInfo("---GetQuickBalance Request---" + soapRequest);
                    // Encoded with Volley's params encoding, UTF-8 unless overridden, to match the
                    // Content-Type charset.
                    return soapRequest.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If that encoding is unsupported, the body becomes the exception message in
                    // the platform default charset; a null message throws NullPointerException.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            // Runs on Volley's worker thread before the success listener, so cookies from this
            // reply are stored before its body is parsed.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // store the session cookies from the response headers
        session.storeCookies(response.allHeaders);

        return super.parseNetworkResponse(response);
    }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();

                Map<String, String> headers2 = new HashMap<>();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                // The SOAPAction header carries the service URL string itself.
                headers2.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers2.put("Content-Type", "text/xml; charset=utf-8");
                // adding the session cookie to the request
        headers2.put("Cookie", session.getCookie());

                // Headers from super are copied last and win any name clash with the three set
                // above.
                headers2.putAll(params);
                return headers2;
            }
        };

        getQuickBalanceRequest.setRetryPolicy(AppUtils.getRetryPolicy());

        BOLTApplication.getInstance().addToRequestQueue(getQuickBalanceRequest);
    }

    /**
     * Replaces the five XML special characters with entities so the username cannot close the
     * x_username element. For example, "a&b" becomes "a&amp;b". A null value returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private NoticeExtras parseCard(NodeList childNodes, String account){
        NoticeExtras noticeExtras = new NoticeExtras();
        String elementName;
        String elementValue;
        Element eElement;
        Node n;
        // The account is split at each ':'. The label gets the first part and the owner the
        // second, so "Alpha:3456" gives label "Alpha" and owner "3456". With an aggregator name
        // containing ':', such as "A:B:3456", the owner becomes "B". The account needs at least
        // one ':' for splitCard[1] to exist.
        String[] splitCard = account.split(":");

        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                eElement = (Element) childNodes.item(i);
                elementName = eElement.getNodeName();

                n = eElement.getFirstChild();
                elementValue = n.getNodeValue();

                // Label and owner are set again for each element child, with the same values each
                // time.
                if (splitCard != null) {
                    noticeExtras.setLabel(splitCard[0]);
                    noticeExtras.setOwner(splitCard[1]);
                }
                // Ledger balance goes to kind, available balance to channel, and account type to
                // ignored; other child elements are skipped.
                if ("x_ledger_balance".equals(elementName)) {
                    noticeExtras.setKind(elementValue);
                } else if ("x_available_balance".equals(elementName)) {
                    noticeExtras.setChannel(elementValue);
                } else if ("x_account_type".equals(elementName)) {
                    noticeExtras.setIgnored(elementValue);
                }
            }
        }
        // A result without either balance is dropped, even if it carried an account type.
        if(noticeExtras.getChannel() == null && noticeExtras.getKind() == null)
            return null;
        else return noticeExtras;
    }

    /**
     * A non-null message takes priority over the list; pass null as the message to show oldList.
     */
    private void showCardsOrMessage(ArrayList<NoticeExtras> oldList, String message){
        if(message != null){
            cardList.setVisibility(View.GONE);
            // The views are looked up again when the fields are null.
            if(emptyView == null){
                emptyView = findViewById(android.R.id.empty);
            }
            if(institutionText == null){
                institutionText = findViewById(R.id.tv_financial_institution);
            }
            emptyView.setVisibility(View.VISIBLE);
            String toSet = "";
            // Only "NO_CARDS" gives the no-cards text; any other message, such as
            // "USERNAME_NOT_PERSISTED", shows the feature-off text.
            if(message.equals("NO_CARDS")){
                toSet = "No eligible cards found.";
            } else {
                toSet = "The Quick Balance feature is turned off.\nPlease log in and enable this feature so you can view your account balances without entering a username and password.";
            }
            institutionText.setText(toSet);
            // Clearing the adapter removes any cards shown by an earlier call.
            cardList.setAdapter(null);
        } else {
            ArrayAdapter<NoticeExtras> cardAdapter;
            // The old adapter is detached before a new CardAccountAdapter is built from oldList
            // and attached.
            cardList.setAdapter(null);
            emptyView.setVisibility(View.GONE);
            cardList.setVisibility(View.VISIBLE);
            cardAdapter = new CardAccountAdapter(context, oldList);
            cardList.setAdapter(cardAdapter);
            cardAdapter.notifyDataSetChanged();
        }
    }

    public void initViews() {
        // context is assigned here, and onCreate's network check and the request listeners use it,
        // so initViews has to run first in onCreate.
        context = this;

        cardList = (ListView) findViewById(android.R.id.list);
        emptyView = (LinearLayout) findViewById(android.R.id.empty);
        institutionText = (TextView) findViewById(R.id.tv_financial_institution);

        downButton = (ImageButton) findViewById(R.id.img_btn_down);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupButtonListener() {
        // onTouch calls super so the swipe detector still sees the event, then opens Login and
        // returns true, so any touch, not only a downward swipe, leaves this screen. Login starts
        // with CLEAR_TOP and appLaunch false, and this activity finishes.
        downButton.setOnTouchListener(new SwipeTouchListener(QuickBalance.this) {
            @Override
            public void onSwipeDown(){
                // Same handoff as onTouch: Login with CLEAR_TOP and appLaunch false, then this
                // activity finishes.
                loginIntent = new Intent(QuickBalance.this, Login.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("appLaunch", false);
                startActivity(loginIntent);
                QuickBalance.this.finish();
                loginIntent = null;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                super.onTouch(v, event);
                loginIntent = new Intent(QuickBalance.this, Login.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("appLaunch", false);
                startActivity(loginIntent);
                QuickBalance.this.finish();
                loginIntent = null;
                return true;
            }
        });
    }

    /**
     * Back does not call super; it opens Login the same way the down button does and finishes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        loginIntent = new Intent(QuickBalance.this, Login.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("appLaunch", false);
        startActivity(loginIntent);
        QuickBalance.this.finish();
        loginIntent = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_balance);

        // The session is fetched before the checks below because they read session.userName.
        session = SessionManager.getInstance();

        initViews();
        setupButtonListener();

        // The saved username is used only when it is non-empty and both the remember-me and
        // quick-balance preferences are on; otherwise no request is sent.
        if (session.userName == null || session.userName.equals("") ||
                !CachePrefs.isRememberMeEnabled(getApplicationContext()) ||
                        !CachePrefs.isQuickBalanceEnabled(getApplicationContext())) {
            pendingError = "USERNAME_NOT_PERSISTED";
        }

        // With no network only the alert shows; neither the message nor the request follows, so
        // the list keeps its layout state.
        if (!AppUtils.isNetworkAvailable(context) && !isDestroyed()) {
            AppUtils.showAlertDialog(getString(R.string.internet_msg_title), getString(R.string.internet_message), context);
        } else {
            if (pendingError != null && pendingError.equals("USERNAME_NOT_PERSISTED")) {
                showCardsOrMessage(null, "USERNAME_NOT_PERSISTED");
            } else {
                fetchQuickBalance();
            }
        }
    }
}
