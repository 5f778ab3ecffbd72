/*
 * Stand-in for the app store's billing client (its 1.x API), which can't be had here. It keeps a
 * small store in memory for this process: the products a test names, the items bought and not yet
 * consumed. It answers unpaid: a billing flow ends cancelled unless a test's own call to sellNext
 * names the product that the next flow buys. Answers reach the listeners on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static String skuForSale = null;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test only: names a product and lets the next billing flow for it end in a purchase. */
    public static synchronized void sellNext(String sku, long priceMicros, String currency, String description) {
        try {
            products.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                    .put("description", description).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        skuForSale = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always reports OK on the main looper without reaching any store service, unlike the library,
     * which connects to the store and can report an error.
     */
    public void startConnection(final BillingClientStateListener l) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No purchase screen is shown here. The flow buys at once only when the SKU matches the one
     * sellNext named, which is then cleared; otherwise it reports USER_CANCELED. The library
     * instead opens the store's purchase screen.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            if (params.getSku().equals(skuForSale)) {
                skuForSale = null;
                bought.add(buy(params.getSku()));
                owned.addAll(bought);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, bought);
                }
            }
        });
        return BillingResponse.OK;
    }

    private Purchase buy(String sku) {
        try {
            String json = new JSONObject().put("orderId", "order." + UUID.randomUUID())
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            // The signature is a Base64 SHA-256 digest of the JSON, unlike the store's, which
            // signs purchase data with the app's RSA key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<Purchase>(owned));
        }
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener l) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(p);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /**
     * Only products named through sellNext in this process are found, and the answer is always OK;
     * the library asks the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (products.containsKey(sku) && !found.contains(products.get(sku))) {
                    found.add(products.get(sku));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }
}
