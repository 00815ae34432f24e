/*
 * Runs a one-to-one video call through the Twilio Video SDK. onCreate reads the user ID and Q from
 * storage, works out the room name and, for incoming calls, the token from the intent, prepares
 * the views and asks for camera and microphone permission. startVideo then runs either directly
 * from onCreate or later from PermissionCallback. mRoom marks a live connection: startVideo will
 * not connect twice, and disconnect and the room listener clear it. Hanging up, the other
 * participant leaving, a failed connect and a dropped connection all end in finishActivity, and
 * onDestroy releases the room and the local tracks.
 */
package com.jaldetor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;
import com.jaldetor.util.Logger;
import com.jaldetor.util.TwilioCommon;

import java.util.Collections;

/**
 * Screen for a single video call, either outgoing (target taken from intent extras, token from
 * the server) or incoming (ACTION_INCOMING_CALL carrying the room name and token); it finishes
 * itself once the call ends or fails.
 */
public class VideoActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks{
    /**
     * Intent action for an incoming call; such intents are expected to carry the "roomName" and
     * "token" extras.
     */
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";

    private String Tag = "VideoActivity";

    protected Context mContext;
    /**
     * The first field of Q.txt; the room name for outgoing calls and the token and settings
     * requests are built from it.
     */
    protected String mUserID;
    protected String mQ;

    protected String mTargetUserID;
    protected String mTargetUserName;

    /**
     * Set only for outgoing calls; when non-null, finishActivity returns it to the caller as a
     * result.
     */
    private String mPageForHTML;
    private String mURLParamForHTML;

    private boolean mIsIncomingCall = false;
    private String mRoomName;
    private String mAccessToken;
    private PermissionRequest mPermission;

    /*
     * Twilio
     */
    TwilioCommon twilioCommon;
    /**
     * Non-null from Video.connect until a disconnect or failure, which lets startVideo refuse a
     * second connection and lets disconnect skip a room that is already gone.
     */
    private Room mRoom;
    private LocalAudioTrack mLocalAudioTrack;
    private LocalVideoTrack mLocalVideoTrack;

    /*
     * UI
     */
    private VideoView mPrimaryView;
    private ImageView mWaitingImageView;
    private Button mDisconnectButton;
    private Button mMuteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(Tag, "oncreate");
        // The outgoing token is fetched synchronously on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The relaxed policy stays on the main thread after this activity finishes.
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_content);

        mContext = this;

        // Lets the call screen show over the lock screen, turn the display on and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        twilioCommon = new TwilioCommon();

        // 必要な情報が無ければ失敗する
        String strUserInfo = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
        // Example: "abc,xyz" splits into ["abc", "xyz"]; a value without a comma gives a single
        // element and fails the length check below.
        String[] userInfo = strUserInfo.split(",");
        if (strUserInfo.equals(Utility.CODE_ERROR) || userInfo.length < 2) {
            Logger.d(Tag, "finish due to Q is disabled");
            finishWithError();
            return;
        }

        // Q.txt holds "userID,Q".
        mUserID = userInfo[0];
        mQ = userInfo[1];

        // A value such as ",xyz" splits into ["", "xyz"], which passes the length check, so the
        // empty ID is rejected here.
        if ("".equals(mUserID)) {
            Logger.d(Tag, "finish due to userID is disabled");
            finishWithError();
            return;
        }

        Intent intent = getIntent();
        // Any other action, including none, is treated as an outgoing call.
        mIsIncomingCall = ACTION_INCOMING_CALL.equals(intent.getAction());
        mTargetUserID = intent.getStringExtra("targetUserID");
        mTargetUserName = intent.getStringExtra("targetUserName");

        if (mIsIncomingCall) {
            // 着信: 通知のルーム名とトークンで接続する
            mRoomName = intent.getStringExtra("roomName");
            mAccessToken = intent.getStringExtra("token");

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The incoming-call notification is removed once this screen takes over the call.
            notificationManager.cancel(AppNotification.NOTIFICATION_ID_INCOMING_VIDEO_CALL);
        } else {
            // 発信: 相手が無ければ(空のIntent等)終了する
            mPageForHTML = intent.getStringExtra("pageTarget");
            mURLParamForHTML = intent.getStringExtra("URLParam");

            if (mTargetUserID == null || mTargetUserName == null) {
                Logger.d(Tag, "finish due to targetID is disabled");
                finishWithError();
                return;
            }
            // ルーム名は発信者と相手のIDから作る
            mRoomName = mUserID + "_" + mTargetUserID;
        }
        Logger.d(Tag, "room=" + mRoomName + " target=" + mTargetUserID + " " + mTargetUserName);

        // GUIパーツ初期化処理
        mPrimaryView = findViewById(R.id.video_primary_view);
        // The remote view stays hidden and the waiting image stays shown until
        // showRemoteParticipant swaps them.
        mPrimaryView.setVisibility(View.INVISIBLE);
        mWaitingImageView = findViewById(R.id.video_waiting_image);
        mWaitingImageView.setVisibility(View.VISIBLE);
        mDisconnectButton = findViewById(R.id.video_disconnect_button);
        mDisconnectButton.setOnClickListener(disconnectButtonClickListener());
        mMuteButton = findViewById(R.id.video_mute_button);
        mMuteButton.setOnClickListener(muteButtonClickListener());

        // ビデオ通話設定を取得
        new getVideoSettingTask(mContext, mQ, mUserID, mWaitingImageView, mDisconnectButton, mMuteButton).execute();

        // Makes the hardware volume keys adjust the voice call stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Camera and microphone first; the call starts once both are granted.
        mPermission = new PermissionRequest(this, this, PermissionRequest.REQUEST_CODE_VIDEO);
        // true means the permissions are already held, so the call starts at once; otherwise
        // startVideo waits for PermissionCallback.
        if (mPermission.requestCheckPermission()) {
            startVideo();
        }
    }

    @Override
    protected void onDestroy() {
        // The room is left before the tracks it was given are released. The tracks are
        // null-checked because onCreate can finish early, before startVideo creates them.
        disconnect();
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.release();
            mLocalAudioTrack = null;
        }
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.release();
            mLocalVideoTrack = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the PermissionRequest created in onCreate.
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionCallback(int result) {
        // Only the video request code is handled; any other code is ignored.
        switch (mPermission.request_code){
            case PermissionRequest.REQUEST_CODE_VIDEO:
                if (result == PermissionRequest.PERMISSION_RESULT_NG) {
                    finishWithError();
                } else {
                    startVideo();
                }
                break;
        }
    }

    /*
     * Get the access token for an outgoing call, then join the room
     */
    private void startVideo() {
        // Guards against a second connect, for example when startVideo has already run and a later
        // permission result calls it again, and against starting after the activity began
        // finishing.
        if (mRoom != null || isFinishing()) {
            return;
        }
        if (!mIsIncomingCall) {
            // A blocking network request on the main thread, made possible by the relaxed thread
            // policy set in onCreate; an incoming call already has its token from the intent.
            mAccessToken = twilioCommon.getTwilioVideoAccessToken(mContext, mQ, mUserID, getPackageName());

            // An empty token means retrieval failed.
            if ("".equals(mAccessToken)) {
                Logger.d(Tag, "finish due to failure get acceccToken");
                Toast.makeText(this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
                finishWithError();
                return;
            }
        }

        // Both tracks are kept in fields so the mute button and onDestroy can reach them after the
        // connect.
        mLocalAudioTrack = LocalAudioTrack.create(mContext, true);
        mLocalVideoTrack = LocalVideoTrack.create(mContext, true);

        // Video.connect returns the Room at once and reports progress through the listener, so
        // mRoom is set before onConnected or onConnectFailure can run.
        mRoom = Video.connect(mContext, new ConnectOptions.Builder(mAccessToken)
                .roomName(mRoomName)
                .audioTracks(Collections.singletonList(mLocalAudioTrack))
                .videoTracks(Collections.singletonList(mLocalVideoTrack))
                .build()
                , roomListener());
    }

    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                Logger.d(Tag, "Connected " + room.getName());
                // 相手が先に入室していれば表示する
                if (!room.getRemoteParticipants().isEmpty()) {
                    showRemoteParticipant();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                Logger.d(Tag, "Connect failure " + e.getCode() + " " + e.getMessage());
                // Clearing mRoom lets disconnect and onDestroy skip a room that never connected.
                mRoom = null;
                Toast.makeText(VideoActivity.this, getResources().getText(R.string.msg_error), Toast.LENGTH_LONG).show();
                finishActivity();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                Logger.d(Tag, "Disconnected");
                // After hangup, disconnect has already cleared mRoom and finishing has begun, so
                // this callback only clears the field again without a second toast.
                mRoom = null;
                // 自分で終話した時は終了済み
                if (!isFinishing()) {
                    Toast.makeText(VideoActivity.this, getResources().getText(R.string.video_finished_call), Toast.LENGTH_LONG).show();
                    finishActivity();
                }
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                Logger.d(Tag, "Participant connected");
                showRemoteParticipant();
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                // 相手が退室したら終話する
                Logger.d(Tag, "Participant disconnected");
                hangup();
            }
        };
    }

    // 相手の映像を表示する
    private void showRemoteParticipant() {
        // Called on connect when someone is present, or when a participant joins; it is never
        // reversed, because a participant leaving ends the call.
        mWaitingImageView.setVisibility(View.GONE);
        mPrimaryView.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener disconnectButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        };
    }

    private View.OnClickListener muteButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // マイクのON/OFF
                if (mLocalAudioTrack != null) {
                    // Toggles the microphone; the button is selected while muted. Example: an
                    // enabled track gives enable = false, the track is muted and the button
                    // becomes selected.
                    boolean enable = !mLocalAudioTrack.isEnabled();
                    mLocalAudioTrack.enable(enable);
                    mMuteButton.setSelected(!enable);
                }
            }
        };
    }

    /*
     * End the call and finish
     */
    private void hangup() {
        // hangup can be reached from both the button and a participant leaving; the isFinishing
        // check keeps the disconnect, toast and finish to one run.
        if (isFinishing()) {
            return;
        }
        disconnect();
        Toast.makeText(this, getResources().getText(R.string.video_finished_call), Toast.LENGTH_LONG).show();
        finishActivity();
    }

    /*
     * Disconnect from the room
     */
    private void disconnect() {
        if (mRoom != null) {
            mRoom.disconnect();
            // Cleared at once so the later onDisconnected callback and onDestroy do not disconnect
            // the same room again.
            mRoom = null;
        }
    }

    private void finishActivity(){
        // A result is returned only when a pageTarget extra was given (outgoing calls from the
        // page), under "urlParam" as VoiceActivity returns it.
        if (mPageForHTML != null) {
            // The page target and URL parameter are passed back unchanged.
            Intent result = new Intent();
            result.putExtra("pageTarget", mPageForHTML);
            result.putExtra("urlParam", mURLParamForHTML);

            setResult(RESULT_OK, result);
        }

        // finishAndRemoveTask also removes the task from the recent apps list.
        finishAndRemoveTask();
    }

    /**
     * Finishes without setting a result.
     */
    private void finishWithError(){
        // With no setResult call, a caller waiting for a result receives RESULT_CANCELED.
        finishAndRemoveTask();
    }
}
