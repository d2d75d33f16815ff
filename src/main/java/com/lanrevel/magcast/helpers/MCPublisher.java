/*
 * Keeps a process-wide catalogue of issues, subscription products and resources from a server,
 * with a private cache file as fallback. requestProductsFromServer works on a background thread:
 * it asks the new products URL, then the older one, narrows the reply to its "result" object,
 * parses that into the shared fields, has the billing helper restore purchases and look up store
 * products, caches the result and broadcasts success. On any failure it reloads the cache and
 * broadcasts failure instead. A broadcast manager must be set before a request, and the count and
 * index methods report nothing until ready is true.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCResource;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MCPublisher {

    /**
     * Private app file holding the last narrowed "result" object, read back by getDataFromCache.
     */
    private static final String CACHE_FILENAME = "cacheData.txt";
    /**
     * Action strings of the local broadcasts sent during a request, so receivers can filter on
     * them.
     */
    public static final String PUBLISHER_DID_UPDATE = "PublisherDidUpdate";
    public static final String PUBLISHER_STARTED_TO_UPDATE = "PublisherStartedToUpdate";
    public static final String PUBLISHER_FAILED_TO_UPDATE = "PublisherFailedToUpdate";

    /**
     * Created on the first sharedPublisher call and reused afterwards.
     */
    private static MCPublisher _sharedPublisher;

    /**
     * Holds the full reply until it is narrowed to "result"; the parse methods and the cache
     * writer all read it, so it must hold the narrowed object when they run.
     */
    private JSONObject parsedResponseResult;
    private MCMagazine magazine;
    private ArrayList<MCProduct> products;
    private ArrayList<MCSubscriptionProduct> subscriptionProducts;
    private ArrayList<MCResource> resourcesList;
    /**
     * False while a request runs and true after success or failure; numberOfIssues and
     * numberOfSubscriptionProducts return zero while it is false.
     */
    private boolean ready;
    private boolean online;
    private LocalBroadcastManager broadCastManager;
    private Context context;
    private boolean hasSubscribersOnlyIssues;
    private boolean firstLoad;
    private boolean hasSpecialIssues;
    /**
     * True when the latest parse added an issue number not seen before or updateProduct reported a
     * change to a known one.
     */
    private boolean issuesListChanged;

    public ArrayList<MCProduct> getProducts() {
        return products;
    }

    public ArrayList<MCSubscriptionProduct> getSubscriptionProducts() {
        return subscriptionProducts;
    }

    public boolean isIssuesListChanged() { return issuesListChanged; }

    public boolean isOnline() {
        return online;
    }

    public boolean isReady() {
        return ready;
    }

    public void setBroadCastManager(LocalBroadcastManager _broadCastManager){
        this.broadCastManager = _broadCastManager;
    }

    /**
     * Registers the device for push messages with the application context as soon as the singleton
     * exists.
     */
    private MCPublisher(Context ctx) {
        this.context = ctx;
        this.firstLoad = true;
        GCMHelper.getSharedHelper().registerDevice(ctx.getApplicationContext());
    }

    /**
     * The context of the first call is kept for all later work; contexts passed on later calls are
     * ignored.
     */
    public static MCPublisher sharedPublisher(Context ctx) {

        if (_sharedPublisher == null) {

            _sharedPublisher = new MCPublisher(ctx);
        }
        return _sharedPublisher;
    }

    public boolean hasSubscribersOnlyIssues(){

        return this.hasSubscribersOnlyIssues;
    }

    public boolean hasSpecialIssues(){

        return this.hasSpecialIssues;
    }

    public MCMagazine getMagazine(){
        return this.magazine;
    }

    /**
     * Logs the current minute and returns the registration id held by GCMHelper.
     */
    public String getDeviceToken() {
        Calendar rightNow = Calendar.getInstance();
        int nowMinutes = rightNow.get(Calendar.MINUTE);
        Log.i("GCMDemo", "~~~~~~~~~ getDeviceToken: " + nowMinutes);
        return GCMHelper.getSharedHelper().getRegistrationId();
    }

    /**
     * Prefixes "android_" to the device's Settings.Secure.ANDROID_ID.
     */
    public String getDeviceId () {

        return "android_" + Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    public void requestProductsFromServer(final PlayStoreBillingHelper billingHelper) {

        // Cleared before the manager check, so with no manager set no request runs and ready stays
        // false until a later call.
        this.ready = false;

        if (broadCastManager != null) {

            Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
            broadCastManager.sendBroadcast(intent);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Posts with no parameters; a null reply or a status other than "success"
                        // falls through to the older URL.
                        parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.NEW_SERVER_PRODUCTS_URL, null, context);

                        // A reply without "status" throws JSONException, which lands in the cache
                        // fallback below.
                        if (parsedResponseResult != null && parsedResponseResult.getString("status").equals("success")) {

                            parsedResponseResult = parsedResponseResult.getJSONObject("result");

                            // Order matters: parsing fills products and subscriptionProducts
                            // before the billing helper receives them, the cache gets the narrowed
                            // result, and unpriced subscriptions are dropped only after the store
                            // lookup.
                            parseData();
                            billingHelper.restorePurchases();
                            retrieveProductsFromStore(billingHelper);
                            saveDataInCache();
                            cleanNotRetrievedSubscriptions();
                            // Ready is set before the broadcast so receivers already see isReady
                            // true and nonzero counts.
                            ready = true;
                            Intent intent = new Intent(PUBLISHER_DID_UPDATE);
                            broadCastManager.sendBroadcast(intent);
                            online = true;
                            firstLoad = false;

                        } else {
                            parsedResponseResult = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL, null, context);
                            if (parsedResponseResult != null) {
                                Log.i("GCMDemo", "Request OLD URL: " + parsedResponseResult.toString(2));
                            }
                            if (parsedResponseResult != null && parsedResponseResult.getString("status").equals("success")) {

                                parsedResponseResult = parsedResponseResult.getJSONObject("result");

                                parseData();
                                billingHelper.restorePurchases();
                                retrieveProductsFromStore(billingHelper);
                                saveDataInCache();
                                cleanNotRetrievedSubscriptions();
                                ready = true;
                                Intent intent = new Intent(PUBLISHER_DID_UPDATE);
                                broadCastManager.sendBroadcast(intent);
                                online = true;
                                firstLoad = false;
                            } else {
                                // Both URLs failed: the cached result is parsed instead, or the
                                // lists keep their previous contents when no cache file exists.
                                getDataFromCache();
                                cleanNotRetrievedSubscriptions();
                                failedToRetrieveDataFromServer();
                            }

                        }

                    } catch (JSONException e) {
                        // A JSON error from either reply takes the same cache path as a
                        // non-success status.
                        getDataFromCache();
                        cleanNotRetrievedSubscriptions();
                        failedToRetrieveDataFromServer();
                    }


                }

            }).start();

        }
    }

    /**
     * Sends a validation code to the server, then requests products
     * @param billingHelper PlayStoreBillingHelper instance for use in requestProductsFromServer method
     * @param validationCode Validation Code entered by user
     */
    public void requestProductsFromServerWithVerificationCode(final PlayStoreBillingHelper billingHelper, final String validationCode) {

        // Cleared before the check, so without a broadcast manager ready stays false and nothing
        // is sent.
        this.ready = false;

        if (broadCastManager != null) {

            Intent intent = new Intent(PUBLISHER_STARTED_TO_UPDATE);
            broadCastManager.sendBroadcast(intent);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Appends the validate action to the new server URL and sends the code as
                        // the "validationCode" form field.
                        String validate_url = Constants.NEW_SERVER_URL + "&a=validate";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("validationCode", validationCode));

                        parsedResponseResult = HttpRequestHelper.makePostRequest(validate_url, params, context);
                        if (parsedResponseResult != null) {
                            Log.i("GCMDemo", "JSON: " + parsedResponseResult.toString(2));
                        }
                        // On success the "isUsingNewURL" flag is stored and the alert is posted to
                        // the main looper, since dialogs must be shown on the UI thread.
                        if (parsedResponseResult != null && parsedResponseResult.getString("status").equals("success")) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isUsingNewURL", true);
                            editor.apply();
                            Log.i("GCMDemo", "run: ~~~~~~~~ SUCCESS!");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MCAlertDialog.showErrorWithText("Subscription successfully unlocked", context);
                                }
                            });
                        }
                        // Runs whether or not validation succeeded; it starts another thread and
                        // sends a second started broadcast.
                        requestProductsFromServer(billingHelper);
                    } catch (JSONException e) {
                        getDataFromCache();
                        cleanNotRetrievedSubscriptions();
                        failedToRetrieveDataFromServer();
                    }
                }

            }).start();

        }
    }

    /**
     * Checks for existence of an event user code
     * @param context for use of shared preferences
     * @return True if event user code exists, false if not
     */
    public boolean isHasBranchUserCode(Context context) {
        // Only the key's presence counts, whatever value is stored under it.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.contains(Constants.EVENT_USER_CODE);
    }

    /**
     * Each step catches its own JSON errors, so a missing section leaves the other sections
     * parsed.
     */
    private void parseData() {

        this.getMagazineInfoFromResponse();
        this.getProductsInfoFromResponse();
        this.getSubscriptionProductsInfoFromResponse();
        this.getResourcesInfoFromResponse();

    }

    private void getMagazineInfoFromResponse () {

        try {
            // A reply without "details" leaves the previous magazine in place.
            JSONObject magazineJSONObject = this.parsedResponseResult.getJSONObject("details");
            this.magazine = new MCMagazine(magazineJSONObject, this.context);

        } catch (JSONException e) {

        }

    }

    private void getProductsInfoFromResponse(){
        // The flags are reset before parsing, so they describe only the latest list.
        issuesListChanged = false;
        hasSpecialIssues = false;
        hasSubscribersOnlyIssues = false;
        try {
            JSONArray issues = this.parsedResponseResult.getJSONArray("issues");
            // A new list is only needed here when none exists yet; the loop builds a separate list
            // that replaces it at the end.
            if(this.products == null){

                this.products = new ArrayList<MCProduct>();
            }

            int issuesCount = issues.length();
            ArrayList<MCProduct> newProductsList = new ArrayList<>();

            for (int issueIndex = 0; issueIndex < issuesCount; issueIndex++) {

                JSONObject productJSON = issues.getJSONObject(issueIndex);

                MCProduct product = new MCProduct(productJSON, this.context);

                // Unavailable issues are left out of the new list, and their removal does not set
                // issuesListChanged: with old issues A and B and a reply listing only A, the flag
                // stays false unless A's update reports a change, while a reply of A, B and C sets
                // it through C.
                if(product.isAvailable()){
                    MCProduct checkProduct = issueWithIssueNo(product.getIssueNo());

                    if(checkProduct == null){
                        issuesListChanged = true;
                    } else {
                        // The existing object is kept so holders of it see the refreshed data, and
                        // updateProduct reports whether anything changed.
                        product = checkProduct;
                        if(product.updateProduct(productJSON)){
                            issuesListChanged = true;
                        }
                    }


                    newProductsList.add(product);

                    if(product.isSpecial()){

                        hasSpecialIssues = true;
                    }

                    if(product.isSubscribersOnly()) {

                        this.hasSubscribersOnlyIssues = true;
                    }
                }
            }

            // Replaced only after the whole loop, so a JSON error midway keeps the old list while
            // the flags may already be set.
            this.products = newProductsList;

        } catch (JSONException e){

            e.printStackTrace();
        }
    }

    private void getSubscriptionProductsInfoFromResponse () {

        // Reset first, so a missing "details" or "androidMagproducts" leaves an empty list and an
        // error midway keeps the entries parsed so far.
        this.subscriptionProducts = new ArrayList<MCSubscriptionProduct>();

        try {
            JSONObject details = this.parsedResponseResult.getJSONObject("details");
            JSONArray subscriptions = details.getJSONArray("androidMagproducts");

            for(int subscriptionIndex = 0; subscriptionIndex < subscriptions.length(); subscriptionIndex++){

                JSONObject subscription = subscriptions.getJSONObject(subscriptionIndex);
                MCSubscriptionProduct subscriptionProduct = new MCSubscriptionProduct(subscription, this.context);

                this.subscriptionProducts.add(subscriptionProduct);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getResourcesInfoFromResponse () {

        JSONArray resources = null;
        try {
            // A missing "resources" array throws, leaving the previous list in place.
            resources = this.parsedResponseResult.getJSONArray("resources");
            if (resources != null) {
                ArrayList<MCResource> newResourcesList = new ArrayList<MCResource>();
                int resourcesTotal = resources.length();
                for (int resourceIndex = 0; resourceIndex < resourcesTotal; resourceIndex++) {
                    JSONObject resJSONObj = resources.getJSONObject(resourceIndex);

                    MCResource mcResource = new MCResource(resJSONObj);

                    newResourcesList.add(mcResource);

                }
                this.resourcesList = newResourcesList;
            }

        } catch (JSONException e) {

        }

    }


    /**
     * Hands the current issue and subscription lists to the billing helper; the lists must already
     * be parsed.
     */
    public void retrieveProductsFromStore(PlayStoreBillingHelper billingHelper){

        billingHelper.retrieveProductsFromStore(this.products, this.subscriptionProducts);
    }

    /**
     * Overwrites the cache with the narrowed result; write errors are only printed, and the
     * in-memory data stays as parsed.
     */
    private void saveDataInCache(){

        if (this.context != null) {

            try {

                String dataToCache = this.parsedResponseResult.toString();
                FileOutputStream fos = this.context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
                fos.write(dataToCache.getBytes());
                fos.close();

            } catch (FileNotFoundException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            }

        }
    }

    private void getDataFromCache(){

        try {

            // A missing file throws FileNotFoundException, leaving all fields unchanged.
            FileInputStream fis = this.context.openFileInput(CACHE_FILENAME);

            // Only the bytes read are kept, and they are decoded once, so a character split
            // across two chunks comes back whole.
            byte[] buffer = new byte[1024];

            ByteArrayOutputStream cachedData = new ByteArrayOutputStream();

            int read;
            while ((read = fis.read(buffer)) != -1)
            {
                cachedData.write(buffer, 0, read);
            }

            fis.close();

            // The bytes are decoded with the platform default charset and parsed with the same
            // steps as a server reply.
            this.parsedResponseResult = new JSONObject(cachedData.toString());

            this.parseData();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Ready becomes true even on failure, so counts expose cached or earlier data; the manager is
     * non-null here because both callers run only after checking it.
     */
    private void failedToRetrieveDataFromServer(){

        this.ready = true;
        Intent intent = new Intent(PUBLISHER_FAILED_TO_UPDATE);
        broadCastManager.sendBroadcast(intent);

    }

    /**
     * Keeps only subscriptions with a price or marked free; a null list becomes an empty one.
     */
    private void cleanNotRetrievedSubscriptions(){

        ArrayList<MCSubscriptionProduct> cleanSubscriptionsList = new ArrayList<MCSubscriptionProduct>();

        if(this.subscriptionProducts != null){

            for(MCSubscriptionProduct subscriptionProduct : this.subscriptionProducts){

                if(subscriptionProduct.isHasPrice() || subscriptionProduct.isFree()){

                    cleanSubscriptionsList.add(subscriptionProduct);
                }
            }
        }

        this.subscriptionProducts = cleanSubscriptionsList;
    }

    public int numberOfIssues(){

        // Example: with five parsed issues but a request still running, this returns 0.
        return isReady() && this.products != null ? this.products.size() : 0;
    }

    public void addIssue(MCProduct issue) {

        // Appends to the current list, making one first when none exists yet.
        if (this.products != null) {

            this.products.add(issue);
        }
        else {

            this.products = new ArrayList<MCProduct>();
            this.products.add(issue);
        }

    }

    public MCProduct issueAtIndex(int index){

        // Bounds come from numberOfIssues, so while not ready every index returns null; with three
        // issues, index 3 returns null.
        if(numberOfIssues() <= index){

            return null;
        }

        return this.products.get(index);
    }

    /**
     * Returns the first issue whose number equals issueNo; issueNo must not be null, since equals
     * is called on it.
     */
    public MCProduct issueWithIssueNo(String issueNo){

        if(this.products != null){

            for (MCProduct issue : this.products) {

                if(issueNo.equals(issue.getIssueNo())){

                    return issue;
                }
            }

            return null;

        } else {

            return null;
        }
    }

    public MCProduct issueWithProductId(String productId){

        if(this.products != null){

            for (MCProduct issue : this.products) {

                // Matches either the Android product id or the iOS product id of an issue.
                if(productId.equals(issue.getProductId()) || productId.equals(issue.getIosProductId())){

                    return issue;
                }
            }

            return null;

        } else {

            return null;
        }
    }

    /**
     * Returns the first non-special issue in list order, or null when all are special; products
     * must already exist.
     */
    public MCProduct issueToDownloadAfterSubscription(){

        for (MCProduct issue : products) {

            if(!issue.isSpecial()){

                return issue;
            }
        }

        return null;
    }

    public int numberOfSubscriptionProducts(){

        return isReady() && this.subscriptionProducts != null ? this.subscriptionProducts.size() : 0;
    }

    public MCSubscriptionProduct subscriptionProductAtIndex(int index){

        if(numberOfSubscriptionProducts() <= index){

            return null;
        }

        return this.subscriptionProducts.get(index);
    }

    /**
     * Has no ready check and scans subscriptionProducts directly, so the list must exist.
     */
    public MCSubscriptionProduct subscriptionProductWithMagsubNo(int magsubNo){

        for (MCSubscriptionProduct subscriptionProduct : this.subscriptionProducts) {

            if(magsubNo == subscriptionProduct.getMagsubNo()){

                return subscriptionProduct;
            }
        }

        return null;
    }

    public MCSubscriptionProduct subscriptionProductWithProductId(String productId){

        // Also matches the id with "_disabled" appended: "sub_year" finds a product stored as
        // "sub_year_disabled".
        String disabledProductId = productId + "_disabled";

        for (MCSubscriptionProduct subscriptionProduct : this.subscriptionProducts) {

            if(productId.equals(subscriptionProduct.getProductId()) || disabledProductId.equals(subscriptionProduct.getProductId())){

                return subscriptionProduct;
            }
        }

        return null;
    }

    public int numberOfResources(){
        // Unlike the issue and subscription counts, this one ignores ready.
        return this.resourcesList != null ? this.resourcesList.size() : 0;
    }

    public MCResource resourceAtIndex(int index){
        // No bounds or null check; callers should keep index below numberOfResources.
        return this.resourcesList.get(index);
    }
}
