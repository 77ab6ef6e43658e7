/*
 * Static helpers that the tests share. They start and stop the camera process from stubs/camera
 * and stub the phone's Wi-Fi, DHCP, connectivity, storage and media player through Robolectric
 * shadows so the app sees that camera. They also launch the activities and drive the paused main
 * looper in step with real time. joinCameraWifi must follow startStandIn and come before launch.
 * Each joinCameraWifi also clears the app's singletons through newProcess. waitFor is the polling
 * loop behind every wait here and in the tests.
 */
package com.zenlavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zenlavik.camerastatus.CameraStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The host's part of the app's start and of the tests (not a test): the camera stand-in of
 * stubs/camera run on this machine, the phone's Wi-Fi joined to the camera's network through
 * Robolectric's shadows (DHCP gateway = this machine), every stream the player is handed registered
 * with Robolectric's MediaPlayer, and the launch from StartActivity to MainActivity.
 */
public final class CameraHost {
    /**
     * Network name both given to the camera process and set as the phone's connected SSID, so the
     * two agree.
     */
    public static final String SSID = "CAMERA_1234";
    /** The camera's address on this machine: a loopback address, 127.0.0.1 unless -Dcamera.address says another. */
    public static final String ADDRESS = System.getProperty("camera.address", "127.0.0.1");
    /** The stand-in's card folder: a temporary one that it fills with sample files and deletes when it stops. */
    public static File sdFolder;
    /**
     * The running camera process, or null; each startStandIn replaces it.
     */
    private static Process standIn;
    /**
     * Prefix of the output line that names the card folder; the rest of the line is the path.
     */
    private static final String CARD = "camera stand-in card: ";

    private CameraHost() {
    }

    /** Starts a new stand-in on port 80 with a new card; options go on its command line. */
    public static synchronized void startStandIn(String... options) throws Exception {
        // Only one camera process runs at a time: any earlier one is stopped and awaited first.
        stopStandIn();
        // Launches the camera's single-file Java source with the same JVM that runs the tests.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/camera/CameraStandIn.java",
                "--port", "80", "--address", ADDRESS, "--ssid", SSID));
        command.addAll(Arrays.asList(options));
        // stderr is merged into stdout so one reader sees both and neither pipe fills unread.
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String line;
        // Blocks until a line contains "listening", printing earlier lines and picking up the card
        // path. A null line means the process ended first.
        while ((line = output.readLine()) != null && !line.contains("listening")) {
            if (line.startsWith(CARD)) {
                sdFolder = new File(line.substring(CARD.length()));
            }
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("the camera stand-in did not start");
        }
        // Drains the rest of the output on a thread. Unread, the pipe could fill and stall the
        // process; as a daemon the thread does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // the stand-in's log is not needed
                }
            } catch (Exception e) {
                // stand-in stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        // Stops the process when the JVM exits. Each start adds a hook, but stopStandIn does
        // nothing once standIn is null.
        Runtime.getRuntime().addShutdownHook(new Thread(CameraHost::stopStandIn));
    }

    public static synchronized void stopStandIn() {
        if (standIn != null) {
            // destroy, then waitFor, so the process has ended before startStandIn launches the
            // next.
            standIn.destroy();
            try {
                standIn.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; standIn is still cleared below.
                Thread.currentThread().interrupt();
            }
            standIn = null;
        }
    }

    /**
     * Each test gets a new application and so new system services: the app's process-wide
     * singletons that hold the old ones are dropped, as a new process would start without them.
     */
    public static void newProcess() throws Exception {
        // Fields are looked up by name at run time, so a renamed field fails here with
        // NoSuchFieldException and not at compile time.
        for (Class<?> type : new Class<?>[] {com.zenlavik.util.NetworkHelper.class,
                com.zenlavik.mediainfo.FileManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field toast = com.zenlavik.widget.ToastHelper.class.getDeclaredField("sToast");
        toast.setAccessible(true);
        toast.set(null, null);
        java.lang.reflect.Field downloads = com.zenlavik.widget.DownloadListDialog.class.getDeclaredField("sInstance");
        downloads.setAccessible(true);
        downloads.set(null, null);
        // The connected flag is reset as well, so each test starts unlinked.
        com.zenlavik.camerastatus.CameraApi.setConnected(false);
    }

    /**
     * Joins the phone to the camera's network: Wi-Fi on and connected to SSID, the DHCP gateway at
     * this machine's loopback address where the stand-in listens, 4 GB free on the phone, and every
     * stream URL playable by the host's player.
     */
    public static void joinCameraWifi() throws Exception {
        // Clears the singletons before any service is stubbed.
        newProcess();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] gateway = java.net.InetAddress.getByName(ADDRESS).getAddress();
        // DhcpInfo holds the address as a little-endian int
        dhcp.gateway = (gateway[0] & 0xff) | (gateway[1] & 0xff) << 8 | (gateway[2] & 0xff) << 16 | (gateway[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        setWifiConnected(true);
        // 2,097,152 blocks with 1,048,576 free and available; at 4096 bytes a block that is the 4
        // GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        // Any data source is reported as 60,000 ms long with no prepare delay, so the player can
        // prepare every stream URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    public static void setWifiConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sets both the Wi-Fi entry and the active network, so lookups by type and of the active
        // network agree.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** Starts the app as the launcher does: the splash, then the MainActivity that it starts. */
    public static MainActivity launch() {
        // setup runs create, start and resume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        screenshot(start, "1-splash");
        // Waits up to 5 seconds for the splash to start its next activity, then builds
        // MainActivity from that same intent.
        Intent next = waitFor(() -> shadowOf(start).getNextStartedActivity(), 5000);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Launches the app and waits until the switch dialog has linked the camera. */
    public static MainActivity launchConnected() {
        MainActivity main = launch();
        // Done only when the camera is linked and no dialog is left showing.
        waitFor(() -> CameraStatus.isConnectedOrWarn(false) && !AnyDialog.showing() ? true : null, 15000);
        return main;
    }

    /**
     * Runs the main looper, with its clock moving as real time does, until the value is not null.
     */
    public static <T> T waitFor(Supplier<T> value, long timeoutMs) {
        // end is fixed up front, while last tracks the previous pass so the looper moves by
        // exactly the real time that has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The main looper is paused, so posted and delayed messages run only as this advances
            // its clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The value is read before the deadline check, so it is read at least once even with a
            // timeout of 0.
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                // Timing out throws, so callers always get a non-null value back.
                throw new AssertionError("timed out waiting");
            }
            try {
                // 20 ms of real time between polls; the next pass advances the looper by that
                // much.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this long of real (and looper) time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The extra 5 seconds keep waitFor's own deadline from firing before end is reached.
        waitFor(() -> System.currentTimeMillis() >= end ? true : null, ms + 5000);
    }

    public static File screenshot(Activity activity, String name) {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    public static File screenshot(Dialog dialog, String name) {
        return screenshot(dialog.getWindow().getDecorView(), name);
    }

    /** Draws the view into a PNG under target/screens. */
    public static File screenshot(View view, String name) {
        // Runs pending main-looper work first, so the view is laid out and drawn as it stands now.
        shadowOf(Looper.getMainLooper()).idle();
        File out = new File("target/screens/" + name + ".png");
        // The folder is made even when no file is written below.
        out.getParentFile().mkdirs();
        // A view with no size cannot back a bitmap, so null means no file was written.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** The dialog shown last, while it shows. */
    public static final class AnyDialog {
        private AnyDialog() {
        }

        public static boolean showing() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // False when no dialog has been shown yet or the last one has been dismissed; an
            // earlier dialog that is still up is not seen.
            return dialog != null && dialog.isShowing();
        }
    }
}
