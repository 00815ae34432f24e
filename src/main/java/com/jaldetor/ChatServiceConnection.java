/*
 * Holds the chat receiver service obtained from the binder while connected, and sets it to null
 * when the connection drops.
 */
package com.jaldetor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection
 * 
 * チャットサービスへのコネクション
 */
class ChatServiceConnection implements ServiceConnection {
	private ChatReceiverService myservice;
	
	public void onServiceConnected(ComponentName className,IBinder service) {
		myservice = ((ChatReceiverService.ServiceBinder) service).getService();
	}
	
	public void onServiceDisconnected(ComponentName className) {
		myservice = null;
	}
}
