package com.dalnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.jaldetia.Hi5GIF.AppHost;
import com.obdero.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The billing rules remove-ads rests on: store answers, the purchase result, the signature check, Registry lookups. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * One-element arrays let the lambdas store results that the test methods then read.
     */
    final IabResult[] last = new IabResult[1];
    final Group[] bought = new Group[1];
    final IabHelper.OnIabPurchaseFinishedListener listener = (result, info) -> {
        last[0] = result;
        bought[0] = info;
    };
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    IabHelper setUp() {
        // Cleared first, so the wait below sees only this helper's setup result.
        last[0] = null;
        IabHelper helper = new IabHelper(activity, Constants.licenseKey);
        helper.startSetup(result -> last[0] = result);
        // Waits up to 1000 ms; the assertions on last[0] that follow rely on setup having
        // reported.
        AppHost.waitFor(() -> last[0] != null, 1000);
        return helper;
    }

    @Test
    public void purchaseResultsFromStoreAndBuyScreen() {
        StoreStandIn store = AppHost.installStore();
        IabHelper helper = setUp();
        assertTrue(last[0].isSuccess());
        helper.launchPurchaseFlow(activity, Constants.noAdsProductId, 5, listener, "p");
        // Request code 4 is not the one passed to launchPurchaseFlow, so the helper leaves it
        // unhandled.
        assertFalse(helper.handleActivityResult(4, Activity.RESULT_CANCELED, new Intent()));
        // The result for code 5 is handled, and the RESPONSE_CODE extra of 1 reaches the listener
        // as the response.
        assertTrue(helper.handleActivityResult(5, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
        assertEquals(1, last[0].getResponse());
        // The same code is not handled again once the pending purchase has been answered.
        assertFalse(helper.handleActivityResult(5, Activity.RESULT_CANCELED, new Intent()));

        store.own(Constants.noAdsProductId);
        helper.launchPurchaseFlow(activity, Constants.noAdsProductId, 5, listener, "p");
        // With the product already owned, the listener gets 7 at once and no buy screen is
        // involved.
        assertEquals(7, last[0].getResponse());

        // With the billing service action unbindable, a fresh helper's setup fails with 3, and a
        // purchase started on it reports 3 too.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        helper = setUp();
        assertEquals(3, last[0].getResponse());
        helper.launchPurchaseFlow(activity, Constants.noAdsProductId, 5, listener, "p");
        assertEquals(3, last[0].getResponse());
    }

    @Test
    public void signatureCheckRefusesWithoutKey() {
        StoreStandIn store = AppHost.installStore();
        IabHelper helper = setUp();
        helper.launchPurchaseFlow(activity, Constants.noAdsProductId, 5, listener, "p");
        String data = "{\"productId\":\"" + Constants.noAdsProductId + "\",\"purchaseToken\":\"t\"}";
        assertTrue(helper.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")));
        // The signed data is refused with 6, and no purchase is passed to the listener.
        assertEquals(6, last[0].getResponse());
        assertNull(bought[0]);

        store.own(Constants.noAdsProductId);
        Registry[] inventory = new Registry[1];
        // The callback stores null on failure, so the wait below succeeds only on a successful
        // query.
        helper.queryInventoryAsync(true, Arrays.asList(Constants.noAdsProductId), (result, inv) -> inventory[0] = result.isSuccess() ? inv : null);
        assertTrue(AppHost.waitFor(() -> inventory[0] != null, 2000));
        // The owned product is left out of the queried inventory as well.
        assertFalse(inventory[0].hasGroup(Constants.noAdsProductId));
    }

    @Test
    public void registryKeepsOneGroupPerNameAndListsByType() throws Exception {
        Registry registry = new Registry();
        registry.addGroup(new Group(null, "inapp", "{\"productId\":\"a\",\"developerPayload\":\"1\"}"));
        registry.addGroup(new Group(null, "inapp", "{\"productId\":\"a\",\"developerPayload\":\"2\"}"));
        registry.addGroup(new Group(null, "subs", "{\"productId\":\"b\"}"));
        // The second Group named a replaces the first, so its payload 2 is the one kept.
        assertEquals("2", registry.getGroup("a").getDeveloperPayload());
        assertEquals(Arrays.asList("a"), registry.listGroupNames("inapp"));
        // Names are listed by type, so passing a product name as the type finds nothing.
        assertTrue(registry.listGroupNames("a").isEmpty());
    }
}
