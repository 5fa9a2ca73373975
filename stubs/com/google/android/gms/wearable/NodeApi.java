// Stand-in for the Wear data layer's NodeApi (Google Play services, not served here): it keeps the listeners for peers.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeApi {
    private final List<NodeListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public void addListener(GoogleApiClient client, NodeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, NodeListener listener) {
        listeners.remove(listener);
    }
}
