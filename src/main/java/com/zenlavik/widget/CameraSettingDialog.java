/*
 * Builds and immediately shows one of several dialogs picked by an integer type. The types cover a
 * busy indicator, prompts for saved camera SSIDs, app preferences (file sort, cache clearing,
 * storage, stream caching, about) and camera settings. Most camera-setting cases follow one
 * pattern. They split a ';'-separated option string from AppState into raw values and turn each
 * into a display label through localizeValue. They track the picked row in selectedIndex. On Set
 * they check camera readiness, then on a new thread stop the live stream, send the raw value with
 * CameraApi.sendCommand, and treat an "error" entry equal to 0 as success. Results return to the
 * user through showMessage and runOnMainThread, which post to a Handler created in the constructor
 * when called from a worker thread.
 */
package com.zenlavik.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.AppResources;
import com.zenlavik.FileFragment;
import com.zenlavik.LiveFragment;
import com.zenlavik.MainActivity;
import com.zenlavik.MyApplication;
import com.zenlavik.SideMenuFragment;
import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.util.NetworkHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Configures itself through the inherited AlertBuilder setters (title, message, list, buttons,
 * custom view) and then calls show(), all inside the constructor. The type argument alone decides
 * what appears. A type outside the switch leaves the builder unconfigured and never shown.
 */
public class CameraSettingDialog extends AlertBuilder {

    /**
     * The activity given to the constructor. It is used for string lookups, layout inflation and
     * toasts, including from callbacks and worker threads that run long after construction.
     */
    private Context context;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that ran the constructor. runOnMainThread posts to it whenever it is called from another
     * thread.
     */
    private Handler handler;
    /**
     * Shared FileManager; only the file-sort dialog uses it, to re-sort the current file list when
     * the order changes.
     */
    private FileManager fileManager;
    /**
     * Obtained with the application context, not the activity. It is used for Wi-Fi, hotspot, SSID
     * and connect operations in the switch, Wi-Fi mode, Wi-Fi settings and reset dialogs.
     */
    private NetworkHelper networkHelper;
    /**
     * Inflated custom layout for the busy, caching and Wi-Fi settings dialogs. It stays null for
     * the list and message dialogs.
     */
    private View dialogView;
    /**
     * Labels shown in the single-choice list, index-aligned with options. The camera-setting cases
     * fill it through localize or localizeValue, so row i always describes options[i].
     */
    private String[] displayOptions;
    /**
     * Raw values sent to the camera in the camera-setting cases, indexed by selectedIndex. In the
     * sort, time and storage dialogs it holds the shown labels instead, and only the index is used
     * afterwards.
     */
    private String[] options;
    private ImageView busyImage;
    private TextView processingText;
    /**
     * Row currently picked in a single-choice list. It starts at 0, is seeded from the current
     * setting or preference, and is overwritten by every list click. Set handlers read it, and so
     * do the worker threads they start. Because it is a field and not a captured local, a worker
     * sees the value at the moment it runs.
     */
    private int selectedIndex;

    /**
     * Slider of the caching dialog. A progress p stands for 200 + 100·p milliseconds, so with the
     * maximum of 18 set below it spans 200 to 2000 ms.
     */
    private SeekBar cachingSeekBar;
    private ImageView thumbImage;
    /**
     * Shows the responsiveness level (responsive, normal or smooth) for the current caching value.
     * It is updated on every progress change.
     */
    private TextView levelText;
    /**
     * Shows the caching value as "<n> ms", recomputed from the progress on every move.
     */
    private TextView valueText;

    /**
     * SSID field of the Wi-Fi settings dialog. Its length, together with the password field's,
     * decides whether Set is enabled.
     */
    private EditText ssidEdit;
    /**
     * Password field of the Wi-Fi settings dialog. It is masked or shown in plain text by the
     * checkbox below.
     */
    private EditText passwordEdit;
    /**
     * Row that wraps the show-password checkbox. A click anywhere on the row toggles the box.
     */
    private LinearLayout checkboxLayout;
    private CheckBox passwordCheckBox;

    /**
     * Stores its collaborators first, because the callbacks built in the switch rely on context,
     * handler and networkHelper. Only types 1 and 2 read data, and they expect an "ssid" string in
     * it. Other types ignore data, so open(activity, 0, null) is a valid call.
     */
    public CameraSettingDialog(Activity activity, int type, Bundle data) {
        super(activity);
        this.context = activity;
        fileManager = FileManager.getInstance();
        handler = new Handler();
        networkHelper = NetworkHelper.getInstance(activity.getApplicationContext());
        // Types 0 to 50 each build one dialog. Any other value matches no case, and nothing is
        // shown.
        switch (type) {
            case 0:
                // Busy indicator made of a processing message and an animated image. The
                // cache-clearing dialog opens it through open(activity, 0, null) just before its
                // deletion thread starts.
                dialogView = LayoutInflater.from(context).inflate(AppResources.layout.dialog_waiting, null);
                processingText = dialogView.findViewById(AppResources.id.txt_first);
                busyImage = dialogView.findViewById(AppResources.id.img_busy);
                processingText.setText(AppResources.string.msg_processing);
                // The animation runs only if the image's drawable is an AnimationDrawable that is
                // not already running. Any other drawable is shown as a still image.
                Drawable animation = busyImage.getDrawable();
                if (animation != null && animation instanceof AnimationDrawable) {
                    if (!((AnimationDrawable) animation).isRunning())
                        ((AnimationDrawable) animation).run();
                }

                setCustomView(dialogView);
                // Back presses and outside taps cannot close it, so it stays up until something
                // dismisses it, such as clearData() after the cache deletion.
                setCancelable(false);
                show();
                break;
            case 1:
                // Prompt for one saved camera SSID: Switch connects to it, Delete removes it from
                // the saved list, Cancel does nothing. Without an "ssid" entry in data, the dialog
                // is never shown.
                final String selectedSsid = data.getString("ssid");
                if (selectedSsid != null) {
                    setTitle(context.getString(AppResources.string.title_camera_switch));
                    setMessage(context.getString(AppResources.string.msg_camera_switch));

                    setPositiveButton(context.getString(AppResources.string.btn_switch), new ButtonCallback() {
                        @Override
                        public void onClick(AlertBuilder dialog, int which) {
                            // The connection check and disconnect run on a new thread. The Wi-Fi
                            // and hotspot steps that follow are handed back through
                            // runOnMainThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The connection state and AppState.cameraSsid are both read
                                    // before any disconnect. The forget step below therefore
                                    // targets the camera network as it was when Switch was
                                    // pressed.
                                    boolean connected = CameraStatus.isConnectedOrWarn(false);
                                    String currentSsid = AppState.cameraSsid;
                                    // Only an existing connection is torn down. With none, control
                                    // goes straight to the network steps.
                                    if (connected)
                                        CameraApi.disconnect();
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With the phone hotspot on, Wi-Fi is left untouched
                                            // and switchCamera gets false. Otherwise Wi-Fi is
                                            // prepared first and switchCamera gets true.
                                            if (networkHelper.isHotspotEnabled()) {
                                                MainActivity.activeInstance.switchCamera(selectedSsid, false);
                                            } else {
                                                // If Wi-Fi is off, it is only turned on. The
                                                // previous camera network is forgotten only when
                                                // Wi-Fi was already on, a camera was connected and
                                                // its SSID was known. For example, Wi-Fi on with no
                                                // connection skips the forget step.
                                                if (!networkHelper.isWifiEnabled()) {
                                                    networkHelper.setWifiEnabled(true);
                                                } else {
                                                    if (connected && currentSsid != null)
                                                        networkHelper.forgetNetwork(currentSsid);
                                                }
                                                MainActivity.activeInstance.switchCamera(selectedSsid, true);
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }, true);
                    // Saved SSIDs live in one "SSIDs" preference string, with each name followed
                    // by two spaces. Removing the name plus two spaces deletes the entry; for
                    // example, "CamA  CamB  " with CamA selected becomes "CamB  ". commit() writes
                    // synchronously before the menu is reloaded.
                    setNeutralButton(context.getString(AppResources.string.btn_delete), new ButtonCallback() {
                        @Override
                        public void onClick(AlertBuilder dialog, int which) {
                            SharedPreferences pref = MyApplication.getPreferences();
                            pref.edit().putString("SSIDs", pref.getString("SSIDs", "").replace(selectedSsid + "  ", "")).commit();
                            SideMenuFragment.reloadMenu(false);
                        }
                    }, true);
                    setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                    show();
                }
                break;
            case 2:
                // Same SSID requirement as type 1, but it offers only Delete and Cancel. Delete
                // uses the same two-space removal rule on the "SSIDs" preference.
                final String notFoundSsid = data.getString("ssid");
                if (notFoundSsid != null) {
                    setTitle(context.getString(AppResources.string.item_not_found));
                    setMessage(context.getString(AppResources.string.msg_camera_connect_fail));

                    setPositiveButton(context.getString(AppResources.string.btn_delete), new ButtonCallback() {
                        @Override
                        public void onClick(AlertBuilder dialog, int which) {
                            SharedPreferences pref = MyApplication.getPreferences();
                            pref.edit().putString("SSIDs", pref.getString("SSIDs", "").replace(notFoundSsid + "  ", "")).commit();
                            SideMenuFragment.reloadMenu(false);
                        }
                    }, true);
                    setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                    show();
                }
                break;
            case 3:
                // File sort order with two fixed labels. Index 0 and index 1 are stored as the
                // integer "sortType" preference, which defaults to 0, the first label.
                options = new String[]{context.getString(AppResources.string.item_new_old), context.getString(AppResources.string.item_old_new)};
                selectedIndex = MyApplication.getPreferences().getInt("sortType", 0);
                // Saved so that the file list is re-sorted only when the pick differs from the
                // stored order. The preference write, menu reload and success toast happen either
                // way.
                final int originalSort = selectedIndex;

                setTitle(context.getString(AppResources.string.title_file_sort));
                setSingleChoiceItems(options, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // Each branch writes a literal 0 or 1 rather than selectedIndex, so only
                        // those two values can reach "sortType". Any other index would do nothing.
                        if (selectedIndex == 0) {
                            if (originalSort != selectedIndex)
                                fileManager.sortCurrentFiles(0);
                            MyApplication.getPreferences().edit().putInt("sortType", 0).commit();
                            SideMenuFragment.reloadMenu(true);
                            showMessage(context.getString(AppResources.string.msg_setting_success));
                        } else if (selectedIndex == 1) {
                            if (originalSort != selectedIndex)
                                fileManager.sortCurrentFiles(1);
                            MyApplication.getPreferences().edit().putInt("sortType", 1).commit();
                            SideMenuFragment.reloadMenu(true);
                            showMessage(context.getString(AppResources.string.msg_setting_success));
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 4:
                // Confirmation for deleting everything under MyApplication.getFilesPath(). Cancel
                // leaves the files as they are.
                setTitle(context.getString(AppResources.string.title_clear_cache));
                setMessage(context.getString(AppResources.string.msg_clear_cache));

                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {

                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // A separate busy dialog (type 0) is opened before the deletion thread
                        // starts, so it is on screen while the files are removed.
                        open(activity, 0, null);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Deletion runs on a new thread. The UI work after it is posted
                                // back through runOnMainThread.
                                File thumbFolder = new File(MyApplication.getFilesPath());
                                FileManager.getInstance().deleteRecursive(thumbFolder);

                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The whole follow-up is skipped when the activity is
                                        // finishing, so the toast, the menu reload and clearData()
                                        // are not reached in that case.
                                        if (!MainActivity.activeInstance.isFinishing()) {
                                            SideMenuFragment.reloadMenu(true);
                                            showMessage(context.getString(AppResources.string.msg_setting_success));
                                            // Runs after the toast. It calls
                                            // AlertBuilder.dismissActive() statically, without
                                            // needing a reference to the busy dialog opened above.
                                            clearData();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 5:
                setTitle(context.getString(AppResources.string.title_about));
                // The message is built line by line: the product name line, then the app version
                // from PackageInfo, then msg_about, which is added only when that string is not
                // empty.
                String msg = context.getString(AppResources.string.title_product_name) + ": " + context.getString(AppResources.string.product_name) + "\n";
                // Any exception from the package lookup is swallowed. The message then keeps only
                // the lines appended before the failure, and the dialog is still shown.
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    msg += context.getString(AppResources.string.title_app_version) + ": " + pInfo.versionName + "\n";
                    if (!"".equals(context.getString(AppResources.string.msg_about)))
                        msg += context.getString(AppResources.string.msg_about) + "\n";
                } catch (Exception ex) {
                }
                setMessage(msg);
                // The only button is OK, placed as the negative button, so closing the dialog has
                // no further effect.
                setNegativeButton(context.getString(AppResources.string.btn_ok), null, true);
                show();
                break;
            case 6:
                // Live-stream resolution. Options come from a ';'-separated state string; for
                // example, "1280x720;640x480" gives two raw values. The loop preselects the option
                // equal to AppState.liveResolution, and if none matches, index 0 stays selected.
                options = AppState.liveResolutionOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.liveResolution)) selectedIndex = i;
                    // Uses localize, meaning the generic table with a null key, so resolution
                    // strings that match no entry are shown exactly as sent.
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_streaming_resolution));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                        // Picking an option containing "720" warns while the video resolution
                        // contains "x1080" (compared in lower case) and the CameraStatus
                        // camera-type check passes. The pick itself is kept.
                        if (options[selectedIndex].contains("720") && CameraStatus.isNovatek()
                                && AppState.videoResolution != null && AppState.videoResolution.toLowerCase().contains("x1080")) {
                            showMessage(context.getString(AppResources.string.msg_camera_not_support_1080));
                        }
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // The same condition is checked again on Set, and here it blocks: only the
                        // warning toast appears and no command is sent. This dialog therefore
                        // never sends a 720 live resolution while that condition holds.
                        if (options[selectedIndex].contains("720") && CameraStatus.isNovatek()
                                && AppState.videoResolution != null && AppState.videoResolution.toLowerCase().contains("x1080")) {
                            showMessage(context.getString(AppResources.string.msg_camera_not_support_1080));
                        } else if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The live stream is stopped before the command. refreshUi
                                    // runs on both outcomes, so the live view is rebuilt whether
                                    // or not the camera accepted the value.
                                    LiveFragment.stopLiveStream();
                                    HashMap<String, Object> result = CameraApi.sendCommand("live_resolution", options[selectedIndex]);
                                    // Success means the "error" entry equals Integer 0. Only on
                                    // success is the side menu reloaded.
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 7:
                // Stream caching picker built on a custom seek bar layout. No camera command is
                // sent; the value goes to LiveFragment.setNetworkCaching.
                dialogView = LayoutInflater.from(context).inflate(AppResources.layout.dialog_caching, null);
                cachingSeekBar = dialogView.findViewById(AppResources.id.sb);
                thumbImage = dialogView.findViewById(AppResources.id.thumb);
                levelText = dialogView.findViewById(AppResources.id.txt_level);
                valueText = dialogView.findViewById(AppResources.id.txt_value);

                // Current value in ms, read from "streaming_caching", falling back to
                // MyApplication.streamCacheSize when the preference has never been written.
                int cache = MyApplication.getPreferences().getInt("streaming_caching", MyApplication.streamCacheSize);

                valueText.setText(cache + " ms");
                // Initial level label: under 500 ms is responsive, under 1000 ms is normal,
                // anything else is smooth. For example, 900 is normal and 1000 is smooth.
                if (cache < 500) {
                    levelText.setText(context.getString(AppResources.string.item_responsive));
                } else if (cache < 1000) {
                    levelText.setText(context.getString(AppResources.string.item_normal));
                } else {
                    levelText.setText(context.getString(AppResources.string.item_smooth));
                }

                // A maximum of 18 gives 19 positions, 0 to 18, which map to 200 to 2000 ms in 100
                // ms steps.
                cachingSeekBar.setMax(18);
                // The 200 ms floor is subtracted, then integer division by 100 gives the position.
                // So 750 ms places the thumb at 5 (700 ms), while the text still reads "750 ms"
                // until the bar moves.
                cache -= 200;
                cachingSeekBar.setProgress(cache / 100);
                cachingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Progress 3 equals 500 ms and 8 equals 1000 ms, so these cut-offs match
                        // the millisecond thresholds used for the initial label.
                        if (progress < 3) {
                            levelText.setText(context.getString(AppResources.string.item_responsive));
                        } else if (progress < 8) {
                            levelText.setText(context.getString(AppResources.string.item_normal));
                        } else {
                            levelText.setText(context.getString(AppResources.string.item_smooth));
                        }

                        // Uses the same 200 + 100·p mapping; for example, progress 7 shows "900
                        // ms" and progress 18 shows "2000 ms".
                        valueText.setText(200 + (progress * 100) + " ms");
                    }
                });

                setTitle(context.getString(AppResources.string.title_camera_streaming_caching));
                setCustomView(dialogView, cachingSeekBar, thumbImage);

                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // Readiness is required even though nothing is sent to the camera, because
                        // the live stream is stopped and restarted with the new caching.
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // The progress is read on the worker thread when it runs and
                                    // converted with 200 + 100·p, so position 8 passes 1000.
                                    LiveFragment.setNetworkCaching(200 + (cachingSeekBar.getProgress() * 100));
                                    LiveFragment.refreshUi();
                                    SideMenuFragment.reloadMenu(true);
                                    showMessage(context.getString(AppResources.string.msg_setting_success));
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 8:
                // Video resolution list, labelled through the "video_resolution" branch of
                // localizeValue. Raw values become short labels or × forms for display, but the
                // raw value is what gets sent.
                options = AppState.videoResolutionOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoResolution)) selectedIndex = i;
                    displayOptions[i] = localizeValue("video_resolution", options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_resolution));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                        // Mirrors the live-resolution check in the other direction. An option
                        // containing "x1080" (option lower-cased) warns when the live resolution
                        // contains "720" and the camera-type check passes.
                        if (options[selectedIndex].toLowerCase().contains("x1080") && CameraStatus.isNovatek()
                                && AppState.liveResolution != null && AppState.liveResolution.contains("720")) {
                            showMessage(context.getString(AppResources.string.msg_camera_not_support_1080));
                        }
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // On Set the same condition only shows the warning. No command is sent, so
                        // the blocked pair cannot be created from either dialog.
                        if (options[selectedIndex].toLowerCase().contains("x1080") && CameraStatus.isNovatek()
                                && AppState.liveResolution != null && AppState.liveResolution.contains("720")) {
                            showMessage(context.getString(AppResources.string.msg_camera_not_support_1080));
                        } else if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Sent under the key "video_resolution". On failure the live
                                    // view is still refreshed and the fail toast is shown.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_resolution", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 9:
                // Video quality options through the generic table. A raw "super fine", "fine" or
                // "normal" would get a resource label; other values are shown as sent.
                options = AppState.videoQualityOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoQuality)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_quality));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // The raw option string at the picked row is sent as
                                    // "video_quality". The worker reads selectedIndex when it
                                    // runs, not when Set was pressed.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_quality", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 10:
                // Video timelapse list, seeded from AppState.timelapse. A value matching no table
                // entry, such as an interval without a " min" or " sec" part, is shown unchanged.
                options = AppState.timelapseOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.timelapse)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_timelapse));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_timelapse". A non-zero error refreshes
                                    // the live view and shows the fail toast, but leaves the side
                                    // menu as it was.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_timelapse", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 11:
                // Video stamp options, localized with a null key. A raw "on" or "off" becomes the
                // on or off label.
                options = AppState.videoStampOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoStamp)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_stamp));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_stamp". Success refreshes the live view,
                                    // reloads the side menu and toasts, in that order.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_stamp", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 12:
                // Date-print options. Raw "date", "time" and "date/time" get their own labels in
                // the generic table, compared in lower case, so "Date/Time" matches too.
                options = AppState.videoDatePrintOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoDatePrint)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_date_print));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_date_print", sent with the raw value and
                                    // not the localized label.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_date_print", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 13:
                // HDR options, seeded from AppState.videoHdr. If no option equals it exactly
                // (case-sensitive here), the first row is preselected.
                options = AppState.videoHdrOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoHdr)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_hdr));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_hdr", sent on a new thread after the live
                                    // stream is stopped.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_hdr", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 14:
                // Exposure options. The generic table rewrites numeric codes for display; for
                // example, raw "+13" is listed as "+4/3" and "-10" as "-1.0", while the raw code
                // is what gets sent.
                options = AppState.videoEvOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoEv)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_ev));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Sends "video_ev" with the raw code, such as "+13", never the
                                    // "+4/3" label.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_ev", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 15:
                // Audio recording options through the generic table, so raw on and off values get
                // localized labels.
                options = AppState.videoAudioOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoAudio)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_audio));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_audio". Both outcomes call refreshUi
                                    // before their toast.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_audio", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 16:
                // Motion detection options, preselected from AppState.motionDet; with no exact
                // match, row 0 is shown as current.
                options = AppState.motionDetOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.motionDet)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_motion_det));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_motion_det", sent with the raw value at
                                    // the picked row.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_motion_det", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 17:
                // Auto-record options, localized with a null key, so "on", "off" or "auto" map to
                // resource labels.
                options = AppState.autoRecordOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.autoRecord)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_auto_record));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "auto_record". Failure leaves the side menu
                                    // unchanged and shows the fail toast.
                                    HashMap<String, Object> result = CameraApi.sendCommand("auto_record", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 18:
                // Loop-recording lengths from AppState.cyclicOptions. A raw value containing "
                // min", such as "3 min", is shown with the localized minute word.
                options = AppState.cyclicOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.cyclic)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_cyclic));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_cyclic", sent even if the picked row
                                    // equals the current setting.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_cyclic", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 19:
                // Picture-in-picture layouts. Each raw layout code in the table, for example
                // "1t1f", maps to its own resource label; unknown codes are shown unchanged.
                options = AppState.pipStyleOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.pipStyle)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_pip_style));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "pip_style", with the raw layout code, not its
                                    // label.
                                    HashMap<String, Object> result = CameraApi.sendCommand("pip_style", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 20:
                // Photo resolution list, labelled through the "photo_resolution" branch. With
                // short labels enabled, a value containing "4032x3024" would be listed as "12M";
                // otherwise the x becomes ×.
                options = AppState.photoResolutionOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.photoResolution)) selectedIndex = i;
                    displayOptions[i] = localizeValue("photo_resolution", options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_photo_resolution));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "photo_resolution", with the raw width-by-height
                                    // string.
                                    HashMap<String, Object> result = CameraApi.sendCommand("photo_resolution", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 21:
                // Photo quality options, using the same generic labels as video quality, such as
                // fine or super fine.
                options = AppState.photoQualityOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.photoQuality)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_photo_quality));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "photo_quality". The result map is read only for
                                    // its "error" entry.
                                    HashMap<String, Object> result = CameraApi.sendCommand("photo_quality", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 22:
                // Photo timelapse options, preselected from AppState.photoTimelapse. The
                // capture-mode dialog also reads that value to decide whether to turn timelapse
                // off first.
                options = AppState.photoTimelapseOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.photoTimelapse)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_photo_timelapse));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "photo_timelapse". This dialog sends it without
                                    // touching capture mode.
                                    HashMap<String, Object> result = CameraApi.sendCommand("photo_timelapse", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 23:
                // Photo stamp options through the generic table, where "date", "time" and
                // "date/time" have labels.
                options = AppState.photoStampOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.photoStamp)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_photo_stamp));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "photo_stamp", sent after the live stream is
                                    // stopped.
                                    HashMap<String, Object> result = CameraApi.sendCommand("photo_stamp", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 24:
                // Capture modes go through localizeValue with the "capture_mode" key. That key
                // makes a raw "normal" skip the generic normal label and show the precise-quality
                // label instead.
                options = AppState.captureModeOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.captureMode)) selectedIndex = i;
                    displayOptions[i] = localizeValue("capture_mode", options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_capture_mode));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    HashMap<String, Object> result;
                                    // Photo timelapse has to be off before the capture mode can change
                                    if (AppState.photoTimelapse != null && !AppState.photoTimelapse.equals("off")) {
                                        // Timelapse is forced to "off" only when its current value
                                        // is known and not already "off". A null value skips this
                                        // step.
                                        result = CameraApi.sendCommand("photo_timelapse", "off");
                                        // A failed timelapse change returns here with the fail
                                        // toast, so "capture_mode" is never sent after that
                                        // failure.
                                        if (!result.get("error").equals(0)) {
                                            LiveFragment.refreshUi();
                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                            return;
                                        }
                                    }

                                    // Reuses the same result variable, so only the capture_mode
                                    // reply decides the final toast.
                                    result = CameraApi.sendCommand("capture_mode", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 25:
                // Wi-Fi mode options; a raw "ap" or "station" gets its own label in the generic
                // table.
                options = AppState.wifiModeOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.wifiMode)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_wifi_mode));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // Gated by isCameraReady rather than isReadyToCapture, which most other
                        // setting dialogs here use.
                        if (CameraStatus.isCameraReady(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    HashMap<String, Object> result;
                                    // The branch follows the list position, not the option text.
                                    // Index 0 and index 1 each run their own sequence, and any
                                    // higher index only stops the live stream.
                                    if (selectedIndex == 0) {
                                        // A known camera SSID is required, because the reconnect
                                        // switches back to that same SSID. Without one, the fail
                                        // toast appears and no command is sent.
                                        if (AppState.cameraSsid != null) {
                                            result = CameraApi.sendCommand("wifi_mode", options[selectedIndex]);

                                            if (result.get("error").equals(0)) {
                                                // Copied into a final local, so the posted runnable
                                                // switches to the SSID read at this point, whatever
                                                // AppState holds when it runs.
                                                final String ssid = AppState.cameraSsid;
                                                showMessage(context.getString(AppResources.string.msg_setting_success));
                                                // Reconnection is driven only when phone Wi-Fi is
                                                // off. The camera is told to reconnect, the app
                                                // marks itself disconnected, Wi-Fi is enabled, and
                                                // the app switches back to the same camera SSID.
                                                // When Wi-Fi is already on, the success toast
                                                // appears and the live view is refreshed.
                                                if (!networkHelper.isWifiEnabled()) {
                                                    CameraApi.sendCommand("wifi_reconnect", null);
                                                    CameraApi.setConnected(false);
                                                    networkHelper.setWifiEnabled(true);
                                                    runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (!MainActivity.activeInstance.isFinishing()) {
                                                                LiveFragment.refreshUi();
                                                                SideMenuFragment.reloadMenu(true);
                                                                MainActivity.activeInstance.switchCamera(ssid, true);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    LiveFragment.refreshUi();
                                                }
                                            } else {
                                                LiveFragment.refreshUi();
                                                showMessage(context.getString(AppResources.string.msg_setting_fail));
                                            }
                                        } else {
                                            LiveFragment.refreshUi();
                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                        }
                                    } else if (selectedIndex == 1) {
                                        // Index 1 starts from the phone's hotspot configuration.
                                        // Its SSID and key are filled in and sent to the camera
                                        // before the mode changes. A null configuration or unknown
                                        // camera SSID gives the fail toast.
                                        final WifiConfiguration ssidCfg = networkHelper.getHotspotConfiguration();

                                        if (ssidCfg != null && AppState.cameraSsid != null) {
                                            String ssid = AppState.cameraSsid;
                                            // Parsed from the "param" entry of a custom request.
                                            // The offsets 6 and 12 are the lengths of "<SSID>" and
                                            // "<PASSPHRASE>", so "<SSID>Cam</SSID>" yields "Cam".
                                            String credentials = (String) CameraApi.sendRequest("/?custom=1&cmd=3029").get("param");
                                            if (credentials.contains("<SSID>") && credentials.contains("<PASSPHRASE>")) {
                                                ssidCfg.SSID = credentials.substring(credentials.indexOf("<SSID>") + 6, credentials.indexOf("</SSID>"));
                                                ssidCfg.preSharedKey = credentials.substring(credentials.indexOf("<PASSPHRASE>") + 12, credentials.indexOf("</PASSPHRASE>"));
                                            } else {
                                                // Without both tags, only the missing hotspot fields
                                                // are filled. The SSID becomes folder_name + "_" +
                                                // Build.MODEL, and the key a fixed literal. Fields
                                                // already set on the configuration are kept.
                                                if (ssidCfg.SSID == null)
                                                    ssidCfg.SSID = activity.getString(AppResources.string.folder_name) + "_" + Build.MODEL;
                                                if (ssidCfg.preSharedKey == null)
                                                    ssidCfg.preSharedKey = "12345678";
                                            }
                                            // Sent as one "SSID:key" string, for example
                                            // "Cam:abcd1234". wifi_mode is sent only after the
                                            // camera accepts it.
                                            result = CameraApi.sendCommand("wifi_station", ssidCfg.SSID + ":" + ssidCfg.preSharedKey);
                                            if (result.get("error").equals(0)) {
                                                result = CameraApi.sendCommand("wifi_mode", options[selectedIndex]);

                                                if (result.get("error").equals(0)) {
                                                    showMessage(context.getString(AppResources.string.msg_setting_success));
                                                    // When the phone hotspot is not already on, the
                                                    // camera is told to reconnect, the app marks
                                                    // itself disconnected, and the hotspot is started
                                                    // with the same SSID and passphrase that were sent
                                                    // to the camera. Otherwise the live view is
                                                    // refreshed.
                                                    if (!networkHelper.isHotspotEnabled()) {
                                                        CameraApi.sendCommand("wifi_reconnect", null);
                                                        CameraApi.setConnected(false);
                                                        // The hotspot is started with exactly the SSID and
                                                        // key that were sent to the camera, so both sides
                                                        // agree on the network.
                                                        networkHelper.setHotspot(ssidCfg.SSID, ssidCfg.preSharedKey, 2, true);
                                                        runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!MainActivity.activeInstance.isFinishing()) {
                                                                    LiveFragment.refreshUi();
                                                                    SideMenuFragment.reloadMenu(true);
                                                                    MainActivity.activeInstance.switchCamera(ssid, true);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        LiveFragment.refreshUi();
                                                    }
                                                } else {
                                                    LiveFragment.refreshUi();
                                                    showMessage(context.getString(AppResources.string.msg_setting_fail));
                                                }
                                            } else {
                                                LiveFragment.refreshUi();
                                                showMessage(context.getString(AppResources.string.msg_setting_fail));
                                            }
                                        } else {
                                            LiveFragment.refreshUi();
                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 26:
                // GPS options, localized with a null key, so on and off values get resource
                // labels.
                options = AppState.gpsOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.gps)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_gps));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "gps". Failure still refreshes the live view.
                                    HashMap<String, Object> result = CameraApi.sendCommand("gps", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 27:
                // GPS voice options, preselected from AppState.gpsVoice.
                options = AppState.gpsVoiceOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.gpsVoice)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_gps_voice));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "gps_voice", sent with the raw option value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("gps_voice", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 28:
                // Options for the "fcws" setting from AppState.fcwsOptions, localized through the
                // generic table.
                options = AppState.fcwsOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.fcws)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_fcws));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "fcws". Success reloads the side menu so it can
                                    // show the new value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("fcws", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 29:
                // Options for the "ldws" setting from AppState.ldwsOptions, localized through the
                // generic table.
                options = AppState.ldwsOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.ldws)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_ldws));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "ldws", handled exactly like the other
                                    // single-value settings.
                                    HashMap<String, Object> result = CameraApi.sendCommand("ldws", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 30:
                // Auto power-off options through the "auto_poweroff" key. That key changes only
                // one mapping: a raw "on" is shown with the off label. Durations containing " min"
                // get the localized minute word.
                options = AppState.autoPoweroffOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.autoPoweroff)) selectedIndex = i;
                    displayOptions[i] = localizeValue("auto_poweroff", options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_auto_poweroff));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "auto_poweroff", sending the raw value,
                                    // including "on", regardless of its displayed label.
                                    HashMap<String, Object> result = CameraApi.sendCommand("auto_poweroff", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 31:
                // Sensitivity levels. Raw "low", "medium" and "high" map to low, mid and high
                // labels.
                options = AppState.sensorSensitivityOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.sensorSensitivity)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_sensor_sensitivity));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "sensor_sensitivity". The "error" entry must be
                                    // exactly Integer 0 to count as success.
                                    HashMap<String, Object> result = CameraApi.sendCommand("sensor_sensitivity", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 32:
                // TV output modes, preselected from AppState.tvMode and shown through the generic
                // table.
                options = AppState.tvModeOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.tvMode)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_tv_mode));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "tv_mode", sent after the readiness check
                                    // passes.
                                    HashMap<String, Object> result = CameraApi.sendCommand("tv_mode", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 33:
                // Camera menu languages. Short raw codes such as "en" or "fr" map to language name
                // labels; codes not in the table are shown as sent.
                options = AppState.languageOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.language)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_language));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "language". It changes the camera's language,
                                    // not the app's.
                                    HashMap<String, Object> result = CameraApi.sendCommand("language", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 34:
                // Wi-Fi settings form with SSID, password and a show-password row. Set stays
                // disabled until both lengths fit the rule checked after show().
                dialogView = LayoutInflater.from(context).inflate(AppResources.layout.dialog_wifi_setting, null);
                ssidEdit = dialogView.findViewById(AppResources.id.ed_ssid);
                passwordEdit = dialogView.findViewById(AppResources.id.ed_password);
                checkboxLayout = dialogView.findViewById(AppResources.id.ll_checkbox);
                passwordCheckBox = dialogView.findViewById(AppResources.id.ck_password);

                // Prefilled with AppState.savedSsid. When that is empty, the SSID the phone is
                // currently connected to is used instead.
                ssidEdit.setText(!AppState.savedSsid.equals("") ? AppState.savedSsid : networkHelper.getConnectedSsid());
                passwordEdit.setText(AppState.savedPassword);
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the dialog with a
                // full-screen extract editor while typing, which matters in landscape.
                passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Tapping anywhere on the row flips the checkbox, which in turn fires the listener
                // below.
                checkboxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordCheckBox.setChecked(!passwordCheckBox.isChecked());
                    }
                });
                passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checked shows plain text through HideReturnsTransformationMethod;
                        // unchecked masks the password again with PasswordTransformationMethod.
                        if (isChecked) {
                            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });

                setTitle(context.getString(AppResources.string.title_camera_wifi_settings));
                setCustomView(dialogView);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    HashMap<String, Object> result;
                                    // The SSID is sent first. The password is sent only if the
                                    // camera accepted the SSID.
                                    result = CameraApi.sendCommand("wifi_ssid", ssidEdit.getText().toString());
                                    Object error = result.get("error");
                                    if (error.equals(0))
                                        result = CameraApi.sendCommand("wifi_password", passwordEdit.getText().toString());
                                    // Re-read from whichever command ran last. A rejected SSID
                                    // keeps its non-zero error and goes to the fail branch without
                                    // sending the password.
                                    error = result.get("error");
                                    if (error.equals(0)) {
                                        // Both values accepted: the camera is told to reconnect
                                        // and the app marks itself disconnected before the phone
                                        // joins the new network.
                                        CameraApi.sendCommand("wifi_reconnect", null);
                                        CameraApi.setConnected(false);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!MainActivity.activeInstance.isFinishing()) {
                                                    // The fields are read again on the main thread when
                                                    // the runnable runs.
                                                    final String ssid = ssidEdit.getText().toString();
                                                    final String pass = passwordEdit.getText().toString();
                                                    LiveFragment.refreshUi();
                                                    SideMenuFragment.reloadMenu(true);
                                                    // Connects the phone with the entered credentials,
                                                    // then switches the app to that SSID.
                                                    networkHelper.connect(ssid, pass);
                                                    MainActivity.activeInstance.switchCamera(ssid, true);
                                                }
                                            }
                                        });
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();

                // Set is enabled only while the SSID has 1 to 32 characters and the password
                // has 8 to 32. The rule is checked once here with the prefilled text. Each watcher
                // below checks it again on every edit, using the new text of its own field and the
                // current length of the other field.
                if (ssidEdit.getText().length() >= 1 && ssidEdit.getText().length() <= 32 &&
                        passwordEdit.getText().length() >= 8 && passwordEdit.getText().length() <= 32)
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                ssidEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Uses the new text of this field and the live length of the password
                        // field. For example, SSID "Cam" with a 7-character password keeps Set
                        // disabled; typing an eighth password character enables it.
                        if (s.length() >= 1 && s.length() <= 32 &&
                                passwordEdit.length() >= 8 && passwordEdit.length() <= 32)
                            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        else getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                passwordEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The same rule seen from the password side: 8 to 32 characters here and 1
                        // to 32 for the SSID. For example, 33 password characters disable Set
                        // again.
                        if (s.length() >= 8 && s.length() <= 32 &&
                                ssidEdit.length() >= 1 && ssidEdit.length() <= 32)
                            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        else getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                break;
            case 35:
                // Clock sync mode with two fixed labels: index 0 is automatic, index 1 is manual.
                // The index is seeded from "clockAutoSet", which defaults to true and so selects
                // index 0.
                options = new String[]{context.getString(AppResources.string.item_sync_auto), context.getString(AppResources.string.item_sync_manual)};
                selectedIndex = MyApplication.getPreferences().getBoolean("clockAutoSet", true) ? 0 : 1;

                setTitle(context.getString(AppResources.string.title_time_settings));
                setSingleChoiceItems(options, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            if (selectedIndex == 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LiveFragment.stopLiveStream();
                                        // Sends the phone's current local time formatted as
                                        // yyyy-MM-dd HH:mm:ss. The preference becomes true only
                                        // after the camera accepts it.
                                        HashMap<String, Object> result = CameraApi.sendCommand("camera_clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                                        if (result.get("error").equals(0)) {
                                            MyApplication.getPreferences().edit().putBoolean("clockAutoSet", true).commit();
                                            LiveFragment.refreshUi();
                                            SideMenuFragment.reloadMenu(true);
                                            showMessage(context.getString(AppResources.string.msg_setting_success));
                                        } else {
                                            LiveFragment.refreshUi();
                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                        }
                                    }
                                }).start();
                            } else if (selectedIndex == 1) {
                                // Manual entry chains two more dialogs that share this Calendar: a
                                // date picker seeded with today, then a time picker. The camera is
                                // contacted only from the last Set.
                                final Calendar calendar = Calendar.getInstance();
                                // The title shows the date with abbreviated weekday and month plus
                                // the year, and is refreshed on every date change.
                                String dateStr = DateUtils.formatDateTime(dialog.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                                new AlertBuilder(activity).setTitle(dateStr).setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DateCallback() {
                                    @Override
                                    public void onDateSet(AlertBuilder dialog, int selectedYear, int selectedMonth, int selectedDay) {
                                        // The picked values go straight into the Calendar, where
                                        // Calendar.MONTH is zero-based, matching what was passed
                                        // to setDate above.
                                        calendar.set(Calendar.YEAR, selectedYear);
                                        calendar.set(Calendar.MONTH, selectedMonth);
                                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                                        String dateStr = DateUtils.formatDateTime(dialog.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                                        dialog.setTitle(dateStr);
                                    }
                                }).setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                                    @Override
                                    public void onClick(AlertBuilder dialog, int which) {
                                        // Hour and minute restart from the current time and
                                        // seconds are zeroed, so the time picker opens at the
                                        // present time even when the date was changed.
                                        Calendar now = Calendar.getInstance();
                                        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                                        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                                        calendar.set(Calendar.SECOND, 0);
                                        // The time dialog reuses the date dialog's title, so the
                                        // picked date stays visible while the time is chosen.
                                        new AlertBuilder(activity).setTitle(dialog.getTitle()).setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new TimeCallback() {
                                            @Override
                                            public void onTimeSet(AlertBuilder dialog, int hour, int minute) {
                                                // Only hour and minute change here; seconds stay 0
                                                // from the previous step.
                                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                                calendar.set(Calendar.MINUTE, minute);
                                            }
                                        }).setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                                            @Override
                                            public void onClick(AlertBuilder dialog, int which) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LiveFragment.stopLiveStream();
                                                        // Sends the assembled date and time. Success stores
                                                        // clockAutoSet as false, so this dialog next opens
                                                        // with manual selected.
                                                        HashMap<String, Object> result = CameraApi.sendCommand("camera_clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()));
                                                        if (result.get("error").equals(0)) {
                                                            MyApplication.getPreferences().edit().putBoolean("clockAutoSet", false).commit();
                                                            LiveFragment.refreshUi();
                                                            SideMenuFragment.reloadMenu(true);
                                                            showMessage(context.getString(AppResources.string.msg_setting_success));
                                                        } else {
                                                            LiveFragment.refreshUi();
                                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }, true).setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true).show();
                                    }
                                }, true).setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true).show();
                            }
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 36:
                // Camera reset confirmation. The reset may change the camera's Wi-Fi credentials,
                // which the worker then follows.
                setTitle(context.getString(AppResources.string.title_camera_reset));
                setMessage(context.getString(AppResources.string.msg_camera_reset));

                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // camera_reset carries no value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("camera_reset", null);
                                    if (result.get("error").equals(0)) {
                                        // Local stream caching returns to the app default as soon
                                        // as the reset succeeds, before any Wi-Fi handling.
                                        LiveFragment.setNetworkCaching(MyApplication.streamCacheSize);
                                        // Credentials are parsed the same way as in the Wi-Fi mode
                                        // dialog, using the lengths of the opening tags.
                                        String credentials = (String) CameraApi.sendRequest("/?custom=1&cmd=3029").get("param");
                                        if (credentials.contains("<SSID>") && credentials.contains("<PASSPHRASE>")) {
                                            final String newSsid = credentials.substring(credentials.indexOf("<SSID>") + 6, credentials.indexOf("</SSID>"));
                                            // The app reconnects only when the camera now reports
                                            // an SSID different from the phone's current one. The
                                            // same SSID, or missing tags, falls through to
                                            // refreshSettings.
                                            if (!newSsid.equals(networkHelper.getConnectedSsid())) {
                                                final String newPass = credentials.substring(credentials.indexOf("<PASSPHRASE>") + 12, credentials.indexOf("</PASSPHRASE>"));
                                                CameraApi.sendCommand("wifi_reconnect", null);
                                                CameraApi.setConnected(false);
                                                showMessage(context.getString(AppResources.string.msg_setting_success));
                                                runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!MainActivity.activeInstance.isFinishing()) {
                                                            LiveFragment.refreshUi();
                                                            SideMenuFragment.reloadMenu(true);
                                                            networkHelper.connect(newSsid, newPass);
                                                            MainActivity.activeInstance.switchCamera(newSsid, true);
                                                        }
                                                    }
                                                });
                                                // Returns so that the refreshSettings step is
                                                // skipped on the reconnect path.
                                                return;
                                            }
                                        }
                                        // Reloads the camera settings. Its boolean result alone
                                        // decides which toast appears.
                                        if (CameraApi.refreshSettings()) {
                                            LiveFragment.refreshUi();
                                            SideMenuFragment.reloadMenu(true);
                                            showMessage(context.getString(AppResources.string.msg_setting_success));
                                        } else {
                                            LiveFragment.refreshUi();
                                            showMessage(context.getString(AppResources.string.msg_setting_fail));
                                        }
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 37:
                // SD card format confirmation. Formatting goes through CameraApi.formatSdCard
                // instead of sendCommand.
                setTitle(context.getString(AppResources.string.title_camera_format_sd));
                setMessage(context.getString(AppResources.string.msg_camera_format_sd));

                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Reports in the same form as sendCommand, a map whose "error"
                                    // entry is 0 on success.
                                    HashMap<String, Object> result = CameraApi.formatSdCard();
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));

                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // After a successful format,
                                                // LiveFragment.getOrCreate(false) runs only when the
                                                // file screen is loaded and in camera mode, and the
                                                // activity is not finishing.
                                                if (!MainActivity.activeInstance.isFinishing() &&
                                                        FileFragment.isLoaded() && FileFragment.isCameraMode()) {
                                                    LiveFragment.getOrCreate(false);
                                                }
                                            }
                                        });
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 38:
                // Continuous-shot options through the "continue_shot" key. "off" gets the off
                // label, and anything else, for example "3", becomes "3" plus a space and the
                // continuous-shot label.
                options = AppState.continueShotOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.continueShot)) selectedIndex = i;
                    displayOptions[i] = localizeValue("continue_shot", options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_continue_shot));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "continue_shot", sent with the raw count or
                                    // "off".
                                    HashMap<String, Object> result = CameraApi.sendCommand("continue_shot", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 39:
                // Self-timer options through the "photo_selftimer" key. "off" shows the
                // single-shot label; "10sec" becomes "10", the localized sec word, then the
                // self-timer label.
                options = AppState.photoSelftimerOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.photoSelftimer)) selectedIndex = i;
                    displayOptions[i] = localizeValue("photo_selftimer", options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_photo_selftimer));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "photo_selftimer", with the raw string such as
                                    // "10sec".
                                    HashMap<String, Object> result = CameraApi.sendCommand("photo_selftimer", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 40:
                // Color options through the "color" key. Only standard, monochrome and sepia are
                // translated; other values are shown as sent.
                options = AppState.colorOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.color)) selectedIndex = i;
                    displayOptions[i] = localizeValue("color", options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_color));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "color", sent with the raw value at the picked
                                    // row.
                                    HashMap<String, Object> result = CameraApi.sendCommand("color", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 41:
                // Sensor rotation options, localized with a null key, so on and off get labels.
                options = AppState.sensorRotateOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.sensorRotate)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_sensor_rotate));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "sensor_rotate". The live view is refreshed on
                                    // both outcomes.
                                    HashMap<String, Object> result = CameraApi.sendCommand("sensor_rotate", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 42:
                // Sharpness options. Raw "sharp", "soft" and "normal" map to labels in the generic
                // table.
                options = AppState.sharpnessOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.sharpness)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_sharpness));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "sharpness", sent after stopping the live
                                    // stream.
                                    HashMap<String, Object> result = CameraApi.sendCommand("sharpness", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 43:
                // ISO options. An "auto" value gets the auto label, and numeric values are shown
                // as sent.
                options = AppState.isoOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.iso)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_iso));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "iso", with the raw value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("iso", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 44:
                // White balance options. "auto", "daylight", "cloudy", "tungsten" and
                // "fluorescent" have labels in the generic table.
                options = AppState.wbOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.wb)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_wb));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "wb", sent with the raw value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("wb", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 45:
                // Backlight options through the generic table, where low, medium and high map to
                // labels.
                options = AppState.backlightOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.backlight)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_backlight));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "backlight". Failure leaves the side menu
                                    // untouched.
                                    HashMap<String, Object> result = CameraApi.sendCommand("backlight", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 46:
                // Parking monitor options, preselected from AppState.parkingMonitor and shown
                // through the generic table.
                options = AppState.parkingMonitorOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.parkingMonitor)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }
                setTitle(context.getString(AppResources.string.title_camera_parking_monitor));

                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "parking_monitor", sent with the raw value.
                                    HashMap<String, Object> result = CameraApi.sendCommand("parking_monitor", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 47:
                // Slow-motion options use localize, so the null key sends them through the generic
                // table rather than the "video_slowmotion" branch of localizeValue.
                options = AppState.videoSlowmotionOptions.split(";");
                displayOptions = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(AppState.videoSlowmotion)) selectedIndex = i;
                    displayOptions[i] = localize(options[i]);
                }

                setTitle(context.getString(AppResources.string.title_camera_video_slowmotion));
                setSingleChoiceItems(displayOptions, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Command key "video_slowmotion", with the raw option string.
                                    HashMap<String, Object> result = CameraApi.sendCommand("video_slowmotion", options[selectedIndex]);
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 48:
                setTitle(context.getString(AppResources.string.title_camera_firmware));
                // Shows AppState.firmwareVersion as the message, with a single OK placed as the
                // neutral button and no follow-up action.
                setMessage(AppState.firmwareVersion);

                setNeutralButton(context.getString(AppResources.string.btn_ok), null, true);
                show();
                break;
            case 49:
                setTitle(context.getString(AppResources.string.title_camera_format_sd));
                // Same format flow as the other SD card dialog, opened with a different message
                // string for a card error.
                setMessage(context.getString(AppResources.string.msg_camera_format_sd_card_error));

                setPositiveButton(context.getString(AppResources.string.btn_set), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        if (CameraStatus.isReadyToCapture(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.stopLiveStream();
                                    // Same success handling as the other format dialog, including
                                    // the conditional getOrCreate on the main thread.
                                    HashMap<String, Object> result = CameraApi.formatSdCard();
                                    if (result.get("error").equals(0)) {
                                        LiveFragment.refreshUi();
                                        SideMenuFragment.reloadMenu(true);
                                        showMessage(context.getString(AppResources.string.msg_setting_success));

                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!MainActivity.activeInstance.isFinishing() &&
                                                        FileFragment.isLoaded() && FileFragment.isCameraMode()) {
                                                    LiveFragment.getOrCreate(false);
                                                }
                                            }
                                        });
                                    } else {
                                        LiveFragment.refreshUi();
                                        showMessage(context.getString(AppResources.string.msg_setting_fail));
                                    }
                                }
                            }).start();
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
            case 50:
                // Two storage choices, each labelled with the folder's absolute path and its free
                // and total space through formatSize. File.getFreeSpace and getTotalSpace return 0
                // for a missing path, which shows as 0.0 KB.
                File phoneFolder = new File(MyApplication.phoneFolder);
                File appFolder = new File(MyApplication.appDcimFolder);
                options = new String[]{
                        context.getString(AppResources.string.item_internal_storage) + "(" + phoneFolder.getAbsolutePath() + ")\n" +
                                String.format(context.getString(AppResources.string.msg_storage_format), formatSize(phoneFolder.getFreeSpace()), formatSize(phoneFolder.getTotalSpace())),
                        context.getString(AppResources.string.item_external_storage) + "(" + appFolder.getAbsolutePath() + ")\n" +
                                String.format(context.getString(AppResources.string.msg_storage_format), formatSize(appFolder.getFreeSpace()), formatSize(appFolder.getTotalSpace()))
                };
                // storageType defaults to 0, the internal entry.
                selectedIndex = MyApplication.getPreferences().getInt("storageType", 0);

                setTitle(context.getString(AppResources.string.title_storage));
                setSingleChoiceItems(options, selectedIndex, new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        selectedIndex = which;
                    }
                }, false);
                setPositiveButton(context.getString(AppResources.string.btn_ok), new ButtonCallback() {
                    @Override
                    public void onClick(AlertBuilder dialog, int which) {
                        // The change is refused while checkNotDownloading(true) returns false, so
                        // the target folder cannot change during a download.
                        if (CameraStatus.checkNotDownloading(true)) {
                            if (selectedIndex == 0) {
                                // Two separate commits: storageType takes the picked index, and
                                // checkStorageType is set to 1 on either pick.
                                MyApplication.getPreferences().edit().putInt("storageType", 0).commit();
                                MyApplication.getPreferences().edit().putInt("checkStorageType", 1).commit();
                                SideMenuFragment.reloadMenu(true);
                                showMessage(context.getString(AppResources.string.msg_setting_success));
                            } else if (selectedIndex == 1) {
                                MyApplication.getPreferences().edit().putInt("storageType", 1).commit();
                                MyApplication.getPreferences().edit().putInt("checkStorageType", 1).commit();
                                SideMenuFragment.reloadMenu(true);
                                showMessage(context.getString(AppResources.string.msg_setting_success));
                            }
                        }
                    }
                }, true);
                setNegativeButton(context.getString(AppResources.string.btn_cancel), null, true);
                show();
                break;
        }
    }

    /**
     * Maps a raw camera value to the label shown in a list; value must not be null. The
     * key-specific branches run first: color, photo_selftimer, continue_shot, video_resolution,
     * video_slowmotion when the value contains X, and photo_resolution. Everything else, including
     * a null key, goes through the generic table. That table compares in lower case, takes the
     * first match and returns unmatched values unchanged; a capture_mode of "normal" skips the
     * first "normal" and gets the precise-quality label.
     */
    private String localizeValue(String key, String value) {
        // Only three color values are translated; any other color value returns unchanged, because
        // this branch never reaches the generic table.
        if (key != null && key.equals("color")) {
            if (value.toLowerCase().equals("standard")) {
                value = context.getString(AppResources.string.item_standard);
            } else if (value.toLowerCase().equals("monochrome")) {
                value = context.getString(AppResources.string.item_monochrome);
            } else if (value.toLowerCase().equals("sepia")) {
                value = context.getString(AppResources.string.item_sepia);
            }
        } else if (key != null && key.equals("photo_selftimer")) {
            // "off" becomes the single-shot label. Otherwise the "min" and "sec" substrings are
            // replaced and the self-timer label is appended; for example, "10sec" becomes "10",
            // the sec word, then the self-timer label.
            if (value.toLowerCase().equals("off")) {
                value = context.getString(AppResources.string.item_single_shot);
            } else {
                value = value.replace("min", context.getString(AppResources.string.item_min)).replace("sec", context.getString(AppResources.string.item_sec));
                value += context.getString(AppResources.string.item_selftimer);
            }
        } else if (key != null && key.equals("continue_shot")) {
            // "off" maps to the off label. Other values keep their text and gain a space and the
            // continuous-shot label.
            if (value.toLowerCase().equals("off")) {
                value = context.getString(AppResources.string.item_off);
            } else {
                value += " " + context.getString(AppResources.string.item_continue_shot);
            }
        } else if (key != null && key.equals("video_resolution")) {
            // With short labels enabled, the first matching pattern wins and returns at once; for
            // example, "1920x1080 30P" returns "1080P 30F". Values matching no pattern continue to
            // the × formatting.
            if (MyApplication.useShortResolutionLabels()) {
                if (value.toUpperCase().contains("2880X2160 24P")) return "4K";
                if (value.toUpperCase().contains("2560X1440 30P")) return "2K";
                if (value.toUpperCase().contains("1920X1080 60P")) return "1080P 60F";
                if (value.toUpperCase().contains("1920X1080 30P")) return "1080P 30F";
                if (value.toUpperCase().contains("1280X720 120P")) return "720P 120F";
                if (value.toUpperCase().contains("1280X720 60P")) return "720P 60F";
                if (value.toUpperCase().contains("1280X720 30P")) return "720P 30F";
                if (value.toUpperCase().contains("848X480 30P")) return "WVGA 30F";
                if (value.toUpperCase().contains("640X480 240P")) return "VGA 240F";
                if (value.toUpperCase().contains("640X480 30P")) return "VGA 30F";
                if (value.toUpperCase().contains("320X240 30P")) return "QVGA 30F";
            }
            // A value ending in P has every X turned into × and every P into the format string.
            // Otherwise only "P " is replaced; for example, "1920X1080P 30FPS" becomes
            // "1920×1080", the format string, then " 30FPS".
            if (value.toUpperCase().endsWith("P"))
                value = value.toUpperCase().replace("X", "\u00D7").replace("P", context.getString(AppResources.string.format_video_resolution));
            else
                value = value.toUpperCase().replace("X", "\u00D7").replace("P ", context.getString(AppResources.string.format_video_resolution) + " ");
        } else if (key != null && key.equals("video_slowmotion") && value.toUpperCase().contains("X")) {
            // Reached only for slow-motion values containing an X. The same short-label patterns
            // apply as for video resolution.
            if (MyApplication.useShortResolutionLabels()) {
                if (value.toUpperCase().contains("2880X2160 24P")) return "4K";
                if (value.toUpperCase().contains("2560X1440 30P")) return "2K";
                if (value.toUpperCase().contains("1920X1080 60P")) return "1080P 60F";
                if (value.toUpperCase().contains("1920X1080 30P")) return "1080P 30F";
                if (value.toUpperCase().contains("1280X720 120P")) return "720P 120F";
                if (value.toUpperCase().contains("1280X720 60P")) return "720P 60F";
                if (value.toUpperCase().contains("1280X720 30P")) return "720P 30F";
                if (value.toUpperCase().contains("848X480 30P")) return "WVGA 30F";
                if (value.toUpperCase().contains("640X480 240P")) return "VGA 240F";
                if (value.toUpperCase().contains("640X480 30P")) return "VGA 30F";
                if (value.toUpperCase().contains("320X240 30P")) return "QVGA 30F";
            }
            // Only the X becomes ×. P suffixes are kept as they are in this branch.
            value = value.toUpperCase().replace("X", "\u00D7");
        } else if (key != null && key.equals("photo_resolution")) {
            // Short photo labels are chosen by the first contained size; for example, "2592x1944"
            // returns "5M". Without short labels, the × form follows.
            if (MyApplication.useShortResolutionLabels()) {
                if (value.toUpperCase().contains("5120X3840")) return "20M";
                if (value.toUpperCase().contains("4608X3456")) return "16M";
                if (value.toUpperCase().contains("4320X3240")) return "14M";
                if (value.toUpperCase().contains("4032X3024")) return "12M";
                if (value.toUpperCase().contains("3648X2736")) return "10M";
                if (value.toUpperCase().contains("3264X2448")) return "8M";
                if (value.toUpperCase().contains("2592X1944")) return "5M";
                if (value.toUpperCase().contains("2048X1536")) return "3M";
                if (value.toUpperCase().contains("640X480")) return "VGA";
            }
            value = value.toUpperCase().replace("X", "\u00D7");
        } else if (value.toLowerCase().equals("super fine")) {
            value = context.getString(AppResources.string.item_superfine);
        } else if (value.toLowerCase().equals("fine")) {
            value = context.getString(AppResources.string.item_fine);
        } else if (value.toLowerCase().equals("normal") && !"capture_mode".equals(key)) {
            value = context.getString(AppResources.string.item_normal);
        } else if (value.toLowerCase().equals("auto")) {
            value = context.getString(AppResources.string.item_auto);
        } else if (value.toLowerCase().equals("off")) {
            value = context.getString(AppResources.string.item_off);
        } else if (value.toLowerCase().equals("on")) {
            // Only under the "auto_poweroff" key does "on" show the off label; every other key
            // gets the on label.
            if (key != null && key.equals("auto_poweroff")) {
                value = context.getString(AppResources.string.item_off);
            } else {
                value = context.getString(AppResources.string.item_on);
            }
        } else if (value.toLowerCase().equals("date")) {
            value = context.getString(AppResources.string.item_date);
        } else if (value.toLowerCase().equals("time")) {
            value = context.getString(AppResources.string.item_time);
        } else if (value.toLowerCase().equals("date/time")) {
            value = context.getString(AppResources.string.item_date_time);
        } else if (value.toLowerCase().equals("normal")) {
            value = context.getString(AppResources.string.item_precise_quality);
        } else if (value.toLowerCase().equals("continue")) {
            value = context.getString(AppResources.string.item_precise_quality_cont);
        } else if (value.toLowerCase().equals("burst1")) {
            value = context.getString(AppResources.string.item_burst_quality_cont);
        } else if (value.toLowerCase().equals("burst2")) {
            value = context.getString(AppResources.string.item_burst_mode);
        } else if (value.toLowerCase().contains(" min")) {
            value = value.replace(" min", " " + context.getString(AppResources.string.item_min));
        } else if (value.toLowerCase().equals("low")) {
            value = context.getString(AppResources.string.item_low);
        } else if (value.toLowerCase().equals("medium")) {
            value = context.getString(AppResources.string.item_mid);
        } else if (value.toLowerCase().equals("high")) {
            value = context.getString(AppResources.string.item_high);
        } else if (value.toLowerCase().equals("en")) {
            value = context.getString(AppResources.string.item_en);
        } else if (value.toLowerCase().equals("fr")) {
            value = context.getString(AppResources.string.item_fr);
        } else if (value.toLowerCase().equals("es")) {
            value = context.getString(AppResources.string.item_es);
        } else if (value.toLowerCase().equals("po")) {
            value = context.getString(AppResources.string.item_po);
        } else if (value.toLowerCase().equals("de")) {
            value = context.getString(AppResources.string.item_de);
        } else if (value.toLowerCase().equals("it")) {
            value = context.getString(AppResources.string.item_it);
        } else if (value.toLowerCase().equals("sc")) {
            value = context.getString(AppResources.string.item_sc);
        } else if (value.toLowerCase().equals("tc")) {
            value = context.getString(AppResources.string.item_tc);
        } else if (value.toLowerCase().equals("ru")) {
            value = context.getString(AppResources.string.item_ru);
        } else if (value.toLowerCase().equals("jp")) {
            value = context.getString(AppResources.string.item_jp);
        } else if (value.toLowerCase().equals("kr")) {
            value = context.getString(AppResources.string.item_kr);
        } else if (value.toLowerCase().equals("cz")) {
            value = context.getString(AppResources.string.item_cz);
        } else if (value.toLowerCase().equals("pl")) {
            value = context.getString(AppResources.string.item_pl);
        } else if (value.toLowerCase().equals("th")) {
            value = context.getString(AppResources.string.item_th);
        } else if (value.toLowerCase().equals("nl")) {
            value = context.getString(AppResources.string.item_nl);
        } else if (value.toLowerCase().equals("swe")) {
            value = context.getString(AppResources.string.item_swe);
        } else if (value.toLowerCase().equals("ua")) {
            value = context.getString(AppResources.string.item_ua);
        } else if (value.toLowerCase().equals("+20")) {
            value = "+2.0";
        } else if (value.toLowerCase().equals("+16")) {
            value = "+5/3";
        } else if (value.toLowerCase().equals("+13")) {
            value = "+4/3";
        } else if (value.toLowerCase().equals("+10")) {
            value = "+1.0";
        } else if (value.toLowerCase().equals("+6")) {
            value = "+2/3";
        } else if (value.toLowerCase().equals("+3")) {
            value = "+1/3";
        } else if (value.toLowerCase().equals("+0")) {
            value = "+0";
        } else if (value.toLowerCase().equals("-3")) {
            value = "-1/3";
        } else if (value.toLowerCase().equals("-6")) {
            value = "-2/3";
        } else if (value.toLowerCase().equals("-10")) {
            value = "-1.0";
        } else if (value.toLowerCase().equals("-13")) {
            value = "-4/3";
        } else if (value.toLowerCase().equals("-16")) {
            value = "-5/3";
        } else if (value.toLowerCase().equals("-20")) {
            value = "-2.0";
        } else if (value.toLowerCase().equals("ap")) {
            value = context.getString(AppResources.string.item_ap);
        } else if (value.toLowerCase().equals("station")) {
            value = context.getString(AppResources.string.item_station);
        } else if (value.toLowerCase().equals("1t1f")) {
            value = context.getString(AppResources.string.item_1t1f);
        } else if (value.toLowerCase().equals("1t1b2s")) {
            value = context.getString(AppResources.string.item_1t1b2s);
        } else if (value.toLowerCase().equals("1t1s2b")) {
            value = context.getString(AppResources.string.item_1t1s2b);
        } else if (value.toLowerCase().equals("2t2f")) {
            value = context.getString(AppResources.string.item_2t2f);
        } else if (value.toLowerCase().equals("2t1b2s")) {
            value = context.getString(AppResources.string.item_2t1b2s);
        } else if (value.toLowerCase().equals("2t1s2b")) {
            value = context.getString(AppResources.string.item_2t1s2b);
        } else if (value.toLowerCase().equals("1h2h")) {
            value = context.getString(AppResources.string.item_1h2h);
        } else if (value.toLowerCase().equals("1h2h_c")) {
            value = context.getString(AppResources.string.item_1h2h_c);
        } else if (value.toLowerCase().equals("1t1f_c")) {
            value = context.getString(AppResources.string.item_1t1f_c);
        } else if (value.toLowerCase().equals("2t2f_c")) {
            value = context.getString(AppResources.string.item_2t2f_c);
        } else if (value.toLowerCase().equals("economy")) {
            value = context.getString(AppResources.string.item_economy);
        } else if (value.toLowerCase().equals("sharp")) {
            value = context.getString(AppResources.string.item_sharp);
        } else if (value.toLowerCase().equals("soft")) {
            value = context.getString(AppResources.string.item_soft);
        } else if (value.toLowerCase().equals("daylight")) {
            value = context.getString(AppResources.string.item_daylight);
        } else if (value.toLowerCase().equals("cloudy")) {
            value = context.getString(AppResources.string.item_cloudy);
        } else if (value.toLowerCase().equals("tungsten")) {
            value = context.getString(AppResources.string.item_tungsten);
        } else if (value.toLowerCase().equals("fluorescent")) {
            value = context.getString(AppResources.string.item_fluorescent);
        } else if (value.toLowerCase().contains(" sec")) {
            value = value.replace(" sec", " " + context.getString(AppResources.string.item_sec));
        }

        // Returns the translated label, or the original string whenever no branch changed it.
        return value;
    }

    /**
     * Static entry point. The constructor builds and shows the dialog, so the new object needs no
     * reference here.
     */
    public static void open(Activity activity, int type, Bundle data) {
        new CameraSettingDialog(activity, type, data);
    }

    private void runOnMainThread(Runnable runnable) {
        // Compares the main Looper with the caller's. Off the main thread, the runnable is posted
        // to the handler; on it, the runnable runs inline at once.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Callable from worker threads. The toast is always created through runOnMainThread.
     */
    private void showMessage(final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // No toast appears once the active MainActivity is finishing.
                if (!MainActivity.activeInstance.isFinishing())
                    ToastHelper.makeToast(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shorthand for the generic table: a null key never matches any key-specific branch.
     */
    private String localize(String value) {
        return localizeValue(null, value);
    }

    /**
     * Runs AlertBuilder.dismissActive(); it is static so it can run without a dialog instance.
     */
    public static void clearData() {
        AlertBuilder.dismissActive();
    }

    /**
     * Chooses the unit by strict greater-than thresholds, so exactly 1073741824 bytes shows as
     * "1024.0 MB". For example, 1610612736 gives "1.5 GB" and 500 gives "0.5 KB". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    public String formatSize(long fileSize) {
        return fileSize > 1073741824 ?
                String.format("%.1f GB", (float) fileSize / 1073741824) :
                fileSize > 1048576 ?
                        String.format("%.1f MB", (float) fileSize / 1048576) :
                        String.format("%.1f KB", (float) fileSize / 1024);
    }

}
