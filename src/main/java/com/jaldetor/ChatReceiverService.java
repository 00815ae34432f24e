/*
 * Keeps a WebSocket session to the chat server, stores chat traffic in the chatlog table of
 * chat.db, and reports results to one bound client through the IChatReceiverService stub and a
 * RemoteCallbackList. onCreate and onStart read preferences and the user file, connect,
 * authenticate and start a heartbeat timer. onMessage switches on each incoming frame's process
 * field to insert, update or delete rows and to answer the server. Requests that cannot be sent
 * wait in maps keyed by device row id until reConnect replays them. mAppOperate gates connecting,
 * timers and reconnects, and two flags let an image or movie send in progress close the database
 * after onDestroy.
 */
package com.jaldetor;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import com.jaldetor.util.MovieCommon;

import de.evlaro.weberknecht.WebSocketEventHandler;
import de.evlaro.weberknecht.WebSocketMessage;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.arnx.jsonic.JSON;

import receiver.Bean.CheckUnsendBean;
import receiver.Bean.CheckUnsendBeanResult;
import receiver.Bean.CheckUnsendMessageBean;
import receiver.Bean.ConnectReceiverBean;
import receiver.Bean.DeleteMessageBean;
import receiver.Bean.DeleteMessageSendBean;
import receiver.Bean.DeleteMessageSuccessBean;
import receiver.Bean.GetOperatorThumbnailBean;
import receiver.Bean.GetOperatorThumbnailResultBean;
import receiver.Bean.HeartbeatBean;
import receiver.Bean.MessageBean;
import receiver.Bean.MessageReceiveBean;
import receiver.Bean.MessageSuccessBean;
import receiver.Bean.ProcessBean;
import receiver.Bean.SendMessageBean;
import receiver.Bean.SettingsBean;
import receiver.Bean.ViewChatImageResultBean;

public class ChatReceiverService extends Service {
    private String Tag = "ChatReceiverService";
    /**
     * Set by onOpen and cleared by onClose. After each attempt, a first-time reconnect timer reads
     * it to decide whether to cancel itself or keep repeating every RECONNECT_TIME.
     */
    private boolean reconnectFlg = false;// 再接続タイマー用WebSocketオープンチェック
    /**
     * Becomes true only when a first-time reconnect timer finishes a run with reconnectFlg still
     * false. reConnect reads it when scheduling, so while it is true every further reConnect call
     * creates a timer that runs once and cancels itself, and only one timer keeps repeating.
     */
    private boolean mIsExistReconnectTimer = false;// 再接続タイマーが動いているかどうかのチェック

    private ImageCommon mImageCommon;
    private MovieCommon mMovieCommon;
    /**
     * Count returned by callbackList.beginBroadcast in registerCallback. The broadcast stays open
     * between registerCallback and unregisterCallback, so the handlers here can call
     * getBroadcastItem(j) for any j below this count. unregisterCallback sets it back to 0, after
     * which every notification loop is skipped.
     */
    private int mCallBackListCnt = 0;
    /**
     * Chat_Delete_Mode preference, read in onCreate and again in each onStart. Values 0 and 1 make
     * onStart and reConnect send checkDeleteMessage. Only 0 also makes reConnect resend the ids
     * that deleteSend queued.
     */
    private Integer mDeleteMode;
    /**
     * App_Operate preference, default 1. At 0, onCreate stops before connecting, onStart closes an
     * open socket, onClose does not reconnect and the timer tasks do nothing. onDestroy forces 0
     * to get the same effect.
     */
    private Integer mAppOperate;
    /**
     * Device chat ids added through addUnSendList, each at most once. checkunsend leaves these
     * rows out of its unsent query unless the id is also in chatActivity.mFailedGetUnSendID.
     */
    private ArrayList<Integer> m_UnSendID = new ArrayList<>();
    /**
     * Writable handle on chat.db from chatOpenHelper, opened in onCreate. onMessage reopens it
     * when it finds it closed. It is closed by onDestroy or, when a media send is running, by the
     * end of that send.
     */
    private SQLiteDatabase mDB;
    /**
     * Outgoing sendMessage frames keyed by device row id. Each send path puts its frame here first
     * and, when the socket is open, sends and removes every entry. Entries left because the socket
     * was closed are replayed by reConnect. A new frame with the same row id replaces the older
     * one.
     */
    HashMap<Long, SendMessageBean> mSendMsgs = new HashMap<>();
    /**
     * getMessageSuccess acknowledgements keyed by the last row id inserted for their batch, or -1
     * when the batch inserted none. An acknowledgement still waiting is replaced by a later one
     * with the same key, and reConnect sends whatever remains.
     */
    HashMap<Long, MessageSuccessBean> mMessageSuccessDatas = new HashMap<>();
    /**
     * viewChatImage requests made automatically for operators in getMessageResult, keyed by the
     * new row id and kept until the socket is open. reConnect flushes any that remain.
     * mViewMovieDatas does the same for viewChatMovie.
     */
    HashMap<Long, SendMessageBean> mViewImageDatas = new HashMap<>();
    HashMap<Long, SendMessageBean> mViewMovieDatas = new HashMap<>();
    /**
     * Server chat ids that deleteSend could not send because the socket was closed. When
     * mDeleteMode is 0, reConnect sends them as one deleteMessageSend frame and then starts a new
     * empty list.
     */
    private ArrayList<Integer> mUserDeleteChatIDs = new ArrayList<>();
    private SharedPreferences mSharedPreferences;
    private final RemoteCallbackList<IChatReceiverServiceCallback> callbackList = new RemoteCallbackList<>();
    /**
     * Stays "-1" until getUserInfo finds a user, and onStart returns at once while it is "-1".
     * getMessageResult parses it as an integer to compare it with each message's ToID.
     */
    private String mUserId = "-1";
    /**
     * Second comma field of the user file. It is sent as UserQ in most frames and is part of the
     * upload URLs.
     */
    private String mQ = "";
    /**
     * Set by onCreate after a complete start, so that the onStart that follows skips rereading
     * App_Operate and the user file. onStart clears it.
     */
    private Boolean mStartFlag = false;
    /**
     * True once keepAlive has been started. onStart uses it both to avoid a second heartbeat timer
     * and to avoid connecting again when onCreate has already connected.
     */
    private Boolean mSetKeepAlive = false;
    /**
     * Last review alert id received. "0" means none, and any other value is forwarded to
     * showReviewAlert. Every result that carries an id overwrites it.
     */
    private String mReviewAlertID = "0";
    private int mMode = 0;
    /**
     * Created while the service is being constructed on the main thread. The Runnable that
     * sendMovie posts therefore runs on the main looper 3500 ms later, whichever binder thread
     * called sendMovie.
     */
    private Handler mStartSendingHandler = new Handler();
    /**
     * A failed mode 2 send gets its confirmation callback only while this is true. The first such
     * error sets it to false and no code here sets it back, so it stays false for the life of the
     * service.
     */
    private Boolean mIsAlertFlag = true;
    /**
     * False while sendImage or sendMovie runs. onDestroy closes mDB only when this is true;
     * otherwise it sets mIsDestroyActivity. The send then closes mDB on whichever return path it
     * takes, before setting this back to true.
     */
    private Boolean mShouldSQLiteDBClose = true;
    private Boolean mIsDestroyActivity = false;
    /**
     * The heartbeat and reconnect timers still scheduled; onDestroy cancels them.
     */
    private final List<Timer> mTimers = Collections.synchronizedList(new ArrayList<Timer>());
    /**
     * Repeat period of reconnect timers in milliseconds, that is 30 s. Each timer's first run is
     * immediate because its delay is 0.
     */
    private static final int RECONNECT_TIME = 30000;	// 再接続用タイマー
    /**
     * Heartbeat period in milliseconds, that is 60 s. The first heartbeat goes out as soon as
     * keepAlive schedules its timer.
     */
    private static final int HEARTBEAT_TIME = 60000;	// 生存通知用タイマー

    /**
     * Gives in-process code the service object itself. onBind never returns it, because onBind
     * hands out either mChatReceiverServiceIf or null.
     */
    class ServiceBinder extends Binder {
        ChatReceiverService getService() {
            return ChatReceiverService.this;
        }
    }

    /**
     * Full start: open the database, read the delete and App_Operate settings and, when a user
     * file exists, connect, authenticate and start the heartbeat. The early returns for a database
     * failure, App_Operate 0 or no user leave mStartFlag false, so the next onStart reads the
     * settings and the user itself. With no user, mUserId stays "-1" and onStart stops there.
     */
    @Override
    public void onCreate() {
        Logger.d(Tag, "onCreate");
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // On API 26 and above the service calls startForeground with notification id 1 only when
        // the push type is 0 or GCMReg is unset. The same two-part test gates getMessage requests,
        // local notifications and reconnects elsewhere in this class, and onUnbind cancels the
        // same notification id.
        if (Build.VERSION.SDK_INT >= 26) {// フォアグラウンドサービスとして起動
            if ((mSharedPreferences.getInt("PushType", 0) == 0)||(!mSharedPreferences.getBoolean("GCMReg", false))) {
                String channelId = "CHANNEL_ID_2";
                startForeground(1, new NotificationCompat.Builder(this, channelId).build());
            }
        }
        // If chat.db cannot be opened, the method returns before the helpers, settings and
        // connection are set up, and mDB stays null.
        chatOpenHelper helper = new chatOpenHelper(this.getApplicationContext(), "chat.db", 1);
        try {
            mDB = helper.getWritableDatabase();
        } catch(SQLiteException e) {
            Logger.d("ChatreciverService", "Failer to open DB");
            return;
        }
        mImageCommon = new ImageCommon(getApplicationContext());
        mMovieCommon = new MovieCommon(getApplicationContext());
        //削除設定取得
        mDeleteMode = mSharedPreferences.getInt("Chat_Delete_Mode", 0);
        //アプリ動作設定取得
        mAppOperate = mSharedPreferences.getInt("App_Operate", 1);
        WebSocketManager.setAppOperate(mAppOperate);
        // With App_Operate 0 the service stays unconnected. mStartFlag stays false, so onStart
        // reads the setting again.
        if(mAppOperate == 0){
            return;
        }
        if(getUserInfo()){
            // ユーザ情報が存在するので接続
            try {
                // A SocketTimeoutException is only printed. The auth frame below is still passed
                // to WebSocketManager.send whatever the outcome.
                connectChatServer();
            } catch(SocketTimeoutException e){
                e.printStackTrace();
            }
            // 接続したので認証を行う
            ConnectReceiverBean authBean = new ConnectReceiverBean();
            // This auth frame carries only the user id, without mQ, unlike the auth sent by the
            // stub.
            authBean.setProcess("auth");
            authBean.setUserId(mUserId);
            WebSocketManager.send(JSON.encode(authBean));
            // タイマー起動
            keepAlive();
            // Setting mSetKeepAlive right after the heartbeat starts keeps onStart from connecting
            // again or scheduling a second timer.
            mSetKeepAlive = true;
            mStartFlag = true;
            super.onCreate();
        }

    }

    /**
     * Runs for each start request. After a complete onCreate, the first call skips rereading the
     * settings. Every call then needs a user, closes the socket when App_Operate is 0, connects
     * when no heartbeat runs yet, and requests messages and deleted-message checks according to
     * the push and delete settings.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        Logger.d(Tag, "onStart");
        if(mStartFlag) {
            // OnCreateで行った処理はここでは行わない
            mStartFlag = false;
        } else {
            //アプリ動作設定取得
            mAppOperate = mSharedPreferences.getInt("App_Operate", 1);
            WebSocketManager.setAppOperate(mAppOperate);

            // ユーザ情報を取得
            getUserInfo();
        }
        // A failed getUserInfo leaves mUserId unchanged, so only a service that has never found a
        // user returns here.
        if ("-1".equals(mUserId)) {
            // ユーザ情報が存在しないので何もせずリターン
            return;
        }
        if(mAppOperate == 0){
            // Closing here does not start a reconnect, because onClose acts only when mAppOperate
            // is 1.
            if(WebSocketManager.isOpend()){
                Logger.d(Tag, "connect close");
                WebSocketManager.close();
            }
            return;
        }
        // When onCreate has already connected and started the heartbeat, mSetKeepAlive is true and
        // no second connection is made.
        if(!mSetKeepAlive) {
            try {
                connectChatServer();
            } catch(SocketTimeoutException e){
                e.printStackTrace();
            }
        }
        // This is the same push test as in onCreate. With push type 0 or GCMReg unset, the service
        // pulls every pending message itself, using ToId -1 and GetMode all; the answer arrives as
        // getMessageResult.
        if((mSharedPreferences.getInt("PushType", 0) == 0)||(mSharedPreferences.getBoolean("GCMReg", false)==false)) {
            SendMessageBean getmsg = new SendMessageBean();
            getmsg.setProcess("getMessage");
            getmsg.setUserId(mUserId);
            getmsg.setUserQ(mQ);
            getmsg.setToId("-1");
            getmsg.setGetMode("all");
            WebSocketManager.send(JSON.encode(getmsg));
        }

        // When settings_icon is 1 (the default comes from a resource), StatusIconManager puts its
        // notice. The server can change the value with a settings frame.
        if (mSharedPreferences.getInt("settings_icon", getResources().getInteger(R.integer.default_value_by_icon_disp)) == 1) {
            StatusIconManager iconManager = new StatusIconManager(getApplicationContext());
            iconManager.putNotice();
        }

        //削除設定取得
        mDeleteMode = mSharedPreferences.getInt("Chat_Delete_Mode", 0);
        // Modes 0 and 1 ask the server which messages were deleted. The answer arrives as
        // checkDeleteMessageResult and the listed rows are removed there.
        if ((mDeleteMode == 0)||mDeleteMode == 1) {
            // 削除メッセージの確認を依頼する
            DeleteMessageSendBean deleteMsg = new DeleteMessageSendBean();
            deleteMsg.setProcess("checkDeleteMessage");
            deleteMsg.setUserId(mUserId);
            deleteMsg.setUserQ(mQ);
            WebSocketManager.send(JSON.encode(deleteMsg));
        }

        if(!mSetKeepAlive) {
            keepAlive();
            mSetKeepAlive = true;
        }
        super.onStart(intent, startId);
    }

    /**
     * Only a bind intent whose action equals the AIDL interface's class name gets the remote stub.
     * Any other action gets null, so that bind yields no binder.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        if (IChatReceiverService.class.getName().equals(intent.getAction())) {
            Logger.d(Tag, intent.getAction());
            Logger.d(Tag, "alive? " + mChatReceiverServiceIf.isBinderAlive());
            return (mChatReceiverServiceIf);
        }
        Logger.d(Tag, "return null");
        return null;
    }

    @Override
    public void onRebind(final Intent intent) {
        Logger.d(Tag, "onRebind");
    }

    /**
     * Cancels notification id 1, the id passed to startForeground in onCreate. Returning true
     * makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(Tag, "onUnbind");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1);
        return true;
    }

    /**
     * If a send is in progress, closing is deferred to the end of sendImage or sendMovie. The
     * timers end and the socket is closed; with App_Operate 0 its onClose does not reconnect.
     */
    @Override
    public void onDestroy() {

        Logger.d(Tag, "onDestroy");
        // Setting App_Operate to 0 first has two effects. Any timer task still running does
        // nothing, and the onClose caused by the close below does not schedule a reconnect.
        mAppOperate = 0;
        // Iterating a synchronized list requires holding its lock, because reconnect tasks may
        // remove their own timers from it at the same time.
        synchronized (mTimers) {
            for (Timer t : mTimers) {
                t.cancel();
            }
            mTimers.clear();
        }
        if (WebSocketManager.isOpend()) {
            WebSocketManager.close();
        }

        if (mShouldSQLiteDBClose) {
            mDB.close();
        } else {
            mIsDestroyActivity = true;
        }
        super.onDestroy();

    }

    /**
     * Opens a new connection to the address in the websocket_addr resource, and each call
     * registers a new handler. onOpen and onClose keep reconnectFlg and the reconnect path up to
     * date. onMessage decodes every text frame and switches on its process field.
     */
    private void connectChatServer() throws SocketTimeoutException {
        Logger.d(Tag, "connect");
        WebSocketManager.connect(getString(R.string.websocket_addr), new WebSocketEventHandler() {
            @Override
            public void onOpen() {
                // Only records that the socket opened. A reconnect timer reads the flag at the end
                // of its run to decide whether it can stop.
                reconnectFlg = true;
            }



            @Override
            public void onMessage(WebSocketMessage message) {
                String inData = message.getText();
                Logger.d(Tag, inData);
                // Each frame is decoded twice: first into ProcessBean to read process and result,
                // then, inside the matching branch, into the bean for that process.
                ProcessBean process = JSON.decode(inData, ProcessBean.class);

                // The database may have been closed by onDestroy or at the end of a media send
                // while the socket stayed in use, so it is reopened before any branch touches it.
                // If reopening fails, the frame is dropped unanswered.
                if(!mDB.isOpen()){
                    try {
                        chatOpenHelper helper = new chatOpenHelper(getApplicationContext(), "chat.db", 1);
                        mDB = helper.getWritableDatabase();
                    } catch(SQLiteException e) {
                        Logger.d("ChatreciverService", "Failer to open DB");
                        return;
                    }
                }

                // 取得データ毎の処理を行う
                if ("getMessageResult".equals(process.getProcess())) {
                    // 取得メッセージ
                    Logger.d(Tag, "getMessageResult");

                    // getMessageResult stores each message and then sends one getMessageSuccess
                    // acknowledgement. The acknowledgement lists the received, sender-side,
                    // campaign and support ids. Last, each client is told to refresh.
                    MessageReceiveBean msgData = JSON.decode(inData, MessageReceiveBean.class);
                    List<String> messageIds = new ArrayList<>();
                    List<String> senderMessageIds = new ArrayList<>();
                    List<String> campaignMessageIds = new ArrayList<>();
                    List<String> supportIds = new ArrayList<>();
                    // Holds the result of the last insert in the batch, whether it succeeded or
                    // failed. It stays -1 when nothing was inserted, and this value both keys the
                    // buffered acknowledgement and becomes its DeviceChatId.
                    long RowID=-1;
                    for (MessageBean msgBean : msgData.getMessages()) {
                        // trueの場合は通知を出さない
                        Boolean skipNotification = false;
                        // SendUserId selects the handling. -2 only adds the support id and then
                        // reaches the notification step; -1 stores a campaign message; 0 and above
                        // is a normal message. Anything below -2 is skipped by the continue below,
                        // with no acknowledgement and no notification.
                        if (Integer.parseInt(msgBean.getSendUserId()) == -2) {
                            //  サポートからのメッセージ
                            supportIds.add(msgBean.getSupportID());
                        } else if (Integer.parseInt(msgBean.getSendUserId()) >= -1) {
                            try {
                                if (Integer.parseInt(msgBean.getSendUserId()) == -1) {
                                    // キャンペーンメッセージ
                                    Logger.d(Tag, "campaign chatid=" + msgBean.getDouhouID());
                                    //キャンペーンメッセージを登録する
                                    ContentValues values = new ContentValues();
                                    // Campaign messages are inserted without a duplicate check.
                                    // Their DouhouID goes into campaignMessageIds only when insert
                                    // returns a row id, since insert returns -1 on failure.
                                    values.put("TargetUserID", mUserId);
                                    values.put("UserID", msgBean.getSendUserId());
                                    values.put("Msg", msgBean.getMessageBody());
                                    values.put("Date", msgBean.getSendTime());
                                    values.put("Status", 1);
                                    values.put("ServerChatID", msgBean.getMessageId());
                                    RowID = mDB.insert("chatlog", null, values);
                                    if (RowID >= 0) {
                                        campaignMessageIds.add(msgBean.getDouhouID());
                                    }
                                    Logger.d(Tag, "DB Inserted...RowID:" + RowID);
                                } else {
                                    // 通常のメッセージ
                                    Logger.d(Tag, "douhou chatid=" + msgBean.getMessageId());
                                    // Looks for a row that already holds this server message id,
                                    // so that a message delivered again is not stored twice.
                                    Cursor c = mDB.query("chatlog",
                                            new String[] {"ServerChatID"}, "ServerChatID=?",
                                            new String[] {msgBean.getMessageId()}, null, null, "Date ASC");
                                    // A message is inserted only when no row has its id and
                                    // getVideoCall is not "true". A video call message therefore
                                    // takes the already-stored path: it is acknowledged but never
                                    // stored and never notified.
                                    if((c.getCount()==0) && !"true".equals(msgBean.getVideoCall())) {
                                        // A positive AlbumID marks an image and a positive MovieID
                                        // a movie. Both values are stored on the row as given, and
                                        // the operator requests below read them again.
                                        int albumID = Integer.parseInt(msgBean.getAlbumID());
                                        int movieID = Integer.parseInt(msgBean.getMovieID());

                                        boolean isOtherUser = false;
                                        if(msgBean.getToID() != null) {
                                            // A ToID other than the user's own id changes four
                                            // things. With mUserId "100" and ToID "200",
                                            // TargetUserID becomes 200, no notification is shown,
                                            // the thumbnail is stored unblurred, and the id goes
                                            // to senderMessageIds. A null ToID counts as a message
                                            // for this user.
                                            isOtherUser = (Integer.parseInt(msgBean.getToID()) != Integer.parseInt(mUserId));
                                        }
                                        ContentValues values = new ContentValues();
                                        if(isOtherUser) {
                                            values.put("TargetUserID", msgBean.getToID());
                                            skipNotification = true;
                                        } else {
                                            values.put("TargetUserID", mUserId);
                                        }
                                        values.put("UserID", msgBean.getSendUserId());
                                        String msg=msgBean.getMessageBody();
                                        if(msg ==null) msg = "";
                                        values.put("Msg", msg);
                                        values.put("Date", msgBean.getSendTime());
                                        values.put("Status", 1);
                                        values.put("ServerChatID", msgBean.getMessageId());
                                        values.put("AlbumID", albumID);
                                        values.put("MovieID", movieID);
                                        // FileType 1 marks a movie row. Image rows do not set the
                                        // column.
                                        if(movieID > 0) {
                                            values.put("FileType", 1);
                                        }
                                        String fileName="";
                                        // A thumbnail is fetched from the server only for image or
                                        // movie messages. When the download yields an empty name,
                                        // the row is stored without the thumbnail columns.
                                        if (albumID > 0 || movieID > 0) {
                                            fileName = mImageCommon.getThumbnailFileFromServer(msgBean.getFilePath());
                                            if (!"".equals(fileName)) {
                                                values.put("ThumbnailFileName", fileName);
                                                values.put("IsShowThumbnail", 1);
                                                if(isOtherUser) {//画像サムネイルを非ぼかし表示にする
                                                    values.put("IsNotBlurredThumbnail", 1);
                                                }
                                            }
                                        }
                                        RowID = mDB.insert("chatlog", null, values);
                                        // After a successful insert, the id is acknowledged as
                                        // received when ToID is null or equals the user's id, and
                                        // as a sender-side id otherwise. A failed insert is not
                                        // acknowledged at all.
                                        if (RowID >= 0) {
                                            if (msgBean.getToID() != null) { //ToIDがNullの場合は受信メッセージとして扱う
                                                if (Integer.parseInt(mUserId) == Integer.parseInt(msgBean.getToID())) {
                                                    messageIds.add(msgBean.getMessageId());
                                                } else {
                                                    senderMessageIds.add(msgBean.getMessageId());
                                                }
                                            } else {
                                                messageIds.add(msgBean.getMessageId());
                                            }
                                            //オペレータの場合はチャット画像とチャット動画の閲覧リクエストを送る
                                            if(mSharedPreferences.getBoolean("isOperator", false)) {
                                                // For an account flagged isOperator, each newly
                                                // stored image or movie message triggers a
                                                // viewChatImage or viewChatMovie request at once.
                                                // These requests carry IsServiceExecute 1, whereas
                                                // getImage and getMovie send 0.
                                                if (Integer.parseInt(msgBean.getAlbumID()) > 0) {
                                                    SendMessageBean viewImageTmp = new SendMessageBean();
                                                    viewImageTmp.setProcess("viewChatImage");
                                                    viewImageTmp.setUserId(mUserId);
                                                    viewImageTmp.setUserQ(mQ);
                                                    viewImageTmp.setToId(msgBean.getSendUserId());
                                                    viewImageTmp.setServerChatID(String.valueOf(msgBean.getMessageId()));
                                                    viewImageTmp.setDeviceChatID(String.valueOf(RowID));
                                                    viewImageTmp.setForced(0);
                                                    viewImageTmp.setIsServiceExecute(1);
                                                    Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
                                                    // 送信されないメッセージは保持する
                                                    synchronized (mViewImageDatas) { // mViewImageDatasをロック
                                                        // The request is buffered under its new row id
                                                        // before sending. When the socket is open, the whole
                                                        // buffer, including requests left from earlier
                                                        // frames, is sent and emptied; otherwise it waits
                                                        // for reConnect.
                                                        mViewImageDatas.put(RowID, viewImageTmp);
                                                        if (WebSocketManager.isOpend()) {
                                                            for (Iterator<Map.Entry<Long, SendMessageBean>> it = mViewImageDatas.entrySet().iterator(); it.hasNext(); ) {
                                                                Map.Entry<Long, SendMessageBean> e = it.next();
                                                                // JSONに変換
                                                                Logger.d(Tag, "viewChatImage send buff " + JSON.encode(e.getValue()));
                                                                WebSocketManager.send(JSON.encode(e.getValue()));
                                                                it.remove();
                                                            }
                                                        }
                                                    }
                                                }
                                                if (Integer.parseInt(msgBean.getMovieID()) > 0) {
                                                    SendMessageBean viewMovieTmp = new SendMessageBean();
                                                    viewMovieTmp.setProcess("viewChatMovie");
                                                    viewMovieTmp.setUserId(mUserId);
                                                    viewMovieTmp.setUserQ(mQ);
                                                    viewMovieTmp.setToId(msgBean.getSendUserId());
                                                    viewMovieTmp.setServerChatID(String.valueOf(msgBean.getMessageId()));
                                                    viewMovieTmp.setDeviceChatID(String.valueOf(RowID));
                                                    viewMovieTmp.setForced(0);
                                                    viewMovieTmp.setIsServiceExecute(1);
                                                    Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
                                                    // 送信されないメッセージは保持する
                                                    synchronized (mViewMovieDatas) { // mViewMovieDatasをロック
                                                        mViewMovieDatas.put(RowID, viewMovieTmp);
                                                        if (WebSocketManager.isOpend()) {
                                                            for (Iterator<Map.Entry<Long, SendMessageBean>> it = mViewMovieDatas.entrySet().iterator(); it.hasNext(); ) {
                                                                Map.Entry<Long, SendMessageBean> e = it.next();
                                                                // JSONに変換
                                                                Logger.d(Tag, "viewChatMovie send buff " + JSON.encode(e.getValue()));
                                                                WebSocketManager.send(JSON.encode(e.getValue()));
                                                                it.remove();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Logger.d(Tag, "DB Inserted...RowID:" + RowID);
                                    } else {
                                        //登録済みメッセージは通知しない
                                        skipNotification = true;
                                        // A null ToID counts as received, as for a new message.
                                        if (msgBean.getToID() == null || Integer.parseInt(mUserId) == Integer.parseInt(msgBean.getToID())) {
                                            messageIds.add(msgBean.getMessageId());
                                        } else {
                                            senderMessageIds.add(msgBean.getMessageId());
                                        }
                                    }
                                    c.close();
                                }

                            } catch(SQLiteDiskIOException ie) {
                                // A disk I/O error drops just this message: it is neither
                                // acknowledged nor notified, and the loop moves on to the next
                                // one.
                                continue;
                            }
                        } else {
                            continue;
                        }
                        // Local notifications are raised only under the same push test.
                        // skipNotification (set for other-user and already-stored messages)
                        // suppresses them, and so does settings_notifer 0.
                        if((mSharedPreferences.getInt("PushType", 0) == 0)||(mSharedPreferences.getBoolean("GCMReg", false)==false)) {
                            //メッセージの通知
                            int notifySetting = mSharedPreferences.getInt("settings_notifer", getResources().getInteger(R.integer.default_value_by_msg_notice));
                            if (notifySetting != 0) {
                                if (!skipNotification) {
                                    Logger.d(Tag, "setnotification");
                                    ChatUserIdManager chatUserIdManager = new ChatUserIdManager(getApplicationContext());
                                    // No notification is shown when the sender is the partner
                                    // whose chat is on screen. ChatUserIdManager reports this as
                                    // its user id together with the status "foreground".
                                    int myUserId = chatUserIdManager.getUserId();
                                    // 表示中のチャット相手からのメッセージは通知しない
                                    if (!((myUserId == Integer.parseInt(msgBean.getSendUserId())) && ("foreground".equals(chatUserIdManager.getStatus())))) {
                                        Logger.d(Tag, "msgBean.getDouhouId ----" + msgBean.getDouhouID());
                                        AppNotification appNotification = new AppNotification(ChatReceiverService.this);
                                        int manner = mSharedPreferences.getInt("settings_manner", getResources().getInteger(R.integer.default_value_by_sound_config));
                                        int vibration = mSharedPreferences.getInt("settings_vibration", getResources().getInteger(R.integer.default_value_by_vib_config));
                                        appNotification.notificationMessage(msgBean, manner, vibration);
                                    }
                                }
                            }
                        }
                    }

                    MessageSuccessBean msgSuc = new MessageSuccessBean();
                    msgSuc.setProcess("getMessageSuccess");
                    msgSuc.setUserId(mUserId);
                    msgSuc.setUserQ(mQ);
                    msgSuc.setMessageIds(messageIds);
                    msgSuc.setSenderMessageIds(senderMessageIds);
                    msgSuc.setCampaignMessageIds(campaignMessageIds);
                    msgSuc.setSupportIds(supportIds);
                    // DeviceChatId is the batch's last insert result, cast to int. For example,
                    // rows 10, 11 and 12 inserted in that order give "12", and a batch that
                    // inserted nothing gives "-1".
                    msgSuc.setDeviceChatId(new Integer((int) RowID).toString());
                    ChatUserIdManager chatUserIdManager = new ChatUserIdManager(getApplicationContext());
                    // ViewTargetId is added only when ChatUserIdManager holds a partner id other
                    // than its default value.
                    if (ChatUserIdManager.DEF_ID_VALUE != chatUserIdManager.getUserId()) {
                        msgSuc.setViewTargetId(String.valueOf(chatUserIdManager.getUserId()));
                    }

                    // 送信されないメッセージは保持する
                    synchronized (mMessageSuccessDatas) { // mMessageSuccessDatasをロック
                        // The acknowledgement is buffered under RowID before sending, so one still
                        // waiting from an earlier batch with the same key, such as -1, is
                        // replaced. When the socket is closed the handler returns here, which also
                        // skips the client refresh below; reConnect sends the buffer later.
                        mMessageSuccessDatas.put(RowID, msgSuc);
                        if (!WebSocketManager.isOpend()) {
                            Logger.d(Tag, "getMessageResult/websocket not opened");
                            return;
                        }
                        for (Iterator<Map.Entry<Long, MessageSuccessBean>> it = mMessageSuccessDatas.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, MessageSuccessBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "getMessageSuccess send buff " + JSON.encode(e.getValue()));
                            WebSocketManager.send(JSON.encode(e.getValue()));

                            it.remove();
                        }
                    }
                    // Each registered client gets update(-1, 0) once the batch has been stored and
                    // acknowledged.
                    for(int j = 0; j < mCallBackListCnt; j++) {
                        try {
                            Logger.d(Tag, "callbackList.update("+-1+")");
                            callbackList.getBroadcastItem(j).update(-1, 0);
                        } catch(RemoteException e) {
                        }
                    }
                } else if ("sendMessageResult".equals(process.getProcess())) {
                    // 送信結果
                    Logger.d(Tag, "sendMessageResult");
                    MessageReceiveBean msgData = JSON.decode(inData, MessageReceiveBean.class);
                    if (!"NG".equals(process.getResult())) {
                        for (int i = 0; i < mCallBackListCnt; i++) {
                            try {
                                for (MessageBean msgBean : msgData.getMessages()) {
                                    Logger.d(Tag, "sendmsgret_ServerChatID" + msgBean.getMessageId());
                                    Logger.d(Tag, "sendmsgret_DeviceChatId" + msgBean.getDeviceChatId());
                                    mMode =Integer.parseInt(msgBean.getMode()); //通常チャット:0 ランダムチャット:1　一斉配信:2
                                    //チャットDB更新
                                    ContentValues values = new ContentValues();
                                    values.put("Status", 1);
                                    values.put("ServerChatID", msgBean.getMessageId());
                                    values.put("Date", msgBean.getSendTime());

                                    if(mMode==1) {        // ランダムチャットの場合は送信先を更新
                                        Logger.d(Tag, "TargetUserID = " + msgBean.getTargetUserId());
                                        values.put("TargetUserID", msgBean.getTargetUserId());
                                    }
                                    Logger.d(Tag, "update" + msgBean.getDeviceChatId());
                                    mDB.update("chatlog", values, "DeviceChatId=?", new String[]{msgBean.getDeviceChatId()});
                                    // Each client gets the device and server ids. Mode 1 also
                                    // triggers sendRandomChat and mode 2 sendBulkChat, and a
                                    // review alert id other than "0" triggers showReviewAlert.
                                    callbackList.getBroadcastItem(i).update(Integer.parseInt(msgBean.getDeviceChatId()), Integer.parseInt(msgBean.getMessageId()));
                                    if(mMode==1) {
                                        callbackList.getBroadcastItem(i).sendRandomChat();
                                    } else if(mMode==2) {
                                        callbackList.getBroadcastItem(i).sendBulkChat();
                                    }
                                    mReviewAlertID = msgBean.getReviewAlertID();
                                    Logger.d(Tag, "reviewAlertID = " + mReviewAlertID);
                                    if (!(mReviewAlertID.equals("0"))) {
                                        callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
                                    }
                                    // 先頭のメッセージのみ処理する
                                    return;
                                }
                                return;
                            } catch(RemoteException e) {}
                        }
                    } else {
                        // エラーコードごとの処理
                        Logger.d(Tag, "ErrCode" + msgData.getErrCode());
                        // The error codes fall into three groups, each with its own confirmation
                        // callback. The first uses needConfirmMsg with sender and body, the second
                        // needConfirmMsgForSendImage with the AlbumID, and the third
                        // needConfirmMsgForSendMovie with the MovieID. Any other code only raises
                        // sendError on each client.
                        if ("708".equals(msgData.getErrCode()) || "709".equals(msgData.getErrCode()) || "713".equals(msgData.getErrCode()) || "714".equals(msgData.getErrCode()) || "715".equals(msgData.getErrCode()) || "716".equals(msgData.getErrCode())) {
                            Logger.d(Tag, "on Error");
                            Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);

                            for (int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    Logger.d(Tag, "Loop" + j);
                                    for (MessageBean mb : msgData.getMessages()) {
                                        // The break below means only the first message of the
                                        // result is examined. For mode 2, the confirmation and
                                        // review alert appear only while mIsAlertFlag is still
                                        // true; other modes get them on every error.
                                        mMode = Integer.parseInt(mb.getMode());
                                        // 一斉配信の場合は一度だけ確認を出す
                                        if ((mMode == 2 && mIsAlertFlag) || mMode != 2) {
                                            callbackList.getBroadcastItem(j).needConfirmMsg(msgData.getErrCode(), mb.getSendUserId(), mb.getDeviceChatId(), mb.getMessageId(), mb.getMessageBody());

                                            mReviewAlertID = mb.getReviewAlertID();
                                            if (!(mReviewAlertID.equals("0"))) {
                                                try {
                                                    Thread.sleep(10);
                                                } catch(InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                callbackList.getBroadcastItem(j).showReviewAlert(mReviewAlertID);
                                            }
                                            if (mMode == 2) {
                                                mIsAlertFlag = false;
                                            }
                                        }
                                        break;
                                    }
                                } catch(RemoteException e) {
                                }
                            }
                        } else if ("1708".equals(msgData.getErrCode()) || "1709".equals(msgData.getErrCode()) || "1714".equals(msgData.getErrCode()) || "1715".equals(msgData.getErrCode())) {
                            Logger.d(Tag, "on Error");
                            Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
                            for (int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    Logger.d(Tag, "Loop" + j);
                                    for(MessageBean mb : msgData.getMessages()) {
                                        callbackList.getBroadcastItem(j).needConfirmMsgForSendImage(msgData.getErrCode(), mb.getDeviceChatId(), mb.getMessageId(), Integer.parseInt(mb.getAlbumID()));
                                        mReviewAlertID = mb.getReviewAlertID();
                                        if (!(mReviewAlertID.equals("0"))) {
                                            try {
                                                Thread.sleep(10);
                                            } catch(InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            callbackList.getBroadcastItem(j).showReviewAlert(mReviewAlertID);
                                        }
                                        break;
                                    }
                                } catch(RemoteException e) {
                                }
                            }
                        } else if ("1908".equals(msgData.getErrCode()) || "1909".equals(msgData.getErrCode()) || "1914".equals(msgData.getErrCode()) || "1915".equals(msgData.getErrCode())) {
                            Logger.d(Tag, "on Error");
                            Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
                            for (int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    Logger.d(Tag, "Loop" + j);
                                    for(MessageBean mb : msgData.getMessages()) {

                                        // エラーコードを渡す
                                        callbackList.getBroadcastItem(j).needConfirmMsgForSendMovie(msgData.getErrCode(), mb.getDeviceChatId(), mb.getMessageId(), Integer.parseInt(mb.getMovieID()));
                                        mReviewAlertID = mb.getReviewAlertID();
                                        if (!(mReviewAlertID.equals("0"))) {
                                            try {
                                                Thread.sleep(10);
                                            } catch(InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            callbackList.getBroadcastItem(j).showReviewAlert(mReviewAlertID);
                                        }
                                        break;
                                    }
                                } catch(RemoteException e) {
                                }
                            }
                        } else {

                            for (int i = 0; i < mCallBackListCnt; i++) {
                                try {
                                    callbackList.getBroadcastItem(i).sendError();
                                } catch(RemoteException e) {
                                    Logger.d(Tag, "error -sendError");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if ("viewChatImageResult".equals(process.getProcess())) {
                    // viewChatImageResult handles the view answer. An NG result with one of the
                    // first two codes asks each client to confirm; the third code is ignored; any
                    // other code reports viewChatImageError(false). Success stores the downloaded
                    // thumbnail unblurred on the row and passes its file name to clients, while a
                    // failed download reports viewChatImageError(true).
                    Logger.d(Tag, "viewChatImageResult");
                    ViewChatImageResultBean viewBean = JSON.decode(inData, ViewChatImageResultBean.class);
                    Logger.d(Tag, "ErrCode:" + viewBean.getErrCode());
                    if ("NG".equals(process.getResult())) {
                        //サーバーからエラーが返ってきた時の処理
                        Logger.d(Tag, "getDeviceChatId:" + viewBean.getDeviceChatId());
                        if ("1508".equals(viewBean.getErrCode()) || "1509".equals(viewBean.getErrCode())) {
                                Logger.d(Tag, "on Error");
                                Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
                                for (int j = 0; j < mCallBackListCnt; j++) {
                                    try {
                                        Logger.d(Tag, "Loop" + j);
                                        callbackList.getBroadcastItem(j).needConfirmMsgForViewImage(viewBean.getErrCode(), viewBean.getDeviceChatId(), viewBean.getMessageId());
                                        mReviewAlertID = viewBean.getReviewAlertID();
                                        Logger.d(Tag, "reviewAlertID = " + mReviewAlertID);
                                        if (!(mReviewAlertID.equals("0"))) {
                                            try {
                                                Thread.sleep(10);
                                            } catch(InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            callbackList.getBroadcastItem(j).showReviewAlert(mReviewAlertID);
                                        }
                                    } catch(RemoteException e) {
                                    }
                                }
                            }
                        else if ("1510".equals(viewBean.getErrCode())) {
                            // 1510の場合は何もしない
                        } else {
                            for(int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    callbackList.getBroadcastItem(j).viewChatImageError(false); //通常エラー、サムネ画像取得エラーか見分ける
                                } catch(RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        try {
                            // 画像のサムネイルを保存してもらう
                            String saveFileName = mImageCommon.getThumbnailFileFromServer(viewBean.getFilePath());
                            if (!"".equals(saveFileName)) {
                                ContentValues values = new ContentValues();
                                Logger.d(Tag, "update" + viewBean.getDeviceChatId());
                                values.put("ThumbnailFileName", saveFileName);
                                values.put("IsShowThumbnail", 1);
                                values.put("IsNotBlurredThumbnail", 1); //非ぼかし表示をONとする
                                mDB.update("chatlog", values, "DeviceChatId=?", new String[]{viewBean.getDeviceChatId()});
                                for (int j = 0; j < mCallBackListCnt; j++) {
                                    callbackList.getBroadcastItem(j).updateViewImage(Integer.parseInt(viewBean.getDeviceChatId()), Integer.parseInt(viewBean.getMessageId()), saveFileName);
                                }
                                // When isThumbnailExisted is false, a deleteThumbnail frame asks
                                // the server to remove the file at ServerFilePath after the
                                // download. It is sent directly, without buffering.
                                if(!viewBean.getisThumbnailExisted()) {
                                    //サーバーに保存されているサムネ画像の削除依頼を送る
                                    ViewChatImageResultBean thumbnailDeleteBean = new ViewChatImageResultBean();
                                    thumbnailDeleteBean.setProcess("deleteThumbnail");
                                    thumbnailDeleteBean.setUserId(mUserId);
                                    thumbnailDeleteBean.setUserQ(mQ);
                                    thumbnailDeleteBean.setServerFilePath(viewBean.getServerFilePath());
                                    Logger.d(Tag, "deleteThumbnail send buff");
                                    WebSocketManager.send(JSON.encode(thumbnailDeleteBean));
                                }
                                for (int i = 0; i < mCallBackListCnt; i++) {
                                        mReviewAlertID = viewBean.getReviewAlertID();
                                        Logger.d(Tag, "reviewAlertID = " + mReviewAlertID);
                                        if (!(mReviewAlertID.equals("0"))) {
                                            callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
                                        }
                                    }
                            } else {
                                for(int j = 0; j < mCallBackListCnt; j++) {
                                    callbackList.getBroadcastItem(j).viewChatImageError(true); //通常エラー、サムネ画像取得エラーか見分ける
                                }
                            }
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("viewChatMovieResult".equals(process.getProcess())) {
                    // viewChatMovieResult mirrors the image branch with the movie error codes,
                    // updateViewMovie and viewChatMovieError. The result is decoded into the same
                    // ViewChatImageResultBean.
                    Logger.d(Tag, "viewChatMovieResult");
                    ViewChatImageResultBean viewMoiveBean = JSON.decode(inData, ViewChatImageResultBean.class);
                    Logger.d(Tag, "ErrCode:" + viewMoiveBean.getErrCode());
                    if ("NG".equals(process.getResult())) {
                        //サーバーからエラーが返ってきた時の処理
                        Logger.d(Tag, "getDeviceChatId:" + viewMoiveBean.getDeviceChatId());
                        if ("2008".equals(viewMoiveBean.getErrCode()) || "2009".equals(viewMoiveBean.getErrCode())) {
                            Logger.d(Tag, "on Error");
                            Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
                            for (int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    Logger.d(Tag, "Loop" + j);
                                    callbackList.getBroadcastItem(j).needConfirmMsgForViewMovie(viewMoiveBean.getErrCode(), viewMoiveBean.getDeviceChatId(), viewMoiveBean.getMessageId());
                                    mReviewAlertID = viewMoiveBean.getReviewAlertID();
                                    Logger.d(Tag, "reviewAlertID = " + mReviewAlertID);
                                    if (!(mReviewAlertID.equals("0"))) {
                                        try {
                                            Thread.sleep(10);
                                        } catch(InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        callbackList.getBroadcastItem(j).showReviewAlert(mReviewAlertID);
                                    }
                                } catch(RemoteException e) {
                                }
                            }
                        }
                        else if ("2010".equals(viewMoiveBean.getErrCode())) {
                            // 2010の場合は何もしない
                        } else {
                            for(int j = 0; j < mCallBackListCnt; j++) {
                                try {
                                    callbackList.getBroadcastItem(j).viewChatMovieError(false); //通常エラー、サムネ画像取得エラーか見分ける
                                } catch(RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        try {
                            // 動画のサムネイルを保存してもらう
                            String saveFileName = mImageCommon.getThumbnailFileFromServer(viewMoiveBean.getFilePath());
                            if (!"".equals(saveFileName)) {
                                ContentValues values = new ContentValues();
                                Logger.d(Tag, "update" + viewMoiveBean.getDeviceChatId());
                                values.put("ThumbnailFileName", saveFileName);
                                values.put("IsShowThumbnail", 1);
                                values.put("IsNotBlurredThumbnail", 1); //非ぼかし表示をON
                                mDB.update("chatlog", values, "DeviceChatId=?", new String[]{viewMoiveBean.getDeviceChatId()});
                                for (int j = 0; j < mCallBackListCnt; j++) {
                                    callbackList.getBroadcastItem(j).updateViewMovie(Integer.parseInt(viewMoiveBean.getDeviceChatId()), Integer.parseInt(viewMoiveBean.getMessageId()), saveFileName);
                                }
                                if(!viewMoiveBean.getisThumbnailExisted()) {
                                    //サーバーに保存されているサムネ画像の削除依頼を送る
                                    ViewChatImageResultBean thumbnailDeleteBean = new ViewChatImageResultBean();
                                    thumbnailDeleteBean.setProcess("deleteThumbnail");
                                    thumbnailDeleteBean.setUserId(mUserId);
                                    thumbnailDeleteBean.setUserQ(mQ);
                                    thumbnailDeleteBean.setServerFilePath(viewMoiveBean.getServerFilePath());
                                    Logger.d(Tag, "deleteThumbnail send buff");
                                    WebSocketManager.send(JSON.encode(thumbnailDeleteBean));
                                }
                                for (int i = 0; i < mCallBackListCnt; i++) {
                                    mReviewAlertID = viewMoiveBean.getReviewAlertID();
                                    Logger.d(Tag, "reviewAlertID = " + mReviewAlertID);
                                    if (!(mReviewAlertID.equals("0"))) {
                                        callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
                                    }
                                }
                            } else {
                                for(int j = 0; j < mCallBackListCnt; j++) {
                                    callbackList.getBroadcastItem(j).viewChatMovieError(true); //通常エラー、サムネ画像取得エラーか見分ける
                                }
                            }
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if("getOperatorThumbnailResult".equals(process.getProcess())) {
                    //オペレータサムネイルを保持するDBレコードを追加する
                    Logger.d(Tag, "getOperatorThumbnailResult");
                    // getOperatorThumbnailResult answers sendOperatorImage. The thumbnail is
                    // downloaded, a row is inserted with the current time, and the item is sent
                    // through the stub's own sendImage or sendMovie. Both calls pass Uri.EMPTY,
                    // the new row id and isUploadMode false, so nothing is uploaded from the
                    // device.
                    GetOperatorThumbnailResultBean thumbnailBean = JSON.decode(inData, GetOperatorThumbnailResultBean.class);
                    Logger.d(Tag, "ErrCode:" + thumbnailBean.getErrCode());
                    if ("NG".equals(process.getResult())) {
                        //サーバーからエラーが返ってきた時の処理
                        Logger.d(Tag, "on Error");
                        Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);

                        for (int j = 0; j < mCallBackListCnt; j++) {
                            try {
                                Logger.d(Tag, "Loop" + j);
                                callbackList.getBroadcastItem(j).sendError();
                            } catch(RemoteException e) {
                            }
                        }
                    }
                    else{
                        try {
                            // オペレータ画像のサムネイルを保存してもらう
                            String saveFileName = mImageCommon.getThumbnailFileFromServer(thumbnailBean.getFilePath());
                            Logger.d(Tag, "saveFileName:" + saveFileName);

                            if (!"".equals(saveFileName)) {
                                //サムネイルのDL保存→DBにレコードを追加
                                ContentValues values = new ContentValues();

                                values.put("UserID", mUserId);
                                values.put("TargetUserID", thumbnailBean.getTargetUserID());
                                values.put("ThumbnailFileName", saveFileName);
                                values.put("IsShowThumbnail", 1);
                                values.put("IsNotBlurredThumbnail", 1); //非ぼかし表示をON
                                values.put("Msg", "");
                                // This fixed-width pattern, also used by the send methods, sorts
                                // in time order as text. The Date ASC queries depend on that for
                                // rows created here.
                                values.put("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                                // AlbumID is checked first, so an answer with both ids positive is
                                // sent as an image. When neither id is positive, no row is
                                // inserted, nothing is sent and no callback fires.
                                if(Integer.parseInt(thumbnailBean.getAlbumID()) > 0){
                                    //オペレータ画像の場合、AlbumIDを指定してsendImageを呼ぶ
                                    values.put("AlbumID", thumbnailBean.getAlbumID());

                                    long RowID = mDB.insert("chatlog", null, values);
                                    Logger.d(Tag, "inserted RowID=" + RowID);
                                    // The call goes directly to the stub, so sendImage runs on the
                                    // thread handling this frame. Because deviceChatId is the new
                                    // row id and not -1, sendImage skips its own insert.
                                    mChatReceiverServiceIf.sendImage(thumbnailBean.getTargetUserID(), Uri.EMPTY, saveFileName, true, (int) RowID, 0, Integer.parseInt(thumbnailBean.getAlbumID()), false, Integer.parseInt(thumbnailBean.getMode()));
                                }
                                else if(Integer.parseInt(thumbnailBean.getMovieID()) > 0) {
                                    //オペレータ動画の場合、MovieIDを指定してsendMovieを呼ぶ
                                    values.put("MovieID", thumbnailBean.getMovieID());
                                    values.put("FileType", 1);
                                    long RowID = mDB.insert("chatlog", null, values);
                                    Logger.d(Tag, "inserted RowID=" + RowID);
                                    mChatReceiverServiceIf.sendMovie(thumbnailBean.getTargetUserID(), Uri.EMPTY, saveFileName, true, (int) RowID, 0, Integer.parseInt(thumbnailBean.getMovieID()), false, Integer.parseInt(thumbnailBean.getMode()));

                                }

                            } else {
                                //サムネイルダウンロードエラー
                                for(int j = 0; j < mCallBackListCnt; j++) {
                                    callbackList.getBroadcastItem(j).sendError();
                                }
                            }
                        } catch(SQLiteDiskIOException e) {
                            e.printStackTrace();
                        } catch(RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("deleteMessage".equals(process.getProcess())) {
                    // 削除メッセージデータ取得
                    DeleteMessageBean delBean = JSON.decode(inData, DeleteMessageBean.class);

                    // deleteMessage names one server message to remove. The thumbnail name is read
                    // before the delete because the row is gone afterwards; then the file is
                    // removed and deleteMessageSuccess confirms the id.
                    String deleteTarget = delBean.getServerChatId();
                    Logger.d(Tag, "delete target(serverChatID) " + deleteTarget);
                    // DBから削除
                    String thumbnail = "";
                    Cursor c = mDB.query("chatlog",
                            new String[]{"ThumbnailFileName"}, "(ServerChatID=?)",
                            new String[]{deleteTarget }, null, null, "");
                    // The loop walks every matching row, so the name kept is the one from the last
                    // row returned.
                    boolean isEof = c.moveToFirst();
                    while (isEof) {
                        thumbnail = c.getString(0);
                        isEof = c.moveToNext();
                    }
                    c.close();

                    // Deletes every row holding this server id, not only the one whose thumbnail
                    // was read.
                    mDB.delete("chatlog", "ServerChatID=?", new String[]{deleteTarget});

                    //アップロードサムネ画像の削除
                    ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(thumbnail));
                    DeleteMessageSuccessBean msgSuc = new DeleteMessageSuccessBean();
                    msgSuc.setProcess("deleteMessageSuccess");
                    msgSuc.setUserId(mUserId);
                    msgSuc.setUserQ(mQ);
                    msgSuc.setServerChatId(deleteTarget);
                    Logger.d(Tag, "deleteMessage send buff");
                    WebSocketManager.send(JSON.encode(msgSuc));

                } else if ("deleteMessageSendResult".equals(process.getProcess())) {
                    // 送信した削除メッセージが返る。
                    // 返ってきたメッセージをDBから削除
                    DeleteMessageSendBean delRetBean = JSON.decode(inData, DeleteMessageSendBean.class);
                    // DBから削除するメッセージを取得
                    ArrayList<Integer> dels = delRetBean.getDataList();
                    // deleteMessageSendResult echoes the ids this device asked to delete. Each one
                    // is removed with its thumbnail and no acknowledgement is sent. A disk I/O
                    // error ends the loop, and the remaining ids stay in the table.
                    Logger.d(Tag, "delete target(serverChatID) " + dels);
                    // DBから削除

                    try {
                        int size = dels.size();
                        for (int i = 0; i < size; i++) {
                            String thumbnail = "";
                            Cursor c = mDB.query("chatlog",
                                    new String[]{"ThumbnailFileName"}, "(ServerChatID=?)",
                                    new String[]{String.valueOf(dels.get(i))}, null, null, "");
                            boolean isEof = c.moveToFirst();
                            while (isEof) {
                                thumbnail = c.getString(0);
                                isEof = c.moveToNext();
                            }
                            c.close();

                            mDB.delete("chatlog", "ServerChatID=?", new String[]{String.valueOf(dels.get(i))});
                            ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(thumbnail));
                        }
                    } catch(SQLiteDiskIOException ie) {

                    }

                } else if ("checkDeleteMessageResult".equals(process.getProcess())) {
                    // 削除確認の結果として返ってきたメッセージをDBから削除
                    DeleteMessageSendBean delRetBean = JSON.decode(inData, DeleteMessageSendBean.class);
                    // DBから削除するメッセージを取得
                    ArrayList<Integer> dels = delRetBean.getDataList();
                    // checkDeleteMessageResult removes each listed id the same way and then
                    // confirms the whole list in one checkDeleteMessageSuccess frame. Its
                    // ServerChatId joins the ids with commas: [5, 9, 12] gives "5,9,12". An empty
                    // list sends nothing.
                    Logger.d(Tag, "checkdelete target(serverChatID) " + dels);
                    // DBから削除

                    try {
                        if (dels.size() > 0) {
                            int size = dels.size();
                            String checkDeleteServerChatID = "";
                            for (int i = 0; i < size; i++) {
                                String thumbnail = "";
                                Cursor c = mDB.query("chatlog",
                                        new String[]{"ThumbnailFileName"}, "(ServerChatID=?)",
                                        new String[]{String.valueOf(dels.get(i))}, null, null, "");
                                boolean isEof = c.moveToFirst();
                                while (isEof) {
                                    thumbnail = c.getString(0);
                                    isEof = c.moveToNext();
                                }
                                c.close();

                                mDB.delete("chatlog", "ServerChatID=?", new String[]{String.valueOf(dels.get(i))});
                                ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(thumbnail));
                                if(i>0) {
                                    checkDeleteServerChatID += ",";
                                }
                                checkDeleteServerChatID += dels.get(i);
                            }

                            DeleteMessageSuccessBean msgSuc = new DeleteMessageSuccessBean();
                            msgSuc.setProcess("checkDeleteMessageSuccess");
                            msgSuc.setUserId(mUserId);
                            msgSuc.setUserQ(mQ);
                            msgSuc.setServerChatId(checkDeleteServerChatID);
                            Logger.d(Tag, "checkDeleteMessageSuccess send buff");
                            WebSocketManager.send(JSON.encode(msgSuc));
                        }

                    } catch(SQLiteDiskIOException ie) {

                    }

                } else if ("settings".equals(process.getProcess())) {
                    // The server pushes icon, sound, vibration, notification and alert point
                    // values, and settings() writes each of them to preferences.
                    SettingsBean setBean = JSON.decode(inData, SettingsBean.class);
                    // 設定変更をもらう
                    settings(setBean);
                } else if ("checkUnSendResult".equals(process.getProcess())) {
                    // サーバーの未送信チェック結果より表示を更新
                    CheckUnsendBeanResult unsendBean = JSON.decode(inData, CheckUnsendBeanResult.class);
                    // コールバックにより表示更新を行う

                    for (int j = 0; j < mCallBackListCnt; j++) {
                        try {
                            // The whole body runs once per registered callback, so with no
                            // callback nothing is queried or updated. Incomplete ids become a
                            // parameterised IN list limited to rows not marked IsUploadingMovie,
                            // so a movie still uploading is not reported as unsent. For example,
                            // ids [3, 7] give "IsUploadingMovie = 0 AND DeviceChatID IN (?,?)"
                            // with "3" and "7".
                            int unsendIdList[] = unsendBean.getInComplatedID();
                            if(unsendIdList != null) {
                                String where = "IsUploadingMovie = 0";
                                int cnt= unsendIdList.length;
                                List<String> queryParametor=new ArrayList<>();
                                if(cnt>0){
                                    where=where+" AND DeviceChatID IN (";
                                    for(int i=0;i<cnt;i++){
                                        where=where+"?";
                                        if(i+1!=cnt) {
                                            where=where+",";
                                        }

                                        queryParametor.add(String.valueOf(unsendIdList[i]));
                                    }
                                    where=where+")";

                                    Cursor c = mDB.query("chatlog",
                                            new String[]{"DeviceChatID"}, where,
                                            queryParametor.toArray(new String[0]), null, null, "");

                                    // Only ids that still have a matching row reach unsend; ids
                                    // missing from the table are passed over without a callback.
                                    boolean hasRow = c.moveToFirst();
                                    while (hasRow) {
                                        Logger.d(Tag, "unsendid=" + c.getString(0));
                                        callbackList.getBroadcastItem(j).unsend(Integer.parseInt(c.getString(0)));
                                        hasRow = c.moveToNext();
                                    }
                                    c.close();
                                }
                            }
                            List<CheckUnsendMessageBean> cl = unsendBean.getComplatedList();
                            // A missing completed list moves on to the next callback instead of
                            // ending the handler.
                            if(cl == null){
                                continue;
                            }
                            // Each completed entry marks its row sent, with the server id and
                            // time. The client then gets update with the device id and 0, which
                            // clears the unsent display for that item.
                            for (CheckUnsendMessageBean comp : cl) {
                                Logger.d(Tag, "sended=" + comp.getDeviceChatID());
                                // チャットDB更新
                                ContentValues values = new ContentValues();
                                values.put("Status", 1);
                                values.put("ServerChatID", Integer.valueOf(comp.getServerChatID()));
                                values.put("Date", comp.getSendTime());
                                Logger.d(Tag, "update" + comp.getServerChatID());
                                mDB.update("chatlog", values, "DeviceChatId=?", new String[]{new Integer(comp.getDeviceChatID()).toString()});
                                // 該当の未送信表示を更新する
                                callbackList.getBroadcastItem(j).update(comp.getDeviceChatID(), 0);
                            }
                        } catch(RemoteException ex) {
                        }
                    }
                }
            }

            // Acts only while App_Operate is 1, which onDestroy and a 0 setting turn off. It
            // clears reconnectFlg, starts reConnect under the push test, and puts the status icon
            // notice again when settings_icon is 1.
            @Override
            public void onClose() {
                if(mAppOperate == 1){
                    reconnectFlg = false;
                    Logger.d(Tag, "connection close");

                    if ((mSharedPreferences.getInt("PushType", 0) == 0)||(mSharedPreferences.getBoolean("GCMReg", false)==false)) {
                        Logger.d(Tag, "PUSH connection reconnect");
                        reConnect();
                    }
                    if (mSharedPreferences.getInt("settings_icon", getResources().getInteger(R.integer.default_value_by_icon_disp)) == 1) {
                        StatusIconManager iconManager = new StatusIconManager(getApplicationContext());
                        iconManager.putNotice();
                    }
                }
            }
        });
    }

    // 再接続処理
    private void reConnect() {
        // タイマーの作成
        boolean timerAlreadyRepeating = mIsExistReconnectTimer;
        // Schedules a Timer that runs at once and then every RECONNECT_TIME ms, and keeps it in
        // mTimers so onDestroy can cancel it. Each run while App_Operate is 1 opens a new
        // connection, authenticates and requests all messages. It then replays the buffers in a
        // fixed order: acknowledgements, messages, image views, movie views, pending deletions and
        // the delete check.
        final Timer tim = new Timer();
        mTimers.add(tim);
        tim.schedule(new TimerTask() {
            public void run() {
                if(mAppOperate == 1){
                    Logger.d(Tag, "reConnect");
                    Logger.d(Tag, "connectChatServer");
                    try {
                        connectChatServer();
                    } catch(SocketTimeoutException e){
                        e.printStackTrace();
                    }

                    ConnectReceiverBean authBean = new ConnectReceiverBean();
                    authBean.setProcess("auth");
                    authBean.setUserId(mUserId);
                    WebSocketManager.send(JSON.encode(authBean));

                    SendMessageBean getmsg = new SendMessageBean();
                    getmsg.setProcess("getMessage");
                    getmsg.setUserId(mUserId);
                    getmsg.setUserQ(mQ);
                    getmsg.setToId("-1");
                    getmsg.setGetMode("all");
                    WebSocketManager.send(JSON.encode(getmsg));

                    // 送信できなかったメッセージを送信する。
                    synchronized (mMessageSuccessDatas) { // mMessageSuccessDatasをロック
                        for (Iterator<Map.Entry<Long, MessageSuccessBean>> it = mMessageSuccessDatas.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, MessageSuccessBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "getMessageSuccess");
                            WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                    }
                    synchronized (mSendMsgs) { // mSendMsgsをロック
                        for (Iterator<Map.Entry<Long, SendMessageBean>> it = mSendMsgs.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, SendMessageBean> e = it.next();
                            // JSONに変換
                            Logger.d("再接続時送信メッセージ", JSON.encode(e.getValue()));
                            WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                    }
                    synchronized (mViewImageDatas) { // mViewImageDatasをロック
                        for (Iterator<Map.Entry<Long, SendMessageBean>> it = mViewImageDatas.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, SendMessageBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "viewChatImage send buff " + JSON.encode(e.getValue()));
                            WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                    }
                    synchronized (mViewMovieDatas) { // mViewMovieDatasをロック
                        for (Iterator<Map.Entry<Long, SendMessageBean>> it = mViewMovieDatas.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, SendMessageBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "viewChatMovie send buff " + JSON.encode(e.getValue()));
                            WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                    }
                    // Only delete mode 0 replays pending deletions. After sending, the list is
                    // replaced with a new empty one.
                    if(mDeleteMode == 0) {
                        synchronized (mUserDeleteChatIDs) {
                            if (mUserDeleteChatIDs.size() > 0) {
                                DeleteMessageSendBean msgSuc = new DeleteMessageSendBean();
                                msgSuc.setProcess("deleteMessageSend");
                                msgSuc.setUserId(mUserId);
                                msgSuc.setUserQ(mQ);
                                msgSuc.setDataList(mUserDeleteChatIDs);
                                Logger.d(Tag, "DeleteMessageSend:" + String.valueOf(mUserDeleteChatIDs));
                                WebSocketManager.send(JSON.encode(msgSuc));
                                mUserDeleteChatIDs = new ArrayList<Integer>();
                            }
                        }
                    }

                    if ((mDeleteMode == 0)||mDeleteMode == 1) {
                        // 削除メッセージの確認を依頼する
                        DeleteMessageSendBean deleteMsg = new DeleteMessageSendBean();
                        deleteMsg.setProcess("checkDeleteMessage");
                        deleteMsg.setUserId(mUserId);
                        deleteMsg.setUserQ(mQ);
                        WebSocketManager.send(JSON.encode(deleteMsg));
                    }
                }

                // The first reConnect finds no repeating timer. If reconnectFlg is true after its
                // run, it clears mIsExistReconnectTimer and cancels. If not, it sets the flag and
                // fires every 30 s until a run ends with the socket open. A reConnect call made in
                // the meantime captured true, so its timer runs once and stops.
                if (timerAlreadyRepeating) {
                    tim.cancel();
                    mTimers.remove(tim);
                } else {
                    if (reconnectFlg) {
                        mIsExistReconnectTimer = false;
                        tim.cancel();
                        mTimers.remove(tim);
                    } else {
                        mIsExistReconnectTimer = true;
                    }
                }
            }
        }, 0, RECONNECT_TIME);
    }

    // keepAlive用送信処理
    private void keepAlive() {
        // タイマーの作成
        final Timer tim = new Timer();
        // Heartbeat timer, also kept in mTimers for onDestroy. While App_Operate is 1, it sends a
        // new HeartbeatBean at once and then every HEARTBEAT_TIME ms. If send throws, reConnect
        // starts and ret stays true, so the block below is skipped. A false result starts
        // reConnect, except under push type 2 with GCMReg set, where it cancels this heartbeat for
        // good.
        mTimers.add(tim);
        tim.schedule(new TimerTask() {
            public void run() {
                if(mAppOperate == 1){
                    boolean ret = true;

                    HeartbeatBean bean = new HeartbeatBean();
                    try {
                        ret = WebSocketManager.send(JSON.encode(bean));
                    } catch(Exception e) {
                        Logger.d(Tag, "keepAlive err reconnect");
                        reConnect();
                    }

                    // 正常に送信されなかった場合
                    if (!ret) {
                        Logger.d(Tag, "keepAlive ret err reconnect");
                        if((mSharedPreferences.getInt("PushType", 0) == 2)&&(mSharedPreferences.getBoolean("GCMReg", false))) {
                            //GCMプッシュの場合はタイマーを止める
                            tim.cancel();
                        }else{
                        // 再接続処理
                            reConnect();
                        }
                    }
                }
            }
        }, 0, HEARTBEAT_TIME);
    }

    /**
     * Writes the five values the server pushed. Each commit runs synchronously on the calling
     * thread, so the values are stored before the next frame is handled.
     */
    private void settings(SettingsBean setBean) {
        mSharedPreferences.edit().putInt("settings_icon", setBean.getIcon()).commit();
        mSharedPreferences.edit().putInt("settings_manner", setBean.getManner()).commit();
        mSharedPreferences.edit().putInt("settings_vibration", setBean.getVibration()).commit();
        mSharedPreferences.edit().putInt("settings_notifer", setBean.getNotifer()).commit();
        mSharedPreferences.edit().putInt("settings_alert_point", setBean.getAlertPoint()).commit();
    }

    // Remote Interface
    private IChatReceiverService.Stub mChatReceiverServiceIf = new IChatReceiverService.Stub() {
        // Stores and sends a text message. deviceChatId -1 means a new message: a row is inserted
        // and its id keys the frame. Any other value resends an existing row under that id without
        // touching the table. A disk I/O error on insert shows a toast and leaves RowID at -1, and
        // the frame is still built with DeviceChatID "-1".
        public void send(String sendUserID, String msg, boolean force, int deviceChatId, int serverChatId, int ope, int mode) throws RemoteException {
            // 送信データ作成・DBに保存
            Logger.d(Tag, "IChatReceiverService.send__DeviceChatID"+deviceChatId);
            long RowID = deviceChatId;
            ContentValues values = new ContentValues();
            values.put("UserID", mUserId);
            values.put("TargetUserID", sendUserID);
            values.put("Msg", msg);

            values.put("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
            if(deviceChatId == -1) {
                RowID = -1;
                try {
                    RowID = mDB.insert("chatlog", null, values);
                }catch(SQLiteDiskIOException ie){
                    Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_LONG).show();
                }

                Logger.d(Tag, "inserted RowID=" + RowID);
            }

            SendMessageBean msgBean = new SendMessageBean();
            msgBean.setProcess("sendMessage");
            msgBean.setUserId(mUserId);
            msgBean.setUserQ(mQ);
            msgBean.setToId(sendUserID);
            msgBean.setMessage(msg);
            msgBean.setAlbumID("0");
            msgBean.setMovieID("0");
            msgBean.setDeviceChatID(String.valueOf(RowID));
            msgBean.setServerChatID(String.valueOf(serverChatId));
            msgBean.setTargetSex(ope);
            msgBean.setMode(mode);
            if (force) {
                msgBean.setForced(1);
            } else {
                msgBean.setForced(0);
            }

            // 送信されないメッセージは保持する
            synchronized (mSendMsgs) { // mSendMsgsをロック
                // The frame is stored under RowID, and when the socket is open every buffered
                // frame is sent and removed. ret holds only the result of the last send. A false
                // result or a closed socket starts reConnect, which replays whatever is still
                // buffered.
                mSendMsgs.put(RowID, msgBean);
                Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
                if (WebSocketManager.isOpend()) {
                    boolean ret = true;
                    for (Iterator<Map.Entry<Long, SendMessageBean>> it = mSendMsgs.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Long, SendMessageBean> e = it.next();
                        // JSONに変換
                        Logger.d(Tag, "WebSocketManager.send buff = " + JSON.encode(e.getValue()));
                        ret = WebSocketManager.send(JSON.encode(e.getValue()));
                        it.remove();
                    }
                    // 接続が切れていた場合には再接続
                    if (!ret) {
                        reConnect();
                    }
                } else {
                    // 接続が切れているのでとりあえず再接続
                    reConnect();
                }
            }
            // Clients get update with the caller's deviceChatId and 0, so for a new message they
            // receive -1 and not the inserted row id.
            for(int i = 0; i < mCallBackListCnt; i++) {
                try {
                    Logger.d(Tag, "callbackList.update("+deviceChatId+")");
                    callbackList.getBroadcastItem(i).update(deviceChatId, 0);
                } catch(RemoteException e){}
            }
        }

        // Sends an image message. It gets a thumbnail, creates or reuses the row, optionally
        // uploads the image to obtain an AlbumID, stores that id, and queues a sendMessage frame.
        // On every return path it closes mDB if onDestroy arrived during the call, then sets
        // mShouldSQLiteDBClose back to true.
        public void sendImage(String sendUserID, Uri imgUri, String thumbnailFilePath, boolean force, int deviceChatId, int serverChatId, int albumID, boolean isUploadMode, int mode) throws RemoteException{
            Logger.d(Tag, "IChatReceiverService.sendImage__DeviceChatID"+deviceChatId);
            // Marks a send as in progress, so that onDestroy leaves mDB open for this method to
            // close.
            mShouldSQLiteDBClose = false;
            long RowID = -1;
            //まずサムネイルを取得する
            String thumbnailFileName ="";

            // With Uri.EMPTY, the caller (for example the operator thumbnail branch) passes the
            // thumbnail file name directly. Otherwise a thumbnail is made from the device image
            // within the ThumbnailImageMax sizes from preferences, and an empty name ends the call
            // with sendImageError(false, true).
            if(Uri.EMPTY.equals(imgUri)) {
                //Uri.EMPTYの場合はサムネイルファイル名を直接受け取る
                thumbnailFileName = thumbnailFilePath;
            }
            else	{
                thumbnailFileName = mImageCommon.saveThumbnailFromDevice(imgUri, mSharedPreferences.getInt("ThumbnailImageMaxWidth",0), mSharedPreferences.getInt("ThumbnailImageMaxHeight",0));

                if("".equals(thumbnailFileName)){
                    for(int i = 0; i < mCallBackListCnt; i++) {
                        try {
                            Logger.d(Tag, "callbackList.sendImageError("+deviceChatId+")");
                            callbackList.getBroadcastItem(i).sendImageError(false, true);
                        } catch(RemoteException e){}
                    }
                    // An early exit still honours an onDestroy that arrived meanwhile: the
                    // database is closed here and the flag restored.
                    if(mIsDestroyActivity) mDB.close();
                    mShouldSQLiteDBClose = true;
                    return;
                }
            }

            ContentValues values = new ContentValues();

            values.put("UserID", mUserId);
            values.put("TargetUserID", sendUserID);
            // LocalFilePath keeps the Uri as text, so that upload mode can read it back when later
            // called with Uri.EMPTY or without a thumbnail.
            values.put("LocalFilePath", imgUri.toString());
            values.put("ThumbnailFileName", thumbnailFileName);
            values.put("IsShowThumbnail", 1);
            values.put("IsNotBlurredThumbnail", 1); //非ぼかし表示をON
            values.put("Msg", "");
            values.put("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));


            // Only deviceChatId -1 inserts a new row; any other value reuses that row. A failed
            // insert leaves RowID at -1.
            if(deviceChatId == -1) {
                try {
                    RowID = mDB.insert("chatlog", null, values);
                } catch(SQLiteDiskIOException ie){

                }
                Logger.d(Tag, "inserted RowID=" + RowID);
            }
            else{
                RowID = deviceChatId;
            }

                // Clients hear about the item before any upload starts, using the caller's
                // deviceChatId.
                for(int i = 0; i < mCallBackListCnt; i++) {
                    try {
                        Logger.d(Tag, "callbackList.update("+deviceChatId+")");
                        callbackList.getBroadcastItem(i).update(deviceChatId, 0);
                    } catch(RemoteException e) {
                    }
                }

            // In upload mode without a usable Uri or thumbnail, the row's stored LocalFilePath and
            // ThumbnailFileName are used, and the last matching row wins. The image is posted to
            // the album upload endpoint on the domain resource with the user id, mQ and
            // UploadImageWidth. The album id returned replaces the argument.
            if(isUploadMode){
                if(Uri.EMPTY.equals(imgUri) || "".equals(thumbnailFileName)){
                    Cursor c = mDB.query("chatlog",
                            new String[]{"LocalFilePath", "ThumbnailFileName"}, "DeviceChatID=?",
                            new String[]{String.valueOf(deviceChatId)}, null, null, "Date ASC");
                    boolean hasRow = c.moveToFirst();
                    while (hasRow) {
                        imgUri = Uri.parse(c.getString(0));
                        thumbnailFileName = c.getString(1);
                        hasRow = c.moveToNext();
                    }
                    c.close();
                }
                String serverUrl = "https://" +  getResources().getString(R.string.domain) + "/api_receive_album.php?id=" + mUserId + "&Q=" + mQ + "&width=" + mSharedPreferences.getInt("UploadImageWidth",0);
                albumID = mImageCommon.uploadAlbumImageFile(imgUri, serverUrl, mSharedPreferences.getInt("UploadImageWidth",0), mUserId);
                // An album id of 0 or less means the upload failed. The row and its thumbnail file
                // are removed, and each client gets deleteView for the row and
                // sendImageError(false, false).
                if (albumID <= 0) {
                    mDB.delete("chatlog", "DeviceChatID=?", new String[]{String.valueOf(RowID)});
                    ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(thumbnailFileName));

                    for (int i = 0; i < mCallBackListCnt; i++) {
                        try {
                            //追加したアイテムを削除してエラーを通知する
                            Logger.d(Tag, "callbackList.update(" + RowID + ")");
                            callbackList.getBroadcastItem(i).deleteView((int) RowID);
                            callbackList.getBroadcastItem(i).sendImageError(false, false);
                        } catch(RemoteException ie) {

                        }
                    }
                    if(mIsDestroyActivity) mDB.close();
                    mShouldSQLiteDBClose = true;
                    return;
                }
            }

            // A positive album id, whether from the upload or from the caller, is written to the
            // row before any frame is built.
            if(albumID > 0){
                Logger.d(Tag, " insert --get albumID:"+ albumID);
                ContentValues val = new ContentValues();
                val.put("AlbumID", albumID);
                mDB.update("chatlog", val, "DeviceChatId=?", new String[]{String.valueOf(RowID)});
            }
            // チャット画面がフォアグラウンドの場合のみメッセージを送信する
            ChatUserIdManager chatUserIdManager = new ChatUserIdManager(getApplicationContext());
            // The sendMessage frame is built and queued only while ChatUserIdManager reports the
            // status "foreground". Otherwise the row keeps its AlbumID, but this call sends and
            // buffers nothing.
            if("foreground".equals(chatUserIdManager.getStatus())) {
                SendMessageBean msgBean = new SendMessageBean();
                msgBean.setProcess("sendMessage");
                msgBean.setUserId(mUserId);
                msgBean.setUserQ(mQ);
                msgBean.setToId(sendUserID);
                msgBean.setMessage("");
                msgBean.setAlbumID(String.valueOf(albumID));
                msgBean.setMovieID("0");
                msgBean.setDeviceChatID(String.valueOf(RowID));
                msgBean.setServerChatID(String.valueOf(serverChatId));
                msgBean.setMode(mode);
                if (force) {
                    msgBean.setForced(1);
                } else {
                    msgBean.setForced(0);
                }
                // 送信されないメッセージは保持する
                synchronized (mSendMsgs) { // mSendMsgsをロック
                    mSendMsgs.put(RowID, msgBean);
                    Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
                    if (WebSocketManager.isOpend()) {
                        boolean ret = true;
                        for (Iterator<Map.Entry<Long, SendMessageBean>> it = mSendMsgs.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, SendMessageBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "WebSocketManager.send buff = " + JSON.encode(e.getValue()));
                            ret = WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                        // 接続が切れていた場合には再接続
                        if (!ret) {
                            reConnect();
                        }
                    } else {
                        // 接続が切れているのでとりあえず再接続
                        reConnect();
                    }
                }
            }

            if(mIsDestroyActivity) mDB.close();

            mShouldSQLiteDBClose = true;
        }

        // Asks the server for an image view on behalf of the client in the foreground. The request
        // is not buffered: when the socket is closed or send returns false, each client gets
        // viewChatImageError(false) and reConnect starts. The answer arrives as
        // viewChatImageResult.
        public void getImage(String sendUserId, boolean force, int deviceChatId, int serverChatId) throws RemoteException{
            Logger.d(Tag, "IChatReceiverService.getImage chatID:"+serverChatId);

            SendMessageBean viewImageTmp = new SendMessageBean();
            viewImageTmp.setProcess("viewChatImage");
            viewImageTmp.setUserId(mUserId);
            viewImageTmp.setUserQ(mQ);
            viewImageTmp.setToId(sendUserId);
            viewImageTmp.setServerChatID(String.valueOf(serverChatId));
            viewImageTmp.setDeviceChatID(String.valueOf(deviceChatId));
            viewImageTmp.setIsServiceExecute(0); //フォアグランドからの呼び出しなので0
            if (force) {
                viewImageTmp.setForced(1);
            } else {
                viewImageTmp.setForced(0);
            }
            // この場合は送信できなかったメッセージを保持しない
            Boolean isSend = true;
            Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
            if (WebSocketManager.isOpend()) {
                // JSONに変換
                // 送信
                isSend = WebSocketManager.send(JSON.encode(viewImageTmp));
            } else {
                isSend = false;
            }
            if(!isSend) {
                for(int i = 0; i < mCallBackListCnt; i++) {
                    try {
                        Logger.d(Tag, "callbackList.viewChatImageError("+deviceChatId+")");
                        callbackList.getBroadcastItem(i).viewChatImageError(false);
                    } catch(RemoteException e){}
                }
                reConnect();
            }
        }

        // Movie counterpart of sendImage, with three differences. It first raises
        // chatActivity.mIsStartSendingMovie for 3.5 s and notifies startSendingMovie. It marks the
        // row IsUploadingMovie while uploading. It queues the frame whatever the status of the
        // chat screen.
        @Override
        public void sendMovie(String sendUserID, Uri imgUri, String thumbnailFilePath, boolean force, int deviceChatId, int serverChatId, int movieID, boolean isUploadMode, int mode) throws RemoteException
        {
            Logger.d(Tag, "IChatReceiverService.sendMovie__DeviceChatID" + deviceChatId);

            mShouldSQLiteDBClose = false;

            // 動画送信開始フラグを立てる
            chatActivity.mIsStartSendingMovie = true;

            // The reset is posted to the main-thread handler, so the flag returns to false 3500 ms
            // after the latest start even while an upload is still running.
            mStartSendingHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    chatActivity.mIsStartSendingMovie = false;
                }
            }, 3500); // 3.5秒後にフラグを戻す

            // 動画送信開始をコールバックに通知する
            for(int i = 0; i < mCallBackListCnt; i++)
            {
                try
                {
                    callbackList.getBroadcastItem(i).startSendingMovie();
                }
                catch(RemoteException e)
                {

                }
            }

            // サムネイルを保存してもらう
            String thumbnailFileName = "";
            // A device movie whose thumbnail cannot be saved ends the call with
            // sendMovieError(false, true, false). With Uri.EMPTY, the passed thumbnail name is
            // used as is.
            if (!Uri.EMPTY.equals(imgUri))
            {
                thumbnailFileName = mMovieCommon.saveMovieThumbnailFromDevice(imgUri);
                if ("".equals(thumbnailFileName))
                {
                    // サムネイル保存エラー
                    for(int i = 0; i < mCallBackListCnt; i++)
                    {
                        try
                        {
                            Logger.d(Tag, "callbackList.sendMovieError(" + deviceChatId + ")");
                            callbackList.getBroadcastItem(i).sendMovieError(false, true, false);
                        }
                        catch(RemoteException e)
                        {
                        }
                    }
                    if(mIsDestroyActivity) mDB.close();
                    mShouldSQLiteDBClose = true;
                    return;
                }
            }
            else
            {
                thumbnailFileName = thumbnailFilePath;
            }

            // DBに登録する
            // 動画のファイルタイプは1
            long RowID = deviceChatId;
            ContentValues values = new ContentValues();

            values.put("UserID", mUserId);
            values.put("TargetUserID", sendUserID);
            values.put("LocalFilePath", imgUri.toString());
            values.put("ThumbnailFileName", thumbnailFileName);
            values.put("IsShowThumbnail", 1);
            values.put("IsNotBlurredThumbnail", 1); //非ぼかし表示をON
            values.put("FileType", 1);
            values.put("Msg", "");
            values.put("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

            // As in sendImage, only deviceChatId -1 inserts a row, and a disk I/O error leaves
            // RowID at -1.
            if (deviceChatId == -1)
            {
                RowID = -1;
                try
                {
                    RowID = mDB.insert("chatlog", null, values);
                }
                catch (SQLiteDiskIOException ie)
                {

                }
                Logger.d(Tag, "inserted RowID=" + RowID);
            }

            for(int i = 0; i < mCallBackListCnt; i++)
            {
                try
                {
                    // UIに反映
                    Logger.d(Tag, "callbackList.update(" + deviceChatId + ")");
                    callbackList.getBroadcastItem(i).update(deviceChatId, 0);
                }
                catch(RemoteException e) {}
            }

            if(isUploadMode){
                // サムネイルが無い場合はDBの値を参照する
                if(Uri.EMPTY.equals(imgUri) || "".equals(thumbnailFileName))
                {
                    Cursor c = mDB.query("chatlog",
                            new String[]{"LocalFilePath", "ThumbnailFileName"}, "DeviceChatID=?",
                            new String[]{String.valueOf(deviceChatId)}, null, null, "Date ASC");
                    boolean hasRow = c.moveToFirst();
                    while (hasRow)
                    {
                        imgUri = Uri.parse(c.getString(0));
                        thumbnailFileName = c.getString(1);
                        hasRow = c.moveToNext();
                    }
                    c.close();
                }

                // IsUploadingMovie 1 keeps the row out of the unsent ids that checkUnSendResult
                // reports until the upload returns. Success sets it back to 0; failure deletes the
                // row.
                ContentValues val_uploading = new ContentValues();
                val_uploading.put("IsUploadingMovie", 1); // 1:アップロード中
                mDB.update("chatlog", val_uploading, "DeviceChatId=?", new String[]{String.valueOf(RowID)});

                // 動画のアップロードAPI呼び出し
                String serverUrl = "https://" + getResources().getString(R.string.domain) + "/api_receive_movie.php?id=" + mUserId + "&Q=" + mQ;

                // The upload returns the movie id, and a value of 0 or less is a failure. A result
                // of -2 is passed to clients through the third sendMovieError flag.
                movieID = mMovieCommon.uploadChatMovieFile(imgUri, serverUrl, mUserId); // アップロードして動画IDを取得する

                if (movieID <= 0)
                {
                    // On failure the row and its thumbnail are removed, and each client gets
                    // deleteView before the error callback.
                    mDB.delete("chatlog", "DeviceChatID=?", new String[]{String.valueOf(RowID)});
                    ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(thumbnailFileName));

                    for(int i = 0; i < mCallBackListCnt; i++)
                    {
                        try
                        {
                                // 画面上での表示を削除
                                Logger.d(Tag, "callbackList.update(" + RowID + ")");
                                callbackList.getBroadcastItem(i).deleteView((int) RowID);

                                if(movieID == -2)
                                {
                                    callbackList.getBroadcastItem(i).sendMovieError(false, false, true);
                                }
                                else
                                {
                                    callbackList.getBroadcastItem(i).sendMovieError(false, false, false);
                                }

                        }
                        catch(RemoteException ie)
                        {

                        }
                    }
                    if(mIsDestroyActivity) mDB.close();
                    mShouldSQLiteDBClose = true;
                    return;
                }

                // アップロードに成功した場合にはフラグをオフにする
                ContentValues val_finished = new ContentValues();
                val_finished.put("IsUploadingMovie", 0);
                mDB.update("chatlog", val_finished, "DeviceChatId=?", new String[]{String.valueOf(RowID)});
            }

            // 動画IDを保存する
            if(movieID > 0){
                // The movie id, whether from the upload or from the caller, is written to the row
                // before the frame is queued.
                Logger.d(Tag, " insert --get movieID:"+ movieID);
                ContentValues val = new ContentValues();
                val.put("MovieID", movieID);
                mDB.update("chatlog", val, "DeviceChatId=?", new String[]{String.valueOf(RowID)});
            }

                // The frame carries AlbumID "0" and the movie id. It goes through the same
                // buffer-then-flush step as send, including reConnect when the socket is closed or
                // the last send fails.
                SendMessageBean msgBean = new SendMessageBean();
                msgBean.setProcess("sendMessage");
                msgBean.setUserId(mUserId);
                msgBean.setUserQ(mQ);
                msgBean.setToId(sendUserID);
                msgBean.setMessage("");
                msgBean.setAlbumID("0");
                msgBean.setMovieID(String.valueOf(movieID));
                msgBean.setDeviceChatID(String.valueOf(RowID));
                msgBean.setServerChatID(String.valueOf(serverChatId));
                msgBean.setMode(mode);
                if (force) {
                    msgBean.setForced(1);
                } else {
                    msgBean.setForced(0);
                }
                // 送信されないメッセージは保持する
                synchronized (mSendMsgs) { // mSendMsgsをロック
                    mSendMsgs.put(RowID, msgBean);
                    Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
                    if (WebSocketManager.isOpend()) {
                        boolean ret = true;
                        for (Iterator<Map.Entry<Long, SendMessageBean>> it = mSendMsgs.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, SendMessageBean> e = it.next();
                            // JSONに変換
                            Logger.d(Tag, "WebSocketManager.send buff = " + JSON.encode(e.getValue()));
                            ret = WebSocketManager.send(JSON.encode(e.getValue()));
                            it.remove();
                        }
                        // 接続が切れていた場合には再接続
                        if (!ret) {
                            reConnect();
                        }
                    } else {
                        // 接続が切れているのでとりあえず再接続
                        reConnect();
                    }
                }

            if(mIsDestroyActivity) mDB.close();

            mShouldSQLiteDBClose = true;
        }

        // Movie counterpart of getImage. It sends viewChatMovie without buffering, and on failure
        // it reports viewChatMovieError(false) and starts reConnect; the answer arrives as
        // viewChatMovieResult.
        public void getMovie(String sendUserId, boolean force, int deviceChatId, int serverChatId) throws RemoteException{
            Logger.d(Tag, "IChatReceiverService.getMovie chatID:"+serverChatId);

            SendMessageBean viewMovieTmp = new SendMessageBean();
            viewMovieTmp.setProcess("viewChatMovie");
            viewMovieTmp.setUserId(mUserId);
            viewMovieTmp.setUserQ(mQ);
            viewMovieTmp.setToId(sendUserId);
            viewMovieTmp.setServerChatID(String.valueOf(serverChatId));
            viewMovieTmp.setDeviceChatID(String.valueOf(deviceChatId));
            viewMovieTmp.setIsServiceExecute(0); //フォアグランドからの呼び出しなので0
            if (force) {
                viewMovieTmp.setForced(1);
            } else {
                viewMovieTmp.setForced(0);
            }
            // この場合は送信できなかったメッセージを保持しない
            Boolean isSend = true;
            Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
            if (WebSocketManager.isOpend()) {
                // JSONに変換
                // 送信
                isSend = WebSocketManager.send(JSON.encode(viewMovieTmp));
            } else {
                isSend = false;
            }
            if(!isSend) {
                for(int i = 0; i < mCallBackListCnt; i++) {
                    try {
                        Logger.d(Tag, "callbackList.viewChatMovieError("+deviceChatId+")");
                        callbackList.getBroadcastItem(i).viewChatMovieError(false);
                    } catch(RemoteException e){}
                }
                reConnect();
            }
        }


        // Only asks the server for the operator's thumbnail. The row and the actual send come
        // later, in the getOperatorThumbnailResult branch. A failed request is not buffered; it is
        // reported through sendError and reConnect starts.
        @Override
        public void sendOperatorImage(String sendUserID, int AlbumID, int MovieID, int mode) throws RemoteException{
            Logger.d(Tag, "IChatReceiverService.sendOperator");

            // オペレータのサムネイル取得をサーバーに依頼する
            GetOperatorThumbnailBean msgBean = new GetOperatorThumbnailBean();
            msgBean.setProcess("getOperatorThumbnail");
            msgBean.setUserId(mUserId);
            msgBean.setUserQ(mQ);
            msgBean.setToId(sendUserID);
            msgBean.setAlbumID(String.valueOf(AlbumID));
            msgBean.setMovieID(String.valueOf(MovieID));
            msgBean.setMode(String.valueOf(mode));

            // この場合は送信できなかったメッセージを保持しない
            Boolean isSend = true;
            Logger.d(Tag, "WebSocketManager.isOpend() == " + WebSocketManager.isOpend());
            if (WebSocketManager.isOpend()) {
                // JSONに変換
                // 送信
                isSend = WebSocketManager.send(JSON.encode(msgBean));
            } else {
                isSend = false;
            }

            if(!isSend) {
                for(int i = 0; i < mCallBackListCnt; i++) {
                    try {
                        Logger.d(Tag, "callbackList.sendError()");
                        callbackList.getBroadcastItem(i).sendError();
                    } catch(RemoteException e){}
                }
                reConnect();
            }
        }


        // Re-authenticates only on an open socket, naming the partner's user id in ToId. Nothing
        // is queued when the socket is closed.
        public void auth(String userId) throws RemoteException {
            if (!WebSocketManager.isOpend()) {
                return;
            }
            Logger.d(Tag, "auth");
            SendMessageBean auth = new SendMessageBean();
            auth.setProcess("auth");
            auth.setUserId(mUserId);
            auth.setUserQ(mQ);
            auth.setToId(userId);
            WebSocketManager.send(JSON.encode(auth));
        }

        // Unlike the other frames, this one uses the caller's ID and Q instead of mUserId and mQ,
        // and sets no GetMode. It is dropped when the socket is closed.
        public void getmsg(String userId, String ID, String Q) throws RemoteException {
            if (!WebSocketManager.isOpend()) {
                return;
            }
            // メッセージ取得要求を送る
            Logger.d(Tag, "getmsg");
            SendMessageBean getmsg = new SendMessageBean();
            getmsg.setProcess("getMessage");
            getmsg.setUserId(ID);
            getmsg.setUserQ(Q);
            getmsg.setToId(userId);
            WebSocketManager.send(JSON.encode(getmsg));
        }

        // Collects rows with Status 0 for the given partner, minus the ids the client listed in
        // m_UnSendID, and sends them as one checkUnsend frame. The server's answer is handled in
        // the checkUnSendResult branch. With the socket closed, each row is reported through
        // unsend and recorded in chatActivity.mFailedGetUnSendID, and reConnect starts.
        public void checkunsend(String userId) {
            Logger.d(Tag, "IChatReceiverService.checkunsend");
            try {
                // SQLite接続
                String where = "Status=? AND TargetUserID=?";
                ArrayList<String> param = new ArrayList<>();
                param.add("0");
                param.add(userId);
                //未送信リストにあるIDは除外する
                String val = "";
                // A listed id is excluded unless an earlier call failed to send it. For example,
                // m_UnSendID [4, 8] with 8 in the failed set gives "NOT IN(?)" with "4" as the
                // third parameter. The failed set is then emptied.
                Iterator<Integer> viter = m_UnSendID.iterator();
                while(viter.hasNext())
                {
                    int id = viter.next();
                    if(chatActivity.mFailedGetUnSendID.contains(id))
                    {
                        continue;
                    }
                    if(val != "")
                    {
                        val = val + ",";
                    }
                    val = val + "?";
                    param.add(String.valueOf(id));
                }
                chatActivity.mFailedGetUnSendID.clear();
                if(val != ""){
                    where = where +" AND DeviceChatID NOT IN(" + val + ")";
                }
                //未送信チェック
                Cursor c = mDB.query("chatlog",
                        new String[]{"TargetUserID", "DeviceChatID", "Msg", "Date", "AlbumID", "MovieID"}, where,
                        param.toArray(new String[0]), null, null, "Date ASC");
                boolean hasRow = c.moveToFirst();
                boolean isSend = false;
                List<CheckUnsendMessageBean> unsentMessages = new ArrayList<>();
                while (hasRow) {
                    isSend = true;
                    CheckUnsendMessageBean bean = new CheckUnsendMessageBean();
                    bean.setTargetUserID(c.getInt(0));
                    bean.setDeviceChatID(c.getInt(1));
                    bean.setMsg(Utility.replaceEmojiToUnicode(c.getString(2)));
                    bean.setSendTime(c.getString(3));
                    bean.setAlbumID(c.getInt(4));
                    bean.setMovieID(c.getInt(5));

                    unsentMessages.add(bean);
                    hasRow = c.moveToNext();
                }
                c.close();
                // With no unsent rows, nothing is sent and no reconnect starts.
                if (!isSend) {
                    return;
                }

                if (WebSocketManager.isOpend()) {
                    CheckUnsendBean bean = new CheckUnsendBean();
                    bean.setProcess("checkUnsend");
                    bean.setUserId(mUserId);
                    bean.setUserQ(mQ);
                    bean.setDataList(unsentMessages);
                    Logger.d(Tag, "unsendcheck");
                    WebSocketManager.send(JSON.encode(bean));
                } else {
                    // Recording these ids as failed makes the next call query them again, even if
                    // they are listed in m_UnSendID.
                    for(CheckUnsendMessageBean mb : unsentMessages)
                    {
                        chatActivity.mFailedGetUnSendID.add(mb.getDeviceChatID());
                        for (int i = 0; i < mCallBackListCnt; i++)
                        {
                            try
                            {
                                callbackList.getBroadcastItem(i).unsend(mb.getDeviceChatID());
                            } catch(RemoteException ie)
                            {

                            }
                        }
                    }
                    reConnect();
                }
            }catch(SQLiteDiskIOException ie)
            {

            }
        }

        // Sends the server ids of rows flagged Del 1 in one deleteMessageSend frame, skipping ids
        // of 0 or less. The rows themselves are removed when deleteMessageSendResult echoes the
        // ids.
        public void deleteSend() throws RemoteException {
            Logger.d(Tag, "IChatReceiverService.deleteSend");
            ArrayList<Integer> deletedServerChatIds = new ArrayList<>();
            try {
                // SQLite接続
                // 削除済みメッセージの取得
                Cursor c = mDB.query("chatlog",
                        new String[]{"ServerChatID"}, "Del=?",
                        new String[]{"1"}, null, null, "Date ASC");
                boolean hasRow = c.moveToFirst();
                while (hasRow) {
                    if (c.getInt(0) > 0) {
                        deletedServerChatIds.add(c.getInt(0));
                    }
                    hasRow = c.moveToNext();
                }
                c.close();

                if (deletedServerChatIds.size() == 0) {
                    return;
                }

                DeleteMessageSendBean bean = new DeleteMessageSendBean();
                bean.setProcess("deleteMessageSend");
                bean.setUserId(mUserId);
                bean.setUserQ(mQ);
                bean.setDataList(deletedServerChatIds);

                synchronized (mUserDeleteChatIDs) { // mUserDeleteChatIDsをロック
                    // The pending list is replaced by a copy of this batch and cleared only once
                    // the frame is sent. With a closed socket, reConnect sends it later under
                    // delete mode 0.
                    mUserDeleteChatIDs = new ArrayList<Integer>(deletedServerChatIds);
                    Logger.d(Tag, "DeleteMessageSend:" + String.valueOf(mUserDeleteChatIDs));
                    if (WebSocketManager.isOpend()) {
                        WebSocketManager.send(JSON.encode(bean));
                        mUserDeleteChatIDs = new ArrayList<Integer>();
                    }
                }
            } catch(SQLiteDiskIOException e) {
                e.printStackTrace();
            }
        }

        // Adds the id only when it is not already in the list, so each id appears at most once.
        public void addUnSendList(int DeviceID) throws RemoteException{
            Logger.d(Tag, "addUnSendList");
            if(m_UnSendID.indexOf(DeviceID)==-1) m_UnSendID.add(DeviceID);
        }

        // Collects matching positions and removes them by position through remove(int). Since
        // addUnSendList never stores duplicates, at most one position is found.
        public void removeUnSendList(int DeviceID) throws RemoteException{
            Logger.d(Tag, "removeUnSendList");
            List<Integer> matchIndexes = new ArrayList<>();
            for(int i = 0; i < m_UnSendID.size(); i++)
            {
                if(m_UnSendID.get(i) == DeviceID)
                {
                    matchIndexes.add(i);
                }
            }
            for(Integer i:matchIndexes)
            {
                m_UnSendID.remove(i.intValue());
            }
        }

        public void clearUnSendList() throws RemoteException{
            Logger.d(Tag, "clearUnSendList");
            m_UnSendID.clear();
        }

        // Keeps a single client. Every registered callback is unregistered and the open broadcast
        // finished; then cb is registered and a new broadcast begun and left open for the
        // handlers. beginBroadcast throws while a broadcast is active, so finishBroadcast has to
        // come first.
        public void registerCallback(IChatReceiverServiceCallback cb) throws RemoteException {
            Logger.d(Tag, "registerCallback");
            Logger.d(Tag, "mCallBackListCnt"+mCallBackListCnt);
            if(mCallBackListCnt > 0) {
                for(int j = 0; j < mCallBackListCnt; j++) {
                    callbackList.unregister(callbackList.getBroadcastItem(j));
                }
                callbackList.finishBroadcast();
            }
            Logger.d(Tag, "mCallBackListCnt"+mCallBackListCnt);
            callbackList.register(cb);
            mCallBackListCnt = callbackList.beginBroadcast();
            Logger.d(Tag, "mCallBackListCnt"+mCallBackListCnt);
        }

        // Removes every registered callback, not only cb, and closes the open broadcast. With the
        // count at 0, no notification loop runs until the next registerCallback.
        public void unregisterCallback(IChatReceiverServiceCallback cb) throws RemoteException {
            Logger.d(Tag, "unregisterCallback");
            Logger.d(Tag, "mCallBackListCnt"+mCallBackListCnt);
            if(mCallBackListCnt > 0) {
                for(int j = 0; j < mCallBackListCnt; j++) {
                    callbackList.unregister(callbackList.getBroadcastItem(j));
                }
                callbackList.finishBroadcast();
            }
            mCallBackListCnt = 0;
        }
    };

    /**
     * Reads Q.txt under the storage_path resource: the first comma field becomes mUserId and the
     * second mQ. "123,xyz" sets "123" and "xyz" and returns true. Content without a comma makes
     * the second index throw and returns false. An error code, empty content or a first field of
     * "null" also returns false, and both fields stay unchanged.
     */
    private boolean getUserInfo(){
        // ユーザ情報を保持しているファイルより情報を取得
        String Qfile = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
        if(Qfile.equals(Utility.CODE_ERROR) || Qfile.equals("")) {
            // ファイルがない場合
            return false;
        }
        // データ形式 = userID,Q
        String userid_tmp = Qfile.split(",")[0];
        String q_tmp = "";
        try {
            q_tmp = Qfile.split(",")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            userid_tmp = "";
        }
        if(userid_tmp != null && !"".equals(userid_tmp) && !"null".equals(userid_tmp)){
            // ID確保成功
            mQ = q_tmp;
            mUserId = userid_tmp;
            Logger.d(Tag, "userID=" + userid_tmp);
            return true;
        }
        // ID確保失敗
        Logger.d(Tag, "no user data");
        return false;
    }
}
