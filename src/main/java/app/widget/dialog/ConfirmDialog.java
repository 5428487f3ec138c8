/*
 * Inflates dialog_confirm, fills its title and two buttons, and sends each click through dismiss
 * and then an overridable hook. Subclasses override onPositive or onNegative to route clicks
 * elsewhere and pass null actions.
 */
package app.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

/**
 * A title with a positive and a negative button. Each button dismisses the dialog, then runs its
 * action; a null action only dismisses. isDanger makes the positive button red.
 */
public class ConfirmDialog extends Dialog {

    private final Runnable positiveAction;
    private final Runnable negativeAction;

    public ConfirmDialog(Context context, String title, String positive, boolean isDanger, String negative,
                         Runnable positiveAction, Runnable negativeAction) {
        super(context);
        this.positiveAction = positiveAction;
        this.negativeAction = negativeAction;
        // setContentView must come first, since findViewById searches the inflated layout.
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        Button positiveButton = findViewById(R.id.dialog_positive);
        positiveButton.setText(positive);
        positiveButton.setTextColor(isDanger ? Color.parseColor("#E53935") : Color.parseColor("#1976D2"));
        positiveButton.setOnClickListener(v -> {
            // The dialog closes before the hook runs, so the hook sees it already dismissed.
            dismiss();
            onPositive();
        });
        Button negativeButton = findViewById(R.id.dialog_negative);
        negativeButton.setText(negative);
        negativeButton.setOnClickListener(v -> {
            dismiss();
            onNegative();
        });
    }

    /**
     * The default hook; a subclass override replaces the Runnable entirely.
     */
    protected void onPositive() {
        if (positiveAction != null) {
            positiveAction.run();
        }
    }

    protected void onNegative() {
        if (negativeAction != null) {
            negativeAction.run();
        }
    }
}
