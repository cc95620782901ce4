package net.sytavio.bolt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.SessionManager;

/**
 * A {@link SessionBaseActivity} subclass shown once the user's account is activated;
 * the done button returns the user to Login.
 */
public class AccountActivation extends SessionBaseActivity implements Screen {
    private SessionManager session;
    private Button doneButton;

    /**
     * Back is swallowed, so this screen can only be left through the done button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_activation);
        session = SessionManager.getInstance();
        findViews();
        setupListeners();
    }

    public void findViews() {
        doneButton = findViewById(R.id.btn_done);
    }

    public void setupListeners() {
        doneButton.setOnClickListener(doneClickListener);
    }

    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_done) {
                // Both flags are set before clearSession(), which clears the session's data but
                // keeps them, so Login opens for a fresh sign-in.
                SessionManager.getInstance().loading = false;
                session.flagged = true;
                session.clearSession();
                Intent intent = new Intent(AccountActivation.this, Login.class);
                // CLEAR_TOP removes any activities above an existing Login; finish() also drops
                // this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("appLaunch", false);
                startActivity(intent);
                finish();
            }
        }
    };
}
