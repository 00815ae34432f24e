/*
 * Hosts the Cordova WebView as the main activity and bridges its JavaScript to native features. It
 * registers itself and several helper objects as JavaScript interfaces, and the page calls back
 * into methods that open the chat, voice, video, movie and media-selection activities, start
 * camera or photo-picker uploads, start billing purchases and forward SDK events. Results from
 * those activities return through onActivityResult, which mostly hands a page target and URL
 * parameters to recieverBridge so the web layer can navigate. Notification intents pass through
 * onNewIntent, which onCreate also calls once, and are turned into a start mode, ids and a page
 * target on the same bridge. The user id and Q value are read from a Q.txt property file in
 * userInfoSetup and are shared by the upload, billing and chat-history-restore paths.
 */
package com.jaldetor;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jaldetor.sdk.SDKManager;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import com.jaldetor.util.MovieCommon;
import com.jaldetor.util.Root;
import com.jaldetor.util.SettleWallet;
import com.jaldetor.util.TwilioCommon;
import com.jaldetor.worker.restoreChatHistoryWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;

/**
 * Besides being the Cordova activity, it receives runtime permission results, PermissionRequest
 * callbacks and Play Billing purchase updates, and the page reaches it as the "App" JavaScript
 * object.
 */
public class App extends CordovaActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks, PurchasesUpdatedListener {
    /**
     * Request codes for startActivityForResult. onActivityResult groups them: codes 1 to 4 share
     * the page-navigation handling, 20 to 22 share the camera upload, and 50 to 53 share the album
     * or movie selection result.
     */
    final static int ACTIVITY_REQUEST_CODE_CHAT = 1;
    final static int ACTIVITY_REQUEST_CODE_VOICE = 2;
    final static int ACTIVITY_REQUEST_CODE_VIDEO = 3;
    final static int ACTIVITY_REQUEST_CODE_FULL_SCREEN_MOVIE = 4;
    final static int ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE = 20;
    final static int ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY = 21;
    final static int ACTIVITY_REQUEST_CODE_CAMERA_FOR_ALBUM = 22;
    final static int ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_MAIN = 50;
    final static int ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_MAIN = 51;
    final static int ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_ADDITIONAL = 52;
    final static int ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_ADDITIONAL = 53;
    /**
     * When this code comes back, onActivityResult only reloads the activity.
     */
    public final static int ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST = 40;
    /**
     * Delay before the confirm page is shown when no purchase in an update passes
     * checkResponsePurchase. The progress bar stays up and touches stay blocked for this time.
     */
    public final static int SETTLE_CONFIRM_WAIT_MILLI_SECONDS = 5000;

    /**
     * Holds the "userId" extra of the last intent seen by onNewIntent, or null when that extra was
     * absent. onStart parses it with Integer.parseInt, so a non-numeric value throws there. The
     * initial empty string means nothing is pushed.
     */
    private String notificationUserId = new String();
    TwilioCommon mTwilioCommon;
    private WebView webView;
    private ProgressBar mProgressBar;
    private ImageCommon mImageCommon;
    private MovieCommon mMovieCommon;
    private ServiceConnection serviceConnection;
    /**
     * Set by startCamera and read by launchCamera. It is kept in a field because launchCamera may
     * run later, from PermissionCallback, after the permission dialog.
     */
    private int mCameraUploadMode;
    /**
     * Set by startGallery before the picker opens, and read in the mPickMedia callback to choose
     * between the image and movie upload task and to pick the upload mode.
     */
    private String mMediaUploadMode;
    /**
     * Only the most recent permission request is kept. onRequestPermissionsResult forwards to it
     * and PermissionCallback reads its request_code, so a new request replaces any earlier one.
     */
    private PermissionRequest mPermission;
    private NotificationManager NotificationManager;
    /**
     * mUserId and mUserQ are null until userInfoSetup reads Q.txt or requestPurchace passes them
     * in. Uploads read Q.txt themselves, but billing, the media selector and restoreChatHistory
     * use these fields.
     */
    private String mUserId;
    private String mUserQ;
    /**
     * Built while the activity is constructed on the main thread, so it is bound to the main
     * looper and the runnables posted to it run on the UI thread.
     */
    Handler mHandler = new Handler();
    private ChatUserIdManager ChatUserIdManager;
    private SettleWallet mSettleWallet;
    private SDKManager mSdkManager;
    public recieverBridge recieverBridge;

    public Object WebSocketFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Relaxes the thread StrictMode policy so that disk work done directly on the main thread,
        // such as the chat database update later in this method, raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        // init() creates the Cordova appView, which must exist before the WebView is taken from
        // appView further down.
        super.init();

        // The bridge must exist before onNewIntent is called below, because onNewIntent writes the
        // notification extras into it.
        recieverBridge = new recieverBridge(this.getApplicationContext());
        recieverBridge.setActivity(this);

        Intent intent = getIntent();
        // Android only calls onNewIntent for later intents. Calling it here makes the launching
        // intent's notification extras go through the same handling.
        onNewIntent(intent);
        NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mSettleWallet = new SettleWallet(this,this);
        mSdkManager = new SDKManager(this);
        mImageCommon = new ImageCommon(this.getApplicationContext());
        mMovieCommon = new MovieCommon(this.getApplicationContext());
        ChatUserIdManager = new ChatUserIdManager(this.getApplicationContext());
        mTwilioCommon = new TwilioCommon();

        Root root = new Root();

        // Stops on a rooted device or on the Nox player when the matching resource flag is on: the
        // activity finishes, shows a message and returns before any view setup. Any exception from
        // the flag lookup or the checks is swallowed, and startup then goes on.
        try {
            if (getResources().getBoolean(R.bool.isCheckRootedDevice) && root.isDeviceRooted())
            {
                finish();
                Toast.makeText(
                        this, "Root化された端末ではご使用できません", Toast.LENGTH_LONG).show();
                return;
            } else  if (getResources().getBoolean(R.bool.isCheckNoxAppPlayer) && root.checkNox(this))
            {
                finish();
                Toast.makeText(
                        this, "現在利用できません", Toast.LENGTH_LONG).show();
                return;
            }
        }catch (Exception e){

        }

        /* PhoneGap のWebView 取得 */
        webView = (WebView) appView.getEngine().getView();


        /* 作成するView の準備 */
        /* 一番親のView 取得 */
        ViewGroup parent = (ViewGroup) webView.getRootView();


        // Built hidden and centred in a layout added over the root view. onPurchasesUpdated shows
        // it while a purchase is being confirmed, and showSettleConfirmPage hides it again.
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
        mProgressBar.setScrollBarStyle(ProgressBar.SCROLLBARS_OUTSIDE_OVERLAY);
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);

        LinearLayout progressBarLayout = new LinearLayout(this);
        progressBarLayout.setGravity(Gravity.CENTER);
        progressBarLayout.addView(mProgressBar);

        parent.addView(progressBarLayout);

        // Setup only goes on when external storage reports "mounted", the same value as
        // Environment.MEDIA_MOUNTED. Otherwise the activity finishes with a message.
        String state = Environment.getExternalStorageState();

        if (state.equalsIgnoreCase("mounted")) {


            // A launch URI with a path is stored on the bridge without its leading character. For
            // example, the path "/chat/12" with query "a=1" gives openPath "chat/12" and openQuery
            // "a=1". An empty path only sets isSelectedOpen to false.
            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                if (!"".equals(data.getPath())) {

                    recieverBridge.setStringValue("isSelectedOpen", "true");
                    recieverBridge.setStringValue("openPath", data.getPath().substring(1, data.getPath().length()));
                    recieverBridge.setStringValue("openQuery", data.getQuery());
                } else {

                    recieverBridge.setStringValue("isSelectedOpen", "false");
                }
            }

            // Makes the hardware volume keys change the media stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // The page reaches these objects by the names given here. Renaming one breaks every
            // JavaScript call that uses it.
            webView.addJavascriptInterface(recieverBridge, "recieverBridge");

            StatusIconManager StatusIconManager = new StatusIconManager(this.getApplicationContext());
            webView.addJavascriptInterface(StatusIconManager, "StatusIconManager");

            SubStartReceiver SubStartReceiver = new SubStartReceiver(this.getApplicationContext());
            webView.addJavascriptInterface(SubStartReceiver, "SubStartReceiver");
            webView.addJavascriptInterface(ChatUserIdManager, "ChatUserIdManager");
            webView.addJavascriptInterface(this, "App");

            mSdkManager.launchApp(webView);

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Loads the user id and Q without asking for permissions. It must run before the
            // mUserId test below, which decides whether the web app or the native start screen is
            // shown.
            userInfoSetup(false);

            // Notification channels only exist from Android O on, so older versions skip creating
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelManager.create(this.getApplicationContext());
            }

            // Loads the web app when automatic transition to the registration form is enabled, a
            // user id was read from Q.txt, or RegistMode was saved as 1 by RegistStart. Otherwise
            // the native start screen is shown. After RegistStart, the reload takes the first
            // branch.
            if (getResources().getBoolean(R.bool.auto_transition_regist_form) || mUserId != null || (preferences.getInt("RegistMode", 0) == 1)) {
                super.loadUrl("file:///android_asset/www/index.html");
            } else {
                setContentView(R.layout.start_screen);
            }


            // Resets every chatlog row still marked IsUploadingMovie=1 to 0 at startup. A failure
            // to open or update the database is only printed.
            try {
                chatOpenHelper DbHelper = new chatOpenHelper(this.getApplicationContext(), "chat.db", 1);
                SQLiteDatabase db = DbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("IsUploadingMovie", 0);

                String where = "IsUploadingMovie=1";

                db.update("chatlog", values, where, null);

                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            finish();
            Toast.makeText(
                    this, "SDカードが入っていることを確認してください", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the activity with its own launch intent and no animation. overridePendingTransition
     * is called both before and after finish so that neither the exit nor the enter animation
     * plays. Because the same intent is reused, its extras and data go through onCreate again.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * commit writes synchronously, so RegistMode is already stored when onCreate runs again inside
     * reload and reads it.
     */
    public void RegistStart(View view) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        /* 登録フラグ */
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("RegistMode", 1);
        editor.commit();

        reload();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes the notification user id to the bridge again on each start. A null or empty value
        // is skipped.
        if (notificationUserId != null)
            if (!notificationUserId.equals(""))
                recieverBridge.setID(Integer.parseInt(notificationUserId));

        mSdkManager.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen, whether by pause or by the user-leave hint below, resets the chat
        // user id and status held by ChatUserIdManager.
        ChatUserIdManager.setDefaultUserId();
        ChatUserIdManager.resetStatus();
        mSdkManager.onPause("App");
    }

    @Override
    public void onStop() {
        super.onStop();
        mSdkManager.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSdkManager.onResume("App");
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        ChatUserIdManager.setDefaultUserId();
        ChatUserIdManager.resetStatus();

    }


    /**
     * Starts ChatReceiverService with startService. The ChatServiceConnection created here is only
     * stored in the field.
     */
    public void startReceiver() {
        serviceConnection = new ChatServiceConnection();
        startService(new Intent(this, ChatReceiverService.class));
    }

    @Override
    public void onDestroy() {
        // The SDK manager and the billing connection are closed before the Cordova teardown in
        // super.onDestroy.
        mSdkManager.onDestroy("App");
        mSettleWallet.endConnection();

        super.onDestroy();
    }


    /**
     * Each recognized extra sets start mode "notification". new Integer throws on a non-numeric
     * userId or douhouID. When both MailId and the timeline extras are present, the timeline's
     * urlParam overwrites the mail one. An explicit urlParam extra later overwrites both, but only
     * when a page target exists.
     */
    @Override
    public void onNewIntent(Intent intent) {

        String userID = intent.getStringExtra("userId");
        if (userID != null) {
            recieverBridge.setStartMode("notification");
            recieverBridge.setID(new Integer(userID));
        }

        String douhouID = intent.getStringExtra("douhouID");
        if (douhouID != null) {
            recieverBridge.setStartMode("notification");
            recieverBridge.setDouhouId(new Integer(douhouID));
        }

        String supportMailId = intent.getStringExtra("MailId");
        if (supportMailId != null) {
            recieverBridge.setStartMode("notification");
            recieverBridge.setUrlParam("MailId=" + supportMailId + "&MailNo=" + intent.getStringExtra("MailNo"));
        }

        String isTimeLine = intent.getStringExtra("isTimeLine");
        String targetfreeUserID = intent.getStringExtra("targetFreeUserID");
        if (isTimeLine != null && targetfreeUserID != null){
            recieverBridge.setStartMode("notification");
            recieverBridge.setUrlParam("TargetUserID=" + targetfreeUserID);
        }

        String pageTarget = intent.getStringExtra("pageTarget");
        String urlParam = intent.getStringExtra("urlParam");
        // When userId is present, the page target chosen from the other extras replaces any
        // pageTarget extra. For example, userId "5" with douhouID "7" gives setID(5),
        // setDouhouId(7) and page target "apl_campaign".
        if(userID != null){
            if (douhouID != null) {
                pageTarget = "apl_campaign";
            }else if (supportMailId != null){
                pageTarget = "apl_help_in_answer";
            }else if (isTimeLine != null && targetfreeUserID != null){
                pageTarget = "apl_time_line_read";
            }
        }



        Logger.d(TAG, "userId:" + userID + "/douhouID:" + douhouID + "/supportMailID:" + supportMailId + "/pageTarget:" + pageTarget);
        if (pageTarget != null){
            recieverBridge.setPageTarget(pageTarget);
            if (urlParam != null){
                recieverBridge.setUrlParam(urlParam);
            }
        }
        // Saved for onStart. It is null when the intent has no userId extra, which onStart tests
        // for.
        notificationUserId = intent.getStringExtra("userId");

        Uri data = intent.getData();

        // A URI with view=reload makes the WebView load index.html again.
        if (data != null) {
            String query = data.getQueryParameter("view");
            if (query != null && query.equals("reload")) {
                super.loadUrl("file:///android_asset/www/index.html");
            }
        }

    }

    /**
     * Opens the given URL with ACTION_VIEW. startActivity throws ActivityNotFoundException when no
     * app handles the URI.
     */
    @JavascriptInterface
    public void move(String urlstr) {
        Uri uri = Uri.parse(urlstr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivity(intent);
    }

    /**
     * The extra keys here, such as "targetUserID" and "URLParam", are what chatActivity reads. Its
     * result comes back with code CHAT, and onActivityResult then passes its "pageTarget" and
     * "urlParam" extras to the bridge.
     */
    @JavascriptInterface
    public void changeChatActivity(
            String targetUserId,
            String targetUserName,
            String pageTarget,
            String urlParam,
            int mode,
            int profImaegNumber)
    {

        Intent intent = new Intent(this, chatActivity.class);
        intent.putExtra("targetUserID", targetUserId);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("targetProfImageNumber", profImaegNumber);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("mode", mode);
        Logger.d("DEBUG","start chat Activity");

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHAT);
    }

    /**
     * Uses the same activity and request code as changeChatActivity, but "targetUserID" and
     * "targetUserName" hold string arrays here. chatActivity has to tell the two forms apart.
     */
    @JavascriptInterface
    public void changeBulkChatActivity(
            String[] targetUserIds,
            String[] targetUserName,
            String pageTarget,
            String urlParam,
            String[] targetBoardMsg,
            int mode)
    {

        Intent intent = new Intent(this, chatActivity.class);
        intent.putExtra("targetUserID", targetUserIds);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("targetBoardMsg", targetBoardMsg);
        intent.putExtra("mode", mode);
        Logger.d("DEBUG","start chat Activity");

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHAT);
    }

    /**
     * isRandomCall goes to VoiceActivity as a boolean extra. The result is handled like the chat
     * result.
     */
    @JavascriptInterface
    public void changeVoiceActivity(
            String targetUserId,
            String targetUserName,
            String pageTarget,
            String urlParam,
            boolean isRandomCall,
            int mode){

        Intent intent = new Intent(this, VoiceActivity.class);
        intent.putExtra("targetUserID", targetUserId);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("isRandomCall", isRandomCall);
        intent.putExtra("mode", mode);
        Logger.d("DEBUG","start voice Activity");

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_VOICE);
    }

    @JavascriptInterface
    public void changeVideoActivity(
            String targetUserId,
            String targetUserName,
            String pageTarget,
            String urlParam,
            int mode) {

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("targetUserID", targetUserId);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("pageTarget", pageTarget);
        intent.putExtra("URLParam", urlParam);
        intent.putExtra("mode", mode);
        Logger.d("DEBUG","start video Activity");

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_VIDEO);
    }

    /**
     * Only movieURL is passed to the movie activity. The result is handled like the chat result.
     */
    @JavascriptInterface
    public void changeFullScreenMovieActivity(
            String movieURL,
            String urlParam) {

        Intent intent = new Intent(this, FullScreenMovieActivity.class);
        intent.putExtra("movieURL", movieURL);
        Logger.d("DEBUG","start full screen movie Activity");

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FULL_SCREEN_MOVIE);
    }

    /**
     * The request code encodes both position and file type. For example, "additional" with "movie"
     * gives 53. Any other combination leaves the code at 0, which no case in onActivityResult
     * handles.
     */
    @JavascriptInterface
    public void changeSelectSendImageActivity(
            String fileType,
            String position,
            String urlParam) {

        Intent intent = new Intent(this, SelectSendImage.class);
        intent.putExtra("userID", mUserId);
        intent.putExtra("userQ", mUserQ);
        intent.putExtra("fileType", fileType);
        Logger.d("DEBUG","start select send image Activity");

        int requestCode = 0;

        if ("main".equals(position)){
            if ("album".equals(fileType)){
                requestCode = ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_MAIN;
            }else if ("movie".equals(fileType)){
                requestCode = ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_MAIN;
            }
        }else if ("additional".equals(position)){
            if ("album".equals(fileType)){
                requestCode = ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_ADDITIONAL;
            }else if ("movie".equals(fileType)){
                requestCode = ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_ADDITIONAL;
            }
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * When requestCheckPermission returns true the camera opens at once. Otherwise
     * PermissionCallback calls launchCamera after the camera permission is granted, reading the
     * mode stored here.
     */
    @JavascriptInterface
    public void startCamera(int mode) {

        this.mCameraUploadMode = mode;
        mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_CAMERA);
        if (mPermission.requestCheckPermission()) {
            launchCamera();
        }
    }

    /**
     * ImageCommon builds the capture intent. After the photo is taken, onActivityResult reads the
     * captured file back through getCameraTempFileUri. A mode other than 0, 1 or 2 starts nothing.
     */
    @JavascriptInterface
    public void launchCamera() {

        System.gc();
        Intent intent = mImageCommon.launchCameraFileProvider();

        // 0: profile, 1: age certification, 2: album
        switch (this.mCameraUploadMode) {
            case 0:
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE);
                break;
            case 1:
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY);
                break;
            case 2:
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_FOR_ALBUM);
                break;
        }
    }



    /**
     * Modes 0 to 2 pick images and mode 3 picks videos. The upload mode string is stored for the
     * picker callback. Any other mode leaves mediaType null, and nothing is launched.
     */
    @JavascriptInterface
    public void startGallery(int mode) {
        System.gc();

        ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType = null;
        // 0: profile, 1: age certification, 2: album, 3: movie
        switch (mode){
            case 0:
                mMediaUploadMode = "";
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                break;
            case 1:
                mMediaUploadMode = "age_certify";
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                break;
            case 2:
                mMediaUploadMode = "album";
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                break;
            case 3:
                mMediaUploadMode = "movie";
                mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
                break;
        }
        if (mediaType != null) {
            mPickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(mediaType)
                    .build());
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_CHAT:
            case ACTIVITY_REQUEST_CODE_VOICE:
            case ACTIVITY_REQUEST_CODE_VIDEO:
            case ACTIVITY_REQUEST_CODE_FULL_SCREEN_MOVIE:
                // Page target and URL parameters returned by the child activity go to the bridge,
                // so the web layer can navigate after the user comes back.
                if (resultCode == RESULT_OK) {
                    String pageTarget = data.getStringExtra("pageTarget");
                    if (pageTarget != null){
                        recieverBridge.setPageTarget(pageTarget);
                    }
                    String urlParam = data.getStringExtra("urlParam");
                    if (urlParam != null) {
                        recieverBridge.setUrlParam(urlParam);
                    }
                }
                break;
            case ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE:
            case ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY:
            case ACTIVITY_REQUEST_CODE_CAMERA_FOR_ALBUM:
                Logger.d("App","return from Camera");
                // The camera result has no useful data of its own. The file Uri comes from
                // ImageCommon. The profile request code keeps mode "", and the other two map to
                // "age_certify" or "album" for the upload.
                if (resultCode == RESULT_OK) {
                    try {
                        Uri filePath = mImageCommon.getCameraTempFileUri();
                        if(!Uri.EMPTY.equals(filePath)) {

                            String mode = "";
                            switch (requestCode) {
                                case ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY:
                                    mode = "age_certify";
                                    break;
                                case ACTIVITY_REQUEST_CODE_CAMERA_FOR_ALBUM:
                                    mode = "album";
                                    break;
                            }
                            new uploadImageTask(filePath, mode, this).execute();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_MAIN:
            case ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_MAIN:
            case ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_ADDITIONAL:
            case ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_ADDITIONAL:
                // Only a positive SendID calls the page. For example, SendID 12 from the
                // additional-movie request runs displaySelectImage(12, "Movie", "Additional") on
                // the apl_set_douhou_message page. The capitalized strings differ from the
                // lowercase ones sent into changeSelectSendImageActivity.
                if (resultCode == RESULT_OK) {
                    String pageTarget = data.getStringExtra("pageTarget");
                    if (pageTarget != null){
                        recieverBridge.setPageTarget(pageTarget);
                    }

                    String fileType = "";
                    String position = "";
                    int sendID = 0;

                    Bundle extras = data.getExtras();
                    sendID = extras.getInt("SendID");

                    if (sendID > 0) {
                        switch (requestCode) {
                            case ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_MAIN:
                                fileType = "Album";
                                position = "Main";
                                break;
                            case ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_MAIN:
                                fileType = "Movie";
                                position = "Main";
                                break;
                            case ACTIVITY_REQUEST_CODE_SELECT_SEND_ALBUM_ADDITIONAL:
                                fileType = "Album";
                                position = "Additional";
                                break;
                            case ACTIVITY_REQUEST_CODE_SELECT_SEND_MOVIE_ADDITIONAL:
                                fileType = "Movie";
                                position = "Additional";
                                break;
                        }


                        this.loadUrl("javascript:Pages[\"apl_set_douhou_message\"].displaySelectImage(" + sendID + ", \"" + fileType + "\", \"" + position + "\");");
                    }
                }
                break;

            // Returning from the permission screen reloads the activity, so startup runs again
            // with the new permission state.
            case ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST:
                reload();
        }
    }

    /**
     * An empty item id skips everything but the two debug log lines. Otherwise the purchase screen
     * opens only while the billing client is connected. The user Q and id are stored for
     * onPurchasesUpdated, and a debug log goes to the server whether or not the client is
     * connected.
     */
    @JavascriptInterface
    public void requestPurchace(String itemid, int logid, String urlParam, String userQ, String userId, String pageTarget, int mode, int profImaegNumber){
        boolean isBillingClientConnected;
        SettleWallet settleWallet = mSettleWallet;
        settleWallet.outputDebugLog(settleWallet.mOutputLogFlg, TAG, "-billing requestPurchace start:" + itemid);
        if (!"".equals(itemid)) {
            isBillingClientConnected = mSettleWallet.isBillingClientConnected();
            if (isBillingClientConnected) {
                mSettleWallet.setSettleLogId( itemid, logid);
                mUserQ = userQ;
                mUserId = userId;
                mSettleWallet.callPurchaseScreen( itemid,  this);
            } else {
                settleWallet.outputDebugLog(settleWallet.mOutputLogFlg, TAG, "-billing" + "bind error");
                Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            }

            List<String> logParam = new ArrayList<String>();
            logParam.add("productId: " + itemid);
            logParam.add("logId: " + logid);
            logParam.add("isBillingClientConnected: " + isBillingClientConnected);

            String className = "App.java";
            String methodName = "requestPurchace";
            Utility.sendAppSettleDebugLogToServer(this, userQ, userId, className, methodName, logParam);
        }
        settleWallet.outputDebugLog(settleWallet.mOutputLogFlg, TAG, "-billing requestPurchace end");
    }

    /**
     * Only an OK response with a non-null purchase list is handled. Any other response code does
     * nothing here. Each purchase is checked with checkResponsePurchase, and each one whose code
     * is 0 is applied. orderId ends up as the order id of the last purchase in the list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
        int responseCode = billingResult.getResponseCode();
        SettleWallet settleWallet = mSettleWallet;
        settleWallet.outputDebugLog(settleWallet.mOutputLogFlg, TAG, "-billing onResult res:" + responseCode);

        SharedPreferences preferences;
        int waitMilliSeconds = 0;
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            webView.loadUrl("javascript:SYSTEM.isPurchasable = false;");
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean isResult = false;
            String orderId = "";
            for (Purchase purchase : purchases) {
                Logger.d("purchase: " + purchase.toString());
                settleWallet.outputDebugLog(settleWallet.mOutputLogFlg, TAG, "--billing update SettleLog");
                orderId = purchase.getOrderId();
                HashMap<String, Integer> map = mSettleWallet.checkResponsePurchase(purchase, mUserQ, mUserId);
                Integer isAuth = map.get("code");
                if (isAuth != null && isAuth == 0) {
                    Integer isFirst = map.get("isFirst");
                    applyPaymentResult(isFirst, purchase);
                    isResult = true;
                }
            }
            // When no purchase passed the check: if the stored SettleOrderID already equals this
            // order, the method returns at once. Otherwise the progress bar is shown, touches are
            // blocked and the confirm page is delayed by 5000 ms with Result=NG.
            if (!isResult) {
                String applyedOrderId =  preferences.getString("SettleOrderID", "");
                if (applyedOrderId.equals(orderId)){
                    return;
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    webView.loadUrl("javascript:SYSTEM.isDisplayProgressBar = true;");
                }
                waitMilliSeconds = SETTLE_CONFIRM_WAIT_MILLI_SECONDS;
            }
            showSettleConfirmPage(isResult, orderId, waitMilliSeconds);
        }
    }

    /**
     * The SDK wrappers below pass their arguments straight to SDKManager.
     */
    @JavascriptInterface
    public void execSettle(int settleId, String productId, boolean isFirst){
        mSdkManager.execSettle(settleId, productId, isFirst);
    }

    @JavascriptInterface
    public void showPage(String pageName){
        mSdkManager.showPage(pageName);
    }

    @JavascriptInterface
    public void completeTmpRegistUser(){
        mSdkManager.completeTmpRegistUser();
    }

    @JavascriptInterface
    public void completeRegistUser(){
        mSdkManager.completeRegistUser();
    }

    @JavascriptInterface
    public void completeQuitUser(){
        mSdkManager.completeQuitUser();
    }

    /**
     * JavaScript-interface methods run on the WebView's bridge thread, so the SDK event is posted
     * to the UI thread.
     */
    @JavascriptInterface
    public void execSdkEventByUserOnJS(final String SdkName){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSdkManager.execEventByUserOnJS(SdkName);
            }
        });
    }

    public boolean isExistLaunchBrowserSDK(){
        return mSdkManager.mIsExistLaunchBrowserSDK;
    }


    /**
     * NotificationManager.cancel only removes a notification posted with this same id and no tag.
     */
    @JavascriptInterface
    public void cancelCampaignNotification(){
        NotificationManager.cancel(-10);
    }

    @JavascriptInterface
    public void cancelSupportReplyNotification(){
        NotificationManager.cancel(-20);
    }

    /**
     * getIdentifier returns 0 for an unknown name, getString(0) then throws, and the catch returns
     * an empty string.
     */
    @JavascriptInterface
    public String getXmlString(String stringName){
        try {
            Resources res = getResources();
            String packageName = getPackageName();
            int resID = res.getIdentifier(stringName, "string", packageName);
            return getString(resID);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The bool resource is read as text and parsed with Boolean.valueOf, so anything other than
     * "true" (in any case) gives false. A failed lookup also gives false.
     */
    @JavascriptInterface
    public boolean getXmlSettingBool(String stringName){
        try {
            Resources res = getResources();
            String packageName = getPackageName();
            int resID = res.getIdentifier(stringName, "bool", packageName);

            return Boolean.valueOf(getString(resID));
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The text is parsed with Integer.valueOf. A parse or lookup failure is caught and returns 0.
     */
    @JavascriptInterface
    public int getXmlSettingIntger(String stringName){
        try {
            Resources res = getResources();
            String packageName = getPackageName();
            int resID = res.getIdentifier(stringName, "integer", packageName);

            return Integer.valueOf(getString(resID));
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @JavascriptInterface
    public void clearAppCache()
    {
        // Posted to the WebView so that clearCache runs on the UI thread and not on the JavaScript
        // bridge thread.
        webView.post( new Runnable() {
            @Override
            public void run() {
                appView.clearCache();
            }
        });
    }

    /**
     * Q.txt is read only while mUserQ is null or holds the error code, so a failed read is retried
     * on the next call. The file holds "id,Q". For example, "123,abc" gives mUserId "123" and
     * mUserQ "abc". After that, a Twilio voice token is requested and billing is connected if it
     * is not already.
     */
    @JavascriptInterface
    public void userInfoSetup(boolean isRequestPermission){

        if (isRequestPermission){
            mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_DEFAULT);
            mPermission.requestCheckPermission();
        }

        if( mUserQ == null || mUserQ.equals(Utility.CODE_ERROR)){
            String qPath = getString(R.string.storage_path) + "Q.txt";
            mUserQ = Utility.getProperty(qPath);

            if( !mUserQ.equals(Utility.CODE_ERROR) ){
                mUserId = mUserQ.split(",")[0];
                mUserQ  = mUserQ.split(",")[1];

                mTwilioCommon.getTwilioVoiceAccessToken(this, mUserQ, mUserId, recieverBridge.getPackageName());

                if( !mSettleWallet.isBillingClientConnected() ){
                    mSettleWallet.startConnection(mUserQ, mUserId);
                }
            }
        }
    }

    /**
     * Returns the raw Q.txt content, which is the error code when the read fails.
     */
    @JavascriptInterface
    public String getTextQ(){
        String qPath = getString(R.string.storage_path) + "Q.txt";

        return Utility.getProperty(qPath);
    }

    /**
     * Writes Q.txt directly. mUserId and mUserQ keep their values, since userInfoSetup only
     * rereads the file while mUserQ is null or the error code.
     */
    @JavascriptInterface
    public boolean setTextQ(String qData){
        String qPath = getString(R.string.storage_path) + "Q.txt";

        return Utility.setProperty(qPath, qData);
    }

    /**
     * Always returns true. On Android 13 and later it also asks for POST_NOTIFICATIONS when that
     * permission is denied, and PermissionCallback ignores the result for this request.
     */
    @JavascriptInterface
    public boolean checkNotificationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS ) == PackageManager.PERMISSION_DENIED){
                mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_NOTIFICATION);
                mPermission.requestCheckPermission();
            }
        }
        return true;
    }

    /**
     * Integer.parseInt throws when mUserId is null or not numeric. With ExistingWorkPolicy.KEEP, a
     * call made while work with this unique name is pending or running adds no new work.
     */
    @JavascriptInterface
    public void restoreChatHistory(){
            int userid = Integer.parseInt(mUserId);
            String userq = mUserQ;

            Data inputData = new Data.Builder()
                    .putInt("UserID", userid)
                    .putString("UserQ", userq)
                    .build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                    .Builder(restoreChatHistoryWorker.class)
                    .setInputData(inputData)
                    .build();
            final String uniqueTag = "RestoreChatHistoryWorkerTag";
            WorkManager.getInstance(this)
                    .beginUniqueWork(uniqueTag, ExistingWorkPolicy.KEEP, workRequest)
                    .enqueue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded to the latest PermissionRequest, which then reports back through
        // PermissionCallback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermission != null) {
            mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void PermissionCallback(int result) {
        // request codes: 1 = startup permissions, 100 = camera, 300 = notifications
        if(result == PermissionRequest.PERMISSION_RESULT_NG) {
            switch (mPermission.request_code) {
                case PermissionRequest.REQUEST_CODE_CAMERA:
                    break;
                case PermissionRequest.REQUEST_CODE_NOTIFICATION:
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            switch (mPermission.request_code) {
                case PermissionRequest.REQUEST_CODE_CAMERA:
                    launchCamera();
                    break;
                case PermissionRequest.REQUEST_CODE_NOTIFICATION:
                    break;
                default:
                    reload();
                    break;
            }
        }
    }

    /**
     * Uploads one image Uri behind a spinner dialog and shows the outcome as a toast. The result
     * code is 0 for success, a positive number when the size limit was exceeded (that number is
     * put into the message), and any other value for an error.
     */
    private class uploadImageTask extends AsyncTask<Void, Integer, Integer>
    {
        private Uri mSendFileUri = Uri.EMPTY;
        private ProgressDialog mDialog = null;
        private String mUserID = "";
        private String mUserQ = "";
        private String mUploadMode = "";
        private final String TASK_TAG = "uploadImageTask";
        private Context mContext = null;

        /**
         * Reads the user id and Q from Q.txt itself rather than from the outer fields. These
         * fields shadow the activity's mUserQ.
         */
        public uploadImageTask(Uri filepath, String mode, Context context)
        {
            mSendFileUri = filepath;
            mUploadMode = mode;
            mContext = context;

            String qPath = getString(R.string.storage_path) + "Q.txt";
            String myData = Utility.getProperty(qPath);
            if( !myData.equals(Utility.CODE_ERROR) ){
                mUserID = myData.split(",")[0];
                mUserQ  = myData.split(",")[1];
            } else {
                mUserQ = "";
            }
        }

        @Override
        protected void onPreExecute()
        {
            Logger.d(TASK_TAG, "onPreExecute");

            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Album and age-certify uploads have their own messages. Every other mode, including
            // the profile mode "", shows the profile message.
            switch (mUploadMode){
                case "album":
                    mDialog.setMessage(getString(R.string.msg_uploading_album_image));
                    break;
                case "age_certify":
                    mDialog.setMessage(getString(R.string.msg_uploading_certify_image));
                    break;
                default:
                    mDialog.setMessage(getString(R.string.msg_uploading_prof_image));
                    break;
            }

            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // -1 is returned when the Uri is empty, no user id was read, or the upload throws.
            int result = -1;
            String url = "";
            int uploadImageWidth = 0;
            Logger.d(TASK_TAG, "mSendFileUri:" + mSendFileUri.toString());
            if (!Uri.EMPTY.equals(mSendFileUri) && !"".equals(mUserID)) {
                try
                {
                    Logger.d(TASK_TAG, "start uplaod image");
                    url = "https://" + getResources().getString(R.string.domain) + "/p/api_upload.asp";
                    uploadImageWidth = recieverBridge.getPreferenceValueForInt(
                            "UploadImageWidth",
                            0);
                    result = mImageCommon.uploadImageFile(mSendFileUri, url, uploadImageWidth, mUserID, mUserQ, mUploadMode);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return Integer.valueOf(result);
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            mDialog.dismiss();
            final String displayResultTemp;
            if (result == 0) {
                // && binds tighter than ||, so the "closed" message appears for an album upload
                // with mUploadAuthSetup 1, or for any upload when mOpenProfImage is 0.
                if (mUploadMode.equals("album") && mImageCommon.mUploadAuthSetup == 1 || mImageCommon.mOpenProfImage == 0) {
                    displayResultTemp = getXmlString("msg_upload_success_closed");
                } else {
                    displayResultTemp = getXmlString("msg_upload_success");
                }
            } else if (result > 0) {
                // For example, a result of 5 replaces "{Size}" in the size-over message with "5".
                displayResultTemp = getXmlString("msg_upload_error_image_size_over").replace("{Size}",String.valueOf(result));
            } else {
                displayResultTemp = getXmlString("msg_upload_error");
            }

            final Runnable r = new Runnable() {
                public void run() {
                    // The thread only posts back to mHandler, so the toast and the restart below
                    // run on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), displayResultTemp, Toast.LENGTH_LONG).show();
                            // After a successful profile upload with mOpenProfImage 1, App is
                            // started again with urlParam ["Q=...","id=..."] and pageTarget
                            // "CurrentPage", so the web layer reloads the current page.
                            if ("".equals(mUploadMode) && result == 0 && mImageCommon.mOpenProfImage == 1) {
                                Intent intent = new Intent();
                                intent.setClassName(mContext.getPackageName(),
                                        mContext.getPackageName() + ".App");
                                JSONArray urlParam = new JSONArray();
                                urlParam.put("Q=" + mUserQ);
                                urlParam.put("id=" + mUserID);
                                intent.putExtra("urlParam", urlParam.toString());
                                intent.putExtra("pageTarget", "CurrentPage");
                                mContext.startActivity(intent);
                            }
                        }
                    });
                }
            };

            new Thread(r).start();
        }
    }

    /**
     * Same flow as uploadImageTask, but for a movie. Its result codes are 0 for success, -1 for a
     * rejected extension, a positive number for a size over the limit, and any other negative
     * value for an error.
     */
    private class uploadMovieTask extends AsyncTask<Void, Integer, Integer>
    {
        private Uri mSendFileUri = Uri.EMPTY;
        private ProgressDialog mDialog = null;
        private String mUserID = "";
        private String mUserQ = "";
        private String mUploadMode = "";
        private final String TASK_TAG = "uploadMovieTask";
        private Context mContext = null;

        public uploadMovieTask(Uri filepath, String mode, Context context)
        {
            mSendFileUri = filepath;
            mUploadMode = mode;
            mContext = context;

            String qPath = getString(R.string.storage_path) + "Q.txt";
            String myData = Utility.getProperty(qPath);
            if( !myData.equals(Utility.CODE_ERROR) ){
                mUserID = myData.split(",")[0];
                mUserQ  = myData.split(",")[1];
            } else {
                mUserQ = "";
            }
        }

        @Override
        protected void onPreExecute()
        {
            Logger.d(TASK_TAG, "onPreExecute");

            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage(getString(R.string.msg_uploading_movie));

            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // -2 stays as the result when the upload is skipped or throws, which shows the generic
            // error message.
            int result = -2;
            String url = "";
            Logger.d(TASK_TAG, "mSendFileUri:" + mSendFileUri.toString());
            if (!Uri.EMPTY.equals(mSendFileUri) && !"".equals(mUserID)) {
                try
                {
                    Logger.d(TASK_TAG, "start uplaod movie");
                    url = "https://" + getResources().getString(R.string.domain) + "/p/api_upload.asp";
                    result = mMovieCommon.uploadMovieFile(mSendFileUri, url, mUserID, mUserQ, mUploadMode);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return Integer.valueOf(result);
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            mDialog.dismiss();
            final String displayResultTemp;
            if (result == 0) {
                // mUploadAuthSetup 0 gives the plain success message. Any other value gives the
                // "closed" variant.
                if (mMovieCommon.mUploadAuthSetup == 0){
                    displayResultTemp = getXmlString("msg_upload_success");
                }else{
                    displayResultTemp = getXmlString("msg_upload_success_closed");
                }
            } else if (result == -1){
                displayResultTemp = getXmlString("msg_upload_error_extension");
            }else if (result > 0) {
                displayResultTemp = getXmlString("msg_upload_error_movie_size_over").replace("{Size}",String.valueOf(result));
            } else {
                displayResultTemp = getXmlString("msg_upload_error");
            }

            final Runnable r = new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), displayResultTemp, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };

            new Thread(r).start();
        }
    }

    /**
     * The settle id is the part of the first product id after its last underscore. For example,
     * "item_plan_300" gives 300. A product id without an underscore is parsed whole. isFirst
     * counts as true only when it equals 1, so null gives false. Afterwards the stored settle log
     * id for the product is reset to 0.
     */
    public void applyPaymentResult(Integer isFirst, Purchase purchase)
    {

        String productId = purchase.getProducts().get(0);
        String settleId = productId.substring(productId.lastIndexOf("_") + 1);

        boolean isFirstTime = true;
        if (!Integer.valueOf(1).equals(isFirst)) {
            isFirstTime = false;
        }
        execSettle(Integer.parseInt(settleId), productId, isFirstTime);
        mSettleWallet.setSettleLogId(productId, 0);
    }

    public void showSettleConfirmPage(boolean isResult, String SettleOrderId, int WaitMilliSeconds){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();

        // The page receives a JSON array such as ["Result=OK","Q=abc","id=123"] as its URL
        // parameter.
        JSONArray obj1 = new JSONArray();
        String res;
        if (isResult) {
            res = "Result=OK";
        } else {
            res = "Result=NG";
        }
        obj1.put(res);
        obj1.put("Q=" + mUserQ);
        obj1.put("id=" + mUserId);

        // Runs after the delay on the main thread. It hides the progress bar and unblocks touches,
        // then opens the confirm page for a success or for an order id not yet stored. The order
        // id is then stored, so a second NG update for the same order shows nothing.
        mHandler.postDelayed(() -> {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                webView.loadUrl("javascript:SYSTEM.isDisplayProgressBar = false;");
            }
            String applyedOrderId =  preferences.getString("SettleOrderID", "");
            if (isResult || !applyedOrderId.equals(SettleOrderId)) {
                editor.putString("SettleOrderID", SettleOrderId);
                editor.apply();
                recieverBridge.setUrlParam(obj1.toString());
                recieverBridge.setPageTarget("apl_settle_googlewallet_confirm");
                webView.loadUrl("javascript:showChatPage(false);");
            }
        }, WaitMilliSeconds);
    }

    /**
     * Registered during field initialization, before the activity starts, which
     * registerForActivityResult requires. A null Uri means the picker was closed without a choice.
     * Any mode other than the four listed uploads nothing.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mPickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    Logger.d("PhotoPicker", "Selected URI: " + uri);

                    try{
                        switch (mMediaUploadMode){
                            case "album":
                            case "age_certify":
                            case "":
                                new uploadImageTask(uri, mMediaUploadMode, this).execute();
                                break;
                            case "movie":
                                new uploadMovieTask(uri, mMediaUploadMode, this).execute();
                                break;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Logger.d("PhotoPicker", "No media selected");
                }
            });
}
