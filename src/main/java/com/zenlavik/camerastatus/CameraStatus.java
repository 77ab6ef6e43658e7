/*
 * Answers yes/no questions about the connected camera before the UI starts an action, reading
 * shared AppState fields and a static ready flag. init must run before any check that shows a
 * toast, since the toasts use appContext and mainHandler, and isCameraConnected(…, true) uses
 * networkHelper. Each check that takes a show flag can post a short toast through runOnMain, so
 * callers on any thread may use it. isReadyToCapture chains the idle and recording checks into one
 * gate before capture.
 */
package com.zenlavik.camerastatus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenlavik.AppResources;
import com.zenlavik.LiveFragment;
import com.zenlavik.MainActivity;
import com.zenlavik.util.NetworkHelper;
import com.zenlavik.widget.DownloadListDialog;
import com.zenlavik.widget.ToastHelper;

//檢查Camera狀態資訊
public class CameraStatus {

    private static NetworkHelper networkHelper;
    private static Context appContext;
    private static boolean ready = true;
    /**
     * Handler() binds to the looper of the thread that calls init, so init should run on the main
     * thread for posted toasts to reach the UI.
     */
    private static Handler mainHandler;

    public static void init(Context context) {
        appContext = context;
        networkHelper = NetworkHelper.getInstance(context);
        // Resets the idle gate; isCameraIdle fails while this is false, until setReady(true) is
        // called.
        ready = true;
        mainHandler = new Handler();
    }

    private static void runOnMain(Runnable runnable) {
        // Off the main thread the toast is queued on mainHandler; on it, the work runs at once and
        // in order with the caller.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public static boolean isVideoTimelapseEnabled() {
        return AppState.timelapse != null && !AppState.timelapse.equals("off");
    }

    public static boolean checkNotDownloading(final boolean showToast) {
        // Any active download blocks the action; with a toast the download list dialog is also
        // opened over MainActivity.activeInstance.
        if (DownloadListDialog.getDownloadingCount() == 0) {
            return true;
        } else {
            if (showToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_file_downloading), Toast.LENGTH_SHORT).show();
                        DownloadListDialog.show(MainActivity.activeInstance);
                    }
                });
            }
            return false;
        }
    }

    /**
     * Fails when the camera API reports no connection. With useTcp it also fails when no network
     * is up and the device is not connected to AppState.cameraSsid. If cameraSsid is null,
     * that second check can only fail.
     */
    public static boolean isCameraConnected(final boolean showToast, boolean useTcp) {
        // A live network of any kind passes the TCP part without the SSID check, so the SSID only
        // matters when no network is reported as connected.
        if (!CameraApi.isConnected() || (useTcp && !networkHelper.isNetworkConnected() && (AppState.cameraSsid == null || !networkHelper.isConnectedTo(AppState.cameraSsid)))) {
            if (showToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_camera_no_connect), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isSlowmotionEnabled() {
        return AppState.videoSlowmotion != null && !AppState.videoSlowmotion.equals("off");
    }

    public static boolean isConnectedOrWarn(boolean showToast) {
        return isCameraConnected(showToast, true);
    }

    /**
     * The busy check runs only when checkBusy is set. The ready flag is always checked.
     */
    public static boolean isCameraIdle(boolean raiseToast, boolean checkBusy) {
        // Both failures share one toast, so the user cannot tell a cleared ready flag from a
        // visible busy indicator.
        if (!ready || (checkBusy && LiveFragment.isBusyVisible())) {
            if (raiseToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_camera_busy), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        } else {
            return true;
        }
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    public static boolean isHighFpsRecording() {
        try {
            // Starts empty so a null resolution leaves length 0 and the frame-rate test is
            // skipped.
            String[] resPair = new String[0];
            if (AppState.videoResolution != null) {
                resPair = AppState.videoResolution.split(" ");
            }
            // Example: a resolution of "1920x1080 120P" splits into "120P", which becomes 120f and
            // meets the 120 threshold; "60P" gives 60f and returns false.
            if (isRecordingOnly(false)
                    && isAmbarella()
                    && resPair.length > 1
                    && Float.parseFloat(resPair[1].replace("P", "")) >= 120f) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the frame-rate text cannot be parsed, any plain recording is treated as high-FPS.
            return isRecordingOnly(false);
        }
        return false;
    }

    public static boolean isTimelapseEnabled() {
        return AppState.photoTimelapse != null && !AppState.photoTimelapse.equals("off");
    }

    public static boolean isCameraReady(boolean showToast) {
        return isCameraIdle(showToast, true);
    }

    public static boolean isBurstMode() {
        // Photo time-lapse takes priority: with it on, burst is never reported whatever
        // captureMode holds.
        return !isTimelapseEnabled() && AppState.captureMode != null && (AppState.captureMode.equals("continue") || AppState.captureMode.equals("burst1"));
    }

    /**
     * True only while recording with video time-lapse and slow motion off. Recording with either
     * one on is reported by isRecordingTimelapse or isRecordingSlowmotion instead.
     */
    public static boolean isRecordingOnly(final boolean showToast) {
        // Exact, case-sensitive match; any other state, or null, counts as not recording.
        if (AppState.cameraState != null && AppState.cameraState.equals("record")) {
            if (!isVideoTimelapseEnabled() && !isSlowmotionEnabled()) {
                if (showToast) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_stop_recording), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isAmbarella() {
        return AppState.chipset != null && AppState.chipset.toLowerCase().equals("ambarella");
    }

    public static boolean isRecordingTimelapse(final boolean showToast) {
        if (AppState.cameraState != null && AppState.cameraState.equals("record") && isVideoTimelapseEnabled()) {
            if (showToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_stop_recording), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNovatek() {
        return AppState.chipset != null && AppState.chipset.toLowerCase().equals("novatek");
    }

    public static boolean isRecordingSlowmotion(final boolean showToast) {
        if (AppState.cameraState != null && AppState.cameraState.equals("record") && isSlowmotionEnabled()) {
            if (showToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_stop_recording), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNovatek9666() {
        return isNovatek() && AppState.modelName != null && AppState.modelName.contains("9666");
    }

    public static boolean isTimelapsing(final boolean showToast) {
        // Any "capture" state is reported, whether or not photo time-lapse is enabled.
        if (AppState.cameraState != null && AppState.cameraState.equals("capture")) {
            if (showToast) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.makeToast(appContext, appContext.getString(AppResources.string.msg_stop_photo_timelapsing), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isReadyToCapture(boolean showToast) {
        // The && chain stops at the first failing check, so at most one toast is shown and the
        // later checks do not run.
        return isCameraReady(showToast)
                && !isRecordingOnly(showToast)
                && !isRecordingTimelapse(showToast)
                && !isRecordingSlowmotion(showToast)
                && !isTimelapsing(showToast);
    }
}
