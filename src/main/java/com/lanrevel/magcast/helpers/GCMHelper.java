/*
 * Keeps one shared helper that registers the device for push messages on a background thread and
 * stores the returned id; getRegistrationId gives null until registration succeeds, and stays null
 * if it fails.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages and keeps its registration id.
 */
public class GCMHelper {

    private static final String SENDER_ID = "100000000001";

    private static GCMHelper sharedHelper;

    /**
     * Volatile so the id written by the registering thread is seen by threads that read it later.
     */
    private volatile String registrationId;

    /**
     * Synchronized so two threads calling this first at the same moment cannot each create a
     * helper.
     */
    public static synchronized GCMHelper getSharedHelper() {

        if (sharedHelper == null) {

            sharedHelper = new GCMHelper();
        }
        return sharedHelper;
    }

    /**
     * Registers off the main thread: registering blocks on the network.
     */
    public void registerDevice(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    Log.e("GCMDemo", "Registration failed", e);
                }
            }
        }).start();
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
