/*
 * Drives the voice-call screen (VoiceActivity) under Robolectric, both for an outgoing call
 * started from a web page or the chat menu and for an incoming call announced by a push. Each test
 * registers a user, then builds VoiceActivity from an intent. That intent comes either from the
 * page bridge or from a push, through the notification's saved content intent or a tapped
 * notification button. The checks read state inherited from CallJobTest after idle(...) lets
 * queued work run: the notification manager, the audio manager's mode, speaker and focus,
 * ringing() and the Backend user record. Each call screen is paused, stopped and destroyed before
 * the test builds the next one.
 */
package com.jaldetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** P1 outgoing voice call, P2 incoming voice call, and the rules they rest on. */
public class VoiceCallTest extends CallJobTest {

    /** The intent ChatTelMenu.voice_call puts together for the chat's call menu. */
    static Intent chatMenuCall(android.content.Context context, String id, String q, String target, String name) {
        // The URLParam is a bracketed list of quoted key=value strings; for id "1001", q
        // "qTaro1001" and target "1002" it reads ['Q=qTaro1001','id=1001','toid=1002'].
        // isRandomCall and mode are fixed at false and 0.
        return new Intent(context, VoiceActivity.class).putExtra("targetUserID", target).putExtra("targetUserName", name)
                .putExtra("URLParam", "['Q=" + q + "','id=" + id + "','toid=" + target + "']")
                .putExtra("isRandomCall", false).putExtra("mode", 0);
    }

    private Intent invitePush(String callSid) {
        // The caller is always client:1001, so the notification title names Backend user 1001
        // (Taro, or Ta$ro once renamed).
        push("voice_call_type", "invite", "call_sid", callSid, "call_from", "client:1001");
        // Reads the first active notification, so the push must have posted one; with none, the
        // index throws ArrayIndexOutOfBoundsException. The saved intent is what tapping the
        // notification's body would start, and tests build VoiceActivity from it.
        return shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
    }

    /** Taps a button of the incoming-call notification and gives the screen intent it starts. */
    private Intent tap(int button) {
        Notification n = shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VOICE_CALL);
        // The notification's custom RemoteViews are inflated into a throwaway FrameLayout so the
        // button can be found by id and clicked; the click starts an activity, which the
        // application shadow records and the next line takes.
        n.contentView.apply(context, new FrameLayout(context)).findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Outgoing call from the web page: the JavaScript bridge starts the call screen for a result,
     * the call connects, and hanging up hands the page's target and URL parameter back.
     */
    @Test
    public void outgoingCallFromPageRingsConnectsAndReturnsToPage() throws Exception {
        register(1001, "qTaro1001");
        App page = Robolectric.buildActivity(App.class).setup().get();
        ((App) shadowOf(webView(page)).getJavascriptInterface("App"))
                .changeVoiceActivity("1002", "Hanako", "apl_mypage", "['id=1001']", false, 0);
        // The bridge used startActivityForResult with request code 2; receiveResult below finds
        // this request again by its intent.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class, started.intent).setup();
        VoiceActivity voice = c.get();
        // An outgoing call shows the callee's name with a [Jaldetor] prefix, while an incoming
        // call shows the caller's bare name.
        assertEquals("[Jaldetor]Hanako", ((TextView) voice.findViewById(R.id.voice_target_user_name)).getText().toString());
        // Setting up the screen fetched a voice token and stored it on user 1001's Backend record.
        assertNotNull(Backend.user(1001).get("voiceToken"));
        Button hangup = voice.findViewById(R.id.voice_hangup_button), speaker = voice.findViewById(R.id.voice_speaker_button);
        assertEquals(View.VISIBLE, hangup.getVisibility());
        // the skin images and the callee's profile image arrive from the server
        waitFor(() -> "".contentEquals(hangup.getText()) && hangup.getBackground() != null);
        waitFor(() -> ((android.widget.ImageView) voice.findViewById(R.id.voice_target_user_image)).getDrawable() != null);
        // The profile image is also cached on external storage as jaldetor/profimg followed by the
        // callee's id, here 1002.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory() + "/jaldetor/profimg1002").length() > 0);

        // Before the callee answers, the audio mode stays out of MODE_IN_COMMUNICATION; the
        // idle(1000) below is what lets the call connect.
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        idle(1000);   // the callee picks up
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // Two clicks show the speaker button toggles rather than only switching on.
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());

        hangup.performClick();
        idle(1000);
        assertTrue(voice.isFinishing());
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // the focus asked for when the call connected is given back
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        Intent result = shadowOf(voice).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
        // Feeding the result back to the page restores the page target and URL parameter given to
        // changeVoiceActivity at the start.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("apl_mypage", page.recieverBridge.getPageTarget());
        assertEquals("['id=1001']", page.recieverBridge.getUrlParam());
        c.pause().stop().destroy();

        // a page that passes no URL parameter still gets the call screen
        ((App) shadowOf(webView(page)).getJavascriptInterface("App")).changeVoiceActivity("1002", "Hanako", "apl_mypage", null, false, 0);
        ActivityController<VoiceActivity> bare = Robolectric.buildActivity(VoiceActivity.class, shadowOf(page).getNextStartedActivityForResult().intent).setup();
        assertEquals("[Jaldetor]Hanako", ((TextView) bare.get().findViewById(R.id.voice_target_user_name)).getText().toString());
        bare.pause().stop().destroy();
    }

    /**
     * A caller name containing $ reaches the notification title unchanged.
     */
    @Test
    public void callerNameIsShownAsTheServerGivesIt() throws Exception {
        register(1002, "qHanako1002");
        // Reflection reaches Backend's static store and renames user 1001, the caller of every
        // invite here, to Ta$ro; user 1001 is in the store without being registered in this test.
        Object taro = ((java.util.Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Backend.class, "store"), "users")).get(1001);
        ReflectionHelpers.setField(taro, "name", "Ta$ro");
        invitePush("CA-dollar");
        Notification n = shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VOICE_CALL);
        // The title is the caller's name followed by さんから音声通話の着信です (an incoming voice call from
        // that caller), with the $ kept as it is.
        assertEquals("Ta$roさんから音声通話の着信です", n.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Incoming call answered first from the call screen, then from the notification's Answer
     * button.
     */
    @Test
    public void incomingInviteNotifiesRingsAndIsAnswered() throws Exception {
        register(1002, "qHanako1002");
        Intent body = invitePush("CA-answer");
        Notification n = shadowOf(notifications).getNotification(AppNotification.NOTIFICATION_ID_INCOMING_VOICE_CALL);
        assertEquals("Taroさんから音声通話の着信です", n.extras.getString(Notification.EXTRA_TITLE));
        // assertEquals on the whole flags field means FLAG_NO_CLEAR is the only flag set, so
        // clearing all notifications does not remove this one.
        assertEquals(Notification.FLAG_NO_CLEAR, n.flags);
        assertTrue(ringing());

        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class, body).setup();
        VoiceActivity voice = c.get();
        assertEquals("Taro", ((TextView) voice.findViewById(R.id.voice_target_user_name)).getText().toString());
        // Opening the call screen removes the incoming-call notification, yet ringing goes on
        // until the answer button is clicked.
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(ringing());
        voice.findViewById(R.id.voice_answer_button).performClick();
        assertFalse(ringing());   // neither the ringtone nor the vibration goes on into the call
        // idle(0) is enough for the answered call to connect, unlike the outgoing call, which
        // needs idle(1000).
        idle(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.voice_hangup_button).getVisibility());
        voice.findViewById(R.id.voice_hangup_button).performClick();
        idle(1000);
        assertTrue(voice.isFinishing());
        c.pause().stop().destroy();

        // the notification's own Answer button connects at once
        ActivityController<VoiceActivity> c2 = Robolectric.buildActivity(VoiceActivity.class, tapAfter("CA-answer2", R.id.button_answer)).setup();
        // Answering from the notification starts the screen already answering, so it does not ring
        // at all.
        assertFalse(ringing());
        idle(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        c2.pause().stop().destroy();
    }

    /**
     * Pushes an invite and taps a button on the notification it posts, giving the intent the tap
     * starts.
     */
    private Intent tapAfter(String callSid, int button) {
        invitePush(callSid);
        return tap(button);
    }

    /**
     * Three ways an invite ends without a call: the notification's cancel button, a cancel push
     * before the screen opens, and a cancel push while the screen rings.
     */
    @Test
    public void incomingInviteRejectedOrCancelledStopsRinging() throws Exception {
        register(1002, "qHanako1002");
        // Only create runs: after a reject tap the screen finishes during onCreate, and ringing
        // and the notification are already gone.
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class, tapAfter("CA-reject", R.id.button_cancel)).create();
        assertTrue(c.get().isFinishing());
        assertFalse(ringing());
        assertEquals(0, notifications.getActiveNotifications().length);
        c.destroy();

        // the caller gives up before the callee looks
        invitePush("CA-cancel");
        assertTrue(ringing());
        // The cancel push matches the ringing invite by its call_sid, CA-cancel.
        push("voice_call_type", "cancel", "call_sid", "CA-cancel");
        assertFalse(ringing());
        assertEquals(0, notifications.getActiveNotifications().length);

        // the caller gives up while the call screen rings
        ActivityController<VoiceActivity> c2 = Robolectric.buildActivity(VoiceActivity.class, invitePush("CA-cancel2")).setup();
        assertTrue(ringing());
        push("voice_call_type", "cancel", "call_sid", "CA-cancel2");
        // The screen is checked for finishing only after idle runs the work queued by the cancel
        // push.
        idle(0);
        assertTrue(c2.get().isFinishing());
        assertFalse(ringing());
        c2.pause().stop().destroy();
    }

    /**
     * On API level 28 an invite starts the call screen directly instead of posting a notification.
     */
    @Test
    public void inviteOpensTheScreenWhereNotificationsAreNotShown() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed only around the push and restored in finally, so a failing push
        // cannot leave later tests on level 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            push("voice_call_type", "invite", "call_sid", "CA-old", "call_from", "client:1001");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(0, notifications.getActiveNotifications().length);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceActivity.ACTION_INCOMING_CALL, screen.getAction());
        assertEquals("", screen.getStringExtra(VoiceActivity.DIRECT_CALL_RESPONSE));
        // The invite travels as a Parcelable CallInvite extra whose sender is the pushed
        // call_from.
        assertEquals("client:1001", screen.<com.twilio.voice.CallInvite>getParcelableExtra(VoiceActivity.INCOMING_CALL_INVITE).getFrom());
    }

    /**
     * Neither a push of another type nor an invite with no call_from notifies, opens a screen or
     * rings.
     */
    @Test
    public void pushWithoutACallIsIgnored() throws Exception {
        register(1002, "qHanako1002");
        push("type", "chat_other", "message", "{}");
        push("voice_call_type", "invite", "call_sid", "CA-nofrom");
        assertEquals(0, notifications.getActiveNotifications().length);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ringing());
    }

    @Test
    public void refusedTokenEndsTheCallScreen() throws Exception {
        // With user 1001 registered under wrongQ, the token request is refused: the screen
        // finishes in onCreate and shows the msg_error toast.
        register(1001, "wrongQ");
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class,
                chatMenuCall(context, "1001", "wrongQ", "1002", "Hanako")).create();
        assertTrue(c.get().isFinishing());
        assertEquals(context.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
        c.destroy();
        // Even after destroy and idle the audio never entered communication mode, and the result
        // left is RESULT_CANCELED.
        idle(1000);
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    /**
     * Denying the microphone ends the call after the dialog's negative button; denying only
     * Bluetooth connect still lets the call connect.
     */
    @Test
    public void microphoneIsRequiredBluetoothIsNot() throws Exception {
        register(1001, "qTaro1001");
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class,
                chatMenuCall(context, "1001", "qTaro1001", "1002", "Hanako")).setup();
        // Permission results are delivered by hand, with the request codes from PermissionRequest.
        c.get().onRequestPermissionsResult(PermissionRequest.REQUEST_CODE_VOICE,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(c.get().isFinishing());
        // No voice token was stored for user 1001 once the microphone was refused.
        assertNull(Backend.user(1001).get("voiceToken"));
        c.pause().stop().destroy();

        // Only RECORD_AUDIO is granted; BLUETOOTH_CONNECT stays denied from the first part.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<VoiceActivity> c2 = Robolectric.buildActivity(VoiceActivity.class,
                chatMenuCall(context, "1001", "qTaro1001", "1002", "Hanako")).setup();
        c2.get().onRequestPermissionsResult(PermissionRequest.REQUEST_CODE_BLUETOOTH,
                new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
        idle(1000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        c2.pause().stop().destroy();
    }

    /**
     * Two ways the screen finishes in onCreate: no registered user, and an intent with no extras
     * at all.
     */
    @Test
    public void screenWithoutUserOrTargetEndsCleanly() throws Exception {
        // finishing in onCreate, the screen goes on to onDestroy (with no onStart or onResume)
        ActivityController<VoiceActivity> noUser = Robolectric.buildActivity(VoiceActivity.class,
                chatMenuCall(context, "1001", "qTaro1001", "1002", "Hanako")).create();
        // No user is registered yet, so even a complete chat-menu intent ends the screen.
        assertTrue(noUser.get().isFinishing());
        noUser.destroy();

        register(1001, "qTaro1001");
        ActivityController<VoiceActivity> bare = Robolectric.buildActivity(VoiceActivity.class).create();
        assertTrue(bare.get().isFinishing());
        bare.destroy();
    }
}
