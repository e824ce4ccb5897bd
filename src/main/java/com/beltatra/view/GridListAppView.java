/*
 * Builds a grid cell for one app. The constructor inflates the cell layout and hides the badge.
 * setApp then fills in the name, passes the app to CircleImageView.setAppImage and sets the badge
 * text from the badge manager.
 */
package com.beltatra.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;

import kxh.vstyle.cn.R;

public class GridListAppView extends RelativeLayout {
	private AppInfo app;
	private CircleImageView appImage = null;
	private TextView nameView = null;
	private BadgeView badgeView = null;
	
	
	public GridListAppView(Context context) {
		// Delegates to the two-argument constructor so that both paths inflate the layout.
		this(context, null);
	}
	public GridListAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflator = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflator.inflate(R.layout.grid_list_app_view, this, true);
		appImage = (CircleImageView)findViewById(R.id.image_app);
		nameView = ((TextView) findViewById(R.id.text_app_name));
		badgeView = (BadgeView)findViewById(R.id.view_app_badge);
		badgeView.setVisibility(View.GONE);
	}

	public AppInfo getApp() {
		return app;
	}

	public void setApp(AppInfo app) {
		this.app = app;
		bindApp(app);
	}
	private void bindApp(AppInfo app) {
		this.app = app;
		nameView.setText(app.getName());
		appImage.setAppImage(app);
		
		getContext().getApplicationContext();
		setBadge(IMClientApplication.getBManager().getBadgeText(app));
	}
	
	/**
	 * A badge of "." or " " shows a tiny dot with blank text. Any other non-empty text shows a
	 * small badge with that text and horizontal padding from resources, and empty text hides it. A
	 * null badge throws on the first equals.
	 */
	public void setBadge(String badge) {
		if (badge.equals(".")||badge.equals(" ")) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badgeView.setText(" ");
			badgeView.setPadding(0, 0, 0, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else if (badge.length()>0) {
			Resources res = getResources();
			badgeView.setBackgroundResource(R.drawable.badge_tab_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			badgeView.setBadgeMargin(0, 0);
			badgeView.setText(badge);
			int hPad = res.getDimensionPixelSize(R.dimen.small_badge_padding);
			badgeView.setPadding(hPad, 0, hPad, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}
}
