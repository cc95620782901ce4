/*
 * Starts BOLTSplashActivity as soon as it is created and finishes right away, so this activity
 * never stays on the back stack and every entry through it begins at the splash screen.
 */
package net.sytavio.bolt.deeplinking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.sytavio.bolt.splash.BOLTSplashActivity;

@SuppressLint("Registered")
public class DeepLinkHandlerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, BOLTSplashActivity.class));
        finish();
    }
}
