package com.talvera.wpfs.custom;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpMethod;
import com.talvera.wpfs.kit.HttpUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Builds the device, upgrade and crash logs and sends them.
 */
public class LogUtility {
	/** The apptype the logs carry for this Android client. */
	public static final int APP_TYPE = 1;

	public static MobileLogBean getMobileLog(Context context) {
		return fill(context, new MobileLogBean());
	}

	/**
	 * From the versionCode stored in APP_INFO (1 when none) to the installed one.
	 */
	public static RelegationLogBean getRelegationLog(Context context) {
		RelegationLogBean bean = fill(context, new RelegationLogBean());
		bean.fromVersion = context.getSharedPreferences(AppConstants.APP_INFO, Context.MODE_PRIVATE)
				.getInt("versionCode", 1);
		bean.toVersion = AppConstants.getPackInfo(context).versionCode;
		return bean;
	}

	public static CrashLogBean getCrashLog(Context context, Throwable ex) {
		MobileLogBean device = getMobileLog(context);
		CrashLogBean bean = new CrashLogBean();
		bean.setImei(device.imei);
		bean.setIccid(device.iccid);
		bean.setMac(device.mac);
		StringWriter text = new StringWriter();
		ex.printStackTrace(new PrintWriter(text));
		bean.setErrorText(text.toString());
		bean.setAppType(APP_TYPE);
		return bean;
	}

	/**
	 * Sends the fields to the address under configKey; true only for a JSON answer with result 1.
	 */
	static boolean send(String configKey, Map<String, String> fields) {
		try {
			return new JSONObject(HttpUtility.getInstance().executeNormalTask(HttpMethod.Get,
					ConfigProvider.getConfigUrl(configKey), fields)).optInt("result") == 1;
		} catch (WpwException | JSONException e) {
			Log.w("LogUtility", configKey + ": " + e.getMessage());
			return false;
		}
	}

	private static <T extends MobileLogBean> T fill(Context context, T bean) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Identifiers the system refuses to give stay empty.
		try {
			bean.imei = tm.getDeviceId();
			bean.iccid = tm.getSimSerialNumber();
		} catch (RuntimeException e) {
			Log.w("LogUtility", e.toString());
		}
		try {
			bean.mac = wm.getConnectionInfo().getMacAddress();
		} catch (RuntimeException e) {
			Log.w("LogUtility", e.toString());
		}
		bean.model = Build.MODEL;
		bean.osVersion = Build.VERSION.RELEASE;
		bean.appVersion = AppConstants.getPackInfo(context).versionName;
		bean.appType = APP_TYPE;
		return bean;
	}
}
