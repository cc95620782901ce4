/*
 * Launcher activity that shows a full-screen logo and then sends the user either to the feature
 * greeter pages or to the login screen. onCreate binds two shared-preference stores to static
 * AppConfig fields. It seeds the splash flag with "false" when it is empty, then reads the flag
 * back: "false" goes straight to SplashScreenActivity, and "true" waits 300 ms, reads the flag
 * again and opens Login. goToSplash hands "true" to CachePrefs.saveUserSplash before leaving, so
 * the flag read on a later launch decides whether the greeter appears again. Each navigation path
 * calls finish() so this activity does not stay in the back stack.
 */
package net.sytavio.bolt.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.util.AppConfig;
import net.sytavio.bolt.util.AppUtils;

/**
 * Loading activity that displays the company logo.
 */

public class BOLTSplashActivity extends AppCompatActivity
{
    /**
     * Navigation method to splash screen.
     */

    private void goToSplash()
    {
        Intent splashIntent = new Intent(BOLTSplashActivity.this, SplashScreenActivity.class);
        // With CLEAR_TOP, if the greeter is already running in this task, the activities above it
        // are cleared instead of a second copy being stacked.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The greeter is marked as seen before it starts, so the flag is already "true" if the app
        // is closed while the pages are showing.
        CachePrefs.saveUserSplash("true", BOLTApplication.getInstance().getApplicationContext());
        startActivity(splashIntent);
        // Finishing here means pressing back on the greeter does not return to the logo.
        finish();
    }

    /**
     * First time entry into the application where default settings are set and the greeter screens are shown if the stored splash preference is unset or false, otherwise loads the login screen.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A launcher tap while the app already has a task can create this activity on top of that
        // task. Finishing in that case returns the user to where they were. Only a MAIN intent in
        // the LAUNCHER category takes this exit; any other intent continues.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();

                return;
            }
        }

        // These static fields are read by other classes and by the delayed runnable below, so they
        // must be assigned before any read.
        AppConfig.loginPrefs = getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);
        AppConfig.appPrefs = getSharedPreferences("BOLT$_USER_SPLASH_DATA", Context.MODE_PRIVATE);

        // An empty value means the key was never stored, which marks a first launch.
        if (AppConfig.appPrefs.getString("BOLT$_USER_SPLASH", "").equals(""))
            CachePrefs.saveUserSplash("false", BOLTApplication.getInstance().getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bolt_splash);

        // The logo is decoded at the full screen width and height reported by AppUtils.
        Glide.with(this).load(Integer.valueOf(R.drawable.splash)).apply(new RequestOptions().override(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this))).into((ImageView) findViewById(R.id.imgLogo));

        try {
            // permitAll turns off StrictMode detection on the main thread for the rest of the
            // process; a failure here is only logged, and startup continues.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }catch (Exception e){
            if(e.getLocalizedMessage() != null)
                AppUtils.logError(e.getLocalizedMessage());
        }

        String userSplash = AppConfig.appPrefs.getString("BOLT$_USER_SPLASH", "");

        // Any stored value other than "false" or "true" leaves the activity on the logo with no
        // navigation.
        if (userSplash.equals("false")) {
            goToSplash();
        }
        else if (userSplash.equals("true")) {
            // A Handler built with no arguments uses the current thread's looper, which here is
            // the main thread, so run() executes on the UI thread after 300 ms.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is read again inside run() because the stored value may have
                    // changed during the delay; if appPrefs is null, nothing happens.
                    if (AppConfig.appPrefs != null) {
                        final String userSplash = AppConfig.appPrefs.getString("BOLT$_USER_SPLASH", "");

                        if (userSplash.equals("false")) {
                            goToSplash();
                        }
                        else if (userSplash.equals("true")) {
                            Intent loginIntent = new Intent(BOLTSplashActivity.this, Login.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Login receives appLaunch=true here, the same extra the skip button
                            // in SplashScreenActivity sends.
                            loginIntent.putExtra("appLaunch", true);
                            startActivity(loginIntent);
                            finish();
                        }
                    }
                }
            }, 300L);
        }
    }
}
