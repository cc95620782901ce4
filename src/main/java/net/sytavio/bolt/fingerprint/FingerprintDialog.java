/*
 * Shows a bottom-sheet prompt with the app icon, title, subtitle, description, a status line and a
 * cancel button. FingerprintAuth creates it, sets the texts through the setters and updates the
 * status line from sensor callbacks. The layout is inflated in the constructor, so the setters
 * work on any built instance.
 */
package net.sytavio.bolt.fingerprint;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.cnb.cardmanager.R;
import net.sytavio.bolt.cache.CachePrefs;
import net.sytavio.bolt.services.SessionManager;

public class FingerprintDialog extends BottomSheetDialog implements View.OnClickListener {

    private Button                  cancelButton;
    private Context                 context;

    private ImageView               logoView;
    private TextView                titleView;
    private TextView                subtitleView;
    private TextView                descriptionView;
    private TextView                statusView;

    FingerprintDialog(Context context, final FingerprintListener listener) {
        super(context, R.style.BottomSheetDialogTheme);

        // The application context is kept for the preference write in the cancel handler; the icon
        // lookup uses the dialog's own context.
        this.context = context.getApplicationContext();
        initViews();
    }

    private void initViews() {
        View view = getLayoutInflater().inflate(R.layout.dialog_fingerprint_bottom_sheet, null);

        setContentView(view);

        cancelButton = findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener((view1) -> {
            // While the shared session is loading, a cancel stores "0" as the fingerprint value
            // before the dialog closes; otherwise it only dismisses.
            if (SessionManager.getInstance().loading) {
                CachePrefs.saveFingerprint("0", context);
            }
            dismiss();
        });

        logoView = findViewById(R.id.img_logo);
        titleView = findViewById(R.id.item_title);
        statusView = findViewById(R.id.item_status);
        subtitleView = findViewById(R.id.item_subtitle);
        descriptionView = findViewById(R.id.item_description);
        loadAppIcon();
    }

    private void loadAppIcon() {
        // If the icon lookup fails, the error is printed and the image view keeps whatever the
        // layout gives it.
        try {
            PackageManager packageManager = this.getContext().getPackageManager();
            Drawable drawable = packageManager.getApplicationIcon(context.getPackageName());
            logoView.setImageDrawable(drawable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void setButtonText(String text) {
        cancelButton.setText(text);
    }

    void setDescriptionText(String text) {
        descriptionView.setText(text);
    }

    void setSubtitleText(String text) {
        subtitleView.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    void setStatusText(String text) {
        statusView.setText(text);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
