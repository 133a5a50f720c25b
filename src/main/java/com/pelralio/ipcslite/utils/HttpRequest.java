/*
 * Wraps one HttpURLConnection for one request. The constructor opens it with 10-second timeouts,
 * and addHeader chains header settings. put writes the body and returns the status,
 * getJSONObjectResponse reads and parses the reply, and close disconnects. Headers have to be
 * added before put, which makes the connection.
 */
package com.pelralio.ipcslite.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request over HttpURLConnection, so the JVM's proxy settings apply. CrashReportSender
 * sends each crash log with one.
 */
public class HttpRequest {
	/**
	 * Used for both connecting and reading, in milliseconds.
	 */
	private static final int TIMEOUT_MS = 10000;
	private final HttpURLConnection connection;

	public HttpRequest(final String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
	}

	public HttpRequest addHeader(final String name, final String value) {
		// Has to be called before put; HttpURLConnection refuses request properties once it is
		// connected.
		connection.setRequestProperty(name, value);
		return this;
	}

	/**
	 * Sends the body with PUT and returns the HTTP status code.
	 */
	public int put(final String body) throws IOException {
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		final OutputStream out = connection.getOutputStream();
		try {
			out.write(body.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// Waits for the reply and returns its status code, for example 200 or 404.
		return connection.getResponseCode();
	}

	/**
	 * Call after put. For an error status, getInputStream throws an IOException instead of
	 * returning the error body.
	 */
	public JSONObject getJSONObjectResponse() throws IOException, JSONException {
		final StringBuilder response = new StringBuilder();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line).append("\n");
			}
		} finally {
			reader.close();
		}
		// The lines are joined with "\n". An empty or non-JSON body throws a JSONException.
		return new JSONObject(response.toString());
	}

	public void close() {
		connection.disconnect();
	}
}
