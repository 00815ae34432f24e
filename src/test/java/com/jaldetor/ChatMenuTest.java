/*
 * Drives the chat screen under Robolectric against the Backend test server and a Partner socket
 * client to check three things: message deletion, the option popup menu and the call menu. Each
 * test registers user 1001 and opens chatActivity through open(chatIntent(...)). It then acts on
 * views, dialogs and toasts and asserts both the screen's reaction and the server state, read back
 * through Backend and the partner's events. Replies arrive asynchronously, so checks that depend
 * on them go through waitFor. option() is the shared way into the popup menu and relies on
 * ChatMovePage_Right already holding chat_option.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import backend.Backend;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** C8-C10: deleting messages, the option menu, the call menu. */
public class ChatMenuTest extends ChatTestBase {

    /**
     * Login parameters for user 1001 as a JSON array string; every chat intent here carries them,
     * and usesCallMenu expects them back unchanged as urlParam on the settle-menu redirect.
     */
    private static final String PARAM = "[\"id=1001\",\"Q=qTaro1001\"]";

    /** C8: an own message deleted by long press; one the partner deleted, pushed now or found by checkDeleteMessage later. */
    @Test
    public void deletesMessages() throws Exception {
        register(1001, "qTaro1001");
        Partner hanako = partner(1002, "qHanako1002");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", PARAM, 0, 0));
        send(a, "消す予定");
        // Waits both for the server-confirmed row (Status=1) and for the list to show it, so the
        // long press below has a row at position 0.
        waitFor(() -> rows("Status=1").size() == 1 && a.mLogList.getCount() == 1, "sent and listed");
        // The server id of the message just sent; the partner's deleteMessage event must carry it,
        // as a string, in serverChatId.
        int own = (Integer) lastMessage().get("id");

        // The long press opens an item dialog; item 0 and then the positive button confirm
        // deletion of the own message.
        row(a, 0).findViewById(R.id.chat_list_block_linear).performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.dialog_complete_delete), toast());
        assertEquals(String.valueOf(own), hanako.next("deleteMessage").get("serverChatId"));
        // The local row is checked by waiting, not at once, because it goes only after the
        // server's deleteMessageSendResult comes back.
        waitFor(() -> rows(null).isEmpty(), "own row removed after deleteMessageSendResult");
        // The Backend keeps the message and flags it deleted.
        assertEquals(true, lastMessage().get("deleted"));

        hanako.send("sendMessage", "toId", "1001", "message", "やっぱり消す", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "8", "forced", 1);
        // The pushed message's server id is read from the messageId of the first entry in the
        // partner's sendMessageResult.
        int pushed = Integer.parseInt(String.valueOf(Partner.first(hanako.next("sendMessageResult")).get("messageId")));
        waitFor(() -> rows("ServerChatID=?", String.valueOf(pushed)).size() == 1, "received");
        // deleteMessageSend carries a list of server ids; with the screen open, the matching row
        // disappears without any user action.
        hanako.send("deleteMessageSend", "dataList", List.of(pushed));
        waitFor(() -> rows(null).isEmpty(), "row removed by the pushed deleteMessage");

        hanako.send("sendMessage", "toId", "1001", "message", "寝てる間に消す", "albumID", "0", "movieID", "0", "mode", 0, "deviceChatID", "9", "forced", 1);
        int later = Integer.parseInt(String.valueOf(Partner.first(hanako.next("sendMessageResult")).get("messageId")));
        waitFor(() -> rows("ServerChatID=?", String.valueOf(later)).size() == 1, "received");
        // The device restarts before the deletion is sent, so the row can only go through
        // checkDeleteMessage when the chat opens again.
        restartDevice();
        hanako.send("deleteMessageSend", "dataList", List.of(later));
        // Reading the result first makes sure the server has recorded the deletion before the chat
        // reopens.
        hanako.next("deleteMessageSendResult");
        open(chatIntent("1002", "Hanako", "apl_mypage", PARAM, 0, 0));
        waitFor(() -> rows(null).isEmpty(), "row removed after checkDeleteMessage");
    }

    /** Opens the option menu by the move button the settings made "chat_option" and picks the item with this title. */
    private void option(chatActivity a, int title) {
        a.findViewById(R.id.move_btn_Right).performClick();
        // The move button builds a fresh popup each time; Robolectric keeps the most recently
        // shown one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles are compared as resolved strings, so an item is found whatever its position
            // in the menu.
            if (item.getTitle().equals(context.getString(title))) {
                // The click goes straight to the popup's registered listener, just as a real tap
                // on the item would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + context.getString(title));
    }

    /** C9: friend, block, profile, report and delete-history from the option menu. */
    @Test
    public void usesOptionMenu() throws Exception {
        register(1001, "qTaro1001");
        // The settings are stored by the first open; the assertion below shows the right move
        // button is set to chat_option only after that, so a second screen is opened for the menu.
        open(chatIntent("1002", "Hanako", "apl_mypage", PARAM, 0, 0)).finish();
        assertEquals("chat_option", prefs().getString("ChatMovePage_Right", ""));
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", PARAM, 0, 0));
        send(a, "はじめまして");
        waitFor(() -> rows("Status=1").size() == 1, "sent");

        // Each pair toggles: add, then remove, with the Backend user's friends or blocks list
        // checked after every step.
        option(a, R.string.dialog_list_msg_add_friend);
        assertEquals(List.of(1002), Backend.user(1001).get("friends"));
        assertEquals(context.getString(R.string.msg_added_friend), toast());
        option(a, R.string.dialog_list_msg_remove_friend);
        assertEquals(List.of(), Backend.user(1001).get("friends"));
        option(a, R.string.dialog_list_msg_add_block);
        assertEquals(List.of(1002), Backend.user(1001).get("blocks"));
        option(a, R.string.dialog_list_msg_remove_block);
        assertEquals(List.of(), Backend.user(1001).get("blocks"));
        assertEquals(context.getString(R.string.msg_unblocked), toast());

        // With the server's profile the dialog, titled with the app name and the partner's name,
        // lists three rows, the third reading Osaka.
        option(a, R.string.dialog_list_msg_profile);
        assertEquals("[Jaldetor]Hanako", shadowOf(dialog()).getTitle().toString());
        ListView list = shadowOf(dialog()).getView().findViewById(R.id.profileList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Osaka", ((Dialog_ProfileRow) list.getAdapter().getItem(2)).getContent());
        // Three tab-separated entries: Age,23, then Hobby with an empty content, then Area with no
        // comma; the list then has 4 rows, an empty content at index 2 and Area as the title at
        // index 3.
        prefs().edit().putString("TargetUser_ProfileData", "Age,23\tHobby,\tArea").commit();
        option(a, R.string.dialog_list_msg_profile);
        list = shadowOf(dialog()).getView().findViewById(R.id.profileList);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("", ((Dialog_ProfileRow) list.getAdapter().getItem(2)).getContent());
        assertEquals("Area", ((Dialog_ProfileRow) list.getAdapter().getItem(3)).getTitle());

        // The report dialog's view is the EditText itself; the report is filed with page
        // apl_chat.asp and the typed text as contents.
        option(a, R.string.dialog_list_msg_report);
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText("しつこい");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("apl_chat.asp", Backend.reports().get(0).get("page"));
        assertEquals("しつこい", Backend.reports().get(0).get("contents"));

        // Deleting the history clears the local rows, finishes the screen and starts it again with
        // the same intent; the server's restoreChatHistory then returns an empty ChatData for
        // 1001.
        option(a, R.string.dialog_list_msg_delete_chat_history);
        assertTrue(rows(null).isEmpty());
        assertTrue(a.isFinishing());
        assertEquals(a.getIntent(), shadowOf(a).getNextStartedActivity());
        assertEquals("history hidden on the server", 0, new org.json.JSONObject(fetch("https://localhost/app_gateway.php"
                + "?filename=api_gateway&mode=restoreChatHistory&id=1001&Q=qTaro1001")).getJSONArray("ChatData").length());
    }

    /** C10: the header button opens the call menu; a call the server allows starts the voice screen, a refused one leads to RedirectTo. */
    @Test
    public void usesCallMenu() throws Exception {
        register(1001, "qTaro1001");
        chatActivity a = open(chatIntent("1002", "Hanako", "apl_mypage", PARAM, 0, 0));

        // The header button shows a two-item call dialog whose title contains the partner's name.
        a.findViewById(R.id.chat_option_btn).performClick();
        assertTrue(shadowOf(dialog()).getTitle().toString().contains("[Jaldetor]Hanako"));
        assertEquals(2, shadowOf(dialog()).getItems().length);
        // With the default settings item 0 is allowed: VoiceActivity starts for a result with the
        // target id, the name and a URLParam of single-quoted Q, id and toid entries.
        shadowOf(dialog()).clickOnItem(0);
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VoiceActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("1002", voice.getStringExtra("targetUserID"));
        assertEquals("Hanako", voice.getStringExtra("targetUserName"));
        assertEquals("['Q=qTaro1001','id=1001','toid=1002']", voice.getStringExtra("URLParam"));

        // With KakinMode 2 and VoiceCallPoint 500 the same call is refused: nothing starts, and a
        // dialog beginning with ポイントが不足 appears; its Yes opens App at apl_settle_menu with PARAM
        // as urlParam.
        Backend.updateSetting(1001, "KakinMode", 2);
        Backend.updateSetting(1001, "VoiceCallPoint", 500);
        a.findViewById(R.id.chat_option_btn).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        assertTrue(dialogText().startsWith("ポイントが不足"));
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent redirect = shadowOf(a).getNextStartedActivity();
        assertEquals(App.class.getName(), redirect.getComponent().getClassName());
        assertEquals("apl_settle_menu", redirect.getStringExtra("pageTarget"));
        assertEquals(PARAM, redirect.getStringExtra("urlParam"));
    }
}
