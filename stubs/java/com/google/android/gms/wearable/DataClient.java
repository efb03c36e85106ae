// Stand-in for play-services-wearable (DataClient), which no registry here serves. putDataItem
// syncs nothing: it keeps the item and returns a completed Task. Tests read the last item pushed
// with Wearable.getDataClient(context).getLastDataItem() (shared, so it outlives an activity).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {

    private DataItem lastDataItem;

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        lastDataItem = new DataItem(request.path, request.dataMap);
        return Tasks.forResult(lastDataItem);
    }

    public DataItem getLastDataItem() {
        return lastDataItem;
    }
}
