package net.sytavio.bolt;

import android.app.Activity;
import android.content.Intent;

import atmsearch.AtmSearchServer;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.splash.BOLTSplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: runs the stubs/ servers, points ApiUrls at them, launches the launcher
 * activity under Robolectric, follows the screens the app opens and prints the one it reaches.
 * Run by `mvn -q test-compile exec:exec@start` (surefire skips this class by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppDriver.server();
        ApiUrls.atmSearchUrl = AtmSearchServer.start().url();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = AppDriver.launch(BOLTSplashActivity.class, launcher);
        for (Intent next = AppDriver.awaitStarted(); next != null; next = AppDriver.awaitStarted()) {
            screen = AppDriver.open(next);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.print(AppDriver.screenText(screen));
    }
}
