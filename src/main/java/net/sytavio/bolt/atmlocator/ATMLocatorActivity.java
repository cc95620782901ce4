/*
 * Shows the ATM locator: on creation it places an AtmLocatorHostFragment in its container and
 * makes the cancel button close the activity.
 */
package net.sytavio.bolt.atmlocator;

import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionBaseActivity;

public class ATMLocatorActivity extends SessionBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atm_locator);

        ((Button) findViewById(R.id.atm_cancel)).setOnClickListener(view -> {
            finish();
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AtmLocatorHostFragment.newInstance(ATMLocatorActivity.this);
        fragmentTransaction.replace(R.id.atm_locator_container, fragment);
        // This commit runs inside onCreate, before any state is saved, so a plain commit does not
        // throw.
        fragmentTransaction.commit();
    }
}
