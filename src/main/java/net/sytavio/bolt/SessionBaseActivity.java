/*
 * Base activity that keeps every screen in step with the shared SessionManager flags and sends the
 * user to Login when the session is eligible. onCreate, onStart and onResume each call
 * launchLoginIfNeeded, and startActivity also diverts any navigation to Login while eligible is
 * set. hasError blocks the lifecycle redirect: suspendSession sets it and arms a logout broadcast
 * alarm for LogoutRequestReceiver, and resumeSession or any startActivity call clears it. Login
 * itself is never redirected; instead it sets gated while created, started or resumed. The enabled
 * flag follows whether the activity is resumed.
 */
package net.sytavio.bolt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

import net.sytavio.bolt.receivers.LogoutRequestReceiver;
import net.sytavio.bolt.services.SessionManager;

@SuppressLint("Registered")
public class SessionBaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate as a non-cancelable "Processing" dialog; subclasses show it, and
     * onDestroy dismisses it if it is still showing.
     */
    protected android.app.ProgressDialog progressDialog;
    /**
     * Dialogs registered here are dismissed on every pause.
     */
    public java.util.ArrayList<AlertDialog> dialogs = new ArrayList<>();

    /**
     * Closes the soft keyboard for the window that the given view belongs to, and does nothing if
     * the input method service is unavailable.
     */
    public void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Back presses are swallowed: with no super call, the back key never finishes or pops the
     * activity.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Login sets gated here and in onStart and onResume, and clears it in onPause and
        // onDestroy.
        if (this instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Processing");
        progressDialog.setCancelable(false);

        // Checked already at creation, so a screen opened while eligible is replaced by Login
        // before it is used.
        launchLoginIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this instanceof Login) {
            SessionManager.getInstance().gated = false;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this instanceof Login) {
            SessionManager.getInstance().gated = false;
        }

        // enabled stays false from this pause until the next resume of any SessionBaseActivity.
        SessionManager.getInstance().enabled = false;
        if (dialogs != null && dialogs.size() > 0) {
            // The dialogs are dismissed but left in the list, so the same dialogs are dismissed
            // again on later pauses.
            for (AlertDialog dialog : dialogs) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionManager.getInstance().enabled = true;

        if (this instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        launchLoginIfNeeded();

    }

    /**
     * Returning false means the search key starts no search UI.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        launchLoginIfNeeded();
    }

    @Override
    public void startActivity(Intent intent) {
        // Any navigation clears hasError, so a suspended session no longer holds back the redirect
        // in later lifecycle checks.
        SessionManager.getInstance().hasError = false;
        // When the redirect fires, Login starts instead of the requested intent.
        if (!(this instanceof Login)
                && SessionManager.getInstance().eligible) {
            cancelLogoutAlarm();
            final Intent tmpIntent = new Intent(this, Login.class);
            // NEW_TASK with CLEAR_TOP brings an existing Login to the front and removes the
            // activities above it. appLaunch is true on this path and false on the
            // launchLoginIfNeeded path.
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            tmpIntent.putExtra("appLaunch", true);
            super.startActivity(tmpIntent);
            return;
        }

        super.startActivity(intent);
    }

    /**
     * Cancels previously scheduled logout alarm request
     */
    protected void cancelLogoutAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), LogoutRequestReceiver.class);
        intent.setAction("net.sytavio.bolt.receiver.LOGOUT_REQUEST");

        // The PendingIntent must match the one from scheduleLogoutAlarm (same action, receiver and
        // request code 0) for the cancel to reach it. From API 31 a mutability flag is required,
        // hence FLAG_IMMUTABLE.
        final PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling both the PendingIntent and the alarm stops a pending logout; alarm is
        // null-checked because getSystemService may return null.
        pendingIntent.cancel();
        if (alarm != null) {
            alarm.cancel(pendingIntent);
        }
    }

    /**
     * Marks the session as paused, cancels the logout alarm and
     * schedules a new one unless login is already required
     */
    protected void suspendSession() {
        // Set before the alarm work so that launchLoginIfNeeded stays silent until resumeSession
        // or startActivity clears it.
        SessionManager.getInstance().hasError = true;
        cancelLogoutAlarm();
        // For example, if eligible is already true, the old alarm is cancelled and no new one is
        // armed.
        if (!SessionManager.getInstance().eligible) {
            scheduleLogoutAlarm();
        }
    }

    /**
     * Clears the paused flag and launches login if needed
     */
    protected void resumeSession() {
        SessionManager.getInstance().hasError = false;
        this.launchLoginIfNeeded();
    }

    /**
     * Launch login activity if eligible
     */
    protected void launchLoginIfNeeded() {
        // Three conditions must all hold: not on Login, session eligible and hasError clear; if
        // any one fails, this is a no-op.
        if (!(this instanceof Login)
                && SessionManager.getInstance().eligible
                && !SessionManager.getInstance().hasError) {
            // Bypasses the overridden startActivity, which would send its own Login intent instead.
            cancelLogoutAlarm();
            final Intent intent = new Intent(this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("appLaunch", false);
            super.startActivity(intent);
        }
    }

    /**
     * Schedules a logout request alarm seven minutes from now
     */
    protected void scheduleLogoutAlarm() {
        final AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), LogoutRequestReceiver.class);
        intent.setAction("net.sytavio.bolt.receiver.LOGOUT_REQUEST");

        final PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Now plus 420 seconds, i.e. 420000 ms later on the wall clock; a call at 10:00:00 fires
        // at 10:07:00.
        calendar.add(Calendar.SECOND, 7 * 60);

        if (alarm != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device. Setting with an equal
            // PendingIntent replaces any alarm already armed, so repeated calls push the logout
            // back rather than stacking. On newer API levels set is not exact.
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }
}
