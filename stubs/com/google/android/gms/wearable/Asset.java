// Stand-in for the Wear data layer's Asset (Google Play services, not served here): the bytes it was made from.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] bytes;

    private Asset(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Asset createFromBytes(byte[] bytes) {
        return new Asset(bytes.clone());
    }

    byte[] getBytes() {
        return bytes;
    }
}
