package net.sytavio.bolt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.cnb.cardmanager.R;

/**
 * Sign-in screen. Opened with the boolean extras appLaunch (from launch or the greeter) and
 * logoutValue (after the server ended the session).
 */
public class Login extends SessionBaseActivity {

    private Context activityContext;
    private EditText usernameField, passwordField;
    private Button loginButton;
    private TextView logoutMessage, registerLink, forgotPasswordLink;

    public void initViews() {
        activityContext = this;
        usernameField = findViewById(R.id.et_username);
        passwordField = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        logoutMessage = findViewById(R.id.tv_logout_message);
        registerLink = findViewById(R.id.tv_register);
        forgotPasswordLink = findViewById(R.id.tv_forgot_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        Intent intent = getIntent();
        logoutMessage.setVisibility(intent.getBooleanExtra("logoutValue", false) ? View.VISIBLE : View.GONE);
    }
}
