/*
 * Drives the app against a fresh camera process and phone stubs for each test. The browsing tests
 * click through the camera's and the phone's folders, tabs, grid mode and select mode, then check
 * the rows against the card folder and the phone storage on disk. The rule tests call FileManager
 * directly for sort order, free-space reserve, going up, failed loads and deletion. Private
 * helpers find the visible FileFragment, its active page and that page's adapter rows, where size
 * -1 marks a date header. They also click rows, tabs, menu groups and dialog buttons, letting the
 * looper run after each one.
 */
package com.zenlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.mediainfo.FileListener;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.widget.DownloadListDialog;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.FNTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/** The camera's and the phone's files, select mode, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
    /**
     * The activity of the current test, set by each test that launches one; the helpers read it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new camera process with a new sample card, and a phone joined to it.
        CameraHost.startStandIn();
        CameraHost.joinCameraWifi();
    }

    // ---- browsing and select mode ----

    @Test
    public void cameraFiles() {
        main = CameraHost.launchConnected();
        // ll_folder opens the camera's files; the root holds two folders.
        main.findViewById(AppResources.id.ll_folder).performClick();
        List<MediaFileInfo> root = waitRows(AppState.cameraRootPath, 2);
        // Compared as sets, so the folders' order does not matter here.
        assertEquals(new HashSet<>(Arrays.asList("100MEDIA/", "101MEDIA/")), new HashSet<>(labels(root)));
        // into a folder: files newest first under one header per day
        click(labels(root).indexOf("100MEDIA/"));
        List<MediaFileInfo> rows = waitRows(AppState.cameraRootPath + "100MEDIA/", 7);
        // The expected list is rebuilt from the card itself: files newest first, with a "#
        // yyyy/MM/dd" header whenever the day changes, in the default time zone.
        File[] card = new File(CameraHost.sdFolder, "DCIM/100MEDIA").listFiles();
        Arrays.sort(card, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> expected = new ArrayList<>();
        String day = "";
        for (File f : card) {
            String d = new SimpleDateFormat("yyyy/MM/dd").format(f.lastModified());
            if (!d.equals(day)) expected.add("# " + (day = d));
            expected.add(f.getName());
        }
        assertEquals(expected, labels(rows));
        // thumbnails come from the camera (160 wide) into the thumbs folder and show in the rows
        for (MediaFileInfo f : files(rows)) {
            assertEquals(160, waitThumb(f).outWidth);
            // The row's image must hold a BitmapDrawable by now.
            assertTrue(((ImageView) row(rows.indexOf(f)).findViewById(AppResources.id.img)).getDrawable() instanceof BitmapDrawable);
        }
        // tabs: videos only, photos only
        tab(1);
        // Waits for at least 3 .MP4 files; the next assert checks that no other files are mixed
        // in.
        assertTrue(files(waitRows(null, 3)).stream().allMatch(f -> f.name.endsWith(".MP4")));
        assertEquals(3, files(currentRows()).size());
        tab(2);
        assertTrue(files(waitRows(null, 4)).stream().allMatch(f -> f.name.endsWith(".JPG")));
        // The 3 videos and 4 photos make up the 7 files that tab 0 shows.
        assertEquals(4, files(currentRows()).size());
        // grid mode: the pages are rebuilt as grids without date headers
        FNActionBar.getInstance().getRight3Image().performClick();
        // right3 switches to grid mode; the wait ends when the active page's gv is visible.
        CameraHost.waitFor(() -> page() != null && page().findViewById(AppResources.id.gv).getVisibility() == View.VISIBLE ? true : null, 5000);
        assertEquals(View.GONE, page().findViewById(AppResources.id.lv).getVisibility());
        tab(0);
        // Tab 0 in grid mode still lists all 7.
        assertEquals(7, waitRows(null, 7).size());
        // back goes up to the root, and back again leaves to the live view
        FNActionBar.getInstance().getLeft1Image().performClick();
        // The root must come back with the same labels in the same order.
        assertEquals(labels(root), labels(waitRows(AppState.cameraRootPath, 2)));
        FNActionBar.getInstance().getLeft1Image().performClick();
        // Leaving completes when FileFragment reports that it is not loaded and the live fragment
        // is visible.
        CameraHost.waitFor(() -> {
            Fragment live = main.getSupportFragmentManager().findFragmentByTag("LiveFragment");
            return !FileFragment.isLoaded() && live != null && live.isVisible() ? true : null;
        }, 5000);
    }

    @Test
    public void phoneFiles() throws Exception {
        // A 1600×1200 JPEG in the phone's storage.
        File photo = jpeg(new File(MyApplication.getStoragePath(), "SNAP_0001.jpg"), 1600, 1200);
        // a video's date comes from its metadata, which is in UTC, on a phone that is not
        File clip = new File(MyApplication.getStoragePath(), "CLIP_0001.MP4");
        // 16 bytes is enough for the file to be listed; its date comes from the registered
        // metadata.
        Files.write(clip.toPath(), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20240102T030405.000Z");
        TimeZone zone = TimeZone.getDefault();
        // Changed only while the list is built and restored in finally, so later tests keep the
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        List<MediaFileInfo> rows;
        try {
            main = CameraHost.launchConnected();
            menuGroup(AppResources.string.title_phone_folder);
            rows = waitRows(MyApplication.getStoragePath(), 2);
            // The photo's header comes from its file time, the video's from its metadata date.
            assertEquals(Arrays.asList("# " + new SimpleDateFormat("yyyy/MM/dd").format(photo.lastModified()), "SNAP_0001.jpg",
                    "# 2024/01/02", "CLIP_0001.MP4"), labels(rows));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The timestamp equals the UTC instant, so the metadata was read as UTC whatever the
        // phone's zone.
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), files(rows).get(1).timestamp);
        // the thumbnail is made on the phone: the picture scaled to fit 440 x 440
        BitmapFactory.Options thumb = waitThumb(files(rows).get(0));
        // 1600×1200 scaled by 440/1600 = 0.275 gives 440×330.
        assertEquals(440, thumb.outWidth);
        assertEquals(330, thumb.outHeight);
        // Row 1 is the photo, since row 0 is its date header.
        View row = row(1);
        assertTrue(((ImageView) row.findViewById(AppResources.id.img)).getDrawable() instanceof BitmapDrawable);
        // The second line shows the picture's pixel size.
        assertTrue(((TextView) row.findViewById(AppResources.id.txt_second)).getText().toString().contains("1600×1200"));
    }

    @Test
    public void selectMode() throws Exception {
        main = CameraHost.launchConnected();
        menuGroup(AppResources.string.title_camera_folder);
        List<MediaFileInfo> root = waitRows(AppState.cameraRootPath, 2);
        click(labels(root).indexOf("100MEDIA/"));
        List<MediaFileInfo> rows = waitRows(AppState.cameraRootPath + "100MEDIA/", 7);
        // select one file and delete it on the camera
        FNActionBar.getInstance().getRight2Image().performClick();
        assertEquals(View.VISIBLE, fileView().findViewById(AppResources.id.rl_ctrl).getVisibility());
        MediaFileInfo victim = files(rows).get(0);
        click(rows.indexOf(victim));
        // The bar counts selected files over all files: 1 of 7.
        assertTrue(barText().contains("(1/7)"));
        bar(AppResources.id.img3);
        confirm();
        // The camera path resolves under the card folder, to the file the camera serves.
        File onCard = new File(CameraHost.sdFolder, victim.path);
        // Gone from the card and from the list, leaving 6 files.
        CameraHost.waitFor(() -> !onCard.exists() && files(currentRows()).size() == 6 ? true : null, 10000);
        assertFalse(labels(currentRows()).contains(victim.name));
        // select all and download: the files are queued in the download list and land on the phone
        FNActionBar.getInstance().getRight2Image().performClick();
        bar(AppResources.id.img2);
        // img2 selects all six remaining files.
        assertTrue(barText().contains("(6/6)"));
        bar(AppResources.id.img1);
        confirm();
        // Confirming the download opens the download list.
        assertTrue(DownloadListDialog.isDialogShowing());
        File storage = new File(MyApplication.getStoragePath());
        for (MediaFileInfo f : files(currentRows())) {
            File card = new File(CameraHost.sdFolder, f.path);
            File phone = new File(storage, f.name);
            // Each copy is done when its length matches the card file's, within 20 s per file.
            CameraHost.waitFor(() -> phone.exists() && phone.length() == card.length() ? true : null, 20000);
        }
        confirm(); // hide the download list
        // over to the phone's files: select all and share them
        FNActionBar.getInstance().getRight1Image().performClick();
        // right1 switches to the phone's files, which now hold the six downloads.
        List<MediaFileInfo> local = waitRows(storage.getPath(), 6);
        FNActionBar.getInstance().getRight2Image().performClick();
        bar(AppResources.id.img2);
        bar(AppResources.id.img1);
        // Sharing starts a chooser wrapping one SEND_MULTIPLE intent with all six streams.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(6, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // select one and delete it from the phone
        FNActionBar.getInstance().getRight2Image().performClick();
        MediaFileInfo gone = files(local).get(0);
        click(local.indexOf(gone));
        bar(AppResources.id.img3);
        confirm();
        CameraHost.waitFor(() -> !new File(storage, gone.name).exists() && files(currentRows()).size() == 5 ? true : null, 10000);
        // Deleting on the phone leaves the camera's six files in place.
        assertEquals(6, new File(CameraHost.sdFolder, "DCIM/100MEDIA").list().length);
    }

    // ---- rules ----

    @Test
    public void sortOrders() {
        // Runs without launching the app; the manager's list is filled by hand.
        FileManager manager = FileManager.getInstance();
        List<MediaFileInfo> list = manager.getCurrentFiles();
        // Each entry is a path and a time; every size is 1.
        for (String entry : new String[] {"/D/b.mp4 2000", "/D/A.jpg 1000", "/D/C.jpg 2000", "/D/a.mp4 2000", "/D/d.jpg 3000"}) {
            list.add(new MediaFileInfo(entry.split(" ")[0], 1, Long.parseLong(entry.split(" ")[1])));
        }
        // Order 0 puts the newest first, with ties by name descending ignoring case, so C, b, a
        // come among the 2000s.
        manager.sortCurrentFiles(0);
        assertEquals(Arrays.asList("d.jpg", "C.jpg", "b.mp4", "a.mp4", "A.jpg"), labels(manager.getCurrentFiles()));
        // Order 1 is the exact reverse of order 0.
        manager.sortCurrentFiles(1);
        assertEquals(Arrays.asList("A.jpg", "a.mp4", "b.mp4", "C.jpg", "d.jpg"), labels(manager.getCurrentFiles()));
    }

    @Test
    public void spaceReserve() {
        main = CameraHost.launchConnected();
        // 1,024,000,000 bytes free (250,000 blocks of 4096): 50,000,000 stay in reserve
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 500000, 250000, 250000);
        FileManager manager = FileManager.getInstance();
        // 1,024,000,000 - 50,000,000 = 974,000,000. One byte under passes and the exact figure
        // fails, so a size must be strictly below it. Only the call with true shows a toast.
        assertTrue(manager.hasEnoughSpace(973999999L, true));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(manager.hasEnoughSpace(974000000L, false));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(manager.hasEnoughSpace(974000000L, true));
        // The toast is posted, so the looper runs before the toast is read.
        CameraHost.idle(100);
        assertEquals(main.getString(AppResources.string.msg_no_more_space), ShadowToast.getTextOfLatestToast());
        // a batch is checked as a whole: nothing of it is queued
        manager.queueDownloads(new ArrayList<>(Arrays.asList(new MediaFileInfo("/DCIM/100MEDIA/A.MP4", 500000000L, 1000),
                new MediaFileInfo("/DCIM/100MEDIA/B.MP4", 500000000L, 1000))));
        // Two 500,000,000-byte files each fit alone, but together need 1,000,000,000 >
        // 974,000,000, so no list opens and nothing is counted.
        CameraHost.idle(200);
        assertFalse(DownloadListDialog.isDialogShowing());
        assertEquals(0, DownloadListDialog.getDownloadingCount());
    }

    @Test
    public void goUpAtFirstLevel() throws Exception {
        // One photo, so the phone folder lists one file.
        jpeg(new File(MyApplication.getStoragePath(), "P.jpg"), 64, 48);
        main = CameraHost.launchConnected();
        menuGroup(AppResources.string.title_phone_folder);
        waitRows(MyApplication.getStoragePath(), 1);
        FileManager manager = FileManager.getInstance();
        List<String> events = listen(manager);
        // up from the first level: the history is dropped and listeners hear of no folder
        assertTrue(manager.goUp(main));
        assertEquals(Arrays.asList("false null 0"), events);
        assertNull(manager.getCurrentPath());
        assertTrue(manager.getPathStack().isEmpty());
        CameraHost.idle(100);
        assertTrue(currentRows().isEmpty());
        // one load at a time: no going up while a folder loads
        assertTrue(manager.browseTo(main, MyApplication.getStoragePath(), false, true));
        assertFalse(manager.goUp(main));
        CameraHost.waitFor(() -> events.size() == 2 ? true : null, 5000);
        // The load then reports success with its one file, and the stack holds only that folder.
        assertEquals("true " + MyApplication.getStoragePath() + " 1", events.get(1));
        assertEquals(1, manager.getPathStack().size());
    }

    @Test
    public void failedLoadsAreReportedAndEndTheLoad() {
        main = CameraHost.launchConnected();
        FileManager manager = FileManager.getInstance();
        List<String> events = listen(manager);
        // no folder: reported at once, and the next load is taken
        assertTrue(manager.browseTo(main, null, false, true));
        assertEquals(Arrays.asList("false null 0"), events);
        // the camera refuses playback while it records: a failure, not an empty folder
        assertEquals(0, CameraApi.startRecord().get("error"));
        assertTrue(manager.browseTo(main, AppState.cameraRootPath, true, true));
        CameraHost.waitFor(() -> events.size() == 2 ? true : null, 10000);
        // The root reports failure with no items, which differs from a successful empty listing.
        assertEquals("false " + AppState.cameraRootPath + " 0", events.get(1));
        CameraApi.stopRecord();
        // the screen closes while a folder loads: a later one can still load
        assertTrue(manager.browseTo(main, MyApplication.getStoragePath(), false, true));
        main.finish();
        // goUp succeeding shows the load ended even though its screen was finished.
        CameraHost.waitFor(() -> manager.goUp(main) ? true : null, 5000);
    }

    @Test
    public void deleteRefusesLockedFilesAndReportsOnesThatStay() throws Exception {
        main = CameraHost.launchConnected();
        ArrayList<MediaFileInfo> batch = new ArrayList<>();
        for (File f : new File(CameraHost.sdFolder, "DCIM/100MEDIA").listFiles()) {
            batch.add(new MediaFileInfo(AppState.cameraRootPath + "100MEDIA/" + f.getName(), f.length(), f.lastModified()));
        }
        // One locked file in an otherwise plain batch.
        batch.get(batch.size() - 1).locked = true;
        FileManager.getInstance().deleteItems(main, batch);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The lock message shows, and after confirming the card still has all 7 files, so one
        // locked file stops the whole batch.
        assertEquals(main.getString(AppResources.string.dialog_file_lock_message), shadowOf(dialog).getMessage().toString());
        confirm();
        CameraHost.idle(1000);
        assertEquals(7, new File(CameraHost.sdFolder, "DCIM/100MEDIA").list().length);
        // without the lock the same batch goes
        batch.get(batch.size() - 1).locked = false;
        FileManager.getInstance().deleteItems(main, batch);
        // Without the lock, every file in the batch is deleted.
        CameraHost.waitFor(() -> new File(CameraHost.sdFolder, "DCIM/100MEDIA").list().length == 0 ? true : null, 10000);
        // a phone item that stays after delete (a folder with content) is reported, and the rest go
        File stays = new File(MyApplication.getStoragePath(), "STAYS");
        new File(stays, "inside").mkdirs();
        File goes = jpeg(new File(MyApplication.getStoragePath(), "GOES.jpg"), 8, 8);
        // Clears earlier toasts so the wait below sees only this delete's toast.
        ShadowToast.reset();
        FileManager.getInstance().deleteItems(main, new ArrayList<>(Arrays.asList(new MediaFileInfo(stays), new MediaFileInfo(goes))));
        CameraHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null ? true : null, 5000);
        // The toast names the item that stayed, then a newline, then the failure message.
        assertEquals("STAYS\n" + main.getString(AppResources.string.msg_file_delete_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(goes.exists());
        assertTrue(stays.exists());
    }

    // ---- helpers ----

    /** "success path count" of each folder change the manager reports from now on. */
    private static List<String> listen(FileManager manager) {
        // The listener stays registered on the manager for the rest of the test.
        List<String> events = new ArrayList<>();
        manager.addListener(new FileListener() {
            @Override
            public void onListChanged(ArrayList<MediaFileInfo> items) {
            }

            @Override
            public void onDirectoryChanged(boolean success, String path, ArrayList<MediaFileInfo> items) {
                events.add(success + " " + path + " " + items.size());
            }
        });
        return events;
    }


    private View fileView() {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("FileFragment");
        // Null unless FileFragment is attached and visible, so the helpers below return nothing
        // while another screen shows.
        return f != null && f.isVisible() ? f.getView() : null;
    }

    /** The root view of the page the pager shows. */
    private View page() {
        if (fileView() == null) return null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Several list fragments can exist at once; only the active tab's view counts.
            if (f instanceof FileListFragment && ((FileListFragment) f).isActiveTab()) return f.getView();
        }
        return null;
    }

    private AdapterView<?> list() {
        View page = page();
        if (page == null) return null;
        View lv = page.findViewById(AppResources.id.lv);
        // List mode shows lv; otherwise the grid gv is the one in use.
        return (AdapterView<?>) (lv.getVisibility() == View.VISIBLE ? lv : page.findViewById(AppResources.id.gv));
    }

    /** The rows (headers included) of the current page, as its adapter holds them. */
    private List<MediaFileInfo> currentRows() {
        List<MediaFileInfo> rows = new ArrayList<>();
        AdapterView<?> list = list();
        if (list == null || list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not MediaFileInfo are skipped, so row indexes differ from adapter
            // positions.
            if (item instanceof MediaFileInfo) rows.add((MediaFileInfo) item);
        }
        return rows;
    }

    /** Waits until the current page lists that folder (any when null) with at least n files or folders. */
    private List<MediaFileInfo> waitRows(String path, int n) {
        return CameraHost.waitFor(() -> {
            // A different current path means the folder has not loaded yet.
            if (path != null && !path.equals(FileManager.getInstance().getCurrentPath())) return null;
            List<MediaFileInfo> rows = currentRows();
            // the former folder's rows may still show for a moment after the path changes
            if (path != null && rows.stream().anyMatch(r -> r.size != -1 && !new File(path).equals(new File(r.path).getParentFile()))) return null;
            // Headers have size -1 and do not count towards n.
            return rows.stream().filter(r -> r.size != -1).count() >= n ? rows : null;
        }, 15000);
    }

    /** A bound view of the current page's row i (i counts rows without the blank top header). */
    private View row(int i) {
        AdapterView<?> list = list();
        // The adapter items left out of currentRows, the top header, come first, so this offset
        // turns a row index into an adapter position.
        int offset = list.getAdapter().getCount() - currentRows().size();
        // Gets a new view from the adapter, not the one on screen; clicks on it go to whatever the
        // adapter bound to it.
        return list.getAdapter().getView(i + offset, null, (ViewGroup) list);
    }

    private void click(int i) {
        row(i).performClick();
        // 100 ms of looper time lets the click's work run.
        CameraHost.idle(100);
    }

    private void tab(int i) {
        FNTabLayout tabs = fileView().findViewById(AppResources.id.tb);
        tabs.getTabImage(i).performClick();
        ViewPager pager = fileView().findViewById(AppResources.id.vp);
        // Done when the pager shows tab i and its page is visible.
        CameraHost.waitFor(() -> pager.getCurrentItem() == i && page() != null ? true : null, 5000);
    }

    /** Waits for the file's thumbnail under the thumbs folder; its size. */
    private static BitmapFactory.Options waitThumb(MediaFileInfo f) {
        File thumb = f.getThumbFile();
        CameraHost.waitFor(() -> thumb.exists() ? true : null, 15000);
        assertEquals(MyApplication.thumbsFolder, thumb.getParent());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image size, not the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.getPath(), bounds);
        return bounds;
    }

    /** Clicks the side menu's group with that title. */
    private void menuGroup(int title) {
        ExpandableListView elv = main.findViewById(AppResources.id.elv);
        // Groups may fill in after launch, so this waits up to 5 s for the title to appear.
        int group = CameraHost.waitFor(() -> {
            for (int g = 0; g < elv.getExpandableListAdapter().getGroupCount(); g++) {
                if (main.getString(title).equals(((SideMenuFragment.MenuItem) elv.getExpandableListAdapter().getGroup(g)).title)) return g;
            }
            return null;
        }, 5000);
        // Turns the group into its flat list position, which performItemClick needs.
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        elv.performItemClick(elv.getAdapter().getView(flat, null, elv), flat, elv.getAdapter().getItemId(flat));
        CameraHost.idle(100);
    }

    /** Clicks a select-mode bar button (img1 share or download, img2 select all, img3 delete). */
    private void bar(int id) {
        fileView().findViewById(id).performClick();
        CameraHost.idle(100);
    }

    /** Confirms the dialog shown last with its positive button. */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The last dialog must still be showing; its positive button is clicked as a user would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraHost.idle(100);
    }

    /** Every text the action bar (or the view given) shows. */
    private static String barText(View... view) {
        View v = view.length > 0 ? view[0] : FNActionBar.getInstance();
        // Each TextView adds its text and a "|", depth first, so separate labels stay apart.
        String text = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) text += barText(((ViewGroup) v).getChildAt(i));
        return text;
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single solid colour; only the size and the format matter.
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static List<MediaFileInfo> files(List<MediaFileInfo> rows) {
        List<MediaFileInfo> files = new ArrayList<>();
        // Headers (size -1) and folders are left out.
        for (MediaFileInfo r : rows) if (r.size != -1 && !r.directory) files.add(r);
        return files;
    }

    /** Headers as "# date", files and folders by name. */
    private static List<String> labels(List<MediaFileInfo> rows) {
        List<String> labels = new ArrayList<>();
        // A header keeps its date in path.
        for (MediaFileInfo r : rows) labels.add(r.size == -1 ? "# " + r.path : r.name);
        return labels;
    }
}
