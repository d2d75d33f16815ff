/*
 * Shows the magazine's issues once the shared publisher reports on its catalogue request. onCreate
 * logs a launcher event, registers one receiver for both the update and the failure broadcast,
 * then asks the publisher to load products with a billing helper. Either broadcast leads to
 * showIssues, which rebuilds the screen from whatever the publisher holds at that moment. The
 * receiver is registered before the request is made and unregistered in onDestroy.
 */
package com.lanrevel.magcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.lanrevel.magcast.constants.FolderSelectItem;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;

/**
 * Loads the catalogue, then shows the magazine's name as the title and a row per issue.
 */
public class MCLauncherActivity extends Activity {

    private MCPublisher publisher;

    private final BroadcastReceiver publisherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for success and failure alike, so after a failed update the screen shows
            // whatever issues the publisher still has, possibly none.
            showIssues();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MCAnalyticsHelper.logEvent("Launcher", false, this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE);
        filter.addAction(MCPublisher.PUBLISHER_FAILED_TO_UPDATE);
        broadcastManager.registerReceiver(publisherReceiver, filter);

        publisher = MCPublisher.sharedPublisher(this);
        publisher.setBroadCastManager(broadcastManager);
        publisher.requestProductsFromServer(new PlayStoreBillingHelper(this));
    }

    private void showIssues() {

        // Without a server reply or a cache there is no magazine.
        if (publisher.getMagazine() != null) {
            setTitle(publisher.getMagazine().getName());
        }

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int index = 0; index < publisher.numberOfIssues(); index++) {
            FolderSelectItem row = new FolderSelectItem(this);
            row.setTitle(publisher.issueAtIndex(index).getTitle());
            rows.addView(row);
        }
        // Replaces the whole content each time, so a second broadcast rebuilds the rows instead of
        // adding to them.
        setContentView(rows);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(publisherReceiver);
        super.onDestroy();
    }
}
