/*
 * Builds and posts Android status-bar notifications for received chat messages, video invitations,
 * voice-call invitations and a chat-history restore progress bar, all through the
 * NotificationManager taken from the Context given to the constructor. Each public method works on
 * its own: it fills ticker, title and body text from string resources whose {AppName}, {Name} and
 * {TargetName} placeholders are replaced, wraps an Intent to the screen to open in a
 * PendingIntent, and posts the result. Notification ids are chosen so that a later post replaces
 * an earlier one: message notifications are keyed per sender, while video, voice and restore
 * notifications use fixed or caller-supplied ids.
 */
package com.jaldetor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.twilio.voice.CallInvite;
import com.jaldetor.util.ChatMessageCommon;
import com.jaldetor.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import receiver.Bean.MessageBean;

/**
 * Holds only the Context, and callers may invoke the notification methods in any order.
 */
public class AppNotification {

    /**
     * Log tag for the Logger.d calls in the message, video and voice-call methods.
     */
    private String TAG = "Notificate";

    /**
     * Request codes 1 to 3 keep the three VoiceActivity PendingIntents in notificationIncomingCall
     * apart. They share a component and an action and differ only in extras, which PendingIntent
     * matching ignores, so one shared code would merge them into a single intent.
     */
    public static final int NOTIFICATION_VOICE_CALL_REQUEST_CODE_TEXT = 1;
    public static final int NOTIFICATION_VOICE_CALL_REQUEST_CODE_ANSWER = 2;
    public static final int NOTIFICATION_VOICE_CALL_REQUEST_CODE_REJECT = 3;
    public static final int NOTIFICATION_ID_INCOMING_VOICE_CALL = 4;
    /**
     * A fixed id means each new video invitation, from any sender, replaces the one shown before.
     */
    public static final int NOTIFICATION_ID_INCOMING_VIDEO_CALL = 5;
    /**
     * Reused by every notificationRestoreChatHistory call, so the progress bar updates in place.
     */
    public static final int NOTIFICATION_ID_RESTORE_CHAT_HISTORY = 6;

    /**
     * Supplies resources, the NotificationManager and the package name for every Intent and
     * RemoteViews built here.
     */
    public Context context;

    private String group = "group";

    public AppNotification(Context c) {
        context = c;
    }

    /**
     * Posts one notification for a received message, picking its wording and tap target by the
     * sender id. Sound and vibration are added only when the matching argument is exactly 1.
     */
    public void notificationMessage(MessageBean messageBean, int sound, int vibrate) {

        Logger.d(TAG, "messageBean.getSendUserId() "+messageBean.getSendUserId());
        String title = "";
        String content = "";
        String text = "";
        // Negative sender ids select fixed wordings: -1 and -2 show the message body, while -3
        // sets only a title and leaves the ticker and body empty. A non-numeric id makes
        // Integer.valueOf throw NumberFormatException, so nothing is posted.
        if (Integer.valueOf(messageBean.getSendUserId()) == -1) {
            // for Douhou
            text = context.getString(R.string.notification_ticker_text_for_campagin).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            title = context.getString(R.string.notification_content_title_for_campagin).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            content = messageBean.getMessageBody();
            // codePointCount counts a surrogate-pair emoji as one character, so the limit is
            // measured in characters rather than UTF-16 units; the body is shortened only when it
            // exceeds the configured limit.
            if (content.codePointCount(0, content.length()) > context.getResources().getInteger(R.integer.notice_receive_chat_content_length)) {
                content = Utility.emojiSubstring(content,context.getResources().getInteger(R.integer.notice_receive_chat_content_length));
            }
        } else if (Integer.valueOf(messageBean.getSendUserId()) == -2) {

            text = context.getString(R.string.notification_ticker_text_for_support_reply).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            title = context.getString(R.string.notification_content_title_for_support_reply).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            content = messageBean.getMessageBody();
            // Support replies use their own configured length limit instead of the chat one.
            if (content.codePointCount(0, content.length()) > context.getResources().getInteger(R.integer.notice_support_reply_content_length)) {
                content = Utility.emojiSubstring(content,context.getResources().getInteger(R.integer.notice_support_reply_content_length));
            }

        } else if (Integer.valueOf(messageBean.getSendUserId()) == -3) {

            // String.valueOf turns a null sender name into the text null for {Name}.
            title = context.getString(R.string.notification_time_line_title).replace("{Name}", String.valueOf(messageBean.getSendUserName())).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));

        }else if (messageBean.getAlbumID() != null && Integer.valueOf(messageBean.getAlbumID()) > 0){
            text = context.getString(R.string.notification_ticker_text_for_chat_image).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            title = context.getString(R.string.notification_content_title_for_chat_image).replace("{Name}", String.valueOf(messageBean.getSendUserName())).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            content = context.getString(R.string.notification_content_text_for_chat_image).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
        }
        else if (messageBean.getMovieID() != null && Integer.valueOf(messageBean.getMovieID()) > 0){
            text = context.getString(R.string.notification_ticker_text_for_chat_movie).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            title = context.getString(R.string.notification_content_title_for_chat_movie).replace("{Name}", String.valueOf(messageBean.getSendUserName())).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            content = context.getString(R.string.notification_content_text_for_chat_movie).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
        }
        else {
            text = context.getString(R.string.notification_ticker_text_for_chat).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            title = context.getString(R.string.notification_content_title_for_chat).replace("{Name}", String.valueOf(messageBean.getSendUserName())).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
            // getMessagePart keeps only the text part of the body, so an embedded command is left
            // out of the shown content before the length limit applies.
            content = ChatMessageCommon.getMessagePart(messageBean.getMessageBody());
            if (content.codePointCount(0, content.length()) > context.getResources().getInteger(R.integer.notice_receive_chat_content_length)) {
                content = Utility.emojiSubstring(content,context.getResources().getInteger(R.integer.notice_receive_chat_content_length));
            }

            // When the body carries a command whose identity is video, the wording switches to the
            // incoming-video texts and the body is dropped. The tap target still comes from the
            // sender-id branches below, so it stays the chat screen.
            String commandBody = ChatMessageCommon.getCommandPart(messageBean.getMessageBody());
            if (commandBody != null && ChatMessageCommon.getCommandIdentity(commandBody).equals("video")) {
                text = context.getString(R.string.notification_ticker_text_for_incoming_video).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
                title = context.getString(R.string.notification_content_title_for_incoming_video).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
                content = "";
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i;

        // The tap target follows the same sender-id cases but compares the raw id strings. The
        // three special ids open App with the bean's douhouID, MailId and MailNo, or
        // targetFreeUserID with isTimeLine set, and any other id opens chatActivity for that
        // sender.
        if (messageBean.getSendUserId().equals("-1")) {
            i = new Intent(context, App.class);
            i.putExtra("userId", messageBean.getSendUserId());
            i.putExtra("douhouID", messageBean.getDouhouID());

        } else if (messageBean.getSendUserId().equals("-2")) {
            i = new Intent(context, App.class);
            i.putExtra("userId", messageBean.getSendUserId());
            i.putExtra("MailId", messageBean.getSupportID());
            i.putExtra("MailNo", messageBean.getSupportNo());
        } else if (messageBean.getSendUserId().equals("-3")) {
            i = new Intent(context, App.class);
            i.putExtra("userId", messageBean.getSendUserId());
            i.putExtra("targetFreeUserID", messageBean.getSupportID());
            i.putExtra("isTimeLine", "1");
        } else {
            i = new Intent(context, chatActivity.class);
            i.putExtra("targetUserID", messageBean.getSendUserId());
            i.putExtra("targetUserName", messageBean.getSendUserName());
        }

        // The sender id serves as the request code, so each sender gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras on the next message from that sender, and
        // FLAG_IMMUTABLE stops the extras being changed when the intent is sent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(messageBean.getSendUserId()), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_1");

        builder.setContentIntent(contentIntent);
        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.status_msg_icon);
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        // The vibration pattern waits 0 ms, then vibrates for 500 ms.
        if (sound == 1)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        if (vibrate == 1)
            builder.setVibrate(new long[]
                    {0, 500});
        builder.setAutoCancel(true);
        // The id is the sender id times 10, so sender 42 posts as 420 and support replies (-2) as
        // -20. A newer message from the same sender therefore replaces the older notification
        // instead of stacking.
        nm.notify(Integer.valueOf(messageBean.getSendUserId()) * 10, builder.build());


    }


    /**
     * Posts a video-call invitation whose tap opens VideoActivity, with the room name and access
     * token read from the bean's token field rather than its message body.
     */
    public void notificationIncomingVideo(MessageBean messageBean, int sound, int vibrate) {
        Logger.d(TAG, "messageBean.getSendUserId() "+messageBean.getSendUserId());
        String title = "";
        String content = "";
        String text = "";

        text = context.getString(R.string.notification_ticker_text_for_incoming_video).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
        title = context.getString(R.string.notification_content_title_for_incoming_video).replace("{Name}", String.valueOf(messageBean.getSendUserName())).replace("{TargetName}", messageBean.getSendUserName()).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
        content = "";

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i;

        String message_body = messageBean.getToken();



        i = new Intent(context, VideoActivity.class);
        // When the token is null or empty, or its command identity is not video, the intent
        // carries no action or extras and VideoActivity opens without call details.
        if (message_body != null
                && !"".equals(message_body)) {

            String commandIdentity = null;
            String commandParameter = null;
            // Splitting with limit 2 keeps every later specifier inside the parameter. For a token
            // shaped identity S room S token, with S the specifier, command[1] is room S token,
            // and the next split breaks that into room name and token.
            String[] command = message_body.split(ChatMessageCommon.getCommandSpecifier(), 2);
            if (command.length > 1) {
                commandIdentity = ChatMessageCommon.getCommandIdentity(command[0]);
                commandParameter = command[1];
            }

            if (commandIdentity != null && commandIdentity.equals("video")) {
                String[] messageBodyAry = commandParameter.split(ChatMessageCommon.getCommandSpecifier());
                i.setAction("ACTION_INCOMING_CALL");
                i.putExtra("targetUserID", messageBean.getSendUserId());
                i.putExtra("targetUserName", messageBean.getSendUserName());
                i.putExtra("roomName", messageBodyAry[0]);
                i.putExtra("token", messageBodyAry[1]);
                Logger.d("Tag", "start video Activity");
            }


        }

        // As in notificationMessage, the sender id is the request code; the notification itself is
        // always posted under NOTIFICATION_ID_INCOMING_VIDEO_CALL.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(messageBean.getSendUserId()), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_1");

        builder.setContentIntent(contentIntent);
        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.status_msg_icon);
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        if (sound == 1)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        if (vibrate == 1)
            builder.setVibrate(new long[]
                    {0, 500});
        builder.setAutoCancel(true);

        nm.notify(NOTIFICATION_ID_INCOMING_VIDEO_CALL, builder.build());
    }

    /**
     * Posts an incoming voice-call notification under the caller-given id. The caller's display
     * name is looked up first, because whether a name was found decides if the answer and reject
     * buttons appear.
     */
    public void notificationIncomingCall(String callerIdentity, Bundle messageData, CallInvite callInvite, int notificationId) {
        String targetUserName = "";
        // The stored property holds the user id and auth code separated by a comma; for example,
        // 12,abc gives id 12 and code abc. When reading fails, Utility.CODE_ERROR comes back, the
        // lookup is skipped and the name stays empty.
        String property = Utility.getProperty(context.getResources().getString(R.string.storage_path) + "Q.txt");
        if (!property.equals(Utility.CODE_ERROR)) {
            String userId = property.split(",")[0];
            String auth_code = property.split(",")[1];

            HashMap<String, String> params = new HashMap<>();
            params.put("filename", "api_gateway");
            params.put("mode", "GetCallerInformation");
            params.put("Q", auth_code);
            params.put("id", userId);
            params.put("Identity", callerIdentity);
            // A null result, or a response without UserName, leaves targetUserName empty, which
            // later selects the default title with no buttons.
            JSONObject jObj = Utility.getAPIResult(context, params);
            if (jObj != null) {
                try {
                    targetUserName = jObj.getString("UserName");
                    Logger.d(TAG, "setCallerUserInfo mTargetUserName=" + targetUserName);
                } catch (JSONException e) {
                    Logger.d(TAG, "finish due to failure get GetCallerInformation");
                }
            }
        }

        String text = context.getString(R.string.notification_ticker_text_for_incoming_call).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
        String title = context.getString(R.string.notification_content_title_for_incoming_call).replaceAll("\\{AppName\\}", context.getString(R.string.app_name)).replace("{TargetName}", targetUserName);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_3");

        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.status_msg_icon);
        builder.setContentText("");
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // messageData becomes the extras bundle of the posted notification.
        builder.setExtras(messageData);


        // DecoratedCustomViewStyle keeps the system header and actions around the custom layout
        // set below.
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_incoming_voice_call);
        // answer / reject buttons are only shown when the caller name is known
        if (!"".equals(targetUserName)) {

            expandedView.setTextViewText(R.id.notification_text, title);
            Intent answerIntent = new Intent(context, VoiceActivity.class);
            answerIntent.setAction("ACTION_INCOMING_CALL");
            answerIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
            answerIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
            answerIntent.putExtra("DIRECT_CALL_RESPONSE", "Answer");
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code.
            // Buttons on an older call notification then stop working, and only the latest
            // CallInvite is delivered.
            PendingIntent answerPendingIntent = PendingIntent.getActivity(context,
                    NOTIFICATION_VOICE_CALL_REQUEST_CODE_ANSWER,
                    answerIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            expandedView.setOnClickPendingIntent(R.id.button_answer, answerPendingIntent);

            Intent rejectIntent = new Intent(context, VoiceActivity.class);
            rejectIntent.setAction("ACTION_INCOMING_CALL");
            rejectIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
            rejectIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
            rejectIntent.putExtra("DIRECT_CALL_RESPONSE", "Reject");
            rejectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            rejectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent rejectPendingIntent = PendingIntent.getActivity(
                    context,
                    NOTIFICATION_VOICE_CALL_REQUEST_CODE_REJECT,
                    rejectIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            expandedView.setOnClickPendingIntent(R.id.button_cancel, rejectPendingIntent);

            builder.setCustomContentView(expandedView);
        }
        else {
            // Without a caller name, the generic title is used and no custom view is set, so only
            // the standard title and the tap action are shown.
            title = context.getString(R.string.notification_voice_default);
        }
        // The body tap also opens VoiceActivity with the same invite and id, but with an empty
        // DIRECT_CALL_RESPONSE that sets it apart from the Answer and Reject buttons.
        Intent i = new Intent(context, VoiceActivity.class);
        i.setAction("ACTION_INCOMING_CALL");
        i.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        i.putExtra("INCOMING_CALL_INVITE", callInvite);
        i.putExtra("DIRECT_CALL_RESPONSE", "");
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                NOTIFICATION_VOICE_CALL_REQUEST_CODE_TEXT,
                i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);

        final Notification notification = builder.build();
        // Assigning instead of OR-ing replaces every flag the builder set, including auto-cancel,
        // and leaves only FLAG_NO_CLEAR. The notification can't be swiped away and stays until it
        // is cancelled by notificationId.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Shows or updates a determinate progress bar for restoring chat history, with progress
     * measured out of maxLength; for example, 30 of 120 fills a quarter of the bar. Because the id
     * is fixed, each call replaces the previous one.
     */
    public void notificationRestoreChatHistory(String message, int maxLength, int progress) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_4");
        builder.setSmallIcon(R.drawable.status_msg_icon);
        builder.setContentTitle(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setProgress(maxLength, progress, false);
        notificationManager.notify(NOTIFICATION_ID_RESTORE_CHAT_HISTORY, builder.build());
    }

}
