/*
 * Runs the first-launch introduction. On creation it starts an AMap location request and reads
 * launch flags from the APP_INFO preferences. It then either forwards to WelcomeActivity or shows
 * a four-page ViewPager tour. The stored versionCode decides whether an upgrade log is uploaded,
 * and the started flag decides which path runs; both are written only when the user reaches the
 * fourth page. A successful location fix is saved through CoordinatesSPTask and location updates
 * are torn down in onPause. Config init, log uploads and the repeating log alarm all go through
 * MyAsyncTask's serial executor.
 */
package com.talvera.wpfs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talvera.wpfs.R;
import com.talvera.wpfs.custom.AppLogAlarm;
import com.talvera.wpfs.custom.AppLogService;
import com.talvera.wpfs.custom.CoordinatesBean;
import com.talvera.wpfs.custom.CoordinatesSPTask;
import com.talvera.wpfs.custom.InitConfigTask;
import com.talvera.wpfs.custom.LogUtility;
import com.talvera.wpfs.custom.MobileLogBean;
import com.talvera.wpfs.custom.MobileLogTask;
import com.talvera.wpfs.custom.RelegationLogBean;
import com.talvera.wpfs.custom.RelegationLogTask;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.MyAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IntroduceActivity extends Activity implements AMapLocationListener {

	private ViewPager awesomePager;
	private LayoutInflater mInflater;
	private AwesomePagerAdapter awesomeAdapter;
	private List<View> mListViews;
	private boolean isInit = false;
	private RelativeLayout relativeLayout;
	/**
	 * Set by initLocation and cleared by stopLocation, so it is null after onPause.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Page indicator dots, one per tour page; onPageSelected shows exactly one of them as focused.
	 */
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private ImageView mPage3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When an existing instance is brought to the front rather than started fresh, the
		// activity finishes at once and skips all the setup below.
		if ((getIntent().getFlags()& Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0) {
			finish();
		} else {
			setContentView(R.layout.activity_introduce);
			// Location is requested on both paths below; onPause later cancels it through
			// stopLocation.
			initLocation();
			SharedPreferences sp = getSharedPreferences(AppConstants.APP_INFO, MODE_PRIVATE);

			int curVersion = AppConstants.getPackInfo(this).versionCode;
			// Defaults to 1 when nothing is stored, so a first install with versionCode 3 counts
			// as an upgrade (3 > 1) and uploads the log, while a first install at version 1 does
			// not.
			int versionCode = sp.getInt("versionCode", 1);
			if (curVersion > versionCode) {
				//直接上传行为日志
				RelegationLogBean relegationLogBean = LogUtility.getRelegationLog(this);
				RelegationLogTask relegationLogTask = new RelegationLogTask(relegationLogBean);
				relegationLogTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			}

			// started is written only on reaching the fourth tour page, so a user who left the
			// tour early sees it again on the next launch.
			if (sp.getBoolean("started", false)) {
				Intent intent = new Intent(IntroduceActivity.this, WelcomeActivity.class);
				intent.putExtra("headerType", "home");
				intent.putExtra("footerType", "visiable");
				startActivity(intent);
				finish();
			} else {
				InitConfigTask initConfigTask = new InitConfigTask(this);
				initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);

				// List order is page order: the adapter and onPageSelected both index by position,
				// so these four layouts must line up with the four indicator cases.
				mListViews = new ArrayList<>();
				mInflater = getLayoutInflater();
				@SuppressLint("InflateParams")
				View welcomeFirst = mInflater.inflate(R.layout.welcome_first, null);
				@SuppressLint("InflateParams")
				View welcomeSecond = mInflater.inflate(R.layout.welcome_second, null);
				@SuppressLint("InflateParams")
				View welcomeThird = mInflater.inflate(R.layout.welcome_third, null);
				@SuppressLint("InflateParams")
				View welcomeFourth = mInflater.inflate(R.layout.welcome_fourth, null);
				mListViews.add(welcomeFirst);
				mListViews.add(welcomeSecond);
				mListViews.add(welcomeThird);
				mListViews.add(welcomeFourth);
				awesomeAdapter = new AwesomePagerAdapter();
				awesomePager = (ViewPager)findViewById(R.id.view_welcome);
				awesomePager.setOnPageChangeListener(new MyOnPageChangeListener());
				// Page 0 is shown first, so its indicator starts focused; the other three keep
				// their layout drawable until a page change.
				mPage0 = (ImageView) findViewById(R.id.img_indicator0);
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage1 = (ImageView) findViewById(R.id.img_indicator1);
				mPage2 = (ImageView) findViewById(R.id.img_indicator2);
				mPage3 = (ImageView) findViewById(R.id.img_indicator3);
				awesomePager.setAdapter(awesomeAdapter);

				// Schedules the repeating log service with a one-day cycle, which is 86400 × 1
				// seconds.
				UploadLogTask uploadLogTask = new UploadLogTask(this,1);
				uploadLogTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
				MobileLogBean mobileLogBean = LogUtility.getMobileLog(this);

				MobileLogTask mobileLogTask = new MobileLogTask(mobileLogBean);
				mobileLogTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Serves the prebuilt views in mListViews directly, each view doubling as its own page key;
	 * views are added to the pager on instantiate and removed on destroy, never inflated again.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager)collection).removeView(mListViews.get(position));			
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager)collection).addView(mListViews.get(position), 0);
			// Returning the view itself as the key is what lets isViewFromObject compare by
			// identity.
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the adapter restores no state when the pager is recreated.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
	
	/**
	 * Keeps the indicator dots in step with the selected page and records tour completion on the
	 * last page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			// Each case sets all four indicators so that exactly one is focused; positions above 3
			// change nothing.
			switch (position) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			case 1:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			case 2:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			case 3:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				//存入用户信息到xml里面
				SharedPreferences sp = getSharedPreferences(
						AppConstants.APP_INFO, MODE_PRIVATE);
				// Storing the current versionCode together with started means the next launch
				// takes the WelcomeActivity path, and only a later, higher versionCode triggers
				// the upgrade log upload.
				int curVersion = AppConstants.getPackInfo(IntroduceActivity.this).versionCode;
				SharedPreferences.Editor edt = sp.edit();
				edt.putBoolean("started", true);
				edt.putInt("versionCode", curVersion);
				edt.commit();
				// The click listener is attached only once the last page has been selected, so
				// tapping the fourth layout before then does nothing; each re-selection of page 3
				// sets a fresh listener.
				relativeLayout = (RelativeLayout)findViewById(R.id.welcome_fourth);
				relativeLayout.setOnClickListener(new PageListener());
				break;
			default:
				//nothing
			}
		}
	};
	
	/**
	 * Opens TabMainActivity from the last tour page; this activity is not finished here.
	 */
	class PageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.welcome_fourth:
					//立即体验按钮
					Intent intent = new Intent(IntroduceActivity.this, TabMainActivity.class);
					intent.putExtra("headerType", "home");
					intent.putExtra("footerType", "visiable");
					startActivity(intent);
				break;
				default:
			}
		}
	}
	
	public static class PlaceholderFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Inflates without attaching to container, leaving attachment to the fragment manager.
			return inflater.inflate(R.layout.fragment_main, container, false);
		}

	}

	/**
	 * 定位不需要连续
	 */
	public void initLocation() {
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		// 申请高德定位服务
		mAMapLocationManager.requestLocationData("lbs", -1, 15, IntroduceActivity.this);
		// GPS is switched off after the request, leaving the network-based "lbs" provider as the
		// source.
		mAMapLocationManager.setGpsEnable(false);
	}

	/**
	 * The plain Location callbacks exist only to satisfy the listener interface; fixes arrive
	 * through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	private void stopLocation() {
		// Because the field is nulled at the end, any call after the first skips the teardown.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only a non-null fix with error code 0 is stored; failed fixes are dropped without
		// logging.
		if(amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			Log.e("Life", "经纬度:" + geoLat + " " + geoLng);

			CoordinatesBean coordinatesBean = new CoordinatesBean();
			coordinatesBean.setGeoLat(geoLat);
			coordinatesBean.setGeoLng(geoLng);
			coordinatesBean.setProvince(amapLocation.getProvince());
			coordinatesBean.setCity(amapLocation.getCity());
			coordinatesBean.setDistrict(amapLocation.getDistrict());
			// Stamped with the device time at which the fix was received.
			coordinatesBean.setTime(System.currentTimeMillis());
			coordinatesBean.setAuto(true);
			CoordinatesSPTask.addOrUpdateCoordinates(coordinatesBean);

			Log.e("Life", "次序1");
		}
	}

	/**
	 * Holds the activity only weakly so the queued task does not keep it alive; the alarm interval
	 * is seconds per day times the cycle, e.g. 86400 × 1 = 86400 for the call in onCreate.
	 */
	private class UploadLogTask extends MyAsyncTask<Void, Void, Void> {

		private WeakReference<Activity> mActivityWeakReference;
		private int uploadCycleDay;
		private int daySeconds = 24*60*60;

		public UploadLogTask(Activity activity, int uploadCycleDay) {
			this.mActivityWeakReference = new WeakReference<Activity>(activity);
			this.uploadCycleDay = uploadCycleDay;
		}

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("Start App log service");

			Activity activity = this.mActivityWeakReference.get();
			AppLogAlarm.startRepeatLogService(activity, this.daySeconds*this.uploadCycleDay, AppLogService.class, AppLogService.ACTION);
			return null;
		}
	}
}
