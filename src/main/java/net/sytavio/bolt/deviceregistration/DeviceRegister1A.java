/*
 * The first device-registration screen has two buttons: cancel goes back to Login, and submit
 * opens DeviceRegister1B. onCreate sets the layout first, then runs bindViews before
 * setClickListeners, because the listeners are attached to the buttons that bindViews looks up.
 */
package net.sytavio.bolt.deviceregistration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.Screen;
import net.sytavio.bolt.SessionBaseActivity;

public class DeviceRegister1A extends SessionBaseActivity implements Screen {

    private Button cancelButton;
    private Button submitButton;

    @Override
    public void bindViews() {
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void setClickListeners() {
        cancelButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Back is swallowed, so the user can leave only through the two buttons.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceregistration_1a);
        bindViews();
        setClickListeners();
    }

    private final View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.btn_cancel:
                Intent loginIntent = new Intent(DeviceRegister1A.this, Login.class);
                // CLEAR_TOP removes any activities above an existing Login on the stack, and
                // finish removes this screen as well.
                loginIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("appLaunch", false);

                startActivity(loginIntent);
                finish();
                break;
            case R.id.btn_submit:
                Intent intent = new Intent(DeviceRegister1A.this, DeviceRegister1B.class);
                // This screen stays under DeviceRegister1B, whose cancel starts a new instance of
                // this class rather than returning here.
                startActivity(intent);
                break;
        }
    };
}
