/*
 * Runs a title bar with back, close, action, sliding-menu, more and search buttons, a title with
 * optional image, a subtitle and a progress bar. Taps are routed in onClick to one
 * TitleActionListener callback per control. State set on the fields before the view exists is
 * applied in onCreateView. The public setters write to the views directly, so they must be called
 * after onCreateView. Each visibility change ends in updateMargins, which re-centres the title for
 * the number of buttons shown on each side.
 */
package com.beltatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import kxh.vstyle.cn.R;

public class PublicTitleFragment extends Fragment implements View.OnClickListener{
	private Button backButton;
	private ColorImageView chatBackButton;
	
	private Button closeButton;
	private Button actionButton;
	private ColorImageView slidingMenuButton;
	public ColorImageView moreButton;
	private ColorImageView searchButton;

	
	private LinearLayout titleLayout;
	private TextView titleText;
	private ColorImageView titleImage;
	
	private TextView subTitleText;
	private ProgressBar progressBar;

	public TitleActionListener listener;
	
	/**
	 * Visibility flags default to false; closeVisible and backVisible reach the views only through
	 * their setters, while the rest are also applied when the view is created.
	 */
	private boolean closeVisible =false;
	public boolean actionVisible =false;
	private boolean backVisible =false;
	public boolean moreVisible = false;
	boolean slidingMenuVisible = false;
	private boolean searchVisible = false;
	
	public String title;
	private String subTitle;
	private String actionText;
	private boolean loading = false;

	/**
	 * Back and chat-back both call onBack, and title text and title image both call onTitleClick.
	 */
	public interface TitleActionListener
	{
		void onBack();
		void onClose();
		void onTitleClick();
		void onActionClick();
		
		void onSlidingMenuClick();
		void onMoreClick();
		void onSearchClick();
		
	}

	/**
	 * The same listener under the name some screens use.
	 */
	public interface TitleBarListener extends TitleActionListener
	{
	}
	
	private ColorImageView getMoreButton() {
		return moreButton;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_public_title,container,false);
		backButton = (Button) view.findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		
		closeButton = (Button) view.findViewById(R.id.button_close);
		closeButton.setOnClickListener(this);
		
		chatBackButton = (ColorImageView) view.findViewById(R.id.button_chat_back);
		chatBackButton.setOnClickListener(this);
		
		// Tints the image-based buttons with the same title image colour.
		chatBackButton.setTinColor(getResources().getColor(R.color.title_image_color));
		
		actionButton = (Button) view.findViewById(R.id.button_action);
		actionButton.setOnClickListener(this);
		
		slidingMenuButton = (ColorImageView) view.findViewById(R.id.image_sliding_menu);
		slidingMenuButton.setOnClickListener(this);
		
		slidingMenuButton.setTinColor(getResources().getColor(R.color.title_image_color));
		
		moreButton = (ColorImageView) view.findViewById(R.id.image_view_more);
		moreButton.setOnClickListener(this);
		
		moreButton.setTinColor(getResources().getColor(R.color.title_image_color));
		
		searchButton = (ColorImageView) view.findViewById(R.id.image_view_search);
		searchButton.setOnClickListener(this);
		
		searchButton.setTinColor(getResources().getColor(R.color.title_image_color));
		
		titleLayout = (LinearLayout) view.findViewById(R.id.layout_title);
		titleText = (TextView) view.findViewById(R.id.text_title);
		titleImage = (ColorImageView)view.findViewById(R.id.image_title);
		subTitleText = (TextView) view.findViewById(R.id.text_sub_title);
		titleText.setOnClickListener(this);
		titleImage.setOnClickListener(this);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Hidden progress and action use INVISIBLE so their space is kept, while the menu, more
		// and search buttons use GONE and collapse.
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		
		actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
		slidingMenuButton.setVisibility(slidingMenuVisible ? View.VISIBLE : View.GONE);
		moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
		searchButton.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
		// A null or empty subtitle is removed from the layout entirely.
		subTitleText.setVisibility((subTitle == null || subTitle.length() <= 0) ? View.GONE : View.VISIBLE);
		
		if(subTitle != null)
			subTitleText.setText(subTitle);
		if(title != null)
			titleText.setText(title);
		if(actionText != null)
			actionButton.setText(actionText);
		
		// Must follow the visibility updates above, because updateMargins reads each button's
		// current visibility.
		updateMargins();
		
		// The root bar matches no branch in onClick, so taps on empty bar area are consumed
		// without any callback.
		view.setOnClickListener(this);

		return view;
	}


	// Widens the title margins when either side shows more than one button
	private void updateMargins() {
		
		// Left counts back and close, and right counts action, sliding menu and search; more and
		// chat-back are not counted.
		int count_left = 0;
		int count_right = 0;

		if(backButton.getVisibility() == View.VISIBLE)
			count_left++;
		if(closeButton.getVisibility() == View.VISIBLE)
			count_left++;
		if(actionButton.getVisibility() == View.VISIBLE)
			count_right++;
		if(slidingMenuButton.getVisibility() == View.VISIBLE)
			count_right++;
		if(searchButton.getVisibility() == View.VISIBLE)
			count_right++;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleLayout.getLayoutParams();
		
		int margin_size = 0;
		// At most one button per side gives 60dp margins, and anything more gives 100dp. For
		// example, back and close both visible make count_left 2, so each side becomes 100dp.
		if(count_left <=1 && count_right <= 1)
			margin_size = DisplayUtils.dip2px(getContext(), 60);
		else
			margin_size = DisplayUtils.dip2px(getContext(), 100);
		
		
		// Both margins are always set equal, so comparing the left one is enough; layout params
		// are reset only when the size actually changes.
		if(lp.leftMargin != margin_size)
		{
			lp.setMargins(margin_size, 0, margin_size, 0);
			titleLayout.setLayoutParams(lp);
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();
		// getView() is non-null here because onStart follows onCreateView.
		FullScreenUtils.addStatusBarPadding(this.getView());

	}
	
	@Override
	public void onClick(View view) {
		// Each view matches at most one branch, and nothing is called while listener is null.
		if((view == backButton || view == chatBackButton) && listener != null)
			listener.onBack();
		
		if(view == closeButton && listener != null)
			listener.onClose();
		
		if((view == titleText || view == titleImage) && listener != null)
			listener.onTitleClick();
		
		if(view == actionButton && listener != null)
			listener.onActionClick();
		
		if(view == slidingMenuButton && listener != null)
			listener.onSlidingMenuClick();
		if(view == moreButton && listener != null)
			listener.onMoreClick();
		if(view == searchButton && listener != null)
			listener.onSearchClick();
		
	}
	
	private TitleActionListener getListener() {
		return listener;
	}
	private void setListener(TitleActionListener listener) {
		this.listener = listener;
	}
	/**
	 * Reapplies every stored flag and text to the views the same way onCreateView does, ending
	 * with a margin update.
	 */
	private void refreshViews(){
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
		slidingMenuButton.setVisibility(slidingMenuVisible ? View.VISIBLE : View.GONE);
		moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
		searchButton.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
		subTitleText.setVisibility((subTitle == null || subTitle.length() <= 0) ? View.GONE : View.VISIBLE);
		
		if(subTitle != null)
			subTitleText.setText(subTitle);
		if(title != null)
			titleText.setText(title);
		if(actionText != null)
			actionButton.setText(actionText);
		
		updateMargins();
	}
	
	private boolean isLoading() {
		return loading;
	}

	public void hideProgress() {		
		this.loading = false;
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	private boolean isCloseVisible() {
		return closeVisible;
	}
	public void setCloseVisible(boolean closeVisible) {
		this.closeVisible = closeVisible;
		// Close hides with INVISIBLE, unlike back, which uses GONE.
		closeButton.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
		updateMargins();
	}
	private boolean isActionVisible() {
		return actionVisible;
	}
	
	public void setActionVisible(boolean actionVisible) {
		this.actionVisible = actionVisible;
		actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
		updateMargins();
	}

	public void showTitleImage() {
		titleImage.setVisibility(View.VISIBLE);
	}
	public void setTitleImageArrowDown() {
		titleImage.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
	}
	
	private boolean isSlidingMenuVisible() {
		return slidingMenuVisible;
	}

	public void setSlidingMenuVisible(boolean slidingMenuVisible) {
		// Does nothing if the value is unchanged, so the slide-in animation cannot restart on
		// repeated calls. Hiding here uses INVISIBLE, whereas onCreateView uses GONE.
		if(this.slidingMenuVisible != slidingMenuVisible)
		{
			this.slidingMenuVisible = slidingMenuVisible;
			slidingMenuButton.setVisibility(slidingMenuVisible ? View.VISIBLE : View.INVISIBLE);
			if(slidingMenuVisible){
				// Starts 40dp to the right and slides to its resting place, overshooting slightly
				// over 500 ms.
				TranslateAnimation slideDown = new TranslateAnimation(DisplayUtils.dip2px(getActivity(), 40), 0, 0, 0);
				slideDown.setInterpolator(new OvershootInterpolator());
				slideDown.setDuration(500);
				slidingMenuButton.startAnimation(slideDown);
			}
			updateMargins();
		}
	}

	private boolean isSearchVisible() {
		return searchVisible;
	}

	public void setSearchVisible(boolean searchVisible) {
		this.searchVisible = searchVisible;
		searchButton.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
		updateMargins();
	}

	private boolean isBackVisible() {
		return backVisible;
	}

	public void setBackVisible(boolean backVisible) {
		this.backVisible = backVisible;
		// Back and chat-back are always shown or hidden together.
		backButton.setVisibility(backVisible ? View.VISIBLE : View.GONE);
		chatBackButton.setVisibility(backVisible ? View.VISIBLE : View.GONE);
		updateMargins();
	}

	private boolean isMoreVisible() {
		return moreVisible;
	}

	public void setMoreVisible(boolean moreVisible) {
		this.moreVisible = moreVisible;
		moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
		updateMargins();
	}

	private String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		// A null title keeps the text already shown.
		if(title != null)
			titleText.setText(title);
	}

	private String getSubTitle() {
		return subTitle;
	}

	private void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		subTitleText.setVisibility((subTitle == null || subTitle.length() <= 0) ? View.GONE : View.VISIBLE);
		
		if(subTitle != null)
			subTitleText.setText(subTitle);
	}

	private String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
		if(actionText != null)
			actionButton.setText(actionText);
	}
	
	public void resetActionStyle() {
		// Resource 0 removes the button's background, leaving only its text in tin_color.
		actionButton.setBackgroundResource(0);
		actionButton.setTextColor(getResources().getColor(R.color.tin_color));
	}
	

}
