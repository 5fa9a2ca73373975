// Stand-in for the Wear data layer's CapabilityInfo (Google Play services, not served here).
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
