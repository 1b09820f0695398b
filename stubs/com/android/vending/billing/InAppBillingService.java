package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's in-app billing service (not the real service, no payments).
 * It answers in the service's own terms (a Bundle with RESPONSE_CODE and the owned products), and
 * it always answers unpaid: nothing is owned and a purchase reports billing as unavailable.
 * Only a test may record a product as owned, through {@link #setOwnedForTest(String, boolean)}.
 */
public final class InAppBillingService {
    /** Response code: success. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /** Response code: billing is not available. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /** Response code: the product is already owned. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /** Bundle key of the response code. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Bundle key of the owned product ids (ArrayList of String). */
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /** Bundle key of the purchase flow's PendingIntent. */
    public static final String BUY_INTENT = "BUY_INTENT";

    /** Products owned; filled only by tests. */
    private static final Set<String> OWNED = Collections.synchronizedSet(new HashSet<String>());

    /**
     * For tests only: records a product as owned, or not.
     * @param sku - product id.
     * @param owned - true to own it.
     */
    public static void setOwnedForTest(final String sku, final boolean owned) {
        if (owned) {
            OWNED.add(sku);
        } else {
            OWNED.remove(sku);
        }
    }

    /**
     * Lists the products the user owns.
     * @param apiVersion - billing API version.
     * @param packageName - the calling app's package.
     * @param type - product type ("inapp").
     * @param continuationToken - null for the first page.
     * @return RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST.
     */
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type,
            final String continuationToken) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(OWNED));
        return result;
    }

    /**
     * Asks for the purchase flow of a product. The stand-in sells nothing, so there is never a
     * BUY_INTENT.
     * @param apiVersion - billing API version.
     * @param packageName - the calling app's package.
     * @param sku - product id.
     * @param type - product type ("inapp").
     * @param developerPayload - data returned with the purchase.
     * @return RESPONSE_CODE: ITEM_ALREADY_OWNED or BILLING_UNAVAILABLE.
     */
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku,
            final String type, final String developerPayload) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, OWNED.contains(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
