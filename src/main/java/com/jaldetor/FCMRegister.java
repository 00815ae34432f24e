/*
 * Registers the device for Firebase push through the inherited GCMRegister flow, retrying once a
 * minute until the server accepts the token. A timer started by Regist calls registerInBackground.
 * A success sets the shared inRegist flag, which the next tick reads and then cancels the timer.
 */
package com.jaldetor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldetor.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class FCMRegister extends GCMRegister
{
    // コンストラクター
    public FCMRegister(Context c, String Q, String id)
    {
    	super(c, Q, id);
    	TAG = "FCMRegister";
    	Logger.d(TAG, "FCMRegister");
    }
    
    //  注册
    @Override
    public void Regist(String url)
    {
    	// Loads any stored registration into tempRegID and clears inRegist, so each call restarts
    	// retrying even after an earlier success.
    	tempRegID = getRegistrationId();
    	inRegist = false;
    	try 
    	{
    		final Timer timer = new Timer();
    		// The first run is immediate and repeats every 60000 ms; after a success one more tick
    		// runs, and that tick only cancels.
    		timer.schedule(new TimerTask() {
    			public void run() {
    				Logger.d(TAG, "REGIST START:" + inRegist);
    				if( inRegist ) 
    				{
    					Logger.d(TAG, "REGIST CANCEL");
    					timer.cancel();
    				} else
    				{
    					Logger.d(TAG, "REGIST STARTED");
    					registerInBackground();
    				}
    			}
    		}, 0, 60000);
    	} catch (Exception e) {}
    }
	
    @Override
	public void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {

					String token = FirebaseInstanceId.getInstance().getToken();
					Logger.d(TAG, "token::" + (token != null ? "received" : "null"));

					// Once the server accepts, the token is stored, GCMReg is set true, an open
					// WebSocket is closed and ChatReceiverService is stopped if running, before
					// inRegist marks success.
					if ( ServerRegist(token) )
					{
						storeRegistrationId(token);
						SharedPreferences.Editor prefEditor = sharedPreferences.edit();
				        prefEditor.putBoolean("GCMReg", true);
				        prefEditor.apply();
				        if (WebSocketManager.isOpend())
				        {
				        	WebSocketManager.close();
				        }
				        if ( Utility.isServiceRunning(context, ChatReceiverService.class) )
				        {
				        	context.stopService(new Intent(context, ChatReceiverService.class));
				        	Logger.d(TAG, "ChatReceiverService stop");
				        }
				        inRegist = true;
				    }	
					else {
						msg = "PAL ERROR";
					}
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				// An empty message means success; onPostExecute sets GCMReg false for any
				// non-empty one, whether the server refused or an exception was caught.
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Logger.d(TAG, msg);
				if(!msg.equals(""))
				{
					SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			        prefEditor.putBoolean("GCMReg", false);
			        prefEditor.apply();
				}
			}
		}.execute(null, null, null);
	}
    
}
