/*
 * Shows an ACH account error or setup prompt and routes the user onward from it. The host passes
 * the error texts and a navigation code as arguments. onCreate reads them, onCreateView binds the
 * views and fills them, and onClick uses the same code to decide where Cancel and Next lead. The
 * context given to newInstance is kept and later used to build intents and the next fragment.
 */
package net.sytavio.bolt.ach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.CardAccountsFragment;
import net.sytavio.bolt.Login;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.util.AppUtils;

public class AddAccountDialogFragment extends Fragment implements View.OnClickListener {


    private Button cancelButton;
    private TextView errorHeadText;
    private TextView errorTopHeadText;
    private TextView cardErrorText;


    private String errorTopHead;
    private String errorHead;
    private String errorMessage;
    private String comesFromNavigationMenu;


    private Context context;


    /**
     * Stores the caller's context on the new fragment; a fragment made with the bare constructor
     * has no context, and onClick needs one.
     */
    public static AddAccountDialogFragment newInstance(Context context) {
        AddAccountDialogFragment fragment = new AddAccountDialogFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * Both buttons share this fragment as their click listener, so onClick tells them apart by
     * view id.
     */
    private void bindViews(View view) {
        errorTopHeadText = (TextView) view.findViewById(R.id.textViewErrorTopHead);
        errorHeadText = (TextView) view.findViewById(R.id.tv_error_head);
        cardErrorText = (TextView) view.findViewById(R.id.textViewCardError);
        Button nextButton = (Button) view.findViewById(R.id.btn_next);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    // Puts every sentence of the message into its own paragraph.
    private String formatMessage(String text){

        // Null or dot-free messages come back unchanged. For example, "Bank not found. Try again."
        // becomes "Bank not found.\n\n Try again.\n\n".
        if (text!=null && text.contains(".")){
            try{
                return text.replaceAll("\\.",".\n\n");
            }catch (Exception ex){
                AppUtils.logError(ex.toString());
                return text;
            }
        }
        return text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_add_account_dialog, container, false);
        SessionManager session = SessionManager.getInstance();

        bindViews(view);

            // Any code other than "3" shows the supplied top heading and marks on the shared
            // session that this dialog was shown; code "3" shows the fixed setup title instead.
            if(!comesFromNavigationMenu.equalsIgnoreCase("3")){
                errorTopHeadText.setText(errorTopHead);
                session.achDialogShown=true;
            }else{
                errorTopHeadText.setText(getString(R.string.shazam_bolt_setup));
            }

            cancelButton.setText(getString(R.string.cancel));
            errorHeadText.setText(errorHead);

            String errorMsg=formatMessage(errorMessage);


            cardErrorText.setText(errorMsg);

        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before onCreateView runs, so the fields are already set
        // when the views are filled.
        if (getArguments() != null) {
            String errorCode = getArguments().getString("errorCode");
            errorTopHead = getArguments().getString("errorTopHead");
            errorHead = getArguments().getString("errorHead");
            errorMessage = getArguments().getString("errorMessage");
            comesFromNavigationMenu = getArguments().getString("isComesFromNavigationMenu");
        }
    }


    @Override
    public void onClick(View view) {
        Fragment fragment;
        FragmentTransaction fragmentTransaction;


        switch (view.getId()) {
            case R.id.btn_cancel:

                // Code "0" clears the back stack down to and including the entry named
                // "root_fragment". It then shows the card accounts list in the main frame as a new
                // back stack entry.
                if (comesFromNavigationMenu.equalsIgnoreCase("0")) {
                    fragment= CardAccountsFragment.newInstance(context);
                    FragmentManager fragmentManager= getFragmentManager();
                    fragmentManager.popBackStack("root_fragment",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else  if (comesFromNavigationMenu.equalsIgnoreCase("1")||comesFromNavigationMenu.equalsIgnoreCase("4")) {

                    FragmentManager fragmentManager= getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commitAllowingStateLoss();
                    fragmentManager.popBackStack();

                } else {
                    Intent intent = new Intent(context, Login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("appLaunch", false);
                    startActivity(intent);
                    Objects.requireNonNull(getActivity()).finish();
                }
                break;
            case R.id.btn_next:
                // In the standalone flow, Next opens AddAccountActivity. Otherwise it pushes the
                // add-account form into the main frame and passes the same navigation code on, so
                // the form's routing matches this one.
                if (comesFromNavigationMenu.equalsIgnoreCase("3")) {
                    Intent intent=new Intent( context, AddAccountActivity.class);
                    intent.putExtra("isEditMode",false);
                    context.startActivity(intent);
                } else {
                    fragment= AddUpdateAchAccountFragment.newInstance(context);
                    Bundle agrs = new Bundle();
                    agrs.putBoolean("isEditMode",false);
                    agrs.putString("isComesFromNavigationMenu",comesFromNavigationMenu);
                    fragment.setArguments(agrs);
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    // The back stack entry is named after the fragment class, so it can later be
                    // popped by that name.
                    fragmentTransaction.addToBackStack(fragment.getClass().getName());
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }

                break;
        }

    }
}
