/*
 * Static registry keeping only the most recently generated TCPClient, under an increasing id
 * starting at 0. generateTCPClient clears the map, so ids from earlier clients then return null
 * from getTCPClient; isInitialized becomes true after the first generation.
 */
package com.syvavex.base.model;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TCPClientHolder {
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final HashMap<Integer, TCPClient> clients = new HashMap<>();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public synchronized static TCPClient getTCPClient(int tcpId) {
        return clients.get(tcpId);
    }

    public synchronized static TCPClient generateTCPClient() {
        initialized.set(true);
        int id = nextId.getAndAdd(1);
        TCPClient client = new TCPClient(id);
        clients.clear();
        clients.put(id, client);
        return client;
    }

    public synchronized static boolean isInitialized() {
        return initialized.get();
    }
}
