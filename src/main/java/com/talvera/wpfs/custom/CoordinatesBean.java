/*
 * Holds one location fix: latitude and longitude, the province, city and district names, a time
 * and an automatic flag.
 */
package com.talvera.wpfs.custom;

/**
 * A location fix with its place names.
 */
public class CoordinatesBean {
	private double geoLat;
	private double geoLng;
	private String province;
	private String city;
	private String district;
	private long time;
	private boolean isAuto;

	public double getGeoLat() {
		return geoLat;
	}

	public void setGeoLat(double geoLat) {
		this.geoLat = geoLat;
	}

	public double getGeoLng() {
		return geoLng;
	}

	public void setGeoLng(double geoLng) {
		this.geoLng = geoLng;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

	/**
	 * The value of the pages' "coordinates" cookie: latitude|longitude.
	 */
	@Override
	public String toString() {
		// Uses Java's double formatting, so a latitude of 30 and a longitude of 121.5 give
		// "30.0|121.5".
		return geoLat + "|" + geoLng;
	}
}
