/*
 * Lets WebView JavaScript start ChatReceiverService through startReceiver, using the context given
 * to the constructor. Each call creates a new ChatServiceConnection and calls startService again.
 */
package com.jaldetor;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.webkit.JavascriptInterface;

public class SubStartReceiver {
    private Context mainContext = null;
    private ServiceConnection serviceConnection;
    public SubStartReceiver(Context c) {
        mainContext = c;
    }

    @JavascriptInterface
    public void startReceiver(){
        serviceConnection = new ChatServiceConnection();

        Intent ownserviceintent = new Intent(mainContext, ChatReceiverService.class);
        mainContext.startService(ownserviceintent);

    }
}
