package com.talvera.wpfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.talvera.wpfs.custom.InitConfigTask;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.AsyncHttpRequest;
import com.talvera.wpfs.kit.MyAsyncTask;
import com.talvera.wpfs.stubs.ShopServer;
import com.talvera.wpfs.unit.PullToRefreshWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app against the stub server on the config_url port, with the host's part played here:
 * storage is mounted, and a loaded page reports its title and 100% as a renderer would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostWebView.class)
public abstract class AppTest {
	public static final File DIR = new File("target/shop-server-test");
	public ShopServer server;
	public Application app;

	/** A WebView whose title is the <title> of the page it was given. */
	@Implements(WebView.class)
	public static class HostWebView extends ShadowWebView {
		@Implementation
		protected String getTitle() {
			Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(
					getLastLoadDataWithBaseURL() == null ? "" : "" + getLastLoadDataWithBaseURL().data);
			return m.find() ? m.group(1) : "";
		}
	}

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppConstants.ISFLUSH = false;
		AppConstants.th_TabMainStr = "home";
		WpwWebView.ISFERESHED_CART = WpwWebView.ISFERESHED_EXCHANGE = false;
		AsyncHttpRequest.preCookieMap.clear();
		PayTask.setPaid(false);
		delete(DIR);
		delete(new File(AppConstants.OTHER_LOG_DIR));
		delete(new File(AppConstants.COMMON_LOG_DIR));
		server = new ShopServer(Uri.parse(app.getString(R.string.config_url)).getPort(), "demo", "demo123", 1, "1.0", DIR).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Runs the step while the server's port takes connections and never answers; answers its seconds. */
	public long silent(Callable<?> step) throws Exception {
		server.stop();
		try (ServerSocket silent = new ServerSocket(Uri.parse(server.base()).getPort())) {
			long start = System.nanoTime();
			step.call();
			return (System.nanoTime() - start) / 1000000000;
		}
	}

	public String[] config() throws Exception {
		return new InitConfigTask(app).executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR).get();
	}

	/** Lets background threads post and the main looper run what they posted. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the activity as the host would and lets its page load and render. */
	public <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		WebView page = page(activity);
		if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
			render(page);
		}
		return activity;
	}

	public static WebView page(Activity activity) {
		PullToRefreshWebView pull = (PullToRefreshWebView) activity.findViewById(R.id.wv_main);
		return pull == null ? null : pull.getRefreshableView();
	}

	public static void render(WebView page) throws InterruptedException {
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, page.getTitle());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		settle();
	}

	public static String html(Activity activity) {
		return shadowOf(page(activity)).getLastLoadDataWithBaseURL().data;
	}

	/** A tap on a link of the page. */
	public static void click(Activity activity, String url) throws InterruptedException {
		WebView page = page(activity);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		settle();
	}
}
