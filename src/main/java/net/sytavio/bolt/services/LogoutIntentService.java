/*
 * Sends a SOAP logout to the mobile API from an IntentService worker, then opens the Login screen
 * or clears the session. onCreate caches the application context and the SessionManager singleton.
 * onHandleIntent marks the session, stops early when SessionManager reports an error, and
 * otherwise queues a Volley POST. The request builds its envelope from the session id, user name
 * and application XML, adds the stored cookie, and saves the response cookies before the listeners
 * run. Some listener paths call cancelLogoutAlarm, which rebuilds the broadcast PendingIntent that
 * LogoutRequestReceiver handles so the pending logout alarm is removed.
 */
package net.sytavio.bolt.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.receivers.LogoutRequestReceiver;
import net.sytavio.bolt.util.AppUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LogoutIntentService extends IntentService {
    SessionManager sessionManager;
    private Intent loginIntent;
    Context appContext;
    /**
     * responseCode is written by the response listener, and soapBody is rebuilt on every getBody
     * call.
     */
    private String responseCode, soapBody;

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public LogoutIntentService() {
        super("LogoutIntentService");
    }

    /**
     * Only builds and queues the request, then returns. The listeners run later, after this method
     * and possibly onHandleIntent have returned.
     */
    private void sendLogoutRequest() {
        StringRequest sr = new StringRequest(Request.Method.POST,
                ApiUrls.wsdlUrl,
                response -> {
                    AppUtils.logInfo("---Logout Response---" + response);
                    sessionManager.responseDocument = XmlParser.parseXml(response);

                    NodeList responseNodeList = sessionManager.responseDocument.getElementsByTagName("return");

                    // With several "return" elements, the last one's x_response wins. With none,
                    // responseCode keeps whatever value it already had, which is null on the first
                    // run.
                    for (int temp = 0; temp < responseNodeList.getLength(); temp++) {
                        Element elem = (Element) responseNodeList.item(temp);
                        responseCode = XmlParser.getChildText(elem, "x_response");
                    }
                    // Any non-null code counts as a completed logout, because its value is never
                    // compared.
                    if (responseCode != null) {
                        sessionManager.pendingLogs.clear();
                        sessionManager.retryCount = 0;
                        SessionManager.getInstance().loading = false;

                        // Only when enabled and not gated is the login screen opened here;
                        // otherwise sessionManager.clearSession() takes over.
                        if (SessionManager.getInstance().enabled && !SessionManager.getInstance().gated) {
                            // Removing the alarm first means the scheduled logout broadcast no
                            // longer fires after the user is sent to Login.
                            cancelLogoutAlarm();

                            loginIntent = new Intent(appContext, Login.class);
                            loginIntent.putExtra("logoutValue", true);
                            // NEW_TASK is needed because startActivity is called from a Service
                            // rather than an Activity. CLEAR_TOP removes any activities stacked
                            // above an existing Login.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(loginIntent);
                        } else {
                            sessionManager.clearSession();
                        }
                    }
                },
                volleyError -> {
                    // For other VolleyError types, such as a parse error, the message stays empty
                    // and the toast shows no text.
                    String errorMessage = "";
                    if (volleyError != null) {
                        // Timeout and no-connection are tested before NetworkError, because
                        // Volley's NoConnectionError is a subclass of NetworkError and would
                        // otherwise get the generic network message.
                        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                            errorMessage = "The request has either time out or there is no network connection.";
                        } else if (volleyError instanceof AuthFailureError) {
                            errorMessage = "Authentication Failure while performing the request.";
                        } else if (volleyError instanceof ServerError) {
                            errorMessage = "Server responded with a error response.";
                        } else if (volleyError instanceof NetworkError) {
                            errorMessage = "There was network error while performing the request.";
                        } else {
                            errorMessage = "";
                        }

                        // Unlike the success path, this path opens Login whatever the enabled and
                        // gated flags say. It neither clears pendingLogs nor calls clearSession.
                        try {
                            Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show();
                            AppUtils.logInfo("LogoutService Error Message : " + errorMessage);
                            SessionManager.getInstance().loading = false;
                            cancelLogoutAlarm();
                            loginIntent = new Intent(appContext, Login.class);
                            loginIntent.putExtra("logoutValue", true);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(loginIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppUtils.logInfo("LogoutService : " + ex.toString());
                        }
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // This runs on a Volley thread before the response listener, so cookies from this
                // response are already stored when the listener runs.
                sessionManager.storeCookies(response.allHeaders);
                AppUtils.logInfo("daoClass.latestCookie updated");

                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() {
                // The envelope carries the session id in the SOAP header and the app id, user name
                // and device XML in the Logout body. The values are concatenated as they are.
                soapBody = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">";

                soapBody += "<soapenv:Header><SessionHeader><sessionId>" + sessionManager.getSessionId() + "</sessionId></SessionHeader></soapenv:Header><soapenv:Body><urn:Logout soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><!--Use Application Id--><appid xsi:type=\"urn:LogoutInputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid><userdetails xsi:type=\"urn:LogoutInput\"><!--You may enter the following 2 items in any order--><x_username xsi:type=\"xsd:string\">" + sessionManager.userName + "</x_username>" + BOLTApplication.getInstance().deviceXml + "</userdetails></urn:Logout></soapenv:Body></soapenv:Envelope>";

                try {
                    AppUtils.logInfo("---Logout Request---");
                    // Volley's default params encoding is UTF-8, which matches the charset
                    // declared in the Content-Type header.
                    return soapBody.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException e) {
                    return Objects.requireNonNull(e.getMessage()).getBytes();
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // StringRequest's default returns an empty map, which is replaced here by a fresh
                // HashMap.
                Map<String, String> params = super.getHeaders();

                if (params == null || params.equals(Collections.emptyMap())) {
                    params = new HashMap<>();
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
                headers.put("Content-Type", "text/xml; charset=utf-8");

                headers.put("Cookie", sessionManager.getCookie());

                // Headers from super are added last, so any of them with the same key override
                // SOAPAction, Content-Type or Cookie.
                headers.putAll(params);
                return headers;
            }
        };

        /**
         * Adding request to request queue
         */
        BOLTApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * A PendingIntent matches an existing one by its intent's component and action and by request
     * code 0, not by its flags. So this rebuilds the alarm's token, cancels the token so it can no
     * longer be sent, and removes the alarm.
     */
    protected void cancelLogoutAlarm() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(appContext, LogoutRequestReceiver.class);
        intent.setAction("net.sytavio.bolt.receiver.LOGOUT_REQUEST");

        PendingIntent pendingIntent;
        // Android 12 (S) and later require a mutability flag, so FLAG_IMMUTABLE is used there.
        // Older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        pendingIntent.cancel();

        // getSystemService may return null, so the alarm cancel is skipped in that case.
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void onCreate() {
        // onCreate runs before onHandleIntent, so appContext and sessionManager are set before
        // sendLogoutRequest or cancelLogoutAlarm read them.
        super.onCreate();
        /**
         * Set Application Context
         */
        appContext = getApplicationContext();

        /**
         * Get Session Manager Instance
         */
        sessionManager = SessionManager.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String caller = null;
        if (intent.getStringExtra("caller") != null) {
            caller = intent.getStringExtra("caller");
        }

        // eligible is set even when the hasError check below returns early.
        SessionManager.getInstance().eligible = true;
        AppUtils.logInfo("LogoutIntentService isIdleTimeOut "+ SessionManager.getInstance().eligible);

        // When hasError is set, no request is sent and flagged and sessionState stay unchanged.
        if (SessionManager.getInstance().hasError) {
            return;
        }
        sessionManager = SessionManager.getInstance();
        sessionManager.flagged = true;
        // These flags are set before the request is queued, so they hold while the logout is in
        // flight.
        sessionManager.sessionState = 1;
        sendLogoutRequest();
    }
}
