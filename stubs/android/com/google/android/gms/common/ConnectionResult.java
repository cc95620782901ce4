// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult.
package com.google.android.gms.common;

/**
 * Empty, with none of the library's error code or resolution.
 */
public final class ConnectionResult {
}
