/*
 * Stand-in for Google Play services' push client (a push service that can't be had here).
 * register() hands out a registration id for this app install; getMessageType() reads the
 * message type that a delivered push intent carries, as the real service does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_GCM = "gcm";
    private static GoogleCloudMessaging instance;
    private final String installId = UUID.randomUUID().toString();
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        // Made locally, new each process; the library gets it from Google's servers.
        return packageName + ":" + installId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_GCM;
    }
}
