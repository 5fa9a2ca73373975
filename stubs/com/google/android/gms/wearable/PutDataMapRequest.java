// Stand-in for the Wear data layer's PutDataMapRequest (Google Play services, not served here).
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, DataMap.fromByteArray(dataMap.toByteArray()));
    }

    @Override
    public String toString() {
        return path + " " + dataMap;
    }
}
