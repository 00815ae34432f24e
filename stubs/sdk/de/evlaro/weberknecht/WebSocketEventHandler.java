// Stand-in for the weberknecht client's WebSocketEventHandler: the three callbacks that
// ChatReceiverService implements.
package de.evlaro.weberknecht;

public interface WebSocketEventHandler
{
	/** Called inside connect(), on the connecting thread, once the handshake has succeeded. */
	void onOpen();

	/** Called on the receiver thread for each text frame. */
	void onMessage(WebSocketMessage message);

	/** Called from close(), after the close frame is written and the streams are closed. */
	void onClose();
}
