/*
 * Builds the header bar of a BaseActivity by choosing one of several header layouts from a type
 * string and wiring its back, title, menu, location and search controls. setType looks the views
 * up into the shared Units holder, then a common tail shows the header and attaches the back and
 * "more" handlers. For search headers, searchUrl starts from the "searchType" extra and changes
 * with each category pick; performSearch appends the URL-encoded keyword to it, opens a new
 * MainActivity and finishes the current one. Both popups are created on first use and reused
 * afterwards, and the inner listener classes read and write the outer fields directly.
 */
package com.talvera.wpfs.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talvera.wpfs.R;
import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.activity.MapActivity;
import com.talvera.wpfs.activity.TabMainActivity;
import com.talvera.wpfs.custom.BaseActivity;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.NetWorkUtil;
import com.talvera.wpfs.kit.Tool;

import java.net.URLEncoder;

public class Header {
	private PopupWindow catMenu;
	private PopupWindow moreMenu;
	/**
	 * Owning screen: every view lookup goes through it, and the back and navigation handlers
	 * finish it.
	 */
	BaseActivity activity;
	private String type = "default";
	/**
	 * Holds the views found by setType; a field stays null when the chosen layout has no such
	 * view, so later code checks backer, more and title before using them.
	 */
	Units units = new Units();
	/**
	 * Starts on the shop category, so a search before any category pick uses the "searchenshop"
	 * URL, unless the "searchType" extra names another category.
	 */
	private String searchUrl = ConfigProvider.getConfigUrl("searchenshop");
	
	
	/**
	 * setType runs at once, so the activity's content view must already contain the chosen header
	 * layout, or the lookups on units.header fail.
	 */
	public Header(BaseActivity context,String headerType) {
		this.activity = context;
		this.setType(headerType);
	}
	public void setTitle(String title){
		if(units.title!=null){
			units.title.setText(title);
		}
	}
	@SuppressLint("NewApi")
	public void setType(String headerType){
		// Not chained to the else-if below, so "default" also reaches the final else, which looks
		// up the same views again; the Back listener on the title is only added here, not for
		// unknown types.
		if(headerType.equals("default")){
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_default);
			this.units.backer = (ImageButton)this.units.header.findViewById(R.id.backer);
			this.units.title = (TextView)this.units.header.findViewById(R.id.title);
			this.units.more = (ImageButton)this.units.header.findViewById(R.id.more);
			if(units.title!=null){
				this.units.title.setOnClickListener(new Back());
			}
		}
		if(headerType.equals("lable")){
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_lable);
			this.units.title = (TextView)this.units.header.findViewById(R.id.title_lable);
			this.units.more = (ImageButton)this.units.header.findViewById(R.id.more_lable);
		}
		else if(headerType.equals("home")){
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_home);
			// The home header takes no backer or title, so only the "more" button gets a handler
			// in the common tail.
			ImageButton location = (ImageButton)this.units.header.findViewById(R.id.location);
			location.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, MapActivity.class);
					intent.putExtra("headerType", "confirm");
					activity.startActivity(intent);
					// The map screen starts whether or not the network is up; the toast only
					// warns.
					if(!NetWorkUtil.isNetConnected(activity)){
						Toast.makeText(activity, "网络异常，请检查网络", Toast.LENGTH_LONG).show();
					}
				}
			});
			RelativeLayout searchBox = (RelativeLayout)this.units.header.findViewById(R.id.search);
			searchBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, MainActivity.class);
					intent.putExtra("headerType", "search");
					intent.putExtra("url", ConfigProvider.getConfigUrl("searchurl"));
					activity.startActivity(intent);
				}
			});
			this.units.more = (ImageButton)this.units.header.findViewById(R.id.more);
		}
		else if(headerType.equals("search")){
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_search);
			this.units.backer = (ImageButton)this.units.header.findViewById(R.id.backer);
			this.units.title = (TextView)this.units.header.findViewById(R.id.title_search);
			this.units.cat = (TextView)this.units.header.findViewById(R.id.cat);
			LinearLayout catBg = (LinearLayout)this.units.header.findViewById(R.id.catBg);
			catBg.setOnClickListener(new ToggleCat());
			ImageButton sbtn = (ImageButton)this.units.header.findViewById(R.id.search_btn);
			
			EditText kw = (EditText)this.units.header.findViewById(R.id.kw);
			// The keyword box starts focused, and focus is dropped again below when a keyword is
			// prefilled.
			kw.requestFocus();
			sbtn.setOnClickListener(new SearchListener());
			kw.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action runs a search and consumes the event; any
					// other action returns false so the default handling still applies.
					if(actionId==EditorInfo.IME_ACTION_SEARCH){
						performSearch();
						return true;
					}
					return false;
				}
			});
			// args returns the given default when the extra is absent, so "" means no category or
			// keyword was passed; an unrecognised searchType leaves searchUrl and the category
			// label unchanged.
			String searchType = this.activity.args("searchType", "");
			String keyword = this.activity.args("keyword", "");
			
			if(!searchType.equals("")){
				if(searchType.equals("goods")){
					searchUrl = ConfigProvider.getConfigUrl("searchgoods");
					this.units.cat.setText(this.activity.getResources().getString(R.string.shop_goods));
				}
				else if(searchType.equals("enshop")){
					searchUrl = ConfigProvider.getConfigUrl("searchenshop");
					this.units.cat.setText(this.activity.getResources().getString(R.string.vshop));
				}
				else if(searchType.equals("engoods")){
					searchUrl = ConfigProvider.getConfigUrl("searchengoods");
					this.units.cat.setText(this.activity.getResources().getString(R.string.vshop_goods));
				}
			}
			if(!keyword.equals("")){
				kw.setText(keyword);
				kw.clearFocus();
			}
			if(units.title!=null){
				this.units.title.setOnClickListener(new Back());
			}
		}
		else if(headerType.equals("confirm")){
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_confirm);
			this.units.backer = (ImageButton)this.units.header.findViewById(R.id.backer_confirm);
			this.units.title = (TextView)this.units.header.findViewById(R.id.title_confirm);
			if(units.title!=null){
				this.units.title.setOnClickListener(new Back());
			}
		}
		else{
			
			this.units.header = (LinearLayout)this.activity.findViewById(R.id.header_default);
			this.units.backer = (ImageButton)this.units.header.findViewById(R.id.backer);
			this.units.title = (TextView)this.units.header.findViewById(R.id.title);
			this.units.more = (ImageButton)this.units.header.findViewById(R.id.more);
		}
		// Common tail for every branch, run after the views have been picked.
		if(this.units.header!=null){
			this.units.header.setVisibility(View.VISIBLE);
		}
		if(this.units.backer!=null){
			this.units.backer.setOnClickListener(new Back());
		}
		if(this.units.more!=null){
			this.units.more.setOnClickListener(new ToggleMore());
		}
		
		
	}
	/**
	 * Reads the box again on each search rather than keeping a field, and does nothing when
	 * Tool.isEmptyString reports the text empty.
	 */
	private void performSearch(){
		EditText kw = (EditText)this.units.header.findViewById(R.id.kw);
		String key = kw.getText().toString();
		if(!Tool.isEmptyString(key)){
			Intent intent = new Intent();
			intent.setClass(activity, MainActivity.class);
			intent.putExtra("headerType", "search");
			// The encoded text is appended directly, so searchUrl must already end where the
			// keyword belongs; for example "red shoe" becomes "red+shoe" and the url is searchUrl
			// + "red+shoe".
			String keyword = URLEncoder.encode(key);
			String url = this.searchUrl+keyword;
			intent.putExtra("url", url);
			// The category is recovered by comparing searchUrl with each configured URL, so the
			// next screen's "searchType" extra restores the same category and label.
			if(this.searchUrl.equals(ConfigProvider.getConfigUrl("searchgoods"))){
				intent.putExtra("searchType", "goods");
			}
			else if(this.searchUrl.equals(ConfigProvider.getConfigUrl("searchenshop"))){
				intent.putExtra("searchType", "enshop");
			}
			else if(this.searchUrl.equals(ConfigProvider.getConfigUrl("searchengoods"))){
				intent.putExtra("searchType", "engoods");
			}
			// The raw keyword is passed, not the encoded one, so the next screen's box shows the
			// text as typed.
			intent.putExtra("keyword", key);
			this.activity.startActivity(intent);
			// Finishing the current search screen keeps repeated searches from stacking screens.
			this.activity.finish();
		}
	}
	/**
	 * Built once on first use; later taps reuse the same popup and only show it again.
	 */
	private void performCatMenu(View v){
		if(this.catMenu==null){
			LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout myView = (LinearLayout) inflater.inflate(R.layout.cat, null);
			this.catMenu = new PopupWindow(myView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			this.catMenu.setFocusable(true);
			this.catMenu.setOutsideTouchable(true);
			// A background drawable is set so that, with outside-touchable on, a touch outside the
			// popup dismisses it.
			this.catMenu.setBackgroundDrawable(new BitmapDrawable());
			TextView goods = (TextView)myView.findViewById(R.id.cat_goods);
			TextView shop = (TextView)myView.findViewById(R.id.cat_shop);
			TextView vshopGoods = (TextView)myView.findViewById(R.id.cat_vshop_goods);
			goods.setOnClickListener(new CatClickListener());
			shop.setOnClickListener(new CatClickListener());
			vshopGoods.setOnClickListener(new CatClickListener());
		}
		this.catMenu.showAsDropDown(v);
	}
	
	/**
	 * Shared by all five "more" items; each opens TabMainActivity at a fixed tab (home 0, shop 1,
	 * cart 2, mywpw 3, vshop 4) and finishes the current screen.
	 */
	private OnClickListener MoreMenuListener = new  OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch(v.getId()){
			case R.id.more_home:

				intent.setClass(activity, TabMainActivity.class);
				intent.putExtra("headerType", "default");
				intent.putExtra("tabindex", 0);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.more_shop:

				intent.setClass(activity, TabMainActivity.class);
				intent.putExtra("headerType", "default");
				intent.putExtra("tabindex", 1);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.more_cart:

				intent.setClass(activity, TabMainActivity.class);
				intent.putExtra("headerType", "default");
				intent.putExtra("tabindex", 2);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.more_mywpw:

				intent.setClass(activity, TabMainActivity.class);
				intent.putExtra("headerType", "default");
				intent.putExtra("tabindex", 3);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.more_vshop:

				intent.setClass(activity, TabMainActivity.class);
				intent.putExtra("headerType", "default");
				intent.putExtra("tabindex", 4);
				activity.startActivity(intent);
				activity.finish();
				break;
			default:
				break;
			}
		}
	};


/**
 * Used for both the back button and the title, so tapping either closes the screen.
 */
class Back implements OnClickListener{
	public void onClick(View btn) {
		activity.finish();
	}
}
/**
 * Plain view holder filled by setType.
 */
class Units {
	LinearLayout header;
	ImageButton backer;
	TextView cat;
	TextView title;
	ImageButton more;
}
/**
 * Opens the category popup below the tapped category area.
 */
class ToggleCat implements OnClickListener{
	@Override
	public void onClick(View v) {
		performCatMenu(v);
	}
}
class ToggleMore implements OnClickListener{
	@Override
	public void onClick(View v) {
		// The "more" popup is created on the first tap and reused for all later taps, with the
		// same outside-touch setup as the category popup.
		if(moreMenu==null){
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout myView = (LinearLayout) inflater.inflate(R.layout.more, null);
			moreMenu = new PopupWindow(myView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			moreMenu.setFocusable(true);
			moreMenu.setOutsideTouchable(true);
			moreMenu.setBackgroundDrawable(new BitmapDrawable());
			TextView home = (TextView)myView.findViewById(R.id.more_home);
			TextView shop = (TextView)myView.findViewById(R.id.more_shop);
			TextView cart = (TextView)myView.findViewById(R.id.more_cart);
			TextView mywpw = (TextView)myView.findViewById(R.id.more_mywpw);
			TextView vshop = (TextView)myView.findViewById(R.id.more_vshop);
			home.setOnClickListener(MoreMenuListener);
			shop.setOnClickListener(MoreMenuListener);
			cart.setOnClickListener(MoreMenuListener);
			mywpw.setOnClickListener(MoreMenuListener);
			vshop.setOnClickListener(MoreMenuListener);
		}
		// The y offset of -18 pixels lifts the popup so it overlaps the bottom of the "more"
		// button.
		moreMenu.showAsDropDown(v, 0, -18);
	}
}
class SearchListener implements OnClickListener{
	public void onClick(View v) {
		performSearch();
	}
}
/**
 * Dismisses the popup first, then changes searchUrl and the category label; the change only takes
 * effect at the next performSearch.
 */
class CatClickListener implements OnClickListener{
	@Override
	public void onClick(View v) {
		if(catMenu!=null){
			catMenu.dismiss();
		}
		switch(v.getId()){
		case R.id.cat_shop:
			searchUrl = ConfigProvider.getConfigUrl("searchenshop");
			units.cat.setText(activity.getResources().getString(R.string.vshop));
			break;
		case R.id.cat_goods:
			searchUrl = ConfigProvider.getConfigUrl("searchgoods");
			units.cat.setText(activity.getResources().getString(R.string.shop_goods));
			break;
		case R.id.cat_vshop_goods:
			searchUrl = ConfigProvider.getConfigUrl("searchengoods");
			units.cat.setText(activity.getResources().getString(R.string.vshop_goods));
			break;
		default:
			break;
		}
	}
	
}
}
