/*
 * Builds the chat screen's option menu in one of three forms: a list dialog, a right slide drawer
 * or a popup anchored to a view. All three are filled from get_option_strings and send a pick to
 * the same action methods. The dialog matches picks by string resource id, while the drawer and
 * popup match them by displayed text. The friend and block actions share two integer flags in the
 * activity's preferences, TargetUser_Friend and TargetUser_Block. The labels read these flags to
 * choose add or remove wording, the handlers read them to choose a direction, and the actions
 * write them back only after the server call succeeds.
 */
package com.jaldetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.util.ListDialogBuilder;
import com.jaldetor.util.Logger;

public class ChatOptionMenu {

	private chatActivity chatActivity;
	private String mTargetUserID;
	private Context mContext;
	private String mQ;
	private String mUserID;
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;

	/**
	 * Copies the activity's ids, context and preferences once, so later changes to those activity
	 * fields are not seen here; the single editor made here is reused by all four friend and block
	 * actions.
	 */
	public ChatOptionMenu(chatActivity activity) {
		chatActivity = activity;
		mTargetUserID = activity.mTargetUserID;
		mContext = activity.mContext;
		mPreference = activity.mPreference;

		mQ = activity.mQ;
		mUserID = activity.mUserID;
		mPreferenceEditor = mPreference.edit();
	}
	
	/**
	 * Shows the options as a ListDialogBuilder list backed by the dialog_list_settings array, with
	 * the friend and block labels already matched to the current flags.
	 */
	public void view_option_default() {
		String[] itemsArray = get_option_strings();
        ListDialogBuilder optionDialogBuilder = new ListDialogBuilder(mContext);
        optionDialogBuilder.SetItems(R.array.dialog_list_settings, itemsArray, new ListDialogBuilder.OnItemClickListener(){
        	public void onClick(DialogInterface dialog, int which) {
        		// The handler compares which against string resource ids, so a label's id decides
        		// the action, not its position in the list.
        		if (which == R.string.dialog_list_msg_refresh) {
        			refresh();
        		} else if (which == R.string.dialog_list_msg_profile) {
        			showProfile();
        		} else if (which == R.string.dialog_list_msg_add_friend || which == R.string.dialog_list_msg_remove_friend){
        			// Add and remove labels reach the same branch; the stored flag, 0 meaning not
        			// a friend, picks the direction, so a stale label still toggles from the saved
        			// state.
        			if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
	        			addFriend();
        			} else {
        				removeFriend();
        			}
        		} else if (which == R.string.dialog_list_msg_add_block || which == R.string.dialog_list_msg_remove_block){
        			if (mPreference.getInt("TargetUser_Block", 0) == 0) {
        				addBlock();
        			} else {
        				removeBlock();
        			}
        		} else if (which == R.string.dialog_list_msg_report) {
        			show_normal_report_dialog();
	    		} else if (which == R.string.dialog_list_msg_delete_chat_history) {
	    			delete_chat_history();
	    		}
        	}});
        // The close button only dismisses; no action runs.
        optionDialogBuilder.setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
        optionDialogBuilder.show();
	}
	
	/**
	 * Rebuilds the drawer's list from the current labels and then toggles the drawer, so the add
	 * or remove wording is refreshed before it is shown.
	 */
	public void view_option_slide() {
		String[] itemsArray = get_option_strings();
        final View.OnClickListener optionClickListener = new View.OnClickListener() {

        	@Override
			public void onClick(View v) {
				// Toggles the drawer back before the action runs, so it is out of the way of any
				// dialog or activity restart the action starts.
				chatActivity.mSlideMenu.toggleRightDrawer();
			  	// Matching is on the displayed text against localized strings, so a label only
			  	// acts if it equals one of these strings exactly.
			  	if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_refresh))) {
	    			refresh();
	    		} else if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_profile))) {
	    			showProfile();
		        } else if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_add_friend)) || ((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_remove_friend))) {
	    			if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
	    				addFriend();
	    			} else {
	    				removeFriend();
	    			}
	    		} else if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_add_block)) || ((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_remove_block))) {
	    			if (mPreference.getInt("TargetUser_Block", 0) == 0) {
	    				addBlock();
	    			} else {
	    				removeBlock();
	    			}
		        } else if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_report))) {
		        	show_normal_report_dialog();
	    		} else if (((TextView)v).getText().equals(mContext.getString(R.string.dialog_list_msg_delete_chat_history))) {
	    			delete_chat_history();
	    		}
			}};
        
        LinearLayout slideOptionList = chatActivity.findViewById(R.id.slide);
        // Clearing first keeps repeated openings from stacking duplicate entries.
        slideOptionList.removeAllViews();
		// Each label adds three children in order: the text, a stretched divider image and an
		// empty padding text; for example, seven labels give twenty-one children.
		for (int i=0; i < itemsArray.length; i++) {
			Logger.d(itemsArray[i]);
			TextView optionView = new TextView(chatActivity);
			optionView.setTextAppearance(mContext, R.style.behindMenuItemTitle);
			optionView.setText(itemsArray[i]);
			slideOptionList.addView(optionView);
			
			ImageView horizontalLine = new ImageView(chatActivity);
			horizontalLine.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.divider_horizontal_textfield));
			horizontalLine.setScaleType(ImageView.ScaleType.FIT_XY);
			slideOptionList.addView(horizontalLine);
			
			TextView optionBottomPadding = new TextView(chatActivity);
			optionBottomPadding.setTextAppearance(mContext, R.style.MenuItemPadding);
			slideOptionList.addView(optionBottomPadding);
			// Only the label view gets the listener; divider and padding taps do nothing.
			optionView.setOnClickListener(optionClickListener);
		}
		chatActivity.mSlideMenu.toggleRightDrawer();
	}
	
	public void view_option_simple(View v) {
		String[] itemsArray = get_option_strings();
		final PopupMenu popup_menu = new PopupMenu(chatActivity, v);
		// Item ids and order run from 1 to the label count, so item i shows itemsArray[i-1];
		// dispatch below uses the title, not the id.
		for (int i = 1; i <= itemsArray.length; i++) {
			popup_menu.getMenu().add(1, i, i, itemsArray[i-1]);
		}
		
        popup_menu.show();
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_refresh))) {
	    			refresh();
	    		} else if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_profile))) {
	    			showProfile();
		        } else if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_add_friend)) || item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_remove_friend))) {
	    			if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
	    				addFriend();
	    			} else {
	    				removeFriend();
	    			}
	    		} else if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_add_block)) || item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_remove_block))) {
	    			if (mPreference.getInt("TargetUser_Block", 0) == 0) {
	    				addBlock();
	    			} else {
	    				removeBlock();
	    			}
		        } else if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_report))) {
		        	show_normal_report_dialog();
	    		} else if (item.getTitle().equals(mContext.getString(R.string.dialog_list_msg_delete_chat_history))) {
	    			delete_chat_history();
	    		}
				// Returning true marks every click as handled, including titles that match no
				// branch.
				return true;
			}});
	}
	
	/**
	 * Replaces the add-friend and add-block entries with their remove wording when the matching
	 * flag is non-zero; for example, with TargetUser_Friend 1 and TargetUser_Block 0 only the
	 * friend entry changes.
	 */
	public String[] get_option_strings() {
		String[] itemsArray = chatActivity.getResources().getStringArray(R.array.dialog_list_settings);
        String friendConfirm = mContext.getString(R.string.dialog_list_msg_add_friend);
        String blockConfirm = mContext.getString(R.string.dialog_list_msg_add_block);
        for (int i=0; i < itemsArray.length; i++) {	
        	if (itemsArray[i].equals(friendConfirm) && mPreference.getInt("TargetUser_Friend", 0) != 0) {
        		itemsArray[i] = mContext.getString(R.string.dialog_list_msg_remove_friend);
        	}
        	if (itemsArray[i].equals(blockConfirm) && mPreference.getInt("TargetUser_Block", 0) != 0) {
        		itemsArray[i] = mContext.getString(R.string.dialog_list_msg_remove_block);
        	}
		}
        return itemsArray;
	}
	
	/**
	 * Calls checkunsend on the activity's chat receiver service interface for the target user; a
	 * RemoteException from that call shows a long error toast instead.
	 */
	public void refresh() {
		try 
		{
			chatActivity.chatReceiverServiceIf.checkunsend(mTargetUserID);
		} catch (RemoteException e) {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public void showProfile() {
	  	chatActivity.showProfileDialog();
	}
	
	/**
	 * Sets the friend flag to 1 with a synchronous commit only when Utility.addFriend returns
	 * true, so a failed request leaves the label and toggle direction unchanged; the three actions
	 * below follow the same pattern with their own flag and value.
	 */
	public void addFriend() {
		if (Utility.addFriend(mContext, mQ, mUserID, mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Friend", 1);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_added_friend, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	
	public void removeFriend() {
		if (Utility.removeFriend(mContext, mQ, mUserID, mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Friend", 0);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_removed_friend, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	
	public void addBlock() {
		if (Utility.blockUser(mContext, mQ, mUserID, mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Block", 1);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_blocked, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	
	public void removeBlock() {
		if (Utility.unBlockUser(mContext, mQ, mUserID, mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Block", 0);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_unblocked, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Prompts for free text and, on the positive button, passes it with the target user and the
	 * page name apl_chat.asp to Utility.reportDangerUser; the text is read at click time.
	 */
	public void show_normal_report_dialog(){
		final EditText editText = new EditText(mContext);
		editText.setHint(R.string.msg_report_danger_contents);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ユーザ通報処理
					if(Utility.reportDangerUser(mContext, mQ, mUserID, mTargetUserID, "apl_chat.asp", editText.getText().toString())){
						Toast.makeText(mContext, R.string.msg_success_report_danger_user, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}
		};
		// A null negative listener lets the dialog simply dismiss without reporting.
		new AlertDialog.Builder(mContext)
		.setView(editText)
		.setTitle(R.string.confirm_msg_report_danger_user)
		.setPositiveButton(R.string.confirm_btn_report_danger_user_positive, listener)
		.setNegativeButton(R.string.confirm_btn_report_danger_user_negative, null)
		.show();
	}
	
	/**
	 * Deletes the history through Utility, then finishes and restarts this activity with its own
	 * launch intent so the chat reloads with the same extras.
	 */
	public void delete_chat_history() {
		Utility.deleteChatHistory(mContext, mQ, mUserID, mTargetUserID);
		chatActivity.finish();
		chatActivity.startActivity(chatActivity.getIntent());
	}
}
