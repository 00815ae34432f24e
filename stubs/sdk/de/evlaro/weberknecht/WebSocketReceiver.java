// Stand-in for the weberknecht client's WebSocketReceiver: the thread that reads hixie-76 frames
// from the socket for WebSocketConnection.
package de.evlaro.weberknecht;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text frames (0x00, UTF-8 bytes, 0xFF) and hands each to the connection's event handler.
 * The loop ends on end of stream, a read error, the server's close frame (0xFF 0x00) or any other
 * byte outside a frame; unless stopit() asked for the end, it then calls
 * WebSocketConnection.handleReceiverError(), which closes the connection.
 * An exception thrown by onMessage is printed and the next frame is read.
 */
public class WebSocketReceiver extends Thread
{
	private final InputStream input;
	private final WebSocketConnection websocket;

	private volatile boolean running = false;
	private volatile boolean stopRequested = false;

	public WebSocketReceiver(InputStream input, WebSocketConnection websocket)
	{
		super("WebSocketReceiver");
		this.input = input;
		this.websocket = websocket;
		setDaemon(true);
		running = true;
	}

	@Override
	public void run()
	{
		ByteArrayOutputStream frame = null;

		try {
			while (!stopRequested) {
				int b = input.read();
				if (b == -1) {
					break;
				}

				if (frame == null) {
					if (b == 0x00) {
						// start of a text frame
						frame = new ByteArrayOutputStream();
					} else {
						// 0xFF is the close frame; anything else is not a text frame
						break;
					}
				} else if (b == 0xFF) {
					deliver(frame.toByteArray());
					frame = null;
				} else {
					frame.write(b);
				}
			}
		} catch (IOException ioe) {
			// the stream was closed or broke: handled below
		}

		running = false;

		if (!stopRequested) {
			websocket.handleReceiverError();
		}
	}

	private void deliver(byte[] payload)
	{
		try {
			WebSocketEventHandler handler = websocket.getEventHandler();
			if (handler != null) {
				handler.onMessage(new WebSocketMessage(payload));
			}
		} catch (Exception e) {
			// a bad frame must not end the receiver
			e.printStackTrace();
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public void stopit()
	{
		stopRequested = true;
		running = false;
	}
}
