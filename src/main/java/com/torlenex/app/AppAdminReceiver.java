package com.torlenex.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * Kiosk refers to this class by its name as a string, so keep both in step.
 */
public class AppAdminReceiver extends DeviceAdminReceiver {
    // This empty implementation of DeviceAdminReceiver enables the owner application to call
    // DevicePolicyManager.setDeviceOwner(ComponentName admin, String ownerName) as part of
    // provisioning.
}
