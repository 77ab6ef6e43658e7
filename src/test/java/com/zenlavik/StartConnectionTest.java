/*
 * Robolectric tests that drive the app's start-up and camera Wi-Fi connection against the camera
 * that CameraHost starts, by faking the phone's Wi-Fi state, scan results, saved networks and
 * connectivity broadcasts. Each test begins from setUp, which joins the phone to the camera
 * network and clears the shared preferences, so no saved camera list carries over between tests.
 * Progress is read off the switch dialog's bar and second text line, and the side menu is read
 * through its expandable list adapter as group types and "title|subtitle" child rows. The helpers
 * `record` and `CameraHost.waitFor` step or poll the main looper while worker threads run, so
 * stage changes can be seen in order.
 */
package com.zenlavik;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.AppResources.id;
import com.zenlavik.AppResources.string;
import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Start and connection, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartConnectionTest {
    private static final String CAM = CameraHost.SSID;
    /**
     * Fetched again in every setUp, after the camera network is joined.
     */
    private Context app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        newCamera();
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Clearing the preferences drops the saved "SSIDs" list, so every test starts with no
        // remembered cameras unless it writes one itself.
        MyApplication.getPreferences().edit().clear().commit();
    }

    /** A new stand-in with these options, and the phone (a new process) on its network. */
    private static void newCamera(String... options) throws Exception {
        CameraHost.startStandIn(options);
        CameraHost.joinCameraWifi();
    }

    @Test
    public void splashOpensMainAfterTwoSecondsAndBackTwiceLeaves() {
        long t0 = System.nanoTime();
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // waitFor polls until its supplier returns non-null; a supplier that should wait returns
        // null, which is why the boolean checks below map false to null.
        Intent next = CameraHost.waitFor(() -> shadowOf(splash).getNextStartedActivity(), 6000);
        // Measures wall-clock time in milliseconds: the nanoTime difference divided by 1,000,000
        // must reach 2000 before the main screen is started.
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 2000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        CameraHost.waitFor(() -> splash.isFinishing() ? true : null, 1000);

        // A second splash, left with two back presses: the first press only shows the "press
        // again" toast and the second finishes the activity.
        StartActivity left = Robolectric.buildActivity(StartActivity.class).setup().get();
        back(left);
        assertFalse(left.isFinishing());
        assertEquals(str(string.msg_back_again), ShadowToast.getTextOfLatestToast());
        back(left);
        assertTrue(left.isFinishing());
        // Idling past the two-second splash delay shows that a splash which was left never starts
        // the main screen.
        CameraHost.idle(2500);
        assertNull("left before the splash ended: no main screen", shadowOf(left).getNextStartedActivity());

        ActivityController<StartActivity> turned = Robolectric.buildActivity(StartActivity.class).setup();
        turned.recreate();
        CameraHost.idle(2500);
        // The first call takes the one started intent off the queue, so a second non-null intent
        // would mean the recreated splash launched the main screen twice.
        assertNotNull(shadowOf(turned.get()).getNextStartedActivity());
        assertNull("a turn recreates the splash: one main screen", shadowOf(turned.get()).getNextStartedActivity());

        MainActivity main = CameraHost.launchConnected();
        back(main);
        assertFalse(main.isFinishing());
        // Advancing the looper clock by 2.1 s lets the first warning expire, so the next press
        // counts as a first press again and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(main);
        assertFalse("a press after 2 s only warns again", main.isFinishing());
        // This press comes within two seconds of the previous warning, so it finishes the
        // activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void joiningTheCameraNetworkConnectsThroughEveryStageAndPromptsFormat() throws Exception {
        newCamera("--card", "unformatted");
        // With Wi-Fi down at launch, no connection dialog may appear until the connect broadcast
        // arrives.
        CameraHost.setWifiConnected(false);
        MainActivity main = CameraHost.launch();
        CameraHost.idle(300);
        assertFalse(CameraHost.AnyDialog.showing());

        CameraHost.setWifiConnected(true);
        // two connect broadcasts in a row: the second comes during stage 0 and is refused
        wifiBroadcast(true, false);
        wifiBroadcast(true, false);
        Dialog[] sw = {null};
        List<String> stages = record(() -> {
            // Latches the first dialog that has a progress bar and keeps it, so the format prompt
            // shown later never replaces it as the dialog being watched.
            sw[0] = sw[0] == null && status(latest()) != null ? latest() : sw[0];
            return status(sw[0]);
        }, () -> sw[0] != null && !sw[0].isShowing(), 15000);
        // Six distinct stages, from 0 with an empty second line to 100 connected; a second run
        // started by the duplicate broadcast would repeat stages and break this list.
        assertEquals(asList("0 ", "20 " + str(string.msg_camera_configuring),
                "40 " + str(string.msg_camera_connecting),
                "60 " + str(string.msg_camera_configuring),
                "80 " + str(string.msg_camera_configuring),
                "100 " + str(string.msg_camera_connected)), stages);
        assertEquals(CAM, AppState.cameraSsid);
        // The test expects groups 5 and 6 to be present once the link is up; the disconnect test
        // shows both removed again after the link drops.
        assertTrue(groupTypes(main).containsAll(asList(5, 6)));
        AlertDialog format = latest();
        assertTrue(format.isShowing());
        assertEquals(str(string.title_camera_format_sd), shadowOf(format).getTitle().toString());
        assertEquals(str(string.msg_camera_format_sd_card_error), shadowOf(format).getMessage().toString());
    }

    @Test
    public void cameraListShowsStatesSwitchesDeletesAndOpensWifiSettings() throws Exception {
        // The saved list keeps each SSID followed by two spaces; the joined camera itself is not
        // in it yet.
        MyApplication.getPreferences().edit().putString("SSIDs", "GONE_CAM  NEAR_CAM  OTHER_CAM  ").commit();
        scan("NEAR_CAM", "OTHER_CAM");
        // The returned network id lets waitEnabled confirm later that the app enabled exactly this
        // saved network.
        int nearId = save("NEAR_CAM");
        MainActivity main = CameraHost.launchConnected();
        // The joined camera comes first as connected, then scanned cameras in saved order, then
        // unscanned ones, and the Wi-Fi settings row with a null subtitle always comes last.
        assertEquals(asList(CAM + "|Connected", "NEAR_CAM|Tap to switch", "OTHER_CAM|Tap to switch",
                "GONE_CAM|Not found", wifiRow()), rows(main));

        clickRow(main, str(string.title_wifi_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        clickRow(main, "GONE_CAM");
        assertEquals(str(string.item_not_found), shadowOf(latest()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        clickRow(main, "OTHER_CAM");
        assertEquals(str(string.msg_camera_switch), shadowOf(latest()).getMessage().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        // The expected list shows GONE_CAM and OTHER_CAM both removed, and the joined camera added
        // after the remaining saved one.
        assertEquals("NEAR_CAM  " + CAM + "  ", MyApplication.getPreferences().getString("SSIDs", null));
        assertEquals(asList(CAM + "|Connected", "NEAR_CAM|Tap to switch", wifiRow()), rows(main));

        clickRow(main, "NEAR_CAM");
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog sw = waitForSwitching("NEAR_CAM");
        waitEnabled(nearId);
        // Joining the network and then broadcasting a connect imitates the phone reaching NEAR_CAM
        // after the app enabled it.
        joinNetwork("NEAR_CAM");
        wifiBroadcast(true, true);
        CameraHost.waitFor(() -> CameraStatus.isConnectedOrWarn(false) && !sw.isShowing() ? true : null, 15000);
        assertEquals("NEAR_CAM", AppState.cameraSsid);
        // The former camera is absent from the scan results, so after the switch it is listed as
        // not found.
        assertEquals(asList("NEAR_CAM|Connected", CAM + "|Not found", wifiRow()), rows(main));
    }

    @Test
    public void disconnectFromMenuAndWifiLossDropTheLinkAndOfferReconnect() {
        MainActivity main = CameraHost.launchConnected();
        View reconnect = main.findViewById(id.rl_reconnect);
        CameraHost.waitFor(() -> !reconnect.isShown() ? true : null, 3000);

        CameraHost.setWifiConnected(false);
        wifiBroadcast(false, true);
        // All three must hold: the link is down, the reconnect bar is visible and group 6 has left
        // the menu.
        CameraHost.waitFor(() -> !CameraApi.isConnected() && reconnect.isShown() && !groupTypes(main).contains(6) ? true : null, 5000);
        assertNull(AppState.cameraSsid);
        // The reconnect bar opens the side menu with the camera list group expanded.
        reconnect.performClick();
        menuOpens(main);
        assertTrue(elv(main).isGroupExpanded(group(main, 0)));
        SideMenuFragment.expandMenuGroup(5); // gone while disconnected: nothing opens
        assertTrue(elv(main).isGroupExpanded(group(main, 0)));

        CameraHost.setWifiConnected(true);
        wifiBroadcast(true, true);
        // Waits for the full reconnect to end with no dialog left before checking the menu.
        CameraHost.waitFor(() -> CameraStatus.isConnectedOrWarn(false) && !CameraHost.AnyDialog.showing() ? true : null, 15000);
        CameraHost.waitFor(() -> !reconnect.isShown() && groupTypes(main).contains(6) ? true : null, 3000);

        // Tapping group 6 drops the link just as a Wi-Fi loss does, and also removes group 5.
        clickGroup(main, 6);
        CameraHost.waitFor(() -> !CameraApi.isConnected() && reconnect.isShown() && !groupTypes(main).contains(6) ? true : null, 5000);
        assertFalse(groupTypes(main).contains(5));
    }

    @Test
    public void promptReconnectIsAPausedDialogWhoseReconnectSwitches() throws Exception {
        scan(CAM);
        int camId = save(CAM);
        MainActivity main = CameraHost.launchConnected();
        main.promptReconnect(CAM);
        CameraHost.idle(200);
        AlertDialog paused = latest();
        assertEquals(str(string.title_paused), shadowOf(paused).getTitle().toString());
        // The paused dialog cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(paused).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog sw = waitForSwitching(CAM);
        // Starting the switch drops the current camera link before the phone changes network.
        assertFalse(CameraApi.isConnected());
        waitEnabled(camId);
        joinNetwork(CAM);
        wifiBroadcast(true, true);
        CameraHost.waitFor(() -> CameraStatus.isConnectedOrWarn(false) && !sw.isShowing() ? true : null, 15000);
        assertEquals(CAM, AppState.cameraSsid);
    }

    @Test
    public void cameraListOrder_afterWifiLoss_switchableThenNotFound_inSavedOrder() {
        MyApplication.getPreferences().edit().putString("SSIDs", "B  A  " + CAM + "  D  C  ").commit();
        // The scan lists D before B, and B comes back with its quotes still on, yet the expected
        // rows treat it as B and keep the saved order.
        scan("D", "\"B\"");
        MainActivity main = CameraHost.launchConnected();
        // The joined camera already appears in the saved list, so launching leaves the string
        // unchanged instead of adding it again.
        assertEquals("the joined camera is not saved twice", "B  A  " + CAM + "  D  C  ",
                MyApplication.getPreferences().getString("SSIDs", null));

        CameraHost.setWifiConnected(false);
        wifiBroadcast(false, true);
        CameraHost.waitFor(() -> !CameraApi.isConnected() && !groupTypes(main).contains(6) ? true : null, 5000);
        // After the loss nothing is connected, so scanned cameras come first and unscanned ones
        // after, each in saved order.
        assertEquals(asList("B|Tap to switch", "D|Tap to switch", "A|Not found",
                CAM + "|Not found", "C|Not found", wifiRow()), rows(main));

        // An empty saved string must give an empty camera list, not one row with an empty title.
        MyApplication.getPreferences().edit().putString("SSIDs", "").commit();
        SideMenuFragment.reloadMenu(false);
        CameraHost.idle(200);
        assertEquals("no saved camera: no blank row", asList(wifiRow()), rows(main));
    }

    @Test
    public void switchCamera_isRefusedWhileASwitchIsInProgress() throws Exception {
        MainActivity main = CameraHost.launch();
        AlertDialog sw = latest();
        // Stops once the bar shows 20, 40, 60 or 80, which means the first switch is in the middle
        // of its stages.
        record(() -> status(sw), () -> status(sw).matches("[2468]0 .+"), 5000);
        assertFalse("a second switch during the first is refused", main.switchCamera(null, false));
        // The refused call opens no dialog of its own, so the same switch dialog is still the
        // latest one.
        assertSame(sw, latest());
        CameraHost.waitFor(() -> CameraStatus.isConnectedOrWarn(false) && !sw.isShowing() ? true : null, 15000);
        assertFalse(CameraHost.AnyDialog.showing());
    }

    @Test
    public void failedConnect_showsDisconnectedForTwoSecondsThenClosesAndOpensTheCameraList() throws Exception {
        // With the camera stopped, the connect attempt runs to 100 and ends on the disconnect
        // message.
        CameraHost.stopStandIn();
        MainActivity main = CameraHost.launch();
        AlertDialog sw = latest();
        record(() -> status(sw), () -> status(sw).startsWith("100"), 10000);
        assertEquals("100 " + str(string.msg_camera_disconnect), status(sw));
        assertFalse(CameraApi.isConnected());
        // 1.9 s and then 0.2 s of looper time place the moment the dialog closes between 1.9 s and
        // 2.1 s after the final stage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue("the message stays 2 s", sw.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(sw.isShowing());
        menuOpens(main);
        assertTrue(elv(main).isGroupExpanded(group(main, 0)));
        assertFalse(groupTypes(main).contains(5));
    }

    @Test
    public void sdCardRemovedOrFull_isReportedByToastOnConnect() throws Exception {
        newCamera("--card", "removed");
        MainActivity main = CameraHost.launchConnected();
        assertEquals(str(string.msg_no_sdcard), ShadowToast.getTextOfLatestToast());
        // With the card removed, group 1 is missing; the later full-card case keeps it.
        assertFalse("no card: no camera folder", groupTypes(main).contains(1));

        // A fresh camera with a capacity of 1, joined again in place of the removed-card one.
        newCamera("--capacity", "1");
        MainActivity full = CameraHost.launchConnected();
        assertEquals(str(string.msg_no_more_space), ShadowToast.getTextOfLatestToast());
        assertTrue(groupTypes(full).contains(1));
    }

    @Test
    public void isCameraConnected_needsTheLinkAndAnyNetworkOrTheCameraWifi() throws Exception {
        CameraHost.launchConnected();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The second argument adds a network check to the link check; here the phone is on the
        // camera's Wi-Fi, so both checks pass.
        assertTrue(CameraStatus.isCameraConnected(false, true));
        shadowOf(cm).setActiveNetworkInfo(info(false, ConnectivityManager.TYPE_MOBILE));
        // Active network is mobile and down, but the Wi-Fi entry is still connected, which the
        // test expects to count as the camera's Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(true, ConnectivityManager.TYPE_WIFI));
        assertTrue("still on the camera's Wi-Fi", CameraStatus.isCameraConnected(false, true));
        // Joining another SSID removes the last reason for the network check to pass.
        joinNetwork("SOMEWHERE_ELSE");
        assertFalse(CameraStatus.isCameraConnected(false, true));
        assertTrue("without the network check only the link counts", CameraStatus.isCameraConnected(false, false));
        shadowOf(cm).setActiveNetworkInfo(info(true, ConnectivityManager.TYPE_MOBILE));
        assertTrue("another network is up", CameraStatus.isCameraConnected(false, true));
        CameraHost.setWifiConnected(false);
        // The warn flag makes the failed check post the no-connect toast, which shows only after
        // the looper runs.
        assertFalse(CameraStatus.isConnectedOrWarn(true));
        CameraHost.idle(100);
        assertEquals(str(string.msg_camera_no_connect), ShadowToast.getTextOfLatestToast());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String wifiRow() {
        return str(string.title_wifi_settings) + "|null";
    }

    private static void back(Activity activity) {
        // Sends both down and up, since a back press reaches the activity only as the pair.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Short idle so toasts and the finish state are posted before the caller asserts.
        CameraHost.idle(50);
    }

    /** Renders frames (the drawer slides on draws) until the side menu is open. */
    private static void menuOpens(MainActivity main) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        CameraHost.waitFor(() -> {
            main.getWindow().getDecorView().draw(canvas);
            // Redraws on every poll, because the slide only moves forward when the view is drawn.
            return SideMenuFragment.isSideMenuOpen() ? true : null;
        }, 3000);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        // Clicks a button of whichever dialog is newest at call time, then idles so its handler
        // runs.
        latest().getButton(which).performClick();
        CameraHost.idle(200);
    }

    /** "progress status" of a switch dialog; null for another dialog. */
    private static String status(Dialog d) {
        // Only switch dialogs contain id.pb, so any other dialog or null gives null and callers
        // can tell the dialogs apart.
        ProgressBar bar = d == null ? null : d.findViewById(id.pb);
        // Example: a bar at 40 with the connecting message gives "40 " plus that message.
        return bar == null ? null : bar.getProgress() + " " + ((TextView) d.findViewById(id.txt_second)).getText();
    }

    /** Runs the main looper task by task (clock still) until done; returns each new probe value. */
    private static List<String> record(Supplier<String> probe, BooleanSupplier done, long ms) throws Exception {
        // The main looper is paused in these tests, so tasks run only when stepped here and the
        // clock does not move.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        List<String> seen = new ArrayList<>();
        for (long end = System.currentTimeMillis() + ms; ; ) {
            String value = probe.get();
            // Keeps a value only when it differs from the last kept one, so repeated polls of the
            // same stage count once.
            if (value != null && (seen.isEmpty() || !value.equals(seen.get(seen.size() - 1)))) {
                seen.add(value);
            }
            // The probe runs before the done check, so the value current when done turns true is
            // recorded too.
            if (done.getAsBoolean()) {
                return seen;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; seen " + seen);
            }
            if (looper.isIdle()) {
                // An idle looper means the next step depends on worker threads, so the loop yields
                // briefly instead of stepping.
                Thread.sleep(2); // the workers' turn
            } else {
                looper.runOneTask();
            }
        }
    }

    private static AlertDialog waitForSwitching(String ssid) {
        // Stage 10 with the switching message is the first stage of a switch to another network.
        String stage = "10 " + str(string.msg_wifi_switching);
        AlertDialog d = CameraHost.waitFor(() -> stage.equals(status(latest())) ? latest() : null, 5000);
        // The first text line of the switch dialog names the network being switched to.
        assertEquals(ssid, ((TextView) d.findViewById(id.txt_first)).getText().toString());
        assertEquals(str(string.title_camera_switch), shadowOf(d).getTitle().toString());
        return d;
    }

    private static NetworkInfo info(boolean connected, int type) {
        // A CONNECTED or DISCONNECTED state with the matching detailed state; the subtype 0 and
        // the true availability flag are the same for every call.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        if (type == ConnectivityManager.TYPE_WIFI) {
            ReflectionHelpers.setField(info, "mTypeName", "WIFI"); // as the system names it
        }
        return info;
    }

    /** The system's connectivity broadcast for the phone's Wi-Fi. */
    private void wifiBroadcast(boolean connected, boolean idle) {
        // Sent to the application context, so every registered connectivity receiver sees it as a
        // system Wi-Fi change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info(connected, ConnectivityManager.TYPE_WIFI)));
        if (idle) {
            // Callers that pass false step the looper themselves, as the stage recording needs
            // every task to run in order.
            CameraHost.idle(100);
        }
    }

    /** The phone is on this network with the stand-in as DHCP gateway (the shadow's reconnect drops it). */
    private void joinNetwork(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The app reads the SSID from this connection info.
        shadowOf(wifi).setConnectionInfo(info);
        byte[] gw = InetAddress.getByName(CameraHost.ADDRESS).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (gw[0] & 0xff) | (gw[1] & 0xff) << 8 | (gw[2] & 0xff) << 16 | (gw[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // The last BSSID digit is the result's index, so each scanned network gets a different
            // BSSID.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:5" + results.size(), "[WPA2]", -50, 2437));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** Saves this network on the phone; returns its id. */
    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    private void waitEnabled(int netId) {
        // getLastEnabledNetwork pairs a network id with its flag; only the id is compared.
        CameraHost.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null
                && shadowOf(wifi).getLastEnabledNetwork().first == netId ? true : null, 5000);
    }

    private static ExpandableListView elv(MainActivity main) {
        return main.findViewById(id.elv);
    }

    private static List<Integer> groupTypes(MainActivity main) {
        ExpandableListAdapter adapter = elv(main).getExpandableListAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Every group of the side menu adapter is a MenuItem, and its type is what the tests
            // compare.
            types.add(((SideMenuFragment.MenuItem) adapter.getGroup(i)).type);
        }
        return types;
    }

    private static int group(MainActivity main, int type) {
        // Returns -1 when no group has this type.
        return groupTypes(main).indexOf(type);
    }

    /** The camera list's rows as "title|subtitle". */
    private static List<String> rows(MainActivity main) {
        ExpandableListAdapter adapter = elv(main).getExpandableListAdapter();
        // Group 0 is the camera list; its children are the rows the tests compare.
        int g = group(main, 0);
        List<String> rows = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            SideMenuFragment.MenuItem item = (SideMenuFragment.MenuItem) adapter.getChild(g, c);
            // A row with no subtitle shows up as "|null", as with the Wi-Fi settings row.
            rows.add(item.title + "|" + item.subtitle);
        }
        return rows;
    }

    private static void click(ExpandableListView list, long packed) {
        // The packed position is turned into a flat list position so a click on a group or on a
        // child takes the same path.
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        CameraHost.idle(200);
    }

    private static void clickGroup(MainActivity main, int type) {
        click(elv(main), ExpandableListView.getPackedPositionForGroup(group(main, type)));
    }

    /** Opens the side menu and the camera list, and taps the row with this title. */
    private static void clickRow(MainActivity main, String title) {
        // Expanding group 0 before the menu opens ensures the camera list rows are present when
        // they are read.
        SideMenuFragment.expandMenuGroup(0);
        menuOpens(main);
        List<String> rows = rows(main);
        int c = 0;
        // Matching the title plus "|" keeps one title from matching a longer title that starts
        // with it; a missing title makes rows.get throw IndexOutOfBoundsException.
        while (!rows.get(c).startsWith(title + "|")) {
            c++;
        }
        click(elv(main), ExpandableListView.getPackedPositionForChild(group(main, 0), c));
    }
}
