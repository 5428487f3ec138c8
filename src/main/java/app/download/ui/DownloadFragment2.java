/*
 * Shows update downloads whose file names carry a "_vu" marker in two lists: pending download
 * tasks, and completed downloads waiting to be installed. On creation it copies the matching
 * entries from the shared DownloadManager and registers a listener. It then asks the server for a
 * version list and queues a "_vu.apk" task for each non-system installed package whose installed
 * versionCode is lower, skipping packages already listed. Each pending row listens to its own task
 * by tag key to show state and speed, and its buttons pause, resume, start or cancel the task.
 * refreshViews shows the empty tip only when both lists are empty, and onPackageChanged drops a
 * package's entries from both lists and from the manager.
 */
package app.download.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import app.downloader.AppInfoBean;
import app.downloader.DownloadItem;
import app.downloader.DownloadListener;
import app.downloader.DownloadListener2;
import app.downloader.DownloadManager;
import app.config.ServerConfig;
import app.util.HttpClient;
import app.util.ClickUtil;
import app.util.InstallUtil;
import app.widget.dialog.ConfirmDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment2 extends Fragment {

    /**
     * Update tasks whose file name contains "_vu". Its order must match the pending adapter's
     * positions, because holders look items up by adapter position.
     */
    public List<DownloadItem> pendingItems;
    /**
     * Completed manager entries whose name contains "_vu", in the same order as the finished
     * adapter's rows.
     */
    public List<AppInfoBean> finishedTasks;

    public RecyclerView unfinishedRecycler;
    public DownloadManager downloadManager;
    public DownloadAdapter unfinishedAdapter;
    public RecyclerView finishedRecycler;
    public FinishedAdapter finishedAdapter;
    public TextView emptyTipView;

    /**
     * Counts onDownloadChanged events that passed both the activity check and the id check.
     */
    public int refreshCount = 0;

    /**
     * Returns true when either list already holds a "_vu" entry for this package. loadRemoteList
     * uses it so a package already listed does not get a second update task.
     */
    public final boolean containsVuPackage(String packageName) {
        for (DownloadItem item : pendingItems) {
            if (item.packageName.equals(packageName) && item.fileName.contains("_vu"))
                return true;
        }
        for (AppInfoBean app : finishedTasks) {
            if (app.packageName.equals(packageName) && app.name.contains("_vu"))
                return true;
        }
        return false;
    }

    /**
     * Returns true only for a non-system app with this package whose installed versionCode is
     * strictly lower. Equal or newer versions, a missing package, a fragment no longer attached
     * or any exception give false.
     */
    public final boolean isOlderVersionInstalled(String packageName, int versionCode) {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // Flags 0 requests no extra package details. Each call scans every installed package,
            // so loadRemoteList does one full scan per server entry.
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packageInfoList.size(); i++) {
                PackageInfo pak = packageInfoList.get(i);
                //非系统应用
                if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    if (pak.packageName.equals(packageName) && pak.versionCode < versionCode)
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "===============获取应用包信息失败");
        }
        return false;
    }

    /**
     * Posts an empty parameter map and expects a JSON object whose "response" array holds entries
     * with vsubject (a package name), version_num, link, subject and icon. An entry is queued only
     * if an older non-system copy is installed and neither list already has it.
     */
    public final void loadRemoteList() {
        Map<String, Object> params = new HashMap<>();
        HttpClient.post(ServerConfig.apiUrl + "/index/mobilegame/vsersion", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject obj = new JSONObject(res);
                    // A missing or non-array "response" throws JSONException into the catch below.
                    // An empty array returns before anything is added.
                    JSONArray array = obj.getJSONArray("response");
                    if (array == null || array.length() == 0)
                        return;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String vsubject = item.getString("vsubject");
                        // The number is read as a double and cast, which truncates it: 12.0 and
                        // 12.7 both become 12.
                        int versionCode = (int) item.getDouble("version_num");
                        // Skips packages that are not installed, are system apps, or are already
                        // at the same or a newer version.
                        if (!isOlderVersionInstalled(vsubject, versionCode))
                            continue;
                        if (containsVuPackage(vsubject))
                            continue;
                        String link = item.getString("link");
                        String title = item.getString("subject");
                        String imagePath = item.getString("icon");
                        addItem(link, title, imagePath, vsubject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    public final void addItem(String link, String title, String imagePath, String vsubject) {
        // The manager creates the task with title + "_vu.apk" as its file name: "Foo" becomes
        // "Foo_vu.apk". That suffix is the marker onCreate and containsVuPackage look for. The
        // task is appended, so the insert is reported at the last index.
        pendingItems.add(downloadManager.addTask(link, title + "_vu.apk", vsubject, imagePath));
        unfinishedAdapter.notifyItemInserted(pendingItems.size() - 1);
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadManager = DownloadManager.getInstance();
        // Registered here and removed in onDestroy, so the listener lives as long as the fragment
        // rather than its view.
        downloadManager.addListener(downloadListener);
        List<DownloadItem> tasks = downloadManager.getDownloadItems();
        pendingItems = new ArrayList<>();
        for (DownloadItem item : tasks) {
            // Only "_vu" tasks are kept, so the manager's other downloads are not shown here.
            if (item.fileName.contains("_vu")) {
                pendingItems.add(item);
            }
        }
        List<AppInfoBean> apps = downloadManager.getAppInfoList();
        finishedTasks = new ArrayList<>();
        for (AppInfoBean item : apps) {
            // Keeps only entries that are both completed and marked "_vu".
            if (!item.isCompleted() || !item.name.contains("_vu"))
                continue;
            finishedTasks.add(item);
        }

        // Runs after both lists are filled, so containsVuPackage already sees the existing
        // entries.
        loadRemoteList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.removeListener(downloadListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        emptyTipView = view.findViewById(R.id.tipsEmpty);
        unfinishedRecycler = view.findViewById(R.id.download_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        unfinishedRecycler.setLayoutManager(manager);
        unfinishedAdapter = new DownloadAdapter();
        unfinishedRecycler.setAdapter(unfinishedAdapter);
        // 已下载完成的列表
        finishedRecycler = view.findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager finishedManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        finishedRecycler.setLayoutManager(finishedManager);
        finishedAdapter = new FinishedAdapter();
        finishedRecycler.setAdapter(finishedAdapter);
        // The finished list is made visible only when it has entries. Otherwise it keeps the
        // visibility the layout gives it.
        if (finishedTasks != null && finishedTasks.size() > 0)
            finishedRecycler.setVisibility(View.VISIBLE);
        emptyTipView.setText("没有可更新的游戏~");
        refreshViews();
        return view;
    }

    /**
     * Acts only on tasks found in pendingItems by id, and only recomputes the empty tip. Row text
     * and progress change through each holder's own DownloadListener2 callbacks.
     */
    public DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadAdded(AppInfoBean appInfoBean) {
        }

        @Override
        public void onDownloadUpdated(AppInfoBean appInfoBean) {
            if (!containsItemId(appInfoBean.id))
                return;
            refreshViews();
        }

        @Override
        public void onDownloadChanged(boolean complete, AppInfoBean appInfoBean) {
            // Events that arrive once there is no activity, or while it is finishing, are dropped.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            if (!containsItemId(appInfoBean.id))
                return;
            refreshCount++;
            refreshViews();
        }
    };

    /**
     * Linear scan of the pending tasks by id, used to filter manager events.
     */
    public final boolean containsItemId(long id) {
        for (DownloadItem item : pendingItems) {
            if (item.id == id)
                return true;
        }
        return false;
    }

    public void onPackageChanged(String packageName) {
        removeByPackage(packageName);
    }

    /**
     * One pending row. It is also the DownloadListener2 attached to its item in onBindViewHolder,
     * and it caches the last reported state so onClick knows what the button should do.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, DownloadListener2 {

        public ImageView icon;
        public TextView nameText;
        public TextView statusText;
        public DownloadProgressButton progressButton;
        /**
         * Baseline for the speed reading: bytes and time at the last shown speed, starting at zero
         * bytes and the holder's creation time.
         */
        public long lastBytes = 0;
        public long lastTime = System.currentTimeMillis();
        public DecimalFormat format = new DecimalFormat("0.0");
        /**
         * Last state reported for taskKey. It stays 0 until the first callback for this row's key.
         */
        public int state;
        public String taskKey;

        public DownloadViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameText = itemView.findViewById(R.id.download_name);
            statusText = itemView.findViewById(R.id.download_status);
            progressButton = itemView.findViewById(R.id.download_btn);
            itemView.findViewById(R.id.download_close).setOnClickListener(this);
            itemView.setOnClickListener(this);
            progressButton.setOnClickListener(this);
        }

        // States: 0 waiting, 1 downloading, 2 completed, 3 failed, 4 paused, 5 not started
        @Override
        public void onStateChanged(String key, int state) {
            // Callbacks for any key other than the row's current task key are ignored, so a holder
            // rebound to another item does not show the previous item's state.
            if (!key.equals(taskKey))
                return;
            this.state = state;
            switch (state) {
                case DownloadItem.WAITING:
                    statusText.setText("待更新");
                    break;
                case DownloadItem.DOWNLOADING:
                    statusText.setText("下载中");
                    break;
                case DownloadItem.FAILED:
                    statusText.setText("下载失败");
                    progressButton.showFailed();
                    break;
                case DownloadItem.PAUSED:
                    statusText.setText("已暂停");
                    break;
                case 5:
                    statusText.setText("未开始");
                    progressButton.showIdle();
                    break;
                case DownloadItem.COMPLETED:
                    statusText.setText("下载完成");
                    break;
            }

            // Completed and downloading each get their own colour, and every other state uses
            // grey.
            if (state == DownloadItem.COMPLETED) {
                statusText.setTextColor(Color.parseColor("#2DC076"));
            } else if (state == DownloadItem.DOWNLOADING) {
                statusText.setTextColor(Color.parseColor("#FFAE00"));
            } else {
                statusText.setTextColor(Color.parseColor("#999999"));
            }
        }

        @Override
        public void onProgressChanged(AppInfoBean appInfoBean, String key, long downloadBytes, long totalBytes) {
            if (!key.equals(taskKey))
                return;
            // Math.max avoids dividing by zero when the total is still 0. For example, 250 of 1000
            // bytes gives 25.0.
            float percent = downloadBytes * 100f / Math.max(totalBytes, 1);
            if (progressButton.getState() == 3)
                return;
            progressButton.setProgress(percent);
            // With no bytes yet, the speed is not computed and the baseline stays unchanged.
            if (downloadBytes == 0)
                return;
            long now = System.currentTimeMillis();
            // Speed updates at most every 500 ms. The baseline is kept between readings, so the
            // next reading covers every byte since the last one shown.
            if (now - lastTime < 500)
                return;
            // Bytes since the last reading over the milliseconds since then, in whole KB per
            // second. For example, 3000 new bytes in 500 ms gives 5.
            float speed = (downloadBytes - lastBytes) * 1000 / (now - lastTime) / 1024;
            // The integer division truncates before the result becomes a float, so 5 shows as
            // "5.0KB/S". At 1024 or more it switches to M/S with one decimal: 2048 gives "2.0M/S".
            if (speed < 1024) {
                statusText.setText(speed + "KB/S");
            } else {
                statusText.setText(format.format(speed / 1024) + "M/S");
            }
            // The baseline moves only after a speed has been shown.
            lastBytes = downloadBytes;
            lastTime = now;
        }

        public void setTaskKey(String key) {
            taskKey = key;
        }

        /**
         * A single handler serves the whole row, the progress button and the close button. The row
         * itself matches neither id, so clicking it does nothing beyond these checks.
         */
        @Override
        public void onClick(View v) {
            if (ClickUtil.isFastClick())
                return;
            int position = getAdapterPosition();
            // A row that is being laid out or has just been removed has no position.
            if (position == RecyclerView.NO_POSITION)
                return;
            // Relies on pendingItems being in the same order as the adapter.
            final DownloadItem item = pendingItems.get(position);
            if (R.id.download_btn == v.getId()) {
                // Waiting and failed fall through to start(), and not started (5) starts too.
                // Downloading pauses, paused resumes, and completed or anything else does nothing.
                switch (state) {
                    case DownloadItem.WAITING:
                        break;
                    case DownloadItem.DOWNLOADING:
                        item.pause();
                        progressButton.showPaused();
                        return;
                    case DownloadItem.FAILED:
                        break;
                    case DownloadItem.PAUSED:
                        item.resume();
                        progressButton.showResumed();
                        return;
                    case 5:
                        item.start();
                        progressButton.showStarted();
                        return;
                    default:
                        return;
                }
                item.start();
                progressButton.showStarted();
            } else if (R.id.download_close == v.getId()) {
                // The lambda passed here calls removeItem with the item and position captured at
                // click time.
                new ConfirmDialog(getActivity(), "确认是否删除该下载任务",
                        "确定", true,
                        "取消", () -> {
                    removeItem(item, position);
                }, null).show();

            }
        }

        /**
         * The contains check makes a second confirmation for an already removed item do nothing.
         * The task is cancelled in the manager before it leaves the list, and the captured
         * position is reported as removed.
         */
        private void removeItem(DownloadItem item, int position) {
            if (!pendingItems.contains(item))
                return;
            item.cancel();
            pendingItems.remove(item);
            unfinishedAdapter.notifyItemRemoved(position);
            refreshViews();
        }

    }

    /**
     * Reads both lists and emptyTipView, so it needs onCreate and onCreateView to have run.
     */
    public final void refreshViews() {
        emptyTipView.setVisibility(pendingItems.isEmpty() && finishedTasks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes its inflater from getContext() when it is constructed, which happens in onCreateView
     * while the fragment is attached.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

        public LayoutInflater inflater;

        public DownloadAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_download_vu, parent, false);
            return new DownloadViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
            DownloadItem item = pendingItems.get(position);
            // The tag is the key that the holder's callbacks are matched against.
            holder.setTaskKey(item.tag);
            item.addListener(holder);
            // Only the marker is stripped: "Foo_vu.apk" is shown as "Foo.apk".
            holder.nameText.setText(item.fileName.replace("_vu", ""));
            String url = item.iconUrl;
            if (!url.startsWith("http"))
                url = "http:" + url;
            Glide.with(getContext()).load(url)
                    .into(holder.icon);
        }

        @Override
        public int getItemCount() {
            return pendingItems == null ? 0 : pendingItems.size();
        }
    }

    /**
     * Rows for completed updates. The button installs the APK at the entry's filePath, and the
     * close button removes the entry after confirmation.
     */
    public class FinishedAdapter extends RecyclerView.Adapter<FinishedViewHolder> {

        public LayoutInflater inflater;

        public FinishedAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public FinishedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_download, parent, false);
            return new FinishedViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FinishedViewHolder holder, int position) {
            AppInfoBean item = finishedTasks.get(position);
            holder.bindName(item.name);
            // Both the extension and the marker are stripped: "Foo_vu.apk" shows as "Foo".
            holder.nameText.setText(item.name.replace(".apk", "").replace("_vu", ""));
            String url = item.iconUrl;
            if (!url.startsWith("http"))
                url = "http:" + url;
            Glide.with(getContext()).load(url)
                    .into(holder.icon);
            holder.statusText.setText("待更新");
            holder.statusText.setTextColor(Color.parseColor("#2DC076"));
            holder.progressButton.showFinished();
            holder.progressButton.setOnClickListener(v -> InstallUtil.installApk(getActivity(), item.filePath));
            // The position is read when close is clicked, not at bind time, so it follows rows
            // that have moved since binding.
            holder.closeButton.setOnClickListener(v -> confirmRemove(holder.getAdapterPosition(), v));
        }

        private void confirmRemove(int position, View v) {
            new ConfirmDialog(getActivity(), "确认是否删除该下载任务",
                    "确定", true,
                    "取消", () -> {
                removeAt(position);
            }, null).show();
        }

        /**
         * Removes the entry from the manager first, then from the list, then reports the removal
         * at the captured position.
         */
        private void removeAt(int position) {
            // A row that has already left the list has no position.
            if (position == RecyclerView.NO_POSITION)
                return;
            AppInfoBean app = finishedTasks.get(position);
            downloadManager.removeApp(app);
            finishedTasks.remove(app);
            finishedAdapter.notifyItemRemoved(position);
            refreshViews();
        }

        @Override
        public int getItemCount() {
            return finishedTasks == null ? 0 : finishedTasks.size();
        }
    }

    /**
     * Pending tasks for the package are dropped from the list whatever their state, but they are
     * not cancelled here. From the finished list, only completed entries go. The manager then
     * loses every completed "_vu" entry for the package, including any that were not shown.
     */
    public void removeByPackage(String packageName) {
        boolean pendingChanged = false, finishedChanged = false;
        // Iterator.remove deletes entries during the loop without a
        // ConcurrentModificationException.
        for (Iterator<DownloadItem> iterator = pendingItems.iterator(); iterator.hasNext(); ) {
            DownloadItem item = iterator.next();
            if (item.packageName.equals(packageName)) {
                iterator.remove();
                pendingChanged = true;
            }
        }
        for (Iterator<AppInfoBean> iterator = finishedTasks.iterator(); iterator.hasNext(); ) {
            AppInfoBean app = iterator.next();
            if (!app.isCompleted() || !app.packageName.equals(packageName))
                continue;
            iterator.remove();
            finishedChanged = true;
        }
        if (pendingChanged) {
            // The whole data set is reported because several rows at different positions may have
            // gone.
            unfinishedAdapter.notifyDataSetChanged();
        }
        if (finishedChanged) {
            finishedAdapter.notifyDataSetChanged();
        }
        List<AppInfoBean> fullList = downloadManager.getAppInfoList();
        for (AppInfoBean app : fullList) {
            if (!app.isCompleted() || !app.packageName.equals(packageName) || !app.name.contains("_vu"))
                continue;
            downloadManager.removeApp(app);
        }
        refreshViews();
    }

    /**
     * Only holds the row's views. FinishedAdapter sets its click listeners on each bind.
     */
    public class FinishedViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView nameText;
        public TextView statusText;
        public DownloadProgressButton progressButton;
        public ImageView closeButton;

        public FinishedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameText = itemView.findViewById(R.id.download_name);
            statusText = itemView.findViewById(R.id.download_status);
            progressButton = itemView.findViewById(R.id.download_btn);
            closeButton = itemView.findViewById(R.id.download_close);
        }

        public void bindName(String name) {
        }
    }
}
