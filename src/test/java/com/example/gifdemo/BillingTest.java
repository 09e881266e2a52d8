package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.vending.billing.StoreStandIn;
import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.R;
import com.obdero.dialog.SharePickerDialog;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;

/** Remove ads: the share dialog's remove button runs the purchase against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** Share dialog -> remove ads -> confirm, as a user taps them. */
    static void tapRemoveAds(Activity activity) {
        // Waits up to 30 s for the share dialog, since the screen may still be loading.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharePickerDialog, 30000));
        ShadowDialog.getLatestDialog().findViewById(R.id.removebtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismisses whatever is left on top, so later lookups find only new dialogs.
        ShadowDialog.getLatestDialog().dismiss();
        // A condition that never holds, used only to let 100 ms of posted work run.
        AppHost.waitFor(() -> false, 100);
    }

    static View adView(Activity activity) {
        // The banner is the first child of the ads container.
        return ((LinearLayout) activity.findViewById(R.id.ads)).getChildAt(0);
    }

    @Test
    public void removeAdsInViewerEndsUnpaidAndCanStartAgain() {
        ImageChild child = ViewerTest.openViewer(false);
        child.findViewById(R.id.sharebtn).performClick();
        tapRemoveAds(child);
        IntentSenderRequest buy = shadowOf(child).getLastIntentSenderRequest();
        // 5 is the request code the screen passes for its purchase.
        assertEquals(5, buy.requestCode);
        // the device runs the store's buy screen and hands its result back to the viewer
        Intent screenIntent = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
        Activity screen = Robolectric.buildActivity(StoreStandIn.BuyScreen.class, screenIntent).setup().get();
        shadowOf(child).callOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // That answer does not count as a purchase, so the no-ads flag stays off and the banner
        // stays visible.
        assertFalse(AppUtils.getPreferenceFlag(child));
        assertEquals(View.VISIBLE, adView(child).getVisibility());

        child.findViewById(R.id.sharebtn).performClick();
        tapRemoveAds(child);
        // A new request object shows that the first flow no longer blocks another purchase.
        assertNotSame(buy, shadowOf(child).getLastIntentSenderRequest());
    }

    @Test
    public void alreadyOwnedInCameraSetsNoAdsAndHidesBanner() {
        Activity main = AppHost.launch();
        // Owned before the flow starts, so the store answers that the item is already owned.
        AppHost.installStore().own(Constants.noAdsProductId);
        main.findViewById(R.id.cameraeditor).performClick();
        main.findViewById(R.id.photo).performClick();
        CameraBrust cam = Robolectric.buildActivity(CameraBrust.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> false, 200);
        cam.findViewById(R.id.sharebtn).performClick();
        tapRemoveAds(cam);
        assertTrue(AppUtils.getPreferenceFlag(cam));
        assertEquals(View.GONE, adView(cam).getVisibility());
        // The busy flag is cleared after that answer, so the screen can start another purchase.
        assertFalse(cam.purchaseBusy);
    }
}
