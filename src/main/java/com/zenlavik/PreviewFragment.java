/*
 * Shows a list of media files in two linked views: a ViewPager of full pages above a ListView of
 * rows, both indexed into the items list that reloadItems builds from FileManager's current files.
 * Swiping a page or tapping a row leads to selectItem. It moves the list highlight, stops playback
 * and cancels cache downloads on the pages left behind, and starts downloads for the newly
 * selected page. One background caching thread makes missing thumbnails, visible rows first.
 * startCaching and stopCaching keep it to one run at a time and hold it off while a video plays.
 * In download mode media is fetched and streamed through CameraApi; otherwise item.path is opened
 * as a local file. Thumbnail refreshes arrive through a BROADCAST_FLASH_FILE_INFO receiver, and
 * list changes through a FileListener.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.mediainfo.FileListener;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.util.ImageUtils;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.video.FNVideoView;
import com.zenlavik.video.VideoViewListener;
import com.zenlavik.widget.AlertBuilder;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.FNImageView;
import com.zenlavik.widget.FNViewPager;
import com.zenlavik.widget.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The static helpers find the live instance through MainActivity.activeInstance's fragment manager
 * and the "PreviewFragment" tag that show() registers, so they act on whichever instance the
 * current activity holds under that tag.
 */
public class PreviewFragment extends Fragment {

    /**
     * Shared singleton taken from FNActionBar.getInstance() in onCreate. Its right-hand images are
     * rebound by onCreateView, and its visibility is toggled by taps in landscape and by the video
     * control handler.
     */
    private FNActionBar actionBar;
    private FNViewPager viewPager;
    private ListView listView;
    private ScreenScaler scaler;
    /**
     * Singleton from FileManager.getInstance(). It supplies the current file list and performs
     * deletion, sharing, download queueing and metadata caching. It also reports list changes to
     * mediaListener while the view exists.
     */
    private FileManager mediaManager;
    /**
     * The filtered, ordered list that both adapters index by position. It is created once in
     * onCreate and then cleared and refilled in place by reloadItems, so the adapters, selectItem
     * and the caching thread's copy all start from this one object.
     */
    private ArrayList<MediaFileInfo> items;
    /**
     * Maps a lowercased main-file name to its companion video. reloadItems fills it only in
     * download mode with AppState.companionTag set. Pages and rows look it up with
     * item.name.toLowerCase(), and get null for files without a companion.
     */
    private HashMap<String, MediaFileInfo> itemsByKey;
    /**
     * Taken from MainActivity.activeInstance when the fragment object is constructed. Dialogs,
     * toasts, inflation, the broadcast receiver and runOnUiThread all go through this reference.
     */
    private Activity activity = MainActivity.activeInstance;

    /**
     * Assigned only by show() before the fragment is committed, and read by reloadItems to decide
     * which media types are listed.
     */
    private int filterMode;
    /**
     * Index into items of the selected row and page. selectItem, the delete and share buttons, and
     * the row highlight in listAdapter all depend on it. It is set in onCreateView and at the end
     * of selectItem.
     */
    private int currentIndex;
    private int touchState = 0; //0:Idle,1:Scrolling,2:Zooming
    /**
     * Press coordinates shared by every page's touch listener. A release within 50 px of
     * touchDownX/touchDownY counts as a tap. scrollStartX and scrollEndX hold a photo's left and
     * right gaps at the moment of the press, for the edge hand-off to the pager.
     */
    private float touchDownX, scrollStartX, scrollEndX;
    private float touchDownY;

    /**
     * Assigned only by show(). When true, media comes through CameraApi downloads and streams
     * instead of local files. It also changes the share button into a download button and makes
     * pause and page removal cancel camera transfers.
     */
    private boolean downloadMode;
    /**
     * Records that startCaching was asked to run while a caching thread was still winding down.
     * The thread reads it on exit and, if set, schedules a fresh startCaching on the main thread.
     */
    private boolean pendingCache = false;
    private boolean isVariantPackage = false;
    /**
     * Set by the "yes" button of the hardware error dialog, and read and cleared by the next
     * delayed playback start. It therefore forces hardware acceleration 0 for exactly one start.
     */
    private boolean forceSoftwareDecode = false;

    /**
     * Non-null from the moment startCaching creates a thread until that thread clears it as its
     * last step. startCaching uses it to tell whether a run is still in progress.
     */
    private Thread cacheThread;
    /**
     * The item to open on, set by show(). onCreateView matches it against items by path and falls
     * back to index 0 when the filtered list does not contain it.
     */
    private MediaFileInfo initialItem;
    /**
     * Created in onCreate, which runs on the main thread, so runOnMainThread uses it to post work
     * back to the UI from decoding threads.
     */
    private Handler mainHandler;

    /**
     * False when no fragment carries the "PreviewFragment" tag, otherwise that fragment's own isVisible()
     * result.
     */
    public static boolean isPreviewShowing() {
        // The cast assumes that whatever sits under this tag is a PreviewFragment, which holds for
        // fragments added through show().
        PreviewFragment preview = (PreviewFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("PreviewFragment");
        if (preview == null)
            return false;
        else
            return preview.isVisible();
    }

    /**
     * Returns false when no fragment is found under the tag. Otherwise it returns that instance's
     * downloadMode as show() set it, whether or not the fragment is visible.
     */
    public static boolean isDownloadModeActive() {
        PreviewFragment preview = (PreviewFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("PreviewFragment");
        if (preview == null)
            return false;
        else
            return preview.downloadMode;
    }

    /**
     * Called from onCreateView and onConfigurationChanged. In landscape the action bar overlays
     * the content and starts hidden, and the pager fills its parent. In portrait the bar is shown
     * normally and the pager gets a fixed height derived from the screen width.
     */
    private void updateLayoutForOrientation() {
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBar.setCoverMode(true);
            actionBar.hide();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            actionBar.setCoverMode(false);
            actionBar.show();
            // Multiplication happens before the integer division. A 1080 px wide screen gives 1080
            // * 3 / 5 = 648 px of pager height.
            params.height = getResources().getDisplayMetrics().widthPixels * 3 / 5;
        }
        viewPager.setLayoutParams(params);
    }

    /**
     * Returns null when the activity is finishing. Otherwise it returns the existing tagged
     * fragment, unless replace is true or none exists; in that case a new fragment is configured
     * and committed. A reused fragment keeps its own downloadMode, filterMode and initialItem, and
     * the arguments passed here are ignored.
     */
    public static PreviewFragment show(boolean replace, boolean downloadMode, int filterMode, MediaFileInfo item) {
        PreviewFragment preview;

        if (MainActivity.activeInstance.isFinishing()) {
            preview = null;
        } else {
            FragmentManager fm = MainActivity.activeInstance.getSupportFragmentManager();
            preview = (PreviewFragment) fm.findFragmentByTag("PreviewFragment");
            if (replace || preview == null) {
                // The fields are assigned directly on the new instance before the transaction.
                // onCreate and onCreateView, which run after commit, read them.
                preview = new PreviewFragment();
                preview.downloadMode = downloadMode;
                preview.filterMode = filterMode;
                preview.initialItem = item;
                // addToBackStack lets a back press, or popBackStack from the share button and
                // mediaListener, remove the preview. commit is asynchronous, so the returned
                // fragment may not have its view yet.
                fm.beginTransaction().replace(AppResources.id.fl_container, preview, "PreviewFragment")
                        .addToBackStack(null).commit();
            }
        }
        return preview;
    }

    /**
     * The thresholds are strict, so exactly 1073741824 bytes prints as "1024.0 MB". For example,
     * 1572864 bytes gives "1.5 MB", 0 gives "0.0 KB" and any negative size gives "unknown".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private String formatSize(long size) {
        if (size > 1073741824)
            return String.format("%.1f GB", (float) size / 1073741824);
        else if (size > 1048576)
            return String.format("%.1f MB", (float) size / 1048576);
        else if (size >= 0)
            return String.format("%.1f KB", (float) size / 1024);
        else
            return "unknown";
    }

    /**
     * Makes index the selected item in both views. The caller must pass a valid index into items.
     * It is reached from onPageSelected, onCreateView and mediaListener.
     */
    private void selectItem(int index) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // Only rows that are laid out have child views. Rows scrolled off pick up the right
        // background later from listAdapter.getView, which compares against currentIndex. So
        // currentIndex must still hold the old value here and is updated only after both rows are
        // repainted.
        if (currentIndex >= first && currentIndex <= last) {
            ListHolder holder = (ListHolder) listView.getChildAt(currentIndex - first).getTag();
            holder.root.setBackgroundResource(AppResources.color.file_list_item_bg);
        }

        if (index >= first && index <= last) {
            ListHolder holder = (ListHolder) listView.getChildAt(index - first).getTag();
            holder.root.setBackgroundResource(AppResources.color.file_list_item_bg_selected);
        }

        // Keeps a neighbour of the new row in view. With first 10 and last 17, index 11 gives 10
        // <= 10 and scrolls to row 10. Index 16 gives 15 > 10 but 17 >= 17, so it scrolls to row
        // 17. Both targets are clamped to 0 and to items.size() - 1.
        if (index - 1 <= first) {
            listView.smoothScrollToPosition((index - 1) < 0 ? 0 : (index - 1));
        } else if (index + 1 >= last) {
            listView.smoothScrollToPosition((index + 1) > (items.size() - 1) ? (items.size() - 1) : (index + 1));
        }

        currentIndex = index;

        MediaFileInfo item = items.get(index);

        // In download mode the second button shows share once the full file is cached and download
        // otherwise, matching the choice its click handler makes between shareItem and
        // queueDownload.
        if (downloadMode) {
            actionBar.getRight2Image().setImageResource(item.isCacheUpToDate() ? AppResources.drawable.share : AppResources.drawable.download);
            if (MyApplication.hideShareButton()) {
                actionBar.getRight2Image().setVisibility(View.GONE);
            }
        }

        // Collects the holders of every live page, with the selected page's holder moved to the
        // front. The thumbnail request loop below therefore asks for the selected page's thumbnail
        // before its neighbours'.
        ArrayList<PagerHolder> list = new ArrayList<>();

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PagerHolder holder = (PagerHolder) viewPager.getChildAt(i).getTag();
            // Each page other than the selected one is wound down. Video pages lose their pending
            // handler messages and, if playing, are stopped and returned to the thumbnail state.
            // Photo pages either cancel their queued cache download or have photoView.reset()
            // called.
            if (holder.position != index) {
                list.add(holder);
                if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                    holder.handler.removeMessages(2);
                    holder.handler.removeMessages(0);
                    if (holder.isPlaying) {
                        if (holder.videoView.getVisibility() == View.VISIBLE) {
                            holder.videoView.stopPlayback();
                            holder.videoView.setVisibility(View.GONE);
                        } else if (holder.fnVideoView.getVisibility() == View.VISIBLE) {
                            holder.fnVideoView.stop();
                            holder.fnVideoView.clearDraw();
                            holder.fnVideoView.setVisibility(View.GONE);
                        }
                        holder.busyLayout.setAnimation(null);
                        holder.busyLayout.setVisibility(View.GONE);
                        holder.controlLayout.setVisibility(View.GONE);
                        holder.previewThumbnail.setVisibility(View.VISIBLE);
                        holder.modeText.setVisibility(View.GONE);
                        holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.isPlaying = false;
                        // Playback start called stopCaching, and startCaching refuses to run while
                        // any page has isPlaying set. isPlaying is cleared just above so that this
                        // call can start the thread.
                        startCaching();
                    }
                } else if (holder.item.mediaType == MediaFileInfo.IMAGE) {
                    // cacheQueued is true only while a cache download started for this page is
                    // live. Cancelling it here keeps transfers limited to the selected photo.
                    if (holder.cacheQueued) {
                        CameraApi.stopDownload(holder.item.path, false);
                        holder.cacheQueued = false;
                    } else {
                        holder.photoView.reset();
                    }
                }
            } else {
                list.add(0, holder);
            }
        }

        for (PagerHolder holder : list) {
            // Each live page whose thumbnail file is missing requests it in download mode. The
            // download goes to the thumbnail path plus ".tmp", with a key made of size and
            // timestamp joined by "|". Pages that already have a thumbnail make no request.
            if (downloadMode && !holder.item.getThumbFile().exists()) {
                CameraApi.downloadFile(holder.item.size + "|" + holder.item.timestamp, new File(holder.item.getThumbFile().getAbsolutePath() + ".tmp"), holder.item.path, true, 0);
            }
        }

        // Only the holder whose position equals index is considered. For a photo that has no
        // queued download, no up-to-date cache and no cache file, and for which FileManager
        // reports enough space, a cache download is started with a "|cache" key. cacheQueued is
        // set so that leaving the page cancels it.
        for (PagerHolder holder : list) {
            if (holder.position != index)
                continue;
            if (holder.item.mediaType == MediaFileInfo.IMAGE && !holder.cacheQueued && !holder.item.isCacheUpToDate() && !holder.item.getCacheFile().exists() && FileManager.getInstance().hasEnoughSpace(item.size, true)) {
                CameraApi.startDownload(holder.item.size + "|" + holder.item.timestamp + "|cache", new File(holder.item.getCacheFile().getAbsolutePath() + ".tmp"), holder.item.path, true, 1, true);
                holder.cacheQueued = true;
            }
            break;
        }

        actionBar.setTitle(items.get(index).name, null);
        // When selectItem was called from onPageSelected, the pager is already on index and no
        // further page change follows. From onCreateView or mediaListener the pager may move, and
        // onPageSelected then runs selectItem again with the same index.
        viewPager.setCurrentItem(index);
    }

    /**
     * Runs the task at once when called on the main looper. From any other thread it posts the
     * task to mainHandler, so view updates from the decoding threads always run on the UI thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Hours appear only when non-zero and are not limited to two digits. For example, 125 s gives
     * "02:05" and 3725 s gives "01:02:05".
     */
    private String formatSeconds(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        return (h == 0) ? String.format("%02d:%02d", m, s) : String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * The cast applies to milliseconds before the division by 1000. For example, 125000 ms becomes
     * 125 s and prints as "02:05".
     */
    private String formatMillis(long milliseconds) {
        int seconds = (int) milliseconds / 1000;
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        return (h == 0) ? String.format("%02d:%02d", m, s) : String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Stored as the tag of each list row view and reused when the row is recycled. item and
     * matchedItem are reassigned on every getView, so flashInfoReceiver can find the row currently
     * showing a given path.
     */
    private class ListHolder {
        public RelativeLayout itemLayout;
        public TextView titleText;
        public TextView firstText;
        public TextView secondText;
        public TextView durationText;
        public ImageView thumbnail;
        public ImageView lockIcon;
        public ImageView downloadIcon;
        public RelativeLayout root;

        public MediaFileInfo item;
        public MediaFileInfo matchedItem;
    }

    /**
     * Stored as the tag of each pager page. position and item are fixed when the page is built.
     * cacheQueued tracks a live cache download for a photo page, and isPlaying runs from a play
     * tap until stop, completion or error. Photo and video pages fill different subsets of the
     * view fields.
     */
    private class PagerHolder {
        public ImageView previewThumbnail;
        public ImageView playButton;
        public ImageView seekThumb;
        public LinearLayout busyLayout;
        public FNVideoView fnVideoView;
        public VideoView videoView;
        public Handler handler;
        private RelativeLayout controlLayout;
        public SeekBar seekBar;
        public TextView errorText;
        public TextView lengthText;
        public TextView timeText;
        public TextView modeText;
        public FNImageView photoView;

        public int position;
        public MediaFileInfo item;
        public MediaFileInfo matchedItem;
        public boolean cacheQueued;
        public boolean isPlaying;
    }

    /**
     * Returns false when no preview fragment exists, so the caller handles back itself. Otherwise
     * the press is always consumed: if any video page is playing, it is stopped and the preview
     * stays open; if none is playing, activity.onBackPressed() runs.
     */
    public static boolean handleBackPress(Activity activity) {
        PreviewFragment fragment = (PreviewFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("PreviewFragment");
        if (fragment != null) {
            boolean shouldExit = true;
            // Each video page loses its pending handler messages whether or not it is playing.
            // Only playing pages are reset to the thumbnail state.
            for (int i = 0; i < fragment.viewPager.getChildCount(); i++) {
                PagerHolder holder = (PagerHolder) fragment.viewPager.getChildAt(i).getTag();
                if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                    holder.handler.removeMessages(2);
                    holder.handler.removeMessages(0);
                    if (holder.isPlaying) {
                        if (holder.videoView.getVisibility() == View.VISIBLE) {
                            holder.videoView.stopPlayback();
                            holder.videoView.setVisibility(View.GONE);
                        } else if (holder.fnVideoView.getVisibility() == View.VISIBLE) {
                            holder.fnVideoView.stop();
                            holder.fnVideoView.clearDraw();
                            holder.fnVideoView.setVisibility(View.GONE);
                        }
                        holder.busyLayout.setAnimation(null);
                        holder.busyLayout.setVisibility(View.GONE);
                        holder.controlLayout.setVisibility(View.GONE);
                        holder.previewThumbnail.setVisibility(View.VISIBLE);
                        holder.modeText.setVisibility(View.GONE);
                        holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.isPlaying = false;
                        fragment.startCaching();
                        // A press that stops playback does not leave the preview, so a second back
                        // press is needed to close it.
                        shouldExit = false;
                    }
                }
            }
            if (shouldExit)
                activity.onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    // filterMode: 0 = all, 1 = videos only, 2 = photos only
    public synchronized void reloadItems() {
        // Rebuilds both collections from mediaManager's list, filtered by filterMode. In download
        // mode, a video whose lowercased name contains companionTag followed by "." is not listed.
        // It is stored in itemsByKey under its name with the tag removed, which equals the
        // lowercased name of the file it belongs to. With a tag of "_s", "clip_s.mp4" is stored as
        // "clip.mp4" and is found again from "CLIP.MP4". Outside download mode such files are
        // listed like any other video, and items of other media types never appear.
        items.clear();
        itemsByKey.clear();
        // getCurrentFiles() is called again on each pass, so the loop reads whatever list
        // FileManager returns at that moment. Its order is kept for the items that pass the
        // filter.
        for (int i = 0; i < mediaManager.getCurrentFiles().size(); i++) {
            MediaFileInfo item = mediaManager.getCurrentFiles().get(i);
            if ((filterMode == 0 || filterMode == 1) && item.mediaType == MediaFileInfo.VIDEO) {
                if (downloadMode && AppState.companionTag != null && item.name.toLowerCase().contains(AppState.companionTag + ".")) {
                    itemsByKey.put(item.name.toLowerCase().replace(AppState.companionTag + ".", "."), item);
                } else {
                    items.add(item);
                }
            } else if ((filterMode == 0 || filterMode == 2) && item.mediaType == MediaFileInfo.IMAGE) {
                items.add(item);
            }
        }
        // Both adapters are notified before caching restarts. Because getItemPosition returns
        // POSITION_NONE, the pager then rebuilds every live page against the new list.
        listAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        startCaching();
    }

    /**
     * Requests a stop but does not wait for it. The running thread sees the interrupt at its
     * initial sleep or between items, and cacheThread stays non-null until that thread exits.
     * CameraApi.cancelPending(null) is also called and pendingCache is dropped.
     */
    public void stopCaching() {
        if (cacheThread != null && !cacheThread.isInterrupted())
            cacheThread.interrupt();
        pendingCache = false;
        CameraApi.cancelPending(null);
    }

    public void startCaching() {
        stopCaching();
        // stopCaching has just interrupted any running thread and cleared pendingCache. If that
        // thread object still exists, no second thread is started. pendingCache is set instead,
        // and the old thread has startCaching run again on the main thread as its last step, so
        // at most one caching thread runs at a time.
        pendingCache = cacheThread != null;
        if (cacheThread == null) {
            boolean validState = true;
            // No thread is started while any live video page is playing. The play paths call
            // stopCaching first, and the completion, stop, error and page-leave paths call
            // startCaching again once isPlaying is false.
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                PagerHolder holder = (PagerHolder) viewPager.getChildAt(i).getTag();
                if (holder.item.mediaType == MediaFileInfo.VIDEO && holder.isPlaying) {
                    validState = false;
                    break;
                }
            }
            if (validState) {
                cacheThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Work begins only after a 500 ms pause. An interrupt during it is
                            // kept, so the check below ends the thread.
                            Thread.sleep(500);
                        } catch (Exception ignored) {
                            Thread.currentThread().interrupt();
                        }

                        if (PreviewFragment.this.isVisible() && !Thread.interrupted()) {
                            int index = 0;
                            ArrayList<MediaFileInfo> list = new ArrayList<>();
                            // The visible range is read once, so the order of work reflects the
                            // rows on screen when the 500 ms pause ended. A later scroll to idle
                            // triggers a new startCaching to reorder.
                            int first = listView.getFirstVisiblePosition();
                            int last = listView.getLastVisiblePosition();

                            // reloadItems rebuilds items on the main thread, so this reads a copy.
                            ArrayList<MediaFileInfo> rows;
                            synchronized (PreviewFragment.this) {
                                rows = new ArrayList<MediaFileInfo>(items);
                            }

                            // Visible items first, the rest after
                            for (int i = 0; i < rows.size(); i++) {
                                MediaFileInfo item = rows.get(i);

                                // Only videos and photos get thumbnails. Any other type is
                                // left out of the work list.
                                if (item.mediaType != MediaFileInfo.VIDEO && item.mediaType != MediaFileInfo.IMAGE) {
                                    continue;
                                }

                                // Visible rows keep their order at the front and the rest follow
                                // in list order. With rows 0 to 9 and rows 3 to 5 on screen, the
                                // work order is 3, 4, 5, 0, 1, 2, 6, 7, 8, 9.
                                if (i >= first && i <= last) {
                                    list.add(index, item);
                                    index++;
                                } else {
                                    list.add(item);
                                }
                            }

                            for (MediaFileInfo item : list) {
                                // Only items without a thumbnail file are worked on. In download
                                // mode the metadata work is handed to mediaManager.cacheMetadata,
                                // unless CameraApi already reports a download for that path.
                                // Locally, a 440 x 440 JPEG at quality 50 is generated.
                                if (!item.getThumbFile().exists()) {
                                    if (downloadMode) {
                                        if (!CameraApi.isDownloading(item.path))
                                            mediaManager.cacheMetadata(item);
                                    } else if (item.mediaType == MediaFileInfo.VIDEO) {
                                        // The thumbnail is written under a ".tmp" name and renamed
                                        // only after createVideoThumbnail returns a file that
                                        // exists. The path that views check with exists()
                                        // therefore appears only once writing has finished.
                                        File src = new File(item.getThumbFile().getAbsolutePath() + ".tmp");
                                        File thumb = ImageUtils.createVideoThumbnail(src, item.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
                                        if (thumb.exists()) {
                                            src.renameTo(item.getThumbFile());
                                            // The list row and pager page for this path refresh
                                            // through flashInfoReceiver. Once isVisible() fails or an
                                            // interrupt is seen, the loop stops instead of
                                            // broadcasting.
                                            if (PreviewFragment.this.isVisible() && !Thread.interrupted())
                                                activity.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", item.path));
                                            else
                                                break;
                                        }
                                    } else if (item.mediaType == MediaFileInfo.IMAGE) {
                                        File src = new File(item.getThumbFile().getAbsolutePath() + ".tmp");
                                        File thumb = ImageUtils.createImageThumbnail(src, item.path, 440, 440, Bitmap.CompressFormat.JPEG, 50);
                                        if (thumb.exists()) {
                                            src.renameTo(item.getThumbFile());
                                            if (PreviewFragment.this.isVisible() && !Thread.interrupted())
                                                activity.sendBroadcast(new Intent("BROADCAST_FLASH_FILE_INFO").putExtra("srcPath", item.path));
                                            else
                                                break;
                                        }
                                    }
                                }
                                // Checked after every item, including items that needed no work.
                                // Hiding the fragment or calling stopCaching ends the run within
                                // one item.
                                if (!PreviewFragment.this.isVisible() || Thread.interrupted())
                                    break;
                            }
                        }
                        // cacheThread is cleared before pendingCache is read, so the startCaching
                        // call below sees null and can start the replacement thread. Reversing the
                        // two steps would leave a pending restart with nothing to run it. The call
                        // runs on the main thread, as every other startCaching does.
                        cacheThread = null;
                        if (pendingCache)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startCaching();
                                }
                            });
                    }
                });
                cacheThread.start();
            }
        }
    }

    /**
     * Builds the action bar buttons, pager and list, loads items, then selects the page for
     * initialItem. flashInfoReceiver and mediaListener, registered at the end, are removed in onDestroyView(),
     * so keep the two sides paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first action button deletes. In the confirmation dialog the delete choice sits on
        // the negative button and cancel on the positive one. The item deleted is the one at
        // currentIndex when the dialog button is pressed.
        ImageView right1Image = actionBar.getRight1Image();
        right1Image.setImageResource(AppResources.drawable.delete);
        right1Image.setVisibility(View.VISIBLE);
        right1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertBuilder(activity)
                        .setMessage(activity.getString(AppResources.string.msg_file_delete_single))
                        .setPositiveButton(activity.getString(AppResources.string.btn_cancel), null, true)
                        .setNegativeButton(activity.getString(AppResources.string.btn_delete), new AlertBuilder.ButtonCallback() {
                            @Override
                            public void onClick(AlertBuilder dialog, int index) {
                                mediaManager.deleteItem(activity, items.get(currentIndex));
                            }
                        }, true)
                        .show();
            }
        });

        // The starting icon depends only on downloadMode. selectItem then sets the per-item icon
        // in download mode, and the button is hidden whenever MyApplication.hideShareButton() is
        // true.
        ImageView right2Image = actionBar.getRight2Image();
        right2Image.setImageResource(downloadMode ? AppResources.drawable.download : AppResources.drawable.share);
        right2Image.setVisibility(MyApplication.hideShareButton() ? View.GONE : View.VISIBLE);
        right2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaFileInfo item = items.get(currentIndex);
                // In download mode, a photo that isn't fully cached has cacheQueued cleared on
                // every live page showing it. Leaving that page then won't call
                // CameraApi.stopDownload on the path the download started here uses.
                if (downloadMode && !item.isCacheUpToDate()) {
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        Object tag = viewPager.getChildAt(i).getTag();
                        if (tag != null) {
                            PagerHolder holder = (PagerHolder) tag;
                            if (holder.item.isSameFile(item) && holder.item.mediaType == MediaFileInfo.IMAGE) {
                                holder.cacheQueued = false;
                            }
                        }
                    }
                    // After queueing the full download, the preview is popped off the back stack.
                    // Outside download mode, or once the file is cached, the same button shares
                    // instead.
                    mediaManager.queueDownload(item);
                    MainActivity.activeInstance.getSupportFragmentManager().popBackStack();
                } else {
                    mediaManager.shareItem(activity, item);
                }
            }
        });

        actionBar.getRight3Image().setVisibility(View.GONE);

        // Scales inflated views against a 1080 x 1920 reference. The root, every pager page and
        // every list row go through this same instance.
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
        View rootView = inflater.inflate(AppResources.layout.fragment_preview, container, false);
        scaler.scale(rootView);

        viewPager = rootView.findViewById(AppResources.id.vp);
        listView = rootView.findViewById(AppResources.id.lv);

        // The adapters are attached before reloadItems runs, so its notifyDataSetChanged calls
        // reach the views.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // A fling stops caching and coming to rest restarts it. The restart recomputes the
        // visible-first order for the rows where the list stopped. Touch scrolling leaves caching
        // as it is.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        startCaching();
                        break;
                    case SCROLL_STATE_FLING:
                        stopCaching();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Must run after the adapters are attached and before the search below, which looks up
        // initialItem in the filtered items.
        reloadItems();

        // Matching is by path. An item excluded by filterMode, or a companion video that
        // reloadItems keeps out of the list, is not found, and the preview opens on index 0.
        currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(initialItem.path)) {
                currentIndex = i;
                break;
            }
        }
        // setSelection positions the list at the row. selectItem then applies the highlight, the
        // icons, the download requests and the pager position.
        listView.setSelection(currentIndex);
        selectItem(currentIndex);

        // Registered here and unregistered in onDestroyView, so thumbnail broadcasts only reach a
        // fragment that has a view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_FLASH_FILE_INFO");
        activity.registerReceiver(flashInfoReceiver, intentFilter);

        updateLayoutForOrientation();
        mediaManager.addListener(mediaListener);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Singletons and the empty collections are created here, before onCreateView, because
        // reloadItems and the adapters rely on items and itemsByKey being non-null.
        actionBar = FNActionBar.getInstance();
        mediaManager = FileManager.getInstance();
        items = new ArrayList<MediaFileInfo>();
        itemsByKey = new HashMap<String, MediaFileInfo>();
        mainHandler = new Handler();
        isVariantPackage = getActivity().getPackageName().equals("com.example.viewer");
    }

    /**
     * Caching that onPause stopped starts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        startCaching();
    }

    @Override
    public void onPause() {
        // Caching stops on every pause. The remaining steps run in download mode only: queued
        // photo cache downloads are cancelled and playing videos are stopped, while their views
        // are left as they were. Outside download mode, playback is not touched here.
        stopCaching();
        if (downloadMode) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                Object tag = viewPager.getChildAt(i).getTag();
                if (tag != null) {
                    PagerHolder holder = (PagerHolder) tag;
                    if (holder.item.mediaType == MediaFileInfo.IMAGE) {
                        if (holder.cacheQueued) {
                            CameraApi.stopDownload(holder.item.path, false);
                            holder.cacheQueued = false;
                        }
                    } else if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                        holder.handler.removeMessages(2);
                        holder.handler.removeMessages(0);
                        if (holder.isPlaying) {
                            if (holder.videoView.getVisibility() == View.VISIBLE) {
                                holder.videoView.stopPlayback();
                            } else if (holder.fnVideoView.getVisibility() == View.VISIBLE) {
                                holder.fnVideoView.stop();
                            }
                            holder.isPlaying = false;
                        }
                    }
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Undoes the two registrations made at the end of onCreateView.
        mediaManager.removeListener(mediaListener);
        activity.unregisterReceiver(flashInfoReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relays out the pager and action bar for the new orientation first, then fixes the
        // playing video pages' controls.
        updateLayoutForOrientation();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            Object tag = viewPager.getChildAt(i).getTag();
            if (tag != null) {
                PagerHolder holder = (PagerHolder) tag;
                // A playing video whose action bar is hidden keeps its controls and play button
                // invisible after the layout change, the same state the hide message would
                // produce.
                if (holder.item.mediaType == MediaFileInfo.VIDEO && holder.isPlaying && !actionBar.isShowing()) {
                    holder.controlLayout.setVisibility(View.INVISIBLE);
                    holder.playButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Restarts caching so the visible-first order is recomputed from the new layout.
        startCaching();
    }

    /**
     * Only page selection is acted on. Every selected page goes through selectItem, which does all
     * per-page start and stop work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // Builds one page for position and tags its view with a PagerHolder. Every video page gets
        // a handler on every path, because selectItem, handleBackPress, onPause() and page removal call
        // holder.handler.removeMessages on any video page. Photo pages leave the video fields null
        // and video pages leave photoView null, so code reading a holder checks mediaType first.
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final MediaFileInfo item = items.get(position);
            // Non-null only in download mode, for a video whose companion file reloadItems stored
            // under this name. It selects the cached companion as play source and the stream path
            // for some cameras.
            final MediaFileInfo matchedItem = itemsByKey.get(item.name.toLowerCase());
            final PagerHolder holder = new PagerHolder();
            View view;

            holder.position = position;
            holder.item = item;
            holder.matchedItem = matchedItem;
            holder.cacheQueued = false;
            holder.isPlaying = false;

            // Video pages are built with the video layout. Anything that is not a VIDEO, including
            // types other than IMAGE, falls to the photo layout.
            if (item.mediaType == MediaFileInfo.VIDEO) {
                view = LayoutInflater.from(activity).inflate(AppResources.layout.adapter_videoitem, null);
                scaler.scale(view);

                holder.controlLayout = view.findViewById(AppResources.id.rl_control);
                holder.fnVideoView = view.findViewById(AppResources.id.fnvv_preview);
                holder.videoView = view.findViewById(AppResources.id.vv_preview);
                holder.previewThumbnail = view.findViewById(AppResources.id.img_thumbnail);
                holder.seekBar = view.findViewById(AppResources.id.sb);
                holder.seekThumb = view.findViewById(AppResources.id.thumb);
                holder.playButton = view.findViewById(AppResources.id.img_play);
                holder.busyLayout = view.findViewById(AppResources.id.ll_busy);
                holder.errorText = view.findViewById(AppResources.id.txt_error);
                holder.timeText = view.findViewById(AppResources.id.txt_time);
                holder.lengthText = view.findViewById(AppResources.id.txt_length);
                holder.modeText = view.findViewById(AppResources.id.txt_mode);

                holder.busyLayout.setAnimation(null);
                holder.busyLayout.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
                holder.controlLayout.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.GONE);

                // The seek bar thumb is made from the bitmap of the seekThumb image, scaled to
                // seekThumb's layout size after scaler.scale has adjusted it. seekThumb is then
                // hidden and only supplies the picture. The cast assumes that image is a
                // BitmapDrawable.
                holder.seekBar.setThumb(new BitmapDrawable(PreviewFragment.this.getActivity().getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) holder.seekThumb.getDrawable()).getBitmap(), holder.seekThumb.getLayoutParams().width, holder.seekThumb.getLayoutParams().height, true)));
                holder.seekThumb.setVisibility(View.GONE);

                // Decoded on the main thread from the thumbnail file when it exists; otherwise the
                // default video picture is shown.
                if (item.getThumbFile().exists()) {
                    holder.previewThumbnail.setImageBitmap(BitmapFactory.decodeFile(item.getThumbFile().getAbsolutePath()));
                } else {
                    holder.previewThumbnail.setImageResource(AppResources.drawable.default_video);
                }

                // Returning true consumes every event on the thumbnail. In landscape a tap toggles
                // the action bar. A press at (100, 100) released at (130, 140) is exactly 50 px
                // away, which is not less than 50, so it does not toggle.
                holder.previewThumbnail.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownX = motionEvent.getRawX();
                                touchDownY = motionEvent.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    double distance = Math.sqrt((touchDownX - motionEvent.getRawX()) * (touchDownX - motionEvent.getRawX()) + (touchDownY - motionEvent.getRawY()) * (touchDownY - motionEvent.getRawY()));
                                    if (distance < 50)
                                        if (actionBar.isShowing())
                                            actionBar.hide();
                                        else
                                            actionBar.show();
                                }
                                break;
                        }
                        return true;
                    }
                });

                holder.previewThumbnail.setVisibility(View.VISIBLE);

                // Labels the page with the "httpMode" preference. The label starts hidden, and
                // each playback state change sets it GONE again.
                boolean httpMode = MyApplication.getPreferences().getBoolean("httpMode", false);
                holder.modeText.setText(httpMode ? "HTTP" : "RTSP");
                holder.modeText.setVisibility(View.GONE);

                holder.modeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the stored preference and relabels every live video page so all
                        // pages show the same mode.
                        boolean httpMode = !MyApplication.getPreferences().getBoolean("httpMode", false);
                        MyApplication.getPreferences().edit().putBoolean("httpMode", httpMode).commit();
                        for (int i = 0; i < viewPager.getChildCount(); i++) {
                            PagerHolder pagerHolder = (PagerHolder) viewPager.getChildAt(i).getTag();
                            if (pagerHolder.item.mediaType == MediaFileInfo.VIDEO && pagerHolder.modeText != null)
                                pagerHolder.modeText.setText(httpMode ? "HTTP" : "RTSP");
                        }
                    }
                });

                // Chooses a local file to play. Outside download mode it is item.path if that file
                // exists. In download mode it is the item's own file when its cache is up to date,
                // or else the companion's file when that is up to date. If none applies, playFile
                // stays null and the page streams from the camera.
                File playFile = null;
                if (!downloadMode) {
                    File file = new File(item.path);
                    playFile = file.exists() ? file : null;
                } else if (item.isCacheUpToDate()) {
                    playFile = item.getFile();
                } else if (matchedItem != null && matchedItem.isCacheUpToDate()) {
                    playFile = matchedItem.getFile();
                }

                final File fPlayFile = playFile;

                // Three setups follow. A local page with no file shows the error text and no play
                // button. A download-mode page with no file, no companion and a false CameraStatus
                // test gets a play button that only shows a toast. Everything else gets the full
                // player.
                if (fPlayFile == null && !downloadMode) {
                    holder.handler = new Handler();
                    holder.busyLayout.setAnimation(null);
                    holder.busyLayout.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.errorText.setVisibility(View.VISIBLE);
                } else if (fPlayFile == null && matchedItem == null && !CameraStatus.isNovatek()) {
                    holder.handler = new Handler();
                    holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_no_small_file), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // what 0: hide the controls, what 1: show them
                    holder.handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Messages can still arrive after the fragment is detached. isAdded()
                            // keeps getResources() and the view calls from running then.
                            if (PreviewFragment.this.isAdded()) {
                                switch (msg.what) {
                                    case 0:
                                        if (holder.isPlaying && holder.playButton.getVisibility() != View.INVISIBLE) {
                                            holder.playButton.setVisibility(View.INVISIBLE);
                                        }
                                        if (holder.isPlaying && holder.controlLayout.getVisibility() != View.INVISIBLE) {
                                            holder.controlLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (holder.isPlaying && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (actionBar.isShowing())
                                                actionBar.hide();
                                        }
                                        break;
                                    case 1:
                                        if (holder.playButton.getVisibility() != View.VISIBLE) {
                                            holder.playButton.setVisibility(View.VISIBLE);
                                        }
                                        if (holder.isPlaying) {
                                            if (holder.controlLayout.getVisibility() != View.VISIBLE) {
                                                holder.controlLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else if (holder.controlLayout.getVisibility() != View.INVISIBLE) {
                                            holder.controlLayout.setVisibility(View.INVISIBLE);
                                        }
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (!actionBar.isShowing())
                                                actionBar.show();
                                        }
                                        // Each show reschedules the hide, so while playing the
                                        // controls disappear 5000 ms after the last show or the
                                        // last seek.
                                        holder.handler.removeMessages(0);
                                        if (holder.isPlaying)
                                            holder.handler.sendEmptyMessageDelayed(0, 5000);
                                        break;
                                }
                            }
                        }
                    };

                    holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                // Progress is counted in seconds because onProgress sets the
                                // maximum to the duration divided by 1000. Dragging to 75 seeks to
                                // 75000 ms and shows "01:15".
                                long position = progress * 1000;
                                holder.fnVideoView.seekTo(position);
                                holder.timeText.setText(formatMillis(position));
                                holder.handler.removeMessages(0);
                                holder.handler.sendEmptyMessageDelayed(0, 5000);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While a session is active the button toggles pause and resume on
                            // fnVideoView. Resuming stops caching again and shows the busy layout.
                            if (holder.isPlaying) {
                                if (holder.fnVideoView.isPlaying()) {
                                    holder.fnVideoView.pause();
                                    holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                                    holder.handler.removeMessages(0);
                                } else {
                                    stopCaching();
                                    holder.fnVideoView.play();
                                    holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
                                    holder.busyLayout.setVisibility(View.VISIBLE);
                                    holder.busyLayout.startAnimation(AnimationUtils.loadAnimation(activity, AppResources.anim.alpha_in));
                                }
                            } else {
                                // Streaming needs the thumbnail to exist first; without it the
                                // page shows the camera-busy toast and plays nothing.
                                if (fPlayFile == null) {
                                    if (!item.getThumbFile().exists()) {
                                        ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_camera_busy), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // dimensions is split on "x" into width and height. A null or
                                    // malformed string leaves both at 0. A part that is not a
                                    // decimal integer makes Integer.parseInt throw.
                                    int width = 0;
                                    int height = 0;
                                    if (item.dimensions != null) {
                                        String[] resolution = item.dimensions.split("x");
                                        if (resolution.length == 2) {
                                            width = Integer.parseInt(resolution[0]);
                                            height = Integer.parseInt(resolution[1]);
                                        }
                                    }
                                    // The size tested is the shorter side. "1920x1080" with
                                    // orientation 60 is rejected by the last clause (1080 >= 1080
                                    // and 60 >= 60). "2560x1440" is rejected by 1440 > 1080.
                                    // "1280x720" with orientation 60 passes. Any orientation above
                                    // 60 is rejected on its own.
                                    int size = Math.min(width, height);
                                    if (size > 1080 || item.orientation != -1 && item.orientation > 60 || size >= 1080 && item.orientation != -1 && item.orientation >= 60) {
                                        ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_file_resolution_too_high), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                // The page switches to the busy state and the listeners are
                                // attached before isPlaying is set. Setting isPlaying here keeps
                                // startCaching from restarting the thread during the 500 ms before
                                // the player starts.
                                stopCaching();
                                holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
                                holder.playButton.setVisibility(View.GONE);
                                holder.busyLayout.setVisibility(View.VISIBLE);
                                holder.busyLayout.startAnimation(AnimationUtils.loadAnimation(activity, AppResources.anim.alpha_in));
                                holder.previewThumbnail.setVisibility(View.GONE);
                                holder.modeText.setVisibility(View.GONE);
                                holder.fnVideoView.setVisibility(View.VISIBLE);
                                holder.fnVideoView.setOnFNVideoViewListener(new VideoViewListener() {
                                    @Override
                                    public void onPrepared(FNVideoView v) {
                                        if (holder.busyLayout.getVisibility() != View.GONE) {
                                            holder.busyLayout.startAnimation(AnimationUtils.loadAnimation(activity, AppResources.anim.alpha_out));
                                            holder.busyLayout.setVisibility(View.GONE);
                                        }
                                        holder.handler.sendEmptyMessage(1);
                                        holder.handler.removeMessages(0);
                                        holder.handler.sendEmptyMessageDelayed(0, 5000);
                                    }

                                    @Override
                                    public void onProgress(FNVideoView v, long current, long duration) {
                                        holder.seekBar.setMax((int) (duration / 1000));
                                        holder.seekBar.setProgress((int) (current / 1000));
                                        holder.timeText.setText(formatMillis(current));
                                        holder.lengthText.setText(formatMillis(duration));
                                    }

                                    @Override
                                    public void onPaused(FNVideoView v) {
                                    }

                                    @Override
                                    public void onCompleted(FNVideoView v) {
                                        // Completion, stop and error all restore the thumbnail
                                        // state and clear isPlaying before sending message 1. With
                                        // isPlaying false, that message shows the play button and
                                        // makes the controls invisible. Caching is then allowed to
                                        // restart.
                                        holder.busyLayout.setAnimation(null);
                                        holder.busyLayout.setVisibility(View.GONE);
                                        holder.fnVideoView.setVisibility(View.GONE);
                                        holder.previewThumbnail.setVisibility(View.VISIBLE);
                                        holder.modeText.setVisibility(View.GONE);
                                        holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                                        holder.fnVideoView.clearDraw();
                                        holder.isPlaying = false;
                                        holder.handler.removeMessages(0);
                                        holder.handler.sendEmptyMessage(1);
                                        startCaching();
                                    }

                                    @Override
                                    public void onStopped(FNVideoView v) {
                                        holder.busyLayout.setAnimation(null);
                                        holder.busyLayout.setVisibility(View.GONE);
                                        holder.fnVideoView.setVisibility(View.GONE);
                                        holder.previewThumbnail.setVisibility(View.VISIBLE);
                                        holder.modeText.setVisibility(View.GONE);
                                        holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                                        holder.fnVideoView.clearDraw();
                                        holder.isPlaying = false;
                                        holder.handler.removeMessages(0);
                                        holder.handler.sendEmptyMessage(1);
                                        startCaching();
                                    }

                                    @Override
                                    public void onError(FNVideoView v) {
                                        holder.busyLayout.setAnimation(null);
                                        holder.busyLayout.setVisibility(View.GONE);
                                        holder.fnVideoView.setVisibility(View.GONE);
                                        holder.previewThumbnail.setVisibility(View.VISIBLE);
                                        holder.modeText.setVisibility(View.GONE);
                                        holder.playButton.setImageResource(android.R.drawable.ic_media_play);
                                        holder.fnVideoView.clearDraw();
                                        holder.isPlaying = false;
                                        holder.handler.removeMessages(0);
                                        holder.handler.sendEmptyMessage(1);
                                        ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_preview_error), Toast.LENGTH_SHORT).show();
                                        startCaching();
                                    }

                                    @Override
                                    public void onHardwareError(FNVideoView v) {
                                        // The page is first reset as on a stop, which clears
                                        // isPlaying. The dialog's yes button then goes through the
                                        // play button's start path, and the delayed start applies
                                        // hardware acceleration 0.
                                        onStopped(v);

                                        new AlertBuilder(activity)
                                                .setTitle(activity.getString(AppResources.string.title_hardware_error))
                                                .setMessage(activity.getString(AppResources.string.msg_hardware_error))
                                                .setNegativeButton(activity.getString(AppResources.string.btn_cancel), null, true)
                                                .setPositiveButton(activity.getString(AppResources.string.btn_yes), new AlertBuilder.ButtonCallback() {
                                                    @Override
                                                    public void onClick(AlertBuilder dialog, int index) {
                                                        // Retry with hardware acceleration switched off
                                                        forceSoftwareDecode = true;
                                                        holder.playButton.callOnClick();
                                                    }
                                                }, true)
                                                .show();
                                    }
                                });
                                // While playing, a tap on the video shows or hides the controls.
                                // The choice depends on whether the play button is currently
                                // visible, and the switch goes through the same messages the
                                // auto-hide uses.
                                holder.fnVideoView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        switch (motionEvent.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                touchDownX = motionEvent.getRawX();
                                                touchDownY = motionEvent.getRawY();
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                double distance = Math.sqrt((touchDownX - motionEvent.getRawX()) * (touchDownX - motionEvent.getRawX()) + (touchDownY - motionEvent.getRawY()) * (touchDownY - motionEvent.getRawY()));
                                                if (distance < 50 && holder.isPlaying) {
                                                    if (holder.playButton.getVisibility() == View.VISIBLE) {
                                                        holder.handler.sendEmptyMessage(0);
                                                    } else {
                                                        holder.handler.sendEmptyMessage(1);
                                                    }
                                                }
                                                break;
                                        }
                                        return true;
                                    }
                                });
                                holder.isPlaying = true;

                                // The player starts 500 ms after the tap on holder.handler.
                                holder.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the page was left, or the fragment removed, during
                                        // the wait, the start is dropped. selectItem,
                                        // handleBackPress, onPause and destroyItem all clear
                                        // isPlaying when they stop a page.
                                        if (!PreviewFragment.this.isAdded() || !holder.isPlaying) {
                                            return;
                                        }
                                        // The four branches choose the source in order: a local or
                                        // cached file as a file URI; a stream for the model named
                                        // in the test; an HTTP stream when the CameraStatus test
                                        // holds; and otherwise an RTSP stream of the companion's
                                        // path. Each branch sets network caching and hardware
                                        // acceleration first, using 0 when forceSoftwareDecode is
                                        // set and -1 otherwise.
                                        if (fPlayFile != null) {
                                            if (holder.fnVideoView.getNetworkCaching() != 500)
                                                holder.fnVideoView.setNetworkCaching(500);
                                            if (forceSoftwareDecode) {
                                                if (holder.fnVideoView.getHardwareAcceleration() != 0)
                                                    holder.fnVideoView.setHardwareAcceleration(0);
                                            } else {
                                                if (holder.fnVideoView.getHardwareAcceleration() != -1)
                                                    holder.fnVideoView.setHardwareAcceleration(-1);
                                            }
                                            // Cleared as soon as it is applied, so a
                                            // software-decode retry affects only the one start
                                            // that follows the dialog.
                                            forceSoftwareDecode = false;
                                            holder.fnVideoView.play(Uri.fromFile(fPlayFile).toString());
                                        } else if (AppState.modelName != null && AppState.modelName.toLowerCase().equals("a12")) {
                                            if (holder.fnVideoView.getNetworkCaching() != 500)
                                                holder.fnVideoView.setNetworkCaching(500);
                                            if (forceSoftwareDecode) {
                                                if (holder.fnVideoView.getHardwareAcceleration() != 0)
                                                    holder.fnVideoView.setHardwareAcceleration(0);
                                            } else {
                                                if (holder.fnVideoView.getHardwareAcceleration() != -1)
                                                    holder.fnVideoView.setHardwareAcceleration(-1);
                                            }
                                            forceSoftwareDecode = false;
                                            holder.fnVideoView.play("rtsp://" + AppState.cameraHost + CameraApi.getStreamPath(matchedItem.path).replace("AAB.", "AB."));
                                        } else if (CameraStatus.isNovatek()) {
                                            if (holder.fnVideoView.getNetworkCaching() != 1000)
                                                holder.fnVideoView.setNetworkCaching(1000);
                                            if (!CameraStatus.isNovatek9666()) {
                                            }
                                            if (forceSoftwareDecode) {
                                                if (holder.fnVideoView.getHardwareAcceleration() != 0)
                                                    holder.fnVideoView.setHardwareAcceleration(0);
                                            } else {
                                                if (holder.fnVideoView.getHardwareAcceleration() != -1)
                                                    holder.fnVideoView.setHardwareAcceleration(-1);
                                            }
                                            forceSoftwareDecode = false;
                                            holder.fnVideoView.play("http://" + AppState.cameraHost + CameraApi.getStreamPath(item.path));
                                        } else {
                                            if (holder.fnVideoView.getNetworkCaching() != 500)
                                                holder.fnVideoView.setNetworkCaching(500);
                                            if (forceSoftwareDecode) {
                                                if (holder.fnVideoView.getHardwareAcceleration() != 0)
                                                    holder.fnVideoView.setHardwareAcceleration(0);
                                            } else {
                                                if (holder.fnVideoView.getHardwareAcceleration() != -1)
                                                    holder.fnVideoView.setHardwareAcceleration(-1);
                                            }
                                            forceSoftwareDecode = false;
                                            holder.fnVideoView.play("rtsp://" + AppState.cameraHost + CameraApi.getStreamPath(matchedItem.path));
                                        }
                                    }
                                }, 500);
                            }
                        }
                    });
                }
            } else {
                // Photo pages have no handler and no video fields, which is why code reading a
                // holder checks mediaType before touching either.
                view = LayoutInflater.from(activity).inflate(AppResources.layout.adapter_photoitem, null);
                scaler.scale(view);

                holder.photoView = view.findViewById(AppResources.id.img);
                holder.previewThumbnail = view.findViewById(AppResources.id.img_thumbnail);
                holder.busyLayout = view.findViewById(AppResources.id.ll_busy);
                holder.errorText = view.findViewById(AppResources.id.txt_error);

                // Chooses what to show in full. Outside download mode it is item.path if that file
                // exists. In download mode it is the full file when the cache is up to date, or
                // else the cache file if it exists. Otherwise filePath stays null.
                File filePath = null;
                if (!downloadMode) {
                    File file = new File(item.path);
                    filePath = file.exists() ? file : null;
                } else if (item.isCacheUpToDate()) {
                    filePath = item.getFile();
                } else if (item.getCacheFile().exists()) {
                    filePath = item.getCacheFile();
                }

                if (filePath != null) {
                    holder.busyLayout.setVisibility(View.VISIBLE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.previewThumbnail.setVisibility(View.GONE);
                    holder.errorText.setVisibility(View.GONE);
                    final File photoFile = filePath;
                    // Decoding runs off the main thread. The result reaches the view through
                    // runOnMainThread and is dropped if isAdded() no longer holds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                            // Each requested side is capped at 1024. A 4000 x 3000 photo asks
                            // decodeSampledBitmap for 1024 x 1024, and an 800 x 600 photo asks for
                            // 800 x 600.
                            int width = options.outWidth > 1024 ? 1024 : options.outWidth;
                            int height = options.outHeight > 1024 ? 1024 : options.outHeight;
                            bitmap = ImageUtils.decodeSampledBitmap(photoFile.getAbsolutePath(), width, height);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PreviewFragment.this.isAdded()) {
                                        holder.photoView.setVisibility(View.VISIBLE);
                                        holder.photoView.setImageBitmap(bitmap);
                                        holder.busyLayout.startAnimation(AnimationUtils.loadAnimation(activity, AppResources.anim.alpha_out));
                                        holder.busyLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }).start();
                } else if (downloadMode) {
                    // With nothing to decode yet, the page shows the thumbnail or the default
                    // photo under a busy layout. It waits for the cache download to finish, after
                    // which flashInfoReceiver swaps in the full image.
                    holder.busyLayout.setVisibility(View.VISIBLE);
                    holder.photoView.setVisibility(View.GONE);
                    if (holder.item.getThumbFile().exists()) {
                        holder.previewThumbnail.setImageBitmap(BitmapFactory.decodeFile(item.getThumbFile().getAbsolutePath()));
                    } else {
                        holder.previewThumbnail.setImageResource(AppResources.drawable.default_photo);
                    }
                    holder.previewThumbnail.setVisibility(View.VISIBLE);
                    holder.errorText.setVisibility(View.GONE);

                    // Only the current page starts transfers here. This covers a current page
                    // built after selectItem ran, such as pages rebuilt after
                    // notifyDataSetChanged, and it uses the same keys and targets as selectItem.
                    if (holder.position == currentIndex) {
                        if (!holder.item.getThumbFile().exists()) {
                            CameraApi.downloadFile(holder.item.size + "|" + holder.item.timestamp, new File(holder.item.getThumbFile().getAbsolutePath() + ".tmp"), holder.item.path, true, 0);
                        }
                        if (!holder.cacheQueued && FileManager.getInstance().hasEnoughSpace(item.size, true)) {
                            CameraApi.startDownload(holder.item.size + "|" + holder.item.timestamp + "|cache", new File(holder.item.getCacheFile().getAbsolutePath() + ".tmp"), holder.item.path, true, 1, true);
                            holder.cacheQueued = true;
                        }
                    }
                } else {
                    // Outside download mode a missing local file leaves only the error text
                    // visible.
                    holder.busyLayout.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.previewThumbnail.setVisibility(View.GONE);
                    holder.errorText.setVisibility(View.VISIBLE);
                }

                // Coordinates paging with panning and zooming of the photo. Every event is still
                // passed to photoView.onTouchEvent at the end, so the image handles it as well.
                holder.photoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownX = event.getRawX();
                                touchDownY = event.getRawY();
                                // scrollStartX is the image's left gap and scrollEndX its right
                                // gap inside the view. A value of 0 means the image touches that
                                // edge.
                                scrollStartX = holder.photoView.imageLeft;
                                scrollEndX = holder.photoView.viewWidth - holder.photoView.imageRight;
                                // Paging is blocked when the image is wider than the view, so a
                                // drag pans the image instead of turning the page. A second finger
                                // always blocks paging and starts a zoom.
                                if (holder.photoView.imageWidth > holder.photoView.viewWidth)
                                    viewPager.setCanSelect(false);
                                touchState = 1;
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                viewPager.setCanSelect(false);
                                touchState = 2;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Let the pager take over once the image is scrolled to an edge
                                if (touchState == 1) {
                                    // At the left edge a drag to the right gives control back to
                                    // the pager, and at the right edge a drag to the left does the
                                    // same. With scrollStartX 0, moving from x 500 to 520 compares
                                    // 520 > 500 and re-enables paging.
                                    if (scrollStartX == 0.0f && (int) event.getRawX() > (int) touchDownX) {
                                        viewPager.setCanSelect(true);
                                    } else if (scrollEndX == 0.0f && (int) event.getRawX() < (int) touchDownX) {
                                        viewPager.setCanSelect(true);
                                    }
                                }
                                break;
                            // Release always re-enables paging and resets touchState. In landscape
                            // a tap within 50 px also toggles the action bar, as on video pages.
                            case MotionEvent.ACTION_UP:
                                viewPager.setCanSelect(true);
                                touchState = 0;
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    double distance = Math.sqrt((touchDownX - event.getRawX()) * (touchDownX - event.getRawX()) + (touchDownY - event.getRawY()) * (touchDownY - event.getRawY()));
                                    if (distance < 50)
                                        if (actionBar.isShowing())
                                            actionBar.hide();
                                        else
                                            actionBar.show();
                                }
                                break;
                        }
                        return holder.photoView.onTouchEvent(event);
                    }
                });
            }

            // The tag is set before the page is added, because selectItem, handleBackPress,
            // onPause, onConfigurationChanged and destroyItem all read holders from the pager's
            // children.
            view.setTag(holder);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are wound down only in download mode, by cancelling a queued photo cache
            // download or stopping a playing video. Outside download mode the view is just
            // removed.
            if (downloadMode) {
                final PagerHolder holder = (PagerHolder) ((View) object).getTag();
                if (holder.item.mediaType == MediaFileInfo.IMAGE && holder.cacheQueued) {
                    CameraApi.stopDownload(holder.item.path, false);
                    holder.cacheQueued = false;
                } else if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                    holder.handler.removeMessages(2);
                    holder.handler.removeMessages(0);
                    if (holder.isPlaying) {
                        if (holder.videoView.getVisibility() == View.VISIBLE) {
                            holder.videoView.stopPlayback();
                        } else if (holder.fnVideoView.getVisibility() == View.VISIBLE) {
                            holder.fnVideoView.stop();
                        }
                        holder.isPlaying = false;
                    }
                }
            }
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged destroys and rebuilds all live pages, so reloadItems and
            // a broadcast with no path both reset page state, including playback.
            return POSITION_NONE;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // Only moves the pager. If the position differs from the current page, onPageSelected
            // runs selectItem; tapping the row already selected does nothing more.
            viewPager.setCurrentItem(position);
        }
    };

    /**
     * Rows are built from items by position. The selected row's background follows currentIndex,
     * and the text is rebuilt in full on each call.
     */
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ListHolder holder;
            MediaFileInfo item = items.get(position);
            MediaFileInfo matchedItem = itemsByKey.get(item.name.toLowerCase());

            // A recycled view reuses its ListHolder, and a fresh one is inflated, scaled and
            // tagged once.
            if (view == null) {
                holder = new ListHolder();
                view = LayoutInflater.from(activity).inflate(AppResources.layout.adapter_listitem, null);
                scaler.scale(view);

                holder.root = view.findViewById(AppResources.id.adapter_listitem);
                holder.itemLayout = view.findViewById(AppResources.id.rl_item);
                holder.titleText = view.findViewById(AppResources.id.txt_title);
                holder.firstText = view.findViewById(AppResources.id.txt_first);
                holder.secondText = view.findViewById(AppResources.id.txt_second);
                holder.durationText = view.findViewById(AppResources.id.txt_duration);
                holder.thumbnail = view.findViewById(AppResources.id.img);
                holder.lockIcon = view.findViewById(AppResources.id.img_lock);
                holder.downloadIcon = view.findViewById(AppResources.id.img_download);
                view.setTag(holder);
            } else {
                holder = (ListHolder) view.getTag();
            }

            // Reassigned on each bind so that flashInfoReceiver matches the row against the item
            // it currently shows, not the one it was created for.
            holder.item = item;
            holder.matchedItem = matchedItem;
            holder.titleText.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.downloadIcon.setVisibility(View.GONE);

            if (item.mediaType == MediaFileInfo.VIDEO) {
                if (item.getThumbFile().exists()) {
                    holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(item.getThumbFile().getAbsolutePath()));
                } else {
                    holder.thumbnail.setImageResource(AppResources.drawable.default_video);
                }
                // A negative duration hides the text with INVISIBLE, which keeps its space in the
                // row layout.
                if (item.duration >= 0) {
                    holder.durationText.setText(formatSeconds(item.duration));
                    holder.durationText.setVisibility(View.VISIBLE);
                } else {
                    holder.durationText.setVisibility(View.INVISIBLE);
                }
            } else if (item.mediaType == MediaFileInfo.IMAGE) {
                if (item.getThumbFile().exists()) {
                    holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(item.getThumbFile().getAbsolutePath()));
                } else {
                    holder.thumbnail.setImageResource(AppResources.drawable.default_photo);
                }
                holder.durationText.setVisibility(View.INVISIBLE);
            } else {
                // Types other than video and image show a black fill and no duration.
                holder.thumbnail.setImageResource(AppResources.color.black);
                holder.durationText.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setVisibility(View.VISIBLE);

            holder.lockIcon.setVisibility(item.locked ? View.VISIBLE : View.GONE);
            holder.firstText.setText(item.name != null ? item.name : "");
            holder.firstText.setVisibility(View.VISIBLE);

            // Builds the second line from the time of day, the size and a resolution label, joined
            // by two spaces. A timestamp formatting to 14:03:22 and a size of 52428800 bytes give
            // "14:03:22  50.0 MB". A timestamp of 0 or less leaves out the time.
            String secondaryText = "";
            if (item.timestamp > 0) {
                secondaryText += secondaryText + new SimpleDateFormat("HH:mm:ss").format(item.timestamp);
            }
            secondaryText += (secondaryText.equals("") ? formatSize(item.size) : "  " + formatSize(item.size));

            boolean labelSet = false;

            // When labels are enabled, only exact upper-cased dimension strings get a label. Most
            // video labels add the orientation value followed by "F" when it is positive.
            // "1920x1080" with 30 becomes "1080P  30F", and photos get a pixel-count label such as
            // "12M".
            if (MyApplication.useResolutionLabels()) {
                if (item.dimensions != null) {
                    String dimensions = item.dimensions.toUpperCase();
                    if (item.mediaType == MediaFileInfo.VIDEO) {
                        if (dimensions.equals("2880X2160")) {
                            secondaryText += (secondaryText.equals("") ? "4K" : "  4K");
                            labelSet = true;
                        } else if (dimensions.equals("2560X1440")) {
                            secondaryText += (secondaryText.equals("") ? "2K" : "  2K");
                            labelSet = true;
                        } else if (dimensions.equals("1920X1080")) {
                            secondaryText += (secondaryText.equals("") ? "1080P" : "  1080P");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("1920X1080")) {
                            secondaryText += (secondaryText.equals("") ? "1080P" : "  1080P");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("1280X720")) {
                            secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("1280X720")) {
                            secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("1280X720")) {
                            secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("848X480")) {
                            secondaryText += (secondaryText.equals("") ? "WVGA" : "  WVGA");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("640X480")) {
                            secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("640X480")) {
                            secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        } else if (dimensions.equals("320X240")) {
                            secondaryText += (secondaryText.equals("") ? "QVGA" : "  QVGA");
                            if (item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? item.orientation + "F" : "  " + item.orientation + "F");
                            labelSet = true;
                        }
                    } else if (item.mediaType == MediaFileInfo.IMAGE) {
                        if (dimensions.equals("5120X3840")) {
                            secondaryText += (secondaryText.equals("") ? "20M" : "  20M");
                            labelSet = true;
                        } else if (dimensions.equals("4608X3456")) {
                            secondaryText += (secondaryText.equals("") ? "16M" : "  16M");
                            labelSet = true;
                        } else if (dimensions.equals("4320X3240")) {
                            secondaryText += (secondaryText.equals("") ? "14M" : "  14M");
                            labelSet = true;
                        } else if (dimensions.equals("4032X3024")) {
                            secondaryText += (secondaryText.equals("") ? "12M" : "  12M");
                            labelSet = true;
                        } else if (dimensions.equals("3648X2736")) {
                            secondaryText += (secondaryText.equals("") ? "10M" : "  10M");
                            labelSet = true;
                        } else if (dimensions.equals("3264X2448")) {
                            secondaryText += (secondaryText.equals("") ? "8M" : "  8M");
                            labelSet = true;
                        } else if (dimensions.equals("2592X1944")) {
                            secondaryText += (secondaryText.equals("") ? "5M" : "  5M");
                            labelSet = true;
                        } else if (dimensions.equals("2048X1536")) {
                            secondaryText += (secondaryText.equals("") ? "3M" : "  3M");
                            labelSet = true;
                        } else if (dimensions.equals("640X480")) {
                            secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                            labelSet = true;
                        }
                    }
                }
            }


            // With no label, the raw dimensions are shown with "X" turned into "×", followed by
            // the orientation value and "P". For example, "1920x1080" with 30 gives "1920×1080
            // 30P".
            if (!labelSet) {

                if (item.dimensions != null)
                    secondaryText += (secondaryText.equals("") ? item.dimensions.toUpperCase().replace("X", "×") : "  " + item.dimensions.toUpperCase().replace("X", "×"));
                if (item.orientation > 0)
                    secondaryText += (secondaryText.equals("") ? item.orientation + "P" : "  " + item.orientation + "P");

            }

            holder.secondText.setText(secondaryText);
            holder.secondText.setVisibility(View.VISIBLE);

            // Uses the same two background resources selectItem uses, so recycled rows keep the
            // highlight consistent.
            holder.root.setBackgroundResource(position == currentIndex ? AppResources.color.file_list_item_bg_selected : AppResources.color.file_list_item_bg);

            return view;
        }
    };

    private FileListener mediaListener = new FileListener() {
        @Override
        public void onListChanged(ArrayList<MediaFileInfo> items) {
            // Items are rebuilt before the selection is checked, because the index comparisons
            // below use the new list.
            reloadItems();
            // An empty list closes the preview. An index past the end moves to the last item, so
            // with 5 items at index 4 and one removed, index 3 is selected. Otherwise the same
            // index is selected again, and it may now hold a different file.
            if (PreviewFragment.this.items.size() == 0) {
                MainActivity.activeInstance.getSupportFragmentManager().popBackStack();
            } else if (currentIndex > PreviewFragment.this.items.size() - 1) {
                selectItem(PreviewFragment.this.items.size() - 1);
            } else {
                selectItem(currentIndex);
            }
        }

        @Override
        public void onDirectoryChanged(boolean successful, String name, ArrayList<MediaFileInfo> items) {
            // A failed directory change only shows a toast. The list is rebuilt in both cases,
            // without choosing a new selection.
            if (!successful) {
                ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_known_error), Toast.LENGTH_SHORT).show();
            }
            reloadItems();
        }
    };

    /**
     * Refreshes the views for one path after its thumbnail or cached file has been produced.
     * Senders include the caching thread in this class.
     */
    private BroadcastReceiver flashInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_FLASH_FILE_INFO")) {
                String path = intent.getStringExtra("srcPath");
                // A broadcast with no srcPath refreshes both adapters. For the pager that means
                // rebuilding every live page.
                if (path == null) {
                    // No single file given: refresh everything
                    listAdapter.notifyDataSetChanged();
                    pagerAdapter.notifyDataSetChanged();
                    return;
                }
                // Only rows currently laid out are checked, and the first row matching the path is
                // updated. Rows off screen get the new data from getView when they are bound
                // again.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    Object tag = listView.getChildAt(i).getTag();
                    if (tag == null)
                        continue;
                    ListHolder holder = (ListHolder) tag;
                    if (holder.item == null)
                        continue;
                    if (path.equals(holder.item.path)) {
                        if (holder.item.getThumbFile().exists()) {
                            // loadInfo runs only once the thumbnail exists, before the text
                            // below is rebuilt from the item.
                            holder.item.loadInfo();
                            holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(holder.item.getThumbFile().getAbsolutePath()));
                        }
                        // Rebuilds the second line exactly as listAdapter.getView does, including
                        // the label tables. A change to the format must be made in both places to
                        // keep rows consistent.
                        String secondaryText = "";
                        if (holder.item.timestamp > 0) {
                            secondaryText += secondaryText + new SimpleDateFormat("HH:mm:ss").format(holder.item.timestamp);
                        }
                        secondaryText += (secondaryText.equals("") ? formatSize(holder.item.size) : "  " + formatSize(holder.item.size));

                        boolean labelSet = false;


                        if (MyApplication.useResolutionLabels()) {
                            if (holder.item.dimensions != null) {
                                String dimensions = holder.item.dimensions.toUpperCase();
                                if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                                    if (dimensions.equals("2880X2160")) {
                                        secondaryText += (secondaryText.equals("") ? "4K" : "  4K");
                                        labelSet = true;
                                    } else if (dimensions.equals("2560X1440")) {
                                        secondaryText += (secondaryText.equals("") ? "2K" : "  2K");
                                        labelSet = true;
                                    } else if (dimensions.equals("1920X1080")) {
                                        secondaryText += (secondaryText.equals("") ? "1080P" : "  1080P");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("1920X1080")) {
                                        secondaryText += (secondaryText.equals("") ? "1080P" : "  1080P");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("1280X720")) {
                                        secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("1280X720")) {
                                        secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("1280X720")) {
                                        secondaryText += (secondaryText.equals("") ? "720P" : "  720P");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("848X480")) {
                                        secondaryText += (secondaryText.equals("") ? "WVGA" : "  WVGA");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("640X480")) {
                                        secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("640X480")) {
                                        secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    } else if (dimensions.equals("320X240")) {
                                        secondaryText += (secondaryText.equals("") ? "QVGA" : "  QVGA");
                                        if (holder.item.orientation > 0)
                                            secondaryText += (secondaryText.equals("") ? holder.item.orientation + "F" : "  " + holder.item.orientation + "F");
                                        labelSet = true;
                                    }
                                } else if (holder.item.mediaType == MediaFileInfo.IMAGE) {
                                    if (dimensions.equals("5120X3840")) {
                                        secondaryText += (secondaryText.equals("") ? "20M" : "  20M");
                                        labelSet = true;
                                    } else if (dimensions.equals("4608X3456")) {
                                        secondaryText += (secondaryText.equals("") ? "16M" : "  16M");
                                        labelSet = true;
                                    } else if (dimensions.equals("4320X3240")) {
                                        secondaryText += (secondaryText.equals("") ? "14M" : "  14M");
                                        labelSet = true;
                                    } else if (dimensions.equals("4032X3024")) {
                                        secondaryText += (secondaryText.equals("") ? "12M" : "  12M");
                                        labelSet = true;
                                    } else if (dimensions.equals("3648X2736")) {
                                        secondaryText += (secondaryText.equals("") ? "10M" : "  10M");
                                        labelSet = true;
                                    } else if (dimensions.equals("3264X2448")) {
                                        secondaryText += (secondaryText.equals("") ? "8M" : "  8M");
                                        labelSet = true;
                                    } else if (dimensions.equals("2592X1944")) {
                                        secondaryText += (secondaryText.equals("") ? "5M" : "  5M");
                                        labelSet = true;
                                    } else if (dimensions.equals("2048X1536")) {
                                        secondaryText += (secondaryText.equals("") ? "3M" : "  3M");
                                        labelSet = true;
                                    } else if (dimensions.equals("640X480")) {
                                        secondaryText += (secondaryText.equals("") ? "VGA" : "  VGA");
                                        labelSet = true;
                                    }
                                }
                            }
                        }


                        if (!labelSet) {

                            if (holder.item.dimensions != null)
                                secondaryText += (secondaryText.equals("") ? holder.item.dimensions.toUpperCase().replace("X", "×") : "  " + holder.item.dimensions.toUpperCase().replace("X", "×"));
                            if (holder.item.orientation > 0)
                                secondaryText += (secondaryText.equals("") ? holder.item.orientation + "P" : "  " + holder.item.orientation + "P");

                        }

                        holder.secondText.setText(secondaryText);
                        holder.secondText.setVisibility(View.VISIBLE);
                        // Shows the duration once it is known, but does not hide it for a negative
                        // value, unlike getView.
                        if (holder.item.duration >= 0) {
                            holder.durationText.setText(formatSeconds(holder.item.duration));
                            holder.durationText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // Updates at most one page, the first one whose item path matches.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    Object tag = viewPager.getChildAt(i).getTag();
                    if (tag == null)
                        continue;
                    PagerHolder holder = (PagerHolder) tag;
                    if (holder.item == null)
                        continue;
                    if (path.equals(holder.item.path)) {
                        if (holder.item.mediaType == MediaFileInfo.VIDEO) {
                            if (holder.item.getThumbFile().exists())
                                holder.previewThumbnail.setImageBitmap(BitmapFactory.decodeFile(holder.item.getThumbFile().getAbsolutePath()));
                        } else if (holder.item.mediaType == MediaFileInfo.IMAGE) {
                            // Until the full photo or its cache exists, only the thumbnail is
                            // refreshed. Once either exists, a page still showing its thumbnail
                            // decodes the full image off the main thread and replaces the
                            // thumbnail with it.
                            if (!holder.item.getCacheFile().exists() && !holder.item.isCacheUpToDate()) {
                                if (holder.item.getThumbFile().exists())
                                    holder.previewThumbnail.setImageBitmap(BitmapFactory.decodeFile(holder.item.getThumbFile().getAbsolutePath()));
                            } else if (holder.previewThumbnail.getVisibility() == View.VISIBLE) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap;
                                        File photoFile;
                                        // Prefers the cache file when present, and otherwise
                                        // decodes the item's full file.
                                        if (holder.item.getCacheFile().exists()) {
                                            photoFile = holder.item.getCacheFile();
                                        } else {
                                            photoFile = holder.item.getFile();
                                        }

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                                        // Caps each side at 1024, as instantiateItem does, before
                                        // handing the result to runOnMainThread. The result is
                                        // discarded if the fragment is no longer added.
                                        int width = options.outWidth > 1024 ? 1024 : options.outWidth;
                                        int height = options.outHeight > 1024 ? 1024 : options.outHeight;
                                        bitmap = ImageUtils.decodeSampledBitmap(photoFile.getAbsolutePath(), width, height);
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (PreviewFragment.this.isAdded()) {
                                                    holder.photoView.setVisibility(View.VISIBLE);
                                                    holder.photoView.setImageBitmap(bitmap);
                                                    holder.previewThumbnail.setVisibility(View.GONE);
                                                    holder.busyLayout.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                        break;
                    }
                }
            }
        }
    };
}
