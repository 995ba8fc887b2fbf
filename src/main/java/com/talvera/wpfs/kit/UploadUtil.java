/*
 * Writes a multipart body by hand on one POST connection. An optional text part comes first, then
 * the file streamed from disk in 4096-byte chunks, then the closing boundary. The reply is read
 * with HttpUtility.readAll and parsed as JSON.
 */
package com.talvera.wpfs.kit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends a file as multipart/form-data.
 */
public class UploadUtil {
	private static final UploadUtil INSTANCE = new UploadUtil();

	private UploadUtil() {
	}

	public static UploadUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Posts the file under fileKey, with one more form field when paramName is not null. True when
	 * the server answers a JSON result of 1.
	 */
	public boolean uploadLogFile(String filePath, String fileKey, String requestUrl,
			String paramName, String paramValue) {
		// A random UUID as the boundary makes it unlikely to appear inside the file's bytes.
		String boundary = UUID.randomUUID().toString();
		File file = new File(filePath);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (paramName != null) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ paramName + "\"\r\n\r\n" + paramValue + "\r\n").getBytes("utf-8"));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The CRLF ends the file part, and the trailing "--" marks the end of the whole body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
			out.close();
			// Any status other than 200, even another 2xx code, counts as failure without reading
			// a body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// optInt gives 0 when "result" is missing, so only an explicit 1 counts as success.
			return new JSONObject(HttpUtility.readAll(conn.getInputStream())).optInt("result") == 1;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
