/*
 * Covers the first-run pager, later launches through the splash screen, config loading and the
 * options menu. Activities are built directly with Robolectric. The APP_INFO preferences are read
 * to see what a launch recorded.
 */
package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.talvera.wpfs.activity.IntroduceActivity;
import com.talvera.wpfs.activity.TabMainActivity;
import com.talvera.wpfs.activity.WelcomeActivity;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class IntroduceTest extends AppTest {

	/**
	 * Answers the drawable resource an indicator image was created from, which tells the focused
	 * dot from the unfocused one.
	 */
	private int indicator(IntroduceActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstLaunchShowsFourPagesAndOpensTheTabs() throws Exception {
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_welcome);
		// The pager has four pages and starts with the first dot focused.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(R.drawable.page_indicator_focused, indicator(activity, R.id.img_indicator0));
		pager.setCurrentItem(2);
		assertEquals(R.drawable.page_indicator_unfocused, indicator(activity, R.id.img_indicator0));
		assertEquals(R.drawable.page_indicator_focused, indicator(activity, R.id.img_indicator2));
		// "started" is still false on page three; reaching the last page sets it and stores
		// versionCode, 1 here.
		assertFalse(app.getSharedPreferences(AppConstants.APP_INFO, 0).getBoolean("started", false));
		pager.setCurrentItem(3);
		SharedPreferences sp = app.getSharedPreferences(AppConstants.APP_INFO, 0);
		assertTrue(sp.getBoolean("started", false));
		assertEquals(1, sp.getInt("versionCode", 0));
		activity.findViewById(R.id.welcome_fourth).performClick();
		assertEquals(TabMainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterLaunchGoesThroughTheSplash() throws Exception {
		// With "started" already set, the intro closes and hands over to the splash.
		app.getSharedPreferences(AppConstants.APP_INFO, 0).edit().putBoolean("started", true).commit();
		IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		assertTrue(intro.isFinishing());
		Intent splash = shadowOf(intro).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), splash.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, splash).setup().get();
		settle();
		// Nothing starts right after the splash loads; after a further 1.1 s it has opened the
		// tabs and closed itself.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		Thread.sleep(1100);
		settle();
		assertEquals(TabMainActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void splashStaysWithTheServerDown() throws Exception {
		WelcomeActivity[] welcome = new WelcomeActivity[1];
		// With the port silent, creating the splash must take under 8 seconds; it then stays open
		// and starts nothing.
		assertTrue(silent(() -> welcome[0] = Robolectric.buildActivity(WelcomeActivity.class).setup().get()) < 8);
		settle();
		Thread.sleep(1100);
		assertNull(shadowOf(welcome[0]).getNextStartedActivity());
		assertFalse(welcome[0].isFinishing());
	}

	@Test
	public void broughtToFrontFinishesAtOnce() {
		// A launch brought to front closes at once and starts nothing.
		Intent intent = new Intent(app, IntroduceActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void configIsLoadedAndKept() throws Exception {
		// The first load answers "success" in element 0 and stores addresses on the stub server.
		assertEquals("success", config()[0]);
		assertEquals(server.base() + "/home", ConfigProvider.getConfigUrl("lifehomepage"));
		// With the server stopped, the load answers null and raises ISFLUSH, and the earlier
		// addresses stay readable.
		server.stop();
		assertNull(config()[0]);
		assertTrue(AppConstants.ISFLUSH);
		assertEquals(server.base() + "/cart", ConfigProvider.getConfigUrl("goodscart"));
	}

	@Test
	public void optionsMenuHasSettings() {
		IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// Both menu calls must report the event as handled.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}
}
