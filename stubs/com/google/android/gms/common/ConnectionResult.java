// Stand-in for com.google.android.gms.common.ConnectionResult: the Play services status codes in use.
package com.google.android.gms.common;

/**
 * Only status constants, without the library's resolution and error-message members.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;

    private ConnectionResult() {
    }
}
