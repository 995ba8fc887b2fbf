/*
 * Checks how MainActivity and TabMainActivity load and show pages from the test server. The tests
 * cover the tab host, the loading dialog, cookies and pull-to-refresh, the offline reload view,
 * links that load in place or open screens, the back key, header menus, search, and reloads on
 * resume. screen() joins the server base to a path. Several tests stop and start the server to cut
 * the page's network. The three nested shadow classes take effect only in the test that names them
 * in @Config. There they let TabHost run its real code and build each tab's MainActivity through
 * Robolectric.
 */
package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.*;

import com.talvera.wpfs.activity.*;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.security.Permission;
import java.time.Duration;

public class WebScreenTest extends AppTest {

	/** The real TabHost and TabSpec; the host starts each tab's activity. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// The id argument is ignored and nothing is cached, so each request builds a new
			// MainActivity from the tab's intent and hands back its Window for the host to show.
			return Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow();
		}
	}

	/**
	 * Only builds the intent, so tests can add extras such as isMainTab before opening it.
	 */
	private Intent screen(String header, String page) {
		return new Intent(app, MainActivity.class).putExtra("headerType", header).putExtra("url", server.base() + page);
	}

	private MainActivity at(String header, String page) throws Exception {
		return open(MainActivity.class, screen(header, page));
	}

	private void tap(View button, int popupItem) {
		button.performClick();
		// getLatestPopupWindow finds the menu the button click just showed, and the item is looked
		// up inside that menu's content view.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(popupItem).performClick();
	}

	/** Pulls the page down; answers how often it was reloaded. */
	private static int pull(Activity activity) {
		View view = activity.findViewById(R.id.wv_main);
		// A press at the top followed by a 500 px drag downward is the pull gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0));
		// This is the page's running total of reloads, not a count for this pull, so callers
		// compare it with the total from earlier pulls.
		return shadowOf(page(activity)).getReloadInvocations();
	}

	private static void back(Activity activity) {
		// Sends both halves of a back press, as a hardware key would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class, TabActivities.class })
	public void tabsOpenTheFiveConfigPages() throws Exception {
		config();
		// tabindex 2 starts on the third tab, which sets the shared current-tab string to cart.
		TabHost tabs = (TabHost) Robolectric.buildActivity(TabMainActivity.class, new Intent(app, TabMainActivity.class)
				.putExtra("tabindex", 2)).setup().get().findViewById(R.id.tabhost_footer2);
		assertEquals("cart", AppConstants.th_TabMainStr);
		assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) tabs.getTabWidget().getBackground()).getTileModeX());
		String[] tags = { "home", "shop", "cart", "mine", "openshop" };
		String[] keys = { "lifehomepage", "wpmall", "goodscart", "usercenter", "storeadd" };
		for (int i = 4; i >= 0; i--) {
			tabs.setCurrentTab(i);
			assertEquals(tags[i], AppConstants.th_TabMainStr);
			View page = tabs.getCurrentView().findViewById(R.id.wv_main);
			// The page view's context is the tab's own MainActivity, whose url extra must be the
			// config URL for that tab's key.
			assertEquals(ConfigProvider.getConfigUrl(keys[i]), ((Activity) page.getContext()).getIntent().getStringExtra("url"));
			for (int j = 0; j < 5; j++) {
				// Only the current tab shows its _clicked icon; every other tab keeps
				// footer_<tag>.
				ImageView icon = (ImageView) tabs.getTabWidget().getChildTabViewAt(j);
				assertEquals("footer_" + tags[j] + (i == j ? "_clicked" : ""), app.getResources()
						.getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
			}
		}
	}

	@Test
	public void pageComesFromTheServerWithCookiesAndPulls() throws Exception {
		config();
		// Built directly so the loading dialog can be checked before render() draws the page.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, screen("lable", "/cart")).setup().get();
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		render(page(activity));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page(activity).getSettings().getUserAgentString().endsWith(" Wplife/1.0"));
		// The title shows without the ?isPullToRefresh=1 suffix that the server puts in the page
		// title.
		assertEquals("购物车", ((TextView) activity.findViewById(R.id.title_lable)).getText());
		// Before login the token cookie is empty, iswifi is 0, and coordinates and address hold
		// some value.
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").matches("token=; iswifi=0; coordinates=.+; address=.+"));
		assertEquals(1, pull(activity));
		// The page container's first child is the refresh header shown while reloading.
		View refreshing = ((ViewGroup) activity.findViewById(R.id.wv_main)).getChildAt(0);
		assertTrue(refreshing.isShown());
		// The /detail title has no isPullToRefresh flag, unlike /cart, so after it loads the
		// header hides and a pull adds no reload, leaving the total at 1.
		click(activity, server.base() + "/detail?id=1");
		render(page(activity));
		assertFalse(refreshing.isShown());
		assertEquals(1, pull(activity));
	}

	@Test
	public void noNetworkShowsUntilTheServerAnswers() throws Exception {
		server.stop();
		// With no url extra, the screen picks its page from this shared tab string; shop leads to
		// the mall page.
		AppConstants.th_TabMainStr = "shop";
		MainActivity tab = open(MainActivity.class, new Intent(app, MainActivity.class));
		View reload = tab.findViewById(R.id.reload);
		assertTrue(reload.isShown());
		server.start();
		reload.performClick();
		assertFalse(reload.isShown());
		assertTrue(html(tab).contains("加入购物车"));
		server.stop();
		// The reload view retries the address that failed, whether it came from the intent or from
		// a link tapped later.
		MainActivity cart = at("lable", "/cart");
		server.start();
		cart.findViewById(R.id.reload).performClick();
		assertTrue(html(cart).contains("购物车: 空"));
		server.stop();
		click(cart, server.base() + "/detail?id=61");
		server.start();
		cart.findViewById(R.id.reload).performClick();
		assertTrue(html(cart).contains("商品 61"));
	}

	@Test
	public void linksLoadInPlaceOrOpenScreens() throws Exception {
		config();
		String b = server.base();
		MainActivity home = at("home", "/home");
		// Links to the server load in place, and the cart cookie carries over between requests,
		// giving 1-2 after two adds.
		click(home, b + "/cart/add?id=1");
		click(home, b + "/cart/add?id=2");
		assertTrue(html(home).contains("购物车: 1-2"));
		click(home, b + "/cart/clear");
		click(home, b + "/cart");
		assertTrue(html(home).contains("购物车: 空"));
		// newActivity=1 opens a new MainActivity whose url has the flag rewritten to 0.
		click(home, b + "/mall?newActivity=1");
		MainActivity mall = open(MainActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(b + "/mall?newActivity=0", mall.getIntent().getStringExtra("url"));
		// ht=home sends the link to TabMainActivity with the URL unchanged.
		click(mall, b + "/home?ht=home");
		Intent tabs = shadowOf(mall).getNextStartedActivity();
		assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(b + "/home?ht=home", tabs.getStringExtra("url"));
	}

	@Test
	public void backTwiceLeavesAMainTab() throws Exception {
		config();
		// isMainTab makes back ask for a second press instead of finishing.
		MainActivity tab = open(MainActivity.class, screen("lable", "/cart").putExtra("isMainTab", true));
		back(tab);
		assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
		// Idling three seconds lets the second-press window lapse, so the next back shows the
		// toast again rather than exiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		back(tab);
		assertEquals(2, ShadowToast.shownToastCount());
		// A second press calls System.exit.
		System.setSecurityManager(new SecurityManager() {
			// Left empty so that installing this manager, and every check other than exit, passes.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException();
			}
		});
		try {
			back(tab);
			fail();
		} catch (SecurityException e) {
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		// The flag is written before System.exit, since it is set even though the exit was
		// blocked.
		assertTrue(app.getSharedPreferences(AppConstants.USER_INFO, 0).getBoolean("signoutFromBack", false));
		MainActivity other = at("lable", "/cart");
		back(other);
		// A screen without isMainTab finishes on its first back.
		assertTrue(other.isFinishing());
	}

	@Test
	public void headerButtonsOpenTheirScreens() throws Exception {
		config();
		MainActivity screen = at("default", "/detail?id=1");
		int[] items = { R.id.more_home, R.id.more_shop, R.id.more_cart, R.id.more_mywpw, R.id.more_vshop };
		for (int i = 0; i < 5; i++) {
			tap(screen.findViewById(R.id.more), items[i]);
			// The more menu's five items open the tab screen at indexes 0 to 4, in order.
			assertEquals(i, shadowOf(screen).getNextStartedActivity().getIntExtra("tabindex", -1));
		}
		MainActivity home = at("home", "/home");
		home.findViewById(R.id.search).performClick();
		assertEquals(ConfigProvider.getConfigUrl("searchurl"), shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		home.findViewById(R.id.location).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(map.findViewById(R.id.header_confirm).isShown());
		map.findViewById(R.id.backer_confirm).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void searchOpensTheChosenCategoryWithTheKeyword() throws Exception {
		config();
		MainActivity search = at("search", "/search?type=all&kw=");
		search.findViewById(R.id.search_btn).performClick();
		tap(search.findViewById(R.id.catBg), R.id.cat_goods);
		assertEquals("商品", ((TextView) search.findViewById(R.id.cat)).getText());
		// Neither the empty search nor the category pick may start a screen.
		assertNull(shadowOf(search).getNextStartedActivity());
		TextView kw = (TextView) search.findViewById(R.id.kw);
		kw.setText("茶 杯");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent next = shadowOf(search).getNextStartedActivity();
		// The keyword is URL-encoded, with the space as +, and appended to the chosen category's
		// config URL; submitting also finishes the search screen.
		assertEquals(ConfigProvider.getConfigUrl("searchgoods") + "%E8%8C%B6+%E6%9D%AF", next.getStringExtra("url"));
		assertTrue(search.isFinishing());
		MainActivity again = open(MainActivity.class, next);
		assertEquals("商品", ((TextView) again.findViewById(R.id.cat)).getText());
		again.findViewById(R.id.search_btn).performClick();
		// The opened result keeps the goods category, and searching again repeats the same URL.
		assertEquals(next.getStringExtra("url"), shadowOf(again).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void resumeReloadsTheConfigOrTheRaisedPages() throws Exception {
		config();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, screen("home", "/home")).setup();
		settle();
		// ISFLUSH asks the screen to reload the config when it next resumes.
		AppConstants.ISFLUSH = true;
		assertTrue(silent(() -> home.pause().resume()) < 8);
		settle();
		server.start();
		home.pause().resume();
		settle();
		// Once the config loads, resume opens tab 0, reloads the page once and clears ISFLUSH.
		assertEquals(0, shadowOf(home.get()).getNextStartedActivity().getIntExtra("tabindex", -1));
		assertEquals(1, shadowOf(page(home.get())).getReloadInvocations());
		assertFalse(AppConstants.ISFLUSH);
		AppConstants.ISFLUSH = true;
		// A new screen with ISFLUSH set does the same when it is created.
		MainActivity fresh = Robolectric.buildActivity(MainActivity.class, screen("lable", "/cart")).setup().get();
		settle();
		assertEquals(0, shadowOf(fresh).getNextStartedActivity().getIntExtra("tabindex", -1));
		assertFalse(AppConstants.ISFLUSH);
		// With both flags raised, cart and detail pages reload once over two pause/resume rounds,
		// and /tip finishes its screen instead of reloading.
		WpwWebView.ISFERESHED_CART = WpwWebView.ISFERESHED_EXCHANGE = true;
		for (String path : new String[] { "/cart", "/detail?id=1", "/tip" }) {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, screen("lable", path)).setup();
			settle();
			render(page(c.get()));
			c.pause().resume().pause().resume();
			assertEquals(path.equals("/tip") ? 0 : 1, shadowOf(page(c.get())).getReloadInvocations());
			assertEquals(path.equals("/tip"), c.get().isFinishing());
		}
	}
}
