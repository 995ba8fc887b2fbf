package com.talvera.wpfs.kit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.talvera.wpfs.custom.MyApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Tool {

	/**
	 * The parameters after the first "?", undecoded: "a?x=1&y=" gives {x=1, y=""}. Without a "?"
	 * the map is empty.
	 */
	public static Map<String, String> urlStringToMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start == -1) {
			return map;
		}
		for (String pair : url.substring(start + 1).split("[&]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			} else if (pair.length() > 0) {
				map.put(pair, "");
			}
		}
		return map;
	}

	/**
	 * URL-decodes UTF-8 text; null stays null and text that is not encoded comes back as it is.
	 */
	public static String decodeString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "utf-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public static boolean isWiFi() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Opens a picture given as a web address, a content or file uri, or a file path.
	 */
	public static InputStream getImageStream(String path) throws IOException {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return new URL(path).openStream();
		}
		if (path.startsWith("content:") || path.startsWith("file:")) {
			return MyApplication.getInstance().getContentResolver().openInputStream(Uri.parse(path));
		}
		return new FileInputStream(path);
	}
}
