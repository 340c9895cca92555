package com.evvavio.library.common;

import android.util.Base64;

import com.evvavio.library.R;
import com.evvavio.library.structure.VigilDvr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * GET requests to a DVR's HTTP API. The callers give URLs without a scheme ("ip:port/path?...");
 * the DVR's httpHeader ("http://" or "https://", http when unset) goes in front. The DVR's user
 * name and password go along as HTTP basic authentication; a DVR without a user name sends none.
 */
public class HttpRequest {
	private static final int DEFAULT_TIMEOUT = 20000;

	private final VigilDvr _dvr;
	private HttpURLConnection _connection;

	public HttpRequest(VigilDvr dvr) {
		_dvr = dvr;
	}

	public Vector<Object> getInputStream(String url) {
		return getInputStream(url, DEFAULT_TIMEOUT);
	}

	/**
	 * Returns [0] the status, 0 or a string id (library_messageTimeOut, library_messageUserNameError
	 * for a refused account, library_addDvrFailed for anything else), [1] the body stream and [2] its
	 * length as a Long, -1 when the DVR does not give it.
	 */
	public Vector<Object> getInputStream(String url, int timeout) {
		Vector<Object> result = new Vector<>();
		int status = R.string.library_addDvrFailed;
		InputStream body = null;
		long length = -1;
		try {
			String header = _dvr.getHttpHeader() == null ? "http://" : _dvr.getHttpHeader();
			_connection = (HttpURLConnection) new URL(url.contains("://") ? url : header + url).openConnection();
			_connection.setConnectTimeout(timeout);
			_connection.setReadTimeout(timeout);
			if (_dvr.getUserName() != null) {
				String account = _dvr.getUserName() + ":" + (_dvr.getPassword() == null ? "" : _dvr.getPassword());
				_connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			int code = _connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				status = 0;
				body = _connection.getInputStream();
				length = _connection.getContentLengthLong();
			} else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				status = R.string.library_messageUserNameError;
			}
		} catch (SocketTimeoutException e) {
			status = R.string.library_messageTimeOut;
		} catch (IOException e) {
			MLog.e("HttpRequest", url + ": " + e);
		}
		if (status != 0)
			stopHttp();
		result.add(status);
		result.add(body);
		result.add(length);
		return result;
	}

	public void stopHttp() {
		if (_connection != null)
			_connection.disconnect();
	}

	/**
	 * Reads a reply of the DVR's text API: one record a line, each "key:value,key:value" with
	 * URL-encoded values, the last line "result:ok" on success (or "result:failed,error:..."),
	 * or one line that ends ",result:ok". Returns the records; data is a successful
	 * getInputStream result.
	 */
	public static List<HashMap<String, String>> readRecords(Vector<Object> data) throws IOException {
		InputStream in = (InputStream) data.get(1);
		long length = (Long) data.get(2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (length < 0 || out.size() < length) && (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		List<HashMap<String, String>> records = new ArrayList<>();
		for (String line : out.toString("UTF-8").split("\r?\n")) {
			HashMap<String, String> record = new HashMap<>();
			for (String field : line.split(",")) {
				int k = field.indexOf(':');
				if (k > 0)
					record.put(field.substring(0, k), URLDecoder.decode(field.substring(k + 1), "UTF-8"));
			}
			if (!record.isEmpty())
				records.add(record);
		}
		return records;
	}
}
