/*
 * Reads the card number and expiry extras in onCreate before binding views and the Done listener,
 * so Done forwards null values when the screen was started without extras. Back is consumed, which
 * leaves Done as the only way forward.
 */
package net.sytavio.bolt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.userregistration.UserRegister1;

/**
 * Shows session.termsText as the terms text. Done starts UserRegister1 with the card number and
 * expiry this screen was started with.
 */
public class TermsConditions extends SessionBaseActivity implements Screen{

    private Button doneButton;
    Bundle extras;
    private String cardNumber, expMonth, expYear;
    SessionManager session = null;

    public void initViews() {
        TextView tvTerms = (TextView) findViewById(R.id.tv_terms);
        // Without termsText the TextView keeps the text from its layout.
        if(session.termsText != null) {
            tvTerms.setText(session.termsText);
        }
        doneButton = (Button) findViewById(R.id.btn_done);
    }

    public void setupListeners(){
        doneButton.setOnClickListener(doneClickListener);
    }

    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_done) {
            Intent intent = new Intent(TermsConditions.this, UserRegister1.class);

            intent.putExtra("CardNumber",cardNumber);
            intent.putExtra("ExpMonth",expMonth);
            intent.putExtra("ExpYear",expYear);
            // Back=true is also passed to UserRegister1 alongside the card details.
            intent.putExtra("Back",true);

            // This activity is not finished, so it stays below UserRegister1.
            startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        session = SessionManager.getInstance();

        extras = getIntent().getExtras();
        if(extras != null) {
            cardNumber = extras.getString("CardNumber");
            expMonth = extras.getString("ExpMonth");
            expYear = extras.getString("ExpYear");
        }

        // initViews assigns doneButton, so it must run before setupListeners.
        initViews();
        setupListeners();
    }

    @Override
    public void onBackPressed(){
    }
}
