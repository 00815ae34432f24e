/*
 * Wraps the Play Billing client to start purchases, then reports each purchased item to the app's
 * server. Once the server answers with an ErrorCode other than 4, it acknowledges a subscription
 * or consumes a one-time product. The constructor picks the product type from a resource flag and
 * routes purchase updates to the caller's listener. startConnection must run first, since its
 * setup callback replays outstanding purchases through queryPurchasesAsync. checkResponsePurchase,
 * the retry timer and queryPurchasesAsync all call updatePalSettleLog, which reads the per-product
 * log IDs stored by setSettleLogId and returns a map with "code" and "isFirst".
 */
package com.jaldetor.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jaldetor.App;
import com.jaldetor.R;
import com.jaldetor.SettleOpenHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettleWallet
{
	private App mApp;
	/**
	 * Product type used for both the detail query and the purchase query; the constructor switches
	 * it to SUBS when the subscription resource flag is set.
	 */
	private String mItemType = BillingClient.ProductType.INAPP;		//商品タイプ(消費型/定期型)
	private boolean mIsUseSubscription;							//定期型トークン(trueの場合定期型商品を購入可能にする)
	private BillingClient mBillingClient;						//BillingClientオブジェクト
	/**
	 * Maps a product ID to the value sent as LogId in the server report; a product with no entry
	 * is reported with LogId 0.
	 */
	private HashMap<String, Integer> mSettleLogId;				//決済ログ記録ID
	SQLiteDatabase mDB;

	/**
	 * Being a false constant, checkResponsePurchase makes its first report call directly every
	 * time.
	 */
	private static final Boolean mRetryFlg = false;				//再トライ用のフラグチェック
	/**
	 * Passed as the flag to outputDebugLog, so while it is false no debug line is written.
	 */
	public final Boolean mOutputLogFlg = false;					//ログ出力制御

	private static final String TAG = "SettleWallet";
	/**
	 * 300000 ms, used both as the delay before the first retry and as the period between retries.
	 */
	private static final int UPDATE_SETTLE_LOG_RETRY_TIME = 1000 * 60 * 5;		//加算ポイント反映API再実行間隔(5分)
	private static final int UPDATE_SETTLE_LOG_RETRY_MAX_COUNT = 3;				//加算ポイント反映API再実行回数
	public static final int RESPONSE_PAL_API_SETTLE_OK = 1;									//定期課金商品の登録済のコード
	public static final int RESPONSE_PAL_API_RESULT_OK = 0;									//API結果成功のコード
	public static final int RESPONSE_PAL_API_ERROR = 2;												//定期課金サーバーエラーのコード

	public SettleWallet(App app, PurchasesUpdatedListener purchaseListener) {
		this.mApp = app;
		//決済ログ用SQLiteDataBaseインスタンス取得
		SettleOpenHelper h = new SettleOpenHelper(mApp);
		this.mDB = h.getWritableDatabase();
		this.mSettleLogId = new HashMap<>();
		this.mIsUseSubscription = mApp.getResources().getBoolean(R.bool.use_settle_subscription);
		if (mIsUseSubscription) this.mItemType = BillingClient.ProductType.SUBS;
		// Purchase updates go to the caller's listener, not to this class, so the caller must pass
		// them on to checkResponsePurchase.
		this.mBillingClient = BillingClient.newBuilder(mApp)
				.setListener(purchaseListener)
				.enablePendingPurchases()
				.build();
	}

	/**
	 * アプリ起動後に必ず呼ぶ
	 *
	 * @param bmUserQ Q
	 * @param bmUserID UserID
	 */
	public void startConnection(String bmUserQ, String bmUserID) {

		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult responseCode) {
				// Outstanding purchases are replayed only after a successful setup; a failed setup
				// or a later disconnect triggers nothing here.
				if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// 定期型商品の未承認リストの取得と承認実行
					queryPurchasesAsync(bmUserQ, bmUserID);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * アプリ終了前に必ず呼ぶ
	 *
	 */
	public void endConnection() {
		mBillingClient.endConnection();
	}

	/**
	 * 決済した時の処理
	 *
	 * @param productId 加算したポイントに紐づく商品ID(X1やY10など)
	 * @param logId 決済ログID
	 */
	public void setSettleLogId(String productId, int logId) {
		mSettleLogId.put(productId, logId);
	}

	/**
	 * ログIDの取得
	 *
	 * @param productId 加算したポイントに紐づく商品ID(X1やY10など)
	 * @return 決済ログID
	 */
	public int getSettleLogId(String productId) {
		Integer logId = mSettleLogId.get(productId);
		return (logId != null) ? logId : 0;
	}

	/**
	 * 決済画面の呼び出し
	 *
	 * @param productId 購入する商品のID
	 * @param activity アクティビティオブジェクト
	 */
	public void callPurchaseScreen(String productId, Activity activity) {
		List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(mItemType)
						.build());
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
		// The callback launches the billing flow only for the returned detail whose ID equals
		// productId; a non-OK result or no match leaves the screen unopened and reports nothing to
		// the caller.
		mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Process the result.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				for (ProductDetails productDetails : productDetailsList) {
					if (productId.equals(productDetails.getProductId())) { // 商品IDとの合致するかの判定
						// Set the parameters for the purchase flow.
						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.build());
						BillingFlowParams flowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.build();
						mBillingClient.launchBillingFlow(activity, flowParams);
						break;
					}
				}

			}
		});
	}

	/**
	 * 決済完了後のAPI実行
	 *
	 * @param purchase Googleから返ってきたPurchasesオブジェクト
	 * @param bmUserQ Q
	 * @param bmUserID UserID
	 *
	 * @return 処理コード
	 */
	public HashMap<String, Integer> checkResponsePurchase(Purchase purchase, String bmUserQ, String bmUserID){
		HashMap<String, Integer> ret = new HashMap<>();
		// These defaults (code 2, isFirst 1) are returned unchanged, with no retry, when Q or ID
		// is null or empty.
		ret.put("code", RESPONSE_PAL_API_ERROR);
		ret.put("isFirst", RESPONSE_PAL_API_SETTLE_OK);
		if( bmUserQ != null && !bmUserQ.equals("") && bmUserID != null && !bmUserID.equals("")){
			if(!mRetryFlg) {
				ret = updatePalSettleLog(purchase, bmUserQ, bmUserID);
			}
			outputDebugLog(mOutputLogFlg, TAG, "-billing update api result:" + ret);
			Integer code = ret.get("code");

			//API結果エラーの場合、300秒おきに3回までAPIを実行する
			if (code == null || code == RESPONSE_PAL_API_ERROR) {
				outputDebugLog(mOutputLogFlg, TAG, "-billing set update retry");
				retryUpdatePalSettleLog(purchase, bmUserQ, bmUserID);
			}
		}
		return ret;
	}

	/**
	 * 決済完了後のAPI再実行(成功するか上限回数に達するまで定期実行)
	 *
	 * @param purchase Googleから返ってきたPurchasesオブジェクト
	 * @param bmUserQ Q
	 * @param bmUserID UserID
	 */
	public void retryUpdatePalSettleLog(Purchase purchase, String bmUserQ, String bmUserID){
		// A null purchase gets no timer, because every attempt would return the default error.
		if( purchase == null ) return;
		Timer retryTimer;
		retryTimer = new Timer();
		TimerTask task = new TimerTask() {
			// The counter lives inside the task, so each call gets its own Timer and its own
			// count.
			int nRetryCount = 0;
			@Override
			public void run() {
				HashMap<String, Integer> ret;
				Integer code;
				nRetryCount++;
				outputDebugLog(mOutputLogFlg, TAG, "-billing update retry start count::" + nRetryCount);
				ret = updatePalSettleLog(purchase, bmUserQ, bmUserID);
				code = ret.get("code");
				// Example: if every attempt fails, attempts run at 5, 10 and 15 minutes, and the
				// timer is cancelled after the third. Any non-error code cancels it at once.
				if (code == null || code == RESPONSE_PAL_API_ERROR) {
					//API失敗時の判定
					if (nRetryCount >= UPDATE_SETTLE_LOG_RETRY_MAX_COUNT) {
						retryTimer.cancel();
						outputDebugLog(mOutputLogFlg, TAG, "-billing update retry cancel");
					}
				} else {
					//API成功時の判定
					retryTimer.cancel();
					outputDebugLog(mOutputLogFlg, TAG, "-billing update retry cancel");
				}
			}
		};
		long delay = UPDATE_SETTLE_LOG_RETRY_TIME;
		retryTimer.schedule(task, delay, delay);
	}

	/**
	 * 決済完了後のAPI実行(1回のみ)
	 *
	 * @param purchase Googleから返ってきたPurchasesオブジェクト
	 * @param bmUserQ Q
	 * @param bmUserID UserID
	 * @return 処理コード
	 */
	private HashMap<String, Integer> updatePalSettleLog(Purchase purchase,String bmUserQ, String bmUserID){
		HashMap<String, Integer> ret = new HashMap<>();
		int nRetCode = RESPONSE_PAL_API_ERROR;
		int nRetFlg = RESPONSE_PAL_API_SETTLE_OK;
		// Only a PURCHASED purchase is reported; a pending or null one returns code 2 and isFirst
		// 1 without any network call.
		if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			//商品IDの取得(X1,Y10など)
			String purchaseId = purchase.getProducts().get(0);
			//決済APIへの通信URI
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("https");
			builder.authority(mApp.getString(R.string.domain));
			builder.path("/app_gateway.php");
			builder.appendQueryParameter("filename", "api_settle_common");
			builder.appendQueryParameter("mode", "wallet_update");
			builder.appendQueryParameter("Q", bmUserQ);
			builder.appendQueryParameter("id", bmUserID);
			builder.appendQueryParameter("LogId", String.valueOf(getSettleLogId(purchaseId)));
			builder.appendQueryParameter("OrderId", purchase.getOrderId());
			builder.appendQueryParameter("ProductID", purchaseId);
			if(mIsUseSubscription) builder.appendQueryParameter("AutoRenewing", String.valueOf(purchase.isAutoRenewing())); //定期型商品の場合のみ必要
			builder.appendQueryParameter("Token", purchase.getPurchaseToken());
			builder.appendQueryParameter("PackageName", purchase.getPackageName());
			builder.appendQueryParameter("ValidSignature", "1");
			final String uri = builder.toString();
			outputDebugLog(mOutputLogFlg, TAG, "-billing upate uri : " + uri);
			//通信処理
			HttpURLConnection http = null;
			String result = null;
			// A blocking request on the calling thread, with a 60 s connect timeout and a 5 min
			// read timeout. A non-200 status or any exception leaves result null, so the default
			// codes are returned.
			try {
				URL url = new URL(uri);
				http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod("GET");
				http.setConnectTimeout(60000);
				http.setReadTimeout(5 * 60000);
				http.connect();
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception();
				}
				BufferedInputStream in = new BufferedInputStream(http.getInputStream());

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int res;
				byte[] buff = new byte[1024];
				while ((res = in.read(buff)) != -1) {
					if (res > 0) os.write(buff, 0, res);
				}
				// The bytes are decoded with the platform default charset.
				result = new String(os.toByteArray());
			} catch (Exception e) {
				outputDebugLog(mOutputLogFlg, TAG, "Exception:"+e.getMessage());
			} finally {
				if (http != null) http.disconnect();
			}
			//通信結果がある場合
			if(result != null)
			{
				try {
					JSONObject json = new JSONObject(result);
					// 初回決済フラグとAPI結果の取得
					nRetFlg = json.getBoolean("isFirstSettle") ? 1 : 0;
					nRetCode = json.getBoolean("Result") ? RESPONSE_PAL_API_RESULT_OK : RESPONSE_PAL_API_SETTLE_OK;
					// Acknowledge or consume runs even when Result is false, as long as ErrorCode
					// is not 4. The outcome of those billing calls is ignored.
					if (json.getInt("ErrorCode") != 4) { //エラーコードが失敗以外の場合
						BillingClient billingClient = mBillingClient;
						if (mIsUseSubscription) {
							// A subscription is acknowledged only once; a one-time product is
							// consumed so it can be bought again.
							if (!purchase.isAcknowledged()) {
								AcknowledgePurchaseParams acknowledgePurchaseParams =
										AcknowledgePurchaseParams.newBuilder()
												.setPurchaseToken(purchase.getPurchaseToken()).build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

								});
							}
						} else {
							ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
							};
							billingClient.consumeAsync(consumeParams, listener);
						}
					}
				} catch (NullPointerException e) {
					outputDebugLog(mOutputLogFlg, TAG, "NullPointerException:" + e.getMessage());
				} catch (JSONException e) {
					outputDebugLog(mOutputLogFlg, TAG, "JSONException:" + e.getMessage());
				}
			}
		}
		ret.put("code", nRetCode);
		ret.put("isFirst", nRetFlg);
		return ret;
	}

	/**
	 * 商品の購入が保留中であるかどうかを確認するためのAPI
	 *
	 * @param bmUserQ Q
	 * @param bmUserID UserID
	 */
	public void queryPurchasesAsync(String bmUserQ, String bmUserID)
	{
		// If the client is not connected, the call does nothing and does not reconnect.
		if(isBillingClientConnected()) {
			mBillingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(mItemType).build(), (billingResult, list) -> {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (Purchase purchase : list) {
								final HashMap<String, Integer> ret;
								// Each purchase is reported in turn inside the billing callback.
								// Only code 0 causes a post to the UI thread that applies the
								// result with its isFirst flag and shows the confirmation page for
								// the order ID.
								ret = updatePalSettleLog(purchase, bmUserQ, bmUserID);
								mApp.runOnUiThread(() -> {
											//API結果チェック
											Integer code = ret.get("code");
											//API結果成功の場合、ポイントの加算を行い通知画面を表示する
											if (code != null && code == RESPONSE_PAL_API_RESULT_OK) {
												//購入したアイテムの加算を実行
												mApp.applyPaymentResult(ret.get("isFirst"),purchase);
												//決済完了画面の表示
												mApp.showSettleConfirmPage(true,purchase.getOrderId(), 5000);
											}
										}
								);
							}
						}
					});
		}
	}

	/**
	 * BillingClientが利用可能かの判定
	 */
	public boolean isBillingClientConnected()
	{
		// True only in the CONNECTED state, so CONNECTING counts as unavailable.
		return mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
	}

	/**
	 * デバッグログの出力
	 *
	 * @param outputFlg 出力制御フラグ(true:出力,false:非出力)
	 * @param tag タグ名
	 * @param msg　メッセージ
	 */
	public void outputDebugLog(Boolean outputFlg, final String tag, final String msg){
		// Writes only when the flag is true and both strings are non-null.
		if( outputFlg && tag != null && msg != null) Log.d(tag,msg);
	}
}
