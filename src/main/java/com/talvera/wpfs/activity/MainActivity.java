/*
 * Hosts a pull-to-refresh web page inside a BaseActivity, with a header type taken from the launch
 * intent. A helper thread posts message 0 so that the WpwWebView wrapper is built on the main
 * thread, and its onLoad callback sets the header title and toggles pull-to-refresh. On resume it
 * re-runs config init while AppConstants.ISFLUSH is set, and certain page titles trigger a finish
 * or a reload. When opened as the main tab, Back must be pressed twice within three seconds to
 * quit.
 */
package com.talvera.wpfs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvera.wpfs.R;
import com.talvera.wpfs.custom.BaseActivity;
import com.talvera.wpfs.custom.InitConfigTask;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MyAsyncTask;
import com.talvera.wpfs.kit.NetWorkUtil;
import com.talvera.wpfs.kit.Tool;
import com.talvera.wpfs.unit.Header;
import com.talvera.wpfs.unit.PullToRefreshWebView;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity implements WpwWebView.Delegate {
	private WebView mWebView;
	private PullToRefreshWebView mPullRefreshWebView;
	private boolean isExit = false;
	private WpwWebView wv;
	private boolean isMainTab = false;
	private String pageTitle;

	public Activity from = null;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
	}

	private void initView(){
		isMainTab = this.getIntent().getBooleanExtra("isMainTab", false);
		// to load header 
		String headerType = args("headerType", "default");
		header = new Header(this, headerType);

		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.wv_main);

		webThreadLoad();
	}

	/**
	 * Builds the WpwWebView on the main thread; wv stays null until this message is handled, which
	 * the onResume callback checks.
	 */
	Handler mWebHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				wv = new WpwWebView(MainActivity.this, mPullRefreshWebView,
						args("url", ConfigProvider
								.getConfigUrl("lifehomepage")), MainActivity.this);
				break;
			default:
			}
		}
	};

	@Override
	public void onLoad() {
		String title = wv.getTitle().trim();
		// The part before the first '?' becomes the header text; isPullToRefresh=1 in the title's
		// parameters enables pull-to-refresh, and any other value or its absence disables it.
		String[] arrSplit = title.split("[?]");
		if (arrSplit.length > 0) {
			Map<String, String> params = Tool.urlStringToMap(title);
			String isPullToRefresh = params.get("isPullToRefresh");

			if (isPullToRefresh != null && isPullToRefresh.equals("1")) {
				mPullRefreshWebView.setPullToRefreshEnabled(true);
			} else {
				mPullRefreshWebView.setPullToRefreshEnabled(false);
			}
		}else{
			mPullRefreshWebView.setPullToRefreshEnabled(false);
		}

		header.setTitle(arrSplit[0]);
		pageTitle = arrSplit[0];
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only when the activity was launched with isMainTab; otherwise
		// default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isMainTab) {

			ToQuitTheApp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ToQuitTheApp() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(MainActivity.this, "再按一次退出APP", Toast.LENGTH_SHORT).show();
			// mHandler clears isExit after 3000 ms, which closes the window for the second press.
			mHandler.sendEmptyMessageDelayed(0, 3000);
		} else {

			SharedPreferences mSharedPreferences = getSharedPreferences(AppConstants.USER_INFO, MODE_PRIVATE);

			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putBoolean("signoutFromBack", true);
			mEditor.commit();
			isExit = false;
			finish();
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
			System.exit(0);
		}

	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	
	public void reLoadMainActivity(){
		wv.reRefreshWebView();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// pageTitle is null until the first onLoad, so none of these checks run before a page has
		// loaded.
		if(pageTitle != null){
			if (pageTitle.equals("提示")) {
				finish();
			}
			if (pageTitle.equals("购物车")) {
				if (WpwWebView.ISFERESHED_CART) {
					reLoadMainActivity();
					// Clearing the static flag right after the reload means each set of the flag
					// causes one reload.
					WpwWebView.ISFERESHED_CART = false;
				}
			}
			
			if (pageTitle.equals("商品详情")) {
				if (WpwWebView.ISFERESHED_EXCHANGE) {
					reLoadMainActivity();
					WpwWebView.ISFERESHED_EXCHANGE = false;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppConstants.ISFLUSH) {
			if(NetWorkUtil.isNetConnected(this)){
				// The result comes to onPostExecute, so the main thread does not wait for the
				// config task.
				InitConfigTask initConfigTask = new InitConfigTask(this) {
					@Override
					protected void onPostExecute(String[] result) {
						// A "success" result restarts at TabMainActivity tab 0; any non-null
						// result clears ISFLUSH and reloads the page if it has been built.
						if (result[0] != null ) {
							if (result[0].equals("success") ){
								Intent intent = new Intent();
								intent.setClass(MainActivity.this,TabMainActivity.class);
								intent.putExtra("headerType","default");
								intent.putExtra("tabindex",0);
								startActivity(intent);
								finish();
							}
							//刷新主页（页面未建好时无需刷新）
							if (wv != null)
								wv.reRefreshWebView();
							AppConstants.ISFLUSH = false ;
						}
					}
				};
				initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	private void webThreadLoad() {
		Thread mWebThread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				mWebHandler.sendMessage(msg);
			}
		};
		mWebThread.start();
	}
}
