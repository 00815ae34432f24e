/*
 * Runs a single voice call screen on the Twilio Voice SDK. It either places an outgoing call to a
 * target named in the launch intent, or rings for and answers a CallInvite that arrives in an
 * ACTION_INCOMING_CALL intent or local broadcast. onCreate reads the stored user record, builds
 * the footer, registers receivers, then chains the voice and Bluetooth permission requests; only
 * once both are settled does retrieveAccessToken fetch a token, and for outgoing calls startCall
 * then connects. Call.Listener callbacks drive audio focus and the footer state through changeUI,
 * and the end-of-call paths finish the activity, some after a one-second delay. Routing between
 * speaker, earpiece and Bluetooth SCO is kept in switchSpeakerphone, which the headset listener,
 * audio receiver and speaker button all call.
 */
package com.jaldetor;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.voice.SoundPoolManager;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;
import com.jaldetor.util.Logger;
import com.jaldetor.util.TwilioCommon;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own permission callback: onRequestPermissionsResult forwards to whichever
 * PermissionRequest is current in mPermission, and that object reports back through
 * PermissionCallback.
 */
public class VoiceActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks{
    /**
     * Intent actions and extra keys shared with whatever sends intents here. The three ACTION_
     * values are the ones registerReceiver subscribes to on the local broadcast manager.
     */
    public static final String ACTION_COMING_CALL_CANCEL = "ACTION_COMING_CALL_CANCEL";
    public static final String ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN";
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";
    public static final String DIRECT_CALL_RESPONSE = "DIRECT_CALL_RESPONSE";
    public static final String INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE";
    public static final String INCOMING_CALL_NOTIFICATION_ID = "INCOMING_CALL_NOTIFICATION_ID";

    private String Tag = "VoiceAcitivity";

    protected Context mContext;
    /**
     * mUserID and mQ are the first and second comma-separated fields of Q.txt. onCreate reads
     * them, and they are passed to every API request, token fetch and background task in this
     * class.
     */
    protected String mUserID;
    protected String mQ;

    /**
     * Footer states for changeUI. STATUS_CALLING has no branch there, so passing it leaves the
     * footer as it is.
     */
    private static final int STATUS_DEFAULT = 100;
    private static final int STATUS_HANG_ON = 110;
    private static final int STATUS_INCOMING = 200;
    private static final int STATUS_INCOMING_ACCEPT = 210;
    private static final int STATUS_INCOMING_REJECT = 220;
    private static final int STATUS_CALLING = 500;
    private static final int STATUS_HANG_UP = 510;

    private static final int STREAM_TYPE_VOICE_CALL = 0;
    private static final int STREAM_TYPE_RING = 2;


    /**
     * Both values are milliseconds. The first is the wait between a call ending and
     * finishActivity. The second is the wait between routing audio away from the speaker with a
     * Bluetooth headset connected and startBluetoothSco.
     */
    private static final int FINISH_ACTIVITY_DELAY_MILLISECOND = 1000;
    private static final int START_BLUETOOTH_SCO_DELAY_MILLISECOND = 1000;


    protected File mExternalPath;

    /**
     * Created in onCreate with the application context. Its package name is part of the token
     * request in retrieveAccessToken.
     */
    public  recieverBridge recieverBridge;
    /**
     * Set by startCall, answer and onConnected, and cleared only by disconnect. The cancel
     * receiver tests it for null to tell an accepted invite from one that is still ringing.
     */
    private Call mActiveCall;
    /**
     * The invite comes from the INCOMING_CALL_INVITE extra, and the notification id from
     * INCOMING_CALL_NOTIFICATION_ID (0 when absent). The id is used to cancel the ringing
     * notification on answer or reject.
     */
    private CallInvite mActiveCallInvite;
    private int mActiveCallNotificationId;

    private AudioManager mAudioManager;
    /**
     * Set only on API 26+ when focus is gained. Whether it is non-null decides which abandon call
     * setAudioFocus(false) makes.
     */
    private AudioFocusRequest mFocusRequest;
    /**
     * Holds the audio mode read just before MODE_IN_COMMUNICATION is set, so that mode can be
     * restored when focus is released.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;

    private String mAccessToken;

    protected String mTargetUserID;
    protected String mTargetUserName;

    private String mPageForHTML;
    private String mURLParamForHTML;

    /**
     * mIsIncomingCall is decided once, from the launch intent. mIsIncomingCallPending is true only
     * while an invite is ringing, and the lifecycle methods and receivers test it before touching
     * the ringtone.
     */
    private boolean mIsIncomingCall = false;
    private boolean mIsIncomingCallPending = false;
    private boolean mIsRandomCall = false;
    private boolean mIsReceiverRegistered = false;
    private Boolean mPermissionComplete;
    private PermissionRequest mPermission;
    /**
     * Guards startCall so that at most one connect is made per activity instance. It is reset only
     * in onDestroy.
     */
    private Boolean mStarting = false;
    private Boolean mBluetoothPermissionComplete = false;

    /*
     * Twilio
     */
    TwilioCommon twilioCommon;
    /**
     * A single listener instance, built during field initialisation, shared by outgoing connects
     * and accepted invites.
     */
    Call.Listener callListener = callListener();

    /*
     * UI
     */
    private Button mAnswerButton;
    private Button mRejectButton;
    private Button mHangupButton;
    private Button mSpeakerButton;

    private TextView mTargetUserNameView;
    private ImageView mTargetUserImageView;

    /**
     * Mirrors the last value given to setSpeakerphoneOn. The speaker button toggles it, and it
     * chooses the button image.
     */
    private boolean mSpeakerStatusOn = false;
    /**
     * Set when the headset proxy or a connection broadcast reports a connected headset. It is
     * cleared on becoming-noisy, on focus release and in onDestroy. While it is true, switching
     * the speaker off schedules SCO instead of stopping it.
     */
    private boolean mIsConnectedBluetoothHeadset = false;
    private BluetoothProfile mBluetoothHeadset;

    private SoundPoolManager soundPoolManager;
    private NotificationManager notificationManager;
    private VoiceBroadcastReceiver voiceBroadcastReceiver;
    private AudioBroadcastReceiver audioBroadcastReceiver;

    /**
     * Created on the main thread in onCreate, so the delayed finish and SCO runnables run on the
     * UI thread.
     */
    private android.os.Handler mHandler;

    /**
     * Receives the headset proxy that bluetoothSetup requests.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // When a headset is already connected as the proxy arrives, this marks it and
                // routes off the speaker. switchSpeakerphone(false) then schedules SCO.
                if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
                    mIsConnectedBluetoothHeadset = true;
                    VoiceActivity.this.switchSpeakerphone(false);
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(Tag, "oncreate");
        // Lifts the StrictMode thread checks for the main thread. The user API calls and the token
        // fetch made later in onCreate and the callbacks run on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_call);

        mContext = this;

        // Shows the activity over the lock screen, turns the screen on and keeps it on, so an
        // incoming call can ring on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recieverBridge = new recieverBridge(getApplicationContext());

        recieverBridge.setActivity(this);

        mHandler = new Handler();
        twilioCommon = new TwilioCommon();


        // 必要な情報が無ければ失敗する

        String strUserInfo = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");

        // Without a readable Q.txt there is nothing to authenticate with, so the activity ends
        // before any UI or receiver is set up.
        if (strUserInfo.equals(Utility.CODE_ERROR)) {
            Logger.d(Tag, "onDestroy due to Q is disabled");
            finishWithError();
            return;
        }

        // For a stored value "abc,def", mUserID becomes "abc" and mQ becomes "def".
        mUserID = strUserInfo.split(",")[0];
        mQ =  strUserInfo.split(",")[1];


        if (mUserID == null || "".equals(mUserID)) {
            Logger.d(Tag, "return due to userID is disabled");
            finishWithError();
            return;
        }

        // The button images are loaded from this root joined with storage_path.
        mExternalPath = Environment.getExternalStorageDirectory();

        // GUIパーツ初期化処理
        mTargetUserNameView = findViewById(R.id.voice_target_user_name);
        mTargetUserImageView = findViewById(R.id.voice_target_user_image);

        // When the resource flag is on, the profile image becomes a square as wide as the window.
        // For example, a 1080 px wide window gives a 1080×1080 view, with the image fitted inside.
        if (mContext.getResources().getBoolean(R.bool.use_expanded_prof_image_in_voice) == true) {
            int image_side_length = 0;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                image_side_length = getWindowManager().getCurrentWindowMetrics().getBounds().width();
            }
            else {
                Display display=getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getRealSize(point);
                image_side_length = point.x;
            }
            ViewGroup.LayoutParams lp = mTargetUserImageView.getLayoutParams();
            lp.width = image_side_length;
            lp.height = image_side_length;
            mTargetUserImageView.setLayoutParams(lp);
            mTargetUserImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        mTargetUserImageView.setTag("targetUserImage");

        Intent intent = getIntent();

        // 着信モードかを確認
        if(isIncomingCall(intent)) {
            // For incoming calls the target ID and name are not read from the intent;
            // setCallerUserInfo fills them later from the invite's caller.
            mIsIncomingCall = true;
        }

        if(!mIsIncomingCall){
            mPageForHTML = intent.getStringExtra("pageTarget");
            mURLParamForHTML = intent.getStringExtra("URLParam");

            mTargetUserID = intent.getStringExtra("targetUserID");
            mTargetUserName = intent.getStringExtra("targetUserName");

            mIsRandomCall = intent.getBooleanExtra("isRandomCall", false);

            // An outgoing call needs both a target ID and a name, so either one missing ends the
            // activity.
            if (mTargetUserID == null || mTargetUserName == null) {
                Logger.d(Tag, "finish due to targetID is disabled");
                finishWithError();
                return;
            }

            // ランダム通話の場合は相手名APIを使わない
            if (mURLParamForHTML == null || !mURLParamForHTML.contains("random_call")) {
                // A URLParam containing "random_call" skips both the app-name API and the profile
                // image task. Otherwise the name view shows the app name prefixed to the target
                // name.
                this.setReceiverUserName();
                new getProfImgTask(mTargetUserImageView, mContext, mQ, mUserID, mTargetUserID, true, 0).execute();
            }
        }

        //ボタン等を初期化
        changeUI(STATUS_DEFAULT);

        // 音声通話設定を取得
        if(!mIsIncomingCall){
            // Outgoing calls only. At this point the in-call footer is inflated, so mAnswerButton
            // and mRejectButton are still null. The incoming path makes the same request after it
            // inflates its own footer.
            new getVoiceSettingTask(VoiceActivity.this, mQ, mUserID, mHangupButton, mAnswerButton, mRejectButton, mSpeakerButton).execute();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        soundPoolManager = SoundPoolManager.getInstance(this);
        voiceBroadcastReceiver = new VoiceBroadcastReceiver();
        audioBroadcastReceiver = new AudioBroadcastReceiver();
        // Registering here, and again in onResume, is harmless: mIsReceiverRegistered makes the
        // second call a no-op.
        registerReceiver();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This must come after mAudioManager is set, because switchSpeakerphone does nothing while
        // the manager is null.
        VoiceActivity.this.switchSpeakerphone(false);


        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // This runs after notificationManager, soundPoolManager and the receivers exist, because
        // the incoming branch uses all three.
        handleIncomingCallIntent(getIntent());

        mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_VOICE);

        // The Bluetooth request is made only when voice permission is already granted. Otherwise
        // both the Bluetooth request and the token fetch wait for PermissionCallback.
        mPermissionComplete = mPermission.requestCheckPermission();

        if(mPermissionComplete){
            mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_BLUETOOTH);
            mBluetoothPermissionComplete = mPermission.requestCheckPermission();
            if(mBluetoothPermissionComplete){
                bluetoothSetup();
                retrieveAccessToken();
            }
        }
    }





    /**
     * Receivers are only attached while the activity is in the foreground, so broadcasts sent
     * while it is paused are not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();

        // Vibration is paused in onPause and resumed here only while the invite is still ringing.
        if (mIsIncomingCallPending) {
            soundPoolManager.playVibrationRinging();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();

        if (mIsIncomingCallPending) {
            soundPoolManager.stopVibrationRinging();
        }

    }

    @Override
    protected void onDestroy() {
        /*
         * Tear down the call and audio management
         */
        disconnect();
        // disconnect() has already cleared mActiveCall, so only mIsIncomingCallPending decides
        // whether a still-ringing invite is rejected when the activity goes away.
        if ((mActiveCall == null) && (mIsIncomingCallPending)) {
            if (mActiveCallInvite != null) {
                mActiveCallInvite.reject(this);
                notificationManager.cancel(mActiveCallNotificationId);
            }
        }

        if (soundPoolManager != null) soundPoolManager.release();

        // Clearing the Bluetooth flag first makes switchSpeakerphone(false) stop SCO rather than
        // schedule it.
        if (mAudioManager != null) {
            mIsConnectedBluetoothHeadset = false;
            VoiceActivity.this.switchSpeakerphone(false);
        }

        unregisterReceiver();
        mStarting = false;
        super.onDestroy();
    }

    /**
     * STATUS_DEFAULT, STATUS_INCOMING and STATUS_INCOMING_ACCEPT replace the footer layout and
     * re-fetch the buttons. The other states only change visibility, so they rely on the buttons
     * from an earlier inflate: STATUS_INCOMING_REJECT on STATUS_INCOMING, and STATUS_HANG_ON and
     * STATUS_HANG_UP on a footer holding the hangup and speaker buttons.
     */
    private void changeUI(int status){
        Logger.d(Tag, "changeUI status ::" + status);
        switch (status) {
            // 待機状態
            case STATUS_DEFAULT:
                // The in-call footer is inflated with its buttons hidden. STATUS_HANG_ON or
                // STATUS_INCOMING_ACCEPT shows them later.
                LinearLayout waitingFooter = findViewById(R.id.voice_footer);
                waitingFooter.removeAllViews();
                getLayoutInflater().inflate(R.layout.voice_in_call_footer, waitingFooter);

                mHangupButton = findViewById(R.id.voice_hangup_button);
                setBtnImageHangup();
                mHangupButton.setOnClickListener(hangupButtonClickListener());
                mHangupButton.setVisibility(View.INVISIBLE);

                mSpeakerButton = findViewById(R.id.voice_speaker_button);
                setBtnImageSpeaker();
                mSpeakerButton.setOnClickListener(speakerButtonClickListener());
                mSpeakerButton.setVisibility(View.INVISIBLE);
                break;

            // 着信待受状態
            case STATUS_INCOMING:
                LinearLayout incomingFooter = findViewById(R.id.voice_footer);
                incomingFooter.removeAllViews();
                getLayoutInflater().inflate(R.layout.voice_incoming_footer, incomingFooter);

                mAnswerButton = findViewById(R.id.voice_answer_button);
                setBtnImageAnswer();
                mAnswerButton.setOnClickListener(answerCallClickListener());

                mRejectButton = findViewById(R.id.voice_reject_button);
                setBtnImageReject();
                mRejectButton.setOnClickListener(rejectCallClickListener());
                break;

            // 着信接受後接続中状態
            case STATUS_INCOMING_ACCEPT:
                LinearLayout acceptedFooter = findViewById(R.id.voice_footer);
                acceptedFooter.removeAllViews();
                getLayoutInflater().inflate(R.layout.voice_in_call_footer, acceptedFooter);

                mHangupButton = findViewById(R.id.voice_hangup_button);
                setBtnImageHangup();
                mHangupButton.setOnClickListener(hangupButtonClickListener());
                mHangupButton.setVisibility(View.VISIBLE);

                mSpeakerButton = findViewById(R.id.voice_speaker_button);
                setBtnImageSpeaker();
                mSpeakerButton.setOnClickListener(speakerButtonClickListener());
                mSpeakerButton.setVisibility(View.VISIBLE);
                break;

            // 着信拒絶後待機状態
            case STATUS_INCOMING_REJECT:
                // The buttons are hidden, not removed, so the footer keeps its layout while
                // finishActivity runs.
                mAnswerButton.setVisibility(View.INVISIBLE);
                mRejectButton.setVisibility(View.INVISIBLE);
                break;

            // 接続待ち状態
            case STATUS_HANG_ON:
                mHangupButton.setVisibility(View.VISIBLE);
                mSpeakerButton.setVisibility(View.VISIBLE);
                break;

            // 終話後待機状態
            case STATUS_HANG_UP:
                mHangupButton.setVisibility(View.INVISIBLE);
                mSpeakerButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // 通話終了ボタン画像設定
    private void setBtnImageHangup(){
        // decodeFile returns null for a missing or unreadable file. The resulting
        // NullPointerException from getWidth lands in the catch, which falls back to a text label.
        // The same pattern is used by the three methods below.
        try {
            Bitmap bmpImage = BitmapFactory.decodeFile(mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "call_end");
            mHangupButton.setWidth(bmpImage.getWidth());
            mHangupButton.setBackgroundDrawable(new BitmapDrawable(getResources(), bmpImage));
            mHangupButton.setText("");
        } catch (Exception e) {
            Logger.d(Tag, "btn_call_end's BGIMG fail");
            mHangupButton.setText(getString(R.string.voice_btn_hangup));
        }
    }

    // 応答ボタン画像設定
    private void setBtnImageAnswer(){
        try {
            Bitmap bmpImage = BitmapFactory.decodeFile(mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "call_answer");
            mAnswerButton.setWidth(bmpImage.getWidth());
            mAnswerButton.setBackgroundDrawable(new BitmapDrawable(getResources(), bmpImage));
            mAnswerButton.setText("");
        } catch (Exception e) {
            Logger.d(Tag, "btn_answer's BGIMG fail");
            mAnswerButton.setText(getString(R.string.voice_btn_answer));
        }
    }

    // 拒否ボタン画像設定
    private void setBtnImageReject(){
        try {
            // The reject button reuses the call_end image shown on the hangup button.
            Bitmap bmpImage = BitmapFactory.decodeFile(mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "call_end");
            mRejectButton.setWidth(bmpImage.getWidth());
            mRejectButton.setBackgroundDrawable(new BitmapDrawable(getResources(), bmpImage));
            mRejectButton.setText("");
        } catch (Exception e) {
            Logger.d(Tag, "btn_reject's BGIMG fail");
            mRejectButton.setText(getString(R.string.voice_btn_reject));
        }
    }

    // スピーカーボタン画像設定
    private void setBtnImageSpeaker(){
        // The image file is chosen by the current speaker state: "call_speaker_on" or
        // "call_speaker_off".
        String fname = "call_speaker_";
        if (mSpeakerStatusOn == true) {
            fname += "on";
        }
        else {
            fname += "off";
        }

        try {
            Bitmap bmpImage = BitmapFactory.decodeFile(mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + fname);
            mSpeakerButton.setWidth(bmpImage.getWidth());
            mSpeakerButton.setBackgroundDrawable(new BitmapDrawable(getResources(), bmpImage));
            mSpeakerButton.setText("");
        } catch (Exception e) {
            Logger.d(Tag, "btn_speaker's BGIMG fail");
            if (mSpeakerStatusOn == true) {
                mSpeakerButton.setText(getString(R.string.voice_btn_speaker_on));
            }
            else {
                mSpeakerButton.setText(getString(R.string.voice_btn_speaker_off));
            }
        }
    }

    /**
     * Every call's events land here. A failure or disconnect releases audio focus and schedules
     * the delayed finish; a connect takes focus and records the call.
     */
    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onRinging(@NonNull Call call) {
                Log.d(Tag, "Ringing");
            }

            @Override
            public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
                // Focus is released even though it was never taken, because onConnected has not
                // run. This also turns the speaker off and restores the saved audio mode.
                VoiceActivity.this.setAudioFocus(false);
                Logger.d(Tag, "Connect failure");
                String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e(Tag, message);
                Toast.makeText(VoiceActivity.this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
                changeUI(STATUS_DEFAULT);

                // After a failed connect the footer is reset and the activity finishes one second
                // later.
                mHandler.postDelayed(delayFinishActivity, FINISH_ACTIVITY_DELAY_MILLISECOND);
            }

            @Override
            public void onConnected(@NonNull Call call) {
                // Audio focus and MODE_IN_COMMUNICATION are taken only once media is connected,
                // not while dialling or ringing.
                VoiceActivity.this.setAudioFocus(true);
                Logger.d(Tag, "Connected");
                mActiveCall = call;
                changeUI(STATUS_CALLING);
            }

            @Override
            public void onReconnecting(@NonNull Call call, @NonNull CallException callException) {
                Log.d(Tag, "Reconnecting");
            }

            @Override
            public void onReconnected(@NonNull Call call) {
                Log.d(Tag, "Reconnected");
            }

            @Override
            public void onDisconnected(@NonNull Call call, CallException error) {
                // A disconnect is handled the same way with or without an error. The error is only
                // logged before the hang-up state and the delayed finish.
                VoiceActivity.this.setAudioFocus(false);
                Logger.d(Tag, "Disconnected");
                if (error != null) {
                    String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                    Log.e(Tag, message);
                }

                changeUI(STATUS_HANG_UP);

                mHandler.postDelayed(delayFinishActivity, FINISH_ACTIVITY_DELAY_MILLISECOND);
            }
        };
    }

    /**
     * Returns true only for a non-null intent whose action is exactly ACTION_INCOMING_CALL. A null
     * intent or a missing action gives false.
     */
    private Boolean isIncomingCall(Intent intent){
        Boolean result = false;

        if (intent == null) {
        }
        else if (intent.getAction() == null) {
        }
        else if (intent.getAction().equals(ACTION_INCOMING_CALL)) {
            result = true;
        }

        return result;
    }

    /**
     * ACTION_INCOMING_CALL: New incoming call invite received; start ringing, or answer/reject it directly
     *                when a call response was passed along
     * ACTION_FCM_TOKEN: retrieve the access token
     */
    private void handleIncomingCallIntent(Intent intent) {
        Logger.d(Tag, "handleIncomingCallIntent");

        if ((intent != null) && (intent.getAction() != null)) {
            if (isIncomingCall(intent)) {
                // A missing invite extra is treated as a cancel for an invite that is already
                // ringing; see the else branch below.
                mActiveCallInvite = intent.getParcelableExtra(INCOMING_CALL_INVITE);

                if (mActiveCallInvite != null) {
                    mIsIncomingCallPending = true;

                    // The caller's identity from the invite is mapped through TwilioCommon and
                    // sent to the caller-information API, which fills in the name and image.
                    setCallerUserInfo(twilioCommon.getAppIdentity(mActiveCallInvite.getFrom()));

                    setVolumeControlStream(AudioManager.STREAM_RING);
                    soundPoolManager.playRinging(mContext);

                    // The notification for this invite is cancelled as soon as the activity takes
                    // over ringing.
                    mActiveCallNotificationId = intent.getIntExtra(INCOMING_CALL_NOTIFICATION_ID, 0);
                    notificationManager.cancel(mActiveCallNotificationId);

                    // DIRECT_CALL_RESPONSE lets the sender answer or reject without showing the
                    // incoming buttons. Any other value, including null, shows the answer/reject
                    // footer.
                    String action = intent.getStringExtra(DIRECT_CALL_RESPONSE);
                    Logger.d(Tag, "CallResponseStats: " + action);
                    if ("Answer".equals(action)) {
                        mIsIncomingCallPending = false;
                        soundPoolManager.stopRinging();
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        answer();
                        changeUI(STATUS_INCOMING_ACCEPT);
                    } else if ("Reject".equals(action)) {
                        mIsIncomingCallPending = false;
                        soundPoolManager.stopRinging();
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        mActiveCallInvite.reject(VoiceActivity.this);

                        // A direct reject finishes immediately, without the one-second hang-up
                        // delay.
                        finishActivity();
                    } else {
                        changeUI(STATUS_INCOMING);
                    }
                    // 音声通話設定を取得
                    new getVoiceSettingTask(mContext, mQ, mUserID, mHangupButton, mAnswerButton, mRejectButton, mSpeakerButton).execute();

                } else {
                    // An incoming-call intent without an invite only has an effect while ringing:
                    // it stops the ring and ends the activity after the delay.
                    if (mIsIncomingCallPending) {
                        mIsIncomingCallPending = false;
                        soundPoolManager.stopRinging();
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                        changeUI(STATUS_HANG_UP);

                        mHandler.postDelayed(delayFinishActivity, FINISH_ACTIVITY_DELAY_MILLISECOND);
                    }
                }
            } else if (intent.getAction().equals(ACTION_FCM_TOKEN)) {
                // A token broadcast only re-fetches the token. For outgoing calls this may try
                // startCall again, which mStarting turns into a no-op after the first connect.
                retrieveAccessToken();
            }
        }
    }

    /*
     * Register the broadcast reveiver
     */
    private void registerReceiver() {
        // The flag keeps the two receivers registered at most once, so onCreate and onResume can
        // both call this method.
        if(!mIsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_INCOMING_CALL);
            intentFilter.addAction(ACTION_FCM_TOKEN);
            intentFilter.addAction(ACTION_COMING_CALL_CANCEL);
            LocalBroadcastManager.getInstance(this).registerReceiver(voiceBroadcastReceiver, intentFilter);

            IntentFilter audioFilter = new IntentFilter();
            audioFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            audioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Headset and noisy-audio broadcasts come from the system, so this receiver is
            // registered on the context rather than on the local broadcast manager.
            registerReceiver(audioBroadcastReceiver, audioFilter);

            mIsReceiverRegistered = true;
        }
    }


    /*
     * Unregister the broadcast reveiver
     */
    private void unregisterReceiver() {
        // The flag keeps onPause followed by onDestroy from unregistering twice.
        if (mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver);
            unregisterReceiver(audioBroadcastReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * A result intent is returned only when the launcher supplied pageTarget. It carries
     * pageTarget and the URL parameter under the key "urlParam".
     */
    private void finishActivity(){
        if(mPageForHTML != null) {
            Logger.d(Tag, "--finishActivity-- mPageForHTML::" + mPageForHTML);
            Logger.d(Tag, "--finishActivity-- mURLParamForHTML::" + mURLParamForHTML);

            Intent result = new Intent();
            result.putExtra("pageTarget", mPageForHTML);
            result.putExtra("urlParam", mURLParamForHTML);

            setResult(RESULT_OK, result);
        }

        // This also removes the task, so the screen does not stay in recents after the call.
        finishAndRemoveTask();
    }

    /**
     * Ends the activity without setting any result intent.
     */
    private void finishWithError(){
        finishAndRemoveTask();
    }

    /**
     * Shared by every delayed finish. Each postDelayed queues another run, so two paths can both
     * reach finishActivity.
     */
    private Runnable delayFinishActivity = new Runnable() {
        public void run() {
            finishActivity();
        }
    };

    private View.OnClickListener hangupButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * End the call and cleanup resources
                 */
                changeUI(STATUS_HANG_UP);
                // disconnect() clears mActiveCall after asking the SDK to disconnect. The finish
                // is scheduled here independently of onDisconnected.
                disconnect();
                mHandler.postDelayed(delayFinishActivity, FINISH_ACTIVITY_DELAY_MILLISECOND);
            }
        };
    }

    private View.OnClickListener callButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCall();
            }
        };
    }

    private View.OnClickListener answerCallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ringing state is cleared before answering so that onPause and onDestroy no
                // longer touch the ringtone or reject the invite.
                mIsIncomingCallPending = false;
                soundPoolManager.stopRinging();
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                answer();

                // UI表示変更
                changeUI(STATUS_INCOMING_ACCEPT);
            }
        };
    }

    private View.OnClickListener rejectCallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer buttons only exist when an invite was present, yet the invite is
                // still null-checked before rejecting and cancelling its notification.
                mIsIncomingCallPending = false;
                soundPoolManager.stopRinging();
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                // UI表示変更
                changeUI(STATUS_INCOMING_REJECT);

                if (mActiveCallInvite != null) {
                    mActiveCallInvite.reject(VoiceActivity.this);
                    notificationManager.cancel(mActiveCallNotificationId);
                }

                finishActivity();
            }
        };
    }

    private View.OnClickListener speakerButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flips the current state. For example, with the speaker off, a tap turns it
                // on, loads the "on" image and stops Bluetooth SCO.
                switchSpeakerphone(!mSpeakerStatusOn);
            }
        };
    }

    /*
     * Accept an incoming Call
     */
    private void answer() {
        // The Call returned by accept is stored at once, so a hang-up before onConnected can still
        // disconnect it.
        mActiveCall = mActiveCallInvite.accept(VoiceActivity.this, callListener);
        notificationManager.cancel(mActiveCallNotificationId);
    }

    /*
     * Disconnect from Call
     */
    private void disconnect() {
        // Safe to call repeatedly. After the first call mActiveCall is null and nothing happens.
        if (mActiveCall != null) {
            mActiveCall.disconnect();
            mActiveCall = null;
            Logger.d(Tag, "disconnect active call disconnect");
        }
    }

    /*
     * Request audio focus and set the mode to MODE_IN_COMMUNICATION while connected;
     * restore the saved mode and abandon focus otherwise
     */

    private void setAudioFocus(boolean setFocus) {
        // Does nothing until onCreate has set mAudioManager.
        if (mAudioManager != null) {
            if (setFocus) {
                // The mode is saved before it is switched, so the release branch can put it back.
                this.mSavedAudioMode = this.mAudioManager.getMode();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();

                    // On API 26+ a transient voice-communication focus request is built and kept
                    // in mFocusRequest for the release branch. Older releases use the stream-based
                    // request.
                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioManager.OnAudioFocusChangeListener() {
                                        @Override
                                        public void onAudioFocusChange(int i) {
                                        }
                                    })
                            .build();

                    this.mAudioManager.requestAudioFocus(focusRequest);
                    mFocusRequest = focusRequest;
                } else {
                    this.mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }

                // Call audio runs in communication mode until focus is released.
                this.mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            } else {
                // On release, the Bluetooth flag is cleared first so switchSpeakerphone(false)
                // stops SCO rather than scheduling it. The saved mode is then restored and focus
                // abandoned through the same API that requested it.
                mIsConnectedBluetoothHeadset = false;
                VoiceActivity.this.switchSpeakerphone(false);
                this.mAudioManager.setMode(mSavedAudioMode);
                if (mFocusRequest != null) {
                    this.mAudioManager.abandonAudioFocusRequest(mFocusRequest);
                } else {
                    this.mAudioManager.abandonAudioFocus(null);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mPermission holds whichever request is current, voice first and then Bluetooth, so
        // results reach the matching object.
        mPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void PermissionCallback(int result) {
        // This switches on the current request's code, not on an argument. After the voice case
        // replaces mPermission, later callbacks are handled as Bluetooth.
        switch (mPermission.request_code){
            case PermissionRequest.REQUEST_CODE_VOICE:
                // Without voice permission no call is possible, so the activity ends.
                if(result == PermissionRequest.PERMISSION_RESULT_NG){
                    finishWithError();
                } else{
                    mPermissionComplete = true;
                    // Once voice is granted the Bluetooth request follows. When it is already
                    // granted, setup and the token fetch happen here; otherwise they wait for the
                    // Bluetooth case.
                    mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_BLUETOOTH);
                    mBluetoothPermissionComplete = mPermission.requestCheckPermission();
                    if(mBluetoothPermissionComplete){
                        bluetoothSetup();
                        retrieveAccessToken();
                    }
                }
                break;
            // A Bluetooth result never blocks the call: the token is fetched for either value, and
            // only the headset proxy setup depends on result being 0.
            case PermissionRequest.REQUEST_CODE_BLUETOOTH:
                mBluetoothPermissionComplete = true;
                if(result == PermissionRequest.PERMISSION_RESULT_OK){
                    bluetoothSetup();
                }
                retrieveAccessToken();
                break;
        }
    }

    /*
     * Get an access token and, for outgoing calls, place the call
     */
    private void retrieveAccessToken() {
        // The token is fetched synchronously on the calling thread. An empty result is handled as
        // a failure.
        mAccessToken = twilioCommon.getTwilioVoiceAccessToken(mContext, mQ, mUserID, recieverBridge.getPackageName());

        if("".equals(mAccessToken)) {
            Logger.d(Tag, "finish due to failure get acceccToken");

            Toast.makeText(this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
            finishWithError();
            return;
        }

        // Incoming calls need the token only to be reachable; the invite is answered through
        // answer(), not connected here.
        if(!mIsIncomingCall){
            //通話要求
            startCall();
        }
    }

    private void setCallerUserInfo(String identity) {
        Logger.d(Tag, "setCallerUserInfo identity=" + identity);

        HashMap<String, String> params = new HashMap<>();
        params.put("filename", "api_gateway");
        params.put("mode", "GetCallerInformation");
        params.put("Q", mQ);
        params.put("id", mUserID);
        params.put("Identity", identity);

        // The response's ID and UserName replace the target fields. When the response is null, the
        // old values remain, which are null for a call started from an invite.
        JSONObject json = Utility.getAPIResult(mContext, params);
        if( json != null){
            try {
                mTargetUserID = json.getString("ID");
                mTargetUserName = json.getString("UserName");

                Logger.d(Tag, "setCallerUserInfo mTargetUserName=" + mTargetUserName);
            } catch (JSONException e) {
                Logger.d(Tag, "finish due to failure get GetCallerInformation");

                Toast.makeText(this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
                // finishWithError only requests the finish, so the name view and image task below
                // still run.
                finishWithError();
            }
        }

        mTargetUserNameView.setText(mTargetUserName);
        new getProfImgTask(mTargetUserImageView, mContext, mQ, mUserID, mTargetUserID, true, 0).execute();
    }

    /*
     * Place a call to the specified receiver
     */
    private void startCall() {
        // The first call wins. Repeated token broadcasts or a second permission result do not
        // place a second call.
        if (!mStarting){
            mStarting = true;
            HashMap<String, String> twimlParams = new HashMap<>();
            twimlParams.put("TargetUserId", mTargetUserID);
            // The TwiML parameters carry the target user and a "1"/"0" flag for random calls.
            twimlParams.put("RandomCall", mIsRandomCall?"1": "0");


            // The call is stored immediately, so hangup can disconnect it before onConnected
            // fires. onConnected later stores the same call again.
            mActiveCall = Voice.connect(this, new ConnectOptions.Builder(mAccessToken)
                    .params(twimlParams)
                    .build()
                    , callListener);

            // The hangup and speaker buttons appear while the call is still connecting.
            changeUI(STATUS_HANG_ON);
        }
    }

    /**
     * With no audio manager nothing changes, not even the stored state or the image. Otherwise the
     * state and image are updated first, then routing.
     */
    private void switchSpeakerphone(boolean isSpeakerphoneOn) {
        if (mAudioManager != null) {
            mSpeakerStatusOn = isSpeakerphoneOn;
            setBtnImageSpeaker();
            mAudioManager.setSpeakerphoneOn(mSpeakerStatusOn);

            // Turning the speaker off with a Bluetooth headset connected starts SCO one second
            // later. Every other case, including speaker on, stops SCO at once.
            if( !isSpeakerphoneOn && mIsConnectedBluetoothHeadset) {
                mHandler.postDelayed(delayStartBluetoothSco, START_BLUETOOTH_SCO_DELAY_MILLISECOND);
            }
            else {
                mAudioManager.stopBluetoothSco();
                Logger.d(Tag, "stopBluetoothSco");
            }
        }
    }

    private Runnable delayStartBluetoothSco = new Runnable() {
        public void run() {
            if (mAudioManager != null) {
                mAudioManager.startBluetoothSco();
                Logger.d(Tag, "startBluetoothSco");
            }
        }
    };

    private void bluetoothSetup(){
        // The headset proxy arrives asynchronously in mProfileListener.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
    }

    private void setReceiverUserName() {
        Logger.d(Tag, "setReceiverUserName");

        HashMap<String, String> params = new HashMap<>();
        params.put("filename", "api_gateway");
        params.put("mode", "getReceiverAppName");
        params.put("Q", mQ);
        params.put("id", mUserID);
        params.put("targetId", mTargetUserID);

        // The target's app name comes from the API. A null response leaves the name unchanged.
        JSONObject json = Utility.getAPIResult(mContext, params);
        if( json != null){
            try {
                String tAppName = json.getString("AppName");

                // The app name is prefixed directly, with no separator. For example, app name "A"
                // and target name "B" give "AB".
                mTargetUserName = tAppName + mTargetUserName;

                Logger.d(Tag, "setReceiverUserName appName=" + tAppName);
            } catch (JSONException e) {
                Logger.d(Tag, "finish due to failure get getReceiverAppName");
                Toast.makeText(this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
                finishWithError();
            }
        }

        // This still runs after a JSON error, because finishWithError only schedules the finish.
        mTargetUserNameView.setText(mTargetUserName);
    }

    /*
     * The receiver for incoming call and incoming call cancel intents
     */
    private class VoiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives only the three local actions registered in registerReceiver.
            String action = intent.getAction();

            Logger.d(Tag, "VoiceBroadcastReceiver onReceive" + action);

            if (action.equals(ACTION_INCOMING_CALL) || action.equals(ACTION_FCM_TOKEN)) {
                /*
                 * Handle the incoming call invite, or fetch the access token again
                 */
                handleIncomingCallIntent(intent);
            } else if (action.equals(ACTION_COMING_CALL_CANCEL)) {
                // A cancel only applies to an invite that is still ringing. Once accepted,
                // mActiveCall is set and the cancel is ignored.
                if((mActiveCallInvite != null) && (mActiveCall == null)){
                    mIsIncomingCallPending = false;
                    soundPoolManager.stopRinging();
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    changeUI(STATUS_HANG_UP);
                    finishActivity();
                }
            }
        }
    }

    private class AudioBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.d(Tag, "AudioBroadcastReceiver onReceive: " + action);

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A connection change in the profile connection state has occurred
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

                Logger.d(Tag, "ACTION_CONNECTION_STATE_CHANGED state: " + state);

                // Only the connected state is acted on. Other states are logged, and the flag is
                // left for becoming-noisy to clear.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    mIsConnectedBluetoothHeadset = true;
                    VoiceActivity.this.switchSpeakerphone(false);
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // "state" is the plug extra, where values above 0 mean a wired headset was plugged
                // in. A missing extra gives -1 and changes nothing.
                int state = intent.getIntExtra("state", -1);

                Logger.d(Tag, "ACTION_HEADSET_PLUG state:" + state);

                // A plugged-in wired headset turns the speaker off, so audio follows the headset.
                if(state > 0){
                    VoiceActivity.this.switchSpeakerphone(false);
                }

            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                Logger.d(Tag, "ACTION_AUDIO_BECOMING_NOISY");
                // Only the flag is cleared here. Routing changes at the next switchSpeakerphone
                // call, when SCO is stopped instead of scheduled.
                mIsConnectedBluetoothHeadset = false;
            }
        }
    }
}
