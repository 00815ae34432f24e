/*
 * Offers voice and video calls to the chat's target user in a list dialog, then launches
 * VoiceActivity or VideoActivity for a result. The dialog's title, item array and items depend on
 * two preference flags and the Display_Video_Call resource. Each call must first pass the
 * activity's checkCall gate with its own limit key. Both launches carry the same Q, id and toid
 * parameters.
 */
package com.jaldetor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jaldetor.util.ListDialogBuilder;
import com.jaldetor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatTelMenu {
	private chatActivity chatActivity;
	private String mTargetUserID;
	private String mTargetUserName;
	private String mTargetUserOriginalName;
	private Context mContext;
	private String mQ;
	private String mUserID;
	private SharedPreferences mPreference;

	public ChatTelMenu(chatActivity activity) {
		chatActivity = activity;
		mTargetUserID = activity.mTargetUserID;
		mTargetUserName = activity.mTargetUserName;
		mTargetUserOriginalName = activity.mTargetUserOriginalName;
		mContext = activity.mContext;
		mPreference = activity.mPreference;

		mQ = activity.mQ;
		mUserID = activity.mUserID;
	}
	
	public void view_Tel_default() {
        // Video counts as on only when the preference is 1 and the resource allows video calls;
        // any other stored value means off.
        int Fvoice = mPreference.getInt("TargetUser_VoiceSetting", 0) == 1 ? 1 : 0;
        int Fvideo = (mPreference.getInt("TargetUser_VideoSetting", 0) == 1 && mContext.getResources().getBoolean(R.bool.Display_Video_Call))? 1 : 0;
        int telDialog;

        StringBuilder msgBuilder = new StringBuilder();
        List<String> strlist = new ArrayList<String>();

        // Resulting cases: both off uses the off array with only Cancel; both on uses the on array
        // with voice, video and Cancel. Voice only ends on the voice array with voice and Cancel,
        // and its title adds the video-off note only if video display is enabled. Video only ends
        // on the video array with video, Cancel and a voice-off note.
        if(Fvoice == 0 && Fvideo == 0){
            telDialog = R.array.dialog_tel_list_settings_off;
            msgBuilder.append(mContext.getString(R.string.dialog_call_msg_title_off).replace("{Name}", mTargetUserName));
        }else{
            telDialog = R.array.dialog_tel_list_settings_on;
            msgBuilder.append(mContext.getString(R.string.dialog_call_msg_title_on).replace("{Name}", mTargetUserName));
            if(Fvoice != 0){
                strlist.add(mContext.getString(R.string.dialog_list_msg_voicecall_on));
            }else{
                telDialog = R.array.dialog_tel_list_settings_video;
                msgBuilder.append("\n" + mContext.getString(R.string.dialog_list_msg_voicecall_off));
            }
            if(Fvideo != 0){
                strlist.add(mContext.getString(R.string.dialog_list_msg_videocall_on));
            }else{
                telDialog = R.array.dialog_tel_list_settings_voice;
                if(mContext.getResources().getBoolean(R.bool.Display_Video_Call)){
                    msgBuilder.append("\n" + mContext.getString(R.string.dialog_list_msg_videocall_off));
                }
            }
        }
		strlist.add(mContext.getString(R.string.dialog_list_msg_cancel));

        ListDialogBuilder telDialogBuilder = new ListDialogBuilder(mContext);
        telDialogBuilder.setTitle(msgBuilder);
        telDialogBuilder.SetItems(telDialog,
                strlist.toArray(new String[strlist.size()]),
                new ListDialogBuilder.OnItemClickListener() {
                    // Only the voice-on and video-on ids act; Cancel matches neither, so it starts
                    // nothing.
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == R.string.dialog_list_msg_voicecall_on) {
                            if ( chatActivity.checkCall("VoiceCallTimeLimit") ){
                                voice_call();
                            }
                        } else if (which == R.string.dialog_list_msg_videocall_on){
                            if ( chatActivity.checkCall("VideoCallTimeLimit") ){
                                video_call();
                            }
                        }
                    }});
        telDialogBuilder.show();
	}	
	
	public void voice_call() {
		// For Q abc, user 1 and target 2 this builds ['Q=abc','id=1','toid=2'].
		String urlParam = "['Q=" + mQ + "','id=" + mUserID + "','toid=" + mTargetUserID + "']";
		Intent intentVoice = new Intent(chatActivity, com.jaldetor.VoiceActivity.class);
 		intentVoice.putExtra("targetUserID",mTargetUserID);
		intentVoice.putExtra("targetUserName",mTargetUserOriginalName);
 		intentVoice.putExtra("URLParam",urlParam);
		intentVoice.putExtra("isRandomCall",false);
 		intentVoice.putExtra("mode",0);
 		Logger.d("DEBUG", "start voice Activity");
		// Request code 2 here and 3 for video let a returning result be told apart by which call
		// produced it.
		chatActivity.startActivityForResult(intentVoice,2);
	}
	
	public void video_call() {
		// Rechecks the resource, so a direct call does nothing when video calls are disabled.
		if (chatActivity.getResources().getBoolean(R.bool.Display_Video_Call))
		{
			String urlParam = "['Q=" + mQ + "','id=" + mUserID + "','toid=" + mTargetUserID + "']";
			Intent intentVideo = new Intent(chatActivity, com.jaldetor.VideoActivity.class);
			intentVideo.putExtra("targetUserID",mTargetUserID);
			intentVideo.putExtra("targetUserName",mTargetUserOriginalName);
			intentVideo.putExtra("URLParam",urlParam);
			intentVideo.putExtra("mode",0);
			Logger.d("DEBUG", "start video Activity");
			chatActivity.startActivityForResult(intentVideo,3);
		}
	}
}
