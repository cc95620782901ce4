/*
 * Covers how the app starts: the first-run greeter shown by the splash activity, the direct route
 * to login on later runs, and a deep link handed on to the splash. The first-run state lives in
 * one shared preference, BOLT$_USER_SPLASH, which the splash writes as "true"; the second test
 * presets it to take the later-run path. Started activities are checked as intents through
 * AppDriver.
 */
package net.sytavio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.deeplinking.DeepLinkHandlerActivity;
import net.sytavio.bolt.splash.BOLTSplashActivity;
import net.sytavio.bolt.splash.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static String splashPreference() {
        // Returns an empty string when the splash has never written the flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BOLT$_USER_SPLASH_DATA", Context.MODE_PRIVATE)
                .getString("BOLT$_USER_SPLASH", "");
    }

    @Test
    public void firstLaunchShowsGreeterThenSkipOpensLogin() throws Exception {
        AppDriver.launch(BOLTSplashActivity.class, new Intent());
        // The flag is written during the first launch, so later launches skip the greeter.
        assertEquals("true", splashPreference());
        Intent greeter = AppDriver.nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), greeter.getComponent().getClassName());

        Activity screen = AppDriver.open(greeter);
        // The pager's three pages and the three dot tabs must agree, one dot per page.
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(3, ((TabLayout) screen.findViewById(R.id.tabDots)).getTabCount());
        screen.findViewById(R.id.btn_skip).performClick();
        Intent login = AppDriver.nextStarted();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login is told that it was reached through an app launch.
        assertTrue(login.getBooleanExtra("appLaunch", false));
    }

    @Test
    public void laterLaunchOpensLoginAfterTheLogo() {
        // commit writes synchronously, so the flag is in place before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BOLT$_USER_SPLASH_DATA", Context.MODE_PRIVATE)
                .edit().putString("BOLT$_USER_SPLASH", "true").commit();
        Activity splash = AppDriver.launch(BOLTSplashActivity.class, new Intent());
        // Nothing is started at once; the login start comes after the logo and is read through
        // expect.
        assertEquals(null, AppDriver.nextStarted());
        Intent login = AppDriver.expect(Login.class);
        assertTrue(login.getBooleanExtra("appLaunch", false) && splash.isFinishing());
    }

    @Test
    public void deepLinkOpensTheSplashAndFinishes() {
        Activity handler = AppDriver.launch(DeepLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW));
        assertEquals(BOLTSplashActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // The handler only forwards to the splash and finishes itself.
        assertTrue(handler.isFinishing());
    }
}
