// Stand-in for Google Play services' CapabilityInfo (not served).
package com.google.android.gms.wearable;

import java.util.Set;

public final class CapabilityInfo {

    private final Set<Node> nodes;

    CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
