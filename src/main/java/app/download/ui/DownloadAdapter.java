/*
 * Binds a list of AppInfoBean records to rows that are all drawn as finished downloads, and turns
 * taps on a row into callbacks. Tapping the icon passes the app id to the OnItemClickListener. The
 * action button passes the row's current adapter position to
 * OnProcessBtnListener.onProcessClicked. The close button opens a DeleteConfirmDialog, and
 * confirming it sends a tracking event and then calls onDeleteItem. The adapter never changes
 * records itself, so removing the entry and notifying the adapter are left to that listener, while
 * the static helpers turn byte counts into text with two decimals.
 */
package app.download.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import app.downloader.AppInfoBean;
import app.tracking.AppDataTracker;
import app.widget.dialog.DeleteConfirmDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ItemViewHolder> {
    /**
     * Shared with the caller and read by index on every bind and delete, so the caller must notify
     * this adapter after it changes the list.
     */
    private List<AppInfoBean> records;
    private Context context;
    private OnItemClickListener itemClickListener;
    private OnProcessBtnListener processBtnListener;

    public DownloadAdapter(Context context, List<AppInfoBean> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Picks a unit by thresholds and divides with two decimals. 1536 is above 1024, so it becomes
     * "1.50KB", and 1048576 becomes "1.00MB". Exactly 1024 fails the strict > test and stays
     * "1024.00B". Zero and negative sizes also fall to the byte branch, so 0 gives "0.00B".
     */
    public static String formatFileSize(long fileSize) {
        String fileSizeString = "";
        if (fileSize >= 1024 * 1024 * 1024) {
            fileSizeString = divideToString("" + fileSize, 1024 * 1024 * 1024 + "", 2) + "GB";
        } else if (fileSize >= 1024 * 1024) {
            fileSizeString = divideToString("" + fileSize, 1024 * 1024 + "", 2) + "MB";
        } else if (fileSize > 1024) {
            fileSizeString = divideToString("" + fileSize, "1024", 2) + "KB";
        } else {
            fileSizeString = divideToString("" + fileSize, "1", 2) + "B";
        }
        return fileSizeString;
    }

    // 两数相除
    public static String divideToString(String dividend, String divisor, int scale) {
        // Both operands arrive as decimal strings, so BigDecimal works on exact values. A scale of
        // 0 is accepted and gives a whole number; only negative scales are rejected.
        if (scale < 0) {
            throw new IllegalArgumentException("保留的小数位数必须大于零");
        }
        BigDecimal bigDividend = new BigDecimal(dividend);
        BigDecimal bigDivisor = new BigDecimal(divisor);
        // Rounds half down, so 1.125 becomes 1.12. A divisor of "0" throws
        // ArithmeticException, and non-numeric text throws NumberFormatException.
        return bigDividend.divide(bigDivisor, scale, RoundingMode.HALF_DOWN).toString();
    }

    @Override
    public DownloadAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The record is chosen by the holder's adapter position rather than the position argument.
        int rawPosition = holder.getAdapterPosition();

        final AppInfoBean bean = records.get(rawPosition);

        // Every ".apk" in the name is removed, so "Foo.apk" is shown as "Foo".
        holder.nameView.setText(bean.name.replace(".apk", ""));

        String iconUrl = bean.iconUrl;
        if (!TextUtils.isEmpty(iconUrl)) {
            if (!iconUrl.startsWith("http")) {
                iconUrl = "http:" + iconUrl;
            }
            Glide.with(context).load(iconUrl).into(holder.icon);
        }


        // The row ignores the bean's own state: the bar is full, the status shows the completed
        // text and the button shows the downloaded look.
        holder.progressBar.setProgress(100);

        holder.statusView.setText("下载完成");
        holder.actionButton.showDownloaded();


        holder.statusView.setTextColor(Color.parseColor("#2DC076"));

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processBtnListener != null) {
                    // The position is read when the click happens, not when the row was bound, so
                    // it follows later moves in the list.
                    processBtnListener.onProcessClicked(holder.getAdapterPosition());
                }
            }
        });

        // Both sides use the same size, so a 1536-byte app reads "1.50KB/1.50KB".
        holder.progressText.setText(formatFileSize(bean.size) + "/" + formatFileSize(bean.size));
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(bean.appId);
            }
        });

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(context);
                deleteConfirmDialog.show();
                deleteConfirmDialog.setOnClickListener(new DeleteConfirmDialog.OnConfirmClickListener() {
                    @Override
                    public void onConfirm() {
                        // The row is looked up again at confirm time, and the tracking call runs
                        // before the delete is passed on. A row that has left the list meanwhile
                        // has no position and is not deleted again.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        AppInfoBean appInfoBean = records.get(position);
                        //通知这个app删除
                        AppDataTracker.trackAppData(AppDataTracker.clickCode120, appInfoBean.appId);
                        if (processBtnListener != null) {
                            processBtnListener.onDeleteItem(position);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as no rows.
        return records == null ? 0 : records.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnProcessBtnListener(OnProcessBtnListener listener) {
        this.processBtnListener = listener;
    }

    /**
     * Looks up the views of one item_download row once, so binding only sets their contents.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameView, statusView, progressText;
        private DownloadProgressButton actionButton;
        private ImageView closeButton;
        private ProgressBar progressBar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            progressText = itemView.findViewById(R.id.progress_tv);
            statusView = itemView.findViewById(R.id.download_status);

            actionButton = itemView.findViewById(R.id.download_btn);
            progressBar = itemView.findViewById(R.id.progress_pb);
            closeButton = itemView.findViewById(R.id.download_close);
        }

    }

    public interface OnItemClickListener {
        public void onItemClick(String appId);
    }

    /**
     * Both callbacks get an adapter position, taken when the click happens or when the delete is
     * confirmed.
     */
    public interface OnProcessBtnListener {
        void onProcessClicked(int position);

        void onDeleteItem(int position);
    }
}
