/*
 * Builds one header entry from an inflated layout holding an icon, a name label and a badge, and
 * keeps the action string and NavItem it was created with so a click handler can read them back.
 * The constructor must run before setBadge, which switches the badge between a small dot, a padded
 * text label and hidden.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.NavItem;

import kxh.vstyle.cn.R;

public class AddressBookHeaderItemView extends RelativeLayout {

	private NavItem menu;
	public String getAction() {
		return action;
	}

	public NavItem getMenu() {
		return menu;
	}

	private String action;

	private CircleImageView iconView;
	private TextView nameView;
	private BadgeView badgeView;

	public AddressBookHeaderItemView(Context context, int res, String name,
			String action, NavItem menu) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.address_book_header_list_view, this,
				true);

		iconView = (CircleImageView) findViewById(R.id.image_view_icon);
		nameView = (TextView) findViewById(R.id.text_view_name);
		badgeView = (BadgeView) findViewById(R.id.badge_view);
		this.menu = menu;
		this.action = action;

		iconView.setShowCircle(false);
		iconView.setShowCircleBySelf(false);
		nameView.setText(name);

		// INVISIBLE keeps the badge's layout space, so the entry does not shift when a badge later
		// appears.
		badgeView.setVisibility(View.INVISIBLE);
		// menu must be non-null here, since its label is read and passed to the icon together with
		// the drawable resource id.
		iconView.setIconImage(menu.label, res);
	}

	/**
	 * badgeText must be non-null, because the first equals call would throw on null.
	 */
	public void setBadge(String badgeText) {
		// "." or " " shows a small dot badge without text
		if (badgeText.equals(".") || badgeText.equals(" ")) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badgeView.setText(" ");
			badgeView.setPadding(0, 0, 0, 0);
			badgeView.setVisibility(View.VISIBLE);
			return;
		}

		// For example "3" takes this branch and gets 11dip text with side padding, while an empty
		// string falls to GONE, which, unlike the INVISIBLE start state, also drops the badge's
		// space.
		if (badgeText.length() > 0) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			badgeView.setBadgeMargin(0, 0);
			badgeView.setText(badgeText);
			int padding = getResources().getDimensionPixelSize(
					R.dimen.small_badge_padding);
			badgeView.setPadding(padding, 0, padding, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}
}
