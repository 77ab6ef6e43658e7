/*
 * Shows a dialog that lists camera file downloads and lets the user pause, resume, cancel, clear
 * or stop them. The queue lives in static state shared by every dialog instance: sDownloadIds
 * holds row order by file path, sTasks maps each path to its DownloadTask, and sDownloadingCount
 * counts rows that are waiting or downloading. addDownload, updateStatus and clearAll move their
 * work onto the main thread, change that state, and then call updateCounts to refresh the count,
 * the side menu, the buttons and the title. init must run before any other static method because
 * it creates the collections and the handler.
 */
package com.zenlavik.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.AppResources;
import com.zenlavik.MainActivity;
import com.zenlavik.SideMenuFragment;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.util.ScreenScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListDialog extends AlertBuilder {
    private BaseAdapter mAdapter;
    private Activity mActivity;
    private ListView mListView;
    private ScreenScaler mScaler;

    /**
     * File paths of queued downloads in display order. The same paths are the keys of sTasks, and
     * adapter positions index this list.
     */
    private static ArrayList<String> sDownloadIds;
    /**
     * The dialog most recently built by show. addDownload and updateStatus reach its adapter and
     * list through this field, and it stays set after the dialog closes.
     */
    private static DownloadListDialog sInstance;
    /**
     * Count of tasks in state 1 (waiting) or 2 (downloading), recomputed by updateCounts.
     */
    private static int sDownloadingCount;
    /**
     * Created by init on the calling thread's looper. runOnUiThread posts here from other threads,
     * so those posts reach the main thread only if init ran there.
     */
    private static Handler sHandler;
    private static HashMap<String, DownloadTask> sTasks;

    /**
     * Row views cached in the row's tag. Recycled rows skip the lookups, and updateStatus finds a
     * visible row by its fileInfo.path.
     */
    private class ViewHolder {
        public MediaFileInfo fileInfo;
        public TextView nameView;
        public TextView progressView;
        public TextView statusView;
        public ImageView pauseButton;
        public ImageView cancelButton;
        public ProgressBar progressBar;

        private ViewHolder() {
        }
    }

    /**
     * Reads the static queue directly, so any change to sDownloadIds or sTasks must be followed by
     * notifyDataSetChanged.
     */
    class DownloadAdapter extends BaseAdapter {
        DownloadAdapter() {
        }

        @Override
        public int getCount() {
            return DownloadListDialog.sDownloadIds.size();
        }

        @Override
        public Object getItem(int position) {
            return DownloadListDialog.sDownloadIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final String key = DownloadListDialog.sDownloadIds.get(position);
            // The two collections must stay in step: a path with no entry in sTasks would leave
            // task null here.
            final DownloadTask task = DownloadListDialog.sTasks.get(key);
            final MediaFileInfo fileInfo = task.fileInfo;
            View convertView;
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DownloadListDialog.this.mActivity).inflate(AppResources.layout.adapter_downloaditem, null);
                DownloadListDialog.this.mScaler.scale(convertView);
                holder.nameView = convertView.findViewById(AppResources.id.txt_name);
                holder.progressView = convertView.findViewById(AppResources.id.txt_progress);
                holder.statusView = convertView.findViewById(AppResources.id.txt_status);
                holder.pauseButton = convertView.findViewById(AppResources.id.img_pause);
                holder.cancelButton = convertView.findViewById(AppResources.id.img_cancel);
                holder.progressBar = convertView.findViewById(AppResources.id.pb);
                convertView.setTag(holder);
            } else {
                convertView = view;
                holder = (ViewHolder) view.getTag();
            }
            // Reset on every bind because a recycled row still holds the previous file, and
            // updateStatus matches rows by this path.
            holder.fileInfo = fileInfo;
            holder.nameView.setText(fileInfo.name);
            // Here downloadedSize holds the bytes downloaded so far. A size of 0 means the total is
            // unknown, and the percentage would divide by zero. For example, 512 of 2048 bytes
            // gives 25%.
            if (holder.fileInfo.size > 0) {
                int progress = (int) ((fileInfo.downloadedSize * 100) / fileInfo.size);
                holder.progressView.setText(formatSize(fileInfo.downloadedSize) + "/" + formatSize(fileInfo.size) + " (" + progress + "%)");
                holder.progressBar.setProgress(progress);
            } else {
                // An unknown total shows "/ ???" with a full bar.
                holder.progressView.setText(formatSize(fileInfo.downloadedSize) + "/ ???");
                holder.progressBar.setProgress(100);
            }
            // State codes: 1 waiting, 2 downloading, 3 downloaded, 4 stopped, 6 file missing. Any
            // other value, including the 5 that updateStatus sets for unrecognised statuses, shows
            // as unknown with only cancel offered.
            if (fileInfo.downloadState == 1) {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_wait_download));
                // The icon is set again here because a recycled row may still show the start icon
                // of a stopped row.
                holder.pauseButton.setImageResource(AppResources.drawable.download_pause);
                holder.pauseButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else if (fileInfo.downloadState == 2) {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_downloading));
                holder.pauseButton.setImageResource(AppResources.drawable.download_pause);
                holder.pauseButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else if (fileInfo.downloadState == 3) {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_downloaded));
                // INVISIBLE keeps the row's spacing.
                holder.pauseButton.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.INVISIBLE);
            } else if (fileInfo.downloadState == 4) {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_download_stop));
                holder.pauseButton.setImageResource(AppResources.drawable.download_start);
                holder.pauseButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else if (fileInfo.downloadState == 6) {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_not_exist));
                holder.pauseButton.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_unknown));
                holder.pauseButton.setVisibility(View.INVISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            }
            // Listeners are attached again on each bind so that they capture this row's position,
            // key, task and holder rather than those of a recycled row.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraApi.stopDownload(fileInfo.path, true);
                    // This is the int overload, so it removes by index, while the key is removed
                    // from the map.
                    DownloadListDialog.sDownloadIds.remove(position);
                    DownloadListDialog.sTasks.remove(key);
                    DownloadListDialog.this.mAdapter.notifyDataSetChanged();
                    DownloadListDialog.updateCounts();
                    if (DownloadListDialog.sDownloadIds.size() == 0) {
                        // Once the last row is cancelled, resetOverlay is called.
                        DownloadListDialog.resetOverlay();
                    }
                }
            });
            // Stopped (4) becomes waiting (1) and restarts with the task's saved arguments.
            // Waiting or downloading becomes stopped. Other states ignore the tap. Only this row's
            // views change, with no full list refresh.
            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileInfo.downloadState == 4) {
                        fileInfo.downloadState = 1;
                        holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_wait_download));
                        CameraApi.startDownload(task.key, task.tempFile, task.fileInfo.path, task.overwrite, task.threadCount, task.wifiOnly);
                        holder.pauseButton.setImageResource(AppResources.drawable.download_pause);
                        DownloadListDialog.updateCounts();
                    } else if (fileInfo.downloadState == 2 || fileInfo.downloadState == 1) {
                        fileInfo.downloadState = 4;
                        holder.statusView.setText(DownloadListDialog.this.mActivity.getString(AppResources.string.item_file_download_stop));
                        CameraApi.stopDownload(fileInfo.path, false);
                        holder.pauseButton.setImageResource(AppResources.drawable.download_start);
                        DownloadListDialog.updateCounts();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Removes every row that is not waiting or downloading. Since only uncounted rows go,
     * sDownloadingCount stays the same and updateCounts is not called.
     */
    class ClearButtonCallback implements AlertBuilder.ButtonCallback {
        ClearButtonCallback() {
        }

        @Override
        public void onClick(AlertBuilder dialog, int button) {
            boolean enabled;
            int i = 0;
            // i advances only when a row is kept, because a removal shifts the next entry into
            // index i. Example: [A done, B active] removes A, B moves to index 0 and is checked
            // and kept, i becomes 1, and the loop ends.
            while (i < DownloadListDialog.sDownloadIds.size()) {
                String key = DownloadListDialog.sDownloadIds.get(i);
                MediaFileInfo fileInfo = DownloadListDialog.sTasks.get(key).fileInfo;
                if (fileInfo.downloadState == 2 || fileInfo.downloadState == 1) {
                    i++;
                } else {
                    // This is the Object overload, so it removes the entry equal to this path
                    // rather than an index.
                    DownloadListDialog.sDownloadIds.remove(key);
                    DownloadListDialog.sTasks.remove(key);
                }
            }
            DownloadListDialog.this.mAdapter.notifyDataSetChanged();
            Button clearButton = DownloadListDialog.this.getButton(DialogInterface.BUTTON_NEUTRAL);
            // Clear stays usable only while rows remain.
            if (DownloadListDialog.sDownloadIds.size() > 0) {
                enabled = true;
            } else {
                enabled = false;
            }
            clearButton.setEnabled(enabled);
            if (DownloadListDialog.sDownloadIds.size() == 0) {
                DownloadListDialog.resetOverlay();
            }
        }
    }

    /**
     * Asks CameraApi to stop everything with a null path. Every task that is not finished (3) or
     * in state 5 is then marked stopped, including missing-file rows (6).
     */
    class StopAllButtonCallback implements AlertBuilder.ButtonCallback {
        StopAllButtonCallback() {
        }

        @Override
        public void onClick(AlertBuilder dialog, int button) {
            CameraApi.stopDownload(null, false);
            for (DownloadTask task : DownloadListDialog.sTasks.values()) {
                if (!(task.fileInfo.downloadState == 3 || task.fileInfo.downloadState == 5)) {
                    task.fileInfo.downloadState = 4;
                }
            }
            DownloadListDialog.this.mAdapter.notifyDataSetChanged();
            DownloadListDialog.updateCounts();
        }
    }

    /**
     * Keeps the arguments of the original startDownload so that resuming from the pause button
     * restarts the same transfer.
     */
    private static class DownloadTask {
        public MediaFileInfo fileInfo;
        /**
         * Built by addDownload as size and timestamp joined by "|". The map itself is keyed by
         * path.
         */
        public String key;
        public boolean overwrite;
        public File tempFile;
        public int threadCount;
        public boolean wifiOnly;

        public DownloadTask(String key, File tempFile, MediaFileInfo fileInfo, boolean overwrite, int threadCount, boolean wifiOnly) {
            this.key = key;
            this.tempFile = tempFile;
            this.fileInfo = fileInfo;
            this.overwrite = overwrite;
            this.threadCount = threadCount;
            this.wifiOnly = wifiOnly;
        }
    }

    /**
     * Above 1048576 bytes, dividing by 104857.6 and truncating gives tenths of a MB: 5000000
     * becomes 47, shown as 4.7 MB. Above 1024 bytes, whole KB are shown, so 2048 gives 2 KB and
     * exactly 1048576 gives 1024 KB. From 1 to 1024 bytes, three decimals in the default locale
     * are shown, so 512 gives 0.500 KB. Zero gives 0 KB and negatives give unknown.
     */
    private String formatSize(long size) {
        return size > 1048576 ? String.valueOf((long) (size / 104857.6) / 10.0 + " MB") : size > 1024 ? String.valueOf(((int) (size / 1024)) + " KB") : size > 0 ? String.format("%.3f KB", new Object[]{Float.valueOf(((float) size) / 1024.0f)}) : size == 0 ? "0 KB" : "unknown";
    }

    /**
     * Runs the task at once on the main thread. Otherwise it queues the task, and the caller
     * returns before the task has run.
     */
    private static void runOnUiThread(Runnable task) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            sHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Builds a new dialog on every call and replaces sInstance. Nothing happens while
     * MainActivity.activeInstance is finishing.
     */
    public static void show(final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.activeInstance.isFinishing()) {
                    DownloadListDialog.sInstance = new DownloadListDialog(activity);
                    DownloadListDialog.sInstance.show();
                }
            }
        });
    }

    public static void addDownload(final Activity activity, final MediaFileInfo fileInfo, final boolean overwrite, final int threadCount, final boolean wifiOnly) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.activeInstance.isFinishing()) {
                    // The dialog is opened first so that sInstance exists before its adapter is
                    // notified below.
                    if (!DownloadListDialog.isDialogShowing()) {
                        DownloadListDialog.show(activity);
                    }
                    // Each path can be queued only once, and a repeat just shows a toast.
                    if (DownloadListDialog.sDownloadIds.contains(fileInfo.path)) {
                        ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_file_in_download_list), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The partial download goes to the cache file path plus ".tmp".
                    DownloadTask task = new DownloadTask(fileInfo.size + "|" + fileInfo.timestamp, new File(fileInfo.getCacheFile().getAbsolutePath() + ".tmp"), fileInfo, overwrite, threadCount, wifiOnly);
                    File cacheFile = task.fileInfo.getCacheFile();
                    // An existing cache file counts as a finished download. It is moved to the
                    // destination, its metadata is loaded, and a broadcast naming the source path
                    // is sent.
                    if (cacheFile.exists()) {
                        task.fileInfo.downloadedSize = cacheFile.length();
                        task.fileInfo.downloadState = 3;
                        File destinationFile = task.fileInfo.getFile();
                        // The parent folder is the destination path cut at its last "/", and it is
                        // created if missing so that the rename has a target directory.
                        File folder = new File(destinationFile.getAbsolutePath().substring(0, destinationFile.getAbsolutePath().lastIndexOf("/")));
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        cacheFile.renameTo(destinationFile);
                        MediaFileInfo newFileInfo = new MediaFileInfo(destinationFile);
                        newFileInfo.timestamp = fileInfo.timestamp;
                        newFileInfo.loadMetadata(false);
                        activity.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", fileInfo.path));
                    } else {
                        // Without a cache file, an up-to-date cache marks the task done, sized
                        // from the destination file. Otherwise the task waits (1) and its download
                        // starts.
                        if (task.fileInfo.isCacheUpToDate()) {
                            task.fileInfo.downloadedSize = task.fileInfo.getFile().length();
                            task.fileInfo.downloadState = 3;
                        } else {
                            task.fileInfo.downloadState = 1;
                            CameraApi.startDownload(task.key, task.tempFile, task.fileInfo.path, task.overwrite, task.threadCount, task.wifiOnly);
                        }
                    }
                    // The row is added even when the file is already complete, so it appears as
                    // downloaded.
                    DownloadListDialog.sDownloadIds.add(task.fileInfo.path);
                    DownloadListDialog.sTasks.put(task.fileInfo.path, task);
                    DownloadListDialog.sInstance.mAdapter.notifyDataSetChanged();
                    DownloadListDialog.updateCounts();
                }
            }
        });
    }

    /**
     * data must hold srcPath and status as String and sizeAll and sizeNow as Long. A missing size
     * makes the unboxing throw.
     */
    public static void updateStatus(final HashMap data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.activeInstance.isFinishing()) {
                    String path = (String) data.get("srcPath");
                    String status = (String) data.get("status");
                    long totalSize = ((Long) data.get("sizeAll")).longValue();
                    long downloadSize = ((Long) data.get("sizeNow")).longValue();
                    for (DownloadTask task : DownloadListDialog.sTasks.values()) {
                        if (task.fileInfo.path.equals(path)) {
                            // A total of 0 means unknown, so the last known size is kept.
                            if (totalSize != 0) {
                                task.fileInfo.size = totalSize;
                            }
                            task.fileInfo.downloadedSize = downloadSize;
                            // Status strings map to states: downloading 2, downloaded 3, stop 4,
                            // not_exists 6, and anything else 5. Going from waiting to downloading
                            // keeps the count, so only the other changes call updateCounts.
                            if (status.equals("downloading")) {
                                task.fileInfo.downloadState = 2;
                            } else if (status.equals("downloaded")) {
                                task.fileInfo.downloadState = 3;
                                DownloadListDialog.updateCounts();
                            } else if (status.equals("stop")) {
                                task.fileInfo.downloadState = 4;
                                DownloadListDialog.updateCounts();
                            } else if (status.equals("not_exists")) {
                                task.fileInfo.downloadState = 6;
                                DownloadListDialog.updateCounts();
                            } else {
                                task.fileInfo.downloadState = 5;
                            }
                            // Paths are unique because addDownload rejects duplicates, so the
                            // first match is the only one.
                            break;
                        }
                    }
                    // Only on-screen rows are updated in place instead of a full refresh. A row
                    // scrolled off picks up the new values when getView binds it again.
                    if (DownloadListDialog.isDialogShowing()) {
                        for (int i = 0; i < DownloadListDialog.sInstance.mListView.getChildCount(); i++) {
                            ViewHolder holder = (ViewHolder) DownloadListDialog.sInstance.mListView.getChildAt(i).getTag();
                            if (holder != null && holder.fileInfo.path.equals(path)) {
                                // Same progress formula as getView, so a bound row and a live
                                // update show the same text.
                                if (holder.fileInfo.size > 0) {
                                    int progress = (int) ((holder.fileInfo.downloadedSize * 100) / holder.fileInfo.size);
                                    holder.progressView.setText(sInstance.formatSize(holder.fileInfo.downloadedSize) + "/" + sInstance.formatSize(holder.fileInfo.size) + " (" + progress + "%)");
                                    holder.progressBar.setProgress(progress);
                                } else {
                                    holder.progressView.setText(sInstance.formatSize(holder.fileInfo.downloadedSize) + "/ ???");
                                    holder.progressBar.setProgress(100);
                                }
                                if (holder.fileInfo.downloadState == 2) {
                                    holder.statusView.setText(DownloadListDialog.sInstance.mActivity.getString(AppResources.string.item_file_downloading));
                                    holder.pauseButton.setImageResource(AppResources.drawable.download_pause);
                                    holder.pauseButton.setVisibility(View.VISIBLE);
                                    holder.cancelButton.setVisibility(View.VISIBLE);
                                } else if (holder.fileInfo.downloadState == 3) {
                                    holder.statusView.setText(DownloadListDialog.sInstance.mActivity.getString(AppResources.string.item_file_downloaded));
                                    holder.pauseButton.setVisibility(View.INVISIBLE);
                                    holder.cancelButton.setVisibility(View.INVISIBLE);
                                } else if (holder.fileInfo.downloadState == 4) {
                                    holder.statusView.setText(DownloadListDialog.sInstance.mActivity.getString(AppResources.string.item_file_download_stop));
                                    holder.pauseButton.setImageResource(AppResources.drawable.download_start);
                                    holder.pauseButton.setVisibility(View.VISIBLE);
                                    holder.cancelButton.setVisibility(View.VISIBLE);
                                } else if (holder.fileInfo.downloadState == 6) {
                                    holder.statusView.setText(DownloadListDialog.sInstance.mActivity.getString(AppResources.string.item_file_not_exist));
                                    holder.pauseButton.setVisibility(View.INVISIBLE);
                                    holder.cancelButton.setVisibility(View.VISIBLE);
                                } else {
                                    holder.statusView.setText(DownloadListDialog.sInstance.mActivity.getString(AppResources.string.item_file_unknown));
                                    holder.pauseButton.setVisibility(View.INVISIBLE);
                                    holder.cancelButton.setVisibility(View.VISIBLE);
                                }
                                // Stops after the matching row, since only one visible row holds
                                // this path.
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts an empty queue with a zero count, so it must run before any other static method
     * touches the collections.
     */
    public static void init() {
        sDownloadIds = new ArrayList();
        sTasks = new HashMap();
        sDownloadingCount = 0;
        sHandler = new Handler();
    }

    public static boolean isDialogShowing() {
        // True only when a dialog has been built and AlertBuilder reports it active.
        return sInstance != null && sInstance.isActive();
    }

    public static void resetOverlay() {
        AlertBuilder.dismissActive();
    }

    /**
     * Stops every download and empties both collections. The null check covers the case where show
     * has never run.
     */
    public static void clearAll() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.activeInstance.isFinishing()) {
                    CameraApi.stopDownload(null, false);
                    DownloadListDialog.sDownloadIds.clear();
                    DownloadListDialog.sTasks.clear();
                    if (DownloadListDialog.sInstance != null) {
                        DownloadListDialog.sInstance.mAdapter.notifyDataSetChanged();
                    }
                    DownloadListDialog.updateCounts();
                }
            }
        });
    }

    public static int getDownloadingCount() {
        return sDownloadingCount;
    }

    /**
     * Recomputes the count of waiting and downloading tasks and reloads the side menu only when
     * that number changes, for example going from 2 to 1.
     */
    private static void updateCounts() {
        boolean enabled = true;
        int preDownloadingCount = sDownloadingCount;
        int count = 0;
        for (DownloadTask task : sTasks.values()) {
            if (task.fileInfo.downloadState == 2 || task.fileInfo.downloadState == 1) {
                count++;
            }
        }
        sDownloadingCount = count;
        if (preDownloadingCount != sDownloadingCount) {
            SideMenuFragment.reloadMenu(false);
        }
        if (isDialogShowing()) {
            Button stopAllButton;
            // The neutral Clear button is enabled while any row exists, and the negative Stop all
            // button while any download is active.
            Button clearButton = sInstance.getButton(DialogInterface.BUTTON_NEUTRAL);
            // getButton may return null, so each button is checked before it is enabled.
            if (clearButton != null) {
                clearButton.setEnabled(sDownloadIds.size() > 0);
            }
            stopAllButton = sInstance.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (stopAllButton != null) {
                Button button = stopAllButton;
                if (sDownloadingCount <= 0) {
                    enabled = false;
                }
                button.setEnabled(enabled);
            }
            // The title carries the live count, such as "<title> (2)".
            sInstance.setTitle(sInstance.mActivity.getString(AppResources.string.title_download_list) + " (" + sDownloadingCount + ")");
        }
    }

    public DownloadListDialog(Activity activity) {
        super(activity);
        // The adapter is created before the list view so that setAdapter below receives it.
        this.mAdapter = new DownloadAdapter();
        this.mActivity = activity;
        this.mScaler = new ScreenScaler(activity, 1080, 1920, 0);
        View view = LayoutInflater.from(activity).inflate(AppResources.layout.dialog_download, null);
        this.mListView = view.findViewById(AppResources.id.lv);
        this.mListView.setAdapter(this.mAdapter);
        // The title and the Clear and Stop all buttons are set from the current static state, so a
        // reopened dialog matches the queue.
        setTitle(activity.getString(AppResources.string.title_download_list) + " (" + sDownloadingCount + ")");
        setCustomView(view);
        setPositiveButton(activity.getString(AppResources.string.btn_hide), null, true);
        setNeutralButton(activity.getString(AppResources.string.btn_clear), new ClearButtonCallback(), false);
        setNegativeButton(activity.getString(AppResources.string.btn_stop_all), new StopAllButtonCallback(), false);
        getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(sDownloadIds.size() > 0);
        getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(sDownloadingCount > 0);
    }
}
