/*
 * Shows the privacy agreement text from resources in a ConfirmDialog and sends its two buttons to
 * a PrivacyListener instead of Runnables, so the caller must handle both outcomes.
 */
package app.common.core.ui.dialog;

import android.app.Activity;

import com.telvafen.dabaoapp.R;

import app.widget.dialog.ConfirmDialog;

/** The user agreement and privacy policy, with agree and reject; it cannot be cancelled. */
public class PrivacyDialog extends ConfirmDialog {

    private final PrivacyListener listener;

    public PrivacyDialog(Activity activity, int type, PrivacyListener listener) {
        // No actions are passed, because onPositive and onNegative are overridden below; false
        // keeps the agree button in the normal colour.
        super(activity, activity.getString(R.string.privacy_agreement), "同意", false, "不同意", null, null);
        this.listener = listener;
        // Not cancellable, so the back key and taps outside cannot close it without a choice.
        setCancelable(false);
    }

    @Override
    protected void onPositive() {
        listener.onAgree();
    }

    @Override
    protected void onNegative() {
        listener.onReject();
    }

    public interface PrivacyListener {
        void onAgree();

        void onReject();
    }
}
