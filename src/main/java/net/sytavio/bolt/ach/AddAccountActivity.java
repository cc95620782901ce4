/*
 * Shows the add-account form for a new account: on creation it puts an AddUpdateAchAccountFragment
 * into the container with edit mode off and navigation code "3".
 */
package net.sytavio.bolt.ach;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.SessionBaseActivity;

public class AddAccountActivity extends SessionBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AddUpdateAchAccountFragment.newInstance(AddAccountActivity.this);
        Bundle agrs = new Bundle();
        agrs.putBoolean("isEditMode",false);
        agrs.putString("isComesFromNavigationMenu","3");
        fragment.setArguments(agrs);
        fragmentTransaction.replace(R.id.add_update_ach_container, fragment);
        // Allowing state loss means the commit does not throw if state has already been saved, but
        // the transaction may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
