/*
 * Covers VideoActivity started in two ways. One is from the page's App interface, which starts it
 * for result with request code 3. The other is from the intent a chat list's video message builds.
 * The main test runs caller and callee in one sandbox: the caller waits with its video view
 * invisible until the callee joins room 1001_1002. Once joined, mute toggles, and the callee's
 * hang-up ends both screens, after which the caller returns RESULT_OK. The page reads back the
 * page target and URL parameter it had passed. The second test shows three starts that end at
 * once: a denied camera, a wrong Q, and an intent with no extras.
 */
package com.jaldetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import backend.Backend;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** P3 video call screen: outgoing from the page, incoming from a chat's video message. */
public class VideoCallTest extends CallJobTest {

    /** The intent chatActivity builds when a video message of the chat list is tapped. */
    private Intent chatListVideo(String target, String name, String room, String token) {
        // ACTION_INCOMING_CALL with a room name and a token lets the activity join that room
        // directly.
        return new Intent(context, VideoActivity.class).setAction("ACTION_INCOMING_CALL").putExtra("targetUserID", target)
                .putExtra("targetUserName", name).putExtra("roomName", room).putExtra("token", token);
    }

    @Test
    public void videoCallJoinsRoomMutesAndHangsUp() throws Exception {
        register(1001, "qTaro1001");
        App page = Robolectric.buildActivity(App.class).setup().get();
        ((App) shadowOf(webView(page)).getJavascriptInterface("App")).changeVideoActivity("1002", "Hanako", "apl_mypage", "['id=1001']", 0);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The call is started for result with request code 3, and that result is what returns the
        // page target.
        assertEquals(3, started.requestCode);
        ActivityController<VideoActivity> caller = Robolectric.buildActivity(VideoActivity.class, started.intent).setup();
        idle(0);
        assertFalse(caller.get().isFinishing());
        // Setting up the outgoing call fetches a voiceToken for 1001 from the server.
        assertNotNull(Backend.user(1001).get("voiceToken"));
        View callerVideo = caller.get().findViewById(R.id.video_primary_view);
        assertEquals(View.INVISIBLE, callerVideo.getVisibility());
        Button disconnect = caller.get().findViewById(R.id.video_disconnect_button);
        // The disconnect button is ready once it has lost its text and gained a background image.
        // Both appear only after an asynchronous load, hence the wait.
        waitFor(() -> "".contentEquals(disconnect.getText()) && disconnect.getBackground() != null);
        assertNotNull(((ImageView) caller.get().findViewById(R.id.video_waiting_image)).getDrawable());
        // the images' existence check leaves the app's other requests following redirects
        assertTrue(java.net.HttpURLConnection.getFollowRedirects());

        // The callee is launched after register switches to 1002, joining the room the caller
        // named with the token of 1002.
        register(1002, "qHanako1002");
        ActivityController<VideoActivity> callee = Robolectric.buildActivity(VideoActivity.class,
                chatListVideo("1001", "Taro", "1001_1002", "token-of-1002")).setup();
        idle(0);
        // The callee's join makes the caller's video visible. On the callee's side the waiting
        // image is gone.
        assertEquals(View.VISIBLE, callerVideo.getVisibility());
        assertEquals(View.VISIBLE, callee.get().findViewById(R.id.video_primary_view).getVisibility());
        assertEquals(View.GONE, callee.get().findViewById(R.id.video_waiting_image).getVisibility());

        // Each click toggles the mute button's selected state.
        Button mute = caller.get().findViewById(R.id.video_mute_button);
        mute.performClick();
        assertTrue(mute.isSelected());
        mute.performClick();
        assertFalse(mute.isSelected());

        // the callee hangs up; the caller's screen ends too and hands the page its target back
        callee.get().findViewById(R.id.video_disconnect_button).performClick();
        assertTrue(callee.get().isFinishing());
        assertEquals(context.getString(R.string.video_finished_call), ShadowToast.getTextOfLatestToast());
        idle(0);
        assertTrue(caller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller.get()).getResultCode());
        // The caller's result is delivered to the page as its activity result, and that is what
        // sets the page target and URL parameter.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(caller.get()).getResultIntent());
        assertEquals("apl_mypage", page.recieverBridge.getPageTarget());
        assertEquals("['id=1001']", page.recieverBridge.getUrlParam());
        callee.pause().stop().destroy();
        caller.pause().stop().destroy();
    }

    @Test
    public void videoCallNeedsCameraTokenAndTarget() throws Exception {
        register(1001, "qTaro1001");
        Intent call = new Intent(context, VideoActivity.class).putExtra("targetUserID", "1002").putExtra("targetUserName", "Hanako")
                .putExtra("URLParam", "['Q=qTaro1001','id=1001','toid=1002']").putExtra("mode", 0);   // ChatTelMenu.video_call
        // Camera denied and audio granted, then the dialog's negative button: the screen finishes
        // without fetching a voice token.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, call).setup();
        c.get().onRequestPermissionsResult(PermissionRequest.REQUEST_CODE_VIDEO,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(c.get().isFinishing());
        assertNull(Backend.user(1001).get("voiceToken"));
        c.pause().stop().destroy();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With an unknown Q, create alone finishes the screen and shows msg_error.
        register(1001, "wrongQ");
        ActivityController<VideoActivity> refused = Robolectric.buildActivity(VideoActivity.class, call).create();
        assertTrue(refused.get().isFinishing());
        assertEquals(context.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
        refused.destroy();

        // Without extras there is no target to call, so create finishes the screen.
        ActivityController<VideoActivity> bare = Robolectric.buildActivity(VideoActivity.class).create();
        assertTrue(bare.get().isFinishing());
        bare.destroy();
    }
}
