/*
 * Sends a URL-encoded form by POST and returns the response body as UTF-8 text. For statuses of
 * 400 and up it reads the error stream, so a failing server's message still comes back. request
 * builds the body and owns the connection, while post does the transfer. SoapRequestAsyncTask also
 * calls post after setting its own headers. A caller of post must set its request headers first
 * and disconnect afterwards.
 */
package com.dalromex.fonup.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Form POST whose answer is the response body, whatever the HTTP status.
 */
public class FastPostHttp {

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	static final int TIMEOUT = 15000;

	/**
	 * @param params form pairs, may be null for an empty body
	 * @return the response body, "" when it is empty
	 */
	public String request(List<NameValuePair> params, String url) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				// A separator goes before every pair but the first, so [(a,1),(b,2)] gives
				// "a=1&b=2".
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				// A null value still sends the name with an empty value, as "a=".
				if (pair.getValue() != null) {
					form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			return post(connection, form.toString().getBytes("UTF-8"));
		} finally {
			// Runs even when post throws, so the connection is released on every path.
			connection.disconnect();
		}
	}

	static String post(HttpURLConnection connection, byte[] body) throws IOException {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Streams the body without buffering it whole, and requires exactly body.length bytes to
		// be written.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		// Statuses below 400 read the normal stream, others the error stream. The error stream can
		// be null when the server sent no body, which gives "".
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			response.write(buffer, 0, count);
		}
		in.close();
		return response.toString("UTF-8");
	}
}
