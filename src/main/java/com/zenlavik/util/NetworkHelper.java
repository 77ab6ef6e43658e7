/*
 * Wraps the phone's WifiManager and ConnectivityManager in one process-wide instance to report
 * Wi-Fi and network state, join, forget or leave networks, run the hotspot and list its clients.
 * Client networks are added and looked up by SSID, which WifiConfiguration stores wrapped in
 * double quotes, so the same quoting is applied when adding and when matching. Every hotspot call
 * goes through reflection and falls back to false or null when the method is missing or throws.
 * Clients are read from the kernel ARP table, and only while the hotspot reports on.
 */
package com.zenlavik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's Wi-Fi and hotspot: state and actions through WifiManager and ConnectivityManager.
 * The hotspot calls go to WifiManager's hidden methods by reflection.
 */
public class NetworkHelper {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static NetworkHelper instance;

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    private NetworkHelper(Context context) {
        // System services are taken from the application context, so they are not tied to the
        // caller's activity.
        Context appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * synchronized so two threads calling first at the same moment build only one instance; later
     * calls ignore their context.
     */
    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    /** Whether the Wi-Fi network is connected. */
    public boolean isConnected() {
        // Looks only at the Wi-Fi network, whether or not it is the active one; isNetworkConnected
        // looks at whichever network is active.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** Whether any active network is connected. */
    public boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnectedTo(String ssid) {
        // Called on ssid, so a null from getConnectedSsid gives false; ssid itself must not be
        // null.
        return ssid.equals(getConnectedSsid());
    }

    /** The joined network's SSID without the quotes WifiInfo adds; null when not connected. */
    public String getConnectedSsid() {
        if (!isConnected()) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        // replace strips every quote character, including any inside the name: "\"MyNet\"" becomes
        // MyNet.
        return info.getSSID().replace("\"", "");
    }

    /** The DHCP gateway as "a.b.c.d" (DhcpInfo holds it as a little-endian int). */
    public String getGatewayIp() {
        int gateway = wifiManager.getDhcpInfo().gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "."
                + ((gateway >> 24) & 0xff);
    }

    public int getRssi() {
        return wifiManager.getConnectionInfo().getRssi();
    }

    public boolean startScan() {
        return wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    /** Joins the configured network netId. */
    public boolean connectToNetwork(int netId) {
        // enableNetwork with true disables the other configured networks so the phone turns to
        // this one, and reconnect then starts the join. The result only says whether enabling was
        // accepted, not whether the join succeeds.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        return enabled;
    }

    /** Adds a WPA network (open when pass is empty) and joins it. */
    public boolean connect(String ssid, String pass) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and passphrase as quoted strings, which marks them as
        // text.
        config.SSID = "\"" + ssid + "\"";
        if (pass == null || pass.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pass + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int netId = wifiManager.addNetwork(config);
        // -1 means the platform refused the configuration, and nothing is joined.
        if (netId == -1) {
            return false;
        }
        return connectToNetwork(netId);
    }

    /** Removes the configured network with this SSID. */
    public boolean forgetNetwork(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        // false both when no saved network has this SSID and when the removal is refused.
        return config != null && wifiManager.removeNetwork(config.networkId);
    }

    /** Leaves the network with this SSID and keeps it from rejoining on its own. */
    public boolean disconnect(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        if (config != null) {
            // disconnect below runs even when no saved configuration matches, which leaves
            // whatever network is joined.
            wifiManager.disableNetwork(config.networkId);
        }
        return wifiManager.disconnect();
    }

    /**
     * Returns the first saved configuration whose quoted SSID matches, or null when none does or
     * the list is unavailable.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    /** Whether the phone's hotspot is on (false when the platform does not answer). */
    public boolean isHotspotEnabled() {
        try {
            // The method is looked up on every call; a missing method, a refused access or a
            // failure inside the call all give false.
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /** The hotspot's configuration (plain SSID and preSharedKey), or null. */
    public WifiConfiguration getHotspotConfiguration() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the hotspot on or off with this SSID and passphrase. security: 0 open, 1 WPA-PSK,
     * 2 WPA2-PSK. Returns false when the platform refuses or lacks the call.
     */
    public boolean setHotspot(String ssid, String pass, int security, boolean enable) {
        WifiConfiguration config = new WifiConfiguration();
        // Unlike connect, the hotspot SSID and passphrase are set without quotes.
        config.SSID = ssid;
        if (security == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = pass;
            // Any security value other than 0 and 1 selects WPA2-PSK.
            config.allowedKeyManagement.set(security == 1 ? WifiConfiguration.KeyMgmt.WPA_PSK
                    : WifiConfiguration.KeyMgmt.WPA2_PSK);
        }
        try {
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Reflection boxes the enable flag and the platform's boolean answer, which is unboxed
            // here.
            return (Boolean) method.invoke(wifiManager, config, enable);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The hotspot's clients: IP address -> hardware address, from the complete (flags 0x2)
     * entries of /proc/net/arp. Empty while the hotspot is off, since the table also lists the
     * neighbours of the joined Wi-Fi network.
     */
    public HashMap<String, String> getHotspotClients() {
        HashMap<String, String> clients = new HashMap<String, String>();
        if (!isHotspotEnabled()) {
            return clients;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            // The first line is the column header: IP address, HW type, Flags, HW address, Mask, Device.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                // Rows with any other flags value are skipped; a later row with the same IP
                // overwrites the earlier one.
                if (columns.length >= 4 && columns[2].equals("0x2")) {
                    clients.put(columns[0], columns[3]);
                }
            }
        } catch (Exception e) {
            // no table: no clients
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        return clients;
    }

    /** Whether the hotspot has the client with this IP address, or any client when address is null. */
    public boolean hasHotspotClient(String address) {
        // Reads the ARP table afresh on each call.
        HashMap<String, String> clients = getHotspotClients();
        if (address == null) {
            return !clients.isEmpty();
        }
        return clients.containsKey(address);
    }
}
