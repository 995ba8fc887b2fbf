/*
 * Saves and restores the last known location and its place names in the COORDINATES
 * SharedPreferences file. Latitude and longitude are stored as strings and parsed back into
 * doubles. When nothing has been saved, getCoordinatesBean returns 0.0 and 0.0, empty place names,
 * time 0 and isAuto true.
 */
package com.talvera.wpfs.custom;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvera.wpfs.kit.AppConstants;

public class CoordinatesSPTask {

	public static void addOrUpdateCoordinates(CoordinatesBean coordinatesBean) {
		SharedPreferences sharedPreferences = MyApplication
				.getInstance()
				.getSharedPreferences(AppConstants.COORDINATES,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// SharedPreferences has no double type; String.valueOf keeps the full value, so 31.2304
		// reads back as exactly 31.2304.
		editor.putString("geoLat", String.valueOf(coordinatesBean.getGeoLat()));
		editor.putString("geoLng", String.valueOf(coordinatesBean.getGeoLng()));
		editor.putString("province", coordinatesBean.getProvince());
		editor.putString("city", coordinatesBean.getCity());
		editor.putString("district", coordinatesBean.getDistrict());
		editor.putLong("time", coordinatesBean.getTime());
		editor.putBoolean("isAuto", coordinatesBean.isAuto());
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static CoordinatesBean getCoordinatesBean() {
		CoordinatesBean coordinatesBean = new CoordinatesBean();
		SharedPreferences sharedPreferences = MyApplication.getInstance()
				.getSharedPreferences(AppConstants.COORDINATES,
						Context.MODE_PRIVATE);
		// The "0" default makes an empty store give 0.0 instead of throwing when parsed.
		coordinatesBean.setGeoLat(Double.valueOf(sharedPreferences.getString(
				"geoLat", "0")));
		coordinatesBean.setGeoLng(Double.valueOf(sharedPreferences.getString(
				"geoLng", "0")));
		coordinatesBean.setProvince(sharedPreferences.getString("province", ""));
		coordinatesBean.setCity(sharedPreferences.getString("city", ""));
		coordinatesBean
				.setDistrict(sharedPreferences.getString("district", ""));
		coordinatesBean.setTime(sharedPreferences.getLong("time", 0));
		// Defaults to true when nothing is stored.
		coordinatesBean.setAuto(sharedPreferences.getBoolean("isAuto", true));

		return coordinatesBean;
	}

}
