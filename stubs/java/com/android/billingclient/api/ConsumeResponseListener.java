/* Stand-in for the app store's billing client (see BillingClient): the answer to a consume. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
