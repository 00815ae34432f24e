/*
 * Handles incoming push data messages in two ways. Payloads whose type is normal or video carry a
 * JSON message list. That list is decoded, each sender is recorded in the GCMReceive preferences,
 * and chat or video notifications are shown depending on stored settings. Any other data payload
 * goes to the Twilio Voice SDK. A voice invite either rings and posts a notification or starts
 * VoiceActivity directly, chosen by a display flag read once per message. A cancellation
 * broadcasts ACTION_COMING_CALL_CANCEL and, when that flag is set, stops ringing and removes the
 * notification whose extras hold the matching call SID.
 */
package com.jaldetor.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.voice.SoundPoolManager;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;
import com.jaldetor.AppNotification;
import com.jaldetor.ChatUserIdManager;
import com.jaldetor.R;
import com.jaldetor.Utility;
import com.jaldetor.VoiceActivity;
import com.jaldetor.util.Logger;
import com.jaldetor.util.TwilioCommon;

import java.util.Map;

import net.arnx.jsonic.JSON;

import receiver.Bean.MessageBean;
import receiver.Bean.MessageReceiveBean;

/**
 * FCM
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {


    private static final String TAG = "FirebaseMessagingService";

    /**
     * Channel ID given to Notification.Builder in buildNotification; on Android 8 and later a
     * notification is only shown if a channel with this ID exists.
     */
    private static final String VOICE_CHANNEL = "default";
    /**
     * The two extras keys are written by notify and read back by DeleteNotify, which matches an
     * active notification to a cancelled call and recovers its ID.
     */
    private static final String CALL_SID_KEY = "CALL_SID";
    private static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";


    private SharedPreferences mSharedPreferences;
    /**
     * Set in onCreate; DeleteNotify depends on it to list and cancel active notifications, so it
     * must not be used before onCreate has run.
     */
    private NotificationManager notificationManager;


    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.d(TAG, "onCreate");
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        Logger.d(TAG, "Received onMessageReceived()");
        Logger.d(TAG, "Bundle data: " + remoteMessage.getData());
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Reached only for a non-empty data map; a message with no data payload is logged and
            // nothing else happens.
            Map<String, String> data = remoteMessage.getData();
            String message_type = data.get("type");
            Logger.d(TAG, "message_type: " + message_type);

            // Chat and video payloads are fully handled here and return early, so they never reach
            // the voice SDK below.
            if ("normal".equals(message_type) || "video".equals(message_type)) {
                String json_data = data.get("message");
                MessageReceiveBean messages;
                try {
                    // If decoding throws, the push is dropped silently, with no sender recorded
                    // and no notification shown.
                    messages = JSON.decode(json_data, MessageReceiveBean.class);
                } catch (Exception e) {
                    return;
                }
                Context context = this.getApplicationContext();
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // App_Operate defaults to 1, so recording and notifying are skipped only when a
                // different value has been stored.
                if (defaultPrefs.getInt("App_Operate", 1) == 1) {
                    // GCMReceive holds one true flag per sender ID. All puts and removes are
                    // batched in this one editor and saved together by the apply after the loop.
                    SharedPreferences prefs = context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    for (MessageBean message : messages.getMessages()) {
                        editor.putBoolean(message.getSendUserId(), true);
                        // A notification is considered only when PushType is 2, GCMReg is true and
                        // the message-notice setting is non-zero; if any check fails, the sender
                        // flag is still stored.
                        if (defaultPrefs.getInt("PushType", 0) == 2 && defaultPrefs.getBoolean("GCMReg", false) && defaultPrefs.getInt("settings_notifer", getResources().getInteger(R.integer.default_value_by_msg_notice)) != 0) {
                            Logger.d(TAG, "setnotification");

                            ChatUserIdManager idManager = new ChatUserIdManager(context);
                            // If ChatUserIdManager reports this sender's ID with status
                            // foreground, a normal message gets no notification and its sender
                            // flag is removed again; video messages always notify. parseInt throws
                            // NumberFormatException on a non-numeric sender ID, and that exception
                            // is not caught here.
                            if (idManager.getUserId() == Integer.parseInt(message.getSendUserId()) && "foreground".equals(idManager.getStatus()) && !"video".equals(message_type)) {
                                // Remove from registry of received user ID
                                editor.remove(message.getSendUserId());
                            } else {

                                AppNotification helper = new AppNotification(context);
                                // Sound and vibration modes come from stored settings, falling
                                // back to the integer resource defaults when unset.
                                if ("video".equals(message_type)) {
                                    helper.notificationIncomingVideo(message,
                                            defaultPrefs.getInt("settings_manner", getResources().getInteger(R.integer.default_value_by_sound_config)),
                                            defaultPrefs.getInt("settings_vibration", getResources().getInteger(R.integer.default_value_by_vib_config)));
                                } else {
                                    helper.notificationMessage(message,
                                            defaultPrefs.getInt("settings_manner", getResources().getInteger(R.integer.default_value_by_sound_config)),
                                            defaultPrefs.getInt("settings_vibration", getResources().getInteger(R.integer.default_value_by_vib_config)));
                                }
                            }
                        }
                    }
                    // apply writes asynchronously, so the flags may not be on disk yet when this
                    // method returns.
                    editor.apply();
                }
                // Returns even when App_Operate disables handling, so chat and video payloads
                // never fall through to the voice handler.
                return;
            }



            // Any other data payload, including one with an unknown or missing type, is passed to
            // the Twilio Voice SDK. The SDK calls back below with a parsed invite or cancellation.
            Voice.handleMessage(this, data, new MessageListener() {
                // Read once when the listener is created, so both callbacks for this message see
                // the same value.
                boolean NotificationFlag = Utility.GetNotificationDisplayFlag();       // 表示フラグ

                @Override
                public void onCallInvite(final CallInvite callInvite) {
                    // The same fixed ID is used for every incoming voice call, so a newer call
                    // notification replaces an older one with that ID.
                    final int notificationId = AppNotification.NOTIFICATION_ID_INCOMING_VOICE_CALL;
                    if(NotificationFlag){
                        // Qualified because, inside the anonymous listener, an unqualified notify
                        // would resolve to the listener's inherited Object.notify methods and fail
                        // to compile.
                        FirebaseMessagingService.this.notify(callInvite, notificationId);
                    } else {
                        // 通知の設定とアプリの状況に応じた処理
                        sendCallInviteToActivity(callInvite, notificationId);
                    }
                }

                @Override
                public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException ce) {
                    // The cancel broadcast is sent regardless of the flag; stopping the ringtone
                    // and removing the notification happen only when notifications are in use.
                    sendCallInviteCancelToActivity();
                    if(NotificationFlag) {
                        FirebaseMessagingService.this.DeleteNotify(cancelledCallInvite);
                    }
                }

            });
        }
    }


    /**
     *  着信通知を管理する
     *
     * @param callInvite
     * @param notificationId
     */
    private void notify(final CallInvite callInvite, final int notificationId) {

        // Starts the ringtone before posting. The notification is then tagged with the call SID
        // and its ID so that DeleteNotify can find and cancel it later.
        String callSid = callInvite.getCallSid();

        SoundPoolManager soundPoolManager = SoundPoolManager.getInstance(this);
        soundPoolManager.playRinging(FirebaseMessagingService.this);

        TwilioCommon common = new TwilioCommon();
        Bundle extras = new Bundle();
        extras.putInt(NOTIFICATION_ID_KEY, notificationId);
        extras.putString(CALL_SID_KEY, callSid);
        AppNotification helper = new AppNotification(this);
        // The caller shown is derived from the invite's From value by TwilioCommon.getAppIdentity.
        helper.notificationIncomingCall(common.getAppIdentity(callInvite.getFrom()), extras, callInvite, notificationId);
    }


    /**
     *  着信のキャンセル
     *   → 着信音を止め、着信通知を削除
     *
     * @param cancelledCallInvite
     */
    private void DeleteNotify(CancelledCallInvite cancelledCallInvite) {
        String callSid = cancelledCallInvite.getCallSid();

        SoundPoolManager soundPoolManager = SoundPoolManager.getInstance(this);
        // Ringing stops even when no matching notification is found.
        soundPoolManager.stopRinging();

        // Scans this app's active notifications and cancels each one whose CALL_SID extra equals
        // the cancelled call's SID. A notification without that extra yields null and never
        // matches.
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras;

            if (callSid.equals(extras.getString(CALL_SID_KEY))) {
                // Cancels by the ID stored in the extras, so the ID written by notify decides
                // which notification is removed.
                notificationManager.cancel(extras.getInt(NOTIFICATION_ID_KEY));
            }
        }
    }


    /**
     * Send the CallInvite to the VoiceActivity
     */
    private void sendCallInviteToActivity(CallInvite callInvite,
                                          int notificationId) {
        // Used when the display flag is off: the invite goes straight to VoiceActivity and no
        // ringtone or notification is produced here.
        Intent intent = new Intent(this, VoiceActivity.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);

        intent.putExtra("DIRECT_CALL_RESPONSE", "");

        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP delivers to a
        // VoiceActivity already on top through onNewIntent instead of creating a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * 着信のキャンセル
     * * ACTION_COMING_CALL_CANCEL
     */
    private void sendCallInviteCancelToActivity() {
        // A local broadcast stays inside this process, and no call SID or other call data is
        // attached to it.
        Intent intent = new Intent("ACTION_COMING_CALL_CANCEL");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     *  Build a notification.
     *
     * @param text          the text of the notification
     * @param pendingIntent the body, pending intent for the notification
     * @param extras        extras passed with the notification
     * @return the notification
     */
    public Notification buildNotification(String text, PendingIntent pendingIntent, Bundle extras) {
        // The channel-ID constructor of Notification.Builder requires API level 26 or higher.
        // Auto-cancel removes the notification when the user taps it, and the given extras can
        // carry the call SID and ID keys.
        return new Notification.Builder(getApplicationContext(), VOICE_CHANNEL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setExtras(extras)
                .setAutoCancel(true)
                .build();
    }



}
