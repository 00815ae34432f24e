// Stand-in for Google Play Billing's BillingClientStateListener (SettleWallet.startConnection).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
