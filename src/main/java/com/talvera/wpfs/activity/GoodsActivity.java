package com.talvera.wpfs.activity;

import android.os.Bundle;

import com.talvera.wpfs.R;
import com.talvera.wpfs.custom.BaseActivity;
import com.talvera.wpfs.custom.WpwWebView;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.unit.Header;
import com.talvera.wpfs.unit.PullToRefreshWebView;

/**
 * The web screen that adds a goods item ("action" add) or edits one ("action" edit with "id").
 * When it closes, the web view whose link opened it (registered by that link) loads the shop page
 * again.
 */
public class GoodsActivity extends BaseActivity {

	public interface OnGoodsChangedListener {
		void onGoodsChanged(String url);
	}

	private static OnGoodsChangedListener onGoodsChangedListener;
	private OnGoodsChangedListener previousListener;
	private WpwWebView wv;

	public static void setOnGoodsChangedListener(OnGoodsChangedListener listener) {
		onGoodsChangedListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		header = new Header(this, args("headerType", "default"));
		String url = ConfigProvider.getConfigUrl("goodsadd") + "?action=" + args("action", "add");
		if (getIntent().hasExtra("id")) {
			url = url + "&id=" + args("id", "");
		}
		// Taken before this screen's own web view registers itself.
		previousListener = onGoodsChangedListener;
		wv = new WpwWebView(this, (PullToRefreshWebView) findViewById(R.id.wv_main), url,
				new WpwWebView.Delegate() {
					@Override
					public void onLoad() {
						header.setTitle(wv.getTitle().trim().split("[?]")[0]);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (previousListener != null) {
			onGoodsChangedListener = previousListener;
			previousListener.onGoodsChanged(ConfigProvider.getConfigUrl("storeadd"));
		}
	}
}
