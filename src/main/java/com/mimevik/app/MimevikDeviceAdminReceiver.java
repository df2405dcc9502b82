/*
 * Device admin receiver that adds nothing to DeviceAdminReceiver's default behaviour.
 */
package com.mimevik.app;

import android.app.admin.DeviceAdminReceiver;

public class MimevikDeviceAdminReceiver extends DeviceAdminReceiver {}
