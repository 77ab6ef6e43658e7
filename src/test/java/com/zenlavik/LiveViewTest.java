/*
 * Drives the app's live view under Robolectric against a camera host. Each test calls start, which
 * brings up the host with its options, joins its Wi-Fi, launches the connected activity and waits
 * until the preview plays. The test then clicks views, or writes AppState's static fields
 * directly, and polls until the UI, AppState, the toasts and the card folder under
 * CameraHost.sdFolder agree. All of that state is shared, so a test resets ShadowToast before any
 * check of a toast it alone should have caused, and tearDown stops the host after every test.
 */
package com.zenlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.video.FNVideoView;
import com.zenlavik.widget.FNActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Supplier;

/** Live view (LiveFragment), from the app's start, and the camera checks they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * Set only by start, so every view, fragment or string lookup needs start to have run first;
     * until then it is null.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test's start begins with no host
        // left over.
        CameraHost.stopStandIn();
    }

    /** Stand-in with these options, the phone on its Wi-Fi, the app started and its preview playing. */
    private void start(String... options) throws Exception {
        // The order matters: the host must be up before the phone joins its Wi-Fi, and both must
        // be done before the activity launches connected; settle then waits out the first
        // connection.
        CameraHost.startStandIn(options);
        CameraHost.joinCameraWifi();
        main = CameraHost.launchConnected();
        settle();
    }

    /** The preview plays and the busy overlay is gone. */
    private void settle() {
        // Both conditions must hold at once, because the overlay can still cover a preview that
        // has started. The 15 seconds exceed the 10 used elsewhere because the first connection is
        // slower.
        waitFor(() -> video().isPlaying() && view(AppResources.id.ll_busy).getVisibility() != View.VISIBLE, 15000);
    }

    private static void waitFor(Supplier<Boolean> condition, long ms) {
        // CameraHost.waitFor is handed a result supplier, not a boolean, so false is mapped to
        // null and only true counts as a result.
        CameraHost.waitFor(() -> condition.get() ? true : null, ms);
    }

    /**
     * The cast to T is unchecked, so a wrong type at the call site fails only where the view is
     * used; an unknown id gives null.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private FNVideoView video() {
        return view(AppResources.id.fnvv);
    }

    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Whether the image shows this drawable (the same resource gives the same constant state). */
    private boolean shows(int id, int drawable) {
        ImageView image = view(id);
        // An invisible image counts as not showing, even if it holds the drawable. Comparing
        // constant states matches two drawables loaded from the same resource without needing the
        // same instance.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                && image.getDrawable().getConstantState() == main.getDrawable(drawable).getConstantState();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared on a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private boolean played(int raw) throws Exception {
        // Reads the live fragment's private soundPool, looked up by its tag, and asks
        // Robolectric's shadow whether that raw resource was ever played on it.
        return shadowOf((SoundPool) field(fragment("LiveFragment"), "soundPool")).wasResourcePlayed(raw);
    }

    private void toast(String expected) {
        // Only the latest toast is compared, so an older toast with the same text can match; tests
        // reset ShadowToast first to keep it out.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static File[] cardFiles(String suffix) {
        // The name is lowercased before the suffix check, so ".JPG" also counts. An empty suffix
        // matches every entry, and a missing folder gives an empty array, so counts start at 0.
        File[] files = new File(CameraHost.sdFolder, "DCIM/100MEDIA").listFiles((d, n) -> n.toLowerCase().endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    private static String hms(int seconds) {
        // For example, 3725 seconds gives 3725/3600 = 1, 3725%3600 = 125, 125/60 = 2 and 3725%60 =
        // 5, so "01:02:05".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so this also
        // asserts that the view is wired.
        assertTrue(view(id).performClick());
    }

    @Test
    public void previewPlaysCameraStreamWithStatusIcons() throws Exception {
        start();
        MediaPlayer player = (MediaPlayer) field(video(), "player");
        // The player must be reading the camera's live MP4 URL built from CameraHost.ADDRESS.
        assertEquals(DataSource.toDataSource("http://" + CameraHost.ADDRESS + "/live/stream.mp4"),
                shadowOf(player).getDataSource());
        assertTrue(shows(AppResources.id.img_battery, AppResources.drawable.battery_full));
        assertTrue(shows(AppResources.id.img_wifi, AppResources.drawable.wifi_signal3));
        assertEquals(View.VISIBLE, view(AppResources.id.img_sdcard).getVisibility());
        assertEquals("1920×1080", text(AppResources.id.txt_resolution));
        // The free video space is shown as seconds formatted by hms; the next line makes sure it
        // is not a trivial zero.
        assertEquals(hms(Integer.parseInt(AppState.videoFree)), text(AppResources.id.txt_resolution_msg));
        assertTrue(Integer.parseInt(AppState.videoFree) > 0);
    }

    @Test
    public void recordStartStopWithTimerSoundsAndNewVideo() throws Exception {
        start();
        int before = cardFiles(".mp4").length;
        click(AppResources.id.img_play);
        // Zero-padded fixed-width times compare as strings in time order, so this waits until the
        // timer reaches at least two seconds.
        waitFor(() -> "record".equals(AppState.cameraState) && text(AppResources.id.txt_recording).compareTo("00:00:02") >= 0, 10000);
        assertEquals(View.VISIBLE, view(AppResources.id.ll_recording).getVisibility());
        assertTrue(shows(AppResources.id.img_play, AppResources.drawable.record_stop));
        assertTrue(played(AppResources.raw.rec_start));
        // The first round starts by clicking and stops through the static call; the second round
        // reverses this, so both paths are covered.
        LiveFragment.stopRecording();
        waitFor(() -> "idle".equals(AppState.cameraState) && view(AppResources.id.ll_recording).getVisibility() != View.VISIBLE, 10000);
        assertTrue(played(AppResources.raw.rec_stop));
        assertEquals(before + 1, cardFiles(".mp4").length);
        assertTrue(shows(AppResources.id.img_play, AppResources.drawable.record_start));

        LiveFragment.startRecording();
        waitFor(() -> "record".equals(AppState.cameraState) && view(AppResources.id.ll_recording).getVisibility() == View.VISIBLE, 10000);
        // Gives the second recording some length before the click stops it.
        CameraHost.idle(1500);
        click(AppResources.id.img_play);
        waitFor(() -> "idle".equals(AppState.cameraState) && cardFiles(".mp4").length == before + 2, 10000);
        // Camera files keep a path relative to the card folder, so it is resolved against
        // CameraHost.sdFolder.
        assertTrue(AppState.lastFile.path.toLowerCase().endsWith(".mp4") && new File(CameraHost.sdFolder, AppState.lastFile.path).isFile());
        // After a recording stops, the preview must resume on its own.
        waitFor(() -> video().isPlaying(), 10000);
    }

    @Test
    public void photoCaptureShowsNewFileThumbnail() throws Exception {
        // Ambarella: the app keeps photo mode itself and the camera captures whatever its mode.
        start("--chipset", "ambarella");
        click(AppResources.id.ll_photo);
        waitFor(() -> "photo".equals(AppState.mode) && video().isPlaying(), 10000);
        int before = cardFiles(".jpg").length;
        // Before any capture there is no thumbnail, so the view is invisible rather than gone.
        assertEquals(View.INVISIBLE, view(AppResources.id.img_thumb).getVisibility());
        click(AppResources.id.img_play);
        waitFor(() -> AppState.lastFile != null && view(AppResources.id.img_thumb).getVisibility() == View.VISIBLE, 10000);
        assertTrue(played(AppResources.raw.shutter));
        assertEquals(before + 1, cardFiles(".jpg").length);
        assertTrue(new File(CameraHost.sdFolder, AppState.lastFile.path).isFile());
        assertTrue(AppState.lastFile.getThumbFile().isFile());
    }

    @Test
    public void switchVideoAndPhotoMode() throws Exception {
        start("--chipset", "ambarella");
        assertTrue(shows(AppResources.id.img_video, AppResources.drawable.record_pressed));
        click(AppResources.id.ll_photo);
        waitFor(() -> "photo".equals(AppState.mode) && shows(AppResources.id.img_play, AppResources.drawable.capture_start), 10000);
        assertTrue(shows(AppResources.id.img_photo, AppResources.drawable.capture_pressed));
        assertEquals("4032×3024", text(AppResources.id.txt_resolution));
        // Photo space is shown as the raw AppState string, unlike video space, which is formatted
        // by hms.
        assertEquals(AppState.photoFree, text(AppResources.id.txt_resolution_msg));
        waitFor(() -> video().isPlaying(), 10000);
        click(AppResources.id.ll_video);
        waitFor(() -> "video".equals(AppState.mode) && shows(AppResources.id.img_play, AppResources.drawable.record_start), 10000);
        assertTrue(shows(AppResources.id.img_video, AppResources.drawable.record_pressed));
        assertEquals("1920×1080", text(AppResources.id.txt_resolution));
        // Counted only after switching back to video mode, so the expected two new files come only
        // from the recording below.
        int clips = cardFiles(".mp4").length;
        waitFor(() -> video().isPlaying(), 10000);
        LiveFragment.startRecording();
        waitFor(() -> "record".equals(AppState.cameraState), 10000);
        assertEquals("video", AppState.mode);
        LiveFragment.stopRecording();
        // the clip and the companion stream an Ambarella camera records beside it
        waitFor(() -> cardFiles(".mp4").length == clips + 2, 10000);
    }

    @Test
    public void micToggleAndPipStyleCycle() throws Exception {
        start();
        assertTrue(shows(AppResources.id.img_mic, AppResources.drawable.mic_on));
        click(AppResources.id.img_mic);
        waitFor(() -> "off".equals(AppState.videoAudio) && shows(AppResources.id.img_mic, AppResources.drawable.mic_off), 10000);
        toast(main.getString(AppResources.string.msg_setting_success));
        ShadowToast.reset();
        assertEquals("1t1f", AppState.pipStyle);
        click(AppResources.id.img_streaming_change);
        waitFor(() -> "1t1b2s".equals(AppState.pipStyle), 10000);
        toast(main.getString(AppResources.string.msg_setting_success));
    }

    @Test
    public void snapshotIntoPhoneFolderWithThumbnail() throws Exception {
        start();
        // a 4:3 stream fits the view's surface smaller than the view; the snapshot is the surface's frame
        MediaPlayer player = (MediaPlayer) field(video(), "player");
        ((MediaPlayer.OnVideoSizeChangedListener) field(video(), "sizeListener")).onVideoSizeChanged(player, 640, 480);
        // The surface is the video view's first child; a height that is set and differs from the
        // view's shows the 4:3 size took effect.
        View surface = video().getChildAt(0);
        waitFor(() -> surface.getHeight() > 0 && surface.getHeight() != video().getHeight(), 5000);
        // The phone storage folder must not exist yet, so the snapshot itself has to create it.
        assertFalse(new File(MyApplication.getStoragePath()).exists());
        ShadowToast.reset();
        click(AppResources.id.img_snapshot);
        // the main thread stays still until the worker has queued both its control update and its toast
        for (long end = System.currentTimeMillis() + 10000; AppState.lastFile == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The loop ends as soon as lastFile is set, which can be before the worker has queued
        // everything; the extra sleep covers that gap before waitFor runs the queue.
        Thread.sleep(200);
        waitFor(() -> AppState.lastFile != null && view(AppResources.id.img_thumb).getVisibility() == View.VISIBLE, 10000);
        toast(main.getString(AppResources.string.msg_capture_success));
        File shot = new File(AppState.lastFile.path);
        // Snapshots go to a "snapshot" folder under the phone storage path, and lastFile.path is
        // already a full path here.
        assertEquals(new File(MyApplication.getStoragePath(), "snapshot"), shot.getParentFile());
        assertTrue(shot.getName().endsWith(".jpg") && shot.length() > 0);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(shot.getPath(), bounds);
        // Only the bounds are decoded; the image must match the surface's size, not the larger
        // view's.
        assertEquals(surface.getWidth() + "x" + surface.getHeight(), bounds.outWidth + "x" + bounds.outHeight);
        assertNotNull(new android.media.ExifInterface(shot.getPath()).getAttribute(android.media.ExifInterface.TAG_DATETIME));
        assertTrue(AppState.lastFile.getThumbFile().isFile());
    }

    @Test
    public void thumbnailOpensItsFolderInPreview() throws Exception {
        start();
        click(AppResources.id.ll_photo);
        waitFor(() -> "photo".equals(AppState.mode) && video().isPlaying(), 10000);
        click(AppResources.id.img_play);
        waitFor(() -> AppState.lastFile != null && view(AppResources.id.img_thumb).getVisibility() == View.VISIBLE, 10000);
        String name = AppState.lastFile.name;
        // The thumbnail is clicked only once the preview plays again and the busy overlay is gone.
        settle();
        click(AppResources.id.img_thumb);
        waitFor(() -> fragment("PreviewFragment") != null && fragment("PreviewFragment").isVisible(), 10000);
        assertTrue(PreviewFragment.isDownloadModeActive());
        // the folder listed is the camera folder of the file: every file of it, the preview's list shows them
        assertEquals(cardFiles("").length, FileManager.getInstance().getCurrentFiles().size());
        assertEquals(cardFiles("").length, ((ListView) view(AppResources.id.lv)).getAdapter().getCount());
        // The action bar must show the captured file's name as the exact text of some TextView in
        // it.
        assertTrue(hasText(FNActionBar.getInstance(), name));
    }

    @Test
    public void recordingChecksBlockCaptureWithOneToast() throws Exception {
        start();
        String stopRecording = main.getString(AppResources.string.msg_stop_recording);
        String stopLapse = main.getString(AppResources.string.msg_stop_photo_timelapsing);
        // state, video timelapse, slow motion -> recording only / live / audio / timelapsing, toast
        String[][] cases = {
                {"record", "off", "off", "1000", stopRecording},
                {"record", "2 sec", "off", "0100", stopRecording},
                {"record", "off", "1280x720 120P", "0010", stopRecording},
                {"record", "2 sec", "1280x720 120P", "0110", stopRecording},
                {"record", null, null, "1000", stopRecording},
                {"capture", "off", "off", "0001", stopLapse},
                {"idle", "2 sec", "1280x720 120P", "0000", null}};
        // Each row writes three AppState fields and then reads four checks as a flag string. For
        // example, {"record", "2 sec", "off"} gives "0100": recording with video timelapse is not
        // recording-only. The null row shows that null values count as "off".
        for (String[] c : cases) {
            AppState.cameraState = c[0];
            AppState.timelapse = c[1];
            AppState.videoSlowmotion = c[2];
            String flags = bit(CameraStatus.isRecordingOnly(false)) + bit(CameraStatus.isRecordingTimelapse(false))
                    + bit(CameraStatus.isRecordingSlowmotion(false)) + bit(CameraStatus.isTimelapsing(false));
            // The joined row is the failure message, so a failing case names itself.
            assertEquals(String.join(",", c), c[3], flags);
            ShadowToast.reset();
            // isReadyToCapture(true) is false exactly when a toast is expected, and it shows one
            // toast then; nothing is shown when it is true.
            assertEquals(c[4] == null, CameraStatus.isReadyToCapture(true));
            assertEquals(c[4] == null ? 0 : 1, ShadowToast.shownToastCount());
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void highFpsBurstAndBusyChecks() throws Exception {
        start();
        AppState.cameraState = "record";
        AppState.timelapse = "off";
        AppState.videoSlowmotion = "off";
        // no stream while an Ambarella camera records at 120 fps or more; an unreadable rate counts as recording
        String[][] rates = {{"ambarella", "1280x720 120P", "1"},
                {"ambarella", "1920x1080 60P", "0"}, {"ambarella", "1280x720", "0"}, {"ambarella", "1280x720 fastP", "1"},
                {"novatek", "1280x720 120P", "0"}};
        for (String[] r : rates) {
            AppState.chipset = r[0];
            AppState.videoResolution = r[1];
            // The chipset and resolution form the failure message; the camera state stays "record"
            // for every row.
            assertEquals(r[0] + " " + r[1], r[2], bit(CameraStatus.isHighFpsRecording()));
        }
        AppState.chipset = "ambarella";
        AppState.videoResolution = "1280x720 120P";
        // The same high-rate setting counts as nothing once the camera is idle.
        AppState.cameraState = "idle";
        assertFalse(CameraStatus.isHighFpsRecording());
        AppState.chipset = "novatek";

        // burst: continuous or burst1 capture, unless photo timelapse is on
        String[][] modes = {{"continue", "off", "1"}, {"burst1", "off", "1"},
                {"normal", "off", "0"}, {null, "off", "0"}, {"continue", "5 sec", "0"}, {"burst1", null, "1"}};
        for (String[] m : modes) {
            AppState.captureMode = m[0];
            AppState.photoTimelapse = m[1];
            // A null capture mode counts as no burst, while a null photo timelapse with burst1
            // still counts as burst, as if it were "off".
            assertEquals(m[0] + " " + m[1], m[2], bit(CameraStatus.isBurstMode()));
        }

        // the busy overlay counts only when the busy check is asked for; a stopped stream is not ready
        LiveFragment.stopLiveStream();
        assertTrue(LiveFragment.isBusyVisible());
        // With the stream stopped and no busy check asked for, the camera is still not idle until
        // setReady(true) marks it ready.
        assertFalse(CameraStatus.isCameraIdle(false, false));
        CameraStatus.setReady(true);
        assertTrue(CameraStatus.isCameraIdle(false, false));
        ShadowToast.reset();
        click(AppResources.id.img_snapshot);
        // The toast is read right after the click without waiting, so the busy refusal happens
        // during the click itself.
        assertEquals(main.getString(AppResources.string.msg_camera_busy), ShadowToast.getTextOfLatestToast());
        // After the refused snapshot, the ready check reports false even though setReady(true) was
        // called before.
        assertFalse(CameraStatus.isCameraReady(false));
    }

    @Test
    public void noSpaceRecordAndCaptureShowNoSpaceMessage() throws Exception {
        // The capacity option starts the host with almost no card space, so both record and
        // capture are refused.
        start("--capacity", "1");
        String full = main.getString(AppResources.string.msg_no_more_space);
        // Every card entry is counted, so the last line shows that neither refused attempt added
        // any file.
        int files = cardFiles("").length;
        ShadowToast.reset();
        click(AppResources.id.img_play);
        toast(full);
        settle();
        assertEquals("idle", AppState.cameraState);
        // A refused recording leaves the camera idle and never plays the start sound.
        assertFalse(played(AppResources.raw.rec_start));
        click(AppResources.id.ll_photo);
        waitFor(() -> "photo".equals(AppState.mode), 10000);
        settle();
        ShadowToast.reset();
        click(AppResources.id.img_play);
        toast(full);
        assertFalse(played(AppResources.raw.shutter));
        // No capture happened, so no last file was ever recorded.
        assertNull(AppState.lastFile);
        assertEquals(files, cardFiles("").length);
    }

    /**
     * Lets several checks be compared at once as one string of 0s and 1s.
     */
    private static String bit(boolean value) {
        return value ? "1" : "0";
    }

    private static boolean hasText(View view, String text) {
        // The whole text must match exactly; the search goes depth first through the children and
        // stops at the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
