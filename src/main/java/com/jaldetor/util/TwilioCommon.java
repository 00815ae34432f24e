/*
 * Fetches a Twilio Voice access token from the app's API gateway. When a token comes back, it
 * registers the device's FCM token with Twilio Voice for incoming call invites and logs the
 * outcome through one listener created with the object. Both token methods send the same request
 * fields. Each returns an empty string when the use_twilio_voice resource flag is false, when the
 * response is null, or when VoiceToken cannot be read.
 */
package com.jaldetor.util;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;
import com.jaldetor.R;
import com.jaldetor.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioCommon {
    private static final String TAG = "TwilioCommon";
    /**
     * Created once per instance and reused for every registration made by either token method.
     */
    private RegistrationListener voiceRegistrationListener = registrationTwilioVoiceListener();

    //Identityを取得する("client:"を除去)
    public String getAppIdentity(String identityClient){
        // String.replace removes every occurrence, not only a prefix: "client:alice" becomes
        // "alice".
        return identityClient.replace("client:", "");
    }

    //トークン取得(ボイスの場合)
    public String getTwilioVoiceAccessToken(Context context, String userQ, String userId, String packageName) {
        String tokenKey = "";
        //オプションで音声通話を使用しない場合は取得しない
        if( !context.getResources().getBoolean(R.bool.use_twilio_voice)){
            return tokenKey;
        }
        // Request fields passed to Utility.getAPIResult, which returns the parsed JSON or null.
        HashMap<String, String> HashItems = new HashMap<>();
        HashItems.put("filename", "api_gateway");
        HashItems.put("mode", "ProvideVoiceToken");
        HashItems.put("Q", userQ);
        HashItems.put("id", userId);
        HashItems.put("package", packageName);
        HashItems.put("os", "1");
        JSONObject responseApi = Utility.getAPIResult(context, HashItems);
        if( responseApi != null) {
            try {
                // Registration runs only after VoiceToken is read; if getString throws,
                // registration is skipped and the empty string is returned.
                tokenKey = responseApi.getString("VoiceToken");
                registerForCallInvites(context,tokenKey,voiceRegistrationListener);
            } catch (JSONException e) {
                Logger.d(TAG, "finish due to failure get acceccToken");
            }
        }
        return tokenKey;
    }

    //FCMに登録する
    private void registerForCallInvites(Context context, String accessToken, RegistrationListener voiceRegistrationListener) {
        // getToken returns null while no FCM token is available yet, and then registration is
        // silently skipped.
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null) {
            Logger.i(TAG, "Registering with FCM");
            Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, voiceRegistrationListener);
        }
    }

    //登録用のListener取得(ボイス用)
    public RegistrationListener registrationTwilioVoiceListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Logger.d(TAG, "Successfully registered FCM " + fcmToken);
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                // Combines the numeric error code and the message into one error log line, for
                // example "Registration Error: 20101, ...".
                String message = String.format("Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
                Logger.e(TAG, message);
            }
        };
    }

    //トークン取得(ビデオの場合)
    public String getTwilioVideoAccessToken(Context context, String userQ, String userId, String packageName) {
        String tokenKey = "";
        //オプションで音声通話を使用しない場合は取得しない
        if( !context.getResources().getBoolean(R.bool.use_twilio_voice)){
            return tokenKey;
        }
        HashMap<String, String> HashItems = new HashMap<>();
        HashItems.put("filename", "api_gateway");
        HashItems.put("mode", "ProvideVoiceToken");
        HashItems.put("Q", userQ);
        HashItems.put("id", userId);
        HashItems.put("package", packageName);
        HashItems.put("os", "1");
        JSONObject responseApi = Utility.getAPIResult(context, HashItems);
        if( responseApi != null) {
            try {
                tokenKey = responseApi.getString("VoiceToken");
                registerForCallInvites(context,tokenKey,voiceRegistrationListener);
            } catch (JSONException e) {
                Logger.d(TAG, "finish due to failure get acceccToken");
            }
        }
        return tokenKey;
    }
}
