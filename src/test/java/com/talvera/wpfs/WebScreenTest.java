package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.kit.ConfigProvider;

import org.junit.Test;

public class WebScreenTest extends AppTest {

	@Test
	public void pageComesFromTheServerWithCookies() throws Exception {
		config();
		Intent intent = new Intent(app, MainActivity.class).putExtra("headerType", "lable")
				.putExtra("url", ConfigProvider.getConfigUrl("goodscart"));
		MainActivity activity = open(MainActivity.class, intent);
		assertTrue(html(activity), html(activity).contains("购物车: 空"));
		assertEquals("购物车", ((TextView) activity.findViewById(R.id.title_lable)).getText());
		String cookies = CookieManager.getInstance().getCookie("127.0.0.1");
		assertTrue(cookies, cookies.contains("iswifi="));
		assertTrue(page(activity).getSettings().getUserAgentString().endsWith(" Wplife/1.0"));
	}
}
