/*
 * Builds, once at process start, the device and app-id XML fragments that request bodies embed,
 * and owns the lazily created Volley queue that requests are added to. onCreate stores the
 * instance in a static field, reads the Android ID and the network operator name, and maps the
 * carrier to a network name. It then assembles deviceXml, deviceExtendedXml and appIdXml from
 * those values. Callers reach all of this through getInstance().
 */
package net.sytavio.bolt;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.SessionManager;

/**
 * A {@link Application} subclass to support Android volley library and the DAO
 * request/response communication.
 *
 */
public class BOLTApplication extends Application {

    private static final String TAG = BOLTApplication.class.getSimpleName();
    /**
     * Assigned in onCreate, so getInstance() returns null until the framework has created the
     * application object.
     */
    private static BOLTApplication instance;
    public static String deviceId;
    public static String carrierName;
    public static String networkName;
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;

    public static synchronized BOLTApplication getInstance() {
        return instance;
    }

    /**
     * Empty strings until onCreate fills them; code that embeds them, such as the profile request
     * body, relies on onCreate having run first.
     */
    public String deviceXml = "", deviceExtendedXml = "", appIdXml = "";
    private RequestQueue requestQueue;

    /**
     * returns the Instance of RequestQueue
     *
     * @return the requestQueue.
     */
    public RequestQueue getRequestQueue() {
        // Created on first use from the application context rather than an activity's; later calls
        // return the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Every request gets the same tag, the class's simple name.
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SessionManager session = new SessionManager();
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();
        // The network name is looked up before the empty-carrier check below; when the operator
        // name is empty, both values are overwritten with "No Carrier".
        networkName = session.getNetworkName(carrierName);
        if (carrierName.equalsIgnoreCase("")) {
            networkName = "No Carrier";
            carrierName = "No Carrier";
        }
        // deviceXml carries the ID, model, OS version and network name; deviceExtendedXml repeats
        // those and adds browserInfo, an empty devicePushToken and formFactor.
        deviceXml = "<device xsi:type=\"urn:Device\"><deviceId xsi:type=\"xsd:string\">"
                + deviceId
                + "</deviceId><model xsi:type=\"xsd:string\">"
                + deviceModel
                + "</model><os xsi:type=\"xsd:string\">1</os><osVersion xsi:type=\"xsd:string\">"
                + osVersion
                + "</osVersion><network  xsi:type=\"xsd:string\">"
                + networkName
                + "</network></device>";
        deviceExtendedXml = "<deviceExtended xsi:type=\"urn:DeviceExtended\">" +
                "<deviceId xsi:type=\"xsd:string\">" +
                deviceId +
                "</deviceId>" +
                "<model xsi:type=\"xsd:string\">" +
                deviceModel +
                "</model>" +
                "<os xsi:type=\"xsd:string\">1</os>" +
                "<osVersion xsi:type=\"xsd:string\">" +
                osVersion +
                "</osVersion>" +
                "<network  xsi:type=\"xsd:string\">" +
                networkName +
                "</network>" +
                "<browserInfo xsi:type=\"xsd:string\">1</browserInfo>" +
                "<!--Optional:--><devicePushToken xsi:type=\"xsd:string\"></devicePushToken>" +
                "<!--Optional:--><formFactor xsi:type=\"xsd:short\">1</formFactor>" +
                "</deviceExtended>";
        appIdXml = "<x_appid xsi:type=\"xsd:string\">" + getString(R.string.appId) +
                "</x_appid>";
    }

}
