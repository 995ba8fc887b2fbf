/*
 * Drives the app from its launcher entry in Robolectric and prints what each step shows, as a
 * walk-through rather than a set of checks. It builds the launcher activity, pages through its
 * introduction pager and taps the fourth page. It then builds the activity that tap started, reads
 * the content intent of the tab host's current tab and opens that screen. Last, it prints the
 * screen's visible texts and its page reduced to plain text with link targets in brackets.
 */
package com.talvera.wpfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvera.wpfs.kit.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: launches the app the way Android does, against the stub server started
 * in-process, and prints what each screen shows. Ordinary test runs leave it out.
 */
public class ExampleRun extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("stub server: " + server.base());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launch intent's component, so whichever activity the
		// manifest marks as launcher is the one built, with that intent.
		Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent()
				.getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.view_welcome);
		// The page count is read again on each pass, and each page is made current in turn, from
		// the first to the last.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			System.out.println(intro.getClass().getSimpleName() + ": introduction page " + (i + 1)
					+ " of " + pager.getAdapter().getCount());
		}
		View fourth = intro.findViewById(R.id.welcome_fourth);
		System.out.println("  page 4 shows " + texts(fourth) + "; tapping it");
		fourth.performClick();

		// The intent the tap started, as the shadow recorded it; its component names the next
		// activity to build.
		Intent tabsIntent = shadowOf(intro).getNextStartedActivity();
		Activity tabs = Robolectric.buildActivity(Class.forName(tabsIntent.getComponent()
				.getClassName()).asSubclass(Activity.class), tabsIntent).setup().get();
		TabHost tabHost = (TabHost) tabs.findViewById(R.id.tabhost_footer2);
		System.out.println(tabs.getClass().getSimpleName() + ": selected tab \""
				+ AppConstants.th_TabMainStr + "\"");

		// The current tab's content is read back as the intent the tab would start, so the screen
		// opened next is exactly that tab's activity.
		Intent tab = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		Activity screen = open(Class.forName(tab.getComponent().getClassName())
				.asSubclass(Activity.class), tab);
		System.out.println(screen.getClass().getSimpleName() + " (url " + tab.getStringExtra("url")
				+ ")");
		System.out.println("  shows " + texts(screen.getWindow().getDecorView()));
		// For example, '<title>T</title><a href="x">Buy</a>' loses its title, becomes '[x]
		// Buy</a>', then '[x] Buy ', and after whitespace collapsing and trim, '[x] Buy'.
		System.out.println("  page: " + html(screen).replaceAll("<title>.*</title>", "")
				.replaceAll("<a href=\"([^\"]*)\">", "[$1] ").replaceAll("<[^>]*>", " ")
				.replaceAll("\\s+", " ").trim());
	}

	/** The texts of the views that are shown. */
	private static List<String> texts(View view) {
		// Walks depth-first: a view's own text comes before the texts of its children, in child
		// order.
		List<String> texts = new ArrayList<String>();
		// Only text views that are shown and hold at least one character count, so hidden or empty
		// labels are left out.
		if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The type test sits in the loop condition, so a plain view ends the walk at itself.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
