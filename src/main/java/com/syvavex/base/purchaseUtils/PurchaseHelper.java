/*
 * Starts an in-app purchase of the "tickets" product when constructed. When the activity passes
 * results back through onBaseActivityResult, a successful purchase makes the server client reload
 * the balance. The request code links the two halves.
 */
package com.syvavex.base.purchaseUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.Log;

/**
 * In-app purchase of tickets: the constructor starts it on the activity, whose onActivityResult hands the
 * answer (request code 10001) back to onBaseActivityResult.
 */
public class PurchaseHelper {
    /**
     * The activity must pass this code to onBaseActivityResult unchanged; any other code is
     * ignored there.
     */
    private static final int RC_REQUEST = 10001;
    private static final String SKU_TICKETS = "tickets";

    public PurchaseHelper(Context context, Activity activity, String billingKey) {
        // With no activity, no purchase flow starts and only a warning is logged.
        if (activity == null) {
            Log.w("No activity to buy tickets on");
            return;
        }
        BillingStandIn.launchPurchaseFlow(activity, billingKey, SKU_TICKETS, RC_REQUEST);
    }

    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other request codes belong to other flows and are left untouched.
        if (requestCode != RC_REQUEST) {
            return;
        }
        if (BillingStandIn.isPurchased(resultCode, data)) {
            Log.i("Tickets bought");
            // On success the balance is reloaded from the server; nothing is counted locally.
            HTTPClient.getInstance().refreshBalance();
        } else {
            Log.i("Tickets not bought, result " + resultCode);
        }
    }
}
