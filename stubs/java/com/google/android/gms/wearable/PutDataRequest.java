// Stand-in for play-services-wearable (PutDataRequest), which no registry here serves.
package com.google.android.gms.wearable;

public class PutDataRequest {

    final String path;
    final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /**
     * Only flags toString here, unlike play-services, where urgent requests sync immediately.
     */
    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest{path=" + path + ", urgent=" + urgent + "}";
    }
}
