/*
 * Stand-in for the location SDK's fix (see LocationManagerProxy): a system Location whose
 * province, city and district come from its extras of those names.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(0);
	}

	public String getProvince() {
		return extra("province");
	}

	public String getCity() {
		return extra("city");
	}

	public String getDistrict() {
		return extra("district");
	}

	private String extra(String key) {
		return getExtras() == null ? "" : getExtras().getString(key, "");
	}
}
