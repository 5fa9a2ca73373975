// Stand-in for the Wear data layer's Node (Google Play services, not served here).
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
