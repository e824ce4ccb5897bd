/*
 * Inflates an empty-state panel made of a status icon, a message and an action button, and exposes
 * setters for each of them. Hiding the button uses GONE, which removes its space from the layout
 * instead of leaving a gap. The click listener goes straight onto the button, so only taps on the
 * button run the action.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public class BlankStatusActionView extends LinearLayout {

	private ImageView statusIcon;
	private TextView statusText;
	private Button actionButton;

	public BlankStatusActionView(Context context) {
		this(context, null);
	}

	public BlankStatusActionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlankStatusActionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.blank_status_action_view, this, true);
		
		statusIcon = (ImageView) findViewById(R.id.image_view_status_icon);
		statusText = (TextView) findViewById(R.id.text_view_status);
		actionButton = (Button) findViewById(R.id.button_status);
	}
	
	public void setStatusText(String text)
	{
		statusText.setText(text);
	}
	
	public void setActionButtonText(String text)
	{
		actionButton.setText(text);
	}
	
	public void setActionButtonVisible(boolean visible)
	{
		actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setAction(OnClickListener listener)
	{
		actionButton.setOnClickListener(listener);
	}
	
	public void setImageResourceId(int id)
	{
		statusIcon.setImageResource(id);
	}
}
