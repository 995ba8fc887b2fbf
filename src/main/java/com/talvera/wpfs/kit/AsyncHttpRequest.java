/*
 * Fetches one page with HttpURLConnection for the web view and answers as JSON. The cookie field
 * and the shared cart and ecart cookies are sent only when the address falls under the cookie
 * domain and path. Each Set-Cookie header of a 200 answer updates preCookieMap, lists expired
 * names in expiresCookie and is passed on to the WebView cookie store. currentHost and
 * expiresCookie can be read once the task has run.
 */
package com.talvera.wpfs.kit;

import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a page for WpwWebView. The answer is JSON: {"result":1,"responseMsg":page}, or result 0
 * when the page could not be had.
 */
public class AsyncHttpRequest extends MyAsyncTask<String, Void, String> {
	/** The cart and ecart cookies, sent with every page and kept in step with the answers. */
	public static Map<String, String> preCookieMap = new ConcurrentHashMap<String, String>();

	/**
	 * Replaced as a whole by setCookie; null values in it are skipped when the header is built.
	 */
	private Map<String, String> cookie = new HashMap<String, String>();
	/**
	 * The empty default matches every host, and the "/" path default every path.
	 */
	private String cookieDomain = "";
	private String cookiePath = "/";
	private String userAgent;
	private String currentHost;
	/**
	 * Collects expired names across all Set-Cookie headers of one answer.
	 */
	private ArrayList<String> expiresCookie = new ArrayList<String>();

	public void setCookie(Map<String, String> cookie) {
		this.cookie = cookie;
	}

	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	public void setCookiePath(String cookiePath) {
		this.cookiePath = cookiePath;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/** The names of the cookies that the answer expired. */
	public ArrayList<String> getExpiresCookie() {
		return expiresCookie;
	}

	/** Protocol, host and port of the page that answered, after redirects. */
	public String getCurrentHost() {
		return currentHost;
	}

	@Override
	protected String doInBackground(String... params) {
		JSONObject answer = new JSONObject();
		try {
			// Set first, so any early return or exception still answers result 0.
			answer.put("result", 0);
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Ten seconds to connect and fifteen to read, in milliseconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// The cookies go only to the cookie domain and below the cookie path.
			String path = url.getPath().length() == 0 ? "/" : url.getPath();
			// With cookieDomain ".b" both host "b" and host "a.b" match, since a dot is put in
			// front of the host; path "/shop/x" matches cookiePath "/shop".
			if (("." + url.getHost()).endsWith(cookieDomain) && path.startsWith(cookiePath)) {
				StringBuilder header = new StringBuilder();
				Map<String, String> all = new HashMap<String, String>(cookie);
				// preCookieMap goes in last, so its cart and ecart values win over the same names
				// in cookie.
				all.putAll(preCookieMap);
				for (Map.Entry<String, String> entry : all.entrySet()) {
					if (entry.getValue() != null) {
						header.append(header.length() == 0 ? "" : "; ").append(entry.getKey())
								.append('=').append(entry.getValue());
					}
				}
				conn.setRequestProperty("Cookie", header.toString());
			}
			// Any status other than 200 returns result 0 without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return answer.toString();
			}
			String page = HttpUtility.readAll(conn.getInputStream());
			URL answered = conn.getURL();
			// Taken from the connection's final URL, so after redirects it names the host that
			// answered; it stays null unless the answer is 200.
			currentHost = answered.getProtocol() + "://" + answered.getAuthority();
			// Index 0 holds the status line with a null key, so the scan starts at 1 and stops at
			// the first null key.
			for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
				if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
					keepCookies(conn.getHeaderField(i));
					CookieManager.getInstance().setCookie(answered.toString(), conn.getHeaderField(i));
				}
			}
			answer.put("result", 1);
			answer.put("responseMsg", page);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return answer.toString();
	}

	private void keepCookies(String setCookie) {
		for (HttpCookie c : HttpCookie.parse(setCookie)) {
			// Only these two names go into the shared map; other cookies reach only the WebView
			// store.
			boolean tracked = c.getName().equals("cart") || c.getName().equals("ecart");
			// For example "cart=x; Max-Age=0" has expired: "cart" is listed and dropped from
			// preCookieMap, while an expired untracked name is only listed.
			if (c.hasExpired()) {
				expiresCookie.add(c.getName());
				if (tracked) {
					preCookieMap.remove(c.getName());
				}
			} else if (tracked) {
				preCookieMap.put(c.getName(), c.getValue());
			}
		}
	}
}
