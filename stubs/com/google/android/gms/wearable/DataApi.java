// Stand-in for the Wear data layer's DataApi (Google Play services, not served here): it keeps each item under its path and tells every listener of each change on the main looper.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataApi {
    private final Map<String, DataItem> items = Collections.synchronizedMap(new HashMap<>());
    private final List<DataListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult implements Result {
        private final DataItem dataItem;

        DataItemResult(DataItem dataItem) {
            this.dataItem = dataItem;
        }

        public DataItem getDataItem() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    public static class GetFdForAssetResult implements Result {
        private final Asset asset;

        GetFdForAssetResult(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            // Reads the asset's bytes straight from memory rather than through a file descriptor.
            return new ByteArrayInputStream(asset.getBytes());
        }

        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    /**
     * The item is kept only in this process and is not synced to other nodes; each listener gets
     * the same item, and the result is ready at once rather than coming from Play services.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.getPath(), request.getDataMap());
        items.put(request.getPath(), item);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DataListener listener : new ArrayList<>(listeners)) {
                listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
            }
        });
        return new PendingResult<>(new DataItemResult(item));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset));
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
