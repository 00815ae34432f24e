// Stand-in for the weberknecht client's WebSocket interface, written from WebSocketConnection and
// WebSocketManager (the members they implement and call).
package de.evlaro.weberknecht;

/**
 * One WebSocket connection: an event handler, connect, send text, close.
 */
public interface WebSocket
{
	void setEventHandler(WebSocketEventHandler eventHandler);

	WebSocketEventHandler getEventHandler();

	void connect() throws WebSocketException;

	void send(String data) throws WebSocketException;

	void close() throws WebSocketException;
}
