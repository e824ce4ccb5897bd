/*
 * A tab with inflated stacked selected and unselected text/image pairs plus a badge. On API 16 and
 * above, nearSelectedPercent cross-fades the pairs by alpha; older versions instead show one pair
 * by the selected flag. Icons are tinted from the text colors current when the image resource is
 * set, so colors should be set first.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class TabButton extends LinearLayout {
	private TextView textViewSelected;
	private TextView textViewUnselected;
	private ImageView imageViewSelected;
	private ImageView imageViewUnselected;

	private boolean selected;
	private String badgeText;
	private String text;
	private int textColor;
	private int textColorSelected;
	/**
	 * 0 shows only the unselected pair and 1 only the selected pair; values between blend both.
	 */
	private float nearSelectedPercent;

	private int imageRes;
	private int imageResSelected;
	private BadgeView badgeView;

	public TabButton(Context context) {
		this(context, null);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the tab_button layout directly to this view, so the findViewById calls below
		// search it.
		mInflater.inflate(R.layout.tab_button, this, true);

		textViewSelected = (TextView) findViewById(R.id.textViewSelected);
		textViewUnselected = (TextView) findViewById(R.id.textViewUnSelected);
		imageViewSelected = (ImageView) findViewById(R.id.imageViewSelected);
		imageViewUnselected = (ImageView) findViewById(R.id.imageViewUnSelected);
		badgeView = (BadgeView) findViewById(R.id.tab_button_badge);
		badgeView.setVisibility(GONE);

		// At this point colors and percent are still 0, so the selected pair starts fully
		// transparent.
		updateViewState();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean s) {
		// Keeps its own flag instead of View's selected state; isSelected reads this field.
		selected = s;
		updateViewState();
	}

	public String getBadge() {
		return badgeText;
	}

	public void setBadge(String s) {
		badgeText = s;
		// s must be non-null: "." or " " shows a small dot with blank text, any other non-empty
		// string a text badge, and an empty string hides the badge.
		if (s.equals(".") || s.equals(" ")) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badgeView.setText(" ");
			badgeView.setPadding(0, 0, 0, 0);
			badgeView.setVisibility(VISIBLE);
		} else if (s.length() > 0) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			badgeView.setBadgeMargin(0, 0);
			badgeView.setText(s);

			// Horizontal padding only, so the badge widens with its text while its height follows
			// the background.
			int res = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
			badgeView.setPadding(res, 0, res, 0);
			badgeView.setVisibility(VISIBLE);
		} else {
			badgeView.setVisibility(GONE);
		}
	}

	private void updateViewState() {
		// Example percent 0.5 gives a = 127; 1.0 gives 255.
		int a = (int) (255.0f * nearSelectedPercent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    // The mask keeps RGB and ANDs the alpha byte with a. Example 0xFF3366CC with a = 127
		    // becomes 0x7F3366CC, while the unselected color gets alpha 128.
		    textViewSelected.setTextColor(textColorSelected & ((a << 24) | 0xffffff));
			imageViewSelected.setImageAlpha(a);
			textViewUnselected.setTextColor(textColor & (((255 - a) << 24) | 0xffffff));
			imageViewUnselected.setImageAlpha(255 - a);
		} else {
			// Below API 16 only the selected flag matters; nearSelectedPercent has no effect here.
			textViewSelected.setVisibility(selected?VISIBLE:INVISIBLE);
			imageViewSelected.setVisibility(selected ? VISIBLE : INVISIBLE);
			textViewUnselected.setVisibility(selected ? INVISIBLE : VISIBLE);
			imageViewUnselected.setVisibility(selected?INVISIBLE:VISIBLE);
		}
	}

	public float getNearSelectedPercent() {
		return nearSelectedPercent;
	}

	public void setNearSelectedPercent(float t) {
		// Skips the refresh when the value is unchanged, since this may be called on every frame
		// of a scroll.
		if (nearSelectedPercent != t) {
			this.nearSelectedPercent = t;
			updateViewState();
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
		textViewSelected.setText(s);
		textViewUnselected.setText(s);
		// Without text the icons grow to 40 dip; otherwise they take the tab_icon_size dimension.
		// The casts require the image views' parent in tab_button to be a FrameLayout.
		if (TextUtils.isEmpty(s)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imageViewSelected.getLayoutParams();
			lp.width = DisplayUtils.dip2px(getContext(),40.0F);
			lp.height = DisplayUtils.dip2px(getContext(),40.0F);
			imageViewSelected.setLayoutParams(lp);
			lp = (FrameLayout.LayoutParams)imageViewUnselected.getLayoutParams();
			lp.width = DisplayUtils.dip2px(getContext(),40.0F);
			lp.height = DisplayUtils.dip2px(getContext(),40.0F);
			imageViewUnselected.setLayoutParams(lp);
		} else {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imageViewSelected.getLayoutParams();
			lp.width = getResources().getDimensionPixelOffset(R.dimen.tab_icon_size);
			lp.height = getResources().getDimensionPixelOffset(R.dimen.tab_icon_size);
			imageViewSelected.setLayoutParams(lp);
			lp = (FrameLayout.LayoutParams)imageViewUnselected.getLayoutParams();
			lp.width = getResources().getDimensionPixelOffset(R.dimen.tab_icon_size);
			lp.height = getResources().getDimensionPixelOffset(R.dimen.tab_icon_size);
			imageViewUnselected.setLayoutParams(lp);
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int color) {
		textColor = color;
		// The color is set without alpha; the next updateViewState reapplies the percent-based
		// alpha.
		textViewUnselected.setTextColor(color);
	}

	public int getTextColorSelected() {
		return textColorSelected;
	}

	public void setTextColorSelected(int color) {
		textColorSelected = color;
		textViewSelected.setTextColor(color);
	}

	public void setBitmap(Bitmap bitmap) {
		imageViewUnselected.setImageBitmap(bitmap);
	}

	public void setBitmapSelected(Bitmap bitmap) {
		imageViewSelected.setImageBitmap(bitmap);

	}

	public void setImageResource(int resId) {
		imageRes = resId;
		// Tints with textColor as it is now; a later setTextColor does not retint the stored
		// bitmap.
		Bitmap bitmap = BitmapUtils.createTintedBitmap(getContext(), resId, textColor);
		imageViewUnselected.setImageBitmap(bitmap);
	}

	public void setImageResourceSelected(int resId) {
		imageResSelected = resId;
		Bitmap bitmap = BitmapUtils.createTintedBitmap(getContext(), resId, textColorSelected);
		imageViewSelected.setImageBitmap(bitmap);

	}
}
