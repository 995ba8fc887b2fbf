/*
 * Stand-in for the location SDK's LocationManagerProxy, which can't be had here (a device
 * service). It hands on the system LocationManager's last known fix, once, on the main looper,
 * as an AMapLocation with error code 0; no fix, no call.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/** The "lbs" provider is the network one; the fix is delivered once, whatever the interval. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		this.listener = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
	}

	private void deliver() {
		if (listener == null) {
			return;
		}
		Location fix = null;
		try {
			fix = locationManager.getLastKnownLocation(gpsEnable
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (fix != null) {
			listener.onLocationChanged(new AMapLocation(fix));
		}
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void destory() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
