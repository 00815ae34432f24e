// Stand-in for the weberknecht client's WebSocketHandshake: builds the hixie-76
// (draft-ietf-hybi-00) opening request and checks the server's answer, for WebSocketConnection.
package de.evlaro.weberknecht;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The request carries Sec-WebSocket-Key1/Key2 (each a number times a count of spaces, written
 * with those spaces and some noise characters) and 8 random bytes (key3). The server must answer
 * with status 101, "Upgrade: WebSocket", "Connection: Upgrade" and the 16 bytes
 * MD5(number1 as 4 bytes big-endian, number2 likewise, key3).
 */
public class WebSocketHandshake
{
	private static final SecureRandom random = new SecureRandom();

	private final URI url;
	private final String origin;

	private final String key1;
	private final String key2;
	private final byte[] key3 = new byte[8];
	private final byte[] expectedResponse;

	public WebSocketHandshake(URI url, String origin) throws WebSocketException
	{
		if (url == null || url.getHost() == null) {
			throw new WebSocketException("invalid websocket url: " + url);
		}
		this.url = url;
		this.origin = (origin != null) ? origin : "http://" + hostAndPort();

		long[] number1 = new long[1];
		long[] number2 = new long[1];
		key1 = makeKey(number1);
		key2 = makeKey(number2);
		random.nextBytes(key3);

		expectedResponse = md5(number1[0], number2[0], key3);
	}

	/**
	 * The opening request: request line, headers, blank line, then the 8 bytes of key3.
	 */
	public byte[] getHandshake()
	{
		String path = url.getRawPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		if (url.getRawQuery() != null) {
			path += "?" + url.getRawQuery();
		}

		String request = "GET " + path + " HTTP/1.1\r\n"
				+ "Upgrade: WebSocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Host: " + hostAndPort() + "\r\n"
				+ "Origin: " + origin + "\r\n"
				+ "Sec-WebSocket-Key1: " + key1 + "\r\n"
				+ "Sec-WebSocket-Key2: " + key2 + "\r\n"
				+ "\r\n";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = request.getBytes(StandardCharsets.UTF_8);
		out.write(head, 0, head.length);
		out.write(key3, 0, key3.length);
		return out.toByteArray();
	}

	public void verifyServerStatusLine(String statusLine) throws WebSocketException
	{
		String[] parts = statusLine.trim().split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new WebSocketException("invalid server status line: " + statusLine);
		}
		if (!parts[1].equals("101")) {
			throw new WebSocketException("connection failed: " + statusLine);
		}
	}

	public void verifyServerResponse(byte[] serverResponse) throws WebSocketException
	{
		if (!Arrays.equals(expectedResponse, serverResponse)) {
			throw new WebSocketException("server handshake response does not match the keys");
		}
	}

	public void verifyServerHandshakeHeaders(HashMap<String, String> headers) throws WebSocketException
	{
		String upgrade = header(headers, "Upgrade");
		if (upgrade == null || !upgrade.trim().equalsIgnoreCase("WebSocket")) {
			throw new WebSocketException("missing or wrong Upgrade header: " + upgrade);
		}
		String connection = header(headers, "Connection");
		if (connection == null || !connection.trim().equalsIgnoreCase("Upgrade")) {
			throw new WebSocketException("missing or wrong Connection header: " + connection);
		}
	}

	private static String header(HashMap<String, String> headers, String name)
	{
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (entry.getKey().trim().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private String hostAndPort()
	{
		int port = url.getPort();
		return (port == -1) ? url.getHost() : url.getHost() + ":" + port;
	}

	/**
	 * One Sec-WebSocket-Key value; its number (before multiplying by the spaces) goes to number[0].
	 */
	private static String makeKey(long[] number)
	{
		int spaces = 1 + random.nextInt(12);
		long max = 4294967295L / spaces;
		long n = (long) (random.nextDouble() * (max + 1));
		if (n > max) {
			n = max;
		}
		number[0] = n;

		StringBuilder key = new StringBuilder(Long.toString(n * spaces));

		// noise: 1 to 12 characters that are neither digits nor spaces
		int noise = 1 + random.nextInt(12);
		for (int i = 0; i < noise; i++) {
			char c;
			if (random.nextBoolean()) {
				c = (char) (0x21 + random.nextInt(0x2F - 0x21 + 1));
			} else {
				c = (char) (0x3A + random.nextInt(0x7E - 0x3A + 1));
			}
			key.insert(random.nextInt(key.length() + 1), c);
		}

		// the spaces, never first or last
		for (int i = 0; i < spaces; i++) {
			key.insert(1 + random.nextInt(key.length() - 1), ' ');
		}
		return key.toString();
	}

	private static byte[] md5(long number1, long number2, byte[] key3) throws WebSocketException
	{
		byte[] challenge = new byte[16];
		putInt(challenge, 0, number1);
		putInt(challenge, 4, number2);
		System.arraycopy(key3, 0, challenge, 8, 8);
		try {
			return MessageDigest.getInstance("MD5").digest(challenge);
		} catch (NoSuchAlgorithmException e) {
			throw new WebSocketException("MD5 not available", e);
		}
	}

	private static void putInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}
}
