// A small working stand-in for the shop's server, which can't be had, for runs and tests on this
// machine; it keeps what it receives under its folder. Start alone: java stubs/server/ShopServer.java
// [--port 8765] [--user demo] [--password demo123] [--versioncode 1] [--versionname 1.0]
// [--dir target/shop-server]. In tests: new ShopServer(...).start(), then stop().
package com.talvera.wpfs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final int port;
	private final String user;
	private final String password;
	private final int versionCode;
	private final String versionName;
	private final File dir;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private HttpServer server;
	private ExecutorService pool;

	public ShopServer(int port, String user, String password, int versionCode, String versionName, File dir) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> o = new HashMap<>(Map.of("--port", "8765", "--user", "demo", "--password", "demo123",
				"--versioncode", "1", "--versionname", "1.0", "--dir", "target/shop-server"));
		for (int i = 0; i + 1 < args.length; i += 2) {
			o.put(args[i], args[i + 1]);
		}
		ShopServer s = new ShopServer(Integer.parseInt(o.get("--port")), o.get("--user"), o.get("--password"),
				Integer.parseInt(o.get("--versioncode")), o.get("--versionname"), new File(o.get("--dir"))).start();
		System.out.println("ShopServer listening on " + s.base() + ", files in " + s.dir.getAbsolutePath());
	}

	public ShopServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
	}

	public String base() {
		return "http://127.0.0.1:" + port;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(ex.getRequestMethod()) && type != null) {
				byte[] body = ex.getRequestBody().readAllBytes();
				if (type.startsWith("application/x-www-form-urlencoded")) {
					parse(new String(body, UTF_8), p);
				} else if (type.startsWith("multipart/form-data")) {
					multipart(body, type, p, files);
				}
			}
			Map<String, String> c = cookies(ex);
			String b = base();
			String name, cart;
			switch (path) {
			case "/config":
				json(ex, config());
				break;
			case "/home":
				page(ex, "首页", a(b + "/mall?newActivity=1", "逛商城") + a(b + "/home?ht=home", "回首页")
						+ a("wpw://OpenActive?name=map", "地图") + a(b + "/detail?id=1", "商品详情"));
				break;
			case "/mall":
				page(ex, "商城?isPullToRefresh=1", a(b + "/cart/add?id=1", "加入购物车") + a(b + "/cart/add?id=2", "加入购物车"));
				break;
			case "/cart":
			case "/cart/add":
			case "/cart/clear":
				cart = path.equals("/cart/clear") ? "" : c.getOrDefault("cart", "").replace("deleted", "");
				if (path.equals("/cart/clear")) {
					ex.getResponseHeaders().add("Set-Cookie", "cart=deleted; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
				} else if (path.equals("/cart/add") && p.containsKey("id")) {
					cart = cart.isEmpty() ? p.get("id") : cart + "-" + p.get("id");
					ex.getResponseHeaders().add("Set-Cookie", "cart=" + cart + "; Path=/");
				}
				page(ex, "购物车?isPullToRefresh=1", "<p>购物车: " + (cart.isEmpty() ? "空" : esc(cart)) + "</p>"
						+ a(b + "/cart/clear", "清空"));
				break;
			case "/user":
				name = tokens.get(c.getOrDefault("token", ""));
				page(ex, "我的", "<p>用户: " + (name == null ? "未登录" : esc(name)) + "</p>"
						+ (p.containsKey("version") ? "<p>版本: " + esc(p.get("version")) + "</p>" : "")
						+ ("1".equals(p.get("newversion")) ? "<p>有新版本</p>" : "")
						+ a("wpw://OpenLogin?uname=demo&pwd=demo123&uri=", "登录") + a("wpw://OpenLogout", "退出")
						+ a("wpw://OpenBdLogout", "退出百度") + a("wpw://CheckVersion", "检查更新")
						+ a("wpw://OpenActive?name=avator", "头像") + a("wpw://OpenActive?name=shoppic", "店铺图片"));
				break;
			case "/store":
				page(ex, "开店", a("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=add", "添加商品")
						+ a("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=edit&id=7", "编辑商品"));
				break;
			case "/search":
				page(ex, "搜索", "<p>类型: " + esc(p.get("type")) + "</p><p>关键词: " + esc(p.get("kw")) + "</p>");
				break;
			case "/goods":
				page(ex, "商品编辑", "add".equals(p.get("action")) ? "<p>添加商品</p>"
						: "edit".equals(p.get("action")) ? "<p>编辑商品 " + esc(p.get("id")) + "</p>" : "");
				break;
			case "/detail":
				page(ex, "商品详情", "<p>商品 " + esc(p.get("id")) + "</p>");
				break;
			case "/tip":
				page(ex, "提示", "");
				break;
			case "/login":
				if (user.equals(p.get("username")) && password.equals(p.get("password"))) {
					json(ex, "{\"result\":1," + grant(user) + ",\"user\":{\"userName\":" + q(user) + "}}");
				} else {
					fail(ex, "用户名或密码错误");
				}
				break;
			case "/logout":
				if (tokens.remove(p.getOrDefault("token", "")) != null) {
					json(ex, "{\"result\":1}");
				} else {
					fail(ex, "未登录");
				}
				break;
			case "/oauth":
				name = tokens.remove(p.getOrDefault("token", ""));
				if (name != null) {
					json(ex, "{\"result\":1," + grant(name) + "}");
				} else {
					fail(ex, "token无效");
				}
				break;
			case "/log/mobile":
			case "/log/relegation":
			case "/log/exception":
				log(path.substring(5), p);
				json(ex, "{\"result\":1}");
				break;
			case "/log/upload":
			case "/upload/avator":
			case "/upload/shoppic":
				if (!path.equals("/log/upload") && !tokens.containsKey(p.getOrDefault("token", ""))) {
					fail(ex, "未登录");
				} else if (files.isEmpty()) {
					fail(ex, "没有文件");
				} else {
					File folder = new File(dir, path.equals("/log/upload") ? "log" : path.substring(8));
					Files.createDirectories(folder.toPath());
					for (Map.Entry<String, byte[]> f : files.entrySet()) {
						Files.write(new File(folder, f.getKey()).toPath(), f.getValue());
					}
					json(ex, "{\"result\":1}");
				}
				break;
			case "/app.apk":
				send(ex, "application/vnd.android.package-archive", Arrays.copyOf(new byte[] {'P', 'K', 5, 6}, 22));
				break;
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private String config() {
		String[] pages = ("lifehomepage /home wpmall /mall goodscart /cart usercenter /user storeadd /store"
				+ " searchurl /search?type=all&kw= searchgoods /search?type=goods&kw= searchenshop /search?type=enshop&kw="
				+ " searchengoods /search?type=engoods&kw= applogupload /log/upload applogexceptionlog /log/exception"
				+ " applogmobile /log/mobile applogrelegation /log/relegation userlogin /login userloginout /logout"
				+ " oauth /oauth goodsadd /goods avatorupload /upload/avator shoppicupload /upload/shoppic apkurl /app.apk")
				.split(" ");
		StringBuilder s = new StringBuilder("{\"result\":1,\"config\":{");
		for (int i = 0; i < pages.length; i += 2) {
			s.append(q(pages[i])).append(':').append(q(base() + pages[i + 1])).append(',');
		}
		return s.append("\"maindomain\":\"127.0.0.1\",\"versioncode\":").append(q(String.valueOf(versionCode)))
				.append(",\"versionname\":").append(q(versionName)).append("}}").toString();
	}

	// Hands out a new token for the user; answers the token and expiry_date members of the reply.
	private String grant(String name) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, name);
		long expiry = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
		return "\"token\":" + q(token) + ",\"expiry_date\":" + q(String.valueOf(expiry));
	}

	private synchronized void log(String name, Map<String, String> p) throws IOException {
		String line = new TreeMap<>(p).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("&"));
		Files.createDirectories(dir.toPath());
		Files.writeString(new File(dir, name + ".log").toPath(), line + "\n", UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
		}
	}

	// Parts with a file name go to files under their base name; the others are params.
	private static void multipart(byte[] b, String type, Map<String, String> p, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int at = find(b, Arrays.copyOfRange(next, 2, next.length), 0);
		while (at >= 0) {
			int start = at + next.length - 2;
			if (start >= b.length || b[start] == '-') {
				break;
			}
			int head = find(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
			int end = head < 0 ? -1 : find(b, next, head + 4);
			if (end < 0) {
				break;
			}
			String headers = new String(b, start, head - start, UTF_8);
			Matcher name = NAME.matcher(headers);
			Matcher file = FILENAME.matcher(headers);
			byte[] data = Arrays.copyOfRange(b, head + 4, end);
			String base = file.find() ? file.group(1).replaceAll(".*[/\\\\]", "") : "";
			if (!base.isEmpty()) {
				files.put(base, data);
			} else if (name.find()) {
				p.put(name.group(1), new String(data, UTF_8));
			}
			at = end + 2;
		}
	}

	private static int find(byte[] b, byte[] s, int from) {
		for (int i = from; i <= b.length - s.length; i++) {
			if (Arrays.equals(b, i, i + s.length, s, 0, s.length)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> c = new HashMap<>();
		for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String kv : line.split(";")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					c.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
				}
			}
		}
		return c;
	}

	private static String a(String href, String label) {
		return "<a href=\"" + href + "\">" + label + "</a>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		String html = "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
		send(ex, "text/html; charset=utf-8", html.getBytes(UTF_8));
	}

	private static void json(HttpExchange ex, String s) throws IOException {
		send(ex, "application/json; charset=utf-8", s.getBytes(UTF_8));
	}

	private static void fail(HttpExchange ex, String msg) throws IOException {
		json(ex, "{\"result\":0,\"msg\":" + q(msg) + "}");
	}

	private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}
}
