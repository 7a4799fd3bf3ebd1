/*
 * Device-admin receiver that overrides no callbacks, so every default behaviour applies.
 */
package com.galrabex.qrbox.kiosk;

import android.app.admin.DeviceAdminReceiver;

public final class KioskAdmin extends DeviceAdminReceiver {
}
