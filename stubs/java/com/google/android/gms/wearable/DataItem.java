// Stand-in for play-services-wearable (DataItem), which no registry here serves: the path put
// (getUri(), "wear:" + path) and its values (getDataMap(), in place of DataMapItem).
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final String path;
    private final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").path(path).build();
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
