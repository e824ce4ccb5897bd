/*
 * A dialog that shows an update's title and summary, marks forced updates, and reports which
 * button was pressed. onCreate binds the views and caps the scrollable summary at half the screen
 * height. onClick dismisses the dialog before calling onCancel or onConfirm, and each call passes
 * the dialog itself.
 */
package com.beltatra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public final class UpdateDialog extends Dialog implements
		View.OnClickListener {

	public interface UpdateDialogListener {

		void onConfirm(Dialog dialog);

		void onCancel(Dialog dialog);

	}

	private Context context;
	private UpdateDialogListener listener;

	private NewScrollView scrollView;
	private TextView titleView;
	private TextView summaryView;
	private TextView forceUpdateView;

	private Button okButton;
	private Button cancelButton;

	private String title;

	private String summary;

	private boolean forceUpdate;

	public UpdateDialog(Context context, String title, String summary,
			boolean forceUpdate, UpdateDialogListener listener) {
		// The listener may be null; onClick then only dismisses.
		super(context, R.style.testVoiceDialog);
		this.context = context;
		this.title = title;
		this.summary = summary;
		this.forceUpdate = forceUpdate;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		scrollView = (NewScrollView) findViewById(R.id.scrollView);
		titleView = (TextView) findViewById(R.id.text_view_title);
		summaryView = (TextView) findViewById(R.id.text_view_summary);
		forceUpdateView = (TextView) findViewById(R.id.text_view_force_update);
		// The context is cast to Activity to reach the window manager. Any exception, including a
		// ClassCastException for a non-Activity context, is printed, and the scroll view keeps its
		// default height.
		try {
			// Limit the summary area to half of the screen height
			Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			scrollView.setMaxHeight(metrics.heightPixels / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		titleView.setText(title);
		summaryView.setText(summary);
		// The forced-update notice takes no space when hidden, because it uses GONE rather than
		// INVISIBLE.
		forceUpdateView.setVisibility(forceUpdate ? View.VISIBLE : View.GONE);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	/**
	 * Only the two buttons are wired to this handler. Each press dismisses the dialog first and
	 * then notifies the listener with this dialog.
	 */
	@Override
	public void onClick(View view) {
		if (view == cancelButton) {
			dismiss();
			if (listener != null) {
				listener.onCancel(this);
			}
		}

		if (view == okButton) {
			dismiss();
			if (listener != null) {
				listener.onConfirm(this);
			}
		}
	}

}
