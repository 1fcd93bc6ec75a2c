package com.welrovo.eventcallin;

/**
 * The queue of HTTPSConnection, kept apart from the HTTP one.
 */
public class HTTPSConnectionManager extends HTTPConnectionManager {
    private static HTTPSConnectionManager instance;

    public static synchronized HTTPSConnectionManager getInstance() {
        if(instance == null) {
            instance = new HTTPSConnectionManager();
        }
        return instance;
    }
}
