/*
 * Stand-in for the Google Play purchase screen, opened by BillingStandIn.launchPurchaseFlow for
 * com.syvavex.base.purchaseUtils.PurchaseHelper. It shows nothing and answers at once: unpaid (RESULT_CANCELED),
 * or paid (RESULT_OK, EXTRA_PAID and the sku) only after a test's own BillingStandIn.setPaid(true).
 * Declared in the app's manifest.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BillingStandIn.isPaid()) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(BillingStandIn.EXTRA_SKU, getIntent().getStringExtra(BillingStandIn.EXTRA_SKU))
                    .putExtra(BillingStandIn.EXTRA_PAID, true));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
