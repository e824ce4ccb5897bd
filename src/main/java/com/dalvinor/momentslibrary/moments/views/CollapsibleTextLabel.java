/*
 * Shows emoji-converted text and, when it runs longer than ten lines, adds a toggle that switches
 * the limit between 10 and 50 lines. The line count is only known after layout, so setText resets
 * the flags and requests a layout. onLayout then checks once per reset and either hides the toggle
 * or posts ExpandToggle to change the limit after the pass. A toggle click clears the check flag
 * and requests layout again, so each click reruns the check and, for long text, advances state one
 * step.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.helper.EmojiHelper;

public class CollapsibleTextLabel extends LinearLayout implements View.OnClickListener {
	private LinkTextView contentView;
	private TextView toggleButton;
	/**
	 * This is not the open or closed state: it is true once onLayout has checked the current text.
	 */
	private boolean expanded = false;
	private CharSequence text;
	private int state;

	public CollapsibleTextLabel(Context context) {
		this(context, null);
	}

	public CollapsibleTextLabel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CollapsibleTextLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.textview_moments_collapsible, this, true);
		contentView = (LinkTextView) findViewById(R.id.text_view_content);
		toggleButton = (TextView) findViewById(R.id.text_view_button);
		toggleButton.setOnClickListener(this);
		toggleButton.setVisibility(GONE);
	}

	public void setText(CharSequence text) {
		// Unchanged text keeps the current toggle state. Text that differs restarts at CAN_OPEN.
		if (this.text == null || !this.text.equals(text)) {
			this.text = text;
			expanded = false;
			state = ExpandToggle.CAN_OPEN;
			if (text != null) {
				contentView.setContent(EmojiHelper.toSpannable(getContext(), text.toString(), true));
			} else {
				contentView.setContent(text);
			}
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!expanded) {
			expanded = true;
			// For example, 8 lines give CAN_NONE and a hidden toggle. 12 lines post ExpandToggle,
			// which from CAN_OPEN collapses the text to 10 lines and shows the open label.
			if (contentView.getLineCount() <= 10) {
				state = ExpandToggle.CAN_NONE;
				toggleButton.setVisibility(GONE);
				contentView.setMaxLines(11);
			} else {
				// Posting runs the change after this layout pass, because changing max lines and
				// visibility asks for another layout.
				post(new ExpandToggle());
			}
		}
	}

	@Override
	public void onClick(View v) {
		expanded = false;
		requestLayout();
	}

	final class ExpandToggle implements Runnable {
		private static final int CAN_NONE = 0;
		private static final int CAN_CLOSE = 1;
		private static final int CAN_OPEN = 2;

		@Override
		public final void run() {
			// CAN_NONE matches neither branch, so short text is left alone.
			if (state == CAN_OPEN) {
				contentView.setMaxLines(10);
				toggleButton.setVisibility(VISIBLE);
				toggleButton.setText(getResources().getString(R.string.string_open_description));
				state = CAN_CLOSE;
			} else if (state == CAN_CLOSE) {
				contentView.setMaxLines(50);
				toggleButton.setVisibility(VISIBLE);
				toggleButton.setText(getResources().getString(R.string.string_close_description));
				state = CAN_OPEN;
			}
		}
	}
}
