// Stand-in for play-services-wearable (PutDataMapRequest), which no registry here serves.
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
        // Shares the live DataMap, where the library copies its contents.
        return new PutDataRequest(path, dataMap);
    }
}
