package com.welrovo.eventcallin;

import java.util.ArrayList;

/**
 * Singleton queue of connections. Each pushed connection runs on a thread of its own, never the
 * caller's, at most MAX_CONNECTIONS at once; when one completes, the next queued one starts.
 */
public class HTTPConnectionManager {
    private static final int MAX_CONNECTIONS = 5;
    private static HTTPConnectionManager instance;

    private ArrayList<Runnable> active = new ArrayList<Runnable>();
    private ArrayList<Runnable> queue = new ArrayList<Runnable>();

    public static synchronized HTTPConnectionManager getInstance() {
        if(instance == null) {
            instance = new HTTPConnectionManager();
        }
        return instance;
    }

    public synchronized void push(Runnable connection) {
        queue.add(connection);
        startNext();
    }

    public synchronized void didComplete(Runnable connection) {
        active.remove(connection);
        startNext();
    }

    private void startNext() {
        if(!queue.isEmpty() && active.size() < MAX_CONNECTIONS) {
            Runnable next = queue.remove(0);
            active.add(next);
            new Thread(next).start();
        }
    }
}
