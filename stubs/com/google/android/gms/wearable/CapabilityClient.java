// Stand-in for Google Play services' CapabilityClient (not served): the connected nodes that advertise a capability.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class CapabilityClient {

    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {
    }

    /** Every connected node is reachable, so the filter keeps them all. */
    public Task<CapabilityInfo> getCapability(String capability, int filter) {
        Set<Node> nodes = new LinkedHashSet<>();
        for (Node node : Wearable.connected.values()) {
            if (node.capabilities.contains(capability)) {
                nodes.add(node);
            }
        }
        return Tasks.forResult(new CapabilityInfo(nodes));
    }
}
