/*
 * Stacks a hidden status line above a WebView that takes the remaining height. Events from both
 * the intercept and the touch handlers go through pull. A downward drag longer than 60 dp, made
 * while the page is at its top, shows the line and reloads the page. The refreshing flag then
 * blocks another reload until onRefreshComplete.
 */
package com.talvera.wpfs.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A WebView that reloads when it is pulled down from its top. A line above it shows the refresh
 * until onRefreshComplete.
 */
public class PullToRefreshWebView extends LinearLayout {
	private final WebView webView;
	private final TextView refreshingView;
	private final float pullDistance;
	private boolean pullToRefreshEnabled = true;
	private boolean refreshing = false;
	private float downY;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60 dp in pixels: at density 2 the finger must travel more than 120 px.
		pullDistance = 60 * getResources().getDisplayMetrics().density;
		refreshingView = new TextView(context);
		refreshingView.setText("正在刷新…");
		refreshingView.setGravity(Gravity.CENTER);
		refreshingView.setVisibility(GONE);
		addView(refreshingView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		webView = new WebView(context);
		// A height of 0 with weight 1 lets the WebView fill whatever the status line leaves.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public WebView getRefreshableView() {
		return webView;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullToRefreshEnabled = enabled;
	}

	public void onRefreshComplete() {
		refreshing = false;
		refreshingView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Answering true on a qualifying move takes the rest of the gesture away from the WebView.
		return pull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pull(ev);
		// Consuming every event keeps the later moves of a gesture arriving here.
		return true;
	}

	/**
	 * True once a gesture that began with the page at its top has moved down far enough.
	 */
	private boolean pull(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The start point is recorded for every gesture, even while refreshing or disabled, so
			// the next drag is measured from it.
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && pullToRefreshEnabled
				&& !refreshing && webView.getScrollY() == 0 && ev.getY() - downY > pullDistance) {
			refreshing = true;
			refreshingView.setVisibility(VISIBLE);
			webView.reload();
			return true;
		}
		return false;
	}
}
