/*
 * Shows the camera's live preview stream under a layer of controls, and sends camera commands from
 * those controls on background threads. Static entry points find the attached instance by the tag
 * "LiveFragment" through MainActivity.activeInstance, so other code can refresh it, stop the
 * stream, or start and stop recording without holding a reference. updateControls redraws every
 * control from the AppState globals, then either switches the camera out of playback mode or calls
 * refreshPlayback, which fetches the stream URL and plays it. uiHandler runs a once-per-second
 * recording clock and plays sounds. The busy layer appears whenever the stream is stopped and is
 * hidden once the player reports it is prepared.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.util.ImageUtils;
import com.zenlavik.util.NetworkHelper;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.mediainfo.FileListener;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.video.FNVideoView;
import com.zenlavik.video.VideoViewListener;
import com.zenlavik.widget.CameraSettingDialog;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.ToastHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All UI work from background threads goes through runOnUi, and each queued runnable checks
 * isAdded() before it touches a view. Views that outlive a rotation come from onCreateView; the
 * control views are looked up again each time buildLayout runs.
 */
public class LiveFragment extends Fragment {
    /**
     * Created in onCreate and released in onDestroy; handler cases 1 to 3 play its clips.
     */
    private SoundPool soundPool;

    /**
     * Maps "rec_start", "rec_stop" and "shutter" to the sample ids that SoundPool.load returned in
     * onCreate; the handler looks each clip up by these keys.
     */
    private HashMap<String, Integer> soundIds;
    /**
     * Captured from MainActivity.activeInstance when the fragment object is constructed, not from
     * getActivity(). Every toast, string lookup, receiver registration and layout inflation uses
     * this reference.
     */
    private Activity activity = MainActivity.activeInstance;
    /**
     * Recording clock in seconds. -1 means the clock is not seeded, so the next tick of message 0
     * first reads the real record time from the camera. updateControls and onPause reset it to -1.
     */
    private int elapsedSeconds = -1;
    /**
     * Ticks counted since AppState.videoFree was last read. It is subtracted from that value to
     * show the recording time left, and reset to 0 whenever video_free is read again.
     */
    private int elapsedTicks = 0;
    /**
     * Player errors are retried while this is below 2. onPrepared resets it, and so does giving up
     * in onError.
     */
    private int errorRetryCount = 0;

    /**
     * Holds the inflated include_live layer. buildLayout empties and refills it, so every control
     * view field below is replaced on each rebuild.
     */
    private RelativeLayout liveContainer;
    private LinearLayout controlLayout;
    private LinearLayout photoModeLayout;
    private LinearLayout videoModeLayout;
    private LinearLayout folderLayout;
    private LinearLayout settingsLayout;
    private LinearLayout recordingLayout;
    private ImageView thumbImage;
    private ImageView streamChangeImage;
    private ImageView snapshotImage;
    private ImageView micImage;
    private ImageView lockImage;
    private ImageView wifiImage;
    private ImageView batteryImage;
    private ImageView sdcardImage;
    private ImageView playButton;
    private ImageView homeButton;
    private ImageView recordingImage;
    private ImageView photoImage;
    private ImageView videoImage;
    private RelativeLayout resolutionLayout;
    private RelativeLayout reconnectLayout;
    private LinearLayout busyLayout;
    private TextView resolutionText;
    private TextView resolutionMsgText;
    private TextView recordingText;
    private TextView noStreamingText;
    private ProgressBar prepareProgress;

    private RelativeLayout previewContainer;
    private ScreenScaler previewHelper;
    private FNVideoView videoView;
    /**
     * Forced true in portrait and on every buildLayout. In landscape, taps on the video flip it,
     * and updateControls shows or hides the controls to match.
     */
    private boolean controlsVisible = true;
    /**
     * The battery poller started in updateBatteryIcon. It is non-null only while the poller runs,
     * which keeps a second one from starting.
     */
    private Thread batteryThread;
    /**
     * Set from the stream URL: true when it starts with "http". stopVideo then leaves the player
     * running unless its force flag is set.
     */
    private boolean isNetworkSource = false;
    private NetworkHelper networkHelper;
    /**
     * Set around blocking record and stop calls. While it is true, hideBusyLater and
     * refreshPlayback restart the stream even if the camera does not report idle, and onError does
     * not count retries.
     */
    private boolean isBusy = false;
    /**
     * Milliseconds to wait after the next onPrepared before the busy layer is hidden. setHideDelay
     * sets it, and onPrepared clears it after one use.
     */
    private int pendingHideDelay = 0;

    /**
     * Goes through stopVideo(true, false): marks the camera not ready, stops the player unless the
     * source is an http stream, and shows the busy layer.
     */
    public static void stopLiveStream() {
        stopVideo(true, false);
    }

    /**
     * Marks the camera ready before redrawing. updateControls then ends in refreshPlayback, so
     * this call also restarts the preview when the camera is idle.
     */
    public static void refreshUi() {
        CameraStatus.setReady(true);
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null)
            fragment.updateControls();
    }

    /**
     * Like refreshUi, but when no fragment is registered under the tag it adds one through
     * getOrCreate(false) instead of doing nothing.
     */
    public static void refreshOrShow() {
        CameraStatus.setReady(true);
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null) {
            fragment.updateControls();
        } else {
            getOrCreate(false);
        }
    }

    /**
     * Returns false when the fragment is not in the manager. Otherwise it reads busyLayout
     * directly, so it expects the main thread and a created view.
     */
    public static boolean isBusyVisible() {
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null) {
            return fragment.busyLayout.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * Removing any queued message 3 before sending one collapses rapid calls into a single shutter
     * sound.
     */
    public static void playShutterSound() {
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null) {
            fragment.uiHandler.removeMessages(3);
            fragment.uiHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Runs on a new thread because the CameraApi calls block. It acts only when cameraState is
     * known and is not "record". Order: stop the stream (busy layer shown), set isBusy, schedule a
     * preview restart 500 ms later in case startRecord is still running, make the call, clear
     * isBusy, play the start sound, then refreshUi. The result of startRecord is not checked here,
     * so the sound plays even if the camera refuses.
     */
    public static void startRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
                if (fragment != null) {
                    if (AppState.cameraState != null && !AppState.cameraState.equals("record")) {
                        stopLiveStream();
                        fragment.isBusy = true;
                        fragment.hideBusyLater(500);
                        CameraApi.startRecord();
                        fragment.isBusy = false;
                        fragment.uiHandler.sendEmptyMessage(1);
                        refreshUi();
                    }
                }
            }
        }).start();
    }

    /**
     * Mirror of startRecording. It acts only when cameraState equals "record", calls stopRecord,
     * and plays the stop sound whatever the result.
     */
    public static void stopRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
                if (fragment != null) {
                    if (AppState.cameraState != null && AppState.cameraState.equals("record")) {
                        stopLiveStream();
                        fragment.isBusy = true;
                        fragment.hideBusyLater(500);
                        CameraApi.stopRecord();
                        fragment.isBusy = false;
                        fragment.uiHandler.sendEmptyMessage(2);
                        refreshUi();
                    }
                }
            }
        }).start();
    }

    /**
     * Skips the redraw when the fragment exists but is not visible.
     */
    public static void updateWifiIcon() {
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null && fragment.isVisible()) {
            fragment.updateWifiSignal();
        }
    }

    /**
     * FileManager singleton. fileListener is registered with it in onResume and removed in
     * onPause; a thumbnail tap calls browseTo, and the listing comes back through
     * fileListener.onDirectoryChanged.
     */
    private FileManager storageMonitor;
    /**
     * Bound to the main looper explicitly and used only by runOnUi for work posted from other
     * threads.
     */
    private final Handler postHandler = new Handler(Looper.getMainLooper());
    // 0: recording timer tick, 1-3: sounds, 4: restart the preview
    private Handler uiHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // and both messages and postDelayed runnables run there.
        @Override
        public void handleMessage(Message msg) {
            // Stale messages are dropped when isAdded() is false, because every case below touches views
            // or the sound pool.
            if (!isAdded())
                return;

            switch (msg.what) {
                // Each tick reschedules itself one second later, so a single chain of message 0
                // counts the recording. It stops when no recording or timelapse state is reported,
                // or when updateControls or onPause removes it.
                case 0: {
                    if (CameraStatus.isRecordingOnly(false)) {
                        // An unseeded clock is filled on a worker thread, which then sends a fresh
                        // tick. The return skips the reschedule, so only the tick sent by the
                        // worker carries the chain on.
                        if (elapsedSeconds <= -1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The video_free read is made for its effect on camera state.
                                    // Its return value is not used here.
                                    HashMap<String, Object> ret = CameraApi.getRecordTime();
                                    if (AppState.videoFree != null)
                                        CameraApi.getSetting("video_free");
                                    // On error 0 the camera's param becomes the clock; otherwise
                                    // -1. The clamp that follows turns -1 into 0, so a failed read
                                    // starts the clock at 00:00:00 instead of refetching on every
                                    // tick.
                                    elapsedSeconds = ret.get("error").equals(0) ? (Integer) ret.get("param") : -1;
                                    elapsedSeconds = elapsedSeconds < 0 ? 0 : elapsedSeconds;
                                    elapsedTicks = 0;
                                    // Removing before sending keeps a tick queued in the meantime
                                    // from starting a second one-second chain.
                                    removeMessages(0);
                                    sendEmptyMessage(0);
                                }
                            }).start();
                            return;
                        }

                        // Shows the value before this tick's increment, so the first seeded tick
                        // shows exactly what the camera reported.
                        recordingText.setText(formatSeconds(elapsedSeconds));
                        recordingText.setVisibility(View.VISIBLE);

                        if (AppState.videoFree != null) {
                            // Time left is the last free time read minus the ticks since then.
                            // With videoFree "600", after 10 ticks it shows 00:09:50. parseInt
                            // throws on a non-numeric value.
                            final int remainSeconds = Integer.parseInt(AppState.videoFree) - elapsedTicks;
                            resolutionMsgText.setText(formatSeconds(remainSeconds));

                            // When time left is between -1 and 2, video_free is read again and
                            // ticks reset. Because the read is asynchronous, consecutive ticks (2,
                            // 1, 0, -1) can each start a read until the reset lands.
                            if (remainSeconds >= -1 && remainSeconds < 3) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, Object> resp = CameraApi.getSetting("video_free");
                                        if (resp.get("error").equals(0) && resp.containsKey("param")) {
                                            // This setting's param is parsed from a String,
                                            // whereas the record-time param is cast to Integer.
                                            final int param = Integer.parseInt((String) resp.get("param"));
                                            elapsedTicks = 0;
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The value is recomputed on the UI thread from the
                                                    // current ticks, so ticks counted since the worker's
                                                    // reset are subtracted.
                                                    if (isAdded())
                                                        resolutionMsgText.setText(formatSeconds(param - elapsedTicks));
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }

                        // Both counters advance by one per tick. The display always lags by one
                        // tick, because it is drawn before this.
                        elapsedSeconds++;
                        elapsedTicks++;

                        if (AppState.cyclic != null) {
                            // cyclic is expected as "<integer> <unit>". Only units
                            // containing "min" are handled, and a non-numeric first token makes
                            // parseInt throw. For "5 min", maxRecord is 300.
                            final String[] split = AppState.cyclic.split(" ");
                            if (split.length > 1 && split[1].contains("min")) {
                                int maxRecord = Integer.parseInt(split[0]) * 60;
                                // The record time is re-read only in the five seconds after the
                                // cycle length passes. For "5 min", that is when elapsedSeconds is
                                // 301 to 305, so the clock can follow the camera if it resets at
                                // each cycle.
                                if (elapsedSeconds > maxRecord && elapsedSeconds - maxRecord <= 5) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On error, or when the response has no param,
                                            // elapsedSeconds keeps its counted value and only the
                                            // text is redrawn.
                                            HashMap<String, Object> ret = CameraApi.getRecordTime();
                                            if (ret.get("error").equals(0) && ret.containsKey("param"))
                                                elapsedSeconds = (Integer) ret.get("param");
                                            runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdded())
                                                        recordingText.setText(formatSeconds(elapsedSeconds));
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }
                        }

                    } else if (CameraStatus.isRecordingTimelapse(false)) {
                        // In the timelapse and slow-motion states a fixed label is shown, and
                        // toggling its visibility each tick makes it blink once a second.
                        recordingText.setText(activity.getString(AppResources.string.title_camera_video_timelapse));
                        recordingText.setVisibility(recordingText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    } else if (CameraStatus.isRecordingSlowmotion(false)) {
                        recordingText.setText(activity.getString(AppResources.string.title_camera_video_slowmotion));
                        recordingText.setVisibility(recordingText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    } else if (CameraStatus.isTimelapsing(false)) {
                        recordingText.setText(activity.getString(AppResources.string.title_camera_photo_timelapse));
                        recordingText.setVisibility(recordingText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        // No recording state: the clock is reset, the layer hidden and pending
                        // ticks removed. break skips the reschedule below, which ends the chain.
                        elapsedSeconds = -1;
                        elapsedTicks = 0;
                        recordingLayout.setVisibility(View.INVISIBLE);
                        removeMessages(0);
                        break;
                    }

                    // Reached only by the recording and timelapse branches, which keep the layer
                    // shown and queue the next tick.
                    recordingLayout.setVisibility(View.VISIBLE);
                    sendEmptyMessageDelayed(0, 1000);
                    break;
                }
                case 1: {
                    // SoundPool.play arguments are the sample id, left and right volume, priority
                    // 0, no loop and normal rate.
                    soundPool.play(soundIds.get("rec_start"), 1, 1, 0, 0, 1);
                    break;
                }
                case 2: {
                    soundPool.play(soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
                    break;
                }
                case 3: {
                    soundPool.play(soundIds.get("shutter"), 1, 1, 0, 0, 1);
                    break;
                }
                // Sent by onCompleted one second after the stream ends, so the preview restarts if
                // the camera is idle.
                case 4: {
                    refreshPlayback(false);
                    break;
                }
            }
        }
    };

    // Updates the thumbnail when file info is broadcast
    private BroadcastReceiver flashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled. In embedded mode, with no last file, or when the
            // thumbnail file cannot be decoded (decodeFile returns null), the thumbnail is hidden.
            if (intent.getAction().equals("BROADCAST_FLASH_FILE_INFO")) {
                if (!MyApplication.isEmbeddedMode() && AppState.lastFile != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(AppState.lastFile.getThumbFile().getAbsolutePath());
                    if (bitmap != null) {
                        thumbImage.setImageBitmap(bitmap);
                        thumbImage.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                thumbImage.setVisibility(View.INVISIBLE);
            }
        }
    };


    /**
     * Receives the directory listing that a thumbnail tap asked for with browseTo, and opens the
     * last file in PreviewFragment if the file is still listed.
     */
    private FileListener fileListener = new FileListener() {
        @Override
        public void onDirectoryChanged(boolean ok, String relativePath, ArrayList<MediaFileInfo> files) {
            if (ok) {
                boolean exists = false;
                // Compares paths one by one, so the file must appear in the listing with exactly
                // the same path string.
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).path.equals(AppState.lastFile.path)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    // A file under the phone's storage path opens with the second
                    // PreviewFragment.show argument false. A file under the camera root opens with
                    // true, which needs a live connection and a known cameraRootPath; every other
                    // case only shows the error toast.
                    if (AppState.lastFile.path.contains(MyApplication.getStoragePath())) {
                        PreviewFragment.show(true, false, 0, AppState.lastFile);
                    } else {
                        if (CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null) {
                            if (AppState.lastFile.path.contains(AppState.cameraRootPath)) {
                                PreviewFragment.show(true, true, 0, AppState.lastFile);
                            } else {
                                ToastHelper.makeToast(activity,
                                        activity.getString(AppResources.string.msg_known_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToastHelper.makeToast(activity,
                                    activity.getString(AppResources.string.msg_known_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A file that is no longer listed is forgotten, and a new LiveFragment
                    // replaces the current one through getOrCreate(true), which redraws without a
                    // thumbnail.
                    AppState.lastFile = null;
                    ToastHelper.makeToast(activity,
                            activity.getString(AppResources.string.msg_file_not_found),
                            Toast.LENGTH_SHORT).show();
                    getOrCreate(true);
                }
            } else {
                ToastHelper.makeToast(activity,
                        activity.getString(AppResources.string.msg_known_error),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onListChanged(ArrayList<MediaFileInfo> folders) {
        }
    };

    /**
     * Called from onCreateView and on every configuration change. It inflates a new control layer,
     * so all view fields and click listeners below refer to the new views, and the old layer is
     * dropped by removeAllViews.
     */
    private void buildLayout() {
        controlsVisible = true;

        // Orientation picks the last ScreenScaler argument and the surface type passed to the
        // video view; both scalers use the same 1080 by 1920 base.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewHelper = new ScreenScaler(activity, 1080, 1920, 0);
            videoView.setSurfaceType(0);
        } else {
            previewHelper = new ScreenScaler(activity, 1080, 1920, 1);
            videoView.setSurfaceType(3);
        }

        liveContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        liveContainer.addView(inflater.inflate(AppResources.layout.include_live, null));
        // Scaling runs after the new layer is added, so it reaches the freshly inflated views.
        previewHelper.scale(liveContainer);

        resolutionLayout = liveContainer.findViewById(AppResources.id.rl_resolution);
        reconnectLayout = liveContainer.findViewById(AppResources.id.rl_reconnect);
        controlLayout = liveContainer.findViewById(AppResources.id.ll_ctrl);
        photoModeLayout = liveContainer.findViewById(AppResources.id.ll_photo);
        videoModeLayout = liveContainer.findViewById(AppResources.id.ll_video);
        folderLayout = liveContainer.findViewById(AppResources.id.ll_folder);
        settingsLayout = liveContainer.findViewById(AppResources.id.ll_settings);
        recordingLayout = liveContainer.findViewById(AppResources.id.ll_recording);

        thumbImage = liveContainer.findViewById(AppResources.id.img_thumb);
        streamChangeImage = liveContainer.findViewById(AppResources.id.img_streaming_change);
        snapshotImage = liveContainer.findViewById(AppResources.id.img_snapshot);
        micImage = liveContainer.findViewById(AppResources.id.img_mic);
        lockImage = liveContainer.findViewById(AppResources.id.img_lock);
        wifiImage = liveContainer.findViewById(AppResources.id.img_wifi);
        batteryImage = liveContainer.findViewById(AppResources.id.img_battery);
        sdcardImage = liveContainer.findViewById(AppResources.id.img_sdcard);
        recordingImage = liveContainer.findViewById(AppResources.id.img_recording);
        videoImage = liveContainer.findViewById(AppResources.id.img_video);
        photoImage = liveContainer.findViewById(AppResources.id.img_photo);
        playButton = liveContainer.findViewById(AppResources.id.img_play);
        homeButton = liveContainer.findViewById(AppResources.id.img_home);
        resolutionText = liveContainer.findViewById(AppResources.id.txt_resolution);
        resolutionMsgText = liveContainer.findViewById(AppResources.id.txt_resolution_msg);
        recordingText = liveContainer.findViewById(AppResources.id.txt_recording);

        // In portrait, the preview's bottom margin equals the declared height of the control bar,
        // so the controls sit below the video. In landscape the margin is 0 and the controls lie
        // over it. The declared layout height is used, not a measured one.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        params.bottomMargin = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? controlLayout.getLayoutParams().height : 0;
        previewContainer.setLayoutParams(params);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is only made visible in embedded mode; see updateControls.
                activity.finish();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: connected, camera ready, SD card not "removed". Only then
                // does a worker thread send the blocking command.
                if (!CameraStatus.isConnectedOrWarn(false)) {
                    showToast(activity.getString(AppResources.string.msg_camera_no_connect));
                } else if (CameraStatus.isCameraReady(true)) {
                    if (AppState.sdCardState != null && AppState.sdCardState.equals("removed")) {
                        showToast(activity.getString(AppResources.string.msg_no_sdcard));
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // In video mode, cameraState decides between start and stop. Error
                                // 0 plays the matching sound, -9 shows the no-more-space message,
                                // and any other code shows the generic error.
                                if (AppState.mode != null && AppState.mode.equals("video")) {
                                    stopLiveStream();
                                    if (AppState.cameraState != null && !AppState.cameraState.equals("record")) {
                                        isBusy = true;
                                        // Schedules a preview restart 500 ms from now. It happens
                                        // only if isBusy is still true then, that is, if the
                                        // record call has not returned.
                                        hideBusyLater(500);
                                        Object err = CameraApi.startRecord().get("error");
                                        if (err.equals(0)) {
                                            uiHandler.sendEmptyMessage(1);
                                        } else if (err.equals(-9)) {
                                            showToast(activity.getString(AppResources.string.msg_no_more_space));
                                        } else {
                                            showToast(activity.getString(AppResources.string.msg_known_error));
                                        }
                                        isBusy = false;
                                    } else {
                                        isBusy = true;
                                        hideBusyLater(500);
                                        HashMap<String, Object> ret = CameraApi.stopRecord();
                                        if (ret.get("error").equals(0)) {
                                            uiHandler.sendEmptyMessage(2);
                                        } else {
                                            showToast(activity.getString(AppResources.string.msg_known_error));
                                        }
                                        isBusy = false;
                                    }
                                    // refreshUi marks the camera ready and redraws, and the redraw
                                    // restarts the preview stopped above.
                                    refreshUi();
                                } else if (AppState.mode != null && AppState.mode.equals("photo") && !CameraStatus.isBurstMode()) {
                                    stopLiveStream();
                                    // Unlike the video path, isBusy is not set here, so no early
                                    // preview restart is scheduled while the capture call runs.
                                    if (AppState.cameraState != null && !AppState.cameraState.equals("capture")) {
                                        Object err = CameraApi.startCapture().get("error");
                                        if (err.equals(0)) {
                                            if (!CameraStatus.isBurstMode())
                                                uiHandler.sendEmptyMessage(3);
                                            else
                                                uiHandler.sendEmptyMessage(1);
                                        } else if (err.equals(-9)) {
                                            showToast(activity.getString(AppResources.string.msg_no_more_space));
                                        } else {
                                            showToast(activity.getString(AppResources.string.msg_known_error));
                                        }
                                    } else {
                                        HashMap<String, Object> resp = CameraApi.stopCapture();
                                        if (resp.get("error").equals(0)) {
                                            uiHandler.sendEmptyMessage(2);
                                        } else {
                                            showToast(activity.getString(AppResources.string.msg_known_error));
                                        }
                                    }
                                    refreshUi();
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // Acts only when the mode is known and differs. When CameraStatus.isAmbarella() is true,
        // only the local mode is changed. Otherwise the stream is force-stopped and a mode command
        // is sent. Either way refreshUi and a menu reload follow, even after a failed command, so
        // the screen is redrawn from whatever state results.
        photoModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CameraStatus.isConnectedOrWarn(false)) {
                    showToast(activity.getString(AppResources.string.msg_camera_no_connect));
                } else if (AppState.mode != null && !AppState.mode.equals("photo")) {
                    if (CameraStatus.isReadyToCapture(true)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (CameraStatus.isAmbarella()) {
                                    AppState.mode = "photo";
                                } else {
                                    stopVideo(true, true);

                                    HashMap<String, Object> ret = CameraApi.sendCommand("mode", "photo");

                                    if (!ret.get("error").equals(0)) {
                                        showToast(activity.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                                refreshUi();
                                SideMenuFragment.reloadMenu(true);
                            }
                        }).start();
                    }
                }
            }
        });

        // Same flow as the photo toggle, targeting "video".
        videoModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CameraStatus.isConnectedOrWarn(false)) {
                    showToast(activity.getString(AppResources.string.msg_camera_no_connect));
                } else if (AppState.mode != null && !AppState.mode.equals("video")) {
                    if (CameraStatus.isReadyToCapture(true)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (CameraStatus.isAmbarella()) {
                                    AppState.mode = "video";
                                } else {
                                    stopVideo(true, true);
                                    HashMap<String, Object> ret = CameraApi.sendCommand("mode", "video");
                                    if (!ret.get("error").equals(0)) {
                                        showToast(activity.getString(AppResources.string.msg_setting_fail));
                                    }
                                }

                                refreshUi();
                                SideMenuFragment.reloadMenu(true);
                            }
                        }).start();
                    }
                }
            }
        });

        // Falls back to the phone folder when offline, when the camera root path is unknown, or
        // when the card is "removed"; with no storage directory it shows the no-files message.
        // Otherwise the camera folder opens after a readiness check that differs by camera type,
        // plus a not-downloading check on one type.
        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CameraStatus.isConnectedOrWarn(false) || AppState.cameraRootPath == null || (AppState.sdCardState != null && AppState.sdCardState.equals("removed"))) {
                    if (new File(MyApplication.getStoragePath()).exists()) {
                        FileFragment.open(true, activity.getString(AppResources.string.title_phone_folder), false);
                    } else {
                        showToast(activity.getString(AppResources.string.msg_no_files));
                    }
                } else if ((CameraStatus.isNovatek() ? CameraStatus.isReadyToCapture(true) : CameraStatus.isCameraReady(true))
                        && (!CameraStatus.isAmbarella() || CameraStatus.checkNotDownloading(true))) {
                    FileFragment.open(true, activity.getString(AppResources.string.title_camera_folder), true);
                }
            }
        });

        // The menu group numbers passed are as given. Which one is used depends only on the
        // connection.
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CameraStatus.isConnectedOrWarn(false)) {
                    SideMenuFragment.expandMenuGroup(4);
                } else {
                    SideMenuFragment.expandMenuGroup(5);
                }
            }
        });

        // In portrait a tap always shows the controls. In landscape it toggles them.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsVisible = activity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT ? true : !controlsVisible;
                updateControls();
            }
        });
        reconnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SideMenuFragment.expandMenuGroup(0);
            }
        });
        // Opens the setting dialog with a mode-specific id: 8 in video mode, 20 in photo mode. In
        // any other mode nothing opens.
        resolutionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CameraStatus.isReadyToCapture(true))
                    return;
                if (AppState.mode != null && AppState.mode.equals("video")) {
                    CameraSettingDialog.open(activity, 8, null);
                } else if (AppState.mode != null && AppState.mode.equals("photo")) {
                    CameraSettingDialog.open(activity, 20, null);
                }
            }
        });
        // Turns video_audio to "on" when it is "off" and to "off" for any other value.
        // stopVideo(false, false) only marks the camera not ready; the player keeps running and no
        // busy layer is shown.
        micImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CameraStatus.isCameraReady(true) && AppState.mode != null && AppState.mode.equals("video") && AppState.videoAudio != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopVideo(false, false);
                            HashMap<String, Object> ret = CameraApi.sendCommand("video_audio",
                                    AppState.videoAudio.equals("off") ? "on" : "off");

                            if (ret.get("error").equals(0)) {
                                showToast(activity.getString(AppResources.string.msg_setting_success));
                                refreshUi();
                                SideMenuFragment.reloadMenu(true);
                            } else {
                                showToast(activity.getString(AppResources.string.msg_setting_fail));
                                refreshUi();
                            }
                        }
                    }).start();
                }
            }
        });
        // pipStyleOptions is a ";"-separated list, and at least two entries are needed. The worker
        // picks the entry after the current style and wraps at the end. With "a;b;c", style "b"
        // becomes "c" and "c" becomes "a"; a style not in the list gives index -1, which picks
        // "a".
        streamChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppState.pipStyle == null || AppState.pipStyleOptions == null) {
                    showToast(activity.getString(AppResources.string.msg_known_error));
                    return;
                }

                final List<String> options = Arrays.asList(AppState.pipStyleOptions.split(";"));
                if (options.size() <= 1) {
                    showToast(activity.getString(AppResources.string.msg_known_error));
                    return;
                }

                if (CameraStatus.isCameraReady(true) && AppState.mode != null && AppState.mode.equals("video") && AppState.videoAudio != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopVideo(false, false);
                            // Repeats the size check already made before the thread started, so
                            // this block always runs.
                            if (options.size() > 1) {
                                int index = options.indexOf(AppState.pipStyle);
                                String style = index < options.size() - 1 ? options.get(index + 1) : options.get(0);
                                final String msg = activity.getString(AppResources.string.msg_setting_success);
                                HashMap<String, Object> ret = CameraApi.sendCommand("pip_style", style);
                                if (ret.get("error").equals(0)) {
                                    showToast(msg);
                                    refreshUi();
                                    SideMenuFragment.reloadMenu(true);
                                } else {
                                    showToast(activity.getString(AppResources.string.msg_setting_fail));
                                    refreshUi();
                                }
                            }
                        }
                    }).start();
                }
            }
        });

        // The frame comes from the player at the view's current size and is written under the
        // storage path in "snapshot", named by the current time. Any failure deletes the file and
        // shows the busy message.
        snapshotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CameraStatus.isCameraReady(true)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] frameData = videoView.takeSnapShotAddr(videoView.getWidth(), videoView.getHeight());
                            File outputFile = new File(MyApplication.getStoragePath() + "/snapshot/"
                                    + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new java.util.Date()) + ".jpg");

                            // On a name clash, a counter suffix _1, _2 and so on is added until
                            // the name is free. Each try reformats the current time, so the suffix
                            // is added to whichever second it is at that moment.
                            if (outputFile.exists()) {
                                int i = 1;
                                while (true) {
                                    outputFile = new File(MyApplication.getStoragePath() + "/snapshot/"
                                            + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new java.util.Date()) + "_" + i + ".jpg");
                                    if (!outputFile.exists())
                                        break;
                                    i++;
                                }
                            }

                            // A null or empty frame skips the write and falls through to the
                            // delete and busy message below.
                            if (frameData != null && frameData.length > 0) {
                                File snapshotFolder = new File(MyApplication.getStoragePath() + "/snapshot");
                                // When the storage root itself is missing, creating it also
                                // reloads the side menu and redraws the controls. If only the
                                // snapshot folder is missing, it is just created.
                                if (!snapshotFolder.exists()) {
                                    File mediaFolder = new File(MyApplication.getStoragePath());
                                    if (!mediaFolder.exists()) {
                                        snapshotFolder.mkdirs();
                                        SideMenuFragment.reloadMenu(true);
                                        updateControls();
                                    } else {
                                        snapshotFolder.mkdirs();
                                    }
                                }

                                try {
                                    // The finally block closes the stream even when the write
                                    // throws; the exception then goes to the outer catch.
                                    OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
                                    try {
                                        out.write(frameData, 0, frameData.length);
                                    } finally {
                                        out.close();
                                    }

                                    // The EXIF date comes from the file's modification time. Width
                                    // and height are the view's dimensions, the same ones passed
                                    // to the frame grab.
                                    ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                    exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(outputFile.lastModified()));
                                    exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + videoView.getWidth());
                                    exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + videoView.getHeight());
                                    exif.saveAttributes();

                                    final MediaFileInfo info = new MediaFileInfo(outputFile);

                                    // The thumbnail is created under a ".tmp" name and renamed to
                                    // the real thumbnail name only after the image bounds are
                                    // read.
                                    File thumbFile = new File(info.getThumbFile().getAbsolutePath() + ".tmp");
                                    if (ImageUtils.createImageThumbnail(thumbFile, info.path, 440, 440, Bitmap.CompressFormat.JPEG, 50).exists()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // inJustDecodeBounds reads only the image header, so no
                                        // bitmap is allocated. The size is stored as, for example,
                                        // "1920x1080".
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(info.path, options);
                                        info.dimensions = options.outWidth + "x" + options.outHeight;
                                        thumbFile.renameTo(info.getThumbFile());
                                        info.saveInfo();

                                        // The new snapshot becomes the last file, so the thumbnail
                                        // button and later redraws show it.
                                        AppState.lastFile = info;
                                        showToast(activity.getString(AppResources.string.msg_capture_success));

                                        runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isAdded())
                                                    return;
                                                if (!MyApplication.isEmbeddedMode()) {
                                                    Bitmap bitmap = BitmapFactory.decodeFile(info.getThumbFile().getAbsolutePath());
                                                    if (bitmap != null) {
                                                        thumbImage.setImageBitmap(bitmap);
                                                        thumbImage.setVisibility(View.VISIBLE);
                                                        return;
                                                    }
                                                }
                                                thumbImage.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                        // Success returns here. Every other path (empty frame,
                                        // exception, or thumbnail not created) reaches the delete
                                        // and the busy toast.
                                        return;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            outputFile.delete();

                            showToast(activity.getString(AppResources.string.msg_camera_busy));
                        }
                    }).start();
                } else {
                    showToast(activity.getString(AppResources.string.msg_camera_busy));
                }
            }
        });
        // Uses the same readiness checks as the folder button. It browses to the last file's
        // directory, the path up to and including its final "/": "/x/y/z.jpg" gives "/x/y/". The
        // listing returns through fileListener.
        thumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((CameraStatus.isNovatek() ? CameraStatus.isReadyToCapture(true) : CameraStatus.isCameraReady(true))
                        && (!CameraStatus.isAmbarella() || CameraStatus.checkNotDownloading(true)) && AppState.lastFile != null) {
                    String path = AppState.lastFile.path.substring(0, AppState.lastFile.path.lastIndexOf("/") + 1);
                    if (AppState.lastFile.path.contains(MyApplication.getStoragePath())) {
                        storageMonitor.browseTo(activity, path, false, true);
                    } else if (CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null) {
                        if (AppState.lastFile.path.contains(AppState.cameraRootPath)) {
                            storageMonitor.browseTo(activity, path, true, true);
                        }
                    }
                }
            }
        });
        // Draws the new views from the current state as soon as they exist.
        updateControls();
    }

    /**
     * Redraws every control from AppState. It can be called from any thread because all the work
     * runs through runOnUi. It ends by starting playback or by leaving playback mode.
     */
    private void updateControls() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;

                // The home button needs both embedded mode and visible controls. The play button
                // and control bar follow controlsVisible alone.
                homeButton.setVisibility(controlsVisible && MyApplication.isEmbeddedMode() ? View.VISIBLE : View.GONE);
                playButton.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
                controlLayout.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);

                boolean connected = CameraStatus.isConnectedOrWarn(false);
                reconnectLayout.setVisibility(!connected ? View.VISIBLE : View.INVISIBLE);
                // Mode-specific controls are drawn only when connected and the mode is "video" or
                // "photo". Anything else goes to the reset branch below.
                if (connected && AppState.mode != null && (AppState.mode.equals("video") || AppState.mode.equals("photo"))) {
                    snapshotImage.setVisibility(controlsVisible && !MyApplication.isEmbeddedMode() ? View.VISIBLE : View.INVISIBLE);
                    if (AppState.mode != null && AppState.mode.equals("video")) {
                        videoImage.setImageResource(AppResources.drawable.record_pressed);
                        photoImage.setImageResource(AppResources.drawable.btn_capture);
                        streamChangeImage.setVisibility(controlsVisible && AppState.pipStyleOptions != null ? View.VISIBLE : View.INVISIBLE);
                        if (controlsVisible && AppState.videoResolutionOptions != null) {
                            // The label is the first space-separated token, cut at "+" and
                            // uppercased. "1920x1080 30P" becomes "1920X1080", shown as "1080P"
                            // when labels are enabled and as "1920×1080" otherwise. Sizes not in
                            // the table stay as sizes.
                            String resolution = AppState.videoResolution.split(" ")[0].split("\\+")[0].toUpperCase();
                            if (MyApplication.useResolutionLabels() && resolution != null) {
                                if (resolution.equals("2880X2160")) {
                                    resolution = "4K";
                                } else if (resolution.equals("2560X1440")) {
                                    resolution = "2K";
                                } else if (resolution.equals("1920X1080")) {
                                    resolution = "1080P";
                                } else if (resolution.equals("1280X720")) {
                                    resolution = "720P";
                                } else if (resolution.equals("848X480")) {
                                    resolution = "WVGA";
                                } else if (resolution.equals("640X480")) {
                                    resolution = "VGA";
                                } else if (resolution.equals("320X240")) {
                                    resolution = "QVGA";
                                }
                            }
                            resolutionText.setText(resolution.replace("X", "×"));

                            resolutionMsgText.setSelected(true);
                            // Priority order: video timelapse, slow motion, photo timelapse, then
                            // free recording time. The first three set the text but leave
                            // visibility as it was.
                            if (CameraStatus.isVideoTimelapseEnabled()) {
                                resolutionMsgText.setText(activity.getString(AppResources.string.title_camera_video_timelapse));
                            } else if (CameraStatus.isSlowmotionEnabled()) {
                                resolutionMsgText.setText(activity.getString(AppResources.string.title_camera_video_slowmotion));
                            } else if (CameraStatus.isTimelapseEnabled()) {
                                resolutionMsgText.setText(activity.getString(AppResources.string.title_camera_photo_timelapse));
                            } else if (AppState.videoFree != null) {
                                resolutionMsgText.setText(formatSeconds(Integer.parseInt(AppState.videoFree)));
                                resolutionMsgText.setVisibility(View.VISIBLE);
                            } else {
                                resolutionMsgText.setVisibility(View.GONE);
                            }

                            resolutionLayout.setBackgroundResource(AppResources.drawable.video_resolution);
                            // The resolution box is hidden while slow motion is enabled, even
                            // though its text has already been set.
                            resolutionLayout.setVisibility(CameraStatus.isSlowmotionEnabled() ? View.INVISIBLE : View.VISIBLE);
                        } else {
                            resolutionLayout.setVisibility(View.INVISIBLE);
                        }

                        if (controlsVisible && AppState.videoAudioOptions != null) {
                            // The mic icon is on only for the exact value "on"; any other value
                            // shows it off.
                            micImage.setImageResource(AppState.videoAudio.equals("on") ? AppResources.drawable.mic_on : AppResources.drawable.mic_off);
                            micImage.setVisibility(View.VISIBLE);
                        } else {
                            micImage.setVisibility(View.INVISIBLE);
                        }
                        if (controlsVisible && AppState.videoLockOptions != null) {
                            lockImage.setImageResource(AppState.videoLock.equals("on") ? AppResources.drawable.lock_off : AppResources.drawable.lock_on);
                            lockImage.setVisibility(View.VISIBLE);
                        } else {
                            lockImage.setVisibility(View.INVISIBLE);
                        }
                    } else if (AppState.mode != null && AppState.mode.equals("photo")) {
                        videoImage.setImageResource(AppResources.drawable.btn_record);
                        photoImage.setImageResource(AppResources.drawable.capture_pressed);
                        streamChangeImage.setVisibility(View.INVISIBLE);
                        if (controlsVisible && AppState.photoResolutionOptions != null) {
                            // The second space-separated token is used when there is one,
                            // otherwise the whole value. "12M 4032x3024" gives "4032X3024", shown
                            // as "12M" when labels are enabled.
                            String resolution = (AppState.photoResolution.split(" ").length > 1) ? AppState.photoResolution.split(" ")[1].toUpperCase() : AppState.photoResolution.toUpperCase();
                            if (MyApplication.useResolutionLabels() && resolution != null) {
                                if (resolution.equals("5120X3840")) {
                                    resolution = "20M";
                                } else if (resolution.equals("4608X3456")) {
                                    resolution = "16M";
                                } else if (resolution.equals("4320X3240")) {
                                    resolution = "14M";
                                } else if (resolution.equals("4032X3024")) {
                                    resolution = "12M";
                                } else if (resolution.equals("3648X2736")) {
                                    resolution = "10M";
                                } else if (resolution.equals("3264X2448")) {
                                    resolution = "8M";
                                } else if (resolution.equals("2592X1944")) {
                                    resolution = "5M";
                                } else if (resolution.equals("2048X1536")) {
                                    resolution = "3M";
                                } else if (resolution.equals("640X480")) {
                                    resolution = "VGA";
                                }
                            }
                            resolutionText.setText(resolution.replace("X", "×"));

                            if (AppState.photoFree != null) {
                                // Photo free space is shown exactly as the camera reports it, with
                                // no formatting.
                                resolutionMsgText.setText(AppState.photoFree);
                                resolutionMsgText.setVisibility(View.VISIBLE);
                            } else {
                                resolutionMsgText.setVisibility(View.GONE);
                            }
                            resolutionLayout.setBackgroundResource(AppResources.drawable.photo_resolution);
                            resolutionLayout.setVisibility(View.VISIBLE);
                        } else {
                            resolutionLayout.setVisibility(View.INVISIBLE);
                        }

                        micImage.setVisibility(View.INVISIBLE);
                        lockImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Offline or in another mode, every mode-specific control is hidden and both
                    // mode icons show unselected.
                    resolutionLayout.setVisibility(View.INVISIBLE);
                    streamChangeImage.setVisibility(View.INVISIBLE);
                    snapshotImage.setVisibility(View.INVISIBLE);
                    micImage.setVisibility(View.INVISIBLE);
                    lockImage.setVisibility(View.INVISIBLE);
                    videoImage.setImageResource(AppResources.drawable.btn_record);
                    photoImage.setImageResource(AppResources.drawable.btn_capture);
                }

                // The thumbnail needs embedded mode off, visible controls, a connection and a last
                // file, plus a thumbnail file that decodes.
                if (!MyApplication.isEmbeddedMode() && controlsVisible && connected && AppState.lastFile != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(AppState.lastFile.getThumbFile().getAbsolutePath());
                    if (bitmap != null) {
                        thumbImage.setImageBitmap(bitmap);
                        thumbImage.setVisibility(View.VISIBLE);
                    } else {
                        thumbImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    thumbImage.setVisibility(View.INVISIBLE);
                }

                // The SD icon shows only for the value "inserted" and only when the status icons
                // are neither hidden nor unsupported.
                sdcardImage.setVisibility(
                        (AppState.sdCardState != null && AppState.sdCardState.equals("inserted")
                                && !MyApplication.isStatusHidden()
                                && !MyApplication.isStatusUnsupported()) ? View.VISIBLE : View.GONE);
                // Besides drawing the icon, this starts the battery poller if none is running.
                updateBatteryIcon();
                updateWifiSignal();

                // Any recording or timelapse state shows the stop icon. The clock starts only when
                // the recording layer is hidden, because a visible layer means a tick chain is
                // already running.
                if (CameraStatus.isRecordingOnly(false) || CameraStatus.isRecordingTimelapse(false)
                        || CameraStatus.isRecordingSlowmotion(false) || CameraStatus.isTimelapsing(false)) {
                    playButton.setImageResource(AppResources.drawable.record_stop);
                    noStreamingText.setVisibility(CameraStatus.isHighFpsRecording() ? View.VISIBLE : View.INVISIBLE);

                    if (recordingLayout.getVisibility() != View.VISIBLE) {
                        uiHandler.removeMessages(0);
                        uiHandler.sendEmptyMessage(0);
                    }
                } else {
                    // In playback mode the icon follows the saved "mode" preference, with "video"
                    // as the default, because the camera is about to be switched back to it.
                    String lastMode = "";
                    if (AppState.mode != null && AppState.mode.equals("playback")) {
                        lastMode = MyApplication.getPreferences().getString("mode", "video");
                    }

                    if (AppState.mode != null && AppState.mode.equals("video") || lastMode.equals("video")) {
                        playButton.setImageResource(AppResources.drawable.record_start);
                    } else if (AppState.mode != null && AppState.mode.equals("photo") || lastMode.equals("photo")) {
                        playButton.setImageResource(AppResources.drawable.capture_start);
                    } else {
                        playButton.setImageResource(AppResources.drawable.record_start);
                    }

                    // Not recording: the clock is reset and the tick chain removed, so the next
                    // recording seeds it from the camera again.
                    elapsedSeconds = -1;
                    elapsedTicks = 0;
                    recordingLayout.setVisibility(View.INVISIBLE);
                    uiHandler.removeMessages(0);
                    noStreamingText.setVisibility(View.INVISIBLE);
                }


                // A camera left in playback mode is switched back to the saved mode on a worker
                // thread, which then redraws. That redraw reaches refreshPlayback once the mode is
                // no longer "playback". The spinner shows meanwhile.
                if (AppState.mode != null && AppState.mode.equals("playback")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String lastMode = MyApplication.getPreferences().getString("mode", "video");
                            if (CameraStatus.isAmbarella()) {
                                AppState.mode = lastMode;
                                updateControls();
                            } else {
                                HashMap<String, Object> ret = CameraApi.sendCommand("mode", lastMode);
                                if (!ret.get("error").equals(0)) {
                                    showToast(activity.getString(AppResources.string.msg_setting_fail));
                                }
                                updateControls();
                            }
                            SideMenuFragment.reloadMenu(true);
                        }
                    }).start();

                    if (prepareProgress.getVisibility() != View.VISIBLE)
                        prepareProgress.setVisibility(View.VISIBLE);
                } else {
                    // refreshPlayback decides on its own whether the stream must start, so calling
                    // it on every redraw does not restart a stream that is playing.
                    refreshPlayback(false);
                }
            }
        });
    }

    /**
     * Maps the battery string to an icon. An unknown value keeps the previous image but still
     * makes it visible. Hidden or unsupported status, or no level, hides the icon.
     */
    private void updateBatteryIcon() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;

                if (AppState.batteryLevel != null && !MyApplication.isStatusHidden() && !MyApplication.isStatusUnsupported()) {
                    if (AppState.batteryLevel.equals("full")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_full);
                    } else if (AppState.batteryLevel.equals("medium")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_medium);
                    } else if (AppState.batteryLevel.equals("low")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_low);
                    } else if (AppState.batteryLevel.equals("empty")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_empty);
                    } else if (AppState.batteryLevel.equals("exhausted")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_exhausted);
                    } else if (AppState.batteryLevel.equals("charge")) {
                        batteryImage.setImageResource(AppResources.drawable.battery_charge);
                    }
                    batteryImage.setVisibility(View.VISIBLE);

                    // Starts at most one poller. Its calls to this method find the field set, so
                    // they only redraw.
                    if (batteryThread == null) {
                        batteryThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // One poller at most: it refreshes the battery setting every 60 s
                                // for as long as isAdded() stays true and the thread is not interrupted.
                                // Clearing the field on exit lets a later call start a new poller.
                                while (!Thread.interrupted() && isAdded()) {
                                    CameraApi.getSetting("battery_level");
                                    // Reads the setting, then redraws right away, so the icon can
                                    // change up to once a minute.
                                    updateBatteryIcon();
                                    try {
                                        Thread.sleep(60000);
                                    } catch (Exception e) {
                                        // The interrupt from onPause is kept for the loop's check.
                                        Thread.currentThread().interrupt();
                                    }
                                }
                                // Cleared on exit so the next updateBatteryIcon on an attached
                                // fragment can start a new poller, for example after onPause and
                                // then onResume.
                                batteryThread = null;
                            }
                        });
                        batteryThread.start();
                    }
                } else {
                    batteryImage.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateWifiSignal() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;

                // calculateSignalLevel maps the RSSI onto levels 0 to 4. Level 0 hides the icon,
                // and levels 1 to 4 use wifi_signal0 to wifi_signal3.
                int signalLevel = WifiManager.calculateSignalLevel(networkHelper.getRssi(), 5);
                switch (signalLevel) {
                    case 0:
                        wifiImage.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        wifiImage.setImageResource(AppResources.drawable.wifi_signal0);
                        wifiImage.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        wifiImage.setImageResource(AppResources.drawable.wifi_signal1);
                        wifiImage.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        wifiImage.setImageResource(AppResources.drawable.wifi_signal2);
                        wifiImage.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        wifiImage.setImageResource(AppResources.drawable.wifi_signal3);
                        wifiImage.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Stored on the instance and used once, by the next onPrepared, to delay hiding the busy
     * layer. Without a registered fragment the value is dropped.
     */
    public static void setHideDelay(int delay) {
        LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        if (fragment != null) {
            fragment.pendingHideDelay = delay;
        }
    }

    /**
     * Schedules a preview restart rather than a hide. After the delay it calls refreshPlayback
     * only if isBusy is still set, and isBusy makes refreshPlayback skip its idle check.
     */
    private void hideBusyLater(long millis) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBusy && isAdded()) {
                    refreshPlayback(false);
                }
            }
        }, millis);
    }

    /**
     * On the main thread the runnable runs at once, synchronously. From any other thread it is
     * posted to a main-looper handler of its own, so the timer's removeMessages(0) on the UI
     * handler leaves it queued.
     */
    private void runOnUi(final Runnable runnable) {
        if (Looper.getMainLooper() != Looper.myLooper())
            postHandler.post(runnable);
        else
            runnable.run();
    }

    /**
     * Lets worker threads show toasts. The toast is dropped if the fragment is detached by the
     * time the runnable runs.
     */
    private void showToast(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                ToastHelper.makeToast(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always marks the camera not ready. With updateUi it also stops the player (for an http
     * source only when force is set) and fades in the busy layer. The layer stays until
     * onPrepared, refreshPlayback or onError hides it.
     */
    public static void stopVideo(boolean updateUi, boolean force) {
        CameraStatus.setReady(false);
        if (updateUi) {
            final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
            if (fragment != null) {
                if (force || !fragment.isNetworkSource) {
                    fragment.videoView.stop();
                }
                fragment.setBusyVisible(true, true);
            }
        }
    }

    /**
     * The preference is saved synchronously with commit even without a fragment, and onCreateView
     * applies it later. A live player is updated only when its value differs.
     */
    public static void setNetworkCaching(int ms) {
        final LiveFragment fragment = (LiveFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("LiveFragment");
        MyApplication.getPreferences().edit().putInt("streaming_caching", ms).commit();
        if (fragment != null && fragment.videoView.getNetworkCaching() != ms)
            fragment.videoView.setNetworkCaching(ms);
    }

    /**
     * Acts only when visibility actually changes, so repeated calls do not restart the fade. With
     * animate false, any running animation is cleared instead.
     */
    private void setBusyVisible(final boolean visible, final boolean animate) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;

                if (visible) {
                    if (busyLayout.getVisibility() != View.VISIBLE) {
                        busyLayout.setVisibility(View.VISIBLE);
                        if (animate) {
                            busyLayout.startAnimation(AnimationUtils.loadAnimation(
                                    activity, AppResources.anim.alpha_in));
                        } else {
                            busyLayout.setAnimation(null);
                        }

                    }
                } else {
                    if (busyLayout.getVisibility() != View.INVISIBLE) {
                        if (animate) {
                            busyLayout.startAnimation(AnimationUtils.loadAnimation(
                                    activity, AppResources.anim.alpha_out));
                        } else {
                            busyLayout.setAnimation(null);
                        }
                        // The fade-out is started before visibility changes, and the view draws
                        // the animation to its end.
                        busyLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Uses truncating integer arithmetic, and hours are not capped: 3725 gives "01:02:05", 360000
     * gives "100:00:00". A negative value such as -1, which the time-left display can reach, gives
     * "00:00:-1".
     */
    private String formatSeconds(int totalSeconds) {
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns null while the activity is finishing. With forceCreate, a new instance replaces an
     * existing one. commit() is asynchronous, so the returned fragment may not be attached yet.
     */
    public static LiveFragment getOrCreate(boolean forceCreate) {
        if (MainActivity.activeInstance.isFinishing())
            return null;

        FragmentManager fragmentManager = MainActivity.activeInstance.getSupportFragmentManager();
        LiveFragment fragment = (LiveFragment) fragmentManager.findFragmentByTag("LiveFragment");

        if (forceCreate || fragment == null) {
            fragment = new LiveFragment();
            fragmentManager.beginTransaction()
                    .replace(AppResources.id.fl_container, fragment, "LiveFragment")
                    .commit();
        }

        return fragment;
    }

    /**
     * When offline, it stops and clears the player and hides the busy layer. When connected, it
     * acts only if forced, busy or the camera is idle. Then it starts the stream unless it is
     * already playing or a high-fps recording is running; otherwise it hides the busy layer unless
     * the spinner is showing. When none of those conditions holds, nothing changes.
     */
    private void refreshPlayback(final boolean force) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                if (CameraStatus.isConnectedOrWarn(false)) {
                    // While isBusy is set, the stream is restarted even if isCameraIdle says no,
                    // so the preview returns during a slow record or stop call.
                    if (force || isBusy || CameraStatus.isCameraIdle(false, false)) {
                        if ((force || !videoView.isPlaying()) && !CameraStatus.isHighFpsRecording()) {
                            if (prepareProgress.getVisibility() != View.VISIBLE)
                                prepareProgress.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The stream URL request blocks, so it runs on a worker
                                    // thread. With no param, nothing plays and the spinner stays
                                    // until the next refresh.
                                    HashMap<String, Object> ret = CameraApi.getStreamUrl();
                                    Object param = ret.get("param");
                                    if (param != null) {
                                        // Recorded before play so stopVideo knows whether to leave
                                        // this source running.
                                        isNetworkSource = param.toString().startsWith("http");
                                        videoView.play((String) param);
                                    }
                                }
                            }).start();
                        } else {
                            if (prepareProgress.getVisibility() != View.VISIBLE)
                                setBusyVisible(false, true);
                        }
                    }

                } else {
                    videoView.stop();
                    videoView.clearDraw();
                    setBusyVisible(false, true);
                }
            }
        });
    }

    /**
     * Looks up the views that persist across rebuilds before buildLayout runs, since buildLayout
     * uses videoView and previewContainer. The busy layer starts visible, without animation, when
     * the camera is not ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FNActionBar.getInstance().setCoverMode(false);
        FNActionBar.getInstance().reset();
        View v = inflater.inflate(AppResources.layout.fragment_live, null);

        previewHelper = new ScreenScaler(activity, 1080, 1920, 0);
        previewHelper.scale(v);
        previewContainer = v.findViewById(AppResources.id.rl_preview);
        videoView = v.findViewById(AppResources.id.fnvv);
        prepareProgress = v.findViewById(AppResources.id.pb_prepare);
        noStreamingText = v.findViewById(AppResources.id.txt_no_streaming);
        busyLayout = v.findViewById(AppResources.id.ll_busy);
        liveContainer = v.findViewById(AppResources.id.include_live);

        // Falls back to MyApplication.streamCacheSize when no preference is saved. The player
        // value is set only when it differs.
        int ms = MyApplication.getPreferences().getInt("streaming_caching", MyApplication.streamCacheSize);
        if (videoView.getNetworkCaching() != ms)
            videoView.setNetworkCaching(ms);
        // Forces the player's hardware acceleration setting to 0 whenever it reads otherwise.
        if (videoView.getHardwareAcceleration() != 0)
            videoView.setHardwareAcceleration(0);

        videoView.setOnFNVideoViewListener(playerListener);
        setBusyVisible(!CameraStatus.isCameraReady(false), false);
        buildLayout();
        return v;
    }

    /**
     * Creates the sound pool with up to 10 streams on the music stream. load returns each id at
     * once while decoding continues asynchronously, so a clip played too early may be silent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkHelper = NetworkHelper.getInstance(activity.getApplicationContext());
        storageMonitor = FileManager.getInstance();

        soundIds = new HashMap<String, Integer>();
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIds.put("rec_start", soundPool.load(activity, AppResources.raw.rec_start, 1));
        soundIds.put("rec_stop", soundPool.load(activity, AppResources.raw.rec_stop, 1));
        soundIds.put("shutter", soundPool.load(activity, AppResources.raw.shutter, 1));
    }

    @Override
    public void onDestroy() {
        // The clips loaded in onCreate are let go with the fragment.
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Redraws, closes the side menu, and registers the receiver and file listener. onPause undoes
     * each registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateControls();
        SideMenuFragment.closeSideMenu();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_FLASH_FILE_INFO");
        activity.registerReceiver(flashReceiver, intentFilter);
        storageMonitor.addListener(fileListener);
    }

    /**
     * Stops the player and interrupts the battery poller. It resets the clock and hides the
     * recording layer, so the next updateControls restarts the tick chain if recording continues.
     */
    @Override
    public void onPause() {
        activity.unregisterReceiver(flashReceiver);
        videoView.stop();

        if (batteryThread != null) {
            batteryThread.interrupt();
        }
        elapsedSeconds = -1;
        elapsedTicks = 0;
        recordingLayout.setVisibility(View.INVISIBLE);
        uiHandler.removeMessages(0);
        storageMonitor.removeListener(fileListener);
        super.onPause();
    }

    private VideoViewListener playerListener = new VideoViewListener() {
        @Override
        public void onPrepared(FNVideoView p) {
            // Once the stream is ready, the spinner hides, the retry count resets, and the busy
            // layer hides after pendingHideDelay. The delay is read when the runnable is posted
            // and then cleared: after setHideDelay(2000) the layer stays two seconds, and later
            // streams hide at once.
            if (prepareProgress.getVisibility() != View.INVISIBLE)
                prepareProgress.setVisibility(View.INVISIBLE);
            errorRetryCount = 0;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBusyVisible(false, true);
                }
            }, pendingHideDelay);
            pendingHideDelay = 0;
        }

        @Override
        public void onBuffering(FNVideoView p) {

        }

        @Override
        public void onPaused(FNVideoView p) {

        }

        @Override
        public void onCompleted(FNVideoView p) {
            // Message 4 restarts the preview one second after the stream ends.
            uiHandler.sendEmptyMessageDelayed(4, 1000);
        }

        @Override
        public void onError(FNVideoView p) {
            // Retries run 500 ms apart on a Timer thread, and refreshPlayback moves the work to
            // the UI thread. Retries made while busy are not counted. Two counted retries raise
            // the count from 0 to 2, and the next error takes the give-up path and resets it to 0.
            if (errorRetryCount < 2) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            refreshPlayback(false);
                            if (!isBusy) {
                                errorRetryCount++;
                            }
                        }
                    }
                }, 500);
            } else {
                errorRetryCount = 0;
                // Giving up on one camera type shows the no-streaming text, hides the spinner and
                // snapshot button, and hides the busy layer without animation. Other cameras only
                // get the error toast.
                if (CameraStatus.isNovatek()) {
                    noStreamingText.setVisibility(View.VISIBLE);
                    if (prepareProgress.getVisibility() != View.INVISIBLE)
                        prepareProgress.setVisibility(View.INVISIBLE);
                    snapshotImage.setVisibility(View.INVISIBLE);
                    setBusyVisible(false, false);
                } else {
                    showToast(activity.getString(AppResources.string.msg_known_error));
                }
            }
        }

        @Override
        public void onStopped(FNVideoView p) {
        }

        @Override
        public void onProgress(FNVideoView p, long current, long duration) {
        }
    };

    /**
     * Only the control layer is rebuilt. Views from onCreateView, the running stream and the tick
     * chain are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        buildLayout();
    }
}
