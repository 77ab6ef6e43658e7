/*
 * Shows the media files of one folder, either on the camera (cameraMode) or on the phone, as three
 * pages under a tab bar, with the shared action bar on top. onCreate asks the shared FileManager
 * to browse to the root folder and builds the three FileListFragment pages. onCreateView wires the
 * tabs, the pager and the buttons, and registers fileListener so directory changes update the
 * title. Static helpers find the live instance by the tag "FileFragment" through
 * MainActivity.activeInstance, so other code can query or drive it without holding a reference.
 * Pages report selection through selectionListener, and applySelectMode switches between browsing
 * and acting on the current page's selection.
 */
package com.zenlavik;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.mediainfo.FileListener;
import com.zenlavik.mediainfo.FileManager;
import com.zenlavik.mediainfo.MediaFileInfo;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.widget.AlertBuilder;
import com.zenlavik.widget.FNActionBar;
import com.zenlavik.widget.FNTabLayout;
import com.zenlavik.widget.FNViewPager;
import com.zenlavik.widget.OnTabSelectListener;
import com.zenlavik.widget.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class FileFragment extends Fragment {
    /**
     * Read when the fragment object is built, not when it attaches. It is used for toasts,
     * dialogs, strings and FileManager calls.
     */
    private Activity activity = MainActivity.activeInstance;
    /**
     * Index into fileFragments of the page on screen. Tab clicks and swipes set it, and share,
     * select-all and delete act on that page.
     */
    private int currentTab = 0;
    /**
     * Always three pages, indexes 0, 1 and 2, built in onCreate and rebuilt by setFileMode.
     * pagerAdapter reads this list directly.
     */
    private ArrayList<FileListFragment> fileFragments;
    private FNViewPager viewPager;
    private FNTabLayout tabLayout;
    private ScreenScaler screenAdapter;
    private FNActionBar actionBar;

    private LinearLayout tabDivider;
    private RelativeLayout ctrlLayout;
    private View tabDivider1, tabDivider2;

    private ImageView shareButton, selectAllButton, deleteButton;
    /**
     * Both counts are copied from the last onSelectionChanged call. The select-all button compares
     * them to decide whether to select or clear.
     */
    private int selectedCount = 0;
    private int totalCount = 0;
    private boolean selectMode = false;
    /**
     * Holds 0 or 1 and is persisted under "fileMode". Mode 0 shows the gridview icon and mode 1
     * shows the listview icon.
     */
    private int viewMode = 0;
    /**
     * folderTitle and cameraMode are set only by open(), before the transaction is committed.
     */
    private String folderTitle;
    private boolean cameraMode;

    private FileManager fileManager;
    private Handler handler;

    /**
     * True only when a tagged instance exists and is visible. An added but hidden instance counts
     * as not loaded.
     */
    public static boolean isLoaded() {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return false;
        } else {
            return fragment.isVisible();
        }
    }

    /**
     * False when no instance exists, so callers cannot tell "no fragment" apart from "phone
     * listing".
     */
    public static boolean isCameraMode() {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        return fragment != null && fragment.cameraMode;
    }

    /**
     * 0 without a fragment. tabLayout is only assigned in onCreateView(), so this needs the fragment's view
     * to exist.
     */
    public static int getTabHeight() {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return 0;
        }
        // Reads the layout parameter height, not a measured height.
        return fragment.tabLayout.getLayoutParams().height;
    }

    /**
     * Returns -1 when there is no instance, otherwise the current page index.
     */
    public static int getCurrentTab() {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return -1;
        }
        return fragment.currentTab;
    }

    public static boolean isSelectModeActive() {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return false;
        }
        return fragment.isSelecting();
    }

    /**
     * Select mode hides all three right buttons. Otherwise buttons 2 and 3 show, and button 1
     * shows only outside the delta build and only when its target is reachable. For cameraMode that
     * means the storage folder exists; otherwise a connected camera with a root path.
     */
    public static void refreshRightButtons() {
        // Declared final so the Runnable below can reach it. Views are changed only on the main
        // thread, so the work goes through postToMain.
        final FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment != null) {
            fragment.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (fragment.selectMode) {
                        fragment.actionBar.getRight1Image().setVisibility(View.GONE);
                        fragment.actionBar.getRight2Image().setVisibility(View.GONE);
                        fragment.actionBar.getRight3Image().setVisibility(View.GONE);
                    } else {
                        if (fragment.cameraMode) {
                            // The same visibility rule is repeated in applySelectMode and onCreateView(); all
                            // three copies must change together.
                            fragment.actionBar.getRight1Image().setVisibility(
                                    !MyApplication.isDeltaBuild() && new File(MyApplication.getStoragePath()).exists() ? View.VISIBLE : View.GONE);
                        } else {
                            fragment.actionBar.getRight1Image().setVisibility(
                                    !MyApplication.isDeltaBuild() && CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null ? View.VISIBLE : View.GONE);
                        }

                        fragment.actionBar.getRight2Image().setVisibility(View.VISIBLE);
                        fragment.actionBar.getRight3Image().setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private boolean isSelecting() {
        return selectMode;
    }

    /**
     * Returns null while the activity is finishing. Without reset, an existing instance is
     * returned unchanged and the arguments are ignored: open(false, "X", true) on a phone listing
     * still returns that phone listing.
     */
    public static FileFragment open(boolean reset, String folderTitle, boolean cameraMode) {
        FileFragment fragment = null;
        if (MainActivity.activeInstance.isFinishing()) {
            return null;
        }

        FragmentManager fragmentManager = MainActivity.activeInstance.getSupportFragmentManager();
        fragment = (FileFragment) fragmentManager.findFragmentByTag("FileFragment");

        // folderTitle and cameraMode are plain fields, so they must be set on the new instance
        // before it is committed.
        if (reset || fragment == null) {
            fragment = new FileFragment();
            fragment.folderTitle = folderTitle;
            fragment.cameraMode = cameraMode;
            // The tag is what every static helper looks up. commit() runs later on the main
            // thread, so a lookup made straight after open() may not find the new instance yet.
            fragmentManager.beginTransaction().replace(AppResources.id.fl_container, fragment, "FileFragment").commit();
        }
        return fragment;
    }

    /**
     * Runs the task inline on the main thread. From any other thread it queues on handler, which
     * is only created in onCreate().
     */
    private void postToMain(Runnable runnable) {
        // The looper comparison decides whether the caller is already on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void showToast(final String message) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // A queued toast can run after the fragment has been detached, so it is shown only
                // while the fragment is still added.
                if (isAdded()) {
                    ToastHelper.makeToast(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Does nothing without an instance. tabLayout must exist, so this needs the view to have been
     * built.
     */
    public static void updateTabs(boolean lockUpdate, boolean force) {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment != null) {
            fragment.tabLayout.refresh(lockUpdate, force);
        }
    }

    /**
     * Returns false without an instance, and true when the mode is unchanged or has been applied.
     * For example, viewMode 0 and setFileMode(1) stores 1, removes the three pages, rebuilds them
     * with mode 1, and sets the right3 icon to listview.
     */
    public static boolean setFileMode(int mode) {
        FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return false;
        }
        if (fragment.viewMode == mode) {
            return true;
        }

        fragment.viewMode = mode;

        // commit() writes synchronously, so the next onCreate reads the new mode.
        MyApplication.getPreferences().edit().putInt("fileMode", mode).commit();

        FragmentTransaction transaction = MainActivity.activeInstance.getSupportFragmentManager().beginTransaction();
        for (FileListFragment libraryFragment : fragment.fileFragments) {
            transaction.remove(libraryFragment);
        }
        // The old pages are removed from the activity's FragmentManager in one transaction before
        // the replacements are created.
        transaction.commit();

        fragment.fileFragments.clear();

        // Same arguments and order as in onCreate(), so each page index still matches its tab position.
        FileListFragment photoFragment = FileListFragment.newInstance(0, fragment.cameraMode, 0, mode);
        photoFragment.setSelectionListener(fragment.selectionListener);
        fragment.fileFragments.add(photoFragment);

        FileListFragment videoFragment = FileListFragment.newInstance(1, fragment.cameraMode, 1, mode);
        videoFragment.setSelectionListener(fragment.selectionListener);
        fragment.fileFragments.add(videoFragment);

        FileListFragment videoFFragment = FileListFragment.newInstance(2, fragment.cameraMode, 2, mode);
        videoFFragment.setSelectionListener(fragment.selectionListener);
        fragment.fileFragments.add(videoFFragment);
        // Called after the list is refilled. getItemPosition returns POSITION_NONE, so the pager
        // drops every old page and asks again for all three.
        fragment.pagerAdapter.notifyDataSetChanged();
        fragment.tabLayout.refresh(true, true);

        ImageView rightButton = fragment.actionBar.getRight3Image();
        // A mode other than 0 or 1 leaves the icon as it was.
        if (mode == 0) {
            rightButton.setImageResource(AppResources.drawable.gridview);
        } else if (mode == 1) {
            rightButton.setImageResource(AppResources.drawable.listview);
        }

        return true;
    }

    /**
     * Returns false only without an instance; otherwise back is always consumed. Steps in order:
     * leave select mode, else go up one folder, else open LiveFragment. For example, a stack of
     * root and one subfolder goes up, while a stack holding only root opens the live view.
     */
    public static boolean handleBack(Activity activity) {
        final FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment == null) {
            return false;
        }
        if (fragment.isSelecting()) {
            fragment.applySelectMode(false);
            return true;
        }

        // While a download runs, checkNotDownloading fails, so even a deep stack falls through to
        // LiveFragment.
        if (fragment.fileManager.getPathStack().size() > 1 && CameraStatus.checkNotDownloading(false)) {
            fragment.fileManager.goUp(activity);
        } else {
            LiveFragment.getOrCreate(false);
        }

        return true;
    }

    public static void switchSelectMode(boolean selectMode) {
        final FileFragment fragment = (FileFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag("FileFragment");
        if (fragment != null) {
            fragment.applySelectMode(selectMode);
        }
    }

    /**
     * Pages call this with their totals. For example, 2 of 5 gives the title "(2/5)", the
     * select_all icon, and visible share and delete. 5 of 5 gives select_cancel. 0 of 0 also gives
     * select_cancel, with share and delete hidden.
     */
    private FileListFragment.SelectionListener selectionListener = new FileListFragment.SelectionListener() {
        @Override
        public void onSelectionChanged(int countOfAll, int countOfSelected) {
            totalCount = countOfAll;
            selectedCount = countOfSelected;

            actionBar.setTitle("(" + countOfSelected + "/" + countOfAll + ")", null);

            shareButton.setImageResource(cameraMode ? AppResources.drawable.download : AppResources.drawable.share);
            // INVISIBLE rather than GONE keeps the buttons' space in the control bar.
            shareButton.setVisibility(countOfSelected != 0 && !MyApplication.isDeltaBuild() ? View.VISIBLE : View.INVISIBLE);
            selectAllButton.setImageResource(countOfSelected < countOfAll ? AppResources.drawable.select_all : AppResources.drawable.select_cancel);
            deleteButton.setImageResource(AppResources.drawable.delete);
            deleteButton.setVisibility(countOfSelected != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Entering hides the right buttons, disables the tabs and the pager flag, and shows
     * ctrlLayout. Leaving restores the buttons and the folder title. The actions read
     * fileFragments.get(currentTab), so the page must not change while selecting.
     */
    private void applySelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        if (selectMode) {
            actionBar.getRight1Image().setVisibility(View.GONE);
            actionBar.getRight2Image().setVisibility(View.GONE);
            actionBar.getRight3Image().setVisibility(View.GONE);

            viewPager.setCanSelect(false);
            tabLayout.setEnabled(false);

            ctrlLayout.setVisibility(View.VISIBLE);
            // Selection starts empty on the current page.
            fileFragments.get(currentTab).selectAll(false);
        } else {
            if (cameraMode) {
                actionBar.getRight1Image().setVisibility(!MyApplication.isDeltaBuild() && new File(MyApplication.getStoragePath()).exists() ? View.VISIBLE : View.GONE);
            } else {
                actionBar.getRight1Image().setVisibility(!MyApplication.isDeltaBuild() && CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null ? View.VISIBLE : View.GONE);
            }
            actionBar.getRight2Image().setVisibility(View.VISIBLE);
            actionBar.getRight3Image().setVisibility(View.VISIBLE);

            viewPager.setCanSelect(true);
            tabLayout.setEnabled(true);

            ctrlLayout.setVisibility(View.GONE);
            fileFragments.get(currentTab).selectAll(false);
            // Replaces the "(selected/all)" title that selectionListener set.
            actionBar.setTitle(folderTitle, fileManager.getCurrentPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // actionBar and fileManager are set in onCreate(), which must have run before the view is built.
        actionBar.setCoverMode(false);
        actionBar.reset();
        screenAdapter = new ScreenScaler(activity, 1080, 1920, 0);

        View root = inflater.inflate(AppResources.layout.fragment_file, container, false);
        screenAdapter.scale(root);

        ctrlLayout = root.findViewById(AppResources.id.rl_ctrl);

        tabDivider = root.findViewById(AppResources.id.ll_tab_divider);
        viewPager = root.findViewById(AppResources.id.vp);
        tabLayout = root.findViewById(AppResources.id.tb);

        tabDivider1 = root.findViewById(AppResources.id.tb_divider1);
        tabDivider2 = root.findViewById(AppResources.id.tb_divider2);

        tabLayout.getBackgroundLayout().setBackgroundResource(AppResources.color.tab_bg);
        // Three tabs, one for each entry in fileFragments.
        tabLayout.setTabCount(3);
        tabLayout.getTabBackgroundImage().setBackgroundResource(AppResources.color.tab_bg_selected);

        tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all_selected);
        tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
        tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

        // The starting divider state matches the tab 0 case in the click listener below.
        tabDivider1.setVisibility(View.INVISIBLE);
        tabDivider2.setVisibility(View.VISIBLE);

        ((ViewGroup) root).removeView(tabDivider);
        // A view must have no parent before addView, hence the removeView just above.
        tabLayout.addView(tabDivider);

        // The images and dividers follow the same table as onPageSelected. When the position
        // changes, setCurrentItem also fires pageChangeListener, which sets them again and selects
        // the tab. Positions outside 0 to 2 highlight no tab and show both dividers.
        tabLayout.setOnTabClickListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(View layout, int position) {
                if (position == 0) {
                    tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all_selected);
                    tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                    tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                    tabDivider1.setVisibility(View.INVISIBLE);
                    tabDivider2.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                    tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video_selected);
                    tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                    tabDivider1.setVisibility(View.INVISIBLE);
                    tabDivider2.setVisibility(View.INVISIBLE);
                } else if (position == 2) {
                    tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                    tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                    tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo_selected);

                    tabDivider1.setVisibility(View.VISIBLE);
                    tabDivider2.setVisibility(View.INVISIBLE);
                } else {
                    tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                    tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                    tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                    tabDivider1.setVisibility(View.VISIBLE);
                    tabDivider2.setVisibility(View.VISIBLE);
                }

                currentTab = position;
                viewPager.setCurrentItem(position);
            }
        });
        // The adapter serves the pages already built in onCreate.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        shareButton = root.findViewById(AppResources.id.img1);
        selectAllButton = root.findViewById(AppResources.id.img2);
        deleteButton = root.findViewById(AppResources.id.img3);

        // The title combines folderTitle with the path FileManager currently holds.
        actionBar.setTitle(folderTitle, fileManager.getCurrentPath());

        // Right1 switches listings. From the camera listing (cameraMode) it opens the phone folder
        // with cameraMode false, and from the phone listing it opens the camera folder with
        // cameraMode true.
        final ImageView leftButton = actionBar.getRight1Image();
        if (cameraMode) {
            leftButton.setImageResource(AppResources.drawable.folder_local);
            leftButton.setVisibility(!MyApplication.isDeltaBuild() && new File(MyApplication.getStoragePath()).exists() ? View.VISIBLE : View.GONE);
        } else {
            leftButton.setImageResource(AppResources.drawable.folder_camera);
            leftButton.setVisibility(!MyApplication.isDeltaBuild() && CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null ? View.VISIBLE : View.GONE);
        }
        // The conditions are checked again on click, because visibility was computed earlier and
        // storage or camera state may have changed since. In the camera branch, a failed readiness
        // or download check opens nothing and shows no toast from here.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraMode) {
                    if (new File(MyApplication.getStoragePath()).exists()) {
                        FileFragment.open(true, activity.getString(AppResources.string.title_phone_folder), false);
                    } else {
                        showToast(activity.getString(AppResources.string.msg_no_files));
                    }
                } else {
                    if (CameraStatus.isConnectedOrWarn(false) && AppState.cameraRootPath != null) {
                        // Which readiness check runs depends on the camera type reported by
                        // CameraStatus.
                        boolean ready = CameraStatus.isNovatek() ? CameraStatus.isReadyToCapture(true) : CameraStatus.isCameraReady(true);
                        if (ready && (!CameraStatus.isAmbarella() || CameraStatus.checkNotDownloading(true))) {
                            FileFragment.open(true, activity.getString(AppResources.string.title_camera_folder), true);
                        }
                    } else {
                        showToast(activity.getString(AppResources.string.msg_no_files));
                    }
                }
            }
        });

        ImageView rightButton2 = actionBar.getRight2Image();
        rightButton2.setImageResource(AppResources.drawable.select_mode);
        rightButton2.setVisibility(View.VISIBLE);
        // Toggles select mode; the same button is hidden while selecting.
        rightButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelecting()) {
                    applySelectMode(true);
                } else {
                    applySelectMode(false);
                }
            }
        });

        ImageView rightButton3 = actionBar.getRight3Image();
        if (viewMode == 0) {
            rightButton3.setImageResource(AppResources.drawable.gridview);
        } else if (viewMode == 1) {
            rightButton3.setImageResource(AppResources.drawable.listview);
        }
        rightButton3.setVisibility(View.VISIBLE);

        // Toggles between mode 0 and mode 1. Any other viewMode value does nothing.
        rightButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewMode == 0) {
                    setFileMode(1);
                } else if (viewMode == 1) {
                    setFileMode(0);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In cameraMode the selected items are downloaded only after confirmation.
                // Otherwise they are shared at once. Either way select mode ends.
                if (cameraMode) {
                    new AlertBuilder(activity)
                            .setMessage(activity.getString(AppResources.string.msg_file_download))
                            .setNegativeButton(activity.getString(AppResources.string.btn_cancel), null, true)
                            .setPositiveButton(activity.getString(AppResources.string.btn_download), new AlertBuilder.ButtonCallback() {
                                @Override
                                public void onClick(AlertBuilder builder, int which) {
                                    // The selection is read when the user confirms, from the page
                                    // at currentTab, which cannot change while selecting.
                                    fileManager.queueDownloads(fileFragments.get(currentTab).getSelectedItems(false));
                                    applySelectMode(false);
                                }
                            }, true).show();
                } else {
                    fileManager.shareItems(activity, fileFragments.get(currentTab).getSelectedItems(false));
                    applySelectMode(false);
                }
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 3 of 5 selected selects all, and 5 of 5 clears. With 0 of 0 it
                // clears.
                if (selectedCount < totalCount) {
                    fileFragments.get(currentTab).selectAll(true);
                } else {
                    fileFragments.get(currentTab).selectAll(false);
                }
            }
        });
        // Delete always asks for confirmation, unlike phone-side sharing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertBuilder(activity)
                        .setMessage(activity.getString(AppResources.string.msg_file_delete))
                        .setNegativeButton(activity.getString(AppResources.string.btn_cancel), null, true)
                        .setPositiveButton(activity.getString(AppResources.string.btn_delete), new AlertBuilder.ButtonCallback() {
                            @Override
                            public void onClick(AlertBuilder builder, int which) {
                                fileManager.deleteItems(activity, fileFragments.get(currentTab).getSelectedItems(true));
                                applySelectMode(false);
                            }
                        }, true).show();
            }
        });

        // Paired with removeListener in onDestroyView(). A rebuilt view registers fileListener again.
        fileManager.addListener(fileListener);
        return root;
    }

    /**
     * Built with the activity's FragmentManager, so the pages live there. setFileMode and
     * onDestroyView therefore remove them explicitly through that manager.
     */
    private FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(MainActivity.activeInstance.getSupportFragmentManager()) {
        @Override
        public int getItemPosition(Object object) {
            // pages are always recreated when the list changes
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances instead of creating new ones, so their selection
            // listeners stay attached.
            return fileFragments.get(position);
        }

        @Override
        public int getCount() {
            return fileFragments.size();
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // A swipe sets currentTab, the tab images and the selected tab. Thumbnails start only for
        // a page whose isVisible() holds.
        @Override
        public void onPageSelected(int pageIndex) {
            currentTab = pageIndex;

            if (pageIndex == 0) {
                tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all_selected);
                tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                tabDivider1.setVisibility(View.INVISIBLE);
                tabDivider2.setVisibility(View.VISIBLE);
            } else if (pageIndex == 1) {
                tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video_selected);
                tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                tabDivider1.setVisibility(View.INVISIBLE);
                tabDivider2.setVisibility(View.INVISIBLE);
            } else if (pageIndex == 2) {
                tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo_selected);

                tabDivider1.setVisibility(View.VISIBLE);
                tabDivider2.setVisibility(View.INVISIBLE);
            } else {
                tabLayout.getTabImage(0).setImageResource(AppResources.drawable.tab_all);
                tabLayout.getTabImage(1).setImageResource(AppResources.drawable.tab_video);
                tabLayout.getTabImage(2).setImageResource(AppResources.drawable.tab_photo);

                tabDivider1.setVisibility(View.VISIBLE);
                tabDivider2.setVisibility(View.VISIBLE);
            }

            // Selects the matching tab so the tab bar follows a swipe, then refreshes it.
            tabLayout.selectTab(pageIndex, true);
            tabLayout.refresh(true, true);

            if (fileFragments.get(pageIndex).isVisible()) {
                fileFragments.get(pageIndex).startThumbnailWork();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * onListChanged is ignored; only directory changes matter here. For example, in cameraMode
     * with an empty listing whose path equals cameraRootPath, the "no files" toast is shown.
     */
    private FileListener fileListener = new FileListener() {
        @Override
        public void onListChanged(ArrayList<MediaFileInfo> items) {
        }

        @Override
        public void onDirectoryChanged(boolean success, String path, ArrayList<MediaFileInfo> items) {
            if (!success) {
                // Shown directly on the calling thread, without showToast or postToMain.
                ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_known_error), Toast.LENGTH_SHORT).show();
            } else {
                // The "no files" toast appears only for an empty root folder: the camera root in
                // cameraMode, or the storage path otherwise. Empty subfolders stay silent.
                if ((items == null || items.size() == 0) && (((cameraMode && AppState.cameraRootPath != null && AppState.cameraRootPath.equals(path)) || (!cameraMode && MyApplication.getStoragePath().equals(path))))) {
                    ToastHelper.makeToast(activity, activity.getString(AppResources.string.msg_no_files), Toast.LENGTH_SHORT).show();
                }
            }
            // The title takes the reported path even when browsing failed.
            actionBar.setTitle(folderTitle, path);
        }
    };

    /**
     * The root folder is requested before the pages exist. In cameraMode nothing is loaded while
     * AppState.cameraRootPath is null. The view mode comes from "fileMode" and defaults to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = FNActionBar.getInstance();
        fileManager = FileManager.getInstance();
        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread, so postToMain can queue work there.
        handler = new Handler();

        if (cameraMode) {
            if (AppState.cameraRootPath != null) {
                fileManager.browseTo(activity, AppState.cameraRootPath, cameraMode, true);
            }
        } else {
            fileManager.browseTo(activity, MyApplication.getStoragePath(), cameraMode, true);
        }

        // Read before the pages are built, so each page gets the stored mode.
        viewMode = MyApplication.getPreferences().getInt("fileMode", 0);
        fileFragments = new ArrayList<>();

        FileListFragment photoFragment = FileListFragment.newInstance(0, cameraMode, 0, viewMode);
        photoFragment.setSelectionListener(selectionListener);
        fileFragments.add(photoFragment);

        FileListFragment videoFragment = FileListFragment.newInstance(1, cameraMode, 1, viewMode);
        videoFragment.setSelectionListener(selectionListener);
        fileFragments.add(videoFragment);

        FileListFragment videoFFragment = FileListFragment.newInstance(2, cameraMode, 2, viewMode);
        videoFFragment.setSelectionListener(selectionListener);
        fileFragments.add(videoFFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The side menu is closed each time this fragment resumes.
        SideMenuFragment.closeSideMenu();
        // The thumbnail work that onPause cancelled starts again.
        if (fileFragments.get(currentTab).isVisible()) fileFragments.get(currentTab).startThumbnailWork();
    }

    @Override
    public void onPause() {
        // Only the current page's thumbnail work is cancelled.
        fileFragments.get(currentTab).cancelThumbnailWork();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops directory callbacks that would touch views of a destroyed layout.
        fileManager.removeListener(fileListener);

        // The pages belong to the activity's FragmentManager, so they are removed here unless the
        // activity is finishing.
        if (!activity.isFinishing()) {
            FragmentTransaction transaction = MainActivity.activeInstance.getSupportFragmentManager().beginTransaction();
            for (FileListFragment libraryFragment : fileFragments) {
                transaction.remove(libraryFragment);
            }
            transaction.commit();
        }
        super.onDestroyView();
    }
}
