// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
// of a failed GoogleApiClient connection, carrying its error code.
package com.google.android.gms.common;

public class ConnectionResult {

    /**
     * The requested API is not available on this device.
     */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
