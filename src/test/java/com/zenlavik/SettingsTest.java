package com.zenlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.video.FNVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Settings (CameraSettingDialog from the side menu), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Exact group titles in the side menu; find compares them with equals.
     */
    private static final String CAMERA = "Camera settings";
    private static final String APP = "App settings";
    private MainActivity main;

    @After
    public void tearDown() {
        CameraHost.stopStandIn();
        // appDcimFolder is static and set by storageLocationChosenAtFirstConnect; clearing it
        // keeps that folder out of later tests.
        MyApplication.appDcimFolder = null;
    }

    /** A new camera and the phone on its Wi-Fi, in a new process. */
    private static void camera(String... options) throws Exception {
        CameraHost.startStandIn(options);
        CameraHost.joinCameraWifi();
    }

    private void start(String... options) throws Exception {
        camera(options);
        main = CameraHost.launchConnected();
        // Waits for readiness so the first Set tapped in a test acts.
        ready();
    }

    private static void waitFor(Supplier<Boolean> condition, long ms) {
        // Maps false to null, since CameraHost.waitFor waits for a non-null value.
        CameraHost.waitFor(() -> condition.get() ? true : null, ms);
    }

    /** The live view is back up, so a Set button acts. */
    private static void ready() {
        waitFor(() -> CameraStatus.isReadyToCapture(false), 15000);
    }

    private ExpandableListView menu() {
        return main.findViewById(AppResources.id.elv);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** {group, child} of the row; null when not listed. */
    private int[] find(String group, String row) {
        // Group and row titles must match exactly, so a group title carrying a count would not be
        // found.
        ExpandableListAdapter adapter = menu().getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (!group.equals(((SideMenuFragment.MenuItem) adapter.getGroup(g)).title)) continue;
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (row.equals(((SideMenuFragment.MenuItem) adapter.getChild(g, c)).title)) return new int[]{g, c};
            }
        }
        return null;
    }

    /** The value line the menu row shows, as its adapter draws it. */
    private String label(String group, String row) {
        int[] at = find(group, row);
        if (at == null) return null;
        // Builds a fresh child view from the adapter instead of reading an on-screen row, so a
        // collapsed group can be read too; the value line counts only when visible, else null.
        View view = menu().getExpandableListAdapter().getChildView(at[0], at[1], false, null, menu());
        TextView second = view.findViewById(AppResources.id.txt_second);
        return second.getVisibility() == View.VISIBLE ? second.getText().toString() : null;
    }

    private void waitLabel(String group, String row, String expected) {
        waitFor(() -> expected.equals(label(group, row)), 10000);
    }

    /** Opens the group if needed and taps the row; returns the dialog it opens. */
    private AlertDialog tap(String group, String row) {
        ExpandableListView list = menu();
        int[] at = find(group, row);
        assertNotNull(row + " listed", at);
        // Clicking the group's flat position expands it; only then does the child have a flat
        // position to click.
        if (!list.isGroupExpanded(at[0])) {
            list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(at[0])), at[0]);
            CameraHost.idle(100);
        }
        // The dialog shown before the tap is kept so the wait below accepts only a different one.
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), at[1]);
        return latestNewDialog(before);
    }

    /** The dialog shown last, once it shows and passes the test. */
    private static AlertDialog shown(Predicate<AlertDialog> test) {
        // Polls up to 15 s for a latest dialog that is showing and passes test.
        return CameraHost.waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && test.test(d) ? d : null;
        }, 15000);
    }

    private static AlertDialog latestNewDialog(Dialog before) {
        return shown(d -> d != before);
    }

    /** Picks the list row showing text. */
    private static void choose(AlertDialog dialog, String text) {
        ListAdapter items = dialog.getListView().getAdapter();
        int i = 0;
        while (!text.equals(items.getItem(i).toString())) i++;
        // The row index serves as both position and id.
        dialog.getListView().performItemClick(null, i, i);
    }

    private static String checked(AlertDialog dialog) {
        return dialog.getListView().getAdapter().getItem(dialog.getListView().getCheckedItemPosition()).toString();
    }

    /** Clicks Set (-1) and waits for the toast the result brings. */
    private static void set(AlertDialog dialog) {
        // Reset first, so an earlier "Setting saved" toast cannot end the wait.
        ShadowToast.reset();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Setting saved".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findView(View root, Class<T> type) {
        // Depth-first over the whole tree, without regard to visibility; the first view of the
        // type wins.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String http(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + CameraHost.ADDRESS + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** The value the camera stand-in holds, read over its protocol in a session of its own. */
    private static String cameraValue(String key) throws Exception {
        // Takes the session token from the connect reply and authorizes it. Then it reads key,
        // keeping the text after "key=" up to the line's end. The key line must have a newline
        // before and after it; otherwise the regex does not match and the whole reply comes back.
        String session = http("/api/connect").replaceAll("(?s).*session=([0-9a-f]+).*", "$1");
        http("/api/auth?session=" + session);
        return http("/api/get?session=" + session + "&key=" + key).replaceAll("(?s).*\n" + key + "=([^\n]*)\n.*", "$1");
    }

    private static int filesIn(File folder) {
        int n = 0;
        File[] children = folder.listFiles();
        // listFiles gives null for a missing folder, which counts as 0; subfolders add their own
        // files.
        if (children != null) for (File f : children) n += f.isDirectory() ? filesIn(f) : 1;
        return n;
    }

    @Test
    public void listSettingIsSentAndMenuShowsNewValue() throws Exception {
        start();
        assertEquals("1920×1080 30fps", label(CAMERA, "Video resolution"));
        AlertDialog dialog = tap(CAMERA, "Video resolution");
        assertEquals("1920×1080 30fps", checked(dialog));
        choose(dialog, "1280×720 60fps");
        set(dialog);
        waitLabel(CAMERA, "Video resolution", "1280×720 60fps");
        // The camera receives the raw form 1280x720 60P, which AppState keeps too.
        assertEquals("1280x720 60P", CameraApi.getSetting("video_resolution").get("param"));
        assertEquals("1280x720 60P", AppState.videoResolution);
    }

    @Test
    public void streamingCachingIsSavedAndReachesLivePlayer() throws Exception {
        start();
        assertEquals("300 ms", label(CAMERA, "Live view buffer"));
        AlertDialog dialog = tap(CAMERA, "Live view buffer");
        SeekBar bar = dialog.findViewById(AppResources.id.sb);
        assertEquals("300 ms Responsive", text(dialog, AppResources.id.txt_value) + " " + text(dialog, AppResources.id.txt_level));
        // Progress 1 stands for 300 ms and 8 for 1000 ms; the bar is moved directly and the texts
        // follow it.
        assertEquals(1, bar.getProgress());
        bar.setProgress(8);
        assertEquals("1000 ms Smooth", text(dialog, AppResources.id.txt_value) + " " + text(dialog, AppResources.id.txt_level));
        set(dialog);
        waitLabel(CAMERA, "Live view buffer", "1000 ms");
        assertEquals(1000, MyApplication.getPreferences().getInt("streaming_caching", 0));
        FNVideoView video = main.findViewById(AppResources.id.fnvv);
        // The live video view takes the saved caching within 5 s.
        waitFor(() -> video.getNetworkCaching() == 1000, 5000);
    }

    @Test
    public void cameraWifiCredentialsAreSentAndPhoneFollows() throws Exception {
        start();
        assertEquals("CAMERA_1234", label(CAMERA, "Camera Wi-Fi"));
        AlertDialog dialog = tap(CAMERA, "Camera Wi-Fi");
        EditText ssid = dialog.findViewById(AppResources.id.ed_ssid);
        EditText pass = dialog.findViewById(AppResources.id.ed_password);
        assertEquals("CAMERA_1234", ssid.getText().toString());
        assertEquals("12345678", pass.getText().toString());
        ssid.setText("DASHCAM_NEW");
        pass.setText("secret-pass");
        set(dialog);
        String credentials = http("/?custom=1&cmd=3029");
        assertTrue(credentials, credentials.contains("<SSID>DASHCAM_NEW</SSID><PASSPHRASE>secret-pass</PASSPHRASE>"));
        // The phone joins the new network and the switch dialog follows the new SSID.
        waitFor(() -> wifi().getConfiguredNetworks().stream().anyMatch(c -> "\"DASHCAM_NEW\"".equals(c.SSID)
                && "\"secret-pass\"".equals(c.preSharedKey)), 5000);
        assertFalse(CameraApi.isConnected());
        // The connection drops, and the latest dialog names the new SSID in its first text.
        assertEquals("DASHCAM_NEW", text(shown(d -> true), AppResources.id.txt_first));
    }

    @Test
    public void wifiModeStationHandsCameraThePhoneHotspot() throws Exception {
        start();
        // Gives the shadow WifiManager a hotspot configuration for the station step.
        wifi().setWifiApConfiguration(new WifiConfiguration());
        assertEquals("Access point", label(CAMERA, "Wi-Fi mode"));
        AlertDialog dialog = tap(CAMERA, "Wi-Fi mode");
        assertEquals("Access point", checked(dialog));
        // Access point with the phone's Wi-Fi on: the live view comes back and the camera is ready
        set(dialog);
        ready();
        assertTrue(CameraApi.isConnected());
        dialog = tap(CAMERA, "Wi-Fi mode");
        choose(dialog, "Station");
        set(dialog);
        assertEquals("station", cameraValue("wifi_mode"));
        // The camera stores the station credentials as SSID and password joined by a colon.
        assertEquals("CAMERA_1234:12345678", cameraValue("wifi_station"));
        waitFor(() -> !CameraApi.isConnected(), 5000);
    }

    @Test
    public void manualThenAutomaticClockReachCamera() throws Exception {
        start();
        assertEquals("Sync with phone", label(CAMERA, "Date and time"));
        AlertDialog dialog = tap(CAMERA, "Date and time");
        choose(dialog, "Set manually");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog date = latestNewDialog(dialog);
        // DatePicker months count from 0, so month 2 is the third month, shown as 03 in the
        // camera's clock text.
        findView(date.getWindow().getDecorView(), DatePicker.class).updateDate(2021, 2, 4);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog time = latestNewDialog(date);
        TimePicker picker = findView(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(13);
        picker.setMinute(45);
        set(time);
        assertTrue(cameraValue("camera_clock").startsWith("2021-03-04 13:45"));
        waitLabel(CAMERA, "Date and time", "Set manually");
        // Manual setting turns the clockAutoSet preference off.
        assertFalse(MyApplication.getPreferences().getBoolean("clockAutoSet", true));

        ready();
        dialog = tap(CAMERA, "Date and time");
        assertEquals("Set manually", checked(dialog));
        choose(dialog, "Sync with phone");
        set(dialog);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The camera clock is parsed in the phone's default zone; within 5 s of now counts as
        // synced.
        long offset = format.parse(cameraValue("camera_clock")).getTime() - System.currentTimeMillis();
        assertTrue("camera clock off by " + offset, Math.abs(offset) < 5000);
        waitLabel(CAMERA, "Date and time", "Sync with phone");
        assertTrue(MyApplication.getPreferences().getBoolean("clockAutoSet", false));
    }

    @Test
    public void resetCameraRestoresDefaultsAndFirmwareShows() throws Exception {
        start();
        // Sets quality through the API (error 0 means accepted); reloadMenu redraws the labels
        // from that state.
        assertEquals(0, (int) CameraApi.sendCommand("video_quality", "normal").get("error"));
        // A non-default caching, so reset's return to 300 shows.
        MyApplication.getPreferences().edit().putInt("streaming_caching", 1200).commit();
        SideMenuFragment.reloadMenu(false);
        assertEquals("Normal", label(CAMERA, "Video quality"));
        set(tap(CAMERA, "Reset camera"));
        assertEquals("fine", cameraValue("video_quality"));
        waitLabel(CAMERA, "Video quality", "Fine");
        assertEquals(300, MyApplication.getPreferences().getInt("streaming_caching", 0));

        AlertDialog firmware = tap(CAMERA, "Firmware");
        assertEquals("NT96660_NT_V1.0.3", text(firmware, android.R.id.message));
        // The neutral button closes the firmware dialog.
        firmware.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(firmware.isShowing());
    }

    @Test
    public void formatEmptiesCardAndFreeSpaceRowFollows() throws Exception {
        start("--capacity", "1024");
        assertTrue(filesIn(CameraHost.sdFolder) > 0);
        String before = label(CAMERA, "Free space");
        // Before formatting, the sample files take some space, so free space reads 102x MB but
        // never exactly 1024.0 MB.
        assertTrue(before, before.startsWith("102") && before.endsWith(" MB") && !before.equals("1024.0 MB"));
        set(tap(CAMERA, "Format SD card"));
        assertEquals(0, filesIn(CameraHost.sdFolder));
        // exactly 1 GiB free: the unit must be exceeded to be used
        waitLabel(CAMERA, "Free space", "1024.0 MB");
    }

    @Test
    public void unformattedCardIsOfferedFormatAtConnect() throws Exception {
        // Here launch is not the connected launch, so the format prompt comes from the app's own
        // connect.
        camera("--card", "unformatted");
        main = CameraHost.launch();
        AlertDialog prompt = shown(d -> d.findViewById(android.R.id.message) != null
                && text(d, android.R.id.message).startsWith("The SD card has an error"));
        // Waits for readiness first, since Set acts only then.
        ready();
        set(prompt);
        assertEquals("inserted", cameraValue("sd_card"));
        assertEquals("inserted", AppState.sdCardState);
        assertEquals(0, filesIn(CameraHost.sdFolder));
    }

    @Test
    public void sortOrderClearCacheAndAbout() throws Exception {
        start();
        assertEquals("Newest first", label(APP, "File order"));
        AlertDialog sort = tap(APP, "File order");
        choose(sort, "Oldest first");
        set(sort);
        assertEquals(1, MyApplication.getPreferences().getInt("sortType", 0));
        waitLabel(APP, "File order", "Oldest first");

        File cache = new File(MyApplication.getFilesPath());
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "cached.mp4"))) {
            // 2 MiB plus 10 bytes; the label reads "Used: 2 MB", so the part beyond whole MB is
            // dropped.
            out.write(new byte[2 * 1024 * 1024 + 10]);
        }
        // Reloads so the cache row recomputes its size.
        SideMenuFragment.reloadMenu(false);
        assertEquals("Used: 2 MB", label(APP, "Clear cache"));
        set(tap(APP, "Clear cache"));
        assertEquals(0, filesIn(cache));
        waitLabel(APP, "Clear cache", "Used: 0 MB");

        AlertDialog about = tap(APP, "About");
        assertEquals("Product: Wi-Fi Camera\nVersion: 1.0\n", text(about, android.R.id.message));
    }

    @Test
    public void storageLocationChosenAtFirstConnect() throws Exception {
        // A phone with a second storage volume: its app folder is where "App storage" saves.
        MyApplication.appDcimFolder = Files.createTempDirectory("volume").toFile().getPath() + "/DCIM";
        new File(MyApplication.appDcimFolder).mkdirs();
        camera();
        main = CameraHost.launch();
        // The storage choice dialog is recognised by its two list rows.
        AlertDialog hint = shown(d -> d.getListView() != null && d.getListView().getCount() == 2);
        // Phone storage, whose text names phoneFolder, is checked by default.
        assertTrue(checked(hint).startsWith("Phone storage(" + MyApplication.phoneFolder + ")"));
        hint.getListView().performItemClick(null, 1, 1);
        set(hint);
        assertEquals(1, MyApplication.getPreferences().getInt("storageType", 0));
        assertEquals(1, MyApplication.getPreferences().getInt("checkStorageType", 0));
        // Both preferences become 1, and the storage path becomes the app folder from the second
        // volume.
        assertEquals(MyApplication.appDcimFolder, MyApplication.getStoragePath());
        waitLabel(APP, "Storage location", "App storage");
    }

    /** Value labels the side menu shows for raw camera values (ambarella: video and photo rows both listed). */
    @Test
    public void menuValueLabels() throws Exception {
        start("--chipset", "ambarella");
        // Each case is {AppState field, raw value, menu row, expected label}. Free space:
        // 1610612736 is 1.5 × 2^30, shown as 1.5 GB; 1073741824 is exactly 2^30 and stays 1024.0
        // MB; 512 bytes is 0.5 KB.
        String[][] cases = {
                {"videoResolution", "2560x1440 30P", "Video resolution", "2560×1440 30fps"},
                {"videoResolution", "1920x1080 30P HDR", "Video resolution", "1920×1080 30fps HDR"},
                {"photoResolution", "12M 4032x3024", "Photo resolution", "12M 4032×3024"},
                {"photoSelftimer", "10sec", "Self-timer", "10s self-timer"},
                {"photoSelftimer", "off", "Self-timer", "Single shot"},
                {"continueShot", "5", "Burst shot", "5 shots"},
                {"continueShot", "off", "Burst shot", "Off"},
                {"color", "sepia", "Colour", "Sepia"},
                {"color", "auto", "Colour", "auto"},
                {"autoPoweroff", "on", "Auto power off", "Off"},
                {"backlight", "on", "Screen backlight", "On"},
                {"videoEv", "+16", "Exposure", "+5/3"},
                {"videoEv", "-10", "Exposure", "-1.0"},
                {"timelapse", "10 sec", "Time-lapse video", "10 s"},
                {"photoQuality", "normal", "Photo quality", "Normal"},
                {"captureMode", "burst2", "Capture mode", "Burst"},
                {"language", "de", "Language", "German"},
                {"freeSpace", "1610612736", "Free space", "1.5 GB"},
                {"freeSpace", "1073741824", "Free space", "1024.0 MB"},
                {"freeSpace", "512", "Free space", "0.5 KB"}};
        for (String[] c : cases) {
            // getField needs a public field; set(null, …) writes the static.
            AppState.class.getField(c[0]).set(null, c[1]);
            SideMenuFragment.reloadMenu(false);
            assertEquals(c[0] + "=" + c[1], c[3], label(CAMERA, c[2]));
        }
    }

    /** Type 34: Set (-1) only while the SSID has 1 to 32 characters and the password 8 to 32. */
    @Test
    public void wifiSettingsLengthRules() throws Exception {
        start();
        AlertDialog dialog = tap(CAMERA, "Camera Wi-Fi");
        EditText ssid = dialog.findViewById(AppResources.id.ed_ssid);
        EditText pass = dialog.findViewById(AppResources.id.ed_password);
        View set = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(set.isEnabled());
        // {SSID length, password length, Set enabled}
        int[][] cases = {{0, 8, 0}, {1, 32, 1}, {33, 8, 0}, {5, 7, 0}, {5, 33, 0}};
        for (int[] c : cases) {
            // each field's watcher checks its own new text with the other field as it is
            for (EditText last : new EditText[]{ssid, pass}) {
                (last == ssid ? pass : ssid).setText("P".repeat(last == ssid ? c[1] : c[0]));
                last.setText("S".repeat(last == ssid ? c[0] : c[1]));
                assertEquals(c[0] + "/" + c[1], c[2] == 1, set.isEnabled());
            }
            // Cancel stays enabled whatever the lengths.
            assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        }
        // the prefilled text is checked once when the dialog opens
        AppState.savedPassword = "short";
        dialog.dismiss();
        assertFalse(tap(CAMERA, "Camera Wi-Fi").getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
