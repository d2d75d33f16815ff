/*
 * Drives the shared MCPublisher against the test catalogue server and the BillingClient in stubs.
 * Each test starts a server on the fixed port and a fresh publisher wired to the application's
 * LocalBroadcastManager; load registers a broadcast recorder, makes the request and waits for the
 * success or failure broadcast. The tests cover a full load with prices, purchases and the cache
 * file, falling back to that cache, merging into issues already held, verification codes, lookups,
 * device identity and the user code preference.
 */
package com.lanrevel.magcast.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.lanrevel.magcast.PublisherBroadcasts;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.stubs.CatalogueServer;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MCPublisherTest {

    private static final String STARTED = MCPublisher.PUBLISHER_STARTED_TO_UPDATE;

    private Application app;
    private HttpServer server;
    private MCPublisher publisher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CatalogueServer.start(CatalogueServer.PORT);
        newPublisher();
    }

    /**
     * Resets the static shared instance so sharedPublisher builds an empty one; also used mid-test
     * to start over.
     */
    private void newPublisher() throws ReflectiveOperationException {
        PublisherBroadcasts.forgetSharedPublisher();
        publisher = MCPublisher.sharedPublisher(app);
        // Recorders register on this same manager, so they receive what the publisher sends
        // through it.
        publisher.setBroadCastManager(LocalBroadcastManager.getInstance(app));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The recorder is created before the request, so even the started broadcast is recorded.
     */
    private PublisherBroadcasts load() throws InterruptedException {
        PublisherBroadcasts broadcasts = new PublisherBroadcasts(app);
        publisher.requestProductsFromServer(new PlayStoreBillingHelper(app));
        broadcasts.await();
        return broadcasts;
    }

    @Test
    public void loadsTheCatalogueWithStorePricesAndPurchases() throws Exception {
        // The stub keeps purchases in a static set, so issue_11 stays owned for any later test in
        // the same process.
        BillingClient.addPurchase("issue_11");

        // Exactly these two, in this order: a good load sends no failure broadcast.
        assertEquals(Arrays.asList(STARTED, MCPublisher.PUBLISHER_DID_UPDATE), load().actions);

        assertTrue(publisher.isReady());
        // Changed, because the publisher held no issues before this load.
        assertTrue(publisher.isIssuesListChanged());
        assertEquals("Harbour Life", publisher.getMagazine().getName());
        assertEquals(3, publisher.numberOfIssues());
        // Issue 10 is in the catalogue but not available, so it is not listed: three issues here,
        // four in the cache.
        assertNull("not available", publisher.issueWithIssueNo("10"));
        assertTrue(publisher.hasSpecialIssues());
        assertTrue(publisher.hasSubscribersOnlyIssues());
        assertEquals("$4.99", publisher.issueWithIssueNo("S1").getPrice());
        assertTrue(publisher.issueWithIssueNo("11").isPurchased());
        assertFalse(publisher.issueWithIssueNo("12").isPurchased());
        // sub_yearly has no store price and is not free; the free trial has no price but stays.
        assertEquals(2, publisher.numberOfSubscriptionProducts());
        assertNull(publisher.subscriptionProductWithMagsubNo(3));
        assertTrue(publisher.subscriptionProductWithMagsubNo(1).isHasPrice());

        // The cache file keeps the reply as served, unavailable issue included.
        JSONObject cached = new JSONObject(new String(app.openFileInput("cacheData.txt").readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(4, cached.getJSONArray("issues").length());
    }

    @Test
    public void fallsBackToTheCacheWhenTheServerIsDown() throws Exception {
        // A good load first, so the fallback below must replace three issues and two subscriptions
        // already held.
        load();
        server.stop(0);
        // A two-byte character straddles the first 1024-byte read, and the last read is short.
        String head = "{\"details\":{\"name\":\"";
        // head is 20 ASCII bytes and the 1003 x's fill bytes up to 1022, so the two UTF-8 bytes of
        // é fall at 1023 and 1024, one in each of the first two reads.
        String name = "x".repeat(1023 - head.length()) + "é Revue";
        String cache = head + name + "\"},\"issues\":[{\"issueNo\":\"1\",\"title\":\"Été\",\"productId\":\"p1\",\"available\":true}]}";
        // Mode 0 is MODE_PRIVATE, which overwrites the cache the first load wrote.
        try (FileOutputStream out = app.openFileOutput("cacheData.txt", 0)) {
            out.write(cache.getBytes(StandardCharsets.UTF_8));
        }

        // Loading from the cache still ends in the failure broadcast.
        assertEquals(Arrays.asList(STARTED, MCPublisher.PUBLISHER_FAILED_TO_UPDATE), load().actions);

        // Ready all the same, with the cache's data in place of the server's.
        assertTrue(publisher.isReady());
        assertEquals(name, publisher.getMagazine().getName());
        assertEquals("Été", publisher.issueAtIndex(0).getTitle());
        assertEquals(1, publisher.numberOfIssues());
        assertFalse(publisher.hasSpecialIssues());
        assertFalse(publisher.hasSubscribersOnlyIssues());
        assertEquals(0, publisher.numberOfSubscriptionProducts());
    }

    @Test
    public void refreshKeepsKnownIssuesAndReportsChanges() throws Exception {
        JSONArray issues;
        try (InputStream in = getClass().getResourceAsStream("/catalogue.json")) {
            issues = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("issues");
        }
        // Seeds the publisher with the first three catalogue issues before any load.
        for (int index = 0; index < 3; index++) {
            publisher.addIssue(new MCProduct(issues.getJSONObject(index), app));
        }
        MCProduct known = publisher.issueWithIssueNo("12");

        load();

        // Not changed: the load brought no field that differs from the seeded issues.
        assertFalse(publisher.isIssuesListChanged());
        // The object already held is kept and updated, not replaced.
        assertSame(known, publisher.issueWithIssueNo("12"));

        newPublisher();
        // put edits the parsed issue in place and returns it, so this copy of issue 12 carries an
        // outdated title.
        MCProduct retitled = new MCProduct(issues.getJSONObject(1).put("title", "Old title"), app);
        publisher.addIssue(retitled);

        load();

        assertTrue(publisher.isIssuesListChanged());
        assertSame(retitled, publisher.issueWithIssueNo("12"));
        // The reload wrote the catalogue title into the object already held.
        assertEquals("Winter Tides", retitled.getTitle());
    }

    @Test
    public void verificationCodeUnlocksOnlyWhenListedAndReloadsEitherWay() throws Exception {
        // A code that is not listed still reloads, but shows no dialog and writes no preference.
        PublisherBroadcasts broadcasts = new PublisherBroadcasts(app);
        publisher.requestProductsFromServerWithVerificationCode(new PlayStoreBillingHelper(app), "WRONG");
        broadcasts.await();

        assertTrue(broadcasts.actions.contains(MCPublisher.PUBLISHER_DID_UPDATE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("isUsingNewURL"));

        // A new recorder, since the first already holds the update broadcast and would stop
        // waiting at once.
        broadcasts = new PublisherBroadcasts(app);
        publisher.requestProductsFromServerWithVerificationCode(new PlayStoreBillingHelper(app), "EVENT2026");
        broadcasts.await();

        assertEquals(3, publisher.numberOfIssues());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isUsingNewURL", false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscription successfully unlocked", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void looksUpIssuesSubscriptionsAndResources() throws Exception {
        load();

        assertEquals("S1", publisher.issueAtIndex(0).getIssueNo());
        assertNull(publisher.issueAtIndex(3));
        MCProduct issue = publisher.issueWithIssueNo("11");
        assertSame(issue, publisher.issueWithProductId("issue_11"));
        // Lookup by product id also matches the iOS product id.
        assertSame(issue, publisher.issueWithProductId("ios.issue.11"));
        assertNull(publisher.issueWithProductId("issue_10"));
        assertEquals("12", publisher.issueToDownloadAfterSubscription().getIssueNo());

        assertEquals(1, publisher.subscriptionProductAtIndex(0).getMagsubNo());
        assertNull(publisher.subscriptionProductAtIndex(2));
        assertSame(publisher.subscriptionProductWithMagsubNo(2), publisher.subscriptionProductWithProductId("sub_trial"));
        assertSame(publisher.subscriptionProductWithMagsubNo(1), publisher.subscriptionProductWithProductId("sub_monthly"));
        assertNull(publisher.subscriptionProductWithProductId("sub_yearly"));

        assertEquals(1, publisher.numberOfResources());
        assertEquals("Tide tables", publisher.resourceAtIndex(0).getTitle());

        // addIssue does not check for an issue already held: adding one again makes four.
        publisher.addIssue(issue);
        assertEquals(4, publisher.numberOfIssues());
    }

    @Test
    public void identifiesTheDevice() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("android_a1b2c3", publisher.getDeviceId());

        // The token arrives asynchronously, so the test polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (publisher.getDeviceToken() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull(publisher.getDeviceToken());
    }

    @Test
    public void hasBranchUserCodeOnlyOnceItIsSet() {
        assertFalse(publisher.isHasBranchUserCode(app));

        // commit writes synchronously, so the next call already sees the code.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.EVENT_USER_CODE, "EVT-7").commit();

        assertTrue(publisher.isHasBranchUserCode(app));
    }
}
