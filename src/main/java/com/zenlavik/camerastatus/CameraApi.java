/*
 * Talks to the camera over plain HTTP: command builds a URL that carries the session token,
 * request reads the "key=value" answer lines, toMap and errorOf turn them into a map and a code,
 * and apply copies the known keys into AppState by reflection through FIELDS. Calls must come in
 * order: init, then connect, authenticate and linkCamera; disconnect undoes them. File transfers
 * run on four daemon worker threads, one per queue, fed through pending and running under jobLock.
 * Two jobs that write the same tmp file are kept apart by a per-path lock from lockOf. Status for
 * download-list rows goes to DownloadListDialog, and finished files are announced by broadcast.
 */
package com.zenlavik.camerastatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.LiveFragment;
import com.zenlavik.MainActivity;
import com.zenlavik.MyApplication;
import com.zenlavik.SideMenuFragment;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.util.NetworkHelper;
import com.zenlavik.widget.DownloadListDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP client of the camera at AppState.cameraHost (port 80 unless the host names one).
 * Every camera call is a GET of "/api/<command>?session=<token>&<name>=<value>..." whose plain text
 * answer holds one "key=value" per line: first "error=<code>" (0 ok, -1 failure, -2 invalid value,
 * -3 busy, -4 card not usable, -5 no session, -9 no space, -12 file not found), then the values. A
 * setting comes as "<key>=<value>" and "<key>.options=<a;b;c>", a file as
 * "file=<size>;<timestamp ms>;<path>" (folders end with "/"). Files are served raw at
 * "/files<path>" (Range requests resume), thumbnails at "/thumb<path>" (JPEG, with X-Dimensions and
 * X-Duration headers). Every public method returns a HashMap with "error" as Integer, unless it
 * returns a boolean, a list or a path. Calls block, so callers run them off the UI thread.
 */
public class CameraApi {

    /**
     * Milliseconds allowed to open the socket, shared by every request; only the read timeout
     * differs per call.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 8000;
    /**
     * Capture waits for the self-timer and continuous shots on the camera.
     */
    private static final int CAPTURE_TIMEOUT = 30000;
    /**
     * A read timeout for each read of a transfer, not for the whole file: a stall longer than 10 s
     * throws IOException, which ends the job through endFailed (or endStopped if it was stopped).
     */
    private static final int DOWNLOAD_TIMEOUT = 10000;

    /**
     * Setting key and the AppState field that holds its value; the options go to the field named
     * with "Options" appended.
     */
    private static final String[][] SETTING_FIELDS = {
            {"pip_style", "pipStyle"},
            {"video_resolution", "videoResolution"},
            {"video_quality", "videoQuality"},
            {"video_timelapse", "timelapse"},
            {"video_slowmotion", "videoSlowmotion"},
            {"video_cyclic", "cyclic"},
            {"video_audio", "videoAudio"},
            {"video_hdr", "videoHdr"},
            {"video_motion_det", "motionDet"},
            {"live_resolution", "liveResolution"},
            {"auto_record", "autoRecord"},
            {"video_stamp", "videoStamp"},
            {"video_date_print", "videoDatePrint"},
            {"video_lock", "videoLock"},
            {"sensor_sensitivity", "sensorSensitivity"},
            {"photo_resolution", "photoResolution"},
            {"photo_selftimer", "photoSelftimer"},
            {"continue_shot", "continueShot"},
            {"photo_quality", "photoQuality"},
            {"photo_timelapse", "photoTimelapse"},
            {"photo_stamp", "photoStamp"},
            {"capture_mode", "captureMode"},
            {"color", "color"},
            {"video_ev", "videoEv"},
            {"wb", "wb"},
            {"sharpness", "sharpness"},
            {"iso", "iso"},
            {"sensor_rotate", "sensorRotate"},
            {"parking_monitor", "parkingMonitor"},
            {"gps", "gps"},
            {"gps_voice", "gpsVoice"},
            {"fcws", "fcws"},
            {"ldws", "ldws"},
            {"backlight", "backlight"},
            {"auto_poweroff", "autoPoweroff"},
            {"tv_mode", "tvMode"},
            {"language", "language"},
            {"wifi_mode", "wifiMode"}
    };

    /**
     * Status, identity and Wi-Fi keys and the AppState field of each; these have no options.
     */
    private static final String[][] VALUE_FIELDS = {
            {"chipset", "chipset"},
            {"model", "modelName"},
            {"firmware", "firmwareVersion"},
            {"root", "cameraRootPath"},
            {"companion_tag", "companionTag"},
            {"battery_level", "batteryLevel"},
            {"sd_card", "sdCardState"},
            {"video_free", "videoFree"},
            {"photo_free", "photoFree"},
            {"free_space", "freeSpace"},
            {"mode", "mode"},
            {"state", "cameraState"},
            {"wifi_ssid", "savedSsid"},
            {"wifi_password", "savedPassword"}
    };

    /**
     * Answer key to AppState field, built from the two tables above.
     */
    private static final HashMap<String, String> FIELDS = new HashMap<>();

    static {
        // Each setting adds two entries; for example "video_timelapse" maps to "timelapse" and
        // "video_timelapse.options" to "timelapseOptions". The second name must match a public
        // static AppState field exactly.
        for (String[] pair : SETTING_FIELDS) {
            FIELDS.put(pair[0], pair[1]);
            FIELDS.put(pair[0] + ".options", pair[1] + "Options");
        }
        // Runs after the settings loop, so a key present in both tables would end up with the
        // VALUE_FIELDS mapping.
        for (String[] pair : VALUE_FIELDS) {
            FIELDS.put(pair[0], pair[1]);
        }
    }

    /**
     * Both are set by init. broadcastFileInfo always posts through mainHandler, so a finished
     * download before init would throw a NullPointerException.
     */
    private static Context appContext;
    private static Handler mainHandler;
    /**
     * Volatile because connect and disconnect write it on one thread while commands read it on
     * others. A null session is sent as an empty "session=" value.
     */
    private static volatile String session;
    /**
     * Changes only through linkCamera, disconnect and setConnected; a request that fails does not
     * clear it.
     */
    private static volatile boolean connected = false;

    /**
     * One download queue per int passed to downloadFile/startDownload: 0 and 3 fetch the camera's
     * thumbnail of a file, 1 and 2 the whole file. Each queue has one worker thread and runs its
     * jobs in order. jobLock guards pending and running.
     */
    private static final int QUEUE_COUNT = 4;
    private static final Object jobLock = new Object();
    private static final ArrayList<LinkedList<Job>> pending = new ArrayList<>();
    private static final Job[] running = new Job[QUEUE_COUNT];
    /**
     * Absolute tmp path to its lock object, guarded by its own monitor rather than jobLock.
     */
    private static final HashMap<String, Object> fileLocks = new HashMap<>();
    /**
     * The tmp of each camera file's whole-file download (queues 1 and 2), which a stopped job
     * leaves for resuming; stopDownload with drop deletes it even when no job holds it any more.
     */
    private static final HashMap<String, File> wholeFileTmps = new HashMap<>();
    /**
     * Guarded by jobLock, so repeated init calls start the four workers only once.
     */
    private static boolean workersStarted = false;

    static {
        // The list index is the queue number; a queue outside 0..3 makes startDownload throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < QUEUE_COUNT; i++) {
            pending.add(new LinkedList<Job>());
        }
    }

    /**
     * stopped, drop and connection are volatile because stopDownload and startDownload set them
     * under jobLock while the worker reads them without it. key is "size|timestamp" with an
     * optional third part, or anything else.
     */
    private static class Job {
        String key;
        File tmp;
        String path;
        boolean overwrite;
        int queue;
        volatile boolean stopped;
        volatile boolean drop;
        volatile HttpURLConnection connection;
    }

    /**
     * Must run on the main thread before any other call; results that touch screens are posted to
     * the main looper. The download workers start on the first call.
     */
    public static void init(Context context) {
        // Each call replaces the context and the handler, but the workers are started only by the
        // first call.
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        synchronized (jobLock) {
            if (!workersStarted) {
                workersStarted = true;
                for (int i = 0; i < QUEUE_COUNT; i++) {
                    final int queue = i;
                    // Each worker loops forever in runQueue. It ends only when interrupted while
                    // waiting, and it is a daemon, so it does not keep the process alive.
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runQueue(queue);
                        }
                    }, "CameraApi-download-" + i);
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }
    }

    /**
     * Opens a session with the camera at host (an address, optionally with ":port"), which becomes
     * AppState.cameraHost.
     */
    public static boolean connect(String host) {
        // Set before the request because open builds every URL from AppState.cameraHost. The
        // session is cleared first, so a failed connect leaves authenticate returning false.
        AppState.cameraHost = host;
        session = null;
        HashMap<String, String> values = toMap(request("/api/connect", READ_TIMEOUT));
        // An answer with error 0 but no "session" line still counts as failure.
        if (errorOf(values) == 0 && values.get("session") != null) {
            session = values.get("session");
            return true;
        }
        return false;
    }

    /**
     * Confirms the session opened by connect; the camera answers no other command without it.
     */
    public static boolean authenticate() {
        // Short-circuits, so without a session no request is sent.
        return session != null && errorOf(toMap(call("auth"))) == 0;
    }

    /**
     * Reads the camera's info, status and every setting into AppState, remembers the camera's SSID
     * and marks the link connected.
     */
    public static boolean linkCamera() {
        // A failure here or in refreshSettings returns false without touching connected. AppState
        // may keep the values applied up to that point.
        HashMap<String, String> info = toMap(call("info"));
        if (errorOf(info) != 0) return false;
        apply(info);
        if (!refreshSettings()) return false;
        saveSsid();
        connected = true;
        // The screens built before the link follow it: the menu gets the camera's groups and the
        // live view its stream.
        if (MainActivity.activeInstance != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SideMenuFragment.reloadMenu(false);
                    LiveFragment.refreshOrShow();
                }
            });
        }
        return true;
    }

    /**
     * Reads every setting and the status again.
     */
    public static boolean refreshSettings() {
        // Status is applied after the settings, so a key present in both answers keeps the status
        // value.
        HashMap<String, String> settings = toMap(call("settings"));
        if (errorOf(settings) != 0) return false;
        apply(settings);
        HashMap<String, String> status = toMap(call("status"));
        if (errorOf(status) != 0) return false;
        apply(status);
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean value) {
        connected = value;
    }

    /**
     * Ends the session: the camera is told, downloads stop (kept for resuming), and every camera
     * value in AppState is cleared except the last file.
     */
    public static void disconnect() {
        // The camera is told only when there is a session and a host. stopDownload(null, false)
        // keeps the tmp files, and download-list jobs report "stop".
        if (session != null && AppState.cameraHost != null) {
            call("disconnect");
        }
        stopDownload(null, false);
        session = null;
        connected = false;
        // Saved before reset nulls it and restored afterwards; every other field stays null.
        MediaFileInfo lastFile = AppState.lastFile;
        AppState.reset();
        AppState.lastFile = lastFile;
        if (MainActivity.activeInstance != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SideMenuFragment.reloadMenu(false);
                    LiveFragment.refreshUi();
                }
            });
        }
    }

    /**
     * Sets key to value (null for the commands without one: camera_reset, wifi_reconnect). On
     * success AppState holds the camera's new value, and the status it sends along.
     */
    public static HashMap<String, Object> sendCommand(String key, String value) {
        // With a null value no "value" parameter is sent. On error AppState stays as it was; on
        // success every answer key found in FIELDS is copied, e.g. a returned
        // "video_resolution=..." updates AppState.videoResolution.
        HashMap<String, String> values = value == null ? toMap(call("set", "key", key))
                : toMap(call("set", "key", key, "value", value));
        int error = errorOf(values);
        if (error == 0) apply(values);
        return result(error);
    }

    /**
     * Reads one setting or status value (battery_level, video_free, camera_clock, ...) into
     * AppState; "param" holds it as a String.
     */
    public static HashMap<String, Object> getSetting(String key) {
        HashMap<String, String> values = toMap(call("get", "key", key));
        int error = errorOf(values);
        HashMap<String, Object> result = result(error);
        if (error == 0) {
            apply(values);
            // "param" is filled from the answer even when the key is in no table: "camera_clock"
            // is ignored by apply but still comes back here.
            if (values.get(key) != null) result.put("param", values.get(key));
        }
        return result;
    }

    /**
     * GETs path on the camera as it is; "param" holds the body ("" when the request failed).
     */
    public static HashMap<String, Object> sendRequest(String path) {
        // path is used as given: no session token and no encoding are added. A non-200 code gives
        // -1 with an empty body, and so does an IOException.
        HttpURLConnection connection = null;
        try {
            connection = open(path, READ_TIMEOUT);
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (code == 200) {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            HashMap<String, Object> result = result(code == 200 ? 0 : -1);
            // Decoded as UTF-8 only after the whole body has been read.
            result.put("param", body.toString("UTF-8"));
            return result;
        } catch (IOException e) {
            HashMap<String, Object> result = result(-1);
            result.put("param", "");
            return result;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static HashMap<String, Object> startRecord() {
        return fileResult(toMap(call("record/start")));
    }

    /**
     * The recorded file becomes AppState.lastFile and its thumbnail is fetched.
     */
    public static HashMap<String, Object> stopRecord() {
        return fileResult(toMap(call("record/stop")));
    }

    /**
     * A single shot answers with its file, which becomes AppState.lastFile; a photo timelapse
     * starts and answers without one.
     */
    public static HashMap<String, Object> startCapture() {
        // Uses request directly because call always applies READ_TIMEOUT, which is too short while
        // the camera waits for its self-timer.
        return fileResult(toMap(request(command("capture/start"), CAPTURE_TIMEOUT)));
    }

    public static HashMap<String, Object> stopCapture() {
        return fileResult(toMap(call("capture/stop")));
    }

    /**
     * "param" holds the seconds recorded so far as an Integer.
     */
    public static HashMap<String, Object> getRecordTime() {
        HashMap<String, String> values = toMap(call("record/time"));
        int error = errorOf(values);
        HashMap<String, Object> result = result(error);
        if (error == 0) {
            try {
                // A missing "seconds" line hands null to Integer.valueOf, which throws
                // NumberFormatException, so the result becomes -1 just as for a non-numeric value.
                result.put("param", Integer.valueOf(values.get("seconds")));
            } catch (NumberFormatException e) {
                result.put("error", -1);
            }
        }
        return result;
    }

    /**
     * "param" holds the URL of the live stream.
     */
    public static HashMap<String, Object> getStreamUrl() {
        HashMap<String, String> values = toMap(call("stream"));
        int error = errorOf(values);
        HashMap<String, Object> result = result(error);
        // Error 0 without a "url" line returns no "param".
        if (error == 0 && values.get("url") != null) {
            result.put("param", values.get("url"));
        }
        return result;
    }

    /**
     * The path, on the camera host, where the camera file at path is streamed.
     */
    public static String getStreamPath(String path) {
        // For example "/DCIM/A B.mp4" becomes "/files/DCIM/A%20B.mp4".
        return "/files" + encodePath(path);
    }

    /**
     * Lists the camera folder path; folders end with "/". Null when the camera refuses or is not
     * reached.
     */
    public static ArrayList<MediaFileInfo> getFileList(String path) {
        // The raw lines are kept because toMap keeps only the last "file" line. An unreachable
        // camera yields null, which toMap turns into an empty map and errorOf into -1, so the
        // method returns before looping over null.
        ArrayList<String[]> lines = call("files", "path", path);
        if (errorOf(toMap(lines)) != 0) return null;
        ArrayList<MediaFileInfo> files = new ArrayList<>();
        for (String[] line : lines) {
            // Entries that parseFile cannot read are skipped without an error.
            if (line[0].equals("file")) {
                MediaFileInfo info = parseFile(line[1]);
                if (info != null) files.add(info);
            }
        }
        return files;
    }

    /**
     * "error" is -12 when the file was already gone.
     */
    public static HashMap<String, Object> deleteFile(String path) {
        return result(errorOf(toMap(call("delete", "path", path))));
    }

    public static HashMap<String, Object> formatSdCard() {
        // The answer's status lines, such as the free space, are copied into AppState after a
        // successful format.
        HashMap<String, String> values = toMap(call("format"));
        int error = errorOf(values);
        if (error == 0) apply(values);
        return result(error);
    }

    /**
     * Queues a download of the camera file at path into tmp; see startDownload.
     */
    public static void downloadFile(String key, File tmp, String path, boolean overwrite, int queue) {
        startDownload(key, tmp, path, overwrite, queue, false);
    }

    /**
     * Queues a download of the camera file at path on queue (0 and 3: the camera's thumbnail, 1:
     * the whole file for the preview cache, 2: the whole file for the download list). The data goes
     * to tmp and, when complete, tmp is renamed to its name without ".tmp"; whole files resume from
     * tmp's length. Without overwrite nothing is fetched when that target exists. A key
     * "size|timestamp" (optionally "|cache") saves the file's info. Screens learn of the new file
     * through BROADCAST_FLASH_FILE_INFO with "srcPath"; queue 2 reports to
     * DownloadListDialog.updateStatus and moves the file to the storage folder. A request for a tmp
     * that another queue already holds moves it to queue 0 or 2 and is dropped otherwise. The
     * camera is only reached over Wi-Fi, so wifiOnly asks for nothing more.
     */
    public static void startDownload(String key, File tmp, String path, boolean overwrite, int queue, boolean wifiOnly) {
        // The job is built outside the lock; only the queue scan and the insertion run under
        // jobLock.
        Job job = new Job();
        job.key = key;
        job.tmp = tmp;
        job.path = path;
        job.overwrite = overwrite;
        job.queue = queue;
        ArrayList<Job> stopped = new ArrayList<>();
        synchronized (jobLock) {
            // Rules for a tmp already held: on the same queue, the new request is ignored. On
            // another queue, a request for queue 1 or 3 is ignored, while one for queue 0 or 2
            // takes it over: waiting copies are removed and a running one is stopped without drop,
            // so its tmp stays. For example, X.tmp running on queue 1 and then requested on queue
            // 2: the queue-1 job stops, and the new job waits on the tmp's lock and resumes from
            // its length.
            for (int q = 0; q < QUEUE_COUNT; q++) {
                Iterator<Job> it = pending.get(q).iterator();
                while (it.hasNext()) {
                    Job other = it.next();
                    if (other.tmp.equals(tmp)) {
                        if (q == queue || (queue != 0 && queue != 2)) return;
                        it.remove();
                    }
                }
                Job other = running[q];
                if (other != null && !other.stopped && other.tmp.equals(tmp)) {
                    if (q == queue || (queue != 0 && queue != 2)) return;
                    other.stopped = true;
                    stopped.add(other);
                }
            }
            pending.get(queue).add(job);
            // Keyed by camera path, so a later whole-file download of the same path replaces the
            // entry. Entries are removed only by stopDownload with drop.
            if (queue == 1 || queue == 2) wholeFileTmps.put(path, tmp);
            // Wakes all four workers; those whose queue is still empty go back to waiting.
            jobLock.notifyAll();
        }
        // Runs outside jobLock because disconnecting can block.
        closeConnections(stopped);
    }

    /**
     * Stops the downloads of path, or all of them for null, waiting or running. drop deletes their
     * tmp files; without it they stay for a later startDownload to resume.
     */
    public static void stopDownload(String path, boolean drop) {
        // removed collects jobs that never started and can be handled right away; stopped collects
        // running jobs, which end themselves in transfer.
        ArrayList<Job> removed = new ArrayList<>();
        ArrayList<Job> stopped = new ArrayList<>();
        synchronized (jobLock) {
            for (LinkedList<Job> queue : pending) {
                Iterator<Job> it = queue.iterator();
                while (it.hasNext()) {
                    Job job = it.next();
                    if (path == null || job.path.equals(path)) {
                        it.remove();
                        removed.add(job);
                    }
                }
            }
            for (Job job : running) {
                if (job != null && !job.stopped && (path == null || job.path.equals(path))) {
                    // drop is written before the volatile stopped, so a worker that sees stopped
                    // also sees the right drop.
                    job.drop = drop;
                    job.stopped = true;
                    stopped.add(job);
                }
            }
        }
        closeConnections(stopped);
        // A job that never started is handled here. With drop its tmp is deleted; otherwise a
        // queue-2 job reports "stop" with the key's size and the tmp's current length, so its row
        // shows the bytes kept. Other queues keep their tmp silently.
        for (Job job : removed) {
            if (drop) {
                job.tmp.delete();
            } else if (job.queue == 2) {
                long[] key = parseKey(job.key);
                reportStatus(job.path, "stop", key != null ? key[0] : 0, job.tmp.length());
            }
        }
        if (drop) {
            // A download stopped earlier (paused) has no job left, only its tmp.
            ArrayList<File> left = new ArrayList<>();
            synchronized (jobLock) {
                Iterator<Map.Entry<String, File>> it = wholeFileTmps.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, File> entry = it.next();
                    // A path that still has a live job (waiting, or running and not stopped) keeps
                    // its entry, so a download queued again does not lose its tmp.
                    if ((path == null || entry.getKey().equals(path)) && !hasJob(entry.getKey(), -1)) {
                        left.add(entry.getValue());
                        it.remove();
                    }
                }
            }
            for (File tmp : left) {
                tmp.delete();
            }
        }
    }

    /**
     * Drops the file-list thumbnail requests (queue 3) not yet started, for path or all of them for
     * null.
     */
    public static void cancelPending(String path) {
        // Only jobs of queue 3 that have not started are removed; a running one finishes. No
        // status is reported and no file is deleted.
        synchronized (jobLock) {
            Iterator<Job> it = pending.get(3).iterator();
            while (it.hasNext()) {
                Job job = it.next();
                if (path == null || job.path.equals(path)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * True while a download of the camera file at path waits or runs on any queue.
     */
    public static boolean isDownloading(String path) {
        synchronized (jobLock) {
            return hasJob(path, -1);
        }
    }

    /**
     * Any queue for -1. Callers hold jobLock.
     */
    private static boolean hasJob(String path, int queue) {
        // pending.size() is QUEUE_COUNT; a queue other than -1 limits the search to that one
        // queue.
        for (int q = 0; q < pending.size(); q++) {
            if (queue != -1 && q != queue) continue;
            for (Job job : pending.get(q)) {
                if (job.path.equals(path)) return true;
            }
            Job job = running[q];
            // A stopped running job does not count, so right after stopDownload the path reads as
            // idle while the worker is still ending it.
            if (job != null && !job.stopped && job.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Closing the connection of a stopped job ends a read that is waiting for data.
     */
    private static void closeConnections(ArrayList<Job> jobs) {
        for (Job job : jobs) {
            // Read once into a local because transfer's finally may set the field to null at the
            // same moment. A failing disconnect is ignored.
            HttpURLConnection connection = job.connection;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void runQueue(int queue) {
        while (true) {
            Job job;
            synchronized (jobLock) {
                // Waits in a loop because notifyAll wakes every worker, including those whose
                // queue is still empty.
                while (pending.get(queue).isEmpty()) {
                    try {
                        jobLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = pending.get(queue).removeFirst();
                // The job is taken out of pending and put into running under one lock, so
                // startDownload and stopDownload always find it in one of the two.
                running[queue] = job;
            }
            try {
                // One writer per tmp file: a job taken over from another queue waits here until
                // the stopped one has let go of the file.
                synchronized (lockOf(job.tmp)) {
                    // The lock is held through the whole transfer, renames included, so a job
                    // taken over from another queue starts only after the old one has closed the
                    // tmp.
                    transfer(job);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                synchronized (jobLock) {
                    // Cleared in finally, so the slot is freed even when transfer threw.
                    running[queue] = null;
                }
            }
        }
    }

    private static Object lockOf(File file) {
        synchronized (fileLocks) {
            // Keyed by absolute path, so two File objects naming the same file share one lock.
            Object lock = fileLocks.get(file.getAbsolutePath());
            if (lock == null) {
                lock = new Object();
                fileLocks.put(file.getAbsolutePath(), lock);
            }
            return lock;
        }
    }

    private static void transfer(Job job) {
        boolean wholeFile = job.queue == 1 || job.queue == 2;
        String tmpPath = job.tmp.getAbsolutePath();
        // ".../abc.jpg.tmp" gives the target ".../abc.jpg"; a tmp without ".tmp" gets ".done"
        // appended instead.
        File target = new File(tmpPath.endsWith(".tmp") ? tmpPath.substring(0, tmpPath.length() - 4) : tmpPath + ".done");
        long[] key = parseKey(job.key);
        // 0 when the key does not parse; it is then used only as the fallback total in status
        // reports.
        long size = key != null ? key[0] : 0;

        // Catches a job stopped while it waited for the tmp's lock, before any request is made.
        if (job.stopped) {
            endStopped(job, size);
            return;
        }
        // A download-list file whose target already exists is not fetched again, but is still
        // moved into the storage folder.
        if (!job.overwrite && target.exists()) {
            if (job.queue == 2) finishDownload(job, target, key);
            return;
        }

        job.tmp.getParentFile().mkdirs();
        // Thumbnails always start over; whole files resume. For example, a 1,000,000-byte tmp
        // sends "Range: bytes=1000000-".
        if (!wholeFile) job.tmp.delete();
        long offset = job.tmp.exists() ? job.tmp.length() : 0;
        HttpURLConnection connection = null;
        String dimensions = null;
        String duration = null;
        try {
            connection = open((wholeFile ? "/files" : "/thumb") + encodePath(job.path), DOWNLOAD_TIMEOUT);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            job.connection = connection;
            // Checked after the connection is published: stopDownload sets stopped and then reads
            // connection, the worker does the reverse, so one side always sees the other and a
            // stop is never lost.
            if (job.stopped) {
                endStopped(job, size);
                return;
            }
            int code = connection.getResponseCode();
            // 404 means the camera no longer has the file: the tmp is dropped and a download-list
            // row shows "not_exists".
            if (code == 404) {
                job.tmp.delete();
                if (job.queue == 2) reportStatus(job.path, "not_exists", size, 0);
                return;
            }
            if (code == 200 || code == 206) {
                dimensions = connection.getHeaderField("X-Dimensions");
                duration = connection.getHeaderField("X-Duration");
                // 200 means the camera ignored the Range and sent the whole file, so the offset
                // drops to 0 and the tmp is rewritten instead of appended to.
                if (code == 200) offset = 0;
                long length = -1;
                String lengthHeader = connection.getHeaderField("Content-Length");
                if (lengthHeader != null) length = Long.parseLong(lengthHeader.trim());
                // For a 206 with offset 1,000,000 and Content-Length 4,000,000, total is
                // 5,000,000. Without the header the key's size is used.
                long total = length >= 0 ? offset + length : size;
                long done = offset;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(job.tmp, offset > 0);
                try {
                    byte[] buffer = new byte[16384];
                    long lastReport = 0;
                    int n;
                    while (!job.stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is reported at most every 300 ms; lastReport starts at 0, so
                        // the first chunk reports at once.
                        if (job.queue == 2 && System.currentTimeMillis() - lastReport >= 300) {
                            lastReport = System.currentTimeMillis();
                            reportStatus(job.path, "downloading", total, done);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A stop ends the loop between reads, and closeConnections makes a blocked read
                // throw, which the catch below handles.
                if (job.stopped) {
                    endStopped(job, total);
                    return;
                }
                // A short body is caught only when Content-Length was given; the partial tmp is
                // treated as a failure and kept for resuming.
                if (length >= 0 && done < total) {
                    endFailed(job, total);
                    return;
                }
            } else if (code != 416) {
                // 416: nothing after the tmp's length, so the tmp is already complete.
                endFailed(job, size);
                return;
            }
        } catch (IOException e) {
            if (job.stopped) {
                endStopped(job, size);
            } else {
                endFailed(job, size);
            }
            return;
        } finally {
            // Cleared before the disconnect, so closeConnections no longer reaches this
            // connection.
            job.connection = null;
            if (connection != null) connection.disconnect();
        }

        // File.renameTo onto an existing file depends on the platform, so with overwrite the old
        // target is deleted first.
        if (job.overwrite && target.exists()) target.delete();
        job.tmp.renameTo(target);

        // The file's info is saved only for a "size|timestamp" key, together with the X-Dimensions
        // and X-Duration headers; a non-numeric duration is left unset.
        if (key != null) {
            MediaFileInfo info = new MediaFileInfo(job.path, key[0], key[1]);
            info.dimensions = dimensions;
            if (duration != null) {
                try {
                    info.duration = Integer.parseInt(duration.trim());
                } catch (NumberFormatException e) {
                }
            }
            info.saveInfo();
        }

        // A queue-2 file is moved and then announced by finishDownload; every other queue
        // announces it here.
        if (job.queue == 2) {
            finishDownload(job, target, key);
        } else {
            broadcastFileInfo(job.path);
        }
    }

    /**
     * A download-list file is moved from its cache name into the storage folder, keeping the
     * camera's timestamp in its saved info.
     */
    private static void finishDownload(Job job, File source, long[] key) {
        // Without a key, the size comes from the downloaded file and the timestamp is 0. The
        // destination is the file MediaFileInfo gives for the camera path.
        MediaFileInfo cameraFile = new MediaFileInfo(job.path, key != null ? key[0] : source.length(), key != null ? key[1] : 0);
        File destination = cameraFile.getFile();
        destination.getParentFile().mkdirs();
        source.renameTo(destination);
        MediaFileInfo localFile = new MediaFileInfo(destination);
        if (key != null) localFile.timestamp = key[1];
        // The info is saved only when loadMetadata(false) returns false.
        if (!localFile.loadMetadata(false)) localFile.saveInfo();
        // The final size is reported as both total and done, so the row reads complete.
        reportStatus(job.path, "downloaded", destination.length(), destination.length());
        broadcastFileInfo(job.path);
    }

    /**
     * A stopped job keeps its tmp for resuming unless it was dropped. A download-list job reports
     * "stop" unless it has been queued again meanwhile.
     */
    private static void endStopped(Job job, long size) {
        if (job.drop) {
            job.tmp.delete();
        } else if (job.queue == 2) {
            boolean queuedAgain;
            synchronized (jobLock) {
                // A pending job for the path on queue 2, or a running one that is not stopped,
                // means a new request has taken over, so no "stop" is shown over it.
                queuedAgain = hasJob(job.path, 2);
            }
            if (!queuedAgain) reportStatus(job.path, "stop", size, job.tmp.length());
        }
    }

    /**
     * A failed whole file keeps its tmp, so a download-list row can resume it; a failed thumbnail
     * is dropped.
     */
    private static void endFailed(Job job, long size) {
        // A failed queue-1 file keeps its tmp silently; thumbnails (queues 0 and 3) lose theirs.
        if (job.queue == 2) {
            reportStatus(job.path, "stop", size, job.tmp.length());
        } else if (job.queue != 1) {
            job.tmp.delete();
        }
    }

    private static void reportStatus(String path, String status, long total, long done) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("srcPath", path);
        data.put("status", status);
        data.put("sizeAll", Long.valueOf(total));
        data.put("sizeNow", Long.valueOf(done));
        // Called on the worker thread, or on the caller's thread from stopDownload, not posted to
        // the main thread.
        DownloadListDialog.updateStatus(data);
    }

    private static void broadcastFileInfo(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Sent from the main thread through mainHandler; receivers get the camera path as
                // "srcPath".
                appContext.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", path));
            }
        });
    }

    /**
     * "size|timestamp" (a third part such as "cache" is ignored) gives {size, timestamp}; any other
     * key gives null.
     */
    private static long[] parseKey(String key) {
        // "5000|1234|cache" gives {5000, 1234}; "5000" or "abc|1" gives null.
        String[] parts = key.split("\\|");
        if (parts.length < 2) return null;
        try {
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Applies the answer's status, and its "file" when there is one: that file becomes
     * AppState.lastFile and its thumbnail is fetched on queue 0.
     */
    private static HashMap<String, Object> fileResult(HashMap<String, String> values) {
        int error = errorOf(values);
        if (error == 0) {
            apply(values);
            if (values.get("file") != null) {
                MediaFileInfo info = parseFile(values.get("file"));
                if (info != null) {
                    AppState.lastFile = info;
                    // The key is built from the file's size and timestamp, so transfer saves its
                    // info. overwrite is true, so the thumbnail is always fetched again, and the
                    // ".tmp" suffix makes transfer rename it to getThumbFile().
                    downloadFile(info.size + "|" + info.timestamp, new File(info.getThumbFile().getAbsolutePath() + ".tmp"), info.path, true, 0);
                }
            }
        }
        return result(error);
    }

    /**
     * "size;timestamp;path"; the path comes last, so it may hold ";".
     */
    private static MediaFileInfo parseFile(String entry) {
        // The limit of 3 keeps later ";" in the path: "2048;1234;/DCIM/a;b.mp4" gives the path
        // "/DCIM/a;b.mp4".
        String[] parts = entry.split(";", 3);
        if (parts.length < 3) return null;
        try {
            return new MediaFileInfo(parts[2], Long.parseLong(parts[0]), Long.parseLong(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The camera's SSID goes into the saved list "SSIDs" (each followed by two spaces) once. Over
     * the phone's hotspot, where the joined network is the phone's own, the camera is named by its
     * own SSID, stored under the client's hardware address.
     */
    private static void saveSsid() {
        SharedPreferences preferences = MyApplication.getPreferences();
        String ssid = AppState.cameraSsid;
        // When the camera's host appears among the hotspot's clients, the phone is the hotspot,
        // and the hardware address becomes the preference key.
        HashMap<String, String> clients = NetworkHelper.getInstance(appContext).getHotspotClients();
        String hardwareAddress = clients != null ? clients.get(AppState.cameraHost) : null;
        if (hardwareAddress != null) {
            // An empty cameraSsid falls back to savedSsid, the camera's reported "wifi_ssid", and
            // that value is written back to AppState.
            if (ssid == null || ssid.equals("")) {
                ssid = AppState.savedSsid;
                AppState.cameraSsid = ssid;
            }
            if (ssid != null) preferences.edit().putString(hardwareAddress, ssid).commit();
        }
        if (ssid == null || ssid.equals("")) return;
        String ssids = preferences.getString("SSIDs", "");
        // The list is stored as "Cam1  Cam2  "; splitting on two spaces and comparing exactly
        // means a new SSID is appended only once.
        if (!Arrays.asList(ssids.split("  ")).contains(ssid)) {
            preferences.edit().putString("SSIDs", ssids + ssid + "  ").commit();
        }
    }

    /**
     * Copies every answer key that names an AppState value into it. "features" lists what the
     * camera offers: clock, reset and wifi_mode.
     */
    private static void apply(HashMap<String, String> values) {
        for (String key : values.keySet()) {
            String value = values.get(key);
            // Handled before the FIELDS lookup because "features" fills three fields at once; for
            // example "clock;wifi_mode" sets timeEnabled and wifiModeSupported to "on" and
            // resetEnabled to null.
            if (key.equals("features")) {
                List<String> features = Arrays.asList(value.split(";"));
                AppState.timeEnabled = features.contains("clock") ? "on" : null;
                AppState.resetEnabled = features.contains("reset") ? "on" : null;
                AppState.wifiModeSupported = features.contains("wifi_mode") ? "on" : null;
                continue;
            }
            String field = FIELDS.get(key);
            if (field == null) continue;
            try {
                // getField finds only public fields, and the null target works because they are
                // static. A missing field prints its exception, and the other keys are still
                // copied.
                AppState.class.getField(field).set(null, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static HashMap<String, Object> result(int error) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("error", Integer.valueOf(error));
        return result;
    }

    private static int errorOf(HashMap<String, String> values) {
        try {
            // A missing or non-numeric "error" reads as -1, so an unreachable camera (an empty
            // map) counts as a failure.
            return values.get("error") != null ? Integer.parseInt(values.get("error")) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static HashMap<String, String> toMap(ArrayList<String[]> lines) {
        HashMap<String, String> values = new HashMap<>();
        if (lines != null) {
            for (String[] line : lines) {
                // A key that appears twice keeps its last value.
                values.put(line[0], line[1]);
            }
        }
        return values;
    }

    /**
     * The camera command with the session and the given name, value pairs.
     */
    private static String command(String name, String... params) {
        // Parameter names go in as given; only the values are encoded. For example,
        // command("files", "path", "/DCIM/") gives "/api/files?session=<token>&path=%2FDCIM%2F". A
        // trailing name without a value is dropped.
        StringBuilder path = new StringBuilder("/api/" + name + "?session=" + encode(session));
        for (int i = 0; i + 1 < params.length; i += 2) {
            path.append("&").append(params[i]).append("=").append(encode(params[i + 1]));
        }
        return path.toString();
    }

    private static ArrayList<String[]> call(String name, String... params) {
        return request(command(name, params), READ_TIMEOUT);
    }

    /**
     * The answer's "key=value" lines, or null when the camera is not reached.
     */
    private static ArrayList<String[]> request(String path, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = open(path, readTimeout);
            // A non-200 answer returns null, the same as an unreachable camera.
            if (connection.getResponseCode() != 200) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            ArrayList<String[]> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits at the first '=', so values may contain '='. Lines without '=', or
                // starting with it, are skipped.
                int split = line.indexOf('=');
                if (split > 0) lines.add(new String[]{line.substring(0, split), line.substring(split + 1)});
            }
            reader.close();
            return lines;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static HttpURLConnection open(String path, int readTimeout) throws IOException {
        // A host without ":port" uses HTTP's default port 80.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + AppState.cameraHost + path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        return connection;
    }

    private static String encode(String value) {
        try {
            // URLEncoder applies form encoding, so a space becomes "+", and null is sent as an
            // empty value.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String encodePath(String path) {
        // "/DCIM/A B.mp4" is encoded to "%2FDCIM%2FA+B.mp4" and then becomes "/DCIM/A%20B.mp4". A
        // literal "+" in a name was already turned into "%2B", so it survives the replace.
        return encode(path).replace("+", "%20").replace("%2F", "/");
    }
}
