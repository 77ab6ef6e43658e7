/*
 * Sets up shared preferences and storage paths when the app starts, and exposes them through
 * statics. Each build-variant check compares the package name exactly. onCreate must have run
 * before any getter: until then preferences and the folder fields are null. getStoragePath and
 * getFilesPath choose between a phone-side folder and an app folder on a writable volume, using
 * the "storageType" preference. They fall back to the phone-side folder when no writable volume
 * was found.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.video.BaseApplication;
import com.zenlavik.widget.CameraSettingDialog;

import java.io.File;

public class MyApplication extends BaseApplication {
    /**
     * The public DCIM directory plus the folder_name string with every "!" and "." removed; for
     * example, "My.App!" becomes "MyApp".
     */
    public static String phoneFolder;
    /**
     * Stays null when no storage volume has a writable app data directory.
     */
    public static String appDcimFolder;
    public static String thumbsFolder;
    private static SharedPreferences preferences;
    private static String cacheRoot;
    private static String cacheFileFolder;
    private static String filesFolder;
    /**
     * Defaults to 300. onCreate raises it to 500 for one package only.
     */
    public static int streamCacheSize = 300;

    /**
     * Null until onCreate has run.
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void showStorageHint(Activity context) {
        // A missing or zero "checkStorageType" opens the storage dialog.
        if (getPreferences().getInt("checkStorageType", 0) == 0) {
            CameraSettingDialog.open(context, 50, null);
        }
    }

    /**
     * Any nonzero "storageType" selects appDcimFolder, and 0 or missing selects phoneFolder. For
     * example, with storageType 1 but no writable volume, appDcimFolder is null and phoneFolder is
     * returned.
     */
    public static String getStoragePath() {
        if (appDcimFolder == null) {
            return phoneFolder;
        }
        if (getPreferences().getInt("storageType", 0) == 0) {
            return phoneFolder;
        }
        return appDcimFolder;
    }

    /**
     * Same rule as getStoragePath: filesFolder under cacheRoot, or cacheFileFolder on the chosen
     * volume.
     */
    public static String getFilesPath() {
        if (cacheFileFolder == null) {
            return filesFolder;
        }
        if (getPreferences().getInt("storageType", 0) == 0) {
            return filesFolder;
        }
        return cacheFileFolder;
    }

    /**
     * Each variant check returns true only for one exact package name, and false when the name is
     * null.
     */
    public static boolean isAlphaBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.alpha");
    }

    public static boolean isBravoBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.bravo");
    }

    public static boolean isCharlieBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.charlie");
    }

    public static boolean isDeltaBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.delta");
    }

    public static boolean isLandscapeBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.foxtrot");
    }

    public static boolean isEmbeddedMode() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.golf");
    }

    public static boolean isStatusHidden() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.hotel");
    }

    public static boolean isStatusUnsupported() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.india");
    }

    public static boolean useResolutionLabels() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.juliett");
    }

    public static boolean useShortResolutionLabels() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.kilo");
    }

    public static boolean hideDownloadIcon() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.lima");
    }

    public static boolean hideShareButton() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.mike");
    }

    public static boolean isRestrictedBuild() {
        String packageName = getAppContext().getPackageName();
        return packageName != null && packageName.equals("com.example.november");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        phoneFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                + "/" + getString(AppResources.string.folder_name).replace("!", "").replace(".", "");

        // use the first storage volume whose app folder is writable
        for (File volume : FileManager.getInstance().listStorageVolumes()) {
            // The candidate is Android/data/<package> under each volume, in the order
            // listStorageVolumes returns them.
            File appDataDir = new File(volume.getAbsolutePath() + "/Android/data/" + getPackageName());
            if (FileManager.getInstance().ensureWritableDirectory(appDataDir)) {
                appDcimFolder = appDataDir.getAbsolutePath() + "/DCIM";
                new File(appDcimFolder).mkdirs();

                cacheFileFolder = appDataDir.getAbsolutePath() + "/cache/file";
                // The first volume that ensureWritableDirectory accepts wins; the later ones are
                // never tried.
                break;
            }
        }

        // getExternalCacheDir returns null when external storage is unavailable. The fallback
        // builds a path of the same shape under the external storage root.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            cacheRoot = externalCacheDir.getPath();
        } else {
            cacheRoot = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/cache";
        }

        filesFolder = cacheRoot + "/files";
        thumbsFolder = cacheRoot + "/thumbs";

        // For one package, the stream cache size becomes 500 and is also written to the
        // "streaming_caching" preference.
        if (getPackageName().equals("com.example.echo")) {
            streamCacheSize = 500;
            preferences.edit().putInt("streaming_caching", 500).commit();
        }

    }
}
