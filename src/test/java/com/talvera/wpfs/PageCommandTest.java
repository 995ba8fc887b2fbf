package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.talvera.wpfs.activity.AvatorActivity;
import com.talvera.wpfs.activity.GoodsActivity;
import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.activity.MapActivity;
import com.talvera.wpfs.activity.TabMainActivity;
import com.talvera.wpfs.custom.CoordinatesBean;
import com.talvera.wpfs.custom.CoordinatesSPTask;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.stubs.ShopServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

public class PageCommandTest extends AppTest {
	/**
	 * Content URI handed back as the picked picture; the upload test later reads the saved file
	 * back as DIR/<name>/42, so its last segment becomes the stored file name.
	 */
	static final Uri IMAGE = Uri.parse("content://media/42");

	/**
	 * Each call opens a new MainActivity with the home header, so calling it twice gives two live
	 * screens, as the goods test uses to check that one screen's reload leaves the other alone.
	 */
	MainActivity screen(String key) throws Exception {
		config();
		return open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("headerType", "home")
				.putExtra("url", ConfigProvider.getConfigUrl(key)));
	}

	/** The page takes no tap for 500 ms after one. */
	static void tapAgain(Activity a, String url) throws Exception {
		// 550 ms clears the 500 ms guard with a 50 ms margin for timer jitter.
		Thread.sleep(550);
		settle();
		click(a, url);
	}

	static Intent started(Activity a) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call gives the
		// next one started and null once none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static void awaitToast(String text) throws Exception {
		// Thirty rounds bound the wait; if the toast never comes, the assert below reports
		// whichever toast came last.
		for (int i = 0; i < 30 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			settle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	ByteArrayInputStream stream(Uri uri, String data) {
		// The returned stream lets a test check with available() that the page read every byte.
		ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
		shadowOf(app.getContentResolver()).registerInputStream(uri, in);
		return in;
	}

	/**
	 * Always taps with tapAgain, so it may follow other taps on the same screen, and it waits up
	 * to thirty settles for the picker screen to finish on its own.
	 */
	void pick(Activity a, String name, int result) throws Exception {
		tapAgain(a, "wpw://OpenActive?name=" + name);
		Intent i = started(a);
		// Loading the class named by the started component lets one helper serve both avator and
		// shoppic; asSubclass throws ClassCastException if that screen is not an AvatorActivity.
		var p = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
				.asSubclass(AvatorActivity.class), i).setup().get();
		Intent pick = started(p);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(p).receiveResult(pick, result, new Intent().setData(IMAGE));
		for (int n = 0; n < 30 && !p.isFinishing(); n++) {
			settle();
		}
		assertTrue(p.isFinishing());
	}

	@Test
	public void closeCommandClosesTheScreen() throws Exception {
		MainActivity a = screen("lifehomepage");
		click(a, "wpw://CloseCurrentActivity");
		assertTrue(a.isFinishing());
	}

	@Test
	public void goodsAddOrEditThenTheShopReloads() throws Exception {
		String goods = "wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=";
		MainActivity a = screen("lifehomepage"), other = screen("usercenter");
		// The link's action value is appended per case: add, then edit with &id=7.
		click(a, goods + "add");
		var add = Robolectric.buildActivity(GoodsActivity.class, started(a)).setup();
		assertTrue(html(add.get()).contains("<p>添加商品</p>"));
		add.pause().stop().destroy();
		assertTrue(html(a).contains("<title>开店</title>"));
		tapAgain(a, goods + "edit&id=7");
		var edit = Robolectric.buildActivity(GoodsActivity.class, started(a)).setup();
		assertTrue(html(edit.get()).contains("<p>编辑商品 7</p>"));
		// Kept by reference: assertNotSame then proves that destroying the edit screen made the
		// opener load again, even though the reloaded HTML may be the same.
		Object shop = shadowOf(page(a)).getLastLoadDataWithBaseURL();
		edit.pause().stop().destroy();
		assertNotSame(shop, shadowOf(page(a)).getLastLoadDataWithBaseURL());
		// The second screen still shows its own page, so the reload reached only the screen that
		// opened the goods screen.
		assertTrue(html(other).contains("<title>我的</title>"));
	}

	@Test
	public void shareOpensTheShareSheet() throws Exception {
		MainActivity a = screen("lifehomepage");
		click(a, "wpw://OpenShare?image=i&title=%E5%A5%BD&content=a%20b&url=http%3A%2F%2Fx%2Fd%3Fid%3D1");
		// The started intent carries the real send intent inside EXTRA_INTENT.
		Intent send = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("好", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("a b http://x/d?id=1", send.getStringExtra(Intent.EXTRA_TEXT));
		// With only one of content or url, the share text is that value alone, with no joining
		// space.
		for (String part : new String[] { "content=c", "url=c" }) {
			tapAgain(a, "wpw://OpenShare?title=t&" + part);
			assertEquals("c", started(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void systemLinksOpenTheirApps() throws Exception {
		MainActivity a = screen("lifehomepage");
		// These schemes are not wpw commands; each must come back as ACTION_VIEW with the link
		// unchanged.
		for (String url : new String[] { "mailto:a@b.cn", "tel:10086", "geo:0,0" }) {
			tapAgain(a, url);
			Intent view = started(a);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		tapAgain(a, "wpw://OpenSendSMS?content=a%20b");
		Intent sms = started(a);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("a b", sms.getStringExtra("sms_body"));
	}

	@Test
	public void qqChatNeedsQqFourSixOrLater() throws Exception {
		MainActivity a = screen("lifehomepage");
		String chat = "wpw://OpenQQChat?qq=7";
		// No chat package is installed yet, so the first tap must show the not-installed toast.
		click(a, chat);
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// 4.5 is just below the needed version and 4.6 is exactly at it, which pins both sides of
		// the version check.
		qq.versionName = "4.5";
		shadowOf(app.getPackageManager()).installPackage(qq);
		tapAgain(a, chat);
		assertEquals("QQ版本过低", ShadowToast.getTextOfLatestToast());
		qq.versionName = "4.6";
		shadowOf(app.getPackageManager()).installPackage(qq);
		tapAgain(a, chat);
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=7&version=1", started(a).getDataString());
	}

	@Test
	public void paySaysTheOutcome() throws Exception {
		MainActivity a = screen("goodscart");
		String pay = "wpw://AliPay?subject=s&body=b&total_fee=1&notify_url=n&app_id=1&it_b_pay=1&out_trade_no=7";
		click(a, pay);
		// The pay result arrives off the main thread, hence awaitToast; PayTask answers unpaid
		// until setPaid(true).
		awaitToast("支付失败");
		PayTask.setPaid(true);
		tapAgain(a, pay);
		awaitToast("支付成功");
	}

	@Test
	public void picturesUploadWithTheTokenOrSayTheyFailed() throws Exception {
		MainActivity a = screen("usercenter");
		stream(IMAGE, "x");
		// Picked before any login, so the upload carries no valid token and must report failure.
		pick(a, "avator", Activity.RESULT_OK);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		// The login link on a fresh user screen gives a token that the later uploads from a use.
		click(screen("usercenter"), "wpw://OpenLogin?uname=demo&pwd=demo123&uri=");
		for (String name : new String[] { "avator", "shoppic" }) {
			// Each upload's bytes are the picture's own name, so the file the server saved must
			// read back as that name.
			stream(IMAGE, name);
			pick(a, name, Activity.RESULT_OK);
			assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
			assertEquals(name, new String(Files.readAllBytes(new File(DIR, name + "/42").toPath())));
		}
		pick(a, "avator", Activity.RESULT_CANCELED);
		// A cancelled pick uploads nothing and shows no toast, leaving one failure and two
		// successes.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void mapShowsTheStoredLocation() throws Exception {
		CoordinatesBean here = new CoordinatesBean();
		here.setGeoLat(30.25);
		here.setGeoLng(120.5);
		here.setProvince("浙");
		here.setCity("杭");
		here.setDistrict("西");
		CoordinatesSPTask.addOrUpdateCoordinates(here);
		MainActivity a = screen("lifehomepage");
		click(a, "wpw://OpenActive?name=map");
		// toUri(0) flattens each intent to a string, so the one from the page link and the one
		// from the header's location button compare in full.
		String fromPage = started(a).toUri(0);
		a.findViewById(R.id.location).performClick();
		Intent i = started(a);
		assertEquals(fromPage, i.toUri(0));
		MapActivity map = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		// The map title joins province, city and district with no separator, and the coordinates
		// read as "lat, lng".
		assertEquals("浙杭西", ((TextView) map.findViewById(R.id.title_confirm)).getText());
		assertEquals("30.25, 120.5", ((TextView) map.findViewById(R.id.coordinates)).getText());
		map.findViewById(R.id.backer_confirm).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void versionCheckOffersANewerOne() throws Exception {
		String check = "wpw://CheckVersion";
		MainActivity a = screen("usercenter");
		assertTrue(html(a).contains("<p>版本: 1.0</p>"));
		assertFalse(html(a).contains("有新版本"));
		click(a, check);
		assertEquals("您的版本已经是最新的", ShadowToast.getTextOfLatestToast());
		server.stop();
		// Restarted on the same port with versioncode 5 and versionname 2.0, so the next check
		// finds a newer version and offers it in a dialog.
		server = new ShopServer(Uri.parse(server.base()).getPort(), "demo", "demo123", 5, "2.0", DIR).start();
		tapAgain(a, check);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Accepting the offer opens the server's apk URL.
		assertEquals(server.base() + "/app.apk", started(a).getDataString());
		// A fresh user screen now sends newversion=1, so the server page shows the new-version
		// line.
		assertTrue(html(screen("usercenter")).contains("<p>有新版本</p>"));
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(TabMainActivity.class).setup();
		// Opening TabMainActivity runs its own update check after a delay; 3100 ms lets that delay
		// pass before the dialog title is read.
		Thread.sleep(3100);
		settle();
		assertEquals("发现新版本 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.stop();
		tapAgain(a, check);
		// With the server down, the check shows the network toast in place of a dialog.
		assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
		tapAgain(a, "wpw://CloseCurrentActivity");
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageScriptCalls() throws Exception {
		MainActivity a = screen("lifehomepage");
		// Fetches the object the page registered under the script name Life, so its methods can be
		// called the way page script would call them.
		var life = (WpwWebView.LifeInterface) shadowOf(page(a)).getJavascriptInterface("Life");
		ByteArrayInputStream p0 = stream(Uri.parse("content://p/0"), "a"), p1 = stream(Uri.parse("content://p/1"), "b");
		life.receivePic("content://p/0,content://p/1,");
		// Both streams read to the end show that each URI in the comma-separated list, trailing
		// comma included, was opened and read.
		assertEquals(0, p0.available() + p1.available());
		// Code 0 shows msg as a toast and keeps the screen; code 1 finishes it.
		life.receiveResult("{\"code\":0,\"msg\":\"重名\"}");
		settle();
		assertEquals("重名", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		life.receiveResult("{\"code\":1}");
		settle();
		assertTrue(a.isFinishing());
	}
}
