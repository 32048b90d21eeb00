// Stand-in for Google Play services' MessageClient (not served): sends between the nodes of the in-process data layer.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {

    public interface OnMessageReceivedListener {

        void onMessageReceived(MessageEvent event);
    }

    private static final AtomicInteger sent = new AtomicInteger();

    private final String nodeId;

    MessageClient(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Returns nothing, where the real addListener and removeListener each return a Task.
     */
    public void addListener(OnMessageReceivedListener listener) {
        Wearable.listeners.computeIfAbsent(nodeId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeListener(OnMessageReceivedListener listener) {
        List<OnMessageReceivedListener> added = Wearable.listeners.get(nodeId);
        if (added != null) {
            added.remove(listener);
        }
    }

    /** Delivered later on the main looper to the listeners of the node named; fails for a node that isn't connected. */
    public Task<Integer> sendMessage(String targetNodeId, String path, byte[] data) {
        if (!present(nodeId) || !present(targetNodeId) || nodeId.equals(targetNodeId)) {
            return Tasks.forException(new IllegalStateException("Target node not connected: " + targetNodeId));
        }
        MessageEvent event = new MessageEvent(nodeId, path, data.clone());
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnMessageReceivedListener listener : Wearable.listeners.getOrDefault(targetNodeId, List.of())) {
                listener.onMessageReceived(event);
            }
        });
        // The id is a running count over all clients, not an id that the real service assigns.
        return Tasks.forResult(sent.incrementAndGet());
    }

    private static boolean present(String id) {
        return Wearable.LOCAL_NODE.equals(id) || Wearable.connected.containsKey(id);
    }
}
