/*
 * Builds its single red text item in code and calls the listener after dismissing itself.
 */
package app.widget.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup under its anchor with one delete item. */
public class DeletePopup extends PopupWindow {

    private OnDeleteClickListener listener;

    public DeletePopup(Activity activity) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView item = new TextView(activity);
        item.setText("删除");
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        // Padding is in pixels, not dp.
        item.setPadding(40, 20, 40, 20);
        // The popup is dismissed before the listener runs, and a press with no listener only
        // dismisses it.
        item.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onDelete();
            }
        });
        setContentView(item);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E53935")));
        // With focusable on and a background drawable set, a touch outside or the back key
        // dismisses the popup.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setDeleteOnClickListener(OnDeleteClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Shown below the anchor, aligned to its left edge.
        showAsDropDown(anchor);
    }

    public interface OnDeleteClickListener {
        void onDelete();
    }
}
