/*
 * Builds a five-tab footer screen inside an ActivityGroup, where every tab runs its own
 * MainActivity loaded with a different configured URL. onCreate schedules a one-shot version check
 * three seconds later and passes it from the timer thread through a Handler to the main thread. It
 * then registers the tab-change listener before adding the tabs, tiles a background image under
 * the tab bar, and selects the tab named by the "tabindex" extra. On each tab change the listener
 * sets the clicked image on the selected indicator and the normal image on the others, and stores
 * the selected id in AppConstants.th_TabMainStr.
 */
package com.talvera.wpfs.activity;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TabHost;

import com.talvera.wpfs.R;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.UpdateManager;

import java.util.Timer;
import java.util.TimerTask;

public class TabMainActivity extends ActivityGroup {
	/**
	 * Tab container whose tab contents are activities run by this group's LocalActivityManager;
	 * the listener reads it to find the current tab and its indicator views.
	 */
	@SuppressWarnings("deprecation")
	private TabHost tabs;
	/**
	 * Indicator views, one per tab, built in onCreate; the listener later swaps their images by
	 * tab position.
	 */
	private ImageView home, shop, cart, mine, openshop;
	private boolean isExit = false;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// The daemon Timer (true) does not keep the process alive, and its task runs only once.
		Timer timer = new Timer(true);
		// Created during onCreate, so handleMessage runs on the main thread rather than on the
		// timer's thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 1, which the timer task sends, starts the update check; other codes
				// are passed on unchanged.
				switch (msg.what) {
				case 1:
					// Any exception from building or running the check is printed and swallowed,
					// so a failed check cannot close the tab screen.
					try {
						UpdateManager updateManager = new UpdateManager(
								TabMainActivity.this);
						updateManager.checkVersion();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				// Hands the work from the Timer's background thread to the main-thread Handler.
				handler.sendMessage(message);
			}
		};
		// Fires once, 3000 ms after onCreate.
		timer.schedule(task, 3000);
		tabs = (TabHost) findViewById(R.id.tabhost_footer2);

		// Must run before any addTab whose content is an Intent, because TabHost needs an activity
		// manager to start those activities and throws without one.
		tabs.setup(getLocalActivityManager());

		// Registered before the first addTab because TabHost selects tab 0 while adding it, so the
		// home indicator also gets its clicked image.
		tabs.setOnTabChangedListener(TabChangeListener);

		home = new ImageView(this);
		home.setImageDrawable(this.getResources().getDrawable(
				R.drawable.footer_home));
		// The tag "home" is compared as a string in the listener, so renaming a tag requires the
		// same change there.
		TabHost.TabSpec tab1 = tabs.newTabSpec("home");
		tab1.setIndicator(home);

		// Each tab launches MainActivity with the same extras except headerType and url; only home
		// uses the "home" header, and the others use "lable".
		Intent intentHome = new Intent();
		intentHome.setClass(this, MainActivity.class);
		intentHome.putExtra("isMainTab", true);
		intentHome.putExtra("headerType", "home");
		intentHome.putExtra("footerType", "visiable");
		// The page address comes from ConfigProvider by key, here "lifehomepage".
		intentHome.putExtra("url",
				ConfigProvider.getConfigUrl("lifehomepage"));
		tab1.setContent(intentHome);
		// Adding order fixes positions 0 to 4 (home, shop, cart, mine, openshop), which the
		// listener's switch maps back to normal images, so reordering tabs means reordering that
		// switch.
		tabs.addTab(tab1);

		shop = new ImageView(this);
		shop.setImageDrawable(this.getResources().getDrawable(
				R.drawable.footer_shop));
		TabHost.TabSpec tab2 = tabs.newTabSpec("shop");
		tab2.setIndicator(shop);

		Intent intentShop = new Intent();
		intentShop.setClass(this, MainActivity.class);
		intentShop.putExtra("isMainTab", true);
		intentShop.putExtra("headerType", "lable");
		intentShop.putExtra("footerType", "visiable");
		intentShop.putExtra("url", ConfigProvider.getConfigUrl("wpmall"));
		tab2.setContent(intentShop);
		tabs.addTab(tab2);

		cart = new ImageView(this);
		cart.setImageDrawable(this.getResources().getDrawable(
				R.drawable.footer_cart));
		TabHost.TabSpec tab3 = tabs.newTabSpec("cart");
		tab3.setIndicator(cart);

		Intent intentCart = new Intent();
		intentCart.setClass(this, MainActivity.class);
		intentCart.putExtra("isMainTab", true);
		intentCart.putExtra("headerType", "lable");
		intentCart.putExtra("footerType", "visiable");
		intentCart.putExtra("url",
				ConfigProvider.getConfigUrl("goodscart"));
		tab3.setContent(intentCart);
		tabs.addTab(tab3);

		mine = new ImageView(this);
		mine.setImageDrawable(this.getResources().getDrawable(
				R.drawable.footer_mine));
		TabHost.TabSpec tab4 = tabs.newTabSpec("mine");
		tab4.setIndicator(mine);

		Intent intentMine = new Intent();
		intentMine.setClass(this, MainActivity.class);
		intentMine.putExtra("isMainTab", true);
		intentMine.putExtra("headerType", "lable");
		intentMine.putExtra("footerType", "visiable");
		intentMine.putExtra("url",
				ConfigProvider.getConfigUrl("usercenter"));
		tab4.setContent(intentMine);
		tabs.addTab(tab4);

		// openshop
		openshop = new ImageView(this);
		openshop.setImageDrawable(this.getResources().getDrawable(
				R.drawable.footer_openshop));
		TabHost.TabSpec tab5 = tabs.newTabSpec("openshop");
		tab5.setIndicator(openshop);

		Intent intentOpenshop = new Intent();
		intentOpenshop.setClass(this, MainActivity.class);
		intentOpenshop.putExtra("isMainTab", true);
		intentOpenshop.putExtra("headerType", "lable");
		intentOpenshop.putExtra("footerType", "visiable");
		intentOpenshop.putExtra("url",
				ConfigProvider.getConfigUrl("storeadd"));
		tab5.setContent(intentOpenshop);
		tabs.addTab(tab5);

		// The background is decoded once and repeated only along X, so a narrow image fills the
		// full width of the tab bar.
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.footer_tabback);
		BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		drawable.setDither(true);
		tabs.getTabWidget().setBackgroundDrawable(drawable);

		Intent intent = this.getIntent();
		// Missing extra means tab 0 (home); for example tabindex 2 opens cart, and TabHost ignores
		// an index outside 0 to 4.
		int tabIndex = intent.getIntExtra("tabindex", 0);
		tabs.setCurrentTab(tabIndex);

	}

	// tabhost切换监听
	private TabHost.OnTabChangeListener TabChangeListener = new TabHost.OnTabChangeListener() {

		// Visits every tab position: the selected one gets the clicked image picked by tabId and
		// records that id, and every other one gets the normal image picked by its index.
		@SuppressWarnings("deprecation")
		@Override
		public void onTabChanged(String tabId) {
			int i;
			int tabCount = tabs.getTabWidget().getTabCount();
			// Read once before the loop; it is only touched at the index that equals
			// getCurrentTab.
			ImageView currentView = (ImageView) tabs.getCurrentTabView();
			for (i = 0; i < tabCount; i++) {
				if (tabs.getCurrentTab() == i) {
					currentView.setEnabled(true);
					if (tabId.equals("home")) {
						currentView
								.setImageResource(R.drawable.footer_home_clicked);
						AppConstants.th_TabMainStr = "home";
					} else if (tabId.equals("shop")) {
						currentView
								.setImageResource(R.drawable.footer_shop_clicked);
						AppConstants.th_TabMainStr = "shop";
					} else if (tabId.equals("cart")) {
						currentView
								.setImageResource(R.drawable.footer_cart_clicked);
						AppConstants.th_TabMainStr = "cart";
					} else if (tabId.equals("mine")) {
						currentView
								.setImageResource(R.drawable.footer_mine_clicked);
						AppConstants.th_TabMainStr = "mine";
					} else if (tabId.equals("openshop")) {
						currentView
								.setImageResource(R.drawable.footer_openshop_clicked);
						AppConstants.th_TabMainStr = "openshop";
					}
				} else {
					// Positions without an indicator view are skipped, so the ImageView cast below
					// never sees null.
					if (tabs.getTabWidget().getChildTabViewAt(i) == null) {
						continue;
					}
					ImageView nofocusImage = (ImageView) tabs.getTabWidget()
							.getChildTabViewAt(i);
					int nofocus = 0;
					// Index-to-image mapping that must match the order in which onCreate adds the
					// tabs.
					switch (i) {
					case 0:
						nofocus = R.drawable.footer_home;
						break;
					case 1:
						nofocus = R.drawable.footer_shop;
						break;
					case 2:
						nofocus = R.drawable.footer_cart;
						break;
					case 3:
						nofocus = R.drawable.footer_mine;
						break;
					case 4:
						nofocus = R.drawable.footer_openshop;
						break;
					}

					nofocusImage.setImageResource(nofocus);
					// Every indicator ends up enabled, selected or not.
					nofocusImage.setEnabled(true);

				}
			}
		}
	};

}
