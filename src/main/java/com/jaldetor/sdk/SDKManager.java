/*
 * Front for the analytics SDKs used by an activity. The constructor builds the Adjust and Firebase
 * wrappers from the application context, and the public hooks forward launch, registration,
 * payment, page-view and resume/pause events to them. Hooks without a forwarding call, such as
 * stop, temporary registration, quit and JS events, do nothing. The browser-SDK presence flag is
 * always false.
 */
package com.jaldetor.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class SDKManager {

    // SDKのコンストラクタ
    public SDKManager(Activity activity) {
        //　オブジェクト
        mActivity = activity;
        // Both wrappers receive the application context; only injectInterfaceLayout uses the
        // activity.
        mContext =  activity.getApplicationContext();
        // AdjustのSDKを実装
        mAdjust = new AdjustSDK(mContext);

        // LBEのSDKの有無
        mIsExistLaunchBrowserSDK = isExistLaunchBrowserSDK();

        // FirebaseのSDKを実装
        mFirebase = new Firebase(mContext);
    }

    // AdjustのSDKのオブジェクト
    protected AdjustSDK mAdjust = null;

    // LBEのSDKの有無
    public boolean mIsExistLaunchBrowserSDK = false;

    // FirebaseのSDKのオブジェクト
    protected Firebase mFirebase = null;

    // コンテキスト
    protected Context mContext = null;

    // アクティビティ
    protected Activity mActivity = null;

    // コンバージョンポイントのID
    // アプリ起動
    public static final int CV_POINT_ID_FOR_APP_START = 0;
    // 本登録完了
    public static final int CV_POINT_ID_FOR_USER_REGISTERD = 1;
    // 決済完了
    public static final int CV_POINT_ID_FOR_SETTLE = 2;
    // 退会完了
    public static final int CV_POINT_ID_FOR_USER_QUIT = 3;


    /**
     * LBE SDK の有無を取得する
     *
     * @return LBE SDK の有無
     */
    private boolean isExistLaunchBrowserSDK() {
        return false;
    }

    /**
     * Each call sends one Adjust first-launch event.
     */
    public void launchApp(WebView webView) {
        // Adjust SDKの実装
        mAdjust.firstLoadAdjust();
    }

    public void onStart() {
    }

    public void onStop() {
        //　LBE SDK
    }

    public void completeTmpRegistUser() {
        //　LBE SDK
    }

    public void completeRegistUser() {
        // Adjust SDKの実装
        mAdjust.registAdjust();
    }

    public void completeQuitUser() {
        //　LBE SDK
    }

    public void execEventByUserOnJS(String eventName) {
        //　LBE SDK
    }

    /**
     * Only price and noPay reach AdjustSDK, so a price outside its fixed list of amounts tracks
     * nothing.
     */
    public void execSettle(int price, String item, boolean noPay) {
        // Adjust SDKの実装
        mAdjust.settleAdjust(price, noPay);
    }

    public void showPage(String page) {
        // FirebaseのSDKの実装
        mFirebase.SetAnalytics(page);
    }

    /**
     * page must be non-null because equals is called on it; the Adjust resume is forwarded for
     * every page, not only App.
     */
    public void onResume(String page) {
        mAdjust.onResume();
        if (page.equals("App")) {
            // LBE SDK計測開始
        }
    }

    /**
     * The Adjust pause is forwarded for every page, mirroring onResume so that the two calls stay
     * paired.
     */
    public void onPause(String page) {
        mAdjust.onPause();
        if (page.equals("App")) {
            // LBE SDK一時停止
        }
    }

    public void onDestroy(String page) {
        if (page.equals("App")) {
            // LBE SDK計測終了
        }
    }

    public void completeGetChatSettingsTask() {
    }

    /**
     * WebViewをLayoutの中に挿入します
     * WebView の View の親を LinearLayout にすることで、要素の大きさは従来通り match_parent でも利用できるようになります。
     *
     * @param webView Interface の実装が可能な WebView
     * @return LinearLayout
     */
    private LinearLayout injectInterfaceLayout(WebView webView) {
        // Wraps the WebView in a vertical LinearLayout placed where the WebView was. If the
        // WebView has no parent, parent is null and removeView throws; if the parent is not a
        // ViewGroup, the cast throws. The catch swallows either case and returns an empty layout
        // that is not attached anywhere.
        LinearLayout layout = new LinearLayout(mActivity);
        try {
            layout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            layout.addView(webView);
            parent.addView(layout);
            // Weight 1 with MATCH_PARENT in both directions lets the WebView fill the new layout
            // as it filled its old parent.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            webView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            // 親要素がない場合を想定して、Exceptionをキャッチして処理します。
        }
        return layout;
    }
}
