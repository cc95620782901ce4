/*
 * Confirmation screen shown after a temporary-password request. Its OK button returns to Login
 * with CLEAR_TOP and appLaunch=false and finishes this screen, and back is ignored.
 */
package net.sytavio.bolt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.cnb.cardmanager.R;

public class PasswordReset2 extends SessionBaseActivity implements Screen {
    private Button okButton;
    /**
     * Only the OK button id triggers navigation.
     */
    private final View.OnClickListener okClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            Intent intent = new Intent(
                    PasswordReset2.this,
                    Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);

            startActivity(intent);
            finish();
        }
    };

    public void initViews() {

        okButton = findViewById(R.id.btn_ok);


    }

    public void bindListeners() {

        okButton.setOnClickListener(okClickListener);
    }

    @Override
    public void onBackPressed() {

        // Ignoring back makes OK the only exit.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_reset_2);
        initViews();
        bindListeners();
    }
}
