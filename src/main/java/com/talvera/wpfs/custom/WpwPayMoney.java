/*
 * Builds a key=value order string from the constructor's arguments, pays it on a new thread and
 * posts a success or failure toast back to the main thread.
 */
package com.talvera.wpfs.custom;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order through the payment SDK, off the main thread, and says how it went.
 */
public class WpwPayMoney {
	private Activity activity;
	private String orderInfo;

	public WpwPayMoney(Activity activity, String subject, String body, String price,
			String outTradeNo, String notifyUrl, String appId, String itBPay) {
		this.activity = activity;
		// The values are joined as given, in this fixed order.
		this.orderInfo = "app_id=" + appId + "&out_trade_no=" + outTradeNo + "&subject=" + subject
				+ "&body=" + body + "&total_fee=" + price + "&notify_url=" + notifyUrl
				+ "&it_b_pay=" + itBPay;
	}

	public void myWpwShopPay() {
		// Bound to the main looper so the toast runs on the UI thread even though the payment runs
		// elsewhere.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				// The blocking pay call runs on the new thread; its boolean picks the toast.
				final boolean paid = new PayTask(activity).pay(orderInfo);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, paid ? "支付成功" : "支付失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}.start();
	}
}
