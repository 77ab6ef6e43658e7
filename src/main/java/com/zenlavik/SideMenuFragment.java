/*
 * Builds the app's side drawer menu as an expandable list, keeps it in step with Wi-Fi and camera
 * state, and routes taps to folders, dialogs and the disconnect logic. Static helpers find the
 * fragment through MainActivity.activeInstance's fragment manager and forward to instance methods,
 * which reach the main thread through runOnMainThread. rebuildMenu fills the parallel groups and
 * groupChildren lists from preferences, NetworkHelper and AppState, formatting camera values
 * through localizeValueForKey, and menuAdapter renders those lists. While the camera switch group
 * is expanded, pollHandler and wifiScanReceiver update the SSID rows in place instead of
 * rebuilding. The host must call setup after onCreateView, because setup attaches the adapter to
 * menuList and creates the drawer toggle that onConfigurationChanged uses.
 */
package com.zenlavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.camerastatus.AppState;
import com.zenlavik.camerastatus.CameraApi;
import com.zenlavik.camerastatus.CameraStatus;
import com.zenlavik.util.NetworkHelper;
import com.zenlavik.util.ScreenScaler;
import com.zenlavik.widget.CameraSettingDialog;
import com.zenlavik.widget.DownloadListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SideMenuFragment extends Fragment {

    /**
     * Captured once, when the fragment object is constructed; if MainActivity.activeInstance later
     * points to another activity, this field keeps the earlier one. String lookups, row inflation
     * and receiver registration go through it.
     */
    private Activity activity = MainActivity.activeInstance;
    /**
     * Assigned only in setup(int, DrawerLayout) and null before that; isSideMenuOpen and
     * closeDrawer test it for null before use.
     */
    private DrawerLayout drawerLayout;
    /**
     * The drawer child view found in setup by id, passed to every isDrawerOpen, openDrawer and
     * closeDrawer call.
     */
    private View drawerView;
    /**
     * Assigned in onCreateView, so setup and the adapter callbacks that read it need the view to
     * exist first.
     */
    private ExpandableListView menuList;
    /**
     * Obtained in onCreate and used for hotspot clients, scan results, the connected SSID and the
     * disconnect call.
     */
    private NetworkHelper wifiHelper;

    /**
     * One row of the menu, used both as a group header and as a child row. The meaning of type
     * depends on the list holding it: group types 0 to 6 pick the behaviour in onGroupClick and
     * the group searches by type, while child types pick the action in onChildClick, with -1 used
     * for rows that do nothing when tapped.
     */
    public static class MenuItem {
        public int type;
        /**
         * Group icons only; getGroupView shows selectedIconResId while an expandable group is
         * expanded and iconResId otherwise, and both stay 0 until setIcons is called.
         */
        public int iconResId, selectedIconResId;
        /**
         * For child rows, a null title with a non-null subtitle makes the row render as a section
         * header; otherwise title, subtitle and detail fill the first, second and third text lines
         * when non-null.
         */
        public String title, subtitle, detail;
        /**
         * For groups, expandable decides whether the arrow is shown and whether the expanded icon
         * and background are used.
         */
        public boolean hasIndicator, expandable;

        /**
         * Icons stay 0 and texts stay null until setIcons and setTexts are called.
         */
        public MenuItem(int type, boolean hasIndicator, boolean expandable) {
            this.type = type;
            this.hasIndicator = hasIndicator;
            this.expandable = expandable;
        }

        /**
         * Returns this so construction, texts and icons can be chained in one expression, as
         * rebuildMenu does.
         */
        public MenuItem setIcons(int iconResId, int selectedIconResId) {
            this.iconResId = iconResId;
            this.selectedIconResId = selectedIconResId;
            return this;
        }

        /**
         * Returns this for chaining; passing null for title and a value for subtitle turns a child
         * row into a section header.
         */
        public MenuItem setTexts(String title, String subtitle, String detail) {
            this.title = title;
            this.subtitle = subtitle;
            this.detail = detail;
            return this;
        }
    }

    /**
     * groups and groupChildren are parallel: groupChildren.get(i) holds the children of
     * groups.get(i). Each groups.add in rebuildMenu is followed by a matching groupChildren.add
     * before the next group, with an empty list for groups without children, which
     * getChildrenCount and getChild rely on.
     */
    private ArrayList<MenuItem> groups = new ArrayList<>();
    private ArrayList<ArrayList<MenuItem>> groupChildren = new ArrayList<>();

    /**
     * Created in onCreateView and applied to every row view the adapter inflates, so rows must not
     * be bound before onCreateView has run.
     */
    private ScreenScaler uiScaler;

    /**
     * Looks the fragment up by its container id on each call, so these helpers work from anywhere
     * without holding a reference, and do nothing when the fragment is not attached there. The
     * close itself may be posted rather than immediate.
     */
    public static void closeSideMenu() {
        SideMenuFragment menu = (SideMenuFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
        if (menu != null) {
            menu.closeDrawer();
        }
    }

    /**
     * Reads drawer state synchronously on the calling thread, unlike closeSideMenu, which can post
     * its work.
     */
    public static boolean isSideMenuOpen() {
        SideMenuFragment menu = (SideMenuFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
        // True only when the fragment and its drawer layout exist and the isDrawerOpen(drawerView) test
        // passes.
        if (menu != null && menu.drawerLayout != null && menu.drawerLayout.isDrawerOpen(menu.drawerView)) {
            return true;
        }

        return false;
    }

    /**
     * Uses runOnMainThread, so from the main thread the drawer starts closing before this returns,
     * and from another thread the close is queued.
     */
    private void closeDrawer() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A posted runnable can run after the fragment is removed; isAdded() stops it from
                // touching the drawer then.
                if (!isAdded()) return;
                // drawerLayout is still null if setup has not been called yet, in which case
                // nothing happens.
                if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
            }
        });
    }

    /**
     * On the main thread the rebuild finishes before this returns; from another thread it is
     * queued and happens later.
     */
    public static void reloadMenu(boolean closeFirst) {
        SideMenuFragment menu = (SideMenuFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
        if (menu != null) {
            // closeDrawer is queued before the rebuild, so off the main thread both runnables are
            // posted in that order.
            if (closeFirst) menu.closeDrawer();
            menu.rebuildMenu();
        }
    }

    /**
     * Returns true only when the drawer was found open and a close was requested, so a caller can
     * treat the event as handled. The drawer may still be animating closed when this returns.
     */
    public static boolean closeMenuIfOpen(Activity activity) {
        SideMenuFragment menu = (SideMenuFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
        if (menu != null && isSideMenuOpen()) {
            closeSideMenu();
            return true;
        }

        return false;
    }

    /**
     * With no key, only the shared value table at the end of localizeValueForKey applies; there,
     * "normal" maps to item_normal.
     */
    private String localizeValue(String str) {
        return localizeValueForKey(null, str);
    }

    /**
     * Turns a raw camera setting value into display text. Key-specific branches come first and
     * each returns its own result; a key with no branch, or video_slowmotion without an X, uses
     * the shared table below. str must be non-null, because every path calls toLowerCase or
     * toUpperCase on it.
     */
    private String localizeValueForKey(String key, String str) {
        // Matched case-insensitively against the three colour names; any other value is returned
        // unchanged.
        if (key != null && key.equals("color")) {
            if (str.toLowerCase().equals("standard"))
                return activity.getString(AppResources.string.item_standard);
            else if (str.toLowerCase().equals("monochrome"))
                return activity.getString(AppResources.string.item_monochrome);
            else if (str.toLowerCase().equals("sepia"))
                return activity.getString(AppResources.string.item_sepia);
            return str;
        } else if (key != null && key.equals("photo_selftimer")) {
            // Other values have "min" and "sec" replaced case-sensitively and the self-timer
            // suffix appended: "10sec" becomes "10" + item_sec + item_selftimer, while "10SEC"
            // keeps its unit text.
            if (str.toLowerCase().equals("off"))
                return activity.getString(AppResources.string.item_single_shot);
            else
                return str.replace("min", activity.getString(AppResources.string.item_min)).
                        replace("sec", activity.getString(AppResources.string.item_sec)) + activity.getString(AppResources.string.item_selftimer);
        } else if (key != null && key.equals("continue_shot")) {
            if (str.toLowerCase().equals("off"))
                return activity.getString(AppResources.string.item_off);
            else
                return str + " " + activity.getString(AppResources.string.item_continue_shot);
        } else if (key != null && key.equals("video_resolution")) {
            // Patterns are tested with contains on the upper-cased value in the order listed, and
            // the first match wins. A value matching none of them falls through to the long format
            // below even when short labels are on.
            if (MyApplication.useShortResolutionLabels()) {
                if (str.toUpperCase().contains("2880X2160 24P"))    // 4k
                    return "4K";
                else if (str.toUpperCase().contains("2560X1440 30P"))   // 2k
                    return "2K";
                else if (str.toUpperCase().contains("1920X1080 60P"))   // 1080_60f
                    return "1080P 60F";
                else if (str.toUpperCase().contains("1920X1080 30P"))   // 1080_30f
                    return "1080P 30F";
                else if (str.toUpperCase().contains("1280X720 120P"))   // 720_120f
                    return "720P 120F";
                else if (str.toUpperCase().contains("1280X720 60P"))    // 720_60f
                    return "720P 60F";
                else if (str.toUpperCase().contains("1280X720 30P"))    // 720_30f
                    return "720P 30F";
                else if (str.toUpperCase().contains("848X480 30P"))     // wvga_30f
                    return "WVGA 30F";
                else if (str.toUpperCase().contains("640X480 240P"))    // vga_240f
                    return "VGA 240F";
                else if (str.toUpperCase().contains("640X480 30P"))     // vga_30f
                    return "VGA 30F";
                else if (str.toUpperCase().contains("320X240 30P"))     // qvga_30f
                    return "QVGA 30F";
            }

            // Every P is replaced, not only the last: "1920x1080 30p" becomes "1920×1080 30" +
            // format_video_resolution. When the value does not end in P, only "P " is replaced, so
            // "1920x1080 30p hdr" becomes "1920×1080 30" + format_video_resolution + " HDR".
            if (str.toUpperCase().endsWith("P"))
                return str.toUpperCase().replace("X", "×").replace("P", activity.getString(AppResources.string.format_video_resolution));
            else
                return str.toUpperCase().replace("X", "×").replace("P ", activity.getString(AppResources.string.format_video_resolution) + " ");
        } else if (key != null && key.equals("video_slowmotion") && str.toUpperCase().contains("X")) {
            // Same short-label patterns as video_resolution, tested in the same order.
            if (MyApplication.useShortResolutionLabels()) {
                if (str.toUpperCase().contains("2880X2160 24P"))    // 4k
                    return "4K";
                else if (str.toUpperCase().contains("2560X1440 30P"))   // 2k
                    return "2K";
                else if (str.toUpperCase().contains("1920X1080 60P"))   // 1080_60f
                    return "1080P 60F";
                else if (str.toUpperCase().contains("1920X1080 30P"))   // 1080_30f
                    return "1080P 30F";
                else if (str.toUpperCase().contains("1280X720 120P"))   // 720_120f
                    return "720P 120F";
                else if (str.toUpperCase().contains("1280X720 60P"))    // 720_60f
                    return "720P 60F";
                else if (str.toUpperCase().contains("1280X720 30P"))    // 720_30f
                    return "720P 30F";
                else if (str.toUpperCase().contains("848X480 30P"))     // wvga_30f
                    return "WVGA 30F";
                else if (str.toUpperCase().contains("640X480 240P"))    // vga_240f
                    return "VGA 240F";
                else if (str.toUpperCase().contains("640X480 30P"))     // vga_30f
                    return "VGA 30F";
                else if (str.toUpperCase().contains("320X240 30P"))     // qvga_30f
                    return "QVGA 30F";
            }

            // Unlike video_resolution, the P is kept: "1280x720 120p" becomes "1280×720 120P".
            return str.toUpperCase().replace("X", "×");
        } else if (key != null && key.equals("photo_resolution")) {
            // With short labels on, "4032x3024" gives "12M"; without a match or with short labels
            // off, it falls to the long form below.
            if (MyApplication.useShortResolutionLabels()) {
                if (str.toUpperCase().contains("5120X3840"))    // 20m
                    return "20M";
                else if (str.toUpperCase().contains("4608X3456"))   // 16m
                    return "16M";
                else if (str.toUpperCase().contains("4320X3240"))   // 14m
                    return "14M";
                else if (str.toUpperCase().contains("4032X3024"))   // 12m
                    return "12M";
                else if (str.toUpperCase().contains("3648X2736"))   // 10m
                    return "10M";
                else if (str.toUpperCase().contains("3264X2448"))   // 8m
                    return "8M";
                else if (str.toUpperCase().contains("2592X1944"))   // 5m
                    return "5M";
                else if (str.toUpperCase().contains("2048X1536"))   // 3m
                    return "3M";
                else if (str.toUpperCase().contains("640X480"))     // vga
                    return "VGA";
            }

            // Long form: upper-cased with every X replaced, so "4032x3024" becomes "4032×3024".
            return str.toUpperCase().replace("X", "×");
        }

        // Values with no key-specific rule end up in this table. Matching is exact on the
        // lowercased value, except " min" and " sec", which are substring replacements. Exposure
        // steps arrive as signed tenths with the fraction cut off and are shown as thirds: +3
        // becomes +1/3, +16 (1.67) becomes +5/3, and -10 becomes -1.0. A capture_mode of
        // "normal" skips the first "normal" and gets the precise-quality label.
        if (str.toLowerCase().equals("super fine"))
            return activity.getString(AppResources.string.item_superfine);
        else if (str.toLowerCase().equals("fine"))
            return activity.getString(AppResources.string.item_fine);
        else if (str.toLowerCase().equals("normal") && !"capture_mode".equals(key))
            return activity.getString(AppResources.string.item_normal);
        else if (str.toLowerCase().equals("auto"))
            return activity.getString(AppResources.string.item_auto);
        else if (str.toLowerCase().equals("off"))
            return activity.getString(AppResources.string.item_off);
        else if (str.toLowerCase().equals("on")) {
            // For key auto_poweroff an "on" value is shown with the item_off label; for any other
            // key, "on" gets item_on.
            if (key != null && key.equals("auto_poweroff"))
                return activity.getString(AppResources.string.item_off);
            return activity.getString(AppResources.string.item_on);
        } else if (str.toLowerCase().equals("date"))
            return activity.getString(AppResources.string.item_date);
        else if (str.toLowerCase().equals("time"))
            return activity.getString(AppResources.string.item_time);
        else if (str.toLowerCase().equals("date/time"))
            return activity.getString(AppResources.string.item_date_time);
        else if (str.toLowerCase().equals("normal"))
            return activity.getString(AppResources.string.item_precise_quality);
        else if (str.toLowerCase().equals("continue"))
            return activity.getString(AppResources.string.item_precise_quality_cont);
        else if (str.toLowerCase().equals("burst1"))
            return activity.getString(AppResources.string.item_burst_quality_cont);
        else if (str.toLowerCase().equals("burst2"))
            return activity.getString(AppResources.string.item_burst_mode);
        else if (str.toLowerCase().contains(" min"))
            return str.replace(" min", " " + activity.getString(AppResources.string.item_min));
        else if (str.toLowerCase().equals("low"))
            return activity.getString(AppResources.string.item_low);
        else if (str.toLowerCase().equals("medium"))
            return activity.getString(AppResources.string.item_mid);
        else if (str.toLowerCase().equals("high"))
            return activity.getString(AppResources.string.item_high);
        else if (str.toLowerCase().equals("en"))
            return activity.getString(AppResources.string.item_en);
        else if (str.toLowerCase().equals("fr"))
            return activity.getString(AppResources.string.item_fr);
        else if (str.toLowerCase().equals("es"))
            return activity.getString(AppResources.string.item_es);
        else if (str.toLowerCase().equals("po"))
            return activity.getString(AppResources.string.item_po);
        else if (str.toLowerCase().equals("de"))
            return activity.getString(AppResources.string.item_de);
        else if (str.toLowerCase().equals("it"))
            return activity.getString(AppResources.string.item_it);
        else if (str.toLowerCase().equals("sc"))
            return activity.getString(AppResources.string.item_sc);
        else if (str.toLowerCase().equals("tc"))
            return activity.getString(AppResources.string.item_tc);
        else if (str.toLowerCase().equals("ru"))
            return activity.getString(AppResources.string.item_ru);
        else if (str.toLowerCase().equals("jp"))
            return activity.getString(AppResources.string.item_jp);
        else if (str.toLowerCase().equals("kr"))
            return activity.getString(AppResources.string.item_kr);
        else if (str.toLowerCase().equals("cz"))
            return activity.getString(AppResources.string.item_cz);
        else if (str.toLowerCase().equals("pl"))
            return activity.getString(AppResources.string.item_pl);
        else if (str.toLowerCase().equals("th"))
            return activity.getString(AppResources.string.item_th);
        else if (str.toLowerCase().equals("nl"))
            return activity.getString(AppResources.string.item_nl);
        else if (str.toLowerCase().equals("swe"))
            return activity.getString(AppResources.string.item_swe);
        else if (str.toLowerCase().equals("ua"))
            return activity.getString(AppResources.string.item_ua);
        else if (str.toLowerCase().equals("+20"))
            return "+2.0";
        else if (str.toLowerCase().equals("+16"))
            return "+5/3";
        else if (str.toLowerCase().equals("+13"))
            return "+4/3";
        else if (str.toLowerCase().equals("+10"))
            return "+1.0";
        else if (str.toLowerCase().equals("+6"))
            return "+2/3";
        else if (str.toLowerCase().equals("+3"))
            return "+1/3";
        else if (str.toLowerCase().equals("+0"))
            return "+0";
        else if (str.toLowerCase().equals("-3"))
            return "-1/3";
        else if (str.toLowerCase().equals("-6"))
            return "-2/3";
        else if (str.toLowerCase().equals("-10"))
            return "-1.0";
        else if (str.toLowerCase().equals("-13"))
            return "-4/3";
        else if (str.toLowerCase().equals("-16"))
            return "-5/3";
        else if (str.toLowerCase().equals("-20"))
            return "-2.0";
        else if (str.toLowerCase().equals("ap"))
            return activity.getString(AppResources.string.item_ap);
        else if (str.toLowerCase().equals("station"))
            return activity.getString(AppResources.string.item_station);
        else if (str.toLowerCase().equals("1t1f"))
            return activity.getString(AppResources.string.item_1t1f);
        else if (str.toLowerCase().equals("1t1b2s"))
            return activity.getString(AppResources.string.item_1t1b2s);
        else if (str.toLowerCase().equals("1t1s2b"))
            return activity.getString(AppResources.string.item_1t1s2b);
        else if (str.toLowerCase().equals("2t2f"))
            return activity.getString(AppResources.string.item_2t2f);
        else if (str.toLowerCase().equals("2t1b2s"))
            return activity.getString(AppResources.string.item_2t1b2s);
        else if (str.toLowerCase().equals("2t1s2b"))
            return activity.getString(AppResources.string.item_2t1s2b);
        else if (str.toLowerCase().equals("1h2h"))
            return activity.getString(AppResources.string.item_1h2h);
        else if (str.toLowerCase().equals("1h2h_c"))
            return activity.getString(AppResources.string.item_1h2h_c);
        else if (str.toLowerCase().equals("1t1f_c"))
            return activity.getString(AppResources.string.item_1t1f_c);
        else if (str.toLowerCase().equals("2t2f_c"))
            return activity.getString(AppResources.string.item_2t2f_c);
        else if (str.toLowerCase().equals("economy"))
            return activity.getString(AppResources.string.item_economy);
        else if (str.toLowerCase().equals("sharp"))
            return activity.getString(AppResources.string.item_sharp);
        else if (str.toLowerCase().equals("soft"))
            return activity.getString(AppResources.string.item_soft);
        else if (str.toLowerCase().equals("daylight"))
            return activity.getString(AppResources.string.item_daylight);
        else if (str.toLowerCase().equals("cloudy"))
            return activity.getString(AppResources.string.item_cloudy);
        else if (str.toLowerCase().equals("tungsten"))
            return activity.getString(AppResources.string.item_tungsten);
        else if (str.toLowerCase().equals("fluorescent"))
            return activity.getString(AppResources.string.item_fluorescent);
        else if (str.toLowerCase().contains(" sec"))
            return str.replace(" sec", " " + activity.getString(AppResources.string.item_sec));

        // Unmatched values are returned unchanged, so a value such as "+1" or an unlisted language
        // code is shown as the camera reported it.
        return str;
    }

    /**
     * Rebuilds both lists from scratch and then notifies the adapter. Group order is camera switch
     * list, camera folder, phone folder, download list, app settings, then camera settings and
     * disconnect; every group except app settings depends on a condition, so a group's position
     * varies between rebuilds and other code looks groups up by type rather than by index.
     */
    private void rebuildMenu() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run later than it was posted, so nothing is rebuilt when isAdded() is
                // false.
                if (!isAdded()) return;
                // Both lists are cleared together so they stay parallel while being refilled.
                groups.clear();
                groupChildren.clear();

                // Setup SSIDs
                ArrayList<MenuItem> cameraChildren = new ArrayList<>();

                // Saved camera SSIDs live in one preference string joined by two spaces.
                String[] ssidList;
                // An empty preference must give no entries: "".split("  ") returns one empty
                // string, which would otherwise become a blank SSID row.
                String concatSsids = MyApplication.getPreferences().getString("SSIDs", "");
                if (concatSsids.equals("")) ssidList = new String[0];
                else ssidList = concatSsids.split("  ");

                // ssids collects the networks currently reachable, while connectedSsid stays ""
                // when no network counts as connected.
                ArrayList<String> ssids = new ArrayList<>();
                String connectedSsid = "";
                // In hotspot mode each client entry's value is used as a preference key whose
                // stored value is an SSID. Clients without such a preference are skipped. The
                // connected SSID is the one whose client key equals AppState.cameraHost.
                if (wifiHelper.isHotspotEnabled()) {
                    // In hotspot mode the phone is the access point, so reachability comes from
                    // connected clients rather than from a scan.
                    HashMap<String, String> map = wifiHelper.getHotspotClients();
                    for (String key : map.keySet()) {
                        String ssid = MyApplication.getPreferences().getString(map.get(key), null);
                        if (ssid != null) {
                            ssids.add(ssid);
                            if (AppState.cameraHost != null && AppState.cameraHost.equals(key))
                                connectedSsid = ssid;
                        }
                    }
                } else if (wifiHelper.isWifiEnabled()) {
                    // When Wi-Fi is enabled, the phone's current network and the latest scan
                    // results provide the reachable set; with both hotspot and Wi-Fi off, ssids
                    // stays empty and every saved row is marked not found.
                    if (wifiHelper.isConnected()) connectedSsid = wifiHelper.getConnectedSsid();
                    List<ScanResult> wifiList = wifiHelper.getScanResults();
                    if (wifiList != null) {
                        for (ScanResult result : wifiList) {
                            // Quotes are removed from scan SSIDs before they are compared with
                            // saved names.
                            if (result.SSID != null) ssids.add(result.SSID.replace("\"", ""));
                        }
                    }
                }

                // Read once and reused for every SSID row and for the groups below; false is
                // passed as the argument here.
                boolean cameraConnected = CameraStatus.isConnectedOrWarn(false);
                // connectedIndex is where the next reachable row is inserted, keeping connected
                // and switchable rows ahead of not-found ones.
                int connectedIndex = 0;
                // Connected rows go to index 0, switchable rows at connectedIndex, not-found rows
                // at the end. Example: saved A, B, C with A not found, B switchable and C
                // connected gives [A], then [B, A] with connectedIndex 1, then [C, B, A] with
                // connectedIndex 2. Switchable rows keep their saved order among themselves.
                for (String ssid : ssidList) {
                    if (cameraConnected && ssid.equals(connectedSsid)) {
                        cameraChildren.add(0, new MenuItem(
                                0, false, false).setTexts(
                                ssid, activity.getString(AppResources.string.item_connected), null)
                        );
                        connectedIndex++;
                    } else if (ssids.contains(ssid)) {
                        cameraChildren.add(connectedIndex++, new MenuItem(
                                0, false, false).setTexts(
                                ssid, activity.getString(AppResources.string.item_switchable), null)
                        );
                    } else {
                        cameraChildren.add(new MenuItem(
                                0, false, false).setTexts(
                                ssid, activity.getString(AppResources.string.item_not_found), null)
                        );
                    }
                }

                // Child type 1 opens the system Wi-Fi settings. Because this row is added in every
                // unrestricted build, the camera switch group appears there even when no SSIDs are
                // saved.
                if (!MyApplication.isRestrictedBuild()) {
                    cameraChildren.add(new MenuItem(
                            1, false, false).setTexts(
                            activity.getString(AppResources.string.title_wifi_settings), null, null)
                    );
                }

                // In restricted builds with no saved SSIDs the list stays empty, and the group is
                // left out entirely.
                if (!cameraChildren.isEmpty()) {
                    groups.add(new MenuItem(
                            0, true, true).setTexts(
                            activity.getString(AppResources.string.title_camera_switch_list), null, null
                    ).setIcons(
                            AppResources.drawable.menu_switch, AppResources.drawable.menu_switch_selected));
                    groupChildren.add(cameraChildren);
                }

                // A camera folder needs a known camera root path and an SD card state other than
                // "removed"; a null state counts as present.
                boolean hasCameraFolder = AppState.cameraRootPath != null &&
                        (AppState.sdCardState == null || !AppState.sdCardState.equals("removed"));
                // Group type 1 does its work in onGroupClick, so it gets an empty child list that
                // only keeps the lists parallel.
                if (hasCameraFolder) {
                    groups.add(new MenuItem(
                            1, true, false).setTexts(
                            activity.getString(AppResources.string.title_camera_folder), null, null
                    ).setIcons(
                            AppResources.drawable.menu_camera_folder, AppResources.drawable.menu_camera_folder_selected));

                    // Empty list kept so groupChildren indexes still match groups.
                    ArrayList<MenuItem> fileFolderChildren = new ArrayList<>();
                    groupChildren.add(fileFolderChildren);
                }

                // Hidden in restricted builds, when the storage path does not exist, or while an
                // a5s model is connected. AppState.modelName is read only while connected and
                // must then be non-null.
                if (!MyApplication.isRestrictedBuild() &&
                        (new File(MyApplication.getStoragePath()).exists()) &&
                        (!cameraConnected || !AppState.modelName.toLowerCase().equals("a5s"))) {
                    // Group type 2 opens the phone's local folder when tapped.
                    groups.add(new MenuItem(
                            2, true, false).setTexts(
                            activity.getString(AppResources.string.title_phone_folder), null, null
                    ).setIcons(
                            AppResources.drawable.menu_local_folder, AppResources.drawable.menu_local_folder_selected));

                    ArrayList<MenuItem> localFileFolderChildren = new ArrayList<>();
                    groupChildren.add(localFileFolderChildren);
                }

                // The download list group follows the same camera folder condition. Its title
                // shows the downloading count read at build time, so the number changes only when
                // the menu is rebuilt.
                if (!MyApplication.isRestrictedBuild() && hasCameraFolder) {
                    groups.add(new MenuItem(
                            3, true, false).setTexts(
                            activity.getString(AppResources.string.title_download_list) + " (" +
                                    DownloadListDialog.getDownloadingCount() + ")", null, null
                    ).setIcons(
                            AppResources.drawable.menu_download, AppResources.drawable.menu_download_selected));

                    ArrayList<MenuItem> downloadListChildren = new ArrayList<>();
                    groupChildren.add(downloadListChildren);
                }

                // App settings is the one group added unconditionally, so groups is never empty
                // after a rebuild.
                groups.add(new MenuItem(
                        4, true, true).setTexts(
                        activity.getString(AppResources.string.title_app_settings), null, null
                ).setIcons(
                        AppResources.drawable.menu_app_settings, AppResources.drawable.menu_app_settings_selected));

                // App settings children are added in a fixed order: sort, storage, clear cache,
                // about.
                ArrayList<MenuItem> settingsChildren = new ArrayList<>();
                // The sort row needs local storage or a camera root, and is hidden while an a5s
                // model is connected, as with the phone folder.
                if (((new File(MyApplication.getStoragePath()).exists()) || AppState.cameraRootPath != null) &&
                        (!cameraConnected || !AppState.modelName.toLowerCase().equals("a5s"))) {
                    // sortType 0 (also the default) shows new-to-old; any other stored value shows
                    // old-to-new.
                    if (MyApplication.getPreferences().getInt("sortType", 0) == 0)
                        settingsChildren.add(new MenuItem(
                                2, false, false).setTexts(
                                activity.getString(AppResources.string.title_file_sort), activity.getString(AppResources.string.item_new_old), null
                        ));
                    else
                        settingsChildren.add(new MenuItem(
                                2, false, false).setTexts(
                                activity.getString(AppResources.string.title_file_sort), activity.getString(AppResources.string.item_old_new), null
                        ));
                }
                // The storage row needs an app DCIM folder; storageType 0 (also the default) shows
                // internal storage and any other value external storage.
                if (!MyApplication.isRestrictedBuild() &&
                        (MyApplication.appDcimFolder != null)) {
                    if (MyApplication.getPreferences().getInt("storageType", 0) == 0)
                        settingsChildren.add(new MenuItem(
                                50, false, false).setTexts(
                                activity.getString(AppResources.string.title_storage), activity.getString(AppResources.string.item_internal_storage), null
                        ));
                    else
                        settingsChildren.add(new MenuItem(
                                50, false, false).setTexts(
                                activity.getString(AppResources.string.title_storage), activity.getString(AppResources.string.item_external_storage), null
                        ));
                }
                // The cache size is computed by walking the files directory on every rebuild, and
                // is shown in whole megabytes with integer division: 1572864 bytes / 1048576 gives
                // "1 MB", and anything under 1048576 bytes shows "0 MB".
                if (((new File(MyApplication.getStoragePath()).exists()) || AppState.cameraRootPath != null) &&
                        (!cameraConnected || !AppState.modelName.toLowerCase().equals("a5s"))) {
                    settingsChildren.add(new MenuItem(
                            3, false, false).setTexts(
                            activity.getString(AppResources.string.title_clear_cache), activity.getString(AppResources.string.item_used) +
                                    " " + computeSize(new File(MyApplication.getFilesPath())) / (1024 * 1024) + " MB", null
                    ));
                }
                // The about row is added unconditionally, so the settings group always has at
                // least one child.
                settingsChildren.add(new MenuItem(
                        6, false, false).setTexts(
                        activity.getString(AppResources.string.title_about), null, null
                ));
                // Added here, right after its group, to keep the two lists aligned.
                groupChildren.add(settingsChildren);

                // The camera settings and disconnect groups exist only while connected. A setting
                // row appears when its *Options field is non-null, whatever that field's value.
                if (cameraConnected) {
                    // Group type 5 holds camera settings built in sections, each headed by a type
                    // -1 row.
                    groups.add(new MenuItem(
                            5, true, true).setTexts(
                            activity.getString(AppResources.string.title_camera_settings), null, null
                    ).setIcons(AppResources.drawable.menu_camera_settings,
                            AppResources.drawable.menu_camera_settings_selected));

                    // Without work-mode support, both video and photo rows are listed. With it,
                    // only the rows for the current AppState.mode are listed, and neither set
                    // is listed when mode is null.
                    boolean videoMode = !CameraStatus.isNovatek() ||
                            (AppState.mode != null && AppState.mode.equals("video"));
                    boolean photoMode = !CameraStatus.isNovatek() ||
                            (AppState.mode != null && AppState.mode.equals("photo"));

                    // A setting row appears only when the camera reported options for it; its
                    // subtitle is the current value formatted through localizeValue or
                    // localizeValueForKey.
                    ArrayList<MenuItem> cameraSettings = new ArrayList<>();

                    // Rows in this video section depend on videoMode as well as on their options
                    // field.
                    if (videoMode && AppState.pipStyleOptions != null)
                        cameraSettings.add(new MenuItem(20, false, false) .setTexts(
                                activity.getString(AppResources.string.title_camera_pip_style), localizeValue(AppState.pipStyle), null));
                    // The video resolution row is hidden while slow motion is enabled; the
                    // slow-motion row below has its own condition.
                    if (videoMode && !CameraStatus.isSlowmotionEnabled()&& AppState.videoResolutionOptions != null)
                        cameraSettings.add(new MenuItem(9, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_resolution), localizeValueForKey("video_resolution", AppState.videoResolution), null));
                    if (videoMode && AppState.videoQualityOptions != null)
                        cameraSettings.add(new MenuItem(10, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_quality), localizeValue(AppState.videoQuality), null));
                    if (videoMode && AppState.timelapseOptions != null)
                        cameraSettings.add(new MenuItem(11, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_timelapse), localizeValue(AppState.timelapse), null));
                    if (videoMode && AppState.videoSlowmotionOptions != null)
                        cameraSettings.add(new MenuItem(48, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_slowmotion), localizeValueForKey("video_slowmotion", AppState.videoSlowmotion), null));
                    if (videoMode && AppState.cyclicOptions != null)
                        cameraSettings.add(new MenuItem(19, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_cyclic), localizeValue(AppState.cyclic), null));
                    if (videoMode && AppState.videoAudioOptions != null)
                        cameraSettings.add(new MenuItem(16, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_audio), localizeValue(AppState.videoAudio), null));
                    if (videoMode && AppState.videoHdrOptions != null)
                        cameraSettings.add(new MenuItem(14, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_hdr), localizeValue(AppState.videoHdr), null));
                    if (videoMode && AppState.motionDetOptions != null)
                        cameraSettings.add(new MenuItem(17, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_motion_det), localizeValue(AppState.motionDet), null));
                    if (videoMode && AppState.liveResolutionOptions != null)
                        cameraSettings.add(new MenuItem(7, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_streaming_resolution), localizeValue(AppState.liveResolution), null));
                    // The streaming caching row needs only videoMode; its value is a local
                    // preference in milliseconds, defaulting to MyApplication.streamCacheSize.
                    if (videoMode)
                        cameraSettings.add(new MenuItem(8, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_streaming_caching),
                                MyApplication.getPreferences().getInt("streaming_caching", MyApplication.streamCacheSize) + " ms", null));
                    if (videoMode && AppState.autoRecordOptions != null)
                        cameraSettings.add(new MenuItem(18, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_auto_record), localizeValue(AppState.autoRecord), null));
                    if (videoMode && AppState.videoStampOptions != null)
                        cameraSettings.add(new MenuItem(12, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_stamp), localizeValue(AppState.videoStamp), null));
                    if (videoMode && AppState.videoDatePrintOptions != null)
                        cameraSettings.add(new MenuItem(13, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_date_print), localizeValue(AppState.videoDatePrint), null));
                    if (videoMode && AppState.sensorSensitivityOptions != null)
                        cameraSettings.add(new MenuItem(31, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_sensor_sensitivity), localizeValue(AppState.sensorSensitivity), null));

                    // itemIndex marks where the current section starts. After a section's rows are
                    // appended, a header is inserted at itemIndex only if the section added rows,
                    // and itemIndex then moves to the new end. Example: three video rows give size
                    // 3 > 0, so a header goes to index 0 and itemIndex becomes 4; if no photo rows
                    // follow, size 4 is not > 4 and no photo header is added.
                    int itemIndex = 0;
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_video), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // Photo rows follow the same pattern, gated by photoMode.
                    if (photoMode && AppState.photoResolutionOptions != null)
                        cameraSettings.add(new MenuItem(21, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_photo_resolution), localizeValueForKey("photo_resolution", AppState.photoResolution), null));
                    if (photoMode && AppState.photoSelftimerOptions != null)
                        cameraSettings.add(new MenuItem(41, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_photo_selftimer), localizeValueForKey("photo_selftimer", AppState.photoSelftimer), null));
                    if (photoMode && AppState.continueShotOptions != null)
                        cameraSettings.add(new MenuItem(40, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_continue_shot), localizeValueForKey("continue_shot", AppState.continueShot), null));
                    if (photoMode && AppState.photoQualityOptions != null)
                        cameraSettings.add(new MenuItem(22, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_photo_quality), localizeValue(AppState.photoQuality), null));
                    // Photo timelapse appears only when captureMode is null or "continue".
                    if (photoMode && AppState.photoTimelapseOptions != null &&
                            (AppState.captureMode == null || AppState.captureMode.equals("continue")))
                        cameraSettings.add(new MenuItem(23, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_photo_timelapse), localizeValue(AppState.photoTimelapse), null));
                    if (photoMode && AppState.photoStampOptions != null)
                        cameraSettings.add(new MenuItem(24, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_photo_stamp), localizeValue(AppState.photoStamp), null));
                    // Passing the capture_mode key makes a "normal" value use the precise-quality
                    // label instead of item_normal.
                    if (photoMode && AppState.captureModeOptions != null)
                        cameraSettings.add(new MenuItem(25, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_capture_mode), localizeValueForKey("capture_mode", AppState.captureMode), null));
                    if (photoMode && AppState.colorOptions != null)
                        cameraSettings.add(new MenuItem(39, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_color), localizeValueForKey("color", AppState.color), null));
                    // The photo header goes in front of the photo rows only when at least one was
                    // added.
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_photo), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // Rows from here on do not depend on videoMode or photoMode, so they appear in
                    // either work mode.
                    if (AppState.videoEvOptions != null)
                        cameraSettings.add(new MenuItem(15, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_video_ev), localizeValue(AppState.videoEv), null));
                    if (AppState.wbOptions != null)
                        cameraSettings.add(new MenuItem(45, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_wb), localizeValue(AppState.wb), null));
                    if (AppState.sharpnessOptions != null)
                        cameraSettings.add(new MenuItem(43, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_sharpness), localizeValue(AppState.sharpness), null));
                    if (AppState.isoOptions != null)
                        cameraSettings.add(new MenuItem(44, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_iso), localizeValue(AppState.iso), null));
                    if (AppState.sensorRotateOptions != null)
                        cameraSettings.add(new MenuItem(42, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_sensor_rotate), localizeValue(AppState.sensorRotate), null));
                    // Header for the exposure, white balance, sharpness, ISO and rotation rows.
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_others), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // Parking, GPS and driver-assist rows make up the next section.
                    if (AppState.parkingMonitorOptions != null)
                        cameraSettings.add(new MenuItem(47, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_parking_monitor), localizeValue(AppState.parkingMonitor), null));
                    if (AppState.gpsOptions != null)
                        cameraSettings.add(new MenuItem(26, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_gps), localizeValue(AppState.gps), null));
                    if (AppState.gpsVoiceOptions != null)
                        cameraSettings.add(new MenuItem(27, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_gps_voice), localizeValue(AppState.gpsVoice), null));
                    if (AppState.fcwsOptions != null)
                        cameraSettings.add(new MenuItem(28, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_fcws), localizeValue(AppState.fcws), null));
                    if (AppState.ldwsOptions != null)
                        cameraSettings.add(new MenuItem(29, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_ldws), localizeValue(AppState.ldws), null));
                    // Header for the parking, GPS and driver-assist section.
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_ex), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // System section rows: backlight, power off, TV mode, language, time, Wi-Fi
                    // and storage actions.
                    if (AppState.backlightOptions != null)
                        cameraSettings.add(new MenuItem(46, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_backlight), localizeValue(AppState.backlight), null));
                    // Uses the auto_poweroff key so an "on" value gets its special label.
                    if (AppState.autoPoweroffOptions != null)
                        cameraSettings.add(new MenuItem(30, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_auto_poweroff), localizeValueForKey("auto_poweroff", AppState.autoPoweroff), null));
                    if (AppState.tvModeOptions != null)
                        cameraSettings.add(new MenuItem(32, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_tv_mode), localizeValue(AppState.tvMode), null));
                    if (AppState.languageOptions != null)
                        cameraSettings.add(new MenuItem(33, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_language), localizeValue(AppState.language), null));
                    // The time row appears when timeEnabled is non-null; clockAutoSet defaults to
                    // true, which shows the automatic sync label.
                    if (AppState.timeEnabled != null) {
                        if (MyApplication.getPreferences().getBoolean("clockAutoSet", true))
                            cameraSettings.add(new MenuItem(35, false, false).setTexts(
                                    activity.getString(AppResources.string.title_time_settings), activity.getString(AppResources.string.item_sync_auto), null));
                        else
                            cameraSettings.add(new MenuItem(35, false, false).setTexts(
                                    activity.getString(AppResources.string.title_time_settings), activity.getString(AppResources.string.item_sync_manual), null));
                    }
                    // Wi-Fi mode needs both the options list and a non-null wifiModeSupported.
                    if (AppState.wifiModeOptions != null && AppState.wifiModeSupported != null)
                        cameraSettings.add(new MenuItem(38, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_wifi_mode), localizeValue(AppState.wifiMode), null));
                    // Shown when saved credentials exist and the camera is not in station mode. An
                    // empty saved SSID shows the phone's current connected SSID instead.
                    if (AppState.savedSsid != null && AppState.savedPassword != null &&
                            (AppState.wifiMode == null || !AppState.wifiMode.equals("station")))
                        cameraSettings.add(new MenuItem(34, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_wifi_settings), !AppState.savedSsid.equals("") ? AppState.savedSsid : wifiHelper.getConnectedSsid(), null));

                    // Format SD is added unconditionally while connected, so the system section
                    // always gets its header below.
                    cameraSettings.add(new MenuItem(37, false, false).setTexts(
                            activity.getString(AppResources.string.title_camera_format_sd), null, null));

                    if (AppState.resetEnabled != null)
                        cameraSettings.add(new MenuItem(36, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_reset), null, null));
                    // Header for the system section; see the format row above for why it is always
                    // inserted.
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_system), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // The firmware row has no subtitle, so it renders as an ordinary row with only
                    // a title.
                    if (AppState.firmwareVersion != null)
                        cameraSettings.add(new MenuItem(49, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_firmware), null, null));
                    // Type -1 here is an info row with a title, so it renders as a normal row and
                    // onChildClick ignores taps on it. freeSpace must be a decimal byte count;
                    // Long.parseLong throws on anything else.
                    if (AppState.freeSpace != null)
                        cameraSettings.add(new MenuItem(-1, false, false).setTexts(
                                activity.getString(AppResources.string.title_camera_free), formatSize(Long.parseLong(AppState.freeSpace)), null));
                    // Header for the firmware and free-space rows.
                    if (cameraSettings.size() > itemIndex) {
                        cameraSettings.add(itemIndex++, new MenuItem(
                                -1, false, false)
                                .setTexts(
                                        null, activity.getString(AppResources.string.title_camera_info), null
                                ));
                        itemIndex = cameraSettings.size();
                    }
                    // Added right after its group, keeping the lists aligned.
                    groupChildren.add(cameraSettings);

                    // Group type 6 disconnects in onGroupClick and has an empty child list.
                    groups.add(new MenuItem(
                            6, true, false).setTexts(
                            activity.getString(AppResources.string.title_camera_disconnect_connection), null, null
                    ).setIcons(AppResources.drawable.menu_disconnect,
                            AppResources.drawable.menu_disconnect_selected));

                    ArrayList<MenuItem> disconnectChildren = new ArrayList<>();
                    groupChildren.add(disconnectChildren);
                }
                // Notified once, after both lists are complete, so the list redraws from a
                // consistent state.
                menuAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the drawer if needed and expands the first group with the given type; does nothing
     * when the fragment is not found.
     */
    public static void expandMenuGroup(int groupType) {
        SideMenuFragment menu = (SideMenuFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentById(AppResources.id.fragment_menu);
        if (menu != null) {
            menu.expandGroupOfType(groupType);
        }
    }

    /**
     * Runs the task immediately on the main thread, so callers see the effect before returning.
     * Elsewhere it posts to pollHandler, which is bound to the looper that was current when the
     * fragment was constructed, so posted tasks reach the main thread only when construction
     * happened there.
     */
    private void runOnMainThread(Runnable runnable) {
        // Looper identity is compared directly; a thread without a looper has null, which also
        // differs from the main looper and leads to posting.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            pollHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Calls openDrawer(drawerView) first when the isDrawerOpen(drawerView) test fails, then expands the first group of
     * the given type with animation. onGroupExpanded then collapses the others.
     */
    private void expandGroupOfType(final int groupType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                if (!drawerLayout.isDrawerOpen(drawerView))
                    drawerLayout.openDrawer(drawerView);
                // Groups are searched by type because their positions depend on which groups
                // exist; when no group has this type, only the drawer opens. Expanding the camera
                // switch group starts polling through onGroupExpanded.
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).type == groupType) {
                        menuList.expandGroup(i, true);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Reacts to scan results only while the isDrawerOpen(drawerView) test passes and the camera switch group
     * is expanded. Hotspot clients are not considered here; the poll handler covers them.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The drawer must already be open; other broadcasts and closed-drawer states are
            // ignored.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) &&
                    drawerLayout.isDrawerOpen(drawerView)) {
                // The camera switch group may be absent, in which case cameraIndex stays -1.
                int cameraIndex = -1;
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).type == 0) {
                        cameraIndex = i;
                        break;
                    }
                }

                // Only the expanded group is updated, since its rows are the ones visible.
                if (cameraIndex >= 0 && menuList.isGroupExpanded(cameraIndex)) {
                    ArrayList<String> ssids = new ArrayList<>();
                    String connectedSsid = "";
                    if (wifiHelper.isConnected()) {
                        connectedSsid = wifiHelper.getConnectedSsid();
                    }

                    List<ScanResult> wifiList = wifiHelper.getScanResults();
                    if (wifiList != null) {
                        for (ScanResult result : wifiList) {
                            if (result.SSID != null)
                                ssids.add(result.SSID.replace("\"", ""));
                        }
                    }

                    // Rows are updated in place rather than rebuilt: subtitles change and
                    // reachable rows move forward. Only type 0 rows are touched, so the Wi-Fi
                    // settings row keeps its place.
                    ArrayList<MenuItem> cameraChildren = groupChildren.get(cameraIndex);
                    boolean cameraConnected = CameraStatus.isConnectedOrWarn(false);
                    int connectedIndex = 0;

                    // Connected rows move to index 0, switchable rows are reinserted at
                    // connectedIndex, and not-found rows stay where they are with a new subtitle.
                    for (int i = 0; i < cameraChildren.size(); i++) {
                        MenuItem item = cameraChildren.get(i);
                        if (item.type == 0) {
                            if (cameraConnected && item.title.equals(connectedSsid)) {
                                item.subtitle = activity.getString(AppResources.string.item_connected);
                                cameraChildren.remove(i);
                                cameraChildren.add(0, item);
                                connectedIndex++;
                            } else if (ssids.contains(item.title)) {
                                item.subtitle = activity.getString(AppResources.string.item_switchable);
                                cameraChildren.remove(i);
                                cameraChildren.add(connectedIndex++, item);
                            } else {
                                item.subtitle = activity.getString(AppResources.string.item_not_found);
                            }
                        }
                    }

                    menuAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Sums sizes recursively: a directory adds up its children, anything else contributes its
     * length. A path that does not exist is not a directory and File.length() gives 0 for it.
     */
    public long computeSize(File file)
    {
        long size = 0;
        // listFiles() is iterated directly for each directory found.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                size += computeSize(child);
            }
        } else {
            size += file.length();
        }

        return size;
    }

    /**
     * Loaded in onCreate from the navigation_drawer_learned preference and set on the first drawer
     * open; while false and with no saved state, setup opens the drawer automatically.
     */
    private boolean drawerLearned;
    /**
     * Set when state is being restored, so setup skips its first-run openDrawer(drawerView) call.
     */
    private boolean hasSavedState;

    /**
     * Created only in setup; onConfigurationChanged calls it, so setup must run first.
     */
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Holds the views of one inflated row; group and child rows use the same layout and show or
     * hide parts of it.
     */
    private class MenuItemViewHolder
    {
        public ImageView icon, hideIcon;
        public TextView groupText, titleText, firstText, secondText, thirdText;
        public RelativeLayout childContainer;
        public View dividerTop, dividerBottom;
    }

    /**
     * Reads groups and groupChildren directly at bind time, so positions passed in are valid only
     * until the next rebuild, which always ends with notifyDataSetChanged.
     */
    private BaseExpandableListAdapter menuAdapter = new BaseExpandableListAdapter() {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupChildren.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            // The item is fetched by position from the current lists, so a stale position after a
            // rebuild would index the new lists.
            final MenuItem item = groupChildren.get(groupPosition).get(childPosition);

            MenuItemViewHolder holder;
            if (view == null) {
                holder = new MenuItemViewHolder();

                // Inflated without a parent; the list view attaches the row itself.
                view = LayoutInflater.from(activity).inflate(
                        AppResources.layout.adapter_menuitem, null);

                // Scaling happens once per newly inflated view; recycled views were already scaled
                // and reuse the holder kept in the tag.
                uiScaler.scale(view);

                holder.icon = view.findViewById(AppResources.id.img);
                holder.hideIcon = view.findViewById(AppResources.id.img_hide);
                holder.childContainer = view.findViewById(AppResources.id.rl_child);
                holder.groupText = view.findViewById(AppResources.id.txt_group);
                holder.titleText = view.findViewById(AppResources.id.txt_title);
                holder.firstText = view.findViewById(AppResources.id.txt_first);
                holder.secondText = view.findViewById(AppResources.id.txt_second);
                holder.thirdText = view.findViewById(AppResources.id.txt_third);
                holder.dividerTop = view.findViewById(AppResources.id.divider_top);
                holder.dividerBottom = view.findViewById(AppResources.id.divider_bottom);

                view.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) view.getTag();
            }

            // The top divider shows on the first child and on any row whose previous row is not a
            // header, so it is hidden just below a header. A header is a row with a null title and
            // a non-null subtitle.
            if (childPosition != 0) {
                MenuItem prevItem = groupChildren.get(groupPosition).get(childPosition - 1);
                if (prevItem.title != null || prevItem.subtitle == null) {
                    holder.dividerTop.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerTop.setVisibility(View.GONE);
                }
            } else {
                holder.dividerTop.setVisibility(View.VISIBLE);
            }

            // Bottom dividers are turned off on every child; recycled views might still have them
            // on from earlier use.
            holder.dividerBottom.setVisibility(View.GONE);

            holder.hideIcon.setVisibility(View.GONE);
            // Ordinary child rows: the icon is INVISIBLE rather than GONE, so text keeps the same
            // indent as the icon column.
            if (item.title != null || item.subtitle == null) {
                holder.icon.setVisibility(View.INVISIBLE);

                if (item.title != null) {
                    holder.firstText.setText(item.title);
                    holder.firstText.setVisibility(View.VISIBLE);
                } else {
                    holder.firstText.setVisibility(View.GONE);
                }

                if (item.subtitle != null) {
                    holder.secondText.setText(item.subtitle);
                    holder.secondText.setVisibility(View.VISIBLE);
                } else {
                    holder.secondText.setVisibility(View.GONE);
                }

                if (item.detail != null) {
                    holder.thirdText.setText(item.detail);
                    holder.thirdText.setVisibility(View.VISIBLE);
                } else {
                    holder.thirdText.setVisibility(View.GONE);
                }

                holder.groupText.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);
                holder.childContainer.setVisibility(View.VISIBLE);
            } else {
                // Header rows show the subtitle in titleText and hide the text container.
                holder.icon.setVisibility(View.GONE);
                holder.titleText.setText(item.subtitle);
                holder.titleText.setVisibility(View.VISIBLE);
                holder.groupText.setVisibility(View.GONE);
                holder.childContainer.setVisibility(View.GONE);
            }

            view.setBackgroundResource(AppResources.color.menu_child_bg);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupChildren.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            MenuItem item = groups.get(groupPosition);

            MenuItemViewHolder holder;
            if (view == null) {
                holder = new MenuItemViewHolder();

                view = LayoutInflater.from(activity).inflate(
                        AppResources.layout.adapter_menuitem, null);
                uiScaler.scale(view);

                holder.icon = view.findViewById(AppResources.id.img);
                holder.hideIcon = view.findViewById(AppResources.id.img_hide);
                holder.childContainer = view.findViewById(AppResources.id.rl_child);
                holder.groupText = view.findViewById(AppResources.id.txt_group);
                holder.titleText = view.findViewById(AppResources.id.txt_title);
                holder.firstText = view.findViewById(AppResources.id.txt_first);
                holder.secondText = view.findViewById(AppResources.id.txt_second);
                holder.thirdText = view.findViewById(AppResources.id.txt_third);
                holder.dividerTop = view.findViewById(AppResources.id.divider_top);
                holder.dividerBottom = view.findViewById(AppResources.id.divider_bottom);

                view.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) view.getTag();
            }

            holder.dividerTop.setVisibility(View.GONE);
            holder.dividerBottom.setVisibility(View.GONE);

            // The selected icon and background apply only to expandable groups while expanded;
            // non-expandable groups always use the normal icon and background.
            holder.icon.setImageResource(item.expandable && isExpanded ?
                    item.selectedIconResId : item.iconResId);
            holder.icon.setVisibility(View.VISIBLE);

            // The arrow points up when expanded, and is hidden for groups that cannot expand.
            holder.hideIcon.setImageResource(item.expandable && isExpanded ? AppResources.drawable.hide_up : AppResources.drawable.hide_down);
            holder.hideIcon.setVisibility(item.expandable ? View.VISIBLE : View.GONE);

            holder.groupText.setText(item.title);
            holder.groupText.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.childContainer.setVisibility(View.GONE);

            // Background set on every bind because recycled views keep the previous value.
            view.setBackgroundResource(item.expandable && isExpanded ?
                    AppResources.color.menu_group_bg_selected : AppResources.color.menu_group_bg);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // Collapsing the camera switch group ends the poll loop: isPolling stops rescheduling and
        // removeMessages drops any queued tick.
        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            // Group positions map to types through the current groups list.
            if (groups.get(groupPosition).type == 0) {
                isPolling = false;
                pollHandler.removeMessages(0);
            }
        }

        // Collapses every other position first, so at most one group is expanded, then starts
        // polling when the camera switch group opens.
        @Override
        public void onGroupExpanded(int groupPosition) {
            // The loop bound comes from menuList.getCount() and skips the group just expanded.
            for (int j = 0; j < menuList.getCount(); j++) {
                if (j != groupPosition) menuList.collapseGroup(j);
            }
            super.onGroupExpanded(groupPosition);
            // An immediate message starts the loop, so the SSID rows refresh right away instead of
            // after 5000 ms.
            if (groups.get(groupPosition).type == 0) {
                isPolling = true;
                pollHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * True while the camera switch group is expanded; onGroupExpanded and onGroupCollapsed set it,
     * and closing the drawer leaves it unchanged.
     */
    private boolean isPolling = false;

    /**
     * Handles message 0 only. While isPolling is true, it starts a Wi-Fi scan unless the hotspot
     * is on. It refreshes the SSID row states when the camera group is expanded and the
     * isDrawerOpen(drawerView) test passes, then schedules itself again.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment's state has changed, so nothing runs when isAdded()
            // is false.
            if (!isAdded()) return;
            switch (msg.what) {
                case 0:
                    // Rescheduling happens only inside this check, so clearing isPolling ends the
                    // loop after the current message.
                    if (isPolling) {
                        // Update camera list
                        if (!wifiHelper.isHotspotEnabled())
                            wifiHelper.startScan();

                        // Same refresh as wifiScanReceiver, but it also handles hotspot mode by
                        // reading connected clients instead of scan results.
                        if (drawerLayout.isDrawerOpen(drawerView)) {
                            int cameraIndex = -1;
                            for (int i = 0; i < groups.size(); i++) {
                                if (groups.get(i).type == 0) {
                                    cameraIndex = i;
                                    break;
                                }
                            }

                            // The camera group must exist and be expanded for the rows to be
                            // refreshed.
                            if (cameraIndex >= 0 && menuList.isGroupExpanded(cameraIndex)) {
                                ArrayList<String> ssids = new ArrayList<>();
                                String connectedSsid = "";
                                // Hotspot clients are mapped through preferences to saved SSIDs,
                                // as in rebuildMenu.
                                if (wifiHelper.isHotspotEnabled()) {
                                    HashMap<String, String> map = wifiHelper.getHotspotClients();
                                    for (String key : map.keySet()) {
                                        String ssid = MyApplication.getPreferences().getString(map.get(key), null);
                                        if (ssid != null) {
                                            ssids.add(ssid);
                                            if (AppState.cameraHost != null && AppState.cameraHost.equals(key))
                                                connectedSsid = ssid;
                                        }
                                    }
                                } else if (wifiHelper.isWifiEnabled()) {
                                    if (wifiHelper.isConnected()) connectedSsid = wifiHelper.getConnectedSsid();
                                    List<ScanResult> wifiList = wifiHelper.getScanResults();
                                    if (wifiList != null) {
                                        for (ScanResult result : wifiList) {
                                            if (result.SSID != null)
                                                ssids.add(result.SSID.replace("\"", ""));
                                        }
                                    }
                                }

                                // Updated in place with the same reordering as the scan receiver;
                                // only type 0 rows change.
                                ArrayList<MenuItem> cameraChildren = groupChildren.get(cameraIndex);
                                boolean cameraConnected = CameraStatus.isConnectedOrWarn(false);
                                int connectedIndex = 0;

                                // Connected rows move to the front, switchable rows to
                                // connectedIndex, and not-found rows keep their position.
                                for (int i = 0; i < cameraChildren.size(); i++) {
                                    MenuItem item = cameraChildren.get(i);
                                    if (item.type == 0) {
                                        if (cameraConnected && item.title.equals(connectedSsid)) {
                                            item.subtitle = activity.getString(AppResources.string.item_connected);
                                            cameraChildren.remove(i);
                                            cameraChildren.add(0, item);
                                            connectedIndex++;
                                        } else if (ssids.contains(item.title)) {
                                            item.subtitle = activity.getString(AppResources.string.item_switchable);
                                            cameraChildren.remove(i);
                                            cameraChildren.add(connectedIndex++, item);
                                        } else {
                                            item.subtitle = activity.getString(AppResources.string.item_not_found);
                                        }
                                    }
                                }

                                menuAdapter.notifyDataSetChanged();
                            }
                        }

                        // The next tick comes 5000 ms later; the loop also pauses when the drawer
                        // closes, because onDrawerClosed removes pending messages.
                        sendEmptyMessageDelayed(0, 5000);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View view = inflater.inflate(AppResources.layout.ui_sidemenu, container, false);
        // The scaler is built with the activity and the values 1080, 1920 and 0, and then scales
        // the whole menu layout.
        uiScaler = new ScreenScaler(activity, 1080, 1920, 0);
        uiScaler.scale(view);
        // menuList must be set here before setup attaches the adapter and click listeners to it.
        menuList = view.findViewById(AppResources.id.elv);
        return view;
    }

    /**
     * Uses strict > thresholds, so exactly 1073741824 bytes shows "1024.0 MB". Examples:
     * 1610612736 gives "1.5 GB", 512 gives "0.5 KB". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    public String formatSize(long size) {
        if (size > 1073741824L)
            return String.format("%.1f GB", size / 1073741824.0f);
        else if (size > 1048576L)
            return String.format("%.1f MB", size / 1048576.0f);
        else
            return String.format("%.1f KB", size / 1024.0f);
    }

    /**
     * Wires the drawer to this fragment: it needs onCreateView to have set menuList and needs
     * drawerViewId to exist in the activity's layout. It creates the toggle, opens the drawer on
     * first use, attaches the adapter and installs the group and child click handlers.
     */
    public void setup(int drawerViewId, DrawerLayout drawerLayout) {
        // drawerView is looked up in the activity, not in this fragment's view.
        drawerView = activity.findViewById(drawerViewId);
        this.drawerLayout = drawerLayout;
        // The shadow is drawn on the start edge.
        this.drawerLayout.setDrawerShadow(AppResources.drawable.drawer_shadow, Gravity.START);
        // The toggle's callbacks below keep the learned flag and the poll loop in step with the
        // drawer.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(activity, this.drawerLayout, AppResources.drawable.back,
                AppResources.string.navigation_drawer_open, AppResources.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                // Persisted on the first open, so later launches do not open the drawer
                // automatically.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(activity)
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }

                // While isPolling is still set, this callback restarts the poll loop. The onDrawerClosed(View)
                // callback below only removes pending messages and leaves isPolling as it is,
                // which is what lets the loop resume here.
                if (isPolling) pollHandler.sendEmptyMessage(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) return;
                // Pending ticks are dropped so no scans run while the drawer is closed.
                pollHandler.removeMessages(0);
            }
        };
        // openDrawer(drawerView) is called only while navigation_drawer_learned is still false and no state
        // is being restored.
        if (!drawerLearned && !hasSavedState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Deferred with post so drawerToggle.syncState() runs after the current message has finished.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The toggle becomes the drawer's listener, so its open and close callbacks run.
        this.drawerLayout.setDrawerListener(drawerToggle);

        // The adapter is attached here; rows bound from now on come from groups and groupChildren.
        menuList.setAdapter(menuAdapter);
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The group is read by position from the current list at click time.
                MenuItem group = groups.get(groupPosition);
                // Camera folder group.
                if (group.type == 1) {
                    boolean canProceed = CameraStatus.isNovatek() ?
                            CameraStatus.isReadyToCapture(true) :
                            CameraStatus.isCameraReady(true);
                    // Which access check applies depends on work-mode support. checkNotDownloading(true) is
                    // called only when preparation is required, and the folder opens only when
                    // both steps pass.
                    if (canProceed && (!CameraStatus.isAmbarella() || CameraStatus.checkNotDownloading(true)))
                        FileFragment.open(true, activity.getString(AppResources.string.title_camera_folder), true);
                } else if (group.type == 2) {
                    // Phone folder group: opens the file view in local mode.
                    FileFragment.open(true, activity.getString(AppResources.string.title_phone_folder), false);
                } else if (group.type == 3) {
                    // Download list group.
                    DownloadListDialog.show(activity);
                } else if (group.type == 6) {
                    // Disconnect group: when the camera is not connected, nothing happens and the
                    // default click handling proceeds.
                    if (!CameraStatus.isConnectedOrWarn(false)) return false;
                    // Disconnecting runs on a background thread; the UI follow-up comes back
                    // through runOnMainThread, which posts because this thread is not the main
                    // looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CameraApi.disconnect();

                            // The phone also leaves its current Wi-Fi network after the camera
                            // connection is dropped.
                            if (wifiHelper.isConnected())
                                wifiHelper.disconnect(wifiHelper.getConnectedSsid());

                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    closeSideMenu();

                                    // After disconnecting, a preview in download mode or a
                                    // camera-mode file view is replaced by
                                    // LiveFragment.getOrCreate(false); a local-mode file view only
                                    // refreshes its buttons.
                                    if (PreviewFragment.isPreviewShowing() &&
                                            PreviewFragment.isDownloadModeActive()) {
                                        LiveFragment.getOrCreate(false);
                                    } else if (FileFragment.isLoaded()) {
                                        if (FileFragment.isCameraMode())
                                            LiveFragment.getOrCreate(false);
                                        else
                                            FileFragment.refreshRightButtons();
                                    }
                                }
                            });
                        }
                    }).start();
                }
                // Returning false lets ExpandableListView run its default expand or collapse for
                // the tapped group.
                return false;
            }
        });
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The row is read by position from the current lists; its type picks the action.
                MenuItem item = groupChildren.get(groupPosition).get(childPosition);
                switch (item.type) {
                    case 0: { // SSID
                        // SSID rows are dispatched by comparing the subtitle with the localized
                        // labels, so subtitles must be set from exactly these strings.
                        if (item.subtitle.equals(activity.getString(AppResources.string.item_connected))) {
                            closeDrawer();
                        } else if (item.subtitle.equals(activity.getString(AppResources.string.item_switchable))) {
                            // A switchable network the phone is already on is switched to
                            // directly; otherwise the dialog opens with code 1 and the SSID in the
                            // bundle.
                            if (item.title.equals(wifiHelper.getConnectedSsid()))
                            {
                                MainActivity.activeInstance.switchCamera(item.title, false);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("ssid", item.title);
                                CameraSettingDialog.open(activity, 1, bundle);
                            }
                        } else if (item.subtitle.equals(activity.getString(AppResources.string.item_not_found))) {
                            // Not-found networks open the dialog with code 2 and the SSID in the
                            // bundle.
                            Bundle bundle = new Bundle();
                            bundle.putString("ssid", item.title);
                            CameraSettingDialog.open(activity, 2, bundle);
                        }
                        break;
                    }
                    // Opens the system Wi-Fi settings screen.
                    case 1: // Wi-Fi Settings
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        break;
                    case 2: // File Sort
                        CameraSettingDialog.open(activity, 3, null);
                        break;
                    case 3: // Clear Cache
                        CameraSettingDialog.open(activity, 4, null);
                        break;
                    case 50: // Storage
                        CameraSettingDialog.open(activity, 50, null);
                        break;
                    case 6: // About
                        CameraSettingDialog.open(activity, 5, null);
                        break;
                    case 7: // Streaming Resolution
                        CameraSettingDialog.open(activity, 6, null);
                        break;
                    // Streaming caching row, as titled in rebuildMenu.
                    case 8:
                        CameraSettingDialog.open(activity, 7, null);
                        break;
                    case 9: // Video Resolution
                        CameraSettingDialog.open(activity, 8, null);
                        break;
                    case 10: // Video Quality
                        CameraSettingDialog.open(activity, 9, null);
                        break;
                    case 11: // Time Lapse Video
                        CameraSettingDialog.open(activity, 10, null);
                        break;
                    case 12: // Video Stamp
                        CameraSettingDialog.open(activity, 11, null);
                        break;
                    case 13: // Date Print
                        CameraSettingDialog.open(activity, 12, null);
                        break;
                    case 14: // Video HDR
                        CameraSettingDialog.open(activity, 13, null);
                        break;
                    case 15: // Video EV
                        CameraSettingDialog.open(activity, 14, null);
                        break;
                    case 16: // Video Audio
                        CameraSettingDialog.open(activity, 15, null);
                        break;
                    case 17: // Video Motion Detect
                        CameraSettingDialog.open(activity, 16, null);
                        break;
                    case 18: // Video Auto Record
                        CameraSettingDialog.open(activity, 17, null);
                        break;
                    case 19: // Cyclic Recording
                        CameraSettingDialog.open(activity, 18, null);
                        break;
                    case 20: // PIP Style
                        CameraSettingDialog.open(activity, 19, null);
                        break;
                    case 21: // Photo Resolution
                        CameraSettingDialog.open(activity, 20, null);
                        break;
                    case 22: // Photo Quality
                        CameraSettingDialog.open(activity, 21, null);
                        break;
                    case 23: // Photo Timelapse
                        CameraSettingDialog.open(activity, 22, null);
                        break;
                    case 24: // Photo Stamp
                        CameraSettingDialog.open(activity, 23, null);
                        break;
                    case 25: // Capture Mode
                        CameraSettingDialog.open(activity, 24, null);
                        break;
                    case 26: // GPS
                        CameraSettingDialog.open(activity, 26, null);
                        break;
                    case 27: // GPS Voice
                        CameraSettingDialog.open(activity, 27, null);
                        break;
                    case 28: // FCWS
                        CameraSettingDialog.open(activity, 28, null);
                        break;
                    case 29: // LDWS
                        CameraSettingDialog.open(activity, 29, null);
                        break;
                    case 30: // Auto Power Off
                        CameraSettingDialog.open(activity, 30, null);
                        break;
                    case 31: // Sensor Sensitivity
                        CameraSettingDialog.open(activity, 31, null);
                        break;
                    case 32: // TV Mode
                        CameraSettingDialog.open(activity, 32, null);
                        break;
                    case 33: // Language
                        CameraSettingDialog.open(activity, 33, null);
                        break;
                    case 34: // Camera Wi-Fi Settings
                        CameraSettingDialog.open(activity, 34, null);
                        break;
                    case 35: // Time Settings
                        CameraSettingDialog.open(activity, 35, null);
                        break;
                    case 36: // Reset
                        CameraSettingDialog.open(activity, 36, null);
                        break;
                    case 37: // Format SDCard
                        CameraSettingDialog.open(activity, 37, null);
                        break;
                    // Dialog codes differ from row types here and below: 38 opens 25, 39 opens 40,
                    // 40 opens 38, and from 42 onward the code is the type minus one.
                    case 38: // Wi-Fi Mode
                        CameraSettingDialog.open(activity, 25, null);
                        break;
                    case 39: // Color
                        CameraSettingDialog.open(activity, 40, null);
                        break;
                    case 40: // Continue Shot
                        CameraSettingDialog.open(activity, 38, null);
                        break;
                    case 41: // Self-Timer
                        CameraSettingDialog.open(activity, 39, null);
                        break;
                    case 42: // Sensor Rotate
                        CameraSettingDialog.open(activity, 41, null);
                        break;
                    case 43: // Sharpness
                        CameraSettingDialog.open(activity, 42, null);
                        break;
                    case 44: // ISO
                        CameraSettingDialog.open(activity, 43, null);
                        break;
                    case 45: // White Balance
                        CameraSettingDialog.open(activity, 44, null);
                        break;
                    case 46: // Back Light
                        CameraSettingDialog.open(activity, 45, null);
                        break;
                    case 47: // Parking Monitor
                        CameraSettingDialog.open(activity, 46, null);
                        break;
                    case 48: // Slow Motion
                        CameraSettingDialog.open(activity, 47, null);
                        break;
                    case 49: // Firmware
                        CameraSettingDialog.open(activity, 48, null);
                        break;
                    // Type -1 header and free-space rows, and any unknown type, do nothing.
                    default:
                        break;
                }
                // Returning false leaves the tap to the list's default handling.
                return false;
            }
        });
    }

    /**
     * The scan receiver is registered here and unregistered in onDestroyView(), and the two must stay paired.
     * The list is filled only after super has run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registration happens here, once per view, and is paired with the unregistration in
        // onDestroyView.
        activity.registerReceiver(wifiScanReceiver, wifiFilter);

        super.onViewCreated(view, savedInstanceState);
        // Fills the lists as soon as the view exists; the adapter reads them when setup attaches
        // it.
        rebuildMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wifiHelper must be ready before onViewCreated's rebuild reads it.
        wifiHelper = NetworkHelper.getInstance(activity);
        // Read from the default shared preferences, the same store onDrawerOpened writes to.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                "navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restored state marks hasSavedState so setup does not open the drawer again after
            // recreation.
            selectedDrawerPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            hasSavedState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Starts at -1 and is carried through saved state under selected_navigation_drawer_position.
     */
    private int selectedDrawerPosition = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedDrawerPosition);
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onViewCreated(View, Bundle).
        activity.unregisterReceiver(wifiScanReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle updates for the new configuration; drawerToggle exists
        // only after setup has run.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
