// Stand-in for Google Play services' Wearable API (not served): an in-process data layer. The device the app runs on is
// the node LOCAL_NODE; another node, such as the paired phone, joins with connect and leaves with disconnect.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Wearable {

    public static final String LOCAL_NODE = "local";

    static final Map<String, Node> connected = new ConcurrentHashMap<>();

    static final Map<String, List<MessageClient.OnMessageReceivedListener>> listeners = new ConcurrentHashMap<>();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(LOCAL_NODE);
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    /** Another node joins with the capabilities it advertises; the client returned sends and listens as that node. */
    public static MessageClient connect(String id, boolean nearby, String... capabilities) {
        connected.put(id, new Node(id, nearby, Set.of(capabilities)));
        return new MessageClient(id);
    }

    public static void disconnect(String id) {
        connected.remove(id);
        listeners.remove(id);
    }
}
