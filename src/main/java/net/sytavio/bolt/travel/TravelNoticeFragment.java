/*
 * Shows the session user's travel notices and lets them open the create screen or delete a notice.
 * onCreateView binds the views and starts a chain of SOAP POST calls sent through the app's Volley
 * queue. fetchDestinations loads destinations into the session; if the session then holds card
 * names, fetchTravelNotices sends them as one comma-joined list. Its parsed notices go to
 * showTravelNotices, which sorts them and builds the adapter. Rows report deletes through
 * onRemove, which leads through a confirmation dialog to deleteTravelNotice. All three calls share
 * the session singleton (session id, cookies, response document, notice list) and this fragment's
 * error fields.
 */
package net.sytavio.bolt.travel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionFragment;
import net.sytavio.bolt.account.TravelNotice;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.services.XmlParser;
import net.sytavio.bolt.travelnotice.TravelNoticeAdapter;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the adapter's TravelNoticeListener so a row's remove action comes back to onRemove.
 * The context and progressDialog used throughout are not declared here, so they come from
 * SessionFragment.
 */
public class  TravelNoticeFragment extends SessionFragment implements TravelNoticeAdapter.TravelNoticeListener {

    /**
     * Set in onCreateView before any request is queued; every response handler and request body
     * reads it, so nothing here may run before onCreateView.
     */
    private SessionManager session = null;
    private LinearLayout emptyLayout;
    private ListView travelNoticeList;
    private TextView addTripButton, removeTripButton, removeTripDoneButton;
    /**
     * The three response codes hold x_response from the last return element of their call.
     * errorMessage and errorCode are shared by all three handlers, and each response overwrites
     * them.
     */
    private String errorMessage, errorCode, listResponseCode, deleteResponseCode, getDestResponseCode;
    /**
     * Request bodies, rebuilt each time Volley calls getBody, so they always carry the session id
     * and user name current at send time.
     */
    private String listTravelRequest, getDestinationRequest, deleteTravelRequest;
    /**
     * Card number handed in by newInstance; it is only passed on to the create screen.
     */
    private String pan;
    /**
     * Stays null until showTravelNotices first runs with isEmpty false. The click handler and
     * onResume check for null before touching it.
     */
    private TravelNoticeAdapter adapter;


    /**
     * One listener serves all three header buttons and tells them apart by view id, switching
     * between normal mode and remove mode.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentTransaction transaction = null;
            switch (view.getId()) {
                case R.id.tv_add_trip:
                    // Opens the create screen in "create" mode with no existing notice, passing on
                    // the card number, and swaps it into content_frame in place of this fragment.
                    CreateTravelNoticeFragment fragment = CreateTravelNoticeFragment.newInstance("create", context, null, pan);
                    transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();

                    break;
                case R.id.tv_remove_trip:
                    if(null!=adapter){
                        // notifyDataSetInvalidated makes the list redraw every row, so rows can
                        // show their remove controls in remove mode.
                        adapter.setRemoveMode(true);
                        adapter.notifyDataSetInvalidated();
                    }
                    // While removing, adding is disabled and the remove button is swapped for the
                    // done button; the tv_remove_trip_done case undoes exactly these three steps.
                    addTripButton.setEnabled(false);
                    removeTripButton.setVisibility(View.GONE);
                    removeTripDoneButton.setVisibility(View.VISIBLE);
                    break;
                case R.id.tv_remove_trip_done:
                    if(adapter!=null){
                        adapter.setRemoveMode(false);
                        adapter.notifyDataSetInvalidated();
                    }
                    removeTripDoneButton.setVisibility(View.GONE);
                    removeTripButton.setVisibility(View.VISIBLE);
                    addTripButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after bindViews, since the three button fields are null until then.
     */
    private void bindClickListeners(){
        addTripButton.setOnClickListener(clickListener);
        removeTripButton.setOnClickListener(clickListener);
        removeTripDoneButton.setOnClickListener(clickListener);
    }

    //To remove the Select Card place holder from the cards drop down
    private ArrayList<String> removeSelectCardPlaceholder(
            ArrayList<String> alCards) {
        // Names match case-insensitively. The list passed in is changed in place and the same
        // instance is returned, so buildCardList can ignore the return value.
        for (int i = 0; i < alCards.size(); i++) {
            if (alCards.get(i).equalsIgnoreCase("Select Card")) {
                alCards.remove(i);
            }
        }
        return alCards;
    }

    /**
     * Fills the fields directly on the new instance rather than through a Bundle; context is the
     * inherited field the dialogs and requests use.
     */
    public static TravelNoticeFragment newInstance(Context ctx, String pan) {
        TravelNoticeFragment fragment = new TravelNoticeFragment();
        fragment.context = ctx;
        fragment.pan = pan;
        return fragment;
    }


    /**
     * Used when deleteTravelNotice gets error code 4006. The dialog is built on the given context,
     * but OK starts Login from the fragment's context field.
     */
    private void showAlertThenLogin(String title, String message, Context context) {
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                (dialog, which) -> {
                    alert.dismiss();
                    // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing Login instance
                    // in the task. appLaunch=false is passed to Login, and the hosting activity is
                    // finished when the fragment is still attached.
                    Intent intent = new Intent(this.context,
                            Login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("appLaunch", false);
                    this.context.startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }

                });
        alert.show();
    }

    //Method to show the travel notices
    private void showTravelNotices(ArrayList<TravelNotice> arrayList,
                                   boolean isEmpty) {
        // With isEmpty true, arrayList is ignored and only the empty layout shows; remove mode
        // can't be entered because its button is hidden.
        if (isEmpty) {
            travelNoticeList.setVisibility(View.GONE);
            removeTripButton.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            removeTripButton.setVisibility(View.VISIBLE);
            travelNoticeList.setVisibility(View.VISIBLE);
            travelNoticeList.setClickable(true);
            travelNoticeList.setLongClickable(true);

            // The list is sorted in place, so when the caller passes session.travelNotices the
            // session's own order changes as well.
            if (arrayList != null && arrayList.size() > 0) {
                // Ascending by start date, so a trip that starts earlier comes first. Any pair
                // where either date counts as null under AppUtils.isNullDate compares as equal, so
                // they are not reordered against each other.
                Collections.sort(arrayList, (o1, o2) -> {
                    java.util.Date date1 = o1.getStartDate();
                    java.util.Date date2 = o2.getStartDate();
                    if (!AppUtils.isNullDate(date1) && !AppUtils.isNullDate(date2))
                        return date1.compareTo(date2);
                    else
                        return 0;
                });
            }

            // A new adapter is built on every call. It leaves remove mode off unless
            // setRemoveMode(true) is called again, and its delete callbacks come back to this
            // fragment through onRemove.
            adapter = new TravelNoticeAdapter(this, getFragmentManager(), getActivity(), arrayList);
            travelNoticeList.setAdapter(adapter);
        }


    }


    /**
     * Builds a non-cancelable dialog from dialog_remove_card, so back or outside taps don't close
     * it. Only the cancel button, the close icon or delete dismiss it.
     */
    private void showDeleteConfirmation(final TravelNotice travelNotice) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;

        // If no inflater service is returned, no dialog is shown and the delete is silently
        // skipped.
        if (inflater != null) {
            layout = inflater.inflate(R.layout.dialog_remove_card, null);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            TextView contentView = (TextView) layout
                    .findViewById(R.id.tv_remove_card);
            contentView.setText("Are you sure you want to delete this trip? ");

            TextView detailsView = (TextView) layout.findViewById(R.id.tv_trip_details);
            detailsView.setVisibility(View.VISIBLE);
            // Shows the region, or the notice's reference when the region is the empty string.
            String msgDetails = travelNotice.getRegion().equals("")? travelNotice.getReference(): travelNotice.getRegion();
            detailsView.setText(msgDetails);

            Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);

            btnCancel.setOnClickListener(v -> dialog.dismiss());
            Button btnDelete = (Button) layout
                    .findViewById(R.id.btn_confirm);

            btnDelete.setOnClickListener(v -> {
                // Connectivity is checked when delete is tapped, not when the dialog opened.
                // Without a network only an alert is shown and no request is sent.
                boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
                dialog.dismiss(); // dismiss the dialog
                if (!isNetworkAvailable) {
                    if (isAdded()) {
                        AppUtils.showAlertDialog(
                                getString(R.string.internet_msg_title),
                                getString(R.string.internet_message),
                                context);
                    }
                } else {
                    // The reference is the id the server deletes by and also the key used to drop
                    // the notice from session.travelNotices on success.
                    deleteTravelNotice(travelNotice.getReference());

                }

            });

            ImageButton cancelButton = (ImageButton) layout
                    .findViewById(R.id.img_close);
            cancelButton.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fragment_view_travel_notices must contain every id bindViews looks up, including
        // android.R.id.empty.
        View view = inflater.inflate(R.layout.fragment_view_travel_notices, container, false);

        // The session and views must be ready before fetchDestinations, because its response
        // handlers read both.
        session = SessionManager.getInstance();
        bindViews(view);
        bindClickListeners();
        fetchDestinations();

        return view;
    }

    /**
     * Plain lookups; any id missing from the layout leaves its field null and fails later when
     * used.
     */
    private void bindViews(View view){
        addTripButton = view.findViewById(R.id.tv_add_trip);
        removeTripButton = view.findViewById(R.id.tv_remove_trip);
        removeTripDoneButton = view.findViewById(R.id.tv_remove_trip_done);
        emptyLayout = view.findViewById(android.R.id.empty);
        travelNoticeList = view.findViewById(R.id.list_travel_notice);
    }

    /**
     * Posts a delete request for one notice id. On x_response "1" it removes the notice locally;
     * on "0" it reacts to x_error_code as described below.
     */
    private void deleteTravelNotice(final String travelNoticeId) {
        if (progressDialog != null) {
            progressDialog.show();
        }

        Request<String> serviceRequest = new StringRequest(
                Request.Method.POST,
                ApiUrls.wsdlUrl,
                response -> {
                    // suspendSession and resumeSession bracket all of the response handling.
                    suspendSession();
                    AppUtils.logInfo("DeleteTravelNotice - response -" + response);

                    if(progressDialog!=null)
                        progressDialog.dismiss();
                    if (response != null) {
                        // session.responseDocument is shared, so each of the three calls replaces
                        // the document left by the one before.
                        session.responseDocument = XmlParser.parseXml(response);
                        if (session.responseDocument != null) {
                            // Every SessionHeader element in the response is handed to the session
                            // before the body is read.
                            NodeList returnSessionHeaderNode = session.responseDocument.getElementsByTagName("SessionHeader");
                            int headerNodeLength = returnSessionHeaderNode.getLength();
                            for (int i = 0; i < headerNodeLength; i++) {
                                Element sessionHeaderElement = (Element) returnSessionHeaderNode.item(i);
                                session.parseSessionHeader(sessionHeaderElement);
                            }

                            NodeList getDestinationReturnNodeList = session.responseDocument.getElementsByTagName("return");

                            int returnNodeLength = getDestinationReturnNodeList.getLength();
                            // With several return elements, only the last one's response code,
                            // message and error code survive the loop and drive the branches
                            // below.
                            for (int i = 0; i < returnNodeLength; i++) {
                                Element returnElement = (Element) getDestinationReturnNodeList.item(i);
                                this.deleteResponseCode = XmlParser.getChildText(returnElement, "x_response");
                                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
                            }
                            if (this.deleteResponseCode.equalsIgnoreCase("0")) {
                                // Code 4007 shows a fixed card-unavailable alert, 4006 an alert
                                // that sends the user to Login, 1000 a forced logout, and anything
                                // else the server's long message.
                                if (errorCode.equalsIgnoreCase("4007")) {
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog(
                                                getString(R.string.dialog_title_alert),
                                                "Card is no longer available for this service; please contact your financial institution.",
                                                context);
                                    }
                                } else if (errorCode.equalsIgnoreCase("4006")) {
                                    if (isAdded()) {
                                        showAlertThenLogin(
                                                getString(R.string.dialog_title_alert),
                                                errorMessage, context);
                                    }
                                } else if (errorCode.equalsIgnoreCase("1000")) {
                                    // The same three steps follow error code 1000 in all three
                                    // handlers: flag the session, set sessionState to 1, then log
                                    // out.
                                    session.flagged = true;
                                    session.sessionState = 1;
                                    session.logout(context);
                                } else {
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog(
                                                getString(R.string.dialog_title_alert),
                                                errorMessage,
                                                context);
                                    }
                                }
                            } else if (this.deleteResponseCode.equalsIgnoreCase("1")) {
                                // Every notice whose reference equals the deleted id is removed
                                // from session.travelNotices, the list showTravelNotices gave the
                                // adapter. The adapter is then refreshed.
                                session.flagged = true;
                                for (int i = 0; i < session.travelNotices.size(); i++) {
                                    if (session.travelNotices.get(i).getReference().equals(travelNoticeId)) {
                                        session.travelNotices.remove(i);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } else if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message),
                                    context);
                        }

                    } else {
                        if (isAdded()) {
                            if (context != null) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                        getString(R.string.internet_message),
                                        context);
                            }
                        }
                    }
                    resumeSession();
                }, error -> {
            // Volley error path: the alert needs the fragment attached and a context, and
            // resumeSession is not called here.
            if (error != null && isAdded()) {
                if (context != null) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message),
                            context);
                }
            }
            progressDialog.dismiss();
        }) {
            // Runs on a Volley worker thread before the listener. Cookies from each response are
            // given to the session, which also supplies the Cookie header in getHeaders.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                session.storeCookies(networkResponse.allHeaders);
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            public byte[] getBody() {
                // The session id goes in the SOAP header. App id and device XML come from the
                // application instance, the user name fills both user fields, and the notice id is
                // inserted as given.
                deleteTravelRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header><SessionHeader><sessionId>"
                        + session.getSessionId()
                        + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:DeleteTravelNotice soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:DeleteTravelNoticeInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><travelnoticedetails xsi:type=\"urn:DeleteTravelNoticeInput\"><!--You may enter the following 3 items in any order--><x_username xsi:type=\"xsd:string\">"
                        + session.userName
                        + "</x_username><x_update_userid xsi:type=\"xsd:string\">"
                        + session.userName
                        + "</x_update_userid><x_travel_notice_id xsi:type=\"xsd:string\">"
                        + travelNoticeId
                        + "</x_travel_notice_id>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</travelnoticedetails></urn:DeleteTravelNotice></soapenv:Body></soapenv:Envelope>";
                try {
                    // getParamsEncoding is UTF-8 unless overridden, which matches the charset
                    // declared in the Content-Type header.
                    return deleteTravelRequest
                            .getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    // If the encoding is unsupported, the exception message is sent as the body
                    // instead.
                    return Objects.requireNonNull(uee.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's base getHeaders returns an empty immutable map by default; it is
                // swapped for a HashMap before merging.
                Map<String, String> params = super.getHeaders();
                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");
                headers.put("Cookie", session.getCookie());
                // Base headers are added last, so on a key clash they replace the SOAPAction,
                // Content-Type or Cookie values set above.
                headers.putAll(params);
                return headers;
            }
        };
        // The retry policy comes from AppUtils, and the request runs on the application-wide
        // queue.
        serviceRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(serviceRequest);
    }

    /**
     * First request of the screen. It fills the session's destinations and, when the session has
     * cards, starts fetchTravelNotices; with no cards it shows the empty layout.
     */
    private void fetchDestinations() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        Request<String> serviceRequest = new StringRequest(
                Request.Method.POST,
                ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();
                    AppUtils.logInfo("GetDestinationList response -" + response);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Cleared when a return element with x_response "0" (not code 1000) shows an
                    // alert while attached. Later return elements in the same response then parse
                    // destinations but don't start the notice list.
                    boolean listTravelNotice = true;
                    if (response != null) {
                        session.responseDocument = XmlParser.parseXml(response);
                        if (session.responseDocument != null) {
                            NodeList returnSessionHeaderNode = session.responseDocument.getElementsByTagName("SessionHeader");
                            int headerNodeLength = returnSessionHeaderNode.getLength();
                            for (int i = 0; i < headerNodeLength; i++) {
                                Element sessionHeaderElement = (Element) returnSessionHeaderNode.item(i);
                                session.parseSessionHeader(sessionHeaderElement);
                            }

                            NodeList getDestinationReturnNodeList = session.responseDocument.getElementsByTagName("return");

                            int returnNodeLength = getDestinationReturnNodeList.getLength();
                            for (int i = 0; i < returnNodeLength; i++) {
                                Element returnElement = (Element) getDestinationReturnNodeList.item(i);
                                this.getDestResponseCode = XmlParser.getChildText(returnElement, "x_response");
                                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
                                // Unlike the other two handlers, the codes are checked per return
                                // element inside the loop, not once after it.
                                if (this.getDestResponseCode.equalsIgnoreCase("0")) {
                                    if (errorCode.equalsIgnoreCase("1000")) {
                                        session.flagged = true;
                                        session.sessionState = 1;
                                        session.logout(context);
                                    } else {
                                        if (isAdded()) {
                                            AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                            listTravelNotice = false;
                                        }
                                    }
                                } else {
                                    // Any x_travelnotice_details elements are passed to
                                    // parseDestinations.
                                    NodeList travelNoticeNodeList = session.responseDocument.getElementsByTagName("x_travelnotice_details");
                                    if (travelNoticeNodeList != null) {
                                        session.parseDestinations(travelNoticeNodeList);
                                    }
                                    if (listTravelNotice) {
                                        // An empty string here means no card names are left once
                                        // the placeholder is removed, so no list request is made.
                                        String cards = buildCardList();
                                        if (cards == null || cards.isEmpty()) {
                                            if (isAdded()) {
                                                travelNoticeList.setVisibility(View.GONE);
                                                removeTripButton.setVisibility(View.GONE);
                                                emptyLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            // Each return element that gets this far starts its
                                            // own list request.
                                            fetchTravelNotices();
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                        getString(R.string.internet_message),
                                        context);
                            }
                        }
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message),
                                    context);
                        }
                    }
                    resumeSession();
                }, error -> {
            if (error != null && isAdded()) {
                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                        getString(R.string.internet_message),
                        context);
            }
            // Error path: the dialog is dismissed without a null check, and resumeSession is not
            // called.
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                session.storeCookies(networkResponse.allHeaders);
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            public byte[] getBody() {
                // Same envelope layout as the delete call, but with only the user name and device
                // XML as input.
                getDestinationRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header><SessionHeader><sessionId>"
                        + session.getSessionId()
                        + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:GetDestinationList soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:GetDestinationListInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><travelnoticedetails xsi:type=\"urn:GetDestinationListInput\"><!--You may enter the following 2 items in any order--><x_username xsi:type=\"xsd:string\">"
                        + session.userName
                        + "</x_username>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</travelnoticedetails></urn:GetDestinationList></soapenv:Body></soapenv:Envelope>";
                try {
                    return getDestinationRequest
                            .getBytes(getParamsEncoding());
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
        serviceRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(serviceRequest);
    }

    /**
     * Posts the card list and shows the returned notices. Code 404 means no notices and 1000
     * forces logout; other "0" codes show the server's message.
     */
    private void fetchTravelNotices() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        Request<String> serviceRequest = new StringRequest(
                Request.Method.POST,
                ApiUrls.wsdlUrl,
                response -> {
                    suspendSession();
                    AppUtils.logInfo("ListTravelNotice - response -" + response);
                    // Here the progress dialog is dismissed with no null check, unlike the other
                    // two handlers.
                    progressDialog.dismiss();
                    if (response != null) {
                        session.responseDocument = XmlParser.parseXml(response);
                        if (session.responseDocument != null) {
                            NodeList returnSessionHeaderNode = session.responseDocument.getElementsByTagName("SessionHeader");
                            int headerNodeLength = returnSessionHeaderNode.getLength();
                            for (int i = 0; i < headerNodeLength; i++) {
                                Element sessionHeaderElement = (Element) returnSessionHeaderNode.item(i);
                                session.parseSessionHeader(sessionHeaderElement);
                            }

                            NodeList getDestinationReturnNodeList = session.responseDocument.getElementsByTagName("return");

                            int returnNodeLength = getDestinationReturnNodeList.getLength();
                            for (int i = 0; i < returnNodeLength; i++) {
                                Element returnElement = (Element) getDestinationReturnNodeList.item(i);
                                TravelNoticeFragment.this.listResponseCode = XmlParser.getChildText(returnElement, "x_response");
                                errorMessage = XmlParser.getChildText(returnElement, "x_error_longmessage");
                                errorCode = XmlParser.getChildText(returnElement, "x_error_code");
                            }
                            // Decided from the last return element's values after the loop.
                            // errorCode is null-checked here, which the delete handler does not
                            // do.
                            if (listResponseCode.equalsIgnoreCase("0")) {
                                if (errorCode != null
                                        && errorCode.equalsIgnoreCase("1000")) {
                                    session.flagged = true;
                                    session.sessionState = 1;
                                    session.logout(context);
                                } else if (errorCode != null
                                        && errorCode.equalsIgnoreCase("404")) {
                                    // Error code 404 is treated as an empty result: the empty
                                    // layout is shown rather than an alert.
                                    showTravelNotices(session.travelNotices, true);

                                } else {
                                    if (isAdded()) {
                                        AppUtils.showAlertDialog(getString(R.string.dialog_title_alert), errorMessage, context);
                                    }
                                }
                            } else {
                                // Same tag name the destination call reads, but here the elements
                                // go to parseTravelNotices.
                                NodeList travelNoticeNodeList = session.responseDocument.getElementsByTagName("x_travelnotice_details");
                                if (travelNoticeNodeList != null) {
                                    session.parseTravelNotices(travelNoticeNodeList);
                                }
                                // A null notice list after parsing falls back to the empty layout
                                // instead of building an adapter on null.
                                if (session.travelNotices != null) {
                                    showTravelNotices(session.travelNotices, false);
                                } else {
                                    showTravelNotices(session.travelNotices, true);
                                }

                            }
                        } else {
                            if (isAdded()) {
                                AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                        getString(R.string.internet_message),
                                        context);
                            }
                        }
                    } else {
                        if (isAdded()) {
                            AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                                    getString(R.string.internet_message),
                                    context);
                        }
                    }
                    resumeSession();
                }, error -> {
            if (error != null && isAdded()) {
                if (context != null) {
                    AppUtils.showAlertDialog(getString(R.string.internet_msg_title),
                            getString(R.string.internet_message),
                            context);
                }
            }
            progressDialog.dismiss();
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                session.storeCookies(networkResponse.allHeaders);
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            public byte[] getBody() {
                // The card list is rebuilt when Volley asks for the body, so it reflects
                // session.cardDisplayNames at send time.
                String cardList = buildCardList();
                listTravelRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">"
                        + "<soapenv:Header><SessionHeader><sessionId>"
                        + session.getSessionId()
                        + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:ListTravelNotice soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:ListTravelNoticeInputAppId\">"
                        + BOLTApplication.getInstance().appIdXml
                        + "</appid><travelnoticedetails xsi:type=\"urn:ListTravelNoticeInput\"><!--You may enter the following 3 items in any order--><x_username xsi:type=\"xsd:string\">"
                        + session.userName
                        + "</x_username><x_pan xsi:type=\"xsd:string\">"
                        + cardList
                        + "</x_pan>"
                        + BOLTApplication.getInstance().deviceXml
                        + "</travelnoticedetails></urn:ListTravelNotice></soapenv:Body></soapenv:Envelope>";
                try {
                    return listTravelRequest
                            .getBytes(getParamsEncoding());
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
        serviceRequest.setRetryPolicy(AppUtils.getRetryPolicy());
        BOLTApplication.getInstance().addToRequestQueue(serviceRequest);
    }

    /**
     * Turns the session's card names into one comma-separated string. Placeholder removal changes
     * session.cardDisplayNames itself, not a copy.
     */
    private String buildCardList() {
        ArrayList<String> cards = session.cardDisplayNames;
        removeSelectCardPlaceholder(cards);
        // toString gives "[A 12, B.34]". Replacing ", " gives "[A 12,B.34]", and the regex then
        // strips every '[', ']' and '.', leaving "A 12,B34". An empty list gives "".
        String cardList = cards.toString().replace(", ", ",").replaceAll("[\\[.\\]]", "");
        return cardList;
    }

    /**
     * Adapter callback for a row's remove action; a null notice is ignored.
     */
    @Override
    public void onRemove(TravelNotice notice) {
        if(null!=notice)
            showDeleteConfirmation(notice);
    }

    /**
     * Puts the header back in normal mode each time the fragment resumes; the add button's enabled
     * state is left as it was.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (removeTripDoneButton != null) {
            removeTripDoneButton.setVisibility(View.GONE);
        }

        if (removeTripButton != null) {
            removeTripButton.setVisibility(View.VISIBLE);
        }

        // Only after a first non-empty load: the list is redrawn, then rebuilt through
        // showTravelNotices, which creates a fresh adapter. An empty notice list switches to the
        // empty layout.
        if(adapter != null){
            adapter.notifyDataSetChanged();

            try{
                // If session.travelNotices is null, size() throws and the catch below only logs
                // it, leaving the current views as they are.
                if (isAdded() && session.travelNotices.size() == 0) {
                    showTravelNotices(session.travelNotices, true);
                } else if (isAdded() && session.travelNotices.size() > 0) {
                    showTravelNotices(session.travelNotices, false);
                }

            }catch(Exception e){
                AppUtils.logError("Exception while setUserVisibleHint.");
            }
        }

    }
}
