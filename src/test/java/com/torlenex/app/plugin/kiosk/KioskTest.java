/*
 * Drives the Kiosk plugin through the same bridge calls the web page makes and checks their
 * effects on Robolectric's system services. The areas covered are device-owner policies (lock task
 * packages, the factory-reset restriction, the update window, the home activity), owner checks and
 * refusals, and screen, orientation and lock state across the activity's life cycle. It also
 * checks the Wi-Fi and network-interface data the plugin reports. Each test builds its own
 * MainActivity, and tests that need ownership call WebPage.makeDeviceOwner before starting the
 * app, since startAsDeviceOwnerAppliesThePolicies shows the policies are in place right after
 * start.
 */
package com.torlenex.app.plugin.kiosk;

import static com.torlenex.app.WebPage.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.UserManager;
import android.view.WindowManager;

import com.torlenex.app.MainActivity;
import com.torlenex.app.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Application context, the same one the activity under test uses, so the services below see
     * the state the plugin changes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

    /**
     * Checks every kiosk policy together: all present when active is true and all absent
     * otherwise. This lets the unlock and lock test show that the calls set and clear the whole
     * set, not just lock task mode.
     */
    private void assertPolicies(boolean active) {
        // The admin component is named by a class-name string, which must match the receiver class
        // AppAdminReceiver.
        String[] lockTaskPackages = dpm.getLockTaskPackages(new ComponentName(context, "com.torlenex.app.AppAdminReceiver"));
        // When inactive the list must be empty, not merely lack this package.
        assertArrayEquals(active ? new String[]{"com.torlenex.app"} : new String[]{}, lockTaskPackages);
        assertEquals(active, userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        // While inactive, no update policy at all is expected, rather than some other policy.
        assertEquals(active, policy != null);
        if (active) {
            assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
            // SystemUpdatePolicy windows count minutes after midnight, so 60 to 120 is 01:00 to
            // 02:00 local time.
            assertEquals(60, policy.getInstallWindowStart());
            assertEquals(120, policy.getInstallWindowEnd());
        }
        // The shadow fills the given lists with the package's persistent preferred activities;
        // only the component list is checked, for MainActivity as a preferred activity.
        List<ComponentName> homes = new ArrayList<>();
        ((ShadowPackageManager) shadowOf(context.getPackageManager()))
                .getPersistentPreferredActivities(new ArrayList<>(), homes, "com.torlenex.app");
        assertEquals(active, homes.contains(new ComponentName(context, MainActivity.class)));
    }

    private int lockTaskModeState() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    /**
     * Asks the plugin over the bridge rather than the DevicePolicyManager, so it tests what the
     * plugin reports.
     */
    private static boolean isDeviceOwner(MainActivity activity) throws Exception {
        return call(activity, "Kiosk", "isDeviceOwner", "{}").getJSONObject("data").getBoolean("device_owner");
    }

    @Test
    public void startAsDeviceOwnerAppliesThePolicies() {
        // Ownership must be set before startApp, because the policies are checked right after
        // start with no plugin call in between.
        WebPage.makeDeviceOwner();
        WebPage.startApp();

        assertPolicies(true);
    }

    @Test
    public void ownerStateIsReadAtEveryStart() throws Exception {
        WebPage.makeDeviceOwner();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(isDeviceOwner(controller.get()));

        // Clearing the owner in the shadow only changes what DevicePolicyManager reports; the
        // plugin sees it only if it reads ownership again.
        shadowOf(dpm).setDeviceOwner(null);
        // Stop, restart and start run the restart path on the same activity and bridge without
        // recreating them, so the false reply below must come from reading ownership at this
        // start.
        controller.stop().restart().start();

        assertFalse(isDeviceOwner(controller.get()));
    }

    @Test
    public void appAdminReceiverIsADeviceAdmin() throws Exception {
        // Looks the receiver up by the device-admin enable action within this package, with
        // metadata so DeviceAdminInfo can read the admin's policy file.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage("com.torlenex.app"),
                PackageManager.GET_META_DATA);

        // Assumes at least one receiver is found: an empty list fails here with
        // IndexOutOfBoundsException, and the DeviceAdminInfo constructor throws if the admin
        // metadata is missing or invalid.
        DeviceAdminInfo info = new DeviceAdminInfo(context, receivers.get(0));

        assertEquals("com.torlenex.app.AppAdminReceiver", info.getComponent().getClassName());
        // The system only accepts a device admin receiver that is protected by BIND_DEVICE_ADMIN.
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.getActivityInfo().permission);
    }

    @Test
    public void withoutDeviceOwnerThePolicyCallsAreRefused() throws Exception {
        // Started without makeDeviceOwner, so the app is not device owner.
        MainActivity activity = WebPage.startApp();

        assertFalse(isDeviceOwner(activity));
        // Both lock calls must fail with the same message and leave lock task mode off.
        for (String method : new String[]{"lockApp", "unlockApp"}) {
            JSONObject reply = call(activity, "Kiosk", method, "{}");
            assertFalse(reply.getBoolean("success"));
            assertEquals("Not device owner, need to provision device", reply.getJSONObject("error").getString("message"));
        }
        // clearDeviceOwner has its own refusal message.
        assertEquals("Not device owner, cannot clear ownership",
                call(activity, "Kiosk", "clearDeviceOwner", "{}").getJSONObject("error").getString("message"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState());
    }

    @Test
    public void asDeviceOwnerUnlockLockAndClear() throws Exception {
        WebPage.makeDeviceOwner();
        MainActivity activity = WebPage.startApp();
        // Lock task is entered directly first, so unlockApp has a locked state to leave.
        activity.startLockTask();

        assertTrue(call(activity, "Kiosk", "unlockApp", "{}").getBoolean("success"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState());
        // unlockApp clears the policies too, not just lock task mode.
        assertPolicies(false);

        assertTrue(call(activity, "Kiosk", "lockApp", "{}").getBoolean("success"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState());
        assertPolicies(true);
        // With the persistent preference set, a HOME intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0).activityInfo.name);

        // Cleared last, after the checks that need ownership; only the call's success is checked,
        // not the owner state afterwards.
        assertTrue(call(activity, "Kiosk", "clearDeviceOwner", "{}").getBoolean("success"));
    }

    @Test
    public void screenOrientationAndLocks() throws Exception {
        // Keeps the controller so the test can drive the activity through restart and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        call(activity, "Kiosk", "keepScreenOn", "{\"enabled\":true}");
        // The flag is tested by mask because other window flags may be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(activity, "Kiosk", "keepScreenOn", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        call(activity, "Kiosk", "setOrientation", "{\"orientation\":1}");
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, and the activity must request exactly
        // that value.
        assertEquals(1, activity.getRequestedOrientation());

        // Taken before the call: getLatestWakeLock gives the last lock created, so the check below
        // passes only if the lock the call acquires already exists after setup.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        call(activity, "Kiosk", "wakeLock", "{\"enabled\":true}");
        assertTrue(wakeLock.isHeld());
        call(activity, "Kiosk", "wifiLock", "{\"enabled\":true}");
        // The shadow counts Wi-Fi locks currently held, so 1 means one acquire without a release.
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());

        // Locks held across a restart are still the ones released by the page's calls.
        controller.pause().stop().restart().start().resume();
        // If the restart had made new locks, releasing those would leave these older ones held and
        // both checks below would fail.
        call(activity, "Kiosk", "wakeLock", "{\"enabled\":false}");
        assertFalse(wakeLock.isHeld());
        call(activity, "Kiosk", "wifiLock", "{\"enabled\":false}");
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());

        // Destroying the activity releases what is still held.
        call(activity, "Kiosk", "wakeLock", "{\"enabled\":true}");
        call(activity, "Kiosk", "wifiLock", "{\"enabled\":true}");
        // No release call comes before destroy, so destroy alone must drop both held locks.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void getWifiInfoGivesTheConnection() throws Exception {
        // Builds a connection with known values and installs it as the WifiManager's current
        // connection.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("kiosk-net");
        shadowOf(wifiInfo).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf(wifiInfo).setRssi(-60);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Robolectric gives this fraction of the highest level rather than a level from rssi.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);

        // For signalLevel, 0.5 of the highest level 9 is 4.5, which comes back as 4.
        JSONObject data = call(WebPage.startApp(), "Kiosk", "getWifiInfo", "{}").getJSONObject("data");

        // WifiInfo gives a UTF-8 SSID wrapped in double quotes, and the reply passes that form on.
        assertEquals("\"kiosk-net\"", data.getString("SSID"));
        assertEquals("0a:1b:2c:3d:4e:5f", data.getString("BSSID"));
        assertEquals(-60, data.getInt("rssi"));
        // Half of the levels 0 to 9.
        assertEquals(4, data.getInt("signalLevel"));
    }

    @Test
    public void getLocalIpAddressListsEveryInterface() throws Exception {
        // Compares with the JVM's own interface list, so the expected values come from the machine
        // running the tests.
        JSONObject data = call(WebPage.startApp(), "Kiosk", "getLocalIpAddress", "{}").getJSONObject("data");

        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        // One entry per interface, keyed by name, including interfaces with no IPv4 address, which
        // then have an empty array.
        assertEquals(interfaces.size(), data.length());
        for (NetworkInterface networkInterface : interfaces) {
            JSONObject entry = data.getJSONObject(networkInterface.getName());
            JSONArray expected = new JSONArray();
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Only non-loopback IPv4 addresses are listed, in the order the interface gives
                // them; IPv6 addresses are left out.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    expected.put(address.getHostAddress());
                }
            }
            assertEquals(expected.toString(), entry.getJSONArray("inetAddresses").toString());
            StringBuilder mac = new StringBuilder();
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            // An interface without a hardware address, such as loopback, gives null here and an
            // empty string is expected.
            for (int i = 0; hardwareAddress != null && i < hardwareAddress.length; i++) {
                // Uppercase two-digit hex joined by colons: the bytes 0x0A and -1 become 0A:FF,
                // the & 0xFF turning -1 into 255.
                mac.append(i == 0 ? "" : ":").append(String.format("%02X", hardwareAddress[i] & 0xFF));
            }
            assertEquals(mac.toString(), entry.getString("hardwareAddress"));
        }
    }
}
