/*
 * Wraps the Adjust attribution SDK. The constructor reads a use flag, an environment flag, the app
 * token and one event token per tracked action from resources, then initialises Adjust. Callers
 * then report first launch, full registration and payments, and forward resume and pause. Every
 * tracking and lifecycle method returns early when the use flag is false, but initialisation in
 * the constructor runs either way. A payment is mapped from a fixed list of yen amounts plus a
 * paid or unpaid flag to one of two tokens for that amount, and the amount is sent as JPY revenue.
 */
package com.jaldetor.sdk;

import android.app.Application;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.jaldetor.R;

public class AdjustSDK extends Application {

    /**
     * Context handed to AdjustConfig during initialisation; SDKManager passes an application
     * context here.
     */
    private Context mContext;

    // Adjust SDKの利用の有無
    protected boolean mUseSDK = false;

    // Adjust SDKの使用環境
     private boolean mEnvironment = false;

    // アプリトークン
    private String mAppToken;
    // 初回起動のトークン
    private String mFirstLoadToken;
    // 本登録のトークン
    private String mRegistToken;
    // 160円の支払いを行ったトークン
    private String mSettleTokenPaid160;
    // 160円の支払いを行っていないトークン
    private String mSettleTokenNoPay160;
    // 480円の支払いを行ったトークン
    private String mSettleTokenPaid480;
    // 480円の支払いを行っていないトークン
    private String mSettleTokenNoPay480;
    // 650円の支払いを行ったトークン
    private String mSettleTokenPaid650;
    // 650円の支払いを行っていないトークン
    private String mSettleTokenNoPay650;
    // 1000円の支払いを行ったトークン
    private String mSettleTokenPaid1000;
    // 1000円の支払いを行っていないトークン
    private String mSettleTokenNoPay1000;
    // 1400円の支払いを行ったトークン
    private String mSettleTokenPaid1400;
    // 1400円の支払いを行っていないトークン
    private String mSettleTokenNoPay1400;
    // 1500円の支払いを行ったトークン
    private String mSettleTokenPaid1500;
    // 1500円の支払いを行っていないトークン
    private String mSettleTokenNoPay1500;
    // 3000円の支払いを行ったトークン
    private String mSettleTokenPaid3000;
    // 3000円の支払いを行っていないトークン
    private String mSettleTokenNoPay3000;
    // 5000円の支払いを行ったトークン
    private String mSettleTokenPaid5000;
    // 5000円の支払いを行っていないトークン
    private String mSettleTokenNoPay5000;
    // 7000円の支払いを行ったトークン
    private String mSettleTokenPaid7000;
    // 7000円の支払いを行っていないトークン
    private String mSettleTokenNoPay7000;
    // 9800円の支払いを行ったトークン
     private String mSettleTokenPaid9800;
    // 9800円の支払いを行っていないトークン
    private String mSettleTokenNoPay9800;
    // 19800円の支払いを行ったトークン
    private String mSettleTokenPaid19800;
    // 19800円の支払いを行っていないトークン
    private String mSettleTokenNoPay19800;
    // 29800円の支払いを行ったトークン
    private String mSettleTokenPaid29800;
    // 29800円の支払いを行っていないトークン
    private String mSettleTokenNoPay29800;
    // 39800円の支払いを行ったトークン
     private String mSettleTokenPaid39800;
    // 39800円の支払いを行っていないトークン
    private String mSettleTokenNoPay39800;
    // 49800円の支払いを行ったトークン
    private String mSettleTokenPaid49800;
    // 49800円の支払いを行っていないトークン
    private String mSettleTokenNoPay49800;

    /**
     * コンストラクタ
     * @param context
     */
    protected AdjustSDK(Context context) {
        // オブジェクト
        mContext = context;

        // Adjust SDKを利用する場合
        mUseSDK = context.getResources().getBoolean(R.bool.use_adjust_sdk);

        // アプリトークン
        mAppToken = context.getResources().getString(R.string.adjust_app_token);
        // 初回起動のトークン
        mFirstLoadToken = context.getResources().getString(R.string.adjust_firstload_token);
        // 本登録のトークン
        mRegistToken = context.getResources().getString(R.string.adjust_regist_token);
        // 160円の支払いを行っていないトークン
        mSettleTokenNoPay160 = context.getResources().getString(R.string.adjust_settle_token_no_pay_160);
        // 160円の支払いを行ったトークン
        mSettleTokenPaid160 = context.getResources().getString(R.string.adjust_settle_token_paid_160);
        // 480円の支払いを行っていないトークン
        mSettleTokenNoPay480 = context.getResources().getString(R.string.adjust_settle_token_no_pay_480);
        // 480円の支払いを行ったトークン
        mSettleTokenPaid480 = context.getResources().getString(R.string.adjust_settle_token_paid_480);
        // 650円の支払いを行っていないトークン
        mSettleTokenNoPay650 = context.getResources().getString(R.string.adjust_settle_token_no_pay_650);
        // 650円の支払いを行ったトークン
        mSettleTokenPaid650 = context.getResources().getString(R.string.adjust_settle_token_paid_650);
        // 1000円の支払いを行っていないトークン
        mSettleTokenNoPay1000 = context.getResources().getString(R.string.adjust_settle_token_no_pay_1000);
        // 1000円の支払いを行ったトークン
        mSettleTokenPaid1000 = context.getResources().getString(R.string.adjust_settle_token_paid_1000);
        // 1400円の支払いを行っていないトークン
        mSettleTokenNoPay1400 = context.getResources().getString(R.string.adjust_settle_token_no_pay_1400);
        // 1400円の支払いを行ったトークン
        mSettleTokenPaid1400 = context.getResources().getString(R.string.adjust_settle_token_paid_1400);
        // 1500円の支払いを行っていないトークン
        mSettleTokenNoPay1500 = context.getResources().getString(R.string.adjust_settle_token_no_pay_1500);
        // 1500円の支払いを行ったトークン
        mSettleTokenPaid1500 = context.getResources().getString(R.string.adjust_settle_token_paid_1500);
        // 3000円の支払いを行っていないトークン
        mSettleTokenNoPay3000 = context.getResources().getString(R.string.adjust_settle_token_no_pay_3000);
        // 3000円の支払いを行ったトークン
        mSettleTokenPaid3000 = context.getResources().getString(R.string.adjust_settle_token_paid_3000);
        // 5000円の支払いを行っていないトークン
        mSettleTokenNoPay5000 = context.getResources().getString(R.string.adjust_settle_token_no_pay_5000);
        // 5000円の支払いを行ったトークン
        mSettleTokenPaid5000 = context.getResources().getString(R.string.adjust_settle_token_paid_5000);
        // 7000円の支払いを行っていないトークン
        mSettleTokenNoPay7000 = context.getResources().getString(R.string.adjust_settle_token_no_pay_7000);
        // 7000円の支払いを行ったトークン
        mSettleTokenPaid7000 = context.getResources().getString(R.string.adjust_settle_token_paid_7000);
        // 9800円の支払いを行っていないトークン
        mSettleTokenNoPay9800 = context.getResources().getString(R.string.adjust_settle_token_no_pay_9800);
        // 9800円の支払いを行ったトークン
        mSettleTokenPaid9800 = context.getResources().getString(R.string.adjust_settle_token_paid_9800);
        // 19800円の支払いを行っていないトークン
        mSettleTokenNoPay19800 = context.getResources().getString(R.string.adjust_settle_token_no_pay_19800);
        // 19800円の支払いを行ったトークン
        mSettleTokenPaid19800 = context.getResources().getString(R.string.adjust_settle_token_paid_19800);
        // 29800円の支払いを行っていないトークン
        mSettleTokenNoPay29800 = context.getResources().getString(R.string.adjust_settle_token_no_pay_29800);
        // 29800円の支払いを行ったトークン
        mSettleTokenPaid29800 = context.getResources().getString(R.string.adjust_settle_token_paid_29800);
        // 39800円の支払いを行っていないトークン
        mSettleTokenNoPay39800 = context.getResources().getString(R.string.adjust_settle_token_no_pay_39800);
        // 39800円の支払いを行ったトークン
        mSettleTokenPaid39800 = context.getResources().getString(R.string.adjust_settle_token_paid_39800);
        // 49800円の支払いを行っていないトークン
        mSettleTokenNoPay49800 = context.getResources().getString(R.string.adjust_settle_token_no_pay_49800);
        // 49800円の支払いを行ったトークン
        mSettleTokenPaid49800 = context.getResources().getString(R.string.adjust_settle_token_paid_49800);

        // Adjust SDKの使用環境
        mEnvironment = context.getResources().getBoolean(R.bool.adjust_environment);

        // Adjust SDKの初期化
        super.onCreate();
        // A false adjust_environment selects the sandbox environment and a true one selects
        // production, so the resource decides whether events count as live data.
        String environment = !mEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        // Configuration uses the app token read above and does not check mUseSDK, so Adjust is
        // initialised even when tracking is disabled.
        AdjustConfig config = new AdjustConfig(mContext, mAppToken, environment);
        // Runs once per AdjustSDK instance, before any of the methods below can be called on it,
        // since they all need a constructed object.
        Adjust.onCreate(config);
    }

    /**
     * 初回起動を行う
     *
     */
    public void firstLoadAdjust() {
        // Enable/Disable Adjust SDK
        if (!mUseSDK) {
            // With the SDK disabled, no event is built or sent.
            return;
        }
        // Uses the token from adjust_firstload_token. Each call sends one event, so calling it on
        // every launch sends one event per launch.
        AdjustEvent event = new AdjustEvent(mFirstLoadToken);
        Adjust.trackEvent(event);
    }

    /**
     * 本登録を行う
     *
     */
    public void registAdjust() {
        // Enable/Disable Adjust SDK
        if (!mUseSDK) {
            // With the SDK disabled, the registration event is neither built nor sent.
            return;
        }

        // Uses the token from adjust_regist_token and sends it without revenue, unlike
        // settleAdjust.
        AdjustEvent event = new AdjustEvent(mRegistToken);
        Adjust.trackEvent(event);
    }


    /**
     * 決済を行う
     *
     * @param value
     */
    public void settleAdjust(int value, boolean noPay) {
        // Enable/Disable Adjust SDK
        if (!mUseSDK) {
            // With the SDK disabled, no payment event is chosen or sent.
            return;
        }

        // Stays empty when no case below matches, which makes the check after the switch skip
        // tracking.
        String settleToken = "";
        // Only exact amounts are matched: 160, 480, 650, 1000, 1400, 1500, 3000, 5000, 7000, 9800,
        // 19800, 29800, 39800 and 49800. For example, value 1000 with noPay false picks the
        // paid-1000 token, while 2000 or a negative value matches no case and nothing is sent.
        switch (value) {
            case 160:
                // 160円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay160;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid160;
                }

                // Each case breaks after choosing, so exactly one token is picked for a matched
                // amount and no case falls through into the next.
                break;
            // Same pattern for every amount below: noPay true selects the no-pay token, false the
            // paid token.
            case 480:
                // 480円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay480;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid480;
                }

                break;
            case 650:
                // 650円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay650;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid650;
                }

                break;
            case 1000:
                // 1000円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay1000;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid1000;
                }

                break;
            case 1400:
                // 1400円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay1400;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid1400;
                }

                break;
            case 1500:
                // 1500円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay1500;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid1500;
                }

                break;
            case 3000:
                // 3000円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay3000;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid3000;
                }

                break;
            case 5000:
                // 5000円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay5000;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid5000;
                }

                break;
            case 7000:
                // 7000円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay7000;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid7000;
                }

                break;
            case 9800:
                // 9800円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay9800;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid9800;
                }

                break;
            case 19800:
                // 19800円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay19800;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid19800;
                }

                break;
            case 29800:
                // 29800円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay29800;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid29800;
                }

                break;
            case 39800:
                // 39800円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay39800;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid39800;
                }

                break;
            case 49800:
                // 49800円の場合

                if (noPay) {
                    // 支払いが行われていない場合
                    settleToken = mSettleTokenNoPay49800;
                } else {
                    // 支払いが行われている場合
                    settleToken = mSettleTokenPaid49800;
                }

                break;
        }

        // Skips tracking when no case matched, so an unlisted amount is ignored without an error
        // or log.
        if (!"".equals(settleToken)) {
            AdjustEvent event = new AdjustEvent(settleToken);
            // Revenue is the raw amount in yen. For example, settleAdjust(480, true) sends the
            // no-pay 480 token with revenue 480 JPY; noPay changes only which token is used, never
            // the revenue.
            event.setRevenue(value, "JPY");
            Adjust.trackEvent(event);
        }
    }

    /**
     * Not an Activity callback here; SDKManager.onResume forwards to it. With the SDK disabled,
     * Adjust is not told about the session.
     */
    protected void onResume() {
        // Enable/Disable Adjust SDK
        if (!mUseSDK) {
            return;
        }

        // Tells Adjust the app is in the foreground; it pairs with Adjust.onPause in onPause below
        // for session tracking.
        Adjust.onResume();
    }

    /**
     * Forwarded from SDKManager.onPause; returns early in the same disabled case as onResume, so
     * resume and pause calls stay paired.
     */
    protected void onPause() {
        // Enable/Disable Adjust SDK
        if (!mUseSDK) {
            return;
        }

        // Tells Adjust the app has left the foreground, ending the session that onResume started.
        Adjust.onPause();
    }
}
