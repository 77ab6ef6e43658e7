/*
 * Keeps the app's single file-browser state: a stack of visited directory paths, the listing of
 * the current directory, and the FileListener objects told when either changes. browseTo and goUp
 * set isLoading, load a directory on a worker thread, sort it by the saved "sortType" preference,
 * then notify listeners on the main thread and clear isLoading. A call made while a load is
 * running returns false and does nothing. Remote browses and paths under AppState.cameraRootPath
 * are listed through CameraApi, and other paths through local storage. deleteItems also works on a
 * worker thread, removes deleted items from the same shared currentFiles list and reports back on
 * the main thread.
 */
package com.zenlavik.mediainfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.AppResources;
import com.zenlavik.MainActivity;
import com.zenlavik.MyApplication;
import com.zenlavik.SideMenuFragment;
import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.widget.AlertBuilder;
import com.zenlavik.widget.CameraSettingDialog;
import com.zenlavik.widget.DownloadListDialog;
import com.zenlavik.widget.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shared through getInstance; its fields are read and written both from worker threads and from
 * the main thread.
 */
public class FileManager {

    private static FileManager instance;

    /**
     * Visited directories in order, deepest last; browseTo pushes, goUp pops and getCurrentPath
     * reads the top. Entries are pushed or popped even when the listing fails.
     */
    private ArrayList<String> pathStack = new ArrayList<>();
    /**
     * Guards browseTo and goUp against overlapping loads: set on the calling thread when a load
     * starts and cleared in the main-thread step once it ends.
     */
    private boolean isLoading = false;
    private ArrayList<FileListener> listeners = new ArrayList<>();
    /**
     * Listing of the directory at the top of pathStack. Camera loads replace this reference, local
     * loads fill it in place, and deletions remove items from it.
     */
    private ArrayList<MediaFileInfo> currentFiles = new ArrayList<>();

    /**
     * Used by runOnMainThread to queue work from other threads; the no-argument Handler is bound
     * to the looper of the thread that builds the manager.
     */
    private Handler mainHandler;

    public FileManager() {
        pathStack = new ArrayList<>();
        mainHandler = new Handler();
    }

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static FileManager getInstance() {
        synchronized (FileManager.class) {
            if (instance == null) {
                instance = new FileManager();
            }
        }

        return instance;
    }

    /**
     * 添加至下載清單
     */
    private void queueDownload(MediaFileInfo file, boolean checkSpace) {
        // With checkSpace set, each file's space is checked on its own and a toast is shown when short.
        // Without it, the caller has already checked the batch total.
        if (!checkSpace || hasEnoughSpace(file.size, true)) {
            DownloadListDialog.addDownload(MainActivity.activeInstance, file, false, 2, true);
        }
    }

    /**
     * Runs the task inline when already on the main looper, so a main-thread caller sees its
     * effect before returning; from any other thread it is queued through mainHandler and runs
     * later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 排序
     */
    private void sortFiles(ArrayList<MediaFileInfo> files, int type) {
        // Type 0 puts newest first and, at equal timestamps, orders names descending ignoring
        // case; type 1 is the exact reverse; any other type leaves the list as is. Example:
        // (5,"a"), (3,"b"), (5,"B") sorts under type 0 to (5,"B"), (5,"a"), (3,"b") and under type
        // 1 to (3,"b"), (5,"a"), (5,"B").
        switch (type) {
            case 0:// 時間排序，由新到舊
                Collections.sort(files, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareItems((MediaFileInfo) lhs, (MediaFileInfo) rhs);
                    }

                    public int compareItems(MediaFileInfo lhs, MediaFileInfo rhs) {
                        if (lhs.timestamp > rhs.timestamp) {
                            return -1;
                        } else if (lhs.timestamp < rhs.timestamp) {
                            return 1;
                        } else if (lhs.name.compareToIgnoreCase(rhs.name) > 0) {
                            return -1;
                        }
                        // Returns 0 only when both timestamp and case-insensitive name match, and
                        // Collections.sort is stable, so such items keep their order.
                        return lhs.name.compareToIgnoreCase(rhs.name) < 0 ? 1 : 0;
                    }
                });
                break;
            case 1:// 時間排序，由舊到新
                Collections.sort(files, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareItems((MediaFileInfo) lhs, (MediaFileInfo) rhs);
                    }

                    public int compareItems(MediaFileInfo lhs, MediaFileInfo rhs) {
                        if (lhs.timestamp > rhs.timestamp) {
                            return 1;
                        } else if (lhs.timestamp < rhs.timestamp) {
                            return -1;
                        } else if (lhs.name.compareToIgnoreCase(rhs.name) > 0) {
                            return 1;
                        }
                        return lhs.name.compareToIgnoreCase(rhs.name) < 0 ? -1 : 0;
                    }
                });
                break;
        }
    }

    /**
     * Listeners run on whichever thread calls this; the worker-thread loads reach it through
     * runOnMainThread.
     */
    private void notifyDirectoryChanged(boolean result, String path, ArrayList<MediaFileInfo> files) {
        for (FileListener listener : listeners) {
            listener.onDirectoryChanged(result, path, files);
        }
    }

    /**
     * Any file with locked set makes deleteItems refuse the whole batch and show the lock message
     * instead.
     */
    private boolean containsLocked(ArrayList<MediaFileInfo> files) {
        boolean result = false;

        // Stops at the first locked item; an empty list yields false.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).locked) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void notifyListChanged(ArrayList<MediaFileInfo> files) {
        for (FileListener listener : listeners) {
            listener.onListChanged(files);
        }
    }

    /**
     * 排序當前檔案清單
     */
    public void sortCurrentFiles(int type) {
        // The given type is not written to preferences, so the next browseTo or goUp re-sorts by
        // the saved "sortType" instead.
        sortFiles(currentFiles, type);
        // Listeners receive the live currentFiles list itself, re-sorted in place.
        notifyListChanged(currentFiles);
    }

    /**
     * 檔案刪除
     */
    public void deleteItem(final Activity activity, final MediaFileInfo item) {
        // Wraps the item in a one-element list so the lock check, progress dialog and failure
        // toast follow the batch path.
        ArrayList<MediaFileInfo> files = new ArrayList<>();
        files.add(item);
        deleteItems(activity, files);
    }

    /**
     * 刪除檔案
     */
    public void deleteItems(final Activity activity, final ArrayList<MediaFileInfo> files) {
        View contentView = LayoutInflater.from(activity).inflate(AppResources.layout.dialog_progress, null);
        final TextView txtFirst = contentView.findViewById(AppResources.id.txt_first);
        final TextView txtSecond = contentView.findViewById(AppResources.id.txt_second);
        final ProgressBar progressBar = contentView.findViewById(AppResources.id.pb);

        if (containsLocked(files)) {
            new AlertBuilder(activity).setTitle(activity.getString(AppResources.string.dialog_title))
                    .setMessage(activity.getString(AppResources.string.dialog_file_lock_message)).setPositiveButton(activity.getString(AppResources.string.btn_ok), null, true)
                    .setCancelable(false).show();
        } else {
            // The progress dialog can't be cancelled; it stays until AlertBuilder.dismissActive
            // runs in the closing main-thread step.
            new AlertBuilder(activity).setCustomView(contentView).setCancelable(false).show();

            // Deletes one item at a time on a worker thread; each progress update is posted before
            // that item's deletion starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Names of items that could not be deleted, collected for the closing toast.
                    final ArrayList<String> failed = new ArrayList<>();

                    for (int i = 0; i < files.size(); i++) {
                        final MediaFileInfo currentFile = files.get(i);
                        final int index = i;

                        // Shows the zero-based index, so with three files the dialog reads 0/3,
                        // 1/3, 2/3 and the bar 0, 33, 66 (integer division); it never shows 3/3
                        // before being dismissed. Skipped while the main activity is finishing.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.activeInstance.isFinishing()) {
                                    return;
                                }

                                txtFirst.setText(activity.getString(AppResources.string.msg_wait_file_delete)
                                        + " (" + index + "/" + files.size() + ")");
                                txtSecond.setText(currentFile.name);
                                progressBar.setProgress(index * 100 / files.size());
                            }
                        });

                        // Items under the camera root are deleted through CameraApi; all others,
                        // and every item when cameraRootPath is null, are deleted from local
                        // storage.
                        if (AppState.cameraRootPath != null && currentFile.path.startsWith(AppState.cameraRootPath)) {
                            Object error = CameraApi.deleteFile(currentFile.path).get("error");
                            // Error code 0 or -12 counts as a successful delete; any other code
                            // only adds the name to failed, leaving the thumbnail, saved info and
                            // list entry alone.
                            if (error.equals(0) || error.equals(-12)) {
                                // The local thumbnail is removed, and the loop waits in 100 ms
                                // steps until it no longer exists before the item's info is
                                // dropped.
                                File file = currentFile.getThumbFile();
                                file.delete();

                                while (file.exists()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                    }
                                }

                                currentFile.removeInfo();
                                // Removes the item from currentFiles on this worker thread;
                                // listeners are told only once the whole batch ends.
                                MediaFileInfo.removeDuplicates(currentFiles, currentFile);

                                // When the deleted item is the one held in AppState.lastFile, that
                                // item's thumbnail is deleted too and the reference cleared.
                                if (AppState.lastFile != null && AppState.lastFile.path.equals(currentFile.path)) {
                                    AppState.lastFile.getThumbFile().delete();
                                    AppState.lastFile = null;
                                }
                            } else {
                                failed.add(currentFile.name);
                            }
                        } else {
                            // A delete that returns false but leaves no file behind is treated as
                            // success and goes on to the cleanup below.
                            File file = currentFile.getFile();
                            // A file that stays after delete (no rights, read-only storage) is
                            // reported as failed.
                            if (!file.delete() && file.exists()) {
                                failed.add(currentFile.name);
                                continue;
                            }

                            // Waits in 100 ms steps until the file is really gone before touching
                            // its thumbnail.
                            while (file.exists()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                            }

                            File thumbFile = currentFile.getThumbFile();
                            thumbFile.delete();

                            while (thumbFile.exists()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                            }

                            currentFile.removeInfo();
                            MediaFileInfo.removeDuplicates(currentFiles, currentFile);
                        }
                    }

                    // Runs once after every item is processed. If the main activity is finishing
                    // it returns early, so listeners aren't told and the dialog isn't dismissed
                    // here.
                    FileManager.this.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.activeInstance.isFinishing()) {
                                return;
                            }

                            notifyListChanged(currentFiles);
                            AlertBuilder.dismissActive();

                            // The toast lists each failed name on its own line and then the
                            // failure message, e.g. "a.mp4\nb.jpg\n" followed by the message.
                            if (failed.size() > 0) {
                                String text = "";

                                for (String failedName : failed) {
                                    text = text + failedName + "\n";
                                }

                                text = text + activity.getString(AppResources.string.msg_file_delete_fail);
                                ToastHelper.makeToast(activity, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 下載
     */
    public void queueDownload(MediaFileInfo currentFile) {
        // Single-file entry point: checks space for this file alone and shows a toast when it is
        // short.
        queueDownload(currentFile, true);
    }

    /**
     * Listeners are kept in a plain list: adding one twice notifies it twice, and removeListener
     * drops only the first occurrence.
     */
    public void addListener(FileListener listener) {
        listeners.add(listener);
    }

    /**
     * A throwaway MediaFileInfo with size 0 is built only to work out where the thumbnail for path
     * belongs; the download goes to that location with ".tmp" appended.
     */
    public void cacheThumbnail(String path) {
        MediaFileInfo dummy = new MediaFileInfo(path, 0, -1);
        CameraApi.downloadFile("tempThumb", new File(dummy.getThumbFile().getAbsolutePath() + ".tmp"), dummy.path, false, 0);
    }

    /**
     * Checks space once for the summed size, then queues each file without a per-file check; if
     * the total doesn't fit, nothing is queued. Example: three files of 100,000,000 bytes need
     * more than 350,000,000 bytes free. An empty list queues nothing but can still show the
     * low-space toast.
     */
    public void queueDownloads(ArrayList<MediaFileInfo> files) {
        long totalSize = 0;

        for (MediaFileInfo file : files) {
            totalSize += file.size;
        }

        if (hasEnoughSpace(totalSize, true)) {
            for (MediaFileInfo file : files) {
                queueDownload(file, false);
            }
        }
    }

    /**
     * Free bytes are availableBlocks times blockSize, computed in long because blockSize is
     * declared long, minus a 50,000,000-byte reserve; a request equal to or above what remains
     * fails. Example: 20,000 free blocks of 4096 bytes give 81,920,000, leaving 31,920,000, so a
     * 40,000,000-byte file fails. With under 50,000,000 bytes free even a size of 0 fails.
     */
    public boolean hasEnoughSpace(long needsSize, boolean showToast) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();

        if (needsSize >= (statFs.getAvailableBlocks() * blockSize) - 50000000) {
            if (showToast) {
                // The toast goes through runOnMainThread, so the check can be called from any
                // thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(MainActivity.activeInstance,
                                MainActivity.activeInstance.getString(AppResources.string.msg_no_more_space), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * 上一頁
     */
    public boolean goUp(Activity activity) {
        // Stays false when a load is already running; nothing is changed in that case.
        boolean result = false;

        if (!isLoading) {
            isLoading = true;
            // Cleared on the calling thread before the worker starts, so a listener holding this
            // list sees it empty during the load.
            currentFiles.clear();

            // With two or more entries the parent directory is loaded; with one or none the
            // browser resets.
            if (pathStack.size() > 1) {
                CameraSettingDialog.open(activity, 0, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the second-to-last entry, the parent of the current directory:
                        // stack [/a, /a/b, /a/b/c] loads /a/b and ends as [/a, /a/b].
                        String path = pathStack.get(pathStack.size() - 2);
                        boolean isOk;

                        if (AppState.cameraRootPath != null && path.startsWith(AppState.cameraRootPath)) {
                            // A camera listing replaces the currentFiles reference rather than
                            // filling the cleared list; null from CameraApi becomes an empty list
                            // reported as failure.
                            currentFiles = CameraApi.getFileList(path);

                            if (currentFiles != null) {
                                for (MediaFileInfo file : currentFiles) {
                                    file.loadInfo();
                                }

                                isOk = true;
                            } else {
                                currentFiles = new ArrayList<>();
                                isOk = false;
                            }
                        } else {
                            // A missing or unreadable directory gives null and a failed result;
                            // for each entry, saved info is used when loadInfo succeeds, otherwise
                            // loadMetadata(true) is called.
                            File[] files = new File(path).listFiles();

                            if (files != null) {
                                for (File file : files) {
                                    MediaFileInfo info = new MediaFileInfo(file);

                                    if (!info.loadInfo()) {
                                        info.loadMetadata(true);
                                    }

                                    currentFiles.add(info);
                                }

                                isOk = true;
                            } else {
                                isOk = false;
                            }
                        }

                        final boolean result = isOk;

                        // Popped whether or not the listing succeeded, so a failed goUp still
                        // moves the stack up one level.
                        pathStack.remove(pathStack.size() - 1);
                        // Sorted by the saved "sortType" preference, default 0 (newest first).
                        sortFiles(currentFiles, MyApplication.getPreferences().getInt("sortType", 0));

                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.activeInstance.isFinishing()) {
                                    isLoading = false;
                                    return;
                                }

                                notifyDirectoryChanged(result, path, currentFiles);
                                // isLoading is cleared here, after listeners have been notified,
                                // so no second navigation can start while a listing is still
                                // being delivered (or above, when no one is left to notify).
                                isLoading = false;
                                CameraSettingDialog.clearData();
                            }
                        });
                    }
                }).start();
            } else {
                // Reset: stack and list are emptied and listeners get result false with a null
                // path, synchronously on the calling thread.
                pathStack.clear();
                currentFiles.clear();

                notifyDirectoryChanged(false, null, currentFiles);
                isLoading = false;
            }

            // True means the request was accepted, not that the listing succeeded; the outcome
            // reaches listeners as the result flag.
            result = true;
        }

        return result;
    }

    /**
     * 等同點選某頁
     */
    public boolean browseTo(Activity activity, final String path, final boolean isRemote, final boolean force) {
        boolean result = false;

        if (!isLoading) {
            isLoading = true;
            currentFiles.clear();

            // force starts a fresh history, so path becomes the only stack entry.
            if (force) {
                pathStack.clear();
            }

            // A null path is the reset case: listeners get result false with a null path and no
            // thread is started.
            if (path == null) {
                notifyDirectoryChanged(false, null, currentFiles);
                isLoading = false;
            } else {
                CameraSettingDialog.open(activity, 0, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ok;

                        // Remote listings need the camera in playback mode. When AppState.mode is
                        // already "playback" the list is fetched directly; otherwise the current
                        // mode is saved under the "mode" preference and playback is entered first.
                        if (isRemote) {
                            if (AppState.mode != null && AppState.mode.equals("playback")) {
                                currentFiles = CameraApi.getFileList(path);
                            } else if (AppState.mode != null) {
                                MyApplication.getPreferences().edit().putString("mode", AppState.mode).commit();

                                // On isAmbarella cameras only AppState.mode is changed and no mode
                                // command is sent; other cameras must answer the mode command with
                                // error 0 before listing.
                                if (CameraStatus.isAmbarella()) {
                                    AppState.mode = "playback";
                                    currentFiles = CameraApi.getFileList(path);
                                } else if (CameraApi.sendCommand("mode", "playback").get("error").equals(0)) {
                                    currentFiles = CameraApi.getFileList(path);
                                } else {
                                    // Refused: the listing failed.
                                    currentFiles = null;
                                }

                                // The side menu is reloaded after every mode-switch attempt,
                                // including a refused one.
                                SideMenuFragment.reloadMenu(true);
                            }

                            // With AppState.mode null nothing is fetched, so currentFiles is still
                            // the list cleared above and the load counts as a successful empty
                            // listing.
                            if (currentFiles != null) {
                                for (MediaFileInfo file : currentFiles) {
                                    file.loadInfo();
                                }

                                ok = true;
                            } else {
                                currentFiles = new ArrayList<>();
                                ok = false;
                            }
                        } else {
                            File[] files = new File(path).listFiles();

                            if (files != null) {
                                for (File file : files) {
                                    MediaFileInfo info = new MediaFileInfo(file);

                                    if (!info.loadInfo()) {
                                        info.loadMetadata(true);
                                    }

                                    currentFiles.add(info);
                                }

                                ok = true;
                            } else {
                                ok = false;
                            }
                        }

                        final boolean result = ok;

                        // Pushed whether or not the listing succeeded, so getCurrentPath returns
                        // path even after a failed load.
                        pathStack.add(path);
                        sortFiles(currentFiles, MyApplication.getPreferences().getInt("sortType", 0));

                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.activeInstance.isFinishing()) {
                                    isLoading = false;
                                    return;
                                }

                                notifyDirectoryChanged(result, path, currentFiles);
                                isLoading = false;
                                CameraSettingDialog.clearData();
                            }
                        });
                    }
                }).start();
            }

            result = true;
        }

        return result;
    }

    /**
     * 儲存檔案確認
     */
    public boolean ensureWritableDirectory(File folder) {
        // An existing directory passes only if a file named "test" can be created there and
        // deleted again; if "test" already exists, createNewFile returns false and so does this
        // method. An existing non-directory fails.
        if (folder.exists()) {
            if (folder.isDirectory()) {
                File file = new File(folder.getAbsolutePath(), "test");

                try {
                    if (file.createNewFile()) {
                        return file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return false;
            } else {
                return false;
            }
        } else {
            // A missing folder is created to prove it can be, then removed with deleteRecursive,
            // so on success it doesn't exist afterwards; parent folders made by mkdirs are left in
            // place.
            return folder.mkdirs() && deleteRecursive(folder);
        }
    }

    /**
     * Returns the live list, not a copy; a later camera load replaces the field, so a reference
     * held from before keeps the old list.
     */
    public ArrayList<MediaFileInfo> getCurrentFiles() {
        return currentFiles;
    }

    public void shareItem(Activity activity, final MediaFileInfo item) {
        ArrayList<MediaFileInfo> items = new ArrayList<>();
        items.add(item);
        shareItems(activity, items);
    }

    /**
     * Each item becomes a file Uri from getFile, in list order.
     */
    public void shareItems(Activity activity, final ArrayList<MediaFileInfo> items) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaFileInfo item : items) {
            uris.add(Uri.fromFile(item.getFile()));
        }

        Intent share;

        // One item uses ACTION_SEND with a type from its mediaType; anything else uses
        // ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            share = new Intent(Intent.ACTION_SEND);

            if (items.get(0).mediaType == MediaFileInfo.VIDEO) {
                share.setType("video/mp4");
            } else if (items.get(0).mediaType == MediaFileInfo.IMAGE) {
                share.setType("image/jpeg");
            } else {
                share.setType("*/*");
            }

            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            share = new Intent(Intent.ACTION_SEND_MULTIPLE);

            boolean video = false;
            boolean photo = false;
            for (MediaFileInfo item : items) {
                if (item.mediaType == MediaFileInfo.VIDEO) {
                    video = true;
                }
                if (item.mediaType == MediaFileInfo.IMAGE) {
                    photo = true;
                }
            }

            if (video && !photo) {
                share.setType("video/mp4");
            } else if (!video && photo) {
                share.setType("image/jpeg");
            } else {
                share.setType("*/*");
            }

            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        activity.startActivity(Intent.createChooser(share, activity.getString(AppResources.string.msg_share_to)));
    }

    /**
     * The tag is size and timestamp joined by "|", e.g. size 2048 and timestamp 1700 give
     * "2048|1700"; the target is the thumbnail path plus ".tmp".
     */
    public void cacheMetadata(MediaFileInfo item) {
        CameraApi.downloadFile(item.size + "|" + item.timestamp, new File(item.getThumbFile().getAbsolutePath() + ".tmp"),
                item.path, false, 3);
    }

    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    /**
     * Deletes children depth-first and ignores their results; the return value only says whether
     * this file or directory itself was deleted, which fails for a directory still holding
     * anything. An unreadable directory (listFiles null) is tried directly.
     */
    public boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }

            return file.delete();
        } else {
            return file.delete();
        }
    }

    /**
     * Returns the live stack, not a copy, so changes made through it affect navigation.
     */
    public ArrayList<String> getPathStack() {
        return pathStack;
    }

    /**
     * Top of the stack, or null before any load and after a reset.
     */
    public String getCurrentPath() {
        return pathStack.size() > 0 ? pathStack.get(pathStack.size() - 1) : null;
    }

    /**
     * Finds other storage roots beside the primary external storage directory. It lists the
     * directory named by the first segment of the primary path, e.g. "storage" for
     * "/storage/emulated/0", skips entries whose path is contained in the primary path, and keeps
     * each non-empty directory that doesn't mirror primary.
     */
    public File[] listStorageVolumes() {
        ArrayList<File> roots = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        File[] primaryEntries = primary.listFiles();
        File[] entries = new File((primary.getAbsolutePath().startsWith("/") ?
                primary.getAbsolutePath().split("/")[1] : primary.getAbsolutePath().split("/")[0])).listFiles();

        if (entries != null) {
            for (File file : entries) {
                if (file.isDirectory() && !primary.getAbsolutePath().contains(file.getAbsolutePath())) {
                    // Reassigning entries doesn't change the loop, which iterates the array
                    // captured when the loop started.
                    entries = file.listFiles();

                    // Empty or unreadable candidates are never added.
                    if (entries != null && entries.length > 0) {
                        // A candidate with as many entries as primary whose names match primary's
                        // position by position counts as the same volume and is skipped; one
                        // differing name, a different count or an unreadable primary makes it a
                        // separate root. listFiles order is unspecified, so this relies on both
                        // listings coming back in the same order.
                        if (primaryEntries != null && entries.length == primaryEntries.length) {
                            boolean added = false;

                            for (int i = 0; i < entries.length; i++) {
                                if (!entries[i].getName().equals(primaryEntries[i].getName())) {
                                    roots.add(file);
                                    added = true;
                                    break;
                                }
                            }

                            if (added) {
                                continue;
                            }
                        } else {
                            roots.add(file);
                        }
                    }
                }
            }
        }

        return roots.toArray(new File[roots.size()]);
    }
}
