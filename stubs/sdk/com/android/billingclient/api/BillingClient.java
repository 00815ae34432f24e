// Stand-in for Google Play Billing's BillingClient: no store is reached. The connection always
// succeeds, product details come back for the ids asked, a purchase flow ends unpaid
// (USER_CANCELED, no purchases), no owned purchases are found, acknowledge and consume answer OK.
// Every answer is posted to the main looper. A paid Purchase can only come from a test, which
// builds one with new Purchase(json, signature) and hands it to the app's PurchasesUpdatedListener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build never requires it, whereas Play Billing's build throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (connectionState == ConnectionState.CONNECTED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            if (connectionState == ConnectionState.CLOSED) {
                listener.onBillingServiceDisconnected();
                return;
            }
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<ProductDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                // One ProductDetails per id asked, unknown ids included, holding only the id; the
                // store returns only products it knows, with prices and offers.
                details.add(new ProductDetails(product.getProductId()));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    /**
     * Starts no store screen: the flow ends as if the user backed out, with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        List<BillingFlowParams.ProductDetailsParams> items = params.getProductDetailsParamsList();
        if (items.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        for (BillingFlowParams.ProductDetailsParams item : items) {
            if (item.getProductDetails() == null) {
                return result(BillingResponseCode.DEVELOPER_ERROR);
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED), null));
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = connectionResult();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, new ArrayList<Purchase>()));
    }

    /**
     * The token is never looked at: any token, null included, is acknowledged with OK while
     * connected.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = connectionResult();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = connectionResult();
        mainHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private BillingResult connectionResult() {
        if (connectionState == ConnectionState.CONNECTED) {
            return result(BillingResponseCode.OK);
        }
        return result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
