/*
 * Final screen of user registration, with device back navigation blocked. Its done button resets
 * the shared SessionManager, clearing the loading state, setting the flagged marker and clearing
 * the session, then opens Login.
 */
package net.sytavio.bolt.userregistration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.SessionBaseActivity;
import net.sytavio.bolt.services.SessionManager;

public class UserRegisterFinal extends SessionBaseActivity {
    private SessionManager sessionManager;

    private Button doneButton;

    private Intent loginIntent;

    private void bindViews() {
        doneButton = findViewById(R.id.done);
    }

    @Override
    public void onBackPressed() {
        // Override method to disable device navigation.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_final);

        sessionManager = SessionManager.getInstance();

        bindViews();

        doneButton.setOnClickListener((view) -> {
            // The same singleton instance as the sessionManager field, so these three calls all
            // change one shared session object.
            SessionManager.getInstance().loading = false;
            sessionManager.flagged = true;
            sessionManager.clearSession();

            loginIntent = new Intent(UserRegisterFinal.this, Login.class);
            startActivity(loginIntent);
        });
    }
}
