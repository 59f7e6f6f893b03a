/*
 * Stand-in for the Tapjoy offer-wall SDK (an ad/offer service that is not rebuilt here).
 * connect() succeeds at once; the placements it serves hold no offers and grant nothing.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    static boolean connected;
    static String userId;
    static boolean debug;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        // Succeeds offline; the SDK contacts its service.
        connected = true;
        if (listener != null) {
            listener.onConnectSuccess();
        }
        return true;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }
}
