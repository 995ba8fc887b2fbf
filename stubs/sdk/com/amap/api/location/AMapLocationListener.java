/*
 * Stand-in for the location SDK's listener (see LocationManagerProxy).
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
