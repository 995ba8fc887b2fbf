/*
 * Turns the parameter map into one URL-encoded query. For Get it appends the query to the address,
 * and for Post it writes the query as a form body. It then reads the whole reply as UTF-8 through
 * readAll, which UploadUtil also calls. One shared instance comes from getInstance, and it keeps
 * no state between calls.
 */
package com.talvera.wpfs.kit;

import com.talvera.wpfs.custom.WpwException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests whose parameters travel in the query (Get) or as a form (Post).
 */
public class HttpUtility {
	private static final HttpUtility INSTANCE = new HttpUtility();

	private HttpUtility() {
	}

	public static HttpUtility getInstance() {
		return INSTANCE;
	}

	/**
	 * Answers the response body; a failed connection or an HTTP error raises WpwException.
	 */
	public String executeNormalTask(HttpMethod method, String url, Map<String, String> map)
			throws WpwException {
		try {
			StringBuilder query = new StringBuilder();
			// Only values are encoded, and keys go in as they are. A null value becomes empty, so
			// {a=null, b="x y"} gives "a=&b=x+y".
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
						.append(URLEncoder.encode(value, "utf-8"));
			}
			if (method == HttpMethod.Get && query.length() > 0) {
				url = url + (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (method == HttpMethod.Post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("utf-8"));
				out.close();
			}
			// Codes below 400, such as redirects, go on to be read as a body.
			if (conn.getResponseCode() >= 400) {
				throw new WpwException("HTTP " + conn.getResponseCode() + " " + url);
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			// A timeout of the 10-second connect or read limit is an IOException too, so it also
			// arrives as WpwException.
			throw new WpwException(e.toString());
		}
	}

	/**
	 * Gathers every chunk before decoding, so a multi-byte UTF-8 character split across two
	 * 4096-byte reads stays whole. The stream is closed here, not by the caller.
	 */
	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("utf-8");
	}
}
