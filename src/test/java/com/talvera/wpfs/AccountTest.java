/*
 * Drives sign-in, both kinds of sign-out, token renewal and the account store, tapping links on
 * MainActivity screens through click against the stub server. The helpers open screens on config
 * addresses, sign in with fixed credentials, count rows of the user table and poll until a
 * condition holds. Every scenario that opens a screen calls config() first, so the config
 * addresses exist.
 */
package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.activity.TabMainActivity;
import com.talvera.wpfs.custom.AccountBean;
import com.talvera.wpfs.custom.AccountDBTask;
import com.talvera.wpfs.custom.UserBean;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MySQLiteHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

public class AccountTest extends AppTest {

	private MainActivity screen(String url) throws Exception {
		return open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("url", url));
	}

	private static String url(String key) {
		return ConfigProvider.getConfigUrl(key);
	}

	/**
	 * The uname is percent-encoded, yet the first test expects the stored name "demo", so link
	 * parameters must be decoded before use.
	 */
	private MainActivity signIn() throws Exception {
		MainActivity login = screen(server.base() + "/home");
		click(login, "wpw://OpenLogin?uname=%64emo&pwd=demo123&uri=");
		return login;
	}

	/**
	 * Opens the same database name at version 1, so the count covers what the app itself wrote.
	 */
	private long rows() {
		return DatabaseUtils.queryNumEntries(new MySQLiteHelper(app, AppConstants.SQLITE_DB_NAME, null, 1)
				.getReadableDatabase(), AppConstants.DB_TABLE_USER);
	}

	/**
	 * Polls up to 50 rounds of settle, roughly 200 ms each, and returns either way, leaving the
	 * following assertion to decide.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			settle();
		}
	}

	private static void assertOpened(Intent tabs, int index) {
		assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(index, tabs.getIntExtra("tabindex", -1));
	}

	@Test
	public void signInStoresTheAccountAndReloadsTheOpenScreens() throws Exception {
		config();
		// Both screens are open before sign-in, so each can be checked for exactly one reload.
		MainActivity user = screen(url("usercenter")), cart = screen(url("goodscart"));
		// A successful sign-in closes the login screen itself.
		assertTrue(signIn().isFinishing());
		assertTrue(WpwWebView.ISFERESHED_CART && WpwWebView.ISFERESHED_EXCHANGE);
		AccountBean account = AccountDBTask.getAccountBean();
		assertEquals("demo", account.getUser().getUserName());
		assertFalse(account.getExpiryDate().isEmpty());
		assertEquals(1, shadowOf(page(user)).getReloadInvocations());
		assertEquals(1, shadowOf(page(cart)).getReloadInvocations());
		// No log line may contain the password.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("demo123"));
		}
	}

	@Test
	public void missingOrWrongPasswordStoresNothing() throws Exception {
		config();
		MainActivity login = screen(server.base() + "/home");
		click(login, "wpw://OpenLogin?uname=demo&pwd=&uri=");
		// An empty password shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		Thread.sleep(600); // a tapped page ignores taps for 500 ms
		settle();
		click(login, "wpw://OpenLogin?uname=demo&pwd=wrong&uri=");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(0, rows());
		Thread.sleep(600);
		settle();
		// With the port silent, a valid sign-in must give up within 8 whole seconds instead of
		// hanging.
		assertTrue(silent(() -> {
			click(login, "wpw://OpenLogin?uname=demo&pwd=demo123&uri=");
			return null;
		}) < 8);
		settle();
	}

	@Test
	public void signedInPagesCarryTheToken() throws Exception {
		config();
		signIn();
		MainActivity user = screen(url("usercenter"));
		assertTrue(html(user).contains("用户: demo"));
		// The stored token must also be sent as a cookie to the stub host 127.0.0.1.
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1")
				.contains("token=" + AccountDBTask.getAccountBean().getAccessToken()));
	}

	@Test
	public void bdLogoutForgetsTheAccountAndOpensHome() throws Exception {
		config();
		signIn();
		MainActivity user = screen(url("usercenter"));
		click(user, "wpw://OpenBdLogout");
		assertEquals(0, rows());
		assertNull(AccountDBTask.getAccountBean());
		// Tab index 0 opens.
		assertOpened(shadowOf(user).getNextStartedActivity(), 0);
		assertTrue(user.isFinishing());
		assertTrue(html(screen(url("usercenter"))).contains("用户: 未登录"));
	}

	@Test
	public void serverLogoutClosesTheScreensAndOpensTheLastTab() throws Exception {
		config();
		signIn();
		MainActivity[] screens = { screen(url("usercenter")), screen(url("goodscart")), screen(url("storeadd")) };
		click(screens[0], "wpw://OpenLogout");
		// This waits only for the second screen; the loop then checks all three, including the
		// tapped one.
		await(() -> screens[1].isFinishing());
		for (MainActivity screen : screens) {
			assertTrue(screen.isFinishing());
		}
		// This sign-out opens tab 3 instead.
		assertOpened(shadowOf(screens[0]).getNextStartedActivity(), 3);
		assertTrue(html(screen(url("usercenter"))).contains("用户: 未登录"));
	}

	@Test
	public void serverLogoutFailureIsShown() throws Exception {
		config();
		MainActivity user = screen(url("usercenter"));
		// With the server stopped, the failure reaches the user as the toast "onFailure".
		server.stop();
		click(user, "wpw://OpenLogout");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("onFailure", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oAuthSwapsTheStoredToken() throws Exception {
		config();
		MainActivity login = signIn();
		String old = AccountDBTask.getAccountBean().getAccessToken();
		((WpwWebView.LifeInterface) shadowOf(page(login)).getJavascriptInterface("Life")).oAuth();
		// oAuth finishes in the background, so the test polls until the stored token differs from
		// the old one.
		await(() -> !old.equals(AccountDBTask.getAccountBean().getAccessToken()));
		assertNotEquals(old, AccountDBTask.getAccountBean().getAccessToken());
		assertTrue(html(screen(url("usercenter"))).contains("用户: demo"));
	}

	@Test
	public void accountStoreUpdatesAKnownUserAndIgnoresNull() {
		// Runs without config or sign-in, so the store starts empty.
		assertNull(AccountDBTask.getAccountBean());
		AccountBean account = new AccountBean();
		account.setUser(new Gson().fromJson("{\"userName\":\"demo\"}", UserBean.class));
		account.setAccessToken("t1");
		assertEquals(WpwWebView.DBResult.add_successfuly, AccountDBTask.addOrUpdateAccount(account));
		account.setAccessToken("t2");
		// Adding the same username again updates its row, so the table still holds one row.
		assertEquals(WpwWebView.DBResult.update_successfully, AccountDBTask.addOrUpdateAccount(account));
		assertEquals(1, rows());
		// With "username" set in USER_INFO, the lookup returns the updated token t2.
		app.getSharedPreferences(AppConstants.USER_INFO, 0).edit().putString("username", "demo").commit();
		assertEquals("t2", AccountDBTask.getAccountBean().getAccessToken());
		// Deleting null must change nothing and not throw; deleting the account then empties the
		// table.
		AccountDBTask.deleteAccount(null);
		AccountDBTask.deleteAccount(account);
		assertEquals(0, rows());
	}
}
