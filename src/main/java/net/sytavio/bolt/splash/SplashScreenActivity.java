/*
 * Greeter screen with swipeable pages, dot indicators and a skip button that opens Login. onCreate
 * resets the SessionManager singleton and points AppConfig.loginPrefs at the application-wide
 * preferences. It then looks up the pager and the skip button, attaches the click listener, gives
 * the pager a SplashPagerAdapter and links a TabLayout that shows one dot per page. bindViews must
 * run before setSkipListener and before the adapter is set, because both use the fields it fills.
 */
package net.sytavio.bolt.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.BOLTApplication;
import net.sytavio.bolt.BaseView;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.util.AppConfig;

/**
 * Splash screens displaying feature highlights of the application to our user. By clicking the skip button the user navigates to the login screen.
 */

public class SplashScreenActivity extends AppCompatActivity implements BaseView
{
    private ViewPager viewPager;
    private Button skipButton;
    /**
     * The id check limits the listener to the skip button. Login is opened with CLEAR_TOP and
     * appLaunch=true, the same way the logo activity opens it.
     */
    private final View.OnClickListener skipClickListener = v -> {

        if (v.getId() == R.id.btn_skip) {
            Intent loginIntent = new Intent(SplashScreenActivity.this, Login.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("appLaunch", true);
            startActivity(loginIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        SessionManager.resetInstance();
        AppConfig.loginPrefs = BOLTApplication.getInstance().getSharedPreferences("BOLT$_USER_DATA", Context.MODE_PRIVATE);
        bindViews();
        setSkipListener();
        viewPager.setAdapter(new SplashPagerAdapter(getSupportFragmentManager()));
        TabLayout dots = (TabLayout) findViewById(R.id.tabDots);
        // With autoRefresh set to true, the TabLayout rebuilds its dots whenever the adapter
        // reports a data change.
        dots.setupWithViewPager(viewPager, true);

        //Changing tab position margin for indicators
        for (int i = 0; i < dots.getTabCount(); i++) {
            // The TabLayout's first child is the strip that holds the tab views, so its i-th child
            // is the i-th dot; each dot gets a right margin of 50 pixels, then a new layout pass.
            View tab = ((ViewGroup) dots.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(0, 0, 50, 0);
            tab.requestLayout();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public void bindViews()
    {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        skipButton = (Button) findViewById(R.id.btn_skip);
    }

    public void setSkipListener()
    {
        skipButton.setOnClickListener(skipClickListener);
    }
}
