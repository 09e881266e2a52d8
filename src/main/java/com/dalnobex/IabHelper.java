/*
 * Talks to the store's billing service over a raw Binder. startSetup binds and checks billing
 * support, then stores the shared Store that launchPurchaseFlow, handleActivityResult,
 * queryInventoryAsync and Group.consume go through. The ready flag and the store field gate
 * purchase and inventory calls; a disconnect or dispose clears both. A purchase spans two calls:
 * launchPurchaseFlow saves the request code and listener, and the activity must forward its result
 * to handleActivityResult, which verifies the signature before building a Group. Inventory queries
 * run on a new thread and report back on the main looper.
 */
package com.dalnobex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** In-app billing v3 over the store's bound IInAppBillingService. */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Group info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Registry inventory);
    }

    /**
     * OK must stay 0 because IabResult.isSuccess tests for 0; the other codes are reported for
     * failures found here, while codes from the store pass through unchanged.
     */
    private static final int API = 3, OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ERROR = 6;
    private static final String ITEM_TYPE = "inapp", RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so the inventory listener runs on the main thread although the
     * query runs on a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    /**
     * Both are volatile because the inventory worker thread reads them while the connection
     * callbacks write them.
     */
    private volatile boolean ready;
    private volatile Store store;
    private ServiceConnection connection;
    /**
     * Only one purchase can be pending: a second launchPurchaseFlow overwrites both fields, and
     * only the newer request code is then matched.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding and unbinding both use this application context, so the helper does not hold on
        // to the Context passed in.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                int response = UNAVAILABLE;
                if (binder != null) {
                    store = new Store(binder);
                    try {
                        // The setup call sends the API level, package name and item type; Store
                        // wraps its bare int reply in a bundle so responseOf reads it like the
                        // others.
                        response = responseOf(store.call(1, API, context.getPackageName(), ITEM_TYPE));
                    } catch (RemoteException e) {
                        response = ERROR;
                    }
                }
                // store stays set even when the check fails, which is why the public calls test
                // ready as well as store.
                ready = response == OK;
                log("Setup finished, response " + response);
                listener.onIabSetupFinished(new IabResult(response, ready ? "Setup successful." : "Billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls return UNAVAILABLE; if Android reconnects the service,
                // onServiceConnected runs again, redoes the check and calls the setup listener a
                // second time.
                store = null;
                ready = false;
            }
        };
        // setPackage makes the intent explicit, which recent Android versions require for
        // bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // On a failed bind the listener is called before startSetup returns, and connection stays
        // set so dispose still tries to unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, as after a failed bind; it is ignored so dispose always clears the
                // remaining state.
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
        connection = null;
        store = null;
        ready = false;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        // Read once into a local so a disconnect that clears the field during this call cannot
        // leave a null reference midway.
        Store service = store;
        if (!ready || service == null) {
            listener.onIabPurchaseFinished(new IabResult(UNAVAILABLE, "Billing unavailable."), null);
            return;
        }
        try {
            Bundle buy = service.call(3, API, context.getPackageName(), sku, ITEM_TYPE, payload);
            int response = responseOf(buy);
            PendingIntent pending = response == OK ? buy.getParcelable("BUY_INTENT") : null;
            if (pending == null) {
                // An OK bundle without BUY_INTENT is reported as ERROR, so the listener never gets
                // success with a null purchase.
                listener.onIabPurchaseFinished(new IabResult(response == OK ? ERROR : response, "Unable to buy " + sku + "."), null);
                return;
            }
            // Saved before the sender starts, since these fields are the only link from the
            // activity result back to this listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The result reaches act's onActivityResult, which must pass it to
            // handleActivityResult; the three zeros leave the intent flags and extra flags
            // unchanged.
            act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR, "Purchase failed: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Returns false when nothing is pending or the request code differs, so the activity
        // handles that result itself.
        if (listener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before the callback so each purchase is reported once and the listener may start
        // another purchase from inside it.
        purchaseListener = null;
        IabResult result;
        Group purchase = null;
        // Missing data counts as ERROR; extras without RESPONSE_CODE count as OK through
        // responseOf.
        int response = data == null ? ERROR : responseOf(data.getExtras());
        // Success needs both RESULT_OK and an OK response; RESULT_OK with response 7 falls to the
        // last branch and reports 7 as "Purchase failed.".
        if (resultCode == Activity.RESULT_OK && response == OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!verify(json, signature)) {
                result = new IabResult(ERROR, "Signature verification failed.");
            } else {
                try {
                    purchase = new Group(this, ITEM_TYPE, json);
                    result = new IabResult(OK, "Purchase successful.");
                } catch (JSONException e) {
                    result = new IabResult(ERROR, "Bad purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with an OK response becomes USER_CANCELED (1); a cancel carrying a store
            // code such as 3 keeps that code.
            result = new IabResult(response == OK ? USER_CANCELED : response, "User canceled.");
        } else {
            result = new IabResult(response == OK ? ERROR : response, "Purchase failed.");
        }
        log("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread with no way to cancel it, and its listener is still
        // posted if dispose runs meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Registry inventory = new Registry();
                final IabResult result = queryInventory(inventory, querySkuDetails, moreSkus);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(Registry inventory, boolean querySkuDetails, List<String> moreSkus) {
        Store service = store;
        if (!ready || service == null) {
            return new IabResult(UNAVAILABLE, "Billing unavailable.");
        }
        try {
            // A null token asks for the first page; each reply's continuation token fetches the
            // next, until a null or empty token ends the loop.
            String token = null;
            do {
                Bundle owned = service.call(4, API, context.getPackageName(), ITEM_TYPE, token);
                int response = responseOf(owned);
                if (response != OK) {
                    return new IabResult(response, "Error querying owned items.");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // If either list is missing the page adds nothing; if their sizes differ only
                // pairs up to the shorter length are checked.
                int n = data == null || signatures == null ? 0 : Math.min(data.size(), signatures.size());
                for (int i = 0; i < n; i++) {
                    // A purchase whose signature fails is logged and left out without failing the
                    // query, but malformed purchase JSON throws and ends the whole query with
                    // ERROR.
                    if (verify(data.get(i), signatures.get(i))) {
                        inventory.addGroup(new Group(this, ITEM_TYPE, data.get(i)));
                    } else {
                        log("Signature verification failed: " + data.get(i));
                    }
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
            if (querySkuDetails) {
                // Starts from the keys of inventory.groupsByName and appends each extra sku not
                // yet present, so owned [a] with moreSkus [a, b] queries [a, b].
                ArrayList<String> skus = new ArrayList<>(inventory.groupsByName.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.call(2, API, context.getPackageName(), ITEM_TYPE, query);
                    int response = responseOf(details);
                    if (response != OK) {
                        return new IabResult(response, "Error querying item details.");
                    }
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    if (list != null) {
                        // A malformed details entry throws JSONException, giving ERROR while
                        // earlier items stay in the inventory.
                        for (String json : list) inventory.addItem(new Item(json));
                    }
                }
            }
            return new IabResult(OK, "Inventory refresh successful.");
        } catch (RemoteException | JSONException e) {
            return new IabResult(ERROR, "Error refreshing inventory: " + e);
        }
    }

    void consume(Group purchase) {
        Store service = store;
        // Checks only that a store is bound, not ready; a purchase without a token is skipped with
        // only a log line.
        if (service == null || TextUtils.isEmpty(purchase.token)) {
            log("Can't consume " + purchase.sku);
            return;
        }
        try {
            // The store's response is only logged; neither this method nor Group.consume reports
            // it to the caller.
            log("Consumed " + purchase.sku + ", response " + responseOf(service.call(5, API, context.getPackageName(), purchase.token)));
        } catch (RemoteException e) {
            log("Error consuming " + purchase.sku + ": " + e);
        }
    }

    /** True only when the signature verifies against the app's key; an empty or bad key never verifies. */
    private boolean verify(String json, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The signature covers the UTF-8 bytes of the JSON exactly as the store sent it, so
            // the string must arrive here unaltered.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            log("Signature check failed: " + e);
            return false;
        }
    }

    private static int responseOf(Bundle bundle) {
        if (bundle == null) return ERROR;
        Object code = bundle.get(RESPONSE_CODE);
        // An absent code, or one stored as something other than a Number, counts as OK; Integer
        // and Long values are both read.
        return code instanceof Number ? ((Number) code).intValue() : OK;
    }

    private void log(String msg) {
        if (debug) Log.d("IabHelper", msg);
    }

    /** Binder calls to com.android.vending.billing.IInAppBillingService; int answers come back as RESPONSE_CODE. */
    private static final class Store {
        private final IBinder binder;

        Store(IBinder binder) {
            this.binder = binder;
        }

        /**
         * Integers are written as ints, a Bundle as a 1 flag followed by its contents, and
         * anything else is cast to String, so a null argument such as the first continuation token
         * is written as a null string.
         */
        Bundle call(int code, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                for (Object arg : args) {
                    if (arg instanceof Integer) {
                        data.writeInt((Integer) arg);
                    } else if (arg instanceof Bundle) {
                        data.writeInt(1);
                        ((Bundle) arg).writeToParcel(data, 0);
                    } else {
                        data.writeString((String) arg);
                    }
                }
                binder.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote into the reply, before any result is
                // read.
                reply.readException();
                // Replies to codes 1 and 5 are a bare int, wrapped here under RESPONSE_CODE so
                // every reply goes through responseOf alike.
                if (code == 1 || code == 5) {
                    Bundle result = new Bundle();
                    result.putInt(RESPONSE_CODE, reply.readInt());
                    return result;
                }
                // Other replies carry a presence flag before the bundle; a 0 flag returns null,
                // which responseOf turns into ERROR.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
