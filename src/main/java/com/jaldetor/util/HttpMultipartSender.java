/*
 * Posts one file plus plain-text fields as a multipart/form-data body over a connection the caller
 * opened. sendMultipart sets the connection up as a POST, then writes the file part, then one text
 * part per map entry, then the closing boundary, and closes the output stream. The caller reads
 * the response code and body afterwards.
 */
package com.jaldetor.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

public class HttpMultipartSender {
	private HttpMultipartSender() {
	}

	public static void sendMultipart(HttpURLConnection conn, String strFileName, File uploadFile, Map<String, String> map)
			throws IOException {
		// Caps each read chunk at 3 * 1024 * 1024 = 3,145,728 bytes; the loop below keeps reading,
		// so the total file size is not capped here.
		final long MAX_UPLOAD_BYTE_SIZE = 3 * 1024 * 1024;
		String twoHyphens = "--";
		String lineEnd = "\r\n";
		// The random UUID makes the boundary unlikely to appear inside the file bytes.
		String boundary = "*****" + UUID.randomUUID().toString() + "*****";

		String fileName = uploadFile.getName();

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream oStream = new DataOutputStream(
				conn.getOutputStream());
		
		// File setting
		oStream.writeBytes(twoHyphens + boundary + lineEnd);
		// strFileName is the form field name, while the filename attribute takes the file's own
		// name.
		oStream.writeBytes("Content-Disposition: form-data; name=\""+strFileName+"\"; filename=\""+fileName+"\"" + lineEnd);
		oStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
		oStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
		oStream.writeBytes(lineEnd);

		// read upload file
		FileInputStream fi = null;

		fi = new FileInputStream(uploadFile);

		// Chunk size follows available(), so a 10 MiB file is copied in pieces of at most 3 MiB
		// each.
		int bufferSize = Math.min(fi.available(), (int)MAX_UPLOAD_BYTE_SIZE);

		byte[] readByte = new byte[bufferSize];
		int readSize = fi.read(readByte, 0, bufferSize);
		while (readSize > 0) {
			oStream.write(readByte, 0, readSize);
			bufferSize = Math.min(fi.available(), (int)MAX_UPLOAD_BYTE_SIZE);
			readSize = fi.read(readByte, 0, bufferSize);
		}

		// CRLF ends the file bytes before the next boundary line.
		oStream.writeBytes(lineEnd);

		// Add request parameters
		for (Map.Entry<String, String> param : map.entrySet()) {
			oStream.writeBytes(twoHyphens + boundary + lineEnd);
			oStream.writeBytes("Content-Disposition: form-data; name=\""+param.getKey() + "\"" + lineEnd);
			oStream.writeBytes("Content-Type: text/plain" + lineEnd);
			oStream.writeBytes(lineEnd);
			// writeBytes keeps only the low byte of each char, so values should be single-byte
			// text.
			oStream.writeBytes(param.getValue());
			oStream.writeBytes(lineEnd);
		}

		// Two hyphens after the boundary mark the end of the whole body.
		oStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		// close streams
		fi.close();
		oStream.close();

	}
}
