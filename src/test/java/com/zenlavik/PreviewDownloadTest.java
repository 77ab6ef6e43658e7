package com.zenlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.video.FNVideoView;
import com.zenlavik.widget.DownloadListDialog;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.FNImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Preview of camera and phone files and the download list, then the rules they rest on:
 * the download list's rows, size texts, counts and buttons, and CameraStatus.checkNotDownloading.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewDownloadTest {
    /**
     * Set by start; every view lookup and the started-activity check go through this activity.
     */
    private MainActivity main;
    /**
     * Filled by the media info provider installed in start, one entry per data source the shadow
     * player asks about; never cleared within a test, so contains checks see every source opened
     * so far.
     */
    private final List<DataSource> played = new ArrayList<>();

    private void start(String... options) throws Exception {
        CameraHost.startStandIn(options);
        CameraHost.joinCameraWifi();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // MediaInfo(60000, 0) reports a 60000 ms duration and no preparation delay, so every
            // source prepares at once as a one-minute media.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        main = CameraHost.launchConnected();
    }

    @After
    public void tearDown() {
        CameraApi.stopDownload(null, true); // a big transfer left running would fill the disk
        CameraHost.stopStandIn();
    }

    @Test
    public void previewZoomsStreamsDownloadsAndDeletesCameraFilesThenPlaysAndSharesPhoneFile() throws Exception {
        start();
        // newest orders by the card's modification times, so photo and video are the most recent
        // sample JPG and MP4 of 100MEDIA, companions excluded.
        String photo = newest(".JPG", 0);
        String video = newest(".MP4", 0);
        openCameraFolder("100MEDIA/");
        click(row(container(), photo));

        // the pager shows the photo in the zoomable view over the list of the folder's files
        FNImageView photoView = waitFor(() -> {
            // The view counts only once it holds a drawable, because before the image loads its
            // size fields cannot be compared.
            FNImageView v = find(preview(), FNImageView.class::isInstance);
            return v != null && v.getDrawable() != null ? v : null;
        });
        assertNotNull(text(preview(), video));
        // Before the pinch the image fits within the view's width; after it the image is wider
        // than the view, which shows the gesture reached the zoom handling.
        assertTrue(photoView.imageWidth <= photoView.viewWidth);
        pinch(photoView);
        assertTrue(photoView.imageWidth > photoView.viewWidth);

        // a camera video streams from the camera over http (Novatek)
        click(row(preview(), video));
        FNVideoView player = play();
        assertTrue(played.contains(DataSource.toDataSource("http://" + CameraHost.ADDRESS + "/files/DCIM/100MEDIA/" + video)));

        // download one: the preview closes to the list, the download list shows, the file lands
        FNActionBar.getInstance().getRight2Image().performClick();
        // The copy lands under the bare file name in the storage path, with none of the card's
        // folders.
        File local = new File(MyApplication.getStoragePath(), video);
        // status returns null while the row is absent, so the lambda yields null until the row
        // reads Downloaded.
        waitFor(() -> "Downloaded".equals(status(video)) ? true : null);
        // Files.mismatch returns -1 only when both files have identical bytes, so the phone copy
        // equals the card file byte for byte.
        assertEquals(-1, Files.mismatch(local.toPath(), card(video).toPath()));
        assertFalse(player.isPlaying());
        // Dismisses the download list before the next tap on the folder list underneath.
        button(DialogInterface.BUTTON_POSITIVE).performClick();

        // the photo's full-size copy from its preview is moved to the phone, not fetched again
        click(row(container(), photo));
        // Called only to wait until the preview fragment is visible before its action bar is
        // tapped.
        preview();
        FNActionBar.getInstance().getRight2Image().performClick();
        waitFor(() -> "Downloaded".equals(status(photo)) ? true : null);
        assertEquals(-1, Files.mismatch(new File(MyApplication.getStoragePath(), photo).toPath(), card(photo).toPath()));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the file is on the phone, the folder row hides its download icon.
        assertEquals(View.INVISIBLE, row(container(), photo).findViewById(AppResources.id.img_download).getVisibility());

        // delete one, confirmed: gone from the camera and from the preview's list
        click(row(container(), photo));
        preview();
        // In the confirm dialog that opens, the negative button is the one that deletes: the wait
        // below succeeds only after pressing it.
        FNActionBar.getInstance().getRight1Image().performClick();
        assertNotNull(text(dialog().getWindow().getDecorView(), "Delete this file?"));
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !card(photo).exists() && text(preview(), photo) == null ? true : null);

        // the phone's copy plays from its file and is shared to other apps
        menu("Phone files");
        // The phone list shows the video downloaded earlier in this test.
        click(row(container(), video));
        play();
        // The phone copy plays from a file URI of the local file, not from the camera.
        assertTrue(played.contains(DataSource.toDataSource(Uri.fromFile(local).toString())));
        FNActionBar.getInstance().getRight2Image().performClick();
        // The share action starts a chooser whose EXTRA_INTENT carries the send intent with the
        // file's type and stream URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(local), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadListQueuesPausesResumesStopsAllCancelsAndClears() throws Exception {
        start();
        // BIG.MP4 is queued first, so it holds the transfer for the whole test while the photos
        // behind it wait.
        bigFile();
        String[] photos = {newest(".JPG", 0), newest(".JPG", 1)};
        openCameraFolder("100MEDIA/");
        // Each download icon opens a confirmation whose positive button queues the file.
        for (String name : new String[] {"BIG.MP4", photos[0], photos[1]}) {
            row(container(), name).findViewById(AppResources.id.img_download).performClick();
            button(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // the side menu's group counts the active downloads and opens the list
        assertEquals("Download list (3)", menuTitle(group("Download list")));
        menu("Download list");
        waitFor(() -> "Downloading".equals(status("BIG.MP4")) ? true : null);
        assertEquals("Waiting", status(photos[0]));
        assertNotNull(title("Download list (3)"));
        // The total is 4,000,000,000 bytes / 1048576 ≈ 3814.697, shown as 3814.6 MB, so the size
        // text cuts to one decimal rather than rounding. The done part and percentage change while
        // the transfer runs, hence the pattern.
        assertTrue(progress("BIG.MP4").matches("[0-9.]+ (KB|MB)/3814\\.6 MB \\(\\d+%\\)"));

        // pause a waiting row, then stop all: every active row pauses, its data kept
        rowButton(photos[0], AppResources.id.img_pause).performClick();
        assertEquals("Paused", status(photos[0]));
        assertNotNull(title("Download list (2)"));
        // The negative button, stop all, is on while any row is active.
        assertTrue(button(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Paused".equals(status("BIG.MP4")) && "Paused".equals(status(photos[1])) ? true : null);
        // After stop all no row is active, so the count is 0 and stop all turns off.
        assertNotNull(title("Download list (0)"));
        assertFalse(button(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // BIG.MP4's partial data stays in the files folder, named from its card path without
        // separators and ending in .tmp. Exactly one such file holding bytes shows that the pause
        // kept the data.
        File[] tmp = new File(MyApplication.getFilesPath()).listFiles((d, n) -> n.startsWith("DCIM100MEDIABIGMP4_") && n.endsWith(".tmp"));
        assertEquals(1, tmp.length);
        assertTrue(tmp[0].length() > 0);

        // resume: the photo lands in the storage folder
        rowButton(photos[0], AppResources.id.img_pause).performClick();
        waitFor(() -> "Downloaded".equals(status(photos[0])) ? true : null);
        assertEquals(-1, Files.mismatch(new File(MyApplication.getStoragePath(), photos[0]).toPath(), card(photos[0]).toPath()));
        // Only the resumed photo downloads; the other stays paused and absent from storage.
        assertFalse(new File(MyApplication.getStoragePath(), photos[1]).exists());

        // cancel drops the row and its partial data; clear drops the finished and paused rows
        rowButton("BIG.MP4", AppResources.id.img_cancel).performClick();
        // Cancel removes both the row and the .tmp file captured above.
        waitFor(() -> dlRow("BIG.MP4") == null && !tmp[0].exists() ? true : null);
        Dialog list = dialog();
        // Neutral clears finished and paused rows. With BIG.MP4 cancelled only one downloaded and
        // one paused photo remain, so the list empties and the dialog closes.
        button(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dismissal run before isShowing is read.
        CameraHost.idle(200);
        assertFalse(list.isShowing());
        assertEquals("Download list (0)", menuTitle(group("Download list")));
    }

    @Test
    public void downloadRowsShowSizesStatesCountsAndButtons() throws Exception {
        start();
        String[] names = {"E0.MP4", "H512.MP4", "K1.MP4", "K2.MP4", "M1.MP4", "M15.MP4", "GONE.MP4"};
        // Byte sizes matching names: 0, 512 B, 1 KiB, 2 KiB, 1 MiB, 1.5 MiB, and 100 B for the
        // file removed later.
        long[] sizes = {0, 512, 1024, 2048, 1048576, 1572864, 100};
        File folder = new File(CameraHost.sdFolder, "DCIM/102TEST");
        folder.mkdirs();
        for (int i = 0; i < names.length; i++) {
            // setLength gives each file that many bytes without writing data.
            try (RandomAccessFile f = new RandomAccessFile(new File(folder, names[i]), "rw")) {
                f.setLength(sizes[i]);
            }
        }
        openCameraFolder("102TEST/");
        // row waits until the listing shows the name, so the app has listed the file before it is
        // deleted.
        row(container(), "GONE.MP4");
        assertTrue(new File(folder, "GONE.MP4").delete()); // the camera loses it after listing
        // download all of them: select mode, select all, download, confirm
        FNActionBar.getInstance().getRight2Image().performClick();
        main.findViewById(AppResources.id.img2).performClick();
        main.findViewById(AppResources.id.img1).performClick();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Arrays.stream(names, 0, 6) covers every name but GONE.MP4: all six download, while the
        // missing file gets its own status.
        waitFor(() -> "File not on camera".equals(status("GONE.MP4"))
                && Arrays.stream(names, 0, 6).allMatch(n -> "Downloaded".equals(status(n))) ? true : null);

        // A zero total shows " ???" with no percentage. Totals up to 1 KB show three decimals: 512
        // B is 0.500, and 100 B is 100/1024 = 0.0977, shown as 0.098. 2048 B shows as a whole 2
        // KB. Exactly 1 MiB stays 1024 KB, while 1.5 MiB shows in MB. The missing file never
        // started, so 0 KB and 0%.
        String[] texts = {"0 KB/ ???", "0.500 KB/0.500 KB (100%)", "1.000 KB/1.000 KB (100%)", "2 KB/2 KB (100%)",
                "1024 KB/1024 KB (100%)", "1.5 MB/1.5 MB (100%)", "0 KB/0.098 KB (0%)"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], texts[i], progress(names[i]));
        }
        // An empty file counts as complete: its bar shows 100 though its text carries no
        // percentage.
        assertEquals(100, ((ProgressBar) dlRow("E0.MP4").findViewById(AppResources.id.pb)).getProgress());
        // finished rows offer no buttons; a missing file can only be cancelled
        assertEquals(View.INVISIBLE, rowButton("K2.MP4", AppResources.id.img_pause).getVisibility());
        assertEquals(View.INVISIBLE, rowButton("K2.MP4", AppResources.id.img_cancel).getVisibility());
        assertEquals(View.INVISIBLE, rowButton("GONE.MP4", AppResources.id.img_pause).getVisibility());
        assertEquals(View.VISIBLE, rowButton("GONE.MP4", AppResources.id.img_cancel).getVisibility());
        // Every row is finished or failed, so none is active: stop all is off while clear is on.
        assertNotNull(title("Download list (0)"));
        assertFalse(button(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        assertTrue(button(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        // a file already listed is not queued twice
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // Queuing GONE.MP4 again while its row is still listed only shows a toast.
        row(container(), "GONE.MP4").findViewById(AppResources.id.img_download).performClick();
        assertEquals("This file is already in the download list", ShadowToast.getTextOfLatestToast());
        // getCount counts the adapter's rows, so all seven remain and no duplicate was added.
        assertEquals(7, ((ListView) dialog().findViewById(AppResources.id.lv)).getCount());

        // cancel, then clear empties the list and closes it; an empty list opens with both buttons off
        rowButton("GONE.MP4", AppResources.id.img_cancel).performClick();
        // Cancel removes the failed row.
        waitFor(() -> dlRow("GONE.MP4") == null ? true : null);
        Dialog list = dialog();
        button(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dialog close after clear before it is checked.
        CameraHost.idle(200);
        assertFalse(list.isShowing());
        menu("Download list");
        assertEquals(0, ((ListView) dialog().findViewById(AppResources.id.lv)).getCount());
        assertFalse(button(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        assertFalse(button(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        // a file queued while the list shows gets its row there; clearing all empties it again
        row(container(), "K1.MP4").findViewById(AppResources.id.img_download).performClick();
        // waitFor returns the row once the shown list has it.
        waitFor(() -> dlRow("K1.MP4"));
        // clearAll is called directly, not through the dialog's buttons; the row vanishing shows
        // the shown list follows it.
        DownloadListDialog.clearAll();
        waitFor(() -> dlRow("K1.MP4") == null ? true : null);
    }

    @Test
    public void cachingStoppedDuringItsPauseMakesNoThumbnailUntilStartedAgain() throws Exception {
        // A 64×48 JPEG is written to phone storage before launch, so the phone list includes it.
        File photo = new File(MyApplication.getStoragePath(), "P.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        start();
        menu("Phone files");
        click(row(container(), "P.jpg"));
        preview();
        PreviewFragment fragment = (PreviewFragment) main.getSupportFragmentManager().findFragmentByTag("PreviewFragment");
        File thumb = new MediaFileInfo(photo).getThumbFile();
        // First waits for the fragment's own caching to make the thumbnail and clear its
        // cacheThread field, which is read by reflection.
        waitFor(() -> thumb.exists() && ReflectionHelpers.getField(fragment, "cacheThread") == null ? true : null);
        // Idles a second so nothing of that run is left over when the thumbnail is removed.
        CameraHost.idle(1000);
        assertTrue(thumb.delete());
        // Stop follows start at once, landing in the caching run's pause; 1.5 s later no thumbnail
        // may exist.
        fragment.startCaching();
        fragment.stopCaching();
        CameraHost.idle(1500);
        assertFalse(thumb.exists());
        // A fresh start makes the thumbnail again, so the stop left caching restartable.
        fragment.startCaching();
        waitFor(() -> thumb.exists() ? true : null);
    }

    @Test
    public void whileDownloadingFilesWaitWithToastAndListThenTheVideoStreamsItsCompanion() throws Exception {
        // With this chipset option the side menu's camera folder also waits for downloads, and
        // videos stream a companion over rtsp.
        start("--chipset", "ambarella");
        bigFile();
        String video = newest(".MP4", 0);
        openCameraFolder("100MEDIA/");
        row(container(), "BIG.MP4").findViewById(AppResources.id.img_download).performClick();
        button(DialogInterface.BUTTON_POSITIVE).performClick();

        // a file does not open: the toast asks to wait and the download list shows
        click(row(container(), video));
        // While a download runs, a file tap shows the toast and the download list instead of
        // opening the preview.
        assertEquals("Wait until the download has finished", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertNotNull(title("Download list (1)"));
        assertFalse(PreviewFragment.isPreviewShowing());
        button(DialogInterface.BUTTON_POSITIVE).performClick();

        // nor does the camera folder from the side menu (Ambarella)
        ShadowToast.reset();
        menu("Camera files");
        CameraHost.idle(200);
        assertEquals("Wait until the download has finished", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // with the download cancelled the video opens and streams its small companion over rtsp
        rowButton("BIG.MP4", AppResources.id.img_cancel).performClick();
        CameraHost.idle(200);
        // With its only download cancelled the list dialog closes by itself.
        assertFalse(dialog().isShowing());
        click(row(container(), video));
        play();
        // The companion has _S before the extension; newest excludes such names, so video is the
        // main file.
        String companion = video.replace(".MP4", "_S.MP4");
        assertTrue(played.contains(DataSource.toDataSource("rtsp://" + CameraHost.ADDRESS + "/files/DCIM/100MEDIA/" + companion)));
    }

    // ---- helpers ----

    private static <T> T waitFor(java.util.function.Supplier<T> value) {
        // Hands the supplier to CameraHost.waitFor with a 15000 ms limit; every supplier here
        // returns null for not yet.
        return CameraHost.waitFor(value, 15000);
    }

    private File card(String name) {
        return new File(CameraHost.sdFolder, "DCIM/100MEDIA/" + name);
    }

    /** The index-th newest sample file of the card's 100MEDIA with this extension (no companions). */
    private String newest(String ext, int index) {
        // Skips companions ending in _S plus the extension, and BIG files from bigFile, so index
        // counts only sample files.
        File[] files = new File(CameraHost.sdFolder, "DCIM/100MEDIA").listFiles(
                (d, n) -> n.endsWith(ext) && !n.endsWith("_S" + ext) && !n.startsWith("BIG"));
        // Newest first by modification time: index 0 is the newest and 1 the next.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files[index].getName();
    }

    /** A 4 GB sparse video on the card, so its download is still running while the test acts. */
    private void bigFile() throws Exception {
        File big = card("BIG.MP4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(4_000_000_000L);
        }
        // The 4 GB file is removed when the JVM exits.
        big.deleteOnExit();
    }

    private void openCameraFolder(String folder) {
        // The folder row's text carries a trailing slash, as in "100MEDIA/".
        menu("Camera files");
        click(row(container(), folder));
    }

    /** The side menu's group whose title starts so. */
    private int group(String title) {
        // Polls until a group title begins with title, since titles carry a count such as
        // "Download list (3)".
        ExpandableListView elv = main.findViewById(AppResources.id.elv);
        return waitFor(() -> {
            for (int g = 0; g < elv.getExpandableListAdapter().getGroupCount(); g++) {
                if (menuTitle(g).startsWith(title)) {
                    return g;
                }
            }
            return null;
        });
    }

    private String menuTitle(int group) {
        ExpandableListView elv = main.findViewById(AppResources.id.elv);
        // Reads the title from the adapter's MenuItem, not from a drawn row.
        return ((SideMenuFragment.MenuItem) elv.getExpandableListAdapter().getGroup(group)).title;
    }

    private void menu(String title) {
        ExpandableListView elv = main.findViewById(AppResources.id.elv);
        int g = group(title);
        // performItemClick needs the flat position and the row view; getChildAt counts from the
        // first visible position, so that offset is subtracted.
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
        elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, g);
        CameraHost.idle(200);
    }

    private View container() {
        return main.findViewById(AppResources.id.fl_container);
    }

    private View preview() {
        // Returns the preview fragment's root only once the fragment is visible, so callers also
        // use it to wait for the preview.
        return waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("PreviewFragment");
            return f != null && f.isVisible() ? f.getView() : null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Predicate<View> match) {
        // Hidden or gone views and their subtrees are skipped, so matches are only what is on
        // screen; the search is depth-first and returns the first hit.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown text view under root that shows this text. */
    private static TextView text(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The list row (under root) that shows this name. */
    private static View row(View root, String name) {
        // Finds the shown text, then climbs parents until one's parent is a ListView, giving the
        // item view the list owns.
        View row = waitFor(() -> text(root, name));
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A tap on a list row: the row's own listener, or else the list's item click. */
    private static void click(View row) {
        // performClick returns false when the row has no click listener. The tap then goes through
        // the list's item click with the row's position and id, as a touch would.
        if (!row.performClick()) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Lets the tap's work run before the caller checks the result.
        CameraHost.idle(200);
    }

    /** Taps play on the selected video page (again while the camera is busy) until it plays. */
    private FNVideoView play() {
        // Each poll finds the pager child that holds a video view and is the current item. If the
        // video is hidden and the play icon shows, it taps play again; the poll ends when that
        // video plays.
        return waitFor(() -> {
            ViewPager pager = preview().findViewById(AppResources.id.vp);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                FNVideoView video = page.findViewById(AppResources.id.fnvv_preview);
                if (video != null && pageIndex(page) == pager.getCurrentItem()) {
                    View play = page.findViewById(AppResources.id.img_play);
                    if (video.getVisibility() != View.VISIBLE && play.getVisibility() == View.VISIBLE) {
                        play.performClick();
                    }
                    return video.isPlaying() ? video : null;
                }
            }
            return null;
        });
    }

    /** The item index of a preview page, from its tag (the page's holder). */
    private static int pageIndex(View page) {
        try {
            // The tag's class must expose a field named position; any lookup failure fails the
            // test as an AssertionError.
            java.lang.reflect.Field position = page.getTag().getClass().getField("position");
            position.setAccessible(true);
            return position.getInt(page.getTag());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Two fingers spreading apart over the view. */
    private static void pinch(View view) {
        // Each finger's distance from x=540 per event: 300 apart at the start means fingers 600 px
        // apart, then 700, 1000 and 1400 before lifting.
        int[] spreads = {300, 300, 350, 500, 700, 700, 700};
        // Pointer index 1 shifted into the action's index bits marks the second finger for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Only the first down and the last up carry one finger; all events between carry both.
            int fingers = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int p = 0; p < fingers; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                // Finger 0 sits left of x=540 and finger 1 right, both at the view's vertical
                // middle.
                coords[p].x = 540 + (p == 0 ? -spreads[i] : spreads[i]);
                coords[p].y = view.getHeight() / 2f;
                coords[p].pressure = 1;
            }
            // Event times step 20 ms from a down time of 0, and each event goes straight to the
            // view.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, actions[i], fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static AlertDialog dialog() {
        // Every dialog helper reads this one dialog, the shadow's latest, cast to AlertDialog, so
        // it acts on whatever opened last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Button button(int which) {
        // Idles 100 ms first so a dialog just shown or changed has settled before its button is
        // read.
        CameraHost.idle(100);
        return dialog().getButton(which);
    }

    private static TextView title(String title) {
        return text(dialog().getWindow().getDecorView(), title);
    }

    /** The download list's row for a file, or null. */
    private static View dlRow(String name) {
        // Only rows laid out as list children are searched, so a row not drawn reads as absent.
        ListView list = dialog().findViewById(AppResources.id.lv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(AppResources.id.txt_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String status(String name) {
        View row = dlRow(name);
        return row == null ? null : ((TextView) row.findViewById(AppResources.id.txt_status)).getText().toString();
    }

    private static String progress(String name) {
        return ((TextView) dlRow(name).findViewById(AppResources.id.txt_progress)).getText().toString();
    }

    private static View rowButton(String name, int id) {
        // Waits for the row, then idles 50 ms so its buttons match the row's newest state.
        View row = waitFor(() -> dlRow(name));
        CameraHost.idle(50);
        return row.findViewById(id);
    }
}
