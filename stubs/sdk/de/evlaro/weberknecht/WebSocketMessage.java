// Stand-in for the weberknecht client's WebSocketMessage: the payload of one text frame, as
// WebSocketReceiver hands it to the event handler.
package de.evlaro.weberknecht;

import java.nio.charset.StandardCharsets;

public class WebSocketMessage
{
	private final byte[] payload;

	public WebSocketMessage(byte[] payload)
	{
		this.payload = payload;
	}

	/**
	 * The frame payload decoded as UTF-8.
	 */
	public String getText()
	{
		return new String(payload, StandardCharsets.UTF_8);
	}
}
