package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves): of its
 * members only register, which hands out a registration id of this app for the given senders,
 * the same one each time, as the real service does.
 */
public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Never fails here, unlike the real call, which needs the network.
     */
    public String register(String... senderIds) throws IOException {
        String app = context.getPackageName() + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(app.getBytes()).toString();
    }
}
