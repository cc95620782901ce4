/*
 * Waits for the OK button, then starts Login with CLEAR_TOP and appLaunch false and finishes
 * itself; Back is swallowed, so OK is the only exit.
 */
package net.sytavio.bolt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.cnb.cardmanager.R;

public class UsernameRecovery2 extends SessionBaseActivity implements Screen {
    private Button doneButton;

    public void initViews() {
        doneButton = (Button) findViewById(R.id.btn_ok);
    }

    public void setupListeners(){
        doneButton.setOnClickListener(okClickListener);
    }

    private final View.OnClickListener okClickListener = view -> {
        if(view.getId() == R.id.btn_ok) {
            Intent intent = new Intent(this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("appLaunch", false);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username_recovery_2);

        // initViews assigns doneButton, which setupListeners dereferences, so the order matters.
        initViews();
        setupListeners();
    }

    @Override
    public void onBackPressed(){
    }
}
