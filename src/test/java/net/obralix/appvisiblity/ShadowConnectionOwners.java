package net.obralix.appvisiblity;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Plays the kernel's socket table behind ConnectivityManager.getConnectionOwnerUid: the uid that opened a source port. */
@Implements(ConnectivityManager.class)
public class ShadowConnectionOwners extends ShadowConnectivityManager {
    /**
     * Filled by the test and read on the app's threads, hence concurrent. Being static, it
     * outlives a single test.
     */
    static final Map<Integer, Integer> UID_BY_SOURCE_PORT = new ConcurrentHashMap<>();

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        // Only the local port decides the owner. An unknown port gives -1, the platform's answer
        // when no owner is found.
        return UID_BY_SOURCE_PORT.getOrDefault(local.getPort(), -1);
    }
}
