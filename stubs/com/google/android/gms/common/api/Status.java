// Stand-in for Google Play services' Status (not served here): every call of the stand-in succeeds.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status();

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=SUCCESS}";
    }
}
