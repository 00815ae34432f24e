package de.evlaro.weberknecht;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal WebSocket client: text frames are 0x00, UTF-8 bytes, 0xFF, and the handshake ends with a
 * 16-byte server response.
 */
public class WebSocketConnection implements WebSocket
{
	private URI 					url 	= null;
	private WebSocketEventHandler 	eventHandler = null; 
	/**
	 * Volatile because the receiver thread reads it through handleReceiverError.
	 */
	private volatile boolean 		connected = false;
	
    private Socket 					socket 		= null;
    private InputStream 			input		= null;
    private BufferedOutputStream 	output 		= null;
    
    private WebSocketReceiver 		receiver 	= null;
    
    private WebSocketHandshake		handshake	= null;
    
	
    /**
     * Creates a WebSocket connection for the given URL with the given origin
     * header value.
     * 
     * @param url
     *            The URL of the WebSocket service.
     * @param origin
     *            The value for the origin header field.
     * @throws WebSocketException
     *             If the WebSocket could not be created.
     */
    public WebSocketConnection(URI url, String origin) throws WebSocketException {
        this.url = url;
        handshake = new WebSocketHandshake(url, origin);
    }
    
    /**
     * Creates a WebSocket connection for the given URL.
     * 
     * @param url
     *            The URL of the WebSocket service.
     * @throws WebSocketException
     *             If the WebSocket could not be created.
     */
    public WebSocketConnection(URI url) throws WebSocketException {
       this(url, null);
    }
    
	public void setEventHandler(WebSocketEventHandler eventHandler) 
	{
		this.eventHandler = eventHandler;
	}
	
	
	public WebSocketEventHandler getEventHandler() 
	{
		return eventHandler;
	}
	

        @Override
	public void connect() throws WebSocketException
	{
		try {
			if (connected) {
				throw new WebSocketException("already connected");
			}
			
			// create socket
			socket = createSocket();
	
			// get streams
			input = socket.getInputStream();
			output = new BufferedOutputStream(socket.getOutputStream()); 
	
			// web socket handshake
			output.write(handshake.getHandshake());
			output.flush();
			
			boolean responseFinished = false; 
			
			// Holds one header line; a line of 2000 bytes or more fails the handshake.
			byte[] byteBuffer = new byte[2000];
			
			// true while the status line and header lines are being read
			boolean readingHeaders = true;
			ArrayList<String> headerLines = new ArrayList<String>();
			byte[] serverResponse = new byte[16];
			
			int index = 0;
			while (!responseFinished) {
				int b = input.read();
				if (b == -1) {
					throw new WebSocketException("connection closed during handshake");
				}
				if (index >= byteBuffer.length) {
					throw new WebSocketException("handshake header line too long");
				}
				byteBuffer[index] = (byte)b;
				index++;
				
				if (!readingHeaders) {
					// after the blank line the 16-byte server response follows
					serverResponse[index-1] = byteBuffer[index-1];
					
					if (index == 16) {
						responseFinished = true;
					}
					continue;
				}
	
				if (index >= 2
						&& byteBuffer[index-1] == 10 
						&& byteBuffer[index-2] == 13) {

					// The whole 2000-byte buffer is decoded; the trailing zero bytes are removed
					// by trim(), which strips every char up to U+0020.
					String line = new String(byteBuffer, "UTF-8");
					
					if (line.trim().equals("")) {
						readingHeaders = false;
					} else {
						headerLines.add(line.trim());
					}
					byteBuffer = new byte[2000];
					index = 0;
				}
			}
			
			if (headerLines.isEmpty()) {
				throw new WebSocketException("missing server status line");
			}
			// The first collected line is the status line; it is removed before the rest are
			// parsed as headers.
			handshake.verifyServerStatusLine(headerLines.get(0));
			handshake.verifyServerResponse(serverResponse);
			
			headerLines.remove(0);
			
			HashMap<String, String> headers = new HashMap<String, String>();
			for (String line : headerLines) {
				// Limit 2 keeps any later ": " inside the value; a header line without ": " fails
				// the handshake.
				String[] pair = line.split(": ", 2);
				if (pair.length != 2) {
					throw new WebSocketException("invalid handshake header line: " + line);
				}
				headers.put(pair[0], pair[1]);
			}
			handshake.verifyServerHandshakeHeaders(headers);
	
			// The receiver starts reading before connected is set, and eventHandler must already
			// be set, since onOpen is called on it directly.
			receiver = new WebSocketReceiver(input, this);
			receiver.start();
			
			connected = true;
			eventHandler.onOpen();
			
		} catch (WebSocketException wse) {
			closeFailedSocket();
			throw wse;
		
		} catch (IOException ioe) {
			closeFailedSocket();
            throw new WebSocketException("error while connecting: " + ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Closes the socket of a connect that failed; a connection already open is left alone.
	 */
	private void closeFailedSocket()
	{
		if (!connected && socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				// the socket is given up either way
			}
		}
	}


        @Override
	public synchronized void send(String data) throws WebSocketException
	{
		if (!connected) {
			throw new WebSocketException("error while sending text data: not connected");
		}
		
		try {
            output.write(0);
            output.write(data.getBytes("UTF-8"));
            output.write(255);
            output.flush();
            
		} catch (UnsupportedEncodingException uee) {
            throw new WebSocketException("error while sending text data: unsupported encoding", uee);

		} catch (IOException ioe) {
            throw new WebSocketException("error while sending text data", ioe);
        }
	}
	

	/**
	 * Called from the receiver thread; it closes only while still connected. The connection is
	 * closed and onClose fired even when the close frame cannot be written; that error is printed.
	 */
	public void handleReceiverError() 
	{		 
		try {
			if (connected) {
				close();
			}
			
		} catch (WebSocketException wse) {
			wse.printStackTrace();
		} 
	}
	
	
        @Override
	public synchronized void close() throws WebSocketException 
	{
		// A second close returns here because sendCloseHandshake has cleared connected.
		if (!connected) {
			return;
		}
		
		try {
			sendCloseHandshake();
		} finally {
			// A peer that is gone fails the close frame, and then the flush of the output on closing;
			// the connection is closed and reported all the same.
			if (receiver.isRunning()) {
				receiver.stopit();
			}
			
			try {
				closeStreams();
			} finally {
				eventHandler.onClose();
			}
		}
	}
	
	
	private synchronized void sendCloseHandshake() throws WebSocketException 
	{
		if (!connected) {
			throw new WebSocketException("error while sending close handshake: not connected");
		}
		
		try {
			// The close frame is 0xFF followed by 0x00.
			output.write(255);
	        output.write(0);
	        output.flush();

	    } catch (IOException ioe) {
			connected = false;
            throw new WebSocketException("error while sending close handshake", ioe);
        }
		
		// Cleared also when writing the close frame throws (above).
		connected = false;
	}
	
	
	private Socket createSocket() throws WebSocketException
	{
		String scheme = url.getScheme();
		String host = url.getHost();
		int port = url.getPort();
		
		Socket socket = null;
		
		if (scheme != null && scheme.equals("ws")) {
			// create clean socket and use it later for an unsecure WebSocket connection
			try {
				// A URI without a port uses 80 for ws and 443 for wss.
				if (port == -1) {
					port = 80;
				}
				InetSocketAddress socketAddress = new InetSocketAddress(host, port);
				socket = new Socket();
	            // The plain socket waits at most 1000 ms to connect; the secure socket is created
	            // with no connect timeout.
	            socket.connect(socketAddress, 1000);
	            
			} catch (UnknownHostException uhe) {
	            throw new WebSocketException("unknown host: " + host, uhe);
	            
			} catch (IOException ioe) {
	            throw new WebSocketException("error while creating socket to " + url, ioe);
	            
			} catch (Exception e) {
                throw new WebSocketException("error " + url, e);
            }
			
		} else if (scheme != null && scheme.equals("wss")) {
			// create secure socket (SSL) and use it later for a secure WebSocket connection
			try {
				if (port == -1) {
					port = 443;
				}
				
		        SocketFactory factory = SSLSocketFactory.getDefault();
		        socket = factory.createSocket(host, port);
		        // The certificate must name the host; the check runs in the TLS handshake.
		        SSLParameters params = ((SSLSocket) socket).getSSLParameters();
		        params.setEndpointIdentificationAlgorithm("HTTPS");
		        ((SSLSocket) socket).setSSLParameters(params);
		        
			} catch (UnknownHostException uhe) {
	            throw new WebSocketException("unknown host: " + host, uhe);
	            
			} catch (IOException ioe) {
	            throw new WebSocketException("error while creating secure socket to " + url, ioe);
		    }
		} else {
            throw new WebSocketException("unsupported protocol: " + scheme);
		}
		
		return socket;
	}
	
	
	private void closeStreams() throws WebSocketException 
	{		 
		try {
			// If input.close() throws, output and socket are not closed.
			input.close();
			output.close();
			socket.close();
	
		} catch (IOException ioe) {
            throw new WebSocketException("error while closing websocket connection: ", ioe);
		}
	}
	
}
