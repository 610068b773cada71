/*
 * Stand-in for Google Play billing: the Play Store app's in-app billing service
 * (com.android.vending.billing.InAppBillingService, API version 3), which is not available here.
 * Only the calls the app makes. Billing is supported and nothing is owned; the store takes no
 * payment here, so a buy request ends unpaid (BILLING_RESPONSE_RESULT_ERROR). Only a test's own
 * call to setOwned marks an item as owned; the owned items are kept per install.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class InAppBillingService
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final SharedPreferences owned;

    public InAppBillingService(Context context)
    {
        owned = context.getSharedPreferences("play.billing.owned", Context.MODE_PRIVATE);
    }

    /** Types "inapp" and "subs" are supported from API version 3. */
    public int isBillingSupported(int apiVersion, String type)
    {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public boolean isOwned(String sku)
    {
        return owned.getBoolean(sku, false);
    }

    /**
     * A buy request (RESPONSE_CODE, and BUY_INTENT when the store could take the payment): an
     * owned item can't be bought again; any other ends unpaid.
     */
    public Bundle getBuyIntent(int apiVersion, String sku, String type)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", isOwned(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ERROR);
        return answer;
    }

    /** For a test only: marks the item owned, as a finished purchase would. */
    public static void setOwned(Context context, String sku)
    {
        new InAppBillingService(context).owned.edit().putBoolean(sku, true).commit();
    }
}
