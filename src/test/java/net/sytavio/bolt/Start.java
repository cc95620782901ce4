/*
 * Runs the app as a program under Robolectric rather than as a unit test. main runs Picture first,
 * which uses native graphics and also saves the screen as a PNG. If Picture fails, main falls back
 * to the plain text run. start() brings up the fake servers, launches the splash activity with a
 * launcher intent, and follows each screen the app opens until none is left. Picture changes only
 * show(), so both runs reach the same final screen.
 */
package net.sytavio.bolt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import atmsearch.AtmSearchServer;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.splash.BOLTSplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: runs the stubs/ servers, points ApiUrls at them, launches the launcher
 * activity under Robolectric, follows the screens the app opens and prints the one it reaches.
 * Run by `mvn -q test-compile exec:exec@start` (surefire skips this class by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Picture.class);
        // A failed Picture run can come from any failure, not only from graphics, and it still
        // leads to the text run.
        if (!result.wasSuccessful()) {
            System.out.println("No picture on this machine; the screen as text:");
            result = JUnitCore.runClasses(Start.class);
        }
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when the run that was used in the end succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The same start, also drawing the screen to target/screen.png (native graphics). */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Picture extends Start {
        @Override
        void show(Activity screen) throws Exception {
            super.show(screen);
            View view = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's current size. The view has to be laid out already,
            // or its width and height are zero.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            new java.io.File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        }
    }

    void show(Activity screen) throws Exception {
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.print(AppDriver.screenText(screen));
    }

    @Test
    public void start() throws Exception {
        // The return value is not used. The call only makes sure the mobile API server is running
        // before the app is launched.
        AppDriver.server();
        ApiUrls.atmSearchUrl = AtmSearchServer.start().url();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = AppDriver.launch(BOLTSplashActivity.class, launcher);
        // The loop ends when awaitStarted returns null, so screen holds the last activity opened.
        for (Intent next = AppDriver.awaitStarted(); next != null; next = AppDriver.awaitStarted()) {
            screen = AppDriver.open(next);
        }
        show(screen);
    }
}
