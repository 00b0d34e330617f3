/*
 * Sends one request described by a RequestEntity and returns the response body decoded as UTF-8. A
 * MultipartFormEntity is written as multipart form data, with an optional file and progress
 * messages; any other entity is written as a URL-encoded form. Both writers compute the exact body
 * length first and use fixed-length streaming, so the bytes written must match the declared
 * length. The connection is disconnected on both success and error.
 */
package com.car.carhelp.http;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 执行一次请求，返回服务器应答的原文；连接失败或应答不是200时抛出异常
 */
public class HttpHelper {
	private static final String CHARSET = "UTF-8";
	/**
	 * Computed once when the class loads and shared by all multipart requests; the boundary text
	 * must not appear in any field value or file content.
	 */
	private static final String BOUNDARY = "----carhelp" + System.currentTimeMillis();

	/**
	 * Every request is sent as POST, whatever the entity holds.
	 */
	public static String execute(RequestEntity requestEntity) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(requestEntity.getUrl()).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if (requestEntity instanceof MultipartFormEntity) {
				postMultipart(conn, (MultipartFormEntity) requestEntity);
			} else {
				postForm(conn, requestEntity.getTextFields());
			}
			// The status is checked before the body is read, so an error page is never returned as
			// a result.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new String(readAll(conn.getInputStream()), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	private static String text(Object value) {
		// A null value becomes an empty string rather than the text null.
		return value == null ? "" : value.toString();
	}

	private static void postForm(HttpURLConnection conn, Map<String, Object> textFields) throws IOException {
		StringBuilder body = new StringBuilder();
		if (textFields != null) {
			for (Map.Entry<String, Object> entry : textFields.entrySet()) {
				// Example: fields a=1 and b="x y" give a=1&b=x+y; the map's iteration order
				// decides the field order.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(text(entry.getValue()), CHARSET));
			}
		}
		byte[] bytes = body.toString().getBytes(CHARSET);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		// Fixed-length mode streams without buffering the whole body and requires exactly
		// bytes.length bytes to be written.
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = conn.getOutputStream();
		out.write(bytes);
		out.close();
	}

	/**
	 * 文本字段和文件分段上传，上传进度(0..100)作为Message.what发给实体的Handler
	 */
	private static void postMultipart(HttpURLConnection conn, MultipartFormEntity entity) throws IOException {
		StringBuilder head = new StringBuilder();
		Map<String, Object> textFields = entity.getTextFields();
		if (textFields != null) {
			for (Map.Entry<String, Object> entry : textFields.entrySet()) {
				head.append("--").append(BOUNDARY).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
						.append(text(entry.getValue())).append("\r\n");
			}
		}
		// The length is read before writing, so the declared total assumes the file keeps its size
		// during the upload.
		long fileLength = entity.getFileField() == null ? 0 : entity.getFileField().length();
		if (entity.getFileField() != null) {
			head.append("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(entity.getFileFieldName())
					.append("\"; filename=\"").append(entity.getFileField().getName()).append("\"\r\n")
					.append("Content-Type: application/octet-stream\r\n\r\n");
		}
		byte[] headBytes = head.toString().getBytes(CHARSET);
		// The leading CRLF ends the file part and is added only when a file was written; text
		// parts already end with CRLF.
		byte[] tailBytes = ((entity.getFileField() != null ? "\r\n" : "") + "--" + BOUNDARY + "--\r\n")
				.getBytes(CHARSET);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		// Example: a 300-byte head, a 10000-byte file and a 40-byte tail declare 10340 bytes.
		conn.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

		Handler handler = entity.getHandler();
		// Starts at -1 so the first chunk always reports, even at 0 percent.
		int progress = -1;
		OutputStream out = conn.getOutputStream();
		out.write(headBytes);
		if (entity.getFileField() != null) {
			InputStream in = new FileInputStream(entity.getFileField());
			byte[] buffer = new byte[4096];
			long sent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				sent += len;
				// Example: after 4096 of 10000 bytes, percent is 40; a value equal to the last one
				// sent is not sent again.
				int percent = (int) (sent * 100 / fileLength);
				if (handler != null && percent != progress) {
					progress = percent;
					handler.sendEmptyMessage(percent);
				}
			}
			in.close();
		}
		out.write(tailBytes);
		out.close();
		// Guarantees a final 100 message, which is the only progress message for a request without
		// a file.
		if (handler != null && progress != 100) {
			handler.sendEmptyMessage(100);
		}
	}

	/**
	 * Reads the stream to its end into memory, then closes it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
