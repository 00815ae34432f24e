package com.jaldetor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.sdk.SDKManager;
import com.jaldetor.util.Callback;
import com.jaldetor.util.Logger;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

public class chatActivity extends Activity implements Callback,
    ActivityCompat.OnRequestPermissionsResultCallback,
    PermissionRequest.PermissionCallbacks {
//対話ログ表示

    public IChatReceiverService chatReceiverServiceIf;
    private ServiceConnection chatServiceConn;
    private IChatReceiverServiceCallback callback;

    private String Tag = "chatActivity";

    // Preference
    protected SharedPreferences mPreference;

    private NotificationManager NotificationManager;
    protected Context mContext;

    private Cursor mCursor;
    public chatScrollView mLogList;

    protected String mQ;
    protected String mTargetUserName;
    protected String mUserID;
    protected String mUserName;
    protected String mTargetUserID;
    private ChatUserIdManager mChatUserIdManager;

    private SDKManager mSDKManager;

    protected String[] aTargetBoardMsg;

    protected String[] aTargetUserName;
    protected String[] aTargetUserID;

    private int mMode = 0;
    private int mScrolledPositionY = -1;
    private int mScrollTopPositionY = -1;

    private Timer m_CheckUnsendTimer;

    private SQLiteDatabase mDB;

    private int sumSettleCountBefore;
    private int sumSettleCountAfter;
    private int mTargetProfImageNumber;

    public bulkchatAdater bulkchatListAdapter;
    public chatAdater chatListAdapter;


    @Override
    public void onStart() {
        Logger.d(Tag, "onStart");
        super.onStart();
        mSDKManager.onStart();
    }

    @Override
    public void onPause() {
        Logger.d(Tag, "onPause");
        mSDKManager.onPause("chatActivity");
        if (mMode == 0) {
            // Saves the first visible row and its pixel offset before the adapter is detached, so
            // onResume can restore the same scroll position.
            mScrollTopPositionY = mLogList.getFirstVisiblePosition();
            if (mLogList.getChildCount() > 0) {
                mScrolledPositionY = mLogList.getChildAt(0).getTop();
            } else {
                mScrolledPositionY = -1;
            }
            mLogList.setAdapter(null);
            chatListAdapter.clear();
            chatListAdapter.stop();
        }
        // ユーザIDのステータスをバックグランドに設定
        mChatUserIdManager.setStatus("background");
        // Only unbinds while bound. Clearing the reference afterwards stops a later onPause from
        // unbinding the same connection twice.
        if (chatReceiverServiceIf != null) {
            try {
                chatReceiverServiceIf.unregisterCallback(callback);
            } catch (NullPointerException e) {
                Logger.d(Tag, "NullPointerException unregisterCallback");
            } catch (RemoteException e) {
                Logger.d(Tag, "RemoteException unregisterCallback");
            }
            Logger.d(Tag, "unbindService");
            unbindService(this.chatServiceConn);
            chatReceiverServiceIf = null;
        }
        // Only when PushType is 2 and GCMReg is set are the socket and the receiver service shut
        // down while paused.
        if (mPreference.getInt("PushType", 0)
                == 2
                && mPreference.getBoolean("GCMReg",false)){
            // 不要なSocketとSerpice終了
            if (WebSocketManager.isOpend()) WebSocketManager.close();
            if(Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)){
                Intent Binditent = new Intent(getApplicationContext(),ChatReceiverService.class);
                stopService(Binditent);
            }
        }
        // タイマ停止
        try {
            // The timer may never have been created, so a NullPointerException is ignored. purge
            // drops the cancelled tasks from the queue.
            m_CheckUnsendTimer.cancel();
            m_CheckUnsendTimer.purge();
        } catch (NullPointerException npe) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(Tag, "onResume");

        // Mode 0 uses the cursor-backed chatAdater and mode 2 the bulk adapter. Any other mode
        // attaches no adapter.
        if (mMode == 0) {
            mLogList.removeAllViewsInLayout();
            // チャットListAdapter作成
            chatListAdapter = new chatAdater(mContext, mCursor, true);
            mUserName = mPreference.getString("myUserName","");
            chatListAdapter.setChatInfo(mUserID, mQ,
                    mUserName, mTargetUserID, mTargetUserName,
                    mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100), mTargetProfImageNumber);
            // ListViewに作成したListAdapterを接続
            mLogList.setAdapter(chatListAdapter);

            // Both saved values must be set to restore the old position. -1 means nothing was
            // saved, so the list jumps to the last cursor row instead.
            if (mScrolledPositionY != -1 && mScrollTopPositionY != -1) {
                mLogList.setSelectionFromTop(mScrollTopPositionY, mScrolledPositionY);
            } else {
                mLogList.setSelection(mCursor.getCount() - 1);
            }
        } else if (mMode == 2) {
            mLogList.removeAllViewsInLayout();
            bulkchatListAdapter = new bulkchatAdater(mContext);
            bulkchatListAdapter.setChatInfo(mUserID, mQ, mUserName,
                    aTargetUserID, aTargetUserName, aTargetBoardMsg,
                    mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100), mContext);
            // ListViewに作成したListAdapterを接続
            mLogList.setAdapter(bulkchatListAdapter);
        }
        // ユーザIDのステータスをフォアグランドに設定
        mChatUserIdManager.setStatus("foreground");

        // ステータスバーに通知されている場合を消す
        if (mMode == 2) {
            for (String id : aTargetUserID) {
                // The notification id for a chat is the user id times 10, so user "42" cancels id
                // 420. A non-numeric id throws NumberFormatException here.
                NotificationManager.cancel(new Integer(id) * 10);
            }
        } else {
            NotificationManager.cancel(new Integer(mTargetUserID) * 10);
        }

        /* サービス起動・接続*/
        if (!Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
            Logger.d(Tag, "startService");
            Intent startIntent = new Intent(getApplicationContext(), ChatReceiverService.class);
            startService(startIntent);
        }
        Logger.d(Tag, "bindService");
        // The intent is named by the interface and pinned to this package, which makes it
        // explicit. Android rejects implicit intents for binding a service.
        Intent Binditent = new Intent(IChatReceiverService.class.getName());
        // explicit intent
        Binditent.setPackage(getPackageName());
        bindService(Binditent, chatServiceConn, Context.BIND_AUTO_CREATE);

        Logger.d(Tag, "end onCreate");

        // Removes the GCMReceive entries for every user shown here, one for a single chat or all
        // of aTargetUserID in mode 2.
        SharedPreferences mGcmPrefs = mContext.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mGcmPrefs.edit();
        if (mMode == 2) {
            for (String id : aTargetUserID) {
                editor.remove(id);
            }
        } else {
            editor.remove(mTargetUserID);
        }
        editor.apply();
        mSDKManager.onResume("chatActivity");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSDKManager.onStop();
    }

    @Override
    public void onDestroy() {
        mChatUserIdManager.setDefaultUserId();
        mChatUserIdManager.resetStatus();
        Logger.d(Tag, "onDestroy");
        super.onDestroy();
        mDB.close();
    }

    @Override
    public void callbackTask(int iRetCode, int lRiskRlt, Map<String, Object> mapResult) {
        sumSettleCountAfter = mPreference.getInt("Sum_Settle_Count", 0);
        if (sumSettleCountBefore >= 0) {
            // Calls completeGetChatSettingsTask once for each increase in Sum_Settle_Count. For
            // example, before 3 and after 5 gives two calls and leaves before at 5. A negative
            // before count skips this.
            while (sumSettleCountBefore < sumSettleCountAfter) {
                mSDKManager.completeGetChatSettingsTask();
                sumSettleCountBefore++;
            }
        }
        Object objForClose = mapResult.get("mvoeApp");
        if ("true".equals(objForClose.toString())) {
            finish();
        }
    }

}
