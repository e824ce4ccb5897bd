/*
 * A row of page indicator dots. setPageCount builds one ImageView per page inside an inner
 * horizontal container. setPageIndex moves the selected drawable from one dot to another. A tap on
 * a dot reports its position to OnPointClickListener.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.DensityUtils;

import java.util.ArrayList;

public class PagePoints extends LinearLayout implements View.OnClickListener {

	private int pageCount;
	private int pageIndex;
	private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();
	private LinearLayout pointContainer;

	public OnPointClickListener getOnPointClick() {
		return onPointClickListener;
	}

	public void setOnPointClick(OnPointClickListener onPointClickListener) {
		this.onPointClickListener = onPointClickListener;
	}

	public PagePoints(Context context) {
		this(context, null);
	}

	public PagePoints(Context context, AttributeSet attrs) {
		super(context, attrs);
		pointContainer = new LinearLayout(context);
		pointContainer.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		pointContainer.setLayoutParams(lp);
		pointContainer.setGravity(Gravity.CENTER);
		this.addView(pointContainer);
	}

	public PagePoints(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is not passed on; this delegates to the two-argument constructor.
		this(context, attrs);
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		if (this.pageCount != pageCount) {
			this.pageCount = pageCount;
			// -1 means no dot is selected, so the next setPageIndex highlights a dot without
			// unselecting an old one.
			pageIndex = -1;

			for (int i = 0; i < pointViews.size(); i++) {
				pointContainer.removeView(pointViews.get(i));
			}
			pointViews.clear();

			// Each dot gets the width DensityUtils.dp2px returns for 15 and starts unselected.
			for (int i = 0; i < pageCount; i++) {
				ImageView imageView = new ImageView(getContext());
				LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dp2px(getContext(), 15),
						LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.page_point_unselect);
				imageView.setOnClickListener(this);
				pointContainer.addView(imageView, i, lp);
				pointViews.add(imageView);
			}
		}
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		// An index at or beyond the dot count, or equal to the current one, is ignored. Example:
		// with 3 dots, moving from 0 to 2 sets dot 0 back to unselected and dot 2 to selected.
		if (pageIndex < pointViews.size() && this.pageIndex != pageIndex) {
			if (this.pageIndex >= 0) {
				pointViews.get(this.pageIndex).setImageResource(R.drawable.page_point_unselect);
			}
			this.pageIndex = pageIndex;
			pointViews.get(this.pageIndex).setImageResource(R.drawable.page_point_select);
		}
	}

	private void clearPoints() {
		for (int i = 0; i < pointViews.size(); i++) {
			pointContainer.removeView(pointViews.get(i));
		}
		pointViews.clear();
	}

	@Override
	public void onClick(View view) {
		if (onPointClickListener != null) {
			// The position is the dot's index in pointViews, which matches the page index.
			onPointClickListener.onPointClick(pointViews.indexOf(view));
		}
	}

	public interface OnPointClickListener {
		public void onPointClick(int position);
	}

	private OnPointClickListener onPointClickListener;
}
