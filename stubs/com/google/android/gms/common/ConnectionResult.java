// Stand-in for Google Play services' ConnectionResult (not served here): the data layer stand-in
// always connects.
package com.google.android.gms.common;

public class ConnectionResult {
    public boolean isSuccess() {
        return true;
    }
}
