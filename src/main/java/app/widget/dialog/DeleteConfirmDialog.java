/*
 * Reuses ConfirmDialog with a red confirm button and sends both buttons to one replaceable
 * listener.
 */
package app.widget.dialog;

import android.content.Context;

/** Asks before an app is deleted; the listener is read when a button is pressed. */
public class DeleteConfirmDialog extends ConfirmDialog {

    private OnConfirmClickListener listener;

    public DeleteConfirmDialog(Context context) {
        // Null actions, because onPositive and onNegative are overridden below.
        super(context, "确认是否删除该应用", "确定", true, "取消", null, null);
    }

    public void setOnClickListener(OnConfirmClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPositive() {
        // With no listener set, a press only dismisses the dialog.
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    protected void onNegative() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface OnConfirmClickListener {
        void onConfirm();

        void onCancel();
    }
}
