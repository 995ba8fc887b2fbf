package com.talvera.wpfs.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvera.wpfs.R;
import com.talvera.wpfs.activity.AvatorActivity;
import com.talvera.wpfs.activity.GoodsActivity;
import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.activity.MapActivity;
import com.talvera.wpfs.activity.ShopPicActivity;
import com.talvera.wpfs.activity.TabMainActivity;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.AsyncHttpRequest;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpUtil;
import com.talvera.wpfs.kit.MyAsyncTask;
import com.talvera.wpfs.kit.SocialShare;
import com.talvera.wpfs.kit.Tool;
import com.talvera.wpfs.kit.UpdateManager;
import com.talvera.wpfs.unit.MyProgressDialog;
import com.talvera.wpfs.unit.PullToRefreshWebView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "unchecked", "unused"})
public class WpwWebView implements GoodsActivity.OnGoodsChangedListener{
	// Registered on the WebView in the constructor; its shouldOverrideUrlLoading routes every
	// in-page navigation to WebViewUrlDone.
	WpwClient wc = new WpwClient();
	private WebView wv;
	private MyProgressDialog progressDialog;
	PullToRefreshWebView pr_mv;
	Delegate delegate = null;
	
	// Never reassigned in this class, so every intent built in WebViewUrlDone carries 0 as
	// footerIndex.
	private int footerIndex = 0;//footer 的 index
	// URL of the page last handled. It is used as the history URL for loadDataWithBaseURL and may
	// have version parameters appended.
	private String localUrl = null;
	final Activity activitywebview;
	// Re-entry guard for WebViewUrlDone. It is set on entry and cleared by a 500 ms timer or just
	// before an in-place load, but it is only consulted while noNetWorkView is null.
	private Boolean busy = false;
	private CookieManager cookieManager;
	// Same values that go into the WebView cookie store. cookieMap is handed to AsyncHttpRequest,
	// so the native fetch sends them as well.
	private String cookieInfo = "";
	private HashMap cookieMap = new HashMap();
	// Read from the "maindomain" config key. Each cookie string written below gets ";domain=."
	// plus this value, so the cookie covers its subdomains.
	private String cookieDomain = null;

	// Inflated on the first failure and reused afterwards by toggling visibility. Once it exists,
	// the busy guard in WebViewUrlDone is skipped.
	LinearLayout noNetWorkView;
	// Overwritten with AsyncHttpRequest.getCurrentHost() after each successful fetch. The
	// constructor and WebViewUrlDone use local variables of the same name instead.
	private String baseUrl = null;
	private String userAgentMessage = null;
	private String failedUrl = null;//最后一次加载失败的地址，重新加载时使用
	
	// Set to true after a successful in-page sign-in so that the matching screens know to refresh.
	public static boolean ISFERESHED_CART = false;
	public static boolean ISFERESHED_EXCHANGE = false;
	public static boolean ISFERESHED_GOLD = false;
	
	// Static, so these outlive this instance. The constructor assigns them by matching the start
	// URL; sign-in reloads all four, and logout closes the first three.
	private static MainActivity mylifeActivity;
	private static MainActivity myGoodsActivity;
	private static MainActivity myOpenShopActivity;
	private static MainActivity myOneGoldActivity;
	public static MainActivity homeActivity;

	public enum DBResult {
		add_successfuly, update_successfully,
	}
	
	@SuppressLint("JavascriptInterface")
	public WpwWebView(Activity activity, PullToRefreshWebView pr_mv , String url,
			Delegate delegate ) {
		this.pr_mv = pr_mv;
		this.wv = pr_mv.getRefreshableView();
		this.delegate = delegate;
		this.activitywebview=activity;
		this.baseUrl = ConfigProvider.getConfigUrl("lifehomepage");
		UpdateManager um = new UpdateManager(activitywebview);
		// Appends " Wplife/" plus the app version to the default user agent. The same string is
		// passed to AsyncHttpRequest in RequestUrlData, so native and WebView requests identify
		// alike.
		String currentV = " Wplife/" + um.currentVersion();
		userAgentMessage = wv.getSettings().getUserAgentString() + currentV;
		wv.getSettings().setUserAgentString(userAgentMessage);
		
		cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		// progressDialog is always null in a fresh instance, so the dialog is always shown here.
		// MyWebChromeClient dismisses it when progress reaches 100.
		if (progressDialog == null) {
			progressDialog = MyProgressDialog.createDialog(activity);
			progressDialog.setMessage("");
			progressDialog.show();
		}
		// Must run before the first fetch so that the token, location and cart cookies exist for
		// both the WebView and AsyncHttpRequest.
		this.cookieManager = this.CookieManagerWebView(activity);
		
		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(wc);
		// Exposes LifeInterface's @JavascriptInterface methods to page scripts under the name
		// "Life".
		wv.addJavascriptInterface(new LifeInterface(), "Life");
		wv.setWebChromeClient(new MyWebChromeClient());
		if(url.contains("http://exchange.demo-shop.example/exchange?newActivity")){
			myOneGoldActivity = (MainActivity) activity;
		}
		
		if(url.equals(ConfigProvider.getConfigUrl("storeadd"))){
			myOpenShopActivity = (MainActivity) activity;
		}
		
		if(url.equals(ConfigProvider.getConfigUrl("goodscart"))){
			myGoodsActivity = (MainActivity) activity;
		}
		
		// For the user-center page the app version is appended before loading. With version 2.1
		// and an update available, the URL gains "?version=2.1&newversion=1". The later homepage
		// comparison sees this changed url.
		if(url.equals(ConfigProvider.getConfigUrl("usercenter"))){
			mylifeActivity = (MainActivity) activity;
			UpdateManager updateManager = new UpdateManager(activity);
			url = url + "?version=" + updateManager.currentVersion();
			if (updateManager.hasNewVersion())
				url = url + "&newversion=1";
		}
		if(url.equals(ConfigProvider.getConfigUrl("lifehomepage"))){
			homeActivity = (MainActivity) activity;
		}
		localUrl = url;
		// Blocks until the fetch finishes. On failure it returns "" or null, and the no-network
		// overlay has already been shown.
		String htmlData = this.RequestUrlData(url);
		// Copies the cart and ecart values collected in CookieManagerWebView back into the store.
		// For example, cart=abc becomes "cart=abc;domain=.<maindomain>".
		if (AsyncHttpRequest.preCookieMap.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = AsyncHttpRequest.preCookieMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				String cookieValue = key + "=" + val + ";domain=." + cookieDomain;
				cookieManager.setCookie(cookieDomain, cookieValue);
			}
		}				
		// Flushes the cookie writes so the WebView's own follow-up requests send them.
		CookieSyncManager.getInstance().sync();
		// Scheme and host only, so relative links in the HTML resolve against the page's server.
		// URLs containing either of two listed host names use the full URL as base instead.
		String baseUrl = urlToBaseUrl(url);
		if(url.indexOf("qunar.com") != -1 || url.indexOf("nihaobank.com") != -1){
			baseUrl = url;
		}
		
		wv.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", url);
		// GoodsActivity keeps one static listener, so the most recently registered instance
		// receives onGoodsChanged.
		GoodsActivity.setOnGoodsChangedListener(this);
	}
	
	

	
	/**
	 * @param js 
	 * @Description: 执行js函数
	 */
	public void runJs(String js){
		// loadUrl executes the string as script only when it uses the javascript: scheme.
		wv.loadUrl(js);
	}

	/**
	 * @return 当前页面的title
	 */
	public String getTitle() {
		return wv.getTitle();
	}

	// Harvests existing cart and ecart cookies into preCookieMap, then writes token, iswifi,
	// coordinates and address cookies and mirrors them into cookieMap and cookieInfo. It is called
	// from the constructor and from reRefreshWebView, so the cookies are rebuilt on each refresh.
	private CookieManager CookieManagerWebView(Activity activity) {
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		String cookieStr = cookieManager.getCookie(cookieDomain);
		if(cookieStr != null){
			// Parses "k1=v1; k2=v2". Splitting " cart=xyz" on '=' gives key "cart" and value
			// "xyz". A value with its own '=' keeps only the text before that '=', and a key with
			// no '=' gets "".
			String[] cookieAtt = cookieStr.split("[;]");
			for(int i=0; i<cookieAtt.length; i++){
				String[] cookieKeyValue = cookieAtt[i].split("[=]");
				String cKey = cookieKeyValue[0].trim();
				String cValue ="";
				if(cookieKeyValue.length >1)
					cValue = cookieKeyValue[1].trim();
					
				if(cKey.equals("cart")){
					AsyncHttpRequest.preCookieMap.put(cKey,cValue);
				}
				if(cKey.equals("ecart")){
					AsyncHttpRequest.preCookieMap.put(cKey,cValue);
				}
			}
		}
		String s;
		// iswifi is "1" on Wi-Fi and "0" otherwise.
		if (Tool.isWiFi())
			s = "1";
		else
			s = "0";
		
		String cookieIsWifi = "iswifi=" + s + ";domain=." + cookieDomain;
		cookieInfo = cookieInfo + "iswifi="+s;
		cookieMap.put("iswifi", s);
		CoordinatesBean coordinatesBean = CoordinatesSPTask.getCoordinatesBean();
		String cookieCoordinates = "coordinates=" + coordinatesBean.toString()+ ";domain=." + cookieDomain;
		// Address is province, city and district joined by '|'.
		String cookieAddress = "address=" + coordinatesBean.getProvince() + "|" + coordinatesBean.getCity() + "|" +coordinatesBean.getDistrict()+ ";domain=." + cookieDomain;
		AccountBean accountBean = AccountDBTask.getAccountBean();
		cookieInfo = cookieInfo + ";coordinates=" + coordinatesBean.toString();
		cookieMap.put("coordinates", coordinatesBean.toString());
		cookieMap.put("address", coordinatesBean.getProvince() + "|" + coordinatesBean.getCity() + "|" +coordinatesBean.getDistrict());
		// Defaults to an empty token, so with no stored account the token cookie is overwritten
		// with an empty value rather than left in place.
		String cookieUserInfo = "token=" + ";domain=." + cookieDomain;
		if (accountBean != null) {
			String accessToken = accountBean.getAccessToken();
			cookieUserInfo = "token=" + accessToken + ";domain=." + cookieDomain;
			cookieInfo = cookieInfo + ";token=" + accessToken;
			cookieMap.put("token", accessToken);
		}
		cookieManager.setCookie(cookieDomain, cookieUserInfo);		
		cookieManager.setCookie(cookieDomain, cookieIsWifi);	
		cookieManager.setCookie(cookieDomain, cookieCoordinates);
		cookieManager.setCookie(cookieDomain, cookieAddress);
		return cookieManager;
	}

	// 处理页面内的链接跳转
	private void WebViewUrlDone(WebView view, String url) {
		// The guard applies only before any network failure. A call that arrives while busy is
		// dropped entirely.
		if(noNetWorkView == null){
			if (busy) {
				return;
			} 
			busy = true;
		}
		
		localUrl = url;
		// 登录链接中带有密码，不写入日志
		Log.e("wpw", url.indexOf("wpw://OpenLogin") != -1 ? "wpw://OpenLogin" : localUrl);

		// Does not return, so the if-chain below is still evaluated after finish().
		if (url.indexOf("wpw://CloseCurrentActivity") != -1) {
			activitywebview.finish();
		}
		
		// 打开新商品页
		if (url.indexOf("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=add") != -1) { 
			Intent intent = new Intent(activitywebview, GoodsActivity.class);
			intent.putExtra("action", "add");
			// Re-registers this instance, since the listener is static and another WpwWebView may
			// have replaced it.
			GoodsActivity.setOnGoodsChangedListener(this);
			intent.putExtra("headerType", "default");
			intent.putExtra("footerType", "visiable");
			activitywebview.startActivity(intent);
		} else if (url.indexOf("wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=edit") != -1){ 
			// Tool.urlStringToMap turns the query into a map. id is null when absent and is passed
			// on as a null extra.
			Map<String, String> mapRequest = Tool.urlStringToMap(url);//编辑商品
			String id = mapRequest.get("id");
			Intent intent = new Intent(activitywebview, GoodsActivity.class);
			intent.putExtra("action", "edit");
			GoodsActivity.setOnGoodsChangedListener(this);
			intent.putExtra("id", id);
			intent.putExtra("headerType", "default");
			intent.putExtra("footerType", "visiable");
			activitywebview.startActivity(intent);
		}  else if (url.indexOf("wpw://OpenShare") != -1){ 
			// title, content and url are decoded, but image is passed to SocialShare as received.
			Map<String, String> mapRequest = Tool.urlStringToMap(url);//分享商品
			String targetImage = mapRequest.get("image");
			String title = mapRequest.get("title");
			String content = mapRequest.get("content");
			String targetUrl = mapRequest.get("url");
			title = Tool.decodeString(title);
			content = Tool.decodeString(content);
			targetUrl = Tool.decodeString(targetUrl);
			SocialShare ss = new SocialShare(activitywebview, title, content, targetImage, targetUrl);
			ss.show();
		} else if (url.startsWith("mailto:") || url.startsWith("geo:")
				|| url.startsWith("tel:")) {
			// The mailto:, geo: and tel: schemes are handed to whatever system app handles
			// ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activitywebview.startActivity(intent);
		} else if (url.indexOf("wpw://OpenSendSMS") != -1) {// 发短信
			Map<String, String> mapRequest = Tool.urlStringToMap(url);
			String content = mapRequest.get("content");
			try {
				// On an encoding exception, content stays in its encoded form and is still sent.
				content = URLDecoder.decode(content, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:"));
			intent.putExtra("sms_body", content);
			activitywebview.startActivity(intent);
		} else if (url.indexOf("wpw://OpenQQChat") != -1) {// QQ聊天
			// The chat app counts as supported from major version 5, or from 4.6 upward within
			// major 4. "4.7.2" gives [4,7,2] and passes; "4.5" fails; a non-numeric part becomes
			// 0, so "6.beta" gives [6,0] and passes.
			boolean versionSupported = false;
			Context context = activitywebview.getApplicationContext();
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
				String[] ver = packageInfo.versionName.split("\\.");
				int[] verCode = new int[ver.length];
				for (int i = 0; i < verCode.length; i++) {
					try {
						verCode[i] = Integer.parseInt(ver[i]);
					} catch (Throwable e) {
						verCode[i] = 0;
					}
				}

				if ((verCode.length > 0 && verCode[0] >= 5)
						|| (verCode.length > 1 && verCode[0] >= 4 && verCode[1] >= 6))
					versionSupported = true;
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
				e.printStackTrace();
			}

			// A missing package and a too-old version each show a toast near the bottom. Only the
			// supported case builds the chat intent.
			if (packageInfo == null) {
				Toast toast = Toast.makeText(context, "未安装QQ", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.show();

			} else if (!versionSupported) {
				Toast toast = Toast.makeText(context, "QQ版本过低", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.show();
				
			} else {
				// The qq parameter becomes the uin of the chat URI. A failure to start the
				// activity is caught and only logged.
				Map<String, String> params = Tool.urlStringToMap(url);
				try {
					String qq = params.get("qq");
					// uin 是对方的qq号码
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1";
					activitywebview.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		} else if (url.indexOf("wpw://AliPay?") != -1){//支付宝付款	
			// subject, body and notify_url are decoded; total_fee, app_id, it_b_pay and
			// out_trade_no are used as received before WpwPayMoney starts the payment.
			Map<String, String> params = Tool.urlStringToMap(url);
			String subject = Tool.decodeString(params.get("subject"));
			String body = Tool.decodeString(params.get("body"));
			String price = params.get("total_fee");
			String notify_url = Tool.decodeString(params.get("notify_url"));
			String app_id = params.get("app_id");
			String it_b_pay = params.get("it_b_pay");
			String out_trade_no = params.get("out_trade_no");
			
			WpwPayMoney wpwAlipay = new WpwPayMoney(activitywebview, subject , body , price,out_trade_no, notify_url, app_id, it_b_pay);
			wpwAlipay.myWpwShopPay();			
		} else if (url.indexOf("wpw://OpenBdLogout")!= -1){//注销并返回首页
			// The sign-out task runs in the background. This screen opens tab 0 and finishes
			// without waiting for it.
			SignOutTask signOutTask = new SignOutTask(activitywebview);
			signOutTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			
			Intent intent = new Intent();
			intent.setClass(activitywebview, TabMainActivity.class);
			intent.putExtra("headerType", "default");
			intent.putExtra("tabindex", 0);
			activitywebview.startActivity(intent);
			activitywebview.finish();
			
		} else if(url.indexOf("wpw://OpenLogout")!= -1){//请求注销接口，成功后返回主页
			// The token parameter is sent only when an account is stored. On success the three
			// registered screens and this one are closed and tab 3 opens. Failure only shows a
			// toast.
			String urlString = ConfigProvider.getConfigUrl("userloginout");
			AccountBean accountBean = AccountDBTask.getAccountBean();
			RequestParams params = new RequestParams();
			if (accountBean != null) {
				String token = accountBean.getAccessToken();
				params.put("token", token);
			}
			HttpUtil.get(urlString, params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Log.i("hck===", "退出成功");
					if(mylifeActivity!=null){
						mylifeActivity.finish();
					}
					if(myGoodsActivity!=null){
						myGoodsActivity.finish();
					}
					if(myOpenShopActivity!=null){
						myOpenShopActivity.finish();
					}
					Intent intent = new Intent(activitywebview,TabMainActivity.class);
					intent.setClass(activitywebview, TabMainActivity.class);
					intent.putExtra("headerType","default");
					intent.putExtra("tabindex", 3);
					activitywebview.startActivity(intent);
					activitywebview.finish();	
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Toast.makeText(activitywebview, "onFailure", Toast.LENGTH_LONG).show();
				}
				
			});

		}else if(url.indexOf("wpw://OpenActive?name=shoppic")!= -1){//更改商铺图片
			Intent intent = new Intent(activitywebview,ShopPicActivity.class);
			activitywebview.startActivity(intent);
			
		}else if(url.indexOf("wpw://OpenActive?name=avator")!= -1){//更改头像
			Intent intent = new Intent(activitywebview,AvatorActivity.class);
			activitywebview.startActivity(intent);
		}else if(url.indexOf("wpw://CheckVersion")!= -1){//检查版本
			// The result comes to onPostExecute, so the page's thread does not wait for the
			// config task.
			InitConfigTask initConfigTask = new InitConfigTask(activitywebview) {
				@Override
				protected void onPostExecute(String[] result) {
					// A null first result means the config fetch failed. On "success", a null from
					// checkVersion means no update. Any other outcome shows nothing here.
					if(result[0] == null){
						Toast.makeText(activitywebview, "请检查网络", Toast.LENGTH_SHORT).show();
						return;
					}else if(result[0].equals("success")){
						UpdateManager updateManager = new UpdateManager(activitywebview);
						if(updateManager.checkVersion() == null){
							Toast.makeText(activitywebview, "您的版本已经是最新的", Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
			initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
		} 
		else if (url.indexOf("wpw://OpenActive?name=map")!= -1) {//打开地图
			// The map screen opens with the "confirm" header.
			Intent intent = new Intent();
			intent.setClass(activitywebview,MapActivity.class);
			intent.putExtra("headerType","confirm");
			activitywebview.startActivity(intent);
		}else if(url.indexOf("wpw://OpenLogin")!= -1){//登录
			Map<String, String> params = Tool.urlStringToMap(url);
			String username = Tool.decodeString(params.get("uname"));
			String password = Tool.decodeString(params.get("pwd"));
			String uri = Tool.decodeString(params.get("uri"));
			// If either the user name or the password is empty, nothing happens.
			if ((!Tool.isEmptyString(username) && !Tool.isEmptyString(password))){
				// The answer comes to onPostExecute, so the page's thread does not wait for the
				// sign-in.
				SignInTask signInTask = new SignInTask(activitywebview, username, password, uri) {
					@Override
					protected void onPostExecute(String[] s) {
						super.onPostExecute(s);
						// Result "1" means signed in. This screen closes, the cart and exchange
						// flags are raised, and every registered static screen reloads.
						if(s !=null &&s[0].equals("1")){
							activitywebview.finish();
							ISFERESHED_CART = true;
							ISFERESHED_EXCHANGE = true;
							if(mylifeActivity!= null){
								mylifeActivity.reLoadMainActivity();
							}
							if(myGoodsActivity!= null){
								myGoodsActivity.reLoadMainActivity();
							}
							if(myOpenShopActivity!= null){
								myOpenShopActivity.reLoadMainActivity();
							}
							if(myOneGoldActivity!= null){
								myOneGoldActivity.reLoadMainActivity();
							}
						}
					}
				};
				signInTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
			}	
		}else {//其他点击
			// Other URLs use the ht parameter, which defaults to "default". "home" reopens the tab
			// screen with this URL, and newActivity=1 opens a new MainActivity. Anything else
			// loads in place.
			Map<String, String> params = Tool.urlStringToMap(url);
			String headerType = params.get("ht");
			Intent  intent = new Intent();
			
			if(headerType == null || headerType.equals("")){
				headerType = "default";
			} 
			if(headerType !=null && headerType.equals("home")){
				intent.setClass(activitywebview, TabMainActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("footerIndex", footerIndex);
				intent.putExtra("headerType", "home");
				activitywebview.startActivity(intent);
				activitywebview.finish();
			}else{
				String newActivity = params.get("newActivity");
				if(newActivity != null && newActivity.equals("1")){
					// Rewrites newActivity=1 to 0 so that the new screen loads the page in place
					// instead of spawning another screen. For example, "...?newActivity=1&ht=x"
					// becomes "...?newActivity=0&ht=x".
					String s = url.replace("newActivity=1", "newActivity=0");
					intent.setClass(activitywebview, MainActivity.class);
					intent.putExtra("url", s);
					intent.putExtra("footerIndex", footerIndex);
					intent.putExtra("headerType",headerType);
					activitywebview.startActivity(intent);
				}else {
					if(url.equals(ConfigProvider.getConfigUrl("usercenter"))){
						UpdateManager updateManager = new UpdateManager(activitywebview);
						// localUrl equals url at this point, so this appends the same version
						// parameters as the constructor does for the user-center page.
						localUrl = localUrl + "?version=" + updateManager.currentVersion();
						if (updateManager.hasNewVersion())
							localUrl = localUrl + "&newversion=1";
					}
					// Cleared before the blocking fetch below, so the page can accept the next
					// click once it has loaded.
					busy = false;
					CookieSyncManager.getInstance().sync();
					cookieDomain = ConfigProvider.getConfigUrl("maindomain");
					String cookieStr = cookieManager.getCookie(cookieDomain);
					// With no cookie string, the method returns before loading the page and before
					// scheduling the busy timer.
					if(cookieStr == null){
						return;
					}
					// Refreshes preCookieMap from the store: a present cart value is updated and
					// an absent one removed. The "; cart=" test matches only when cart is not the
					// first cookie in the string; the same holds for ecart below.
					if(cookieStr.contains("; cart=")){
						if(cookieStr != null){
							String[] cookieAtt = cookieStr.split("[;]");
							for(int i=0; i<cookieAtt.length; i++){
								String[] cookieKeyValue = cookieAtt[i].split("[=]");
								String cKey = cookieKeyValue[0].trim();
								String cValue ="";
								if(cookieKeyValue.length >1)
									cValue = cookieKeyValue[1].trim();
								if(cKey.equals("cart"))
									AsyncHttpRequest.preCookieMap.put(cKey,cValue);
							}
						}
					}else{
						AsyncHttpRequest.preCookieMap.remove("cart");
					}	
					
					if(cookieStr.contains("; ecart=")){
						if(cookieStr != null){
							String[] cookieAtt = cookieStr.split("[;]");
							for(int i=0; i<cookieAtt.length; i++){
								String[] cookieKeyValue = cookieAtt[i].split("[=]");
								String cKey = cookieKeyValue[0].trim();
								String cValue ="";
								if(cookieKeyValue.length >1)
									cValue = cookieKeyValue[1].trim();
								if(cKey.equals("ecart"))
									AsyncHttpRequest.preCookieMap.put(cKey,cValue);
							}
						}
					}else{
						AsyncHttpRequest.preCookieMap.remove("ecart");
					}
					
					// Fetches and loads synchronously. The base URL follows the same rule as in
					// the constructor, with the host check made on url.
					String htmlData =	this.RequestUrlData(localUrl);
					String baseUrl = this.urlToBaseUrl(localUrl);
					if(url.indexOf("qunar.com") != -1 || url.indexOf("nihaobank.com") != -1){
						baseUrl = url;
					}
					view.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", localUrl);
				} 
			}
		} 

		// 500毫秒后解除忙碌状态
		Timer timer = new Timer(true);
		// Created on the calling UI thread, so the busy reset runs there. Each call starts a new
		// daemon Timer that fires once.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					busy = false;
					break;
				}
				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer.schedule(task, 500);
	}

	
	// Returns protocol + "://" + host, dropping any port, path and query. A malformed URL falls
	// back to the "lifehomepage" config value.
	private String urlToBaseUrl(String url){
		String baseUrl = ConfigProvider.getConfigUrl("lifehomepage");
		try {
			URL urlIn = new URL(url);
			baseUrl = urlIn.getProtocol() + "://" + urlIn.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}	
		return baseUrl;
	}
	
	// Null input returns null without showing the overlay. Otherwise the AsyncHttpRequest task is
	// run and get() blocks the caller until it completes.
	public String RequestUrlData(String urlConection) {
		
		if(urlConection == null){
			return null;
		}
		AsyncHttpRequest asyncHttp = new AsyncHttpRequest();
		asyncHttp.setCookie(cookieMap);
		
		asyncHttp.setCookieDomain("."+ConfigProvider.getConfigUrl("maindomain"));
		asyncHttp.setCookiePath("/");
		asyncHttp.setUserAgent(userAgentMessage);		
		
		try {
			String result = asyncHttp.execute(urlConection).get();

			//使已过期的cookie失效
			ArrayList<String> expiresCookieStr = asyncHttp.getExpiresCookie();
			// Each cookie the response marked as expired is overwritten with "deleted" and a 1970
			// expiry, which removes it from the WebView store. The store is synced after each one.
			for(int i = 0; i < expiresCookieStr.size(); i++){
				String cookieExpiresInfo = expiresCookieStr.get(i) + "=deleted;" + " expires=Thu, 01-Jan-1970 00:00:01 GMT;" 
																								+ " domain=."+ cookieDomain;			
				cookieManager.setCookie(cookieDomain, cookieExpiresInfo);
				CookieSyncManager.getInstance().sync();
			}
			// The body is a JSON envelope. result 1 yields the HTML in responseMsg; any other
			// value returns "" and shows the overlay.
			JSONObject jsonObj = new JSONObject(result);
			int responseResult = jsonObj.getInt("result");
			if(responseResult != 1){//如果不成功，默认无网络提示
				networkErrorDone(urlConection);
				return "";
			}
			baseUrl = asyncHttp.getCurrentHost();
			return jsonObj.getString("responseMsg");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after an interrupted, failed or unparsable request. The overlay is shown
		// and null is returned.
		networkErrorDone(urlConection);
		return null;
	}
	
	// Records the URL for the reload button. The first call inflates the overlay and adds it over
	// the activity content, and later calls only make it visible again.
	public void networkErrorDone(final String urlConection) {
		failedUrl = urlConection;
		if (noNetWorkView == null) {
			noNetWorkView = (LinearLayout) activitywebview.getLayoutInflater()
					.inflate(R.layout.no_network, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			activitywebview.addContentView(noNetWorkView, lp);
			
			ImageButton imageButton= (ImageButton) noNetWorkView.findViewById(R.id.reload);
			imageButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					UpdateManager updateManager = new UpdateManager(activitywebview);
					
					// A blank or "null" failedUrl, or one that is only "?version=<current>", which
					// is what an empty config URL plus the version suffix gives, cannot be retried
					// directly. The config is reloaded instead.
					if(failedUrl == null || failedUrl.equals("") || failedUrl.equals("null") || failedUrl.equals("?version="+updateManager.currentVersion())){
						InitConfigTask initConfigTask = new InitConfigTask(activitywebview);
						try {
							// get() blocks the click handler until the config task finishes.
							String[] result = initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR).get();
							if(result[0] == null){
								Toast.makeText(activitywebview, "请先检查网络", Toast.LENGTH_LONG).show();
							}else if(result[0].equals("success")){
								String urlStr = "";
								String htmlData="";
								// Picks the page for the current tab from
								// AppConstants.th_TabMainStr. If no tab name matches, urlStr and
								// htmlData stay "" and an empty page is loaded.
								if(AppConstants.th_TabMainStr.equals("home")){
									localUrl = ConfigProvider.getConfigUrl("lifehomepage") + "?version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr = ConfigProvider.getConfigUrl("lifehomepage");
								}
								if(AppConstants.th_TabMainStr.equals("shop")){
									localUrl = ConfigProvider.getConfigUrl("wpmall") + "?version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr = ConfigProvider.getConfigUrl("wpmall");
								}
								if(AppConstants.th_TabMainStr.equals("openshop")){
									localUrl = ConfigProvider.getConfigUrl("storeadd") + "?version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr = ConfigProvider.getConfigUrl("storeadd");
								}
								if(AppConstants.th_TabMainStr.equals("cart")){
									localUrl = ConfigProvider.getConfigUrl("goodscart") + "?version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr = ConfigProvider.getConfigUrl("goodscart");
								}
								if(AppConstants.th_TabMainStr.equals("ecart")){
									localUrl = "http://cart.demo-shop.example/ecart?newActivity=0"+ "&version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr = "http://cart.demo-shop.example/ecart?newActivity=0";
								}
								if(AppConstants.th_TabMainStr.equals("mine")){
									localUrl = ConfigProvider.getConfigUrl("usercenter") + "?version=" + updateManager.currentVersion();
									restoreNetwork();
									htmlData = RequestUrlData(localUrl);
									urlStr =  ConfigProvider.getConfigUrl("usercenter");
								}
		
								Log.d("重新刷新后获取的网络地址", urlStr);
								wv.loadDataWithBaseURL(urlStr, htmlData, "text/html", "utf-8", localUrl);
							}
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					
					}else{
						// Direct retry: failedUrl also serves as the base URL, and localUrl as the
						// history URL.
						restoreNetwork();
						String htmlData =	RequestUrlData(failedUrl);
						wv.loadDataWithBaseURL(failedUrl, htmlData, "text/html", "utf-8", localUrl);
					}	
				}
			
			});
		} else
			noNetWorkView.setVisibility(View.VISIBLE);
	}
	
	// Only hides the overlay. The view stays attached, so networkErrorDone can show it again.
	public void restoreNetwork() {
		if (noNetWorkView != null) {
			noNetWorkView.setVisibility(View.GONE);

		}
	}
	
	public void reRefreshWebView(){
		// The local variable shadows the field, but both hold CookieManager.getInstance(). The
		// call also rebuilds the token and location cookies in case they changed.
		CookieManager cookieManager = CookieManagerWebView(activitywebview);
		if (AsyncHttpRequest.preCookieMap.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = AsyncHttpRequest.preCookieMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				String cookieValue = key + "=" + val + ";domain=." + cookieDomain;
				cookieManager.setCookie(cookieDomain, cookieValue);
			}
		}
		CookieSyncManager.getInstance().sync();
		// Reloads the current WebView content after the cookies have been rewritten.
		wv.reload();
	}
	
	class WpwClient extends WebViewClient {
		
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			WebViewUrlDone(view, url);
			// Returning true stops the WebView from navigating on its own, so every link depends
			// on WebViewUrlDone to load anything.
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		//无网络访问异常的时候调用的方法
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error from the WebView shows the no-network overlay with the failing URL
			// for retry.
			networkErrorDone(failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			
		}

	}
	
	// 供网页js调用的接口
		public class LifeInterface {
			@JavascriptInterface
			public void oAuth(){
				OAuthTask oAuthTask = new OAuthTask();
				// Runs on the thread pool, so the script call returns immediately.
				oAuthTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			//读取网页传来的图片
			@JavascriptInterface
			public  void receivePic(String picName){
				//将picName分割，获取到各个路径对应的bitmap							
				String[] picUri = picName.substring(0,picName.length()-1).split(",");
				final List<Bitmap> bitmapList = new ArrayList<Bitmap>();
				for(String uri:picUri){
					// A path whose stream cannot be opened or read is skipped; the stream is
					// closed either way.
					try (InputStream in = Tool.getImageStream(uri)) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						bitmapList.add(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//为每个bitmap开启线程构造消息
				for(final Bitmap bitmap:bitmapList){
					new Thread(){
						public void run() {
							try {
								Message msg = Message.obtain();
								msg.obj = bitmap;
								msg.arg1 = bitmapList.indexOf(bitmap)+1;
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();				
				}				
			}
			
			@JavascriptInterface
			public  void receiveResult(String result){
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					switch (code) {
					case 1:
						{
							Message msg = Message.obtain();
							msg.what = 1;
							saveGoodsHandler.sendMessage(msg);
						}
						break;
					default:
						{
							Message msgError = Message.obtain();
							msgError.what = 2;
							msgError.obj = jsonObj.getString("msg");
							saveGoodsHandler.sendMessage(msgError);
						}
						break;
					}		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		// Created with the thread that constructs WpwWebView, so finish() and Toast run on that
		// thread rather than on the script thread.
		Handler saveGoodsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:				
					activitywebview.finish();
					break;								
				case 2:
					Toast.makeText(activitywebview, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

	// Called back each time the page's title is received.
	public static interface Delegate {
		void onLoad();
	}

	class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			try {
				if (delegate != null)
					delegate.onLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100% progress the pull-to-refresh spinner stops and the dialog is dismissed.
			// Nulling the dialog makes later page loads skip the dismiss.
			if(newProgress==100){
				WpwWebView.this.pr_mv.onRefreshComplete();
				if (WpwWebView.this.progressDialog!=null) {
					WpwWebView.this.progressDialog.dismiss();
					WpwWebView.this.progressDialog=null;
				}
			} 			
		}
	}

	public Handler hdRequestUrl = new Handler() {

		public void handleMessage(Message msg) {
		}
	};

		
	// Called through the static GoodsActivity listener after goods change. It refetches url
	// synchronously and loads it with the homepage as base and no history URL.
	public void onGoodsChanged(final String url) {
		String htmlData =RequestUrlData(url);
		wv.loadDataWithBaseURL(ConfigProvider.getConfigUrl("lifehomepage"), htmlData, "text/html", "utf-8", null);
	}
}
