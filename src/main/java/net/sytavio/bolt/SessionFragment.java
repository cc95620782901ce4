/*
 * Fragment counterpart of SessionBaseActivity, applying the same SessionManager flag handling,
 * Login redirect and logout alarm through a context field instead of the activity itself. onCreate
 * fills context if needed, builds the progress dialog and makes the first launchLoginIfNeeded
 * check, which onStart and onResume repeat. Unlike the activity, the startActivity override skips
 * the Login redirect while SessionManager.loading is set. The alarm and redirect helpers are
 * private, leaving only suspendSession and resumeSession to subclasses.
 */
package net.sytavio.bolt;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

import net.sytavio.bolt.receivers.LogoutRequestReceiver;
import net.sytavio.bolt.services.SessionManager;

public class SessionFragment extends Fragment {

    /**
     * Must be non-null before any of the alarm or keyboard helpers run. It is filled in by onCreate only
     * when still null, so a value assigned earlier wins.
     */
    public Context context;
    private java.util.ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Built in onCreate on the resolved context, non-cancelable, and dismissed in onDestroy if it
     * is still showing.
     */
    protected android.app.ProgressDialog progressDialog;


    /**
     * Cancels previously scheduled logout alarm request
     */
    private void cancelLogoutAlarm() {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), LogoutRequestReceiver.class);
        intent.setAction("net.sytavio.bolt.receiver.LOGOUT_REQUEST");

        // Same action, receiver and request code 0 as scheduleLogoutAlarm, so this PendingIntent
        // matches the armed one and cancels it.
        final PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
        if (alarm != null) {
            alarm.cancel(pendingIntent);
        }
    }

    /**
     * Launch login activity if eligible
     */
    private void launchLoginIfNeeded() {
        // The test uses context rather than this, since the fragment itself is never a Login
        // activity.
        if (!(context instanceof Login)
                && SessionManager.getInstance().eligible
                && !SessionManager.getInstance().hasError) {
            cancelLogoutAlarm();
            final Intent intent = new Intent(context, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("appLaunch", false);
            // Bypasses the overridden startActivity, which would send its own Login intent instead.
            super.startActivity(intent);
        }
    }

    /**
     * Schedules a logout request alarm seven minutes from now
     */
    private void scheduleLogoutAlarm() {
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context.getApplicationContext(), LogoutRequestReceiver.class);
        intent.setAction("net.sytavio.bolt.receiver.LOGOUT_REQUEST");

        final PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 420 seconds past the current time, as in the activity version.
        calendar.add(Calendar.SECOND, 7 * 60);

        if (alarm != null) {
            // Re-arming with the same PendingIntent replaces the earlier alarm instead of adding a
            // second one.
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // gated is cleared only when the host is Login; the progress dialog is dismissed so it
        // does not outlive its window.
        if (context instanceof Login) {
            SessionManager.getInstance().gated = false;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Clearing hasError first lets a later lifecycle check redirect again after a suspended
        // period.
        SessionManager.getInstance().hasError = false;
        // Redirects only when the host is not Login, the session is eligible and
        // SessionManager.loading is clear; while loading is set, the requested intent runs even
        // when eligible.
        if (!(context instanceof Login)
                && SessionManager.getInstance().eligible && !SessionManager.getInstance().loading) {
            cancelLogoutAlarm();
            final Intent tmpIntent = new Intent(context, Login.class);
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            tmpIntent.putExtra("appLaunch", true);
            // Fragment.startActivity needs the fragment to be attached to a host; appLaunch is
            // true on this path, as in the activity.
            super.startActivity(tmpIntent);
            return;
        }

        super.startActivity(intent);
    }


    public void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(context == null){
            // With no value from getActivity(), the application context is used. Every `instanceof Login`
            // check then returns false.
            context = getActivity() != null  ? getActivity() : BOLTApplication.getInstance().getApplicationContext() ;
        }

        if (context instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        // Uses whichever context was resolved above.
        progressDialog = new android.app.ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Processing");
        progressDialog.setCancelable(false);

        // The first redirect check happens at creation; onStart and onResume repeat it.
        launchLoginIfNeeded();

    }

    @Override
    public void onPause() {
        super.onPause();

        if (context instanceof Login) {
            SessionManager.getInstance().gated = false;
        }

        // Cleared on every pause, whatever the host is, and set again in onResume.
        SessionManager.getInstance().enabled = false;
        if (dialogs != null && dialogs.size() > 0) {
            for (AlertDialog dialog : dialogs) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (context instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        SessionManager.getInstance().enabled = true;

        launchLoginIfNeeded();
    }


    @Override
    public void onStart() {
        super.onStart();

        if (context instanceof Login) {
            SessionManager.getInstance().gated = true;
        }

        launchLoginIfNeeded();
    }

    /**
     * Marks the session as paused, cancels the logout alarm and
     * schedules a new one unless login is already required
     */
    protected void suspendSession() {
        // Set first so the private launchLoginIfNeeded stays a no-op until resumeSession or
        // startActivity clears it.
        SessionManager.getInstance().hasError = true;
        cancelLogoutAlarm();
        // Arms a new alarm only when eligible is false; otherwise the cancel above is the only
        // effect.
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

}
