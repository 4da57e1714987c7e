/*
 * Plain stand-in for the Google Play in-app billing service (billing is a service that is not rebuilt), used by
 * com.syvavex.base.purchaseUtils.PurchaseHelper. A purchase opens BillingStandInActivity for a result on the
 * caller's activity; that screen answers unpaid (RESULT_CANCELED). Only a test's own call to setPaid(true) makes it
 * answer paid (RESULT_OK with EXTRA_PAID) until setPaid(false).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

public class BillingStandIn {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAID = "paid";

    private static volatile boolean paid;

    /** Test hook: makes the stand-in answer paid (true) or unpaid (false, the default). */
    public static void setPaid(boolean paid) {
        BillingStandIn.paid = paid;
    }

    static boolean isPaid() {
        return paid;
    }

    /**
     * Starts the purchase of sku on the activity; the answer arrives in its onActivityResult with requestCode.
     * publicKey is the app's licence key, which the real service's signed answer is checked with; the stand-in
     * signs nothing, so it is not read.
     */
    public static void launchPurchaseFlow(Activity activity, String publicKey, String sku, int requestCode) {
        activity.startActivityForResult(new Intent(activity, BillingStandInActivity.class)
                .putExtra(EXTRA_SKU, sku), requestCode);
    }

    /** Whether an activity result of launchPurchaseFlow is a paid purchase. */
    public static boolean isPurchased(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(EXTRA_PAID, false);
    }
}
