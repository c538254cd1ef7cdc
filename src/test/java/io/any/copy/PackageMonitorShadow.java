/*
 * Robolectric shadow that turns PackageMonitor's register and unregister into no-ops, so a viewer
 * that builds a ShareActionProvider can be created in tests.
 */
package io.any.copy;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The viewer's ShareActionProvider registers a PackageMonitor, which Robolectric cannot. */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class PackageMonitorShadow {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
