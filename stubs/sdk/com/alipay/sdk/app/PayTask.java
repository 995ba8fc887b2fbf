/*
 * Stand-in for the payment SDK, a billing service that can't be had here. It answers unpaid;
 * only a test's own call to setPaid makes it answer paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid = false;

	public PayTask(Activity activity) {
	}

	/** For tests only. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Blocks like a payment would; call it off the main thread. */
	public boolean pay(String orderInfo) {
		return paid && orderInfo != null && orderInfo.length() > 0;
	}
}
