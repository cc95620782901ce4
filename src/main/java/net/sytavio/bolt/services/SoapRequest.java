/*
 * Builds one operation's complete SOAP envelope once, in the constructor. Volley then calls
 * getHeaders and getBody when it sends the request. When a reply arrives, it calls
 * parseNetworkResponse before passing the body text to the listener. The session id and cookies
 * both come from the SessionManager singleton, which this class also updates with each reply's
 * cookies.
 */
package net.sytavio.bolt.services;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.util.AppUtils;

/**
 * A SOAP POST of one mobile API operation, as the screens send it: the envelope carries the
 * session id (or an empty header before sign-in) and the app id, the headers carry SOAPAction,
 * the content type and the session cookie, and the reply's cookies are stored. It has the shared
 * retry policy and is queued by send().
 */
public class SoapRequest extends StringRequest {
    /**
     * Used only to name the request in the log line.
     */
    private final String operation;
    private final String soapRequest;

    /**
     * @param input the operation's input element, for example {@code <userdetails ...>...</userdetails>}
     */
    public SoapRequest(String operation, boolean withSession, String input,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Every operation posts to the same URL; the operation name travels in the body.
        super(Request.Method.POST, ApiUrls.wsdlUrl, listener, errorListener);
        this.operation = operation;
        // The session id is read once, here, and inserted without escaping.
        String header = withSession
                ? "<soapenv:Header><SessionHeader><sessionId>" + SessionManager.getInstance().getSessionId() + "</sessionId></SessionHeader></soapenv:Header>"
                : "<soapenv:Header/>";
        // Example: operation "RegisterUser" yields a urn:RegisterUser element holding an appid
        // typed urn:RegisterUserInputAppId and then input, so input must be one complete element.
        soapRequest = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:ShazamMobileAPI\">" +
                header +
                "<soapenv:Body>" +
                "<urn:" + operation + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<appid xsi:type=\"urn:" + operation + "InputAppId\">" + BOLTApplication.getInstance().appIdXml + "</appid>" +
                input +
                "</urn:" + operation + ">" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
        // A retry under this policy resends the same stored envelope.
        setRetryPolicy(AppUtils.getRetryPolicy());
    }

    /**
     * Queues this request on the app's request queue.
     */
    public void send() {
        BOLTApplication.getInstance().addToRequestQueue(this);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Cookies are stored before the body is decoded, so the next request's Cookie header
        // carries them.
        SessionManager.getInstance().storeCookies(response.allHeaders);
        return super.parseNetworkResponse(response);
    }

    @Override
    public byte[] getBody() {
        try {
            AppUtils.logInfo("---" + operation + " Request---");
            // getParamsEncoding defaults to UTF-8 in Volley, matching the charset in the
            // Content-Type header.
            return soapRequest.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
            return Objects.requireNonNull(uee.getMessage()).getBytes();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("SOAPAction", String.valueOf(ApiUrls.wsdlUrl));
        params.put("Content-Type", "text/xml; charset=utf-8");
        params.put("Cookie", SessionManager.getInstance().getCookie());
        // Added last, so a header from super with the same name replaces one set above.
        params.putAll(super.getHeaders());
        return params;
    }
}
