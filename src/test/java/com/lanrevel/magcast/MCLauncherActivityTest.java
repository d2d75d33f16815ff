/*
 * Launches the app's launcher activity against the test catalogue server and checks the window
 * title and the rows it builds.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevel.magcast.stubs.CatalogueServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MCLauncherActivityTest {

    @Test
    public void showsOneRowPerAvailableIssueUnderTheMagazineName() throws Exception {
        // Clears the process-wide publisher first, so issues held from an earlier test cannot add
        // rows.
        PublisherBroadcasts.forgetSharedPublisher();
        HttpServer server = CatalogueServer.start(CatalogueServer.PORT);
        try {
            Activity activity = LaunchApp.launch();

            assertEquals("Harbour Life", activity.getTitle().toString());
            ViewGroup rows = LaunchApp.rows(activity);
            // Three rows, one per listed issue; the catalogue's unavailable issue gets none.
            assertEquals(3, rows.getChildCount());
            TextView title = rows.getChildAt(1).findViewById(io.branch.referral.R.id.title);
            assertEquals("Winter Tides", title.getText().toString());
        } finally {
            // Stopped in finally with no delay, so the fixed port is free for the next test even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
