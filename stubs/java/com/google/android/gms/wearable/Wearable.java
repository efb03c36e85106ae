// Stand-in for play-services-wearable (Wearable), which no registry here serves. There is no
// watch: getDataClient gives one shared DataClient that keeps what was put (see DataClient).
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    private static final DataClient DATA_CLIENT = new DataClient();

    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }
}
