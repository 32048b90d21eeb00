// Stand-in for Google Play services' Node (not served): a connected node of the in-process data layer.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Has no getDisplayName, which the real Node has.
 */
public final class Node {

    private final String id;

    private final boolean nearby;

    final Set<String> capabilities;

    Node(String id, boolean nearby, Set<String> capabilities) {
        this.id = id;
        this.nearby = nearby;
        this.capabilities = capabilities;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }
}
