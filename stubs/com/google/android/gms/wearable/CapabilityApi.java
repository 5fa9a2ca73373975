// Stand-in for the Wear data layer's CapabilityApi (Google Play services, not served here): it keeps the listeners for capabilities.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CapabilityApi {
    private final List<CapabilityListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        listeners.add(listener);
    }

    public void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        listeners.remove(listener);
    }
}
