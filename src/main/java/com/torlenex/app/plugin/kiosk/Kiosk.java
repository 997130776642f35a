/*
 * Gives the web layer device-owner kiosk controls, power and Wi-Fi locks, window flags and network
 * details as Capacitor plugin methods. handleOnStart must run first: it resolves the policy
 * manager and admin component, caches whether the app is device owner, and creates the unheld wake
 * and Wi-Fi locks that later calls acquire and release. lockApp applies the kiosk policies through
 * setDefaultCosuPolicies and then enters lock task mode, and unlockApp leaves lock task mode and
 * reverts the same policies. hideSystemBars and showSystemBars share the overlay list with
 * handleOnDestroy, which also releases any held locks. Plugin methods that change the window or
 * the locks post their work to the main thread and answer the call from there.
 */
package com.torlenex.app.plugin.kiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;

@NativePlugin
public class Kiosk extends Plugin {

    /**
     * Both are set on every start. Every policy call below passes adminComponentName, which names
     * the admin receiver declared in this app.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponentName;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiFHPLock;
    /**
     * Null whenever no overlays are attached, either because none were made or because they were
     * removed. hideSystemBars treats null as the signal to try creating them.
     */
    private List<StatusBarOverlay> statusBarOverlayList = null;
    /**
     * Cached at each start and not queried again, so lockApp, unlockApp, isDeviceOwner and
     * clearDeviceOwner all see the value from the most recent start.
     */
    private boolean isDeviceOwner = false;

    @PluginMethod
    public void echo(PluginCall call) {
        // Sends the given string back under the key "value returning".
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value returning", value);
        call.success(ret);
    }

    /**
     * Removes any overlay windows so they do not stay attached to the WindowManager after the
     * activity is gone, and releases the locks still held.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();

        // Each lock is released only if it is held, because releasing an unheld lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiFHPLock != null && wifiFHPLock.isHeld()) {
            wifiFHPLock.release();
        }

        if (statusBarOverlayList != null) {
            for (StatusBarOverlay statusBarOverlay : statusBarOverlayList) {
                statusBarOverlay.destroy(getActivity());
            }

            // Resetting to null keeps a later showSystemBars or destroy from removing the same
            // views again.
            statusBarOverlayList = null;
        }
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        Context context = getActivity();

        // The receiver is named by a string here, so renaming or moving AppAdminReceiver means
        // changing this string too.
        adminComponentName = new ComponentName(context, "com.torlenex.app.AppAdminReceiver");
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Ownership is checked again on every start, so provisioning done while the app is stopped
        // takes effect at the next start. When the app is owner, the kiosk policies are applied at
        // once, without entering lock task mode.
        isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        if (isDeviceOwner) {
            Logger.info("Kiosk: Is device owner, set default policy");
            setDefaultCosuPolicies(true);
        } else {
            Logger.info("Kiosk: Not device owner, need to provision device");
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Created unheld at the first start and kept across restarts, acquired or released through
        // wakeLock() and released at destroy. A partial lock keeps the CPU running but not the screen.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SqApp::MyWakelockTag");
        }

        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiFHPLock == null) {
            // High-performance mode keeps the Wi-Fi radio at full power while the lock is held.
            // Like the wake lock, it is created once and only acquired through wifiLock().
            wifiFHPLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SqApp::MyWifiFHPLockTag");
        }

    }

    @PluginMethod
    public void lockApp(final PluginCall call) {
        // Kiosk calls need device ownership. The check uses the flag cached at the last start.
        if (!isDeviceOwner) {
            call.error("Not device owner, need to provision device");
            return;
        }

        Activity activity = getActivity();

        // Policies are applied first because they register this package for lock task.
        // isLockTaskPermitted below returns true only once that is done, so without this step
        // startLockTask would be skipped.
        setDefaultCosuPolicies(true);

        // start lock task mode if its not already active
        if (devicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            // Lock task is started only when no mode is active, so a repeated lockApp does not
            // start it again. If the package is not permitted, the call still succeeds without
            // entering lock task.
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.startLockTask();
            }
        }

        call.success();
    }

    @PluginMethod
    public void unlockApp(final PluginCall call) {
        if (!isDeviceOwner) {
            call.error("Not device owner, need to provision device");
            return;
        }

        Activity activity = getActivity();

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the LOCKED state is stopped. In other states, such as pinned, lock task stays as it
        // is, and the policies are still reverted below.
        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            activity.stopLockTask();
        }

        setDefaultCosuPolicies(false);

        call.success();
    }

    /**
     * Applies the kiosk policies when active is true and reverts each of them when it is false, so
     * lockApp and unlockApp mirror each other. Every call goes through adminComponentName, so
     * handleOnStart must have run and the app must be device owner.
     */
    private void setDefaultCosuPolicies(boolean active) {
        Context context = getActivity();

        // set user restrictions
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, active);
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, active);
        setUserRestriction(UserManager.DISALLOW_ADD_USER, active);
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, active);
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, active);

        // disable keyguard and status bar
        devicePolicyManager.setKeyguardDisabled(adminComponentName, active);
        devicePolicyManager.setStatusBarDisabled(adminComponentName, active);

        // enable STAY_ON_WHILE_PLUGGED_IN
        enableStayOnWhilePluggedIn(active);

        // set system update policy
        if (active) {
            // The windowed policy holds automatic system updates to the window from minute 60 to
            // minute 120 after midnight, local time. Passing null on revert removes any update
            // policy.
            devicePolicyManager.setSystemUpdatePolicy(adminComponentName, SystemUpdatePolicy
                    .createWindowedInstallPolicy(60, 120));
        } else {
            devicePolicyManager.setSystemUpdatePolicy(adminComponentName, null);
        }

        // set this Activity as a lock task package
        devicePolicyManager.setLockTaskPackages(adminComponentName,
                active ? new String[]{context.getPackageName()} : new String[]{});

        // The filter matches home-screen launches, so the preferred activity set below answers the
        // home button. On revert, the empty array passed above removes this package from the lock
        // task list.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // On revert, the clear call removes every persistent preferred activity this package set,
        // not only the home one.
        if (active) {
            // set activity as default home activity
            devicePolicyManager.addPersistentPreferredActivity(adminComponentName, intentFilter,
                    new ComponentName(context.getPackageName(), "com.torlenex.app.MainActivity"));
        } else {
            // clear home activities
            devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponentName,
                    context.getPackageName());
        }
    }

    /**
     * Maps one flag onto add or clear, so the same list of restrictions serves both directions.
     */
    private void setUserRestriction(String restriction, boolean disallow) {
        if (disallow) {
            devicePolicyManager.addUserRestriction(adminComponentName, restriction);
        } else {
            devicePolicyManager.clearUserRestriction(adminComponentName, restriction);
        }
    }

    private void enableStayOnWhilePluggedIn(boolean active) {
        if (active) {
            // The value is a bitmask of the charger types that keep the screen on. AC 1, USB 2 and
            // wireless 4 give 1|2|4 = 7, so any charger keeps the screen on, and "0" on revert
            // turns the setting off.
            devicePolicyManager.setGlobalSetting(
                    adminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    Integer.toString(BatteryManager.BATTERY_PLUGGED_AC
                            | BatteryManager.BATTERY_PLUGGED_USB
                            | BatteryManager.BATTERY_PLUGGED_WIRELESS));
        } else {
            devicePolicyManager.setGlobalSetting(
                    adminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    "0");
        }
    }

    @PluginMethod
    public void keepScreenOn(final PluginCall call) {
        // The option defaults to enabled when it is missing. Window flags are changed on the main
        // thread, so the change and the reply both run there.
        final boolean enabled = call.getBoolean("enabled", true);

        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                call.success();
            }
        });
    }

    @PluginMethod
    public void setOrientation(final PluginCall call) {
        // Takes an ActivityInfo orientation constant. When the option is missing,
        // SCREEN_ORIENTATION_UNSPECIFIED lets the system choose.
        final int orientation = call.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                getActivity().setRequestedOrientation(orientation);
                call.success();
            }
        });
    }

    @PluginMethod
    public void wakeLock(final PluginCall call) {
        // Acquired without a timeout, so the lock stays held until a call with enabled false or the
        // activity's destroy. The isHeld checks make repeated calls harmless.
        final boolean enabled = call.getBoolean("enabled", true);

        // This runs on the main thread, like handleOnDestroy, so the isHeld check and the acquire
        // or release are not interleaved with another lock call.
        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }

                } else {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                call.success();
            }
        });
    }

    @PluginMethod
    public void wifiLock(final PluginCall call) {
        // Follows the same pattern as wakeLock: it defaults to enabled, repeated calls do nothing
        // extra because of isHeld, and the lock stays held until it is disabled or the activity is
        // destroyed.
        final boolean enabled = call.getBoolean("enabled", true);

        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    if (!wifiFHPLock.isHeld()) {
                        wifiFHPLock.acquire();
                    }

                } else {
                    if (wifiFHPLock.isHeld()) {
                        wifiFHPLock.release();
                    }
                }

                call.success();
            }
        });
    }

    @PluginMethod
    public void getWifiInfo(final PluginCall call) {
        JSObject ret = new JSObject();

        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        // Maps the RSSI onto 10 buckets, 0 to 9. The raw dBm value is also returned as rssi.
        int calculatedSignalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 10);

        ret.put("BSSID", wifiInfo.getBSSID());
        ret.put("frequency", wifiInfo.getFrequency());
        ret.put("hiddenSSID", wifiInfo.getHiddenSSID());
        // getIpAddress returns an int, so it goes into the result as a number, not as dotted text.
        ret.put("ipAddress", wifiInfo.getIpAddress());
        ret.put("linkSpeed", wifiInfo.getLinkSpeed());
        ret.put("macAddress", wifiInfo.getMacAddress());
        ret.put("rssi", wifiInfo.getRssi());
        ret.put("signalLevel", calculatedSignalStrength);
        ret.put("SSID", wifiInfo.getSSID());

        call.resolve(ret);
    }

    /**
     * Formats each byte as two upper-case hex digits joined by colons, and a negative byte prints
     * as its unsigned value. For {0x0A, (byte) 0xFF} the loop builds "0A:FF:" and trimming gives
     * "0A:FF". Null or empty input gives an empty string.
     */
    private static final String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        StringBuilder ret = new StringBuilder();

        for (final byte b: bytes) {
            ret.append(String.format("%02X:", b));
        }

        // drop the trailing separator
        ret.setLength(ret.length() - 1);

        return ret.toString();
    }

    @PluginMethod
    public void getLocalIpAddress(final PluginCall call) {
        JSObject ret = new JSObject();

        try {
            // Every interface is listed, keyed by its name, even one with no IPv4 address, which
            // gets an empty inetAddresses array.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                List<String> ipList = new ArrayList<>();
                Enumeration<InetAddress> ips = networkInterface.getInetAddresses();
                while( ips.hasMoreElements() ) {
                    InetAddress inetAddress = ips.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){
                        ipList.add(inetAddress.getHostAddress());
                    }
                }

                JSObject data = new JSObject();
                data.put("displayName", networkInterface.getDisplayName());
                // hardwareAddress is the colon hex form from toHexString, or an empty string when
                // the interface reports none.
                data.put("hardwareAddress", toHexString(networkInterface.getHardwareAddress()));
                data.put("inetAddresses", new JSONArray(ipList));

                ret.put(networkInterface.getName(), data);
            }
        } catch (SocketException e) {
            // Any error while listing rejects the whole call, so results already gathered for
            // earlier interfaces are dropped.
            call.error("NetworkInterface error: " + e.getMessage());
            return;
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void isDeviceOwner(final PluginCall call) {
        JSObject ret = new JSObject();
        // Reports the flag cached at the last start instead of asking the policy manager again.
        ret.put("device_owner", isDeviceOwner);
        call.resolve(ret);
    }

    @PluginMethod
    public void clearDeviceOwner(final PluginCall call) {
        Context context = getActivity();

        if (isDeviceOwner) {
            // Gives up device ownership through the policy manager. The cached flag guards the
            // call, so a non-owner gets an error instead.
            devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
            call.success();
        } else {
            call.error("Not device owner, cannot clear ownership");
        }
    }

    @PluginMethod
    public void hideSystemBars(final PluginCall call) {

        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Window window = getActivity().getWindow();
                final View decorView = window.getDecorView();

                // Sticky immersive mode hides both bars and lets a swipe show them briefly before
                // they hide again. The layout flags keep the content laid out as if the bars were
                // hidden, so it does not shift.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );

                // Only on Android M to O_MR1, and null until the overlay permission is granted, so
                // a later call tries again. Made before the listener below, which replaces theirs.
                if (statusBarOverlayList == null) {
                    statusBarOverlayList = StatusBarOverlay.createOrObtainPermission(getActivity(), getBridge().getWebView());
                }

                // re-apply immersive mode whenever the system bars reappear
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        //if any bars enabled shown then disable them!
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            );
                        }
                    }
                });

                call.success();
            }
        });
    }

    @PluginMethod
    public void showSystemBars(final PluginCall call) {

        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                View decorView = getActivity().getWindow().getDecorView();

                // Clearing every flag shows both bars again and ends immersive mode.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE
                );

                // The listener is removed so it no longer hides the bars after they are shown.
                decorView.setOnSystemUiVisibilityChangeListener(null);

                // The overlays are removed and the list is reset to null, so the next
                // hideSystemBars creates them again.
                if (statusBarOverlayList != null) {
                    for (StatusBarOverlay statusBarOverlay : statusBarOverlayList) {
                        statusBarOverlay.destroy(getActivity());
                    }

                    statusBarOverlayList = null;
                }

                call.success();
            }
        });
    }

}
