/*
 * Shows the DownloadManager's work as two lists: tasks still tracked as DownloadItem, and
 * completed apps as AppInfoBean. onCreate copies both lists from the manager, leaving out names
 * containing "_vu" and apps that are not completed, and registers an observer that onDestroy
 * removes. onCreateView builds one RecyclerView per list, and updateEmptyView shows a tip only
 * while both lists are empty. Each task row registers itself on its DownloadItem and filters
 * events by tag to show state, progress and speed, and its clicks start, pause, resume or delete
 * the task. Finished rows install or open the app, and findAndUpdateItem lets the host mark a row
 * installed by package name.
 */
package app.download.ui;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import app.widget.dialog.ConfirmDialog;
import app.widget.dialog.DeletePopup;
import app.util.ClickUtil;
import app.util.InstallUtil;
import app.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class DownloadFragment extends Fragment {
    private RecyclerView taskRecyclerView, finishedRecyclerView;
    private List<DownloadItem> taskList;
    private List<AppInfoBean> finishedList;
    private TaskAdapter taskAdapter;
    private FinishedAdapter finishedAdapter;
    private DownloadManager downloadManager;
    private TextView tipsEmpty;

    /**
     * Increased once for each completion event of a task that is in taskList.
     */
    private int completedCount = 0;

    /**
     * Manager-wide observer. Events for ids that are not in taskList are dropped, so only tasks
     * listed here change the empty tip.
     */
    private DownloadListener observer = new DownloadListener() {
        @Override
        public void onDownloadChanged(boolean complete, AppInfoBean result) {
            // Events can arrive after the activity is gone, and this stops them from touching the
            // views then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (!containsTaskId(result.id)) {
                return;
            }

            if (complete) {
                completedCount++;

                updateEmptyView();
            }
        }


        @Override
        public void onDownloadUpdated(AppInfoBean result) {
            if (!containsTaskId(result.id)) {
                return;
            }

            updateEmptyView();
        }


        @Override
        public void onDownloadAdded(AppInfoBean result) {
        }

    };


    /**
     * Linear scan over taskList comparing ids, so each event costs one pass over the tasks.
     */
    private boolean containsTaskId(long taskId) {
        for (DownloadItem item : taskList) {
            if (item.id == taskId) {
                return true;
            }
        }

        return false;
    }

    private boolean isPackageInstalled(String packageName) {//判断应用是否安装
        // Fetches every installed package on each call and compares names without regard to case.
        // Finished rows call this on every bind and every click.
        List<PackageInfo> pinfo = getActivity().getPackageManager().getInstalledPackages(0);
        for (int j = 0; j < pinfo.size(); j++) {
            if (pinfo.get(j).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    public void findAndUpdateItem(String packageName){
        //先获取下载列表
        DownloadItem item;
        // Tasks are searched before finished apps, and only the first match is updated. A package
        // found in neither list changes nothing, and every match is shown as installed.
        for(int i=0;i<taskList.size();i++){
            item = taskList.get(i);
            if(!StringUtil.isEmpty(item.packageName)&&item.packageName.equals(packageName)){
                updateItemView(true, i,false);
                return;
            }
        }
        AppInfoBean appInfoBean;
        for(int i=0;i<finishedList.size();i++){
            appInfoBean = finishedList.get(i);
            if(!StringUtil.isEmpty(appInfoBean.packageName)&&appInfoBean.packageName.equals(packageName)){
                updateItemView(true, i,true);
                return;
            }
        }
    }

    /**
     * installed picks the installed or downloaded look. finished picks which list and
     * RecyclerView to use: the finished apps, or else the tasks. position is an index into that
     * list, and the row shown for it is changed.
     */
    private void updateItemView(boolean installed,int position,boolean finished){
        RecyclerView.ViewHolder holder;
        if(!finished){
            // Out-of-range positions are ignored, so an index from a list that has since shrunk
            // cannot throw.
            if(position<0||position>=taskList.size()){
                return;
            }
            holder = taskRecyclerView.findViewHolderForAdapterPosition(position);
        }else{
            if(position<0||position>=finishedList.size()){
                return;
            }
            holder = finishedRecyclerView.findViewHolderForAdapterPosition(position);
        }
        // A position with no row shown has nothing to change.
        if(holder==null){
            return;
        }
        View convertView = holder.itemView;

        // The views are found by id instead of through holder fields, so this works for both
        // holder types, which inflate the same list_item_download layout.
        TextView statusView = convertView.findViewById(R.id.download_status);
        DownloadProgressButton actionButton = convertView.findViewById(R.id.download_btn);
        if(installed){
            statusView.setText("已完成");
            actionButton.showInstalled();
            // The package name is read now and kept by the listener, so later changes to the list
            // do not change which app the button opens.
            String packName;
            if(!finished){
                packName = taskList.get(position).packageName;
            }else{
                packName = finishedList.get(position).packageName;
            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InstallUtil.openApp(getActivity(), packName);
                }
            });
        }else{
            statusView.setText("已下载");
            actionButton.showDownloaded();
            String filePath;
            if(!finished){
                // Tasks take the path from DownloadItem.path, while finished apps take
                // AppInfoBean.filePath.
                filePath = taskList.get(position).path;
            }else{
                filePath = finishedList.get(position).filePath;
            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InstallUtil.installApk(getActivity(), filePath);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so the observer lives as long as the fragment
        // and not as long as its view.
        downloadManager = DownloadManager.getInstance();
        downloadManager.addListener(observer);


        List<DownloadItem> tasks = downloadManager.getDownloadItems();
        // taskList is a new list, so removing rows here does not change the manager's own list.
        taskList = new ArrayList<>();
        for (DownloadItem item : tasks) {
            if (!item.fileName.contains("_vu")) {
                taskList.add(item);
            }
        }

        List<AppInfoBean> apps = downloadManager.getAppInfoList();
        // Only completed apps are kept. finishedList is also a separate copy, so
        // removeFinishedItem must tell the manager separately.
        finishedList = new ArrayList<>();
        for (AppInfoBean item : apps) {
            if (!item.isCompleted()) {
                continue;
            }

            if (item.name.contains("_vu")) {
                continue;
            }

            finishedList.add(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager.removeListener(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        tipsEmpty = view.findViewById(R.id.tipsEmpty);
        taskRecyclerView = view.findViewById(R.id.download_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        taskRecyclerView.setLayoutManager(layoutManager);
        taskAdapter = new TaskAdapter();
        taskRecyclerView.setAdapter(taskAdapter);

        finishedRecyclerView = view.findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager finishedLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        finishedRecyclerView.setLayoutManager(finishedLayoutManager);
        finishedAdapter = new FinishedAdapter();
        finishedRecyclerView.setAdapter(finishedAdapter);
        // The finished list is made visible only when it has entries while the view is being
        // built.
        if(finishedList!=null&&finishedList.size()>0){
            finishedRecyclerView.setVisibility(View.VISIBLE);
        }

        updateEmptyView();

        return view;
    }

    private void updateEmptyView() {
        // Needs tipsEmpty, so it may only run after onCreateView has set it.
        tipsEmpty.setVisibility(taskList.isEmpty() && finishedList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onDownloadRemoved(String tag) {
        // Only the first task with a matching tag is removed. If no tag matches, the list stays as
        // it is and only the empty tip is checked again.
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).tag.equals(tag)) {
                taskList.remove(i);
                taskAdapter.notifyItemRemoved(i);
                break;
            }
        }
        updateEmptyView();
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {
        private LayoutInflater inflater;

        public TaskAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onBindViewHolder(TaskViewHolder holder, int position) {
            // Each bind adds this holder as a listener on the task. A recycled holder can still be
            // registered on tasks it showed before, and its tag check makes it react only to the
            // task it shows now.
            DownloadItem task = taskList.get(position);
            holder.setTag(task.tag);
            task.addListener(holder);

            String iconUrl = task.iconUrl;
            if(!iconUrl.startsWith("http")){
                iconUrl = "http:" + iconUrl;
            }
            Glide.with(getContext()).load(iconUrl).into(holder.icon);

            holder.nameView.setText(task.fileName.replace(".apk",""));
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_download, parent, false);
            return new TaskViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return taskList == null ? 0 : taskList.size();
        }
    }

    private class FinishedAdapter extends RecyclerView.Adapter<FinishedViewHolder> {
        private LayoutInflater inflater;

        public FinishedAdapter() {
            inflater = LayoutInflater.from(getContext());
        }


        private void removeFinishedItem(int position) {
            // A row that has already left the list has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The manager is told first, then the same object is removed from finishedList and the
            // row is removed at the same index.
            AppInfoBean appInfo = finishedList.get(position);
            downloadManager.removeApp(appInfo);

            finishedList.remove(appInfo);
            finishedAdapter.notifyItemRemoved(position);
            updateEmptyView();
        }


        private void showDeleteConfirm(int position, View v) {
            String title = "确认是否删除该下载任务";
            String positive = "确定";
            boolean isDanger = true;
            String negative = "取消";

            // The position is the one read when the close button was tapped and is used when the
            // dialog is confirmed. Cancelling does nothing.
            ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                    title, positive, isDanger, negative, () -> removeFinishedItem(position), null);
            dialog.show();
        }

        @Override
        public void onBindViewHolder(FinishedViewHolder holder, int position) {
            AppInfoBean appInfo = finishedList.get(position);
            holder.setTaskTag(appInfo.tag);

            holder.nameView.setText(appInfo.name.replace(".apk",""));

            String iconUrl = appInfo.iconUrl;
            if(!iconUrl.startsWith("http")){
                iconUrl = "http:" + iconUrl;
            }
            Glide.with(getContext()).load(iconUrl).into(holder.icon);

            // The installed check sets the status text and the button look when the row is bound.
            if(isPackageInstalled(appInfo.packageName)){
                holder.statusView.setText("已完成");
                holder.actionButton.showInstalled();
            }else{
                holder.statusView.setText("下载完成");
                holder.actionButton.showDownloaded();
            }
            holder.statusView.setTextColor(Color.parseColor("#2DC076"));

            holder.actionButton.setOnClickListener(v -> {
                // The check runs again on each click, so an install made after binding opens the
                // app instead of reinstalling it.
                if (isPackageInstalled(appInfo.packageName)) {
                    InstallUtil.openApp(getActivity(), appInfo.packageName);
                } else {
                    InstallUtil.installApk(getActivity(), appInfo.filePath);
                }
            });

            holder.closeButton.setOnClickListener(v -> showDeleteConfirm(holder.getAdapterPosition(), v));
        }

        @Override
        public FinishedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_download, parent, false);
            return new FinishedViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return finishedList == null ? 0 : finishedList.size();
        }
    }

    private class FinishedViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon, closeButton;
        private DownloadProgressButton actionButton;
        private TextView nameView, statusView;

        public FinishedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            statusView = itemView.findViewById(R.id.download_status);
            actionButton = itemView.findViewById(R.id.download_btn);
            closeButton = itemView.findViewById(R.id.download_close);


        }

        public void setTaskTag(String tag) {

        }

    }

    /**
     * One task row. It keeps the tag of the task it shows, the last state reported for that tag,
     * and a byte and time baseline for the speed text.
     */
    private class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadListener2 {
        private ImageView icon;
        private TextView nameView, statusView;
        private DownloadProgressButton actionButton;
        /**
         * Starts at 0 until the first onStateChanged for this tag, and onClick uses it to choose
         * the button action.
         */
        private int state;
        private String tag;
        /**
         * The speed baseline. lastTime starts when the holder is created and both fields move
         * forward only after a speed is shown.
         */
        private long lastBytes = 0;
        private long lastTime = System.currentTimeMillis();
        private DecimalFormat format = new DecimalFormat("0.0");

        @Override
        public void onStateChanged(String tag, final int state) {
            if (!tag.equals(this.tag)) {
                return;
            }

            this.state = state;
            // Every case sets the status text, but only FAILED and 5 also change the button look;
            // the click handler sets the button look for the other changes.
            switch (state) {
                case DownloadItem.WAITING: {
                    statusView.setText("下载");
                } break;

                case DownloadItem.DOWNLOADING: {
                    statusView.setText("下载中");
                } break;

                case DownloadItem.PAUSED: {
                    statusView.setText("已暂停");
                } break;

                case DownloadItem.COMPLETED: {
                    statusView.setText("下载完成");
                } break;

                case DownloadItem.FAILED: {
                    statusView.setText("下载失败");
                    actionButton.showFailed();
                } break;

                case 5: { // not started
                    statusView.setText("未开始");
                    actionButton.showIdle();
                } break;
            }

            // Completed and downloading each get their own fixed color, and every other state gets
            // a third one.
            if (state == DownloadItem.COMPLETED) {
                statusView.setTextColor(Color.parseColor("#2DC076"));
            } else if (state == DownloadItem.DOWNLOADING) {
                statusView.setTextColor(Color.parseColor("#FFAE00"));
            } else {
                statusView.setTextColor(Color.parseColor("#999999"));
            }


        }

        @Override
        public void onProgressChanged(AppInfoBean appInfo, String tag, long downloaded, long total) {
            if (!tag.equals(this.tag)) {
                return;
            }

            // Math.max keeps a zero or unknown total from dividing by zero. For example, 512 of
            // 2048 bytes gives 25.0.
            float progress = downloaded * 100.0f / Math.max(total, 1);

            // While the button reports state 3, neither progress nor speed is updated.
            if(actionButton.getState()==3){
                return;
            }
            actionButton.setProgress(progress);

            if(downloaded==0){
                return;
            }
            long time = System.currentTimeMillis();
            // The speed text changes at most once every 500 ms, which also keeps the time
            // difference below from being zero.
            if (time - lastTime < 500) {
                return;
            }

            // bytes since the last update over the time since then, in whole KB per second
            float speed = (downloaded - lastBytes) * 1000 / (time - lastTime) / 1024;

            // For example, 1,024,000 new bytes in 1000 ms give 1000 and read "1000.0KB/S", and
            // 2,097,152 bytes give 2048, shown as "2.0M/S".
            if(speed < 1024){
                statusView.setText( speed +"KB/S");
            }else{
                statusView.setText( format.format((speed/1024.0f))+"M/S");
            }
            lastBytes = downloaded;
            lastTime = time;
        }

        public TaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            nameView = itemView.findViewById(R.id.download_name);
            statusView = itemView.findViewById(R.id.download_status);

            actionButton = itemView.findViewById(R.id.download_btn);

            // This holder handles the close icon, the whole row and the action button, and onClick
            // tells them apart by view id.
            itemView.findViewById(R.id.download_close).setOnClickListener(this);

            itemView.setOnClickListener(this);
            actionButton.setOnClickListener(this);

        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            // Taps that come too close together are dropped before anything is read.
            if(ClickUtil.isFastClick()){
                return;
            }
            final int position = getAdapterPosition();
            // A row that is being laid out or has just been removed has no position.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The task is taken when the tap happens and is kept by the delete popup below.
            final DownloadItem item = taskList.get(position);
            int id = v.getId();
            if (R.id.download_btn == id) {
                 // Waiting, failed and not started (5) start the task, downloading pauses it,
                 // paused resumes it, and completed does nothing.
                 switch (state) {
                     case DownloadItem.WAITING:
                     case DownloadItem.FAILED: {
                         item.start();
                     } break;

                     case 5: {
                         item.start();
                         actionButton.showDownloading();
                     } break;

                     case DownloadItem.DOWNLOADING: {
                          item.pause();
                          actionButton.showPaused();
                     } break;

                     case DownloadItem.PAUSED: {
                         item.resume();
                         actionButton.showDownloading();

                     } break;
                 }
            } else if (R.id.download_close == v.getId()) {
                DeletePopup deletePopup = new DeletePopup(getActivity());
                deletePopup.setDeleteOnClickListener(new DeletePopup.OnDeleteClickListener() {
                    @Override
                    public void onDelete() {
                        // The popup can stay open while the list changes, so a task that is
                        // already gone is left alone. The event for the package is posted only
                        // when the task did not complete, and then the task is cancelled and
                        // removed.
                        if (taskList.contains(item)) {
                            if (TaskViewHolder.this.state != DownloadItem.COMPLETED) {
                                //发布事件
                                EventBus.getDefault().post(item.packageName, "event_tag_delete_dl_task");
                            }
                            item.cancel();
                            taskList.remove(item);
                            // Uses the position read when the popup was opened.
                            taskAdapter.notifyItemRemoved(position);
                            updateEmptyView();
                        }
                    }
                });
                deletePopup.show(v);
            }
        }

    }

}
