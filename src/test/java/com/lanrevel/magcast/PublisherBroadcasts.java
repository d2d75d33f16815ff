package com.lanrevel.magcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrevel.magcast.helpers.MCPublisher;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the publisher's broadcasts, which LocalBroadcastManager delivers on the main looper.
 */
public class PublisherBroadcasts extends BroadcastReceiver {

    public final List<String> actions = new ArrayList<String>();

    public PublisherBroadcasts(Context context) {
        IntentFilter filter = new IntentFilter(MCPublisher.PUBLISHER_STARTED_TO_UPDATE);
        filter.addAction(MCPublisher.PUBLISHER_DID_UPDATE);
        filter.addAction(MCPublisher.PUBLISHER_FAILED_TO_UPDATE);
        // Registered on construction, so create it before the request it is meant to hear.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        actions.add(intent.getAction());
    }

    /**
     * Idles the main looper until the publisher has updated or failed to; returns what arrived.
     */
    public List<String> await() throws InterruptedException {
        // Waits at most 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        // STARTED alone does not end the wait; only an outcome does.
        while (!actions.contains(MCPublisher.PUBLISHER_DID_UPDATE) && !actions.contains(MCPublisher.PUBLISHER_FAILED_TO_UPDATE)) {
            assertTrue("the publisher sent no outcome", System.currentTimeMillis() < end);
            // LocalBroadcastManager delivers on the main looper, which Robolectric runs only when
            // idled; the sleep lets the request's background work progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return actions;
    }

    /**
     * The publisher is kept for the life of the process; each test starts without one.
     */
    public static void forgetSharedPublisher() throws ReflectiveOperationException {
        // Reached by its private name, so renaming that field in MCPublisher makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field shared = MCPublisher.class.getDeclaredField("_sharedPublisher");
        shared.setAccessible(true);
        shared.set(null, null);
    }
}
