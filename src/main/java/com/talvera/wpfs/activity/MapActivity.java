/*
 * Fills a confirm-style header and a text view from the coordinates CoordinatesSPTask returns,
 * once, in onCreate.
 */
package com.talvera.wpfs.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.talvera.wpfs.R;
import com.talvera.wpfs.custom.BaseActivity;
import com.talvera.wpfs.custom.CoordinatesBean;
import com.talvera.wpfs.custom.CoordinatesSPTask;
import com.talvera.wpfs.unit.Header;

/**
 * Shows the stored location: its address as the title and its coordinates below.
 */
public class MapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		header = new Header(this, args("headerType", "confirm"));
		CoordinatesBean coordinatesBean = CoordinatesSPTask.getCoordinatesBean();
		// Province, city and district are joined with no separator, in that order.
		header.setTitle(coordinatesBean.getProvince() + coordinatesBean.getCity()
				+ coordinatesBean.getDistrict());
		((TextView) findViewById(R.id.coordinates)).setText(coordinatesBean.getGeoLat() + ", "
				+ coordinatesBean.getGeoLng());
	}
}
