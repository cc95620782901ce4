/*
 * Shows the add-account dialog screen. It copies the edit mode and the error code, heading and
 * message from the launching intent into arguments for an AddAccountDialogFragment, then places
 * that fragment in the container with navigation code "3".
 */
package net.sytavio.bolt.ach;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionBaseActivity;

public class AddAccountDialogActivity extends SessionBaseActivity
{


    private boolean editMode;

    private String errorHead;
    private String errorCode;
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_account);

        // Without extras, the fields keep their defaults: edit mode stays false and all three
        // error strings stay null, and these values are still passed on as arguments.
        if (getIntent().getExtras()!=null){

            editMode = getIntent().getBooleanExtra("isEditMode",false);
            errorCode = getIntent().getStringExtra("errorCode");
            errorHead = getIntent().getStringExtra("errorHead");
            errorMessage = getIntent().getStringExtra("errorMessage");
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AddAccountDialogFragment.newInstance(AddAccountDialogActivity.this);
        Bundle agrs = new Bundle();
        agrs.putBoolean("isEditMode",editMode);
        // Code "3" makes the fragment show the fixed setup title, and makes Next launch
        // AddAccountActivity instead of swapping fragments.
        agrs.putString("isComesFromNavigationMenu","3");
        agrs.putString("errorCode",errorCode);
        agrs.putString("errorHead",errorHead);
        agrs.putString("errorMessage",errorMessage);
        fragment.setArguments(agrs);
        fragmentTransaction.replace(R.id.add_update_ach_container, fragment);
        fragmentTransaction.commit();

    }
}
