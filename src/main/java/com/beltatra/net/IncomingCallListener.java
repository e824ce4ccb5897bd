/*
 * Reacts to call state changes by showing a draggable floating caller card over other apps and
 * removing it when the call ends or is answered. On ringing, or a state of -1, it clears any
 * earlier card, checks the alert settings and looks the number up in OnlineUserCache. After a 500
 * ms delay it then adds a ViewIncomingCall to the WindowManager, with its own 60 s auto-dismiss
 * timer. The handlers and delayed tasks share windowManager and incomingCallView, and
 * dismissIncomingCallView nulls both.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.beltatra.activity.SettingActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ViewIncomingCall;

import kxh.vstyle.cn.R;

public final class IncomingCallListener extends PhoneStateListener {

	private WindowManager windowManager;
	public static final String INCOMING_CALL_X = "incoming_call_x";
	public static final String INCOMING_CALL_Y = "incoming_call_y";
	private boolean dragging = false;
	private float touchStartX = -1;
	private float touchStartY = -1;
	/**
	 * True when the card was opened by state -1 rather than RINGING; it is appended to the
	 * position keys and read by the off-hook check.
	 */
	private boolean incomingFlag = false;
	private static final String TAG = "TelListener";
	private ViewIncomingCall incomingCallView;
	private AlphaAnimation fadeAnimation;
	private SharedPreferences preferences;
	private Context context;
	private long lastStateChangeTime = 0;

	public IncomingCallListener(Context context) {
		super();
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Keys become "incoming_call_xtrue" or "incoming_call_xfalse" because the boolean is appended
	 * as text, so each incomingFlag value has its own stored x and y.
	 */
	private void savePosition(WindowManager.LayoutParams params) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(INCOMING_CALL_X + incomingFlag, params.x);
        editor.putInt(INCOMING_CALL_Y + incomingFlag, params.y);
        editor.commit();
	}

	private void restorePosition(WindowManager.LayoutParams params) {
		params.x = this.preferences.getInt(INCOMING_CALL_X + incomingFlag, 0);
		params.y = this.preferences.getInt(INCOMING_CALL_Y + incomingFlag, 0);
	}

	private Contact findCallerInfo(String incomingNumber) {
		context.getApplicationContext();
		IMClientApplication.getUserManager();
		return OnlineUserCache.findUser(incomingNumber);
	}

	/**
	 * Asks the contacts provider about the number and reports whether the first match has a
	 * non-empty display name; a null or empty number, a null cursor or no rows all give false.
	 */
	private boolean hasContactName(String incomingNumber) {
		if (incomingNumber == null || incomingNumber.length() == 0) {
			return false;
		}

		boolean hasName = false;
		Cursor cur = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, incomingNumber), 
				new String[] {ContactsContract.PhoneLookup._ID, 
				ContactsContract.PhoneLookup.NUMBER, 
				ContactsContract.PhoneLookup.DISPLAY_NAME, 
				ContactsContract.PhoneLookup.TYPE, 
				ContactsContract.PhoneLookup.LABEL}, null, null, null);
		
		if (cur == null) return false;
		
		try {
		    if (cur.getCount() == 0) {
		    	return false;
		    }
		    
		    if (cur.getCount() > 0) {
		    	cur.moveToFirst();
		    	String contactName = cur.getString(2);
		    	if (contactName != null && contactName.length() > 0) {
		        	hasName = true;
		    	} else {
		        	hasName = false;
		        }
		    }		
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return hasName;
	}

	@Override
	public final void onCallStateChanged(int state, final String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		context.getApplicationContext();
		// Nothing happens, not even dismissal, while getScanQrApp() returns null.
		if (IMClientApplication.getAppsManager().getScanQrApp() == null) return;
		
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			Logger2.ignoreTrace();
			dismissIncomingCallView();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Logger2.ignoreTrace();
			// Keeps the card when off-hook comes within 2 s of a -1 state, or when
			// hideCallWhenAnswering is off. For example, -1 at t=0 then off-hook at t=1500 keeps
			// it, while off-hook after a plain RINGING dismisses it if that setting is on.
			if ((System.currentTimeMillis() - lastStateChangeTime < 2000 && this.incomingFlag) || !IMClientApplication.getAppSettings().hideCallWhenAnswering)
				break;
			dismissIncomingCallView();
			break;
		// -1 is handled like ringing, with its own saved view position
		case -1:
		case TelephonyManager.CALL_STATE_RINGING:
			Logger2.ignoreTrace();
			// Set before the settings checks below, so the off-hook rule sees it even when no card
			// gets shown.
			this.incomingFlag = ((state == -1) ? true : false);
			lastStateChangeTime = System.currentTimeMillis();

			this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			if (this.incomingCallView != null) {
				windowManager.removeView(this.incomingCallView);
				this.incomingCallView = null;
			}
			
			if (!IMClientApplication.getAppSettings().alertIncomingCall)
				break;
			
			context.getApplicationContext();
			IMClientApplication.getUserManager();
			final Contact contact = OnlineUserCache.findUser(incomingNumber);
			// No card for callers missing from OnlineUserCache, nor when shouldAlertIncomingCall()
			// is false and the contacts already hold a name for the number.
			if (contact == null || (!IMClientApplication.getAppSettings().shouldAlertIncomingCall() && hasContactName(incomingNumber))) {
				break;
			}

			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// A toast-type window that takes no focus and, with FLAG_NOT_TOUCH_MODAL, lets touches
			// outside it reach the windows behind.
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;	
			params.windowAnimations = R.style.fadeAnimation;
			// Offsets come from the keys savePosition writes for the same incomingFlag, or 0 when
			// nothing is saved yet.
			params.x = this.preferences.getInt(INCOMING_CALL_X + incomingFlag, 0);
			params.y = this.preferences.getInt(INCOMING_CALL_Y + incomingFlag, 0);
			params.format = PixelFormat.RGBA_8888;
			
			new DelayedTask() {
				@Override
				protected final void onDelayExpired() {
					// windowManager is null when dismissIncomingCallView cleared it during the 500
					// ms wait, for example after the call went idle, and the card is then not
					// added.
					if (windowManager != null) {
						final ViewIncomingCall shownView = new ViewIncomingCall(context.getApplicationContext(), contact, incomingNumber);
						new DelayedTask() {
							
							@Override
							protected final void onDelayExpired() {
								// Compares by identity so a timer from an older card cannot remove
								// a newer one.
								if (incomingCallView == shownView) dismissIncomingCallView();
							}
						}.schedule(60000);
						
						incomingCallView = shownView;
						windowManager.addView(incomingCallView, params);
						incomingCallView.setOnEvent(new ViewIncomingCall.Listener() {
							
							@Override
							public final void onSettings() {
								dismissIncomingCallView();
								Intent intent = new Intent(context, SettingActivity.class);
								// Needed to start an activity from a context that is not an
								// Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
							
							@Override
							public final void onDismiss() {
								dismissIncomingCallView();
							}
						});

						incomingCallView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public final boolean onTouch(View v, MotionEvent event) {

								// DOWN records the raw touch point; each MOVE adds the change to
								// the offsets and moves the start point, so a drag from x=100 to
								// 130 adds 30 once; UP ends the drag and saves the offsets.
								if (windowManager != null) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										if (!dragging) {
											dragging = true;
											touchStartX = event.getRawX();
											touchStartY = event.getRawY();
										}
									} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
										params.x += (int) (event.getRawX() - touchStartX);
										params.y += (int) (event.getRawY() - touchStartY);
										touchStartX = event.getRawX();
										touchStartY = event.getRawY();
										windowManager.updateViewLayout(incomingCallView, params);
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										dragging = false;
										savePosition(params);
									}
								}
								return false;
							}
						});
					}
				}
			}.schedule(500);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears both fields even when no view is attached, which also keeps a scheduled card from
	 * being added.
	 */
	private void dismissIncomingCallView() {
		if (windowManager != null) {
			if (incomingCallView != null) windowManager.removeView(incomingCallView);
		}
		incomingCallView = null;
		windowManager = null;
	}
}
