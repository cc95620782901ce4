/*
 * Starts LogoutIntentService when a broadcast carries the logout-request action. Other actions are
 * only logged, and any exception thrown while starting the service is caught and logged as an
 * error.
 */
package net.sytavio.bolt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.sytavio.bolt.services.LogoutIntentService;
import net.sytavio.bolt.util.AppUtils;

public class LogoutRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logInfo("LogoutRequestReceiver tigered!!");
        String action = intent.getAction();
        try {
            // The constant is on the left, so a null action compares false instead of throwing.
            if ("net.sytavio.bolt.receiver.LOGOUT_REQUEST".equals(action)) {
                AppUtils.logInfo("LogoutRequestReceiver in if !!");
                Intent serviceIntent = new Intent(context, LogoutIntentService.class);
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            AppUtils.logError("Unable to start LogoutIntentService: " + e);
        }
    }
}
