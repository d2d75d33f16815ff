package com.lanrevel.magcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevel.magcast.stubs.CatalogueServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, against the catalogue server stand-in, and prints what its
 * screen shows. Not one of the tests: run it with mvn test -Dtest=LaunchApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Starts the activity that the manifest names as launcher and waits for the publisher's news.
     */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Created before the activity, because setup() runs onCreate, which starts the request; an
        // outcome sent earlier would be missed and await would time out.
        PublisherBroadcasts broadcasts = new PublisherBroadcasts(app);
        // The launcher is taken from the manifest, so this follows whichever activity the manifest
        // declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        broadcasts.await();
        return activity;
    }

    /**
     * The rows that the activity shows, or null when it shows none.
     */
    public static ViewGroup rows(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame has no child until showIssues has called setContentView.
        return content.getChildCount() > 0 ? (ViewGroup) content.getChildAt(0) : null;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = CatalogueServer.start(CatalogueServer.PORT);
        try {
            Activity activity = launch();
            System.out.println("Title: " + activity.getTitle());
            ViewGroup rows = rows(activity);
            for (int index = 0; rows != null && index < rows.getChildCount(); index++) {
                TextView title = rows.getChildAt(index).findViewById(io.branch.referral.R.id.title);
                System.out.println("Row " + (index + 1) + ": " + title.getText());
            }
        } finally {
            // Stopped even when launch fails, so the next run can bind the port again.
            server.stop(0);
        }
    }
}
