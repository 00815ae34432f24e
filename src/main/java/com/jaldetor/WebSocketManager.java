/*
 * Keeps one process-wide WebSocket connection in static fields, with connect, send and close and
 * an opened flag. connect creates the connection when none exists. When one exists, connect sends
 * a heartbeat JSON and, if that send fails, replaces the connection with a new one using the given
 * handler. Setting AppOperate to 0 makes connect return without doing anything. close resets the
 * fields so that the next connect starts from a new connection.
 */
package com.jaldetor;

import com.jaldetor.util.Logger;

import de.evlaro.weberknecht.WebSocket;
import de.evlaro.weberknecht.WebSocketConnection;
import de.evlaro.weberknecht.WebSocketEventHandler;
import de.evlaro.weberknecht.WebSocketException;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import net.arnx.jsonic.JSON;

import receiver.Bean.HeartbeatBean;

public class WebSocketManager {

    /**
     * Null until the first connect and again after close.
     */
    private static WebSocket websocket;

    private static String Tag = "WebSocketManager";

    /**
     * Set only by connect and close, so it reports the last outcome of those calls.
     */
    private static boolean webSocketOpened = false;
    /**
     * 0 disables connect; any other value, including the default 1, allows it.
     */
    private static Integer AppOperate = 1;

    /**
     * websocket接続確認
     * @return Boolean
     */

    public static boolean isOpend(){

        return webSocketOpened;

    }

    /**
     * アプリの状態を設定
     * @param _AppOperate
     */
    public static void setAppOperate(Integer _AppOperate){

        AppOperate = _AppOperate;

    }

    /**
     * websocket接続処理
     * @param Address
     * @param EventHandler
     */

    public static void connect(String Address,WebSocketEventHandler EventHandler) throws SocketTimeoutException {

        if(AppOperate == 0){
            return;
        }

        try {

        URI ServerURI = new URI(Address);

        Logger.d(Tag,"websocket connect:" + websocket);


            // ソケット通信及び送受信用スレッドの生成
            if(websocket == null){

                websocket = new WebSocketConnection(ServerURI);

                //ハンドラー設定
                websocket.setEventHandler(EventHandler);

                // Only connect takes this lock; send and close do not.
                synchronized(websocket){
                        //WebSocket接続
                    try{
                        websocket.connect();
                        webSocketOpened = true;

                    } catch (ArrayIndexOutOfBoundsException e){
                        e.printStackTrace();
                    Logger.d(Tag,"ArrayIndexOutOfBoundsException " + e.getMessage());
                        webSocketOpened = false;
                    } catch (Exception e) {
                        Logger.d(Tag,"Exception " + e.getMessage());
                        e.printStackTrace();
                        webSocketOpened = false;
                    }

                }

            }else{

                synchronized (websocket){
                    try{
                        HeartbeatBean msg = new HeartbeatBean();
                        String JsonMsg = JSON.encode(msg);
                        // The heartbeat doubles as a liveness probe: send returns false when the
                        // library throws.
                        boolean sendFlg = WebSocketManager.send(JsonMsg);
                        if(!sendFlg){
                            websocket = new WebSocketConnection(ServerURI);
                            //ハンドラー設定
                            websocket.setEventHandler(EventHandler);

                            //WebSocket接続
                            websocket.connect();
                            webSocketOpened = true;
                        }

                    }catch(WebSocketException e){
                        Logger.d(Tag,"WebSocketException " + e.getMessage());
                        e.printStackTrace();
                        webSocketOpened = false;
                    }catch (Exception e) {
                        Logger.d(Tag,"Exception " + e.getMessage());
                        e.printStackTrace();
                        webSocketOpened = false;
                    }
                }

            }

        } catch (URISyntaxException e) {
            Logger.d(Tag,"URISyntaxException " + e.getMessage());
            e.printStackTrace();
            webSocketOpened = false;
        }catch (WebSocketException e) {
            e.printStackTrace();
            Logger.d(Tag,"WebSocketException " + e.getMessage());
            webSocketOpened = false;
        }catch (Exception e) {
            e.printStackTrace();
            Logger.d(Tag,"WebSocketException " + e.getMessage());
            webSocketOpened = false;
        }
    }

    /**
     * メッセージ送信
     * @param Message
     * @return Response
     */

    public static boolean send(String Message){

        // True once the library send returns without throwing; any exception, including a null
        // websocket before connect, gives false.
        boolean Response = false;
        try{
            Logger.d(Tag,"send" + Message);
            websocket.send(Message);
            Response = true;
        } catch (WebSocketException e) {
            Logger.d(Tag,"send err WebSocketException:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.d(Tag,"send err Exception:" + e.getMessage());
            e.printStackTrace();
        }

        return Response;

    }

    /**
     * websocket接続切断
     */

    public static void close(){

        try{
            // Needs an existing connection: only WebSocketException is caught here. A close that
            // throws has still closed the connection (a peer that is gone fails the close frame).
            websocket.close();
            // Clearing the reference makes the next connect build a new connection.
            webSocketOpened = false;
            websocket = null;
            Logger.d(Tag,"websocket:Close");
        } catch (WebSocketException e) {
            Logger.d(Tag,"close err "  + e.getMessage());
            e.printStackTrace();
            // The same reset as on success, so a close that throws still leaves the manager ready
            // for a new connect.
            webSocketOpened = false;
            websocket = null;
        }

    }

}
