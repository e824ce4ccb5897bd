/*
 * Shows the settings screen, where each switch writes its new value straight into a field of the
 * object returned by IMClientApplication.getQManager(). onStart copies those fields back into the
 * widgets each time the screen becomes visible, so a text size chosen in TextSizeSetActivity
 * appears on return. The two incoming-call sub-switches are enabled only while the incoming-call
 * alert is on; both the alert listener and onStart apply this rule. Signing out goes through a
 * confirmation dialog. Accepting it returns resultCodeQuit to the caller, finishes the screen and
 * asks the core service to sign out.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.view.ListSimpleItem;

public class SettingActivity extends BaseFragmentActivity {

	/**
	 * Result code passed to setResult when the user confirms signing out, so the calling activity
	 * can compare against it. It is a non-final static, so any assignment to it changes what every
	 * later sign-out reports.
	 */
	public static int resultCodeQuit = 999;
	private PublicTitleFragment titleFragment;
	
	private TextView quitSignText;

	private ListSimpleItem textSizeItem;

	private Switch enterSendSwitch;
	
	private Switch playSoundSentSwitch;
	
	private Switch playSoundReceiveSwitch;
	
	private Switch vibrateReceiveSwitch;
	
	private Switch alertIncomingSwitch;
	
	private Switch alertIncomingInPhoneSwitch;
	
	private Switch hideIncomingWhenAnsweringSwitch;
	
	IMClientApplication imApplication;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The title bar is a fragment declared in the layout, so it can only be found after
		// setContentView has inflated R.layout.activity_setting.
		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		// Back presses in the title bar go through titleListener, which closes with the same slide
		// animation as the hardware back key.
		titleFragment.listener = titleListener;
		titleFragment.setTitle(getString(R.string.system_setting));
		
		quitSignText = (TextView) findViewById(R.id.text_quit_sign);
		quitSignText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignOutDialog();
			}
		});

		// These casts assume the layout ids refer to a ListSimpleItem and Switch widgets; any
		// other widget type throws ClassCastException here.
		textSizeItem = (ListSimpleItem) findViewById(R.id.list_view_text_size);
		enterSendSwitch = (Switch) findViewById(R.id.switch_enter_send_message);
		playSoundSentSwitch = (Switch) findViewById(R.id.switch_play_sound_when_sended_message);
		playSoundReceiveSwitch = (Switch) findViewById(R.id.switch_play_sound_when_receive_message);
		vibrateReceiveSwitch = (Switch) findViewById(R.id.switch_play_vibrator_when_receive_message);
		alertIncomingSwitch = (Switch) findViewById(R.id.switch_alert_incoming_calls);
		alertIncomingInPhoneSwitch =  (Switch) findViewById(R.id.switch_alert_incoming_calls_even_in_phone);
		hideIncomingWhenAnsweringSwitch =  (Switch) findViewById(R.id.switch_hide_incoming_call_when_answering);
		textSizeItem.setIconVisible(false);
		textSizeItem.setText(getResources().getString(R.string.change_text_size));
		
		imApplication = (IMClientApplication) getApplication();
		
		// CompoundButton calls these listeners when setChecked changes the state, so the
		// setChecked calls in onStart can fire them as well as user taps.
		enterSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Each change is written to the shared manager object at once; this screen has no
				// separate save or apply step.
				IMClientApplication.getQManager().enterSendMessage = isChecked;
			}
		});
		playSoundSentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				IMClientApplication.getQManager().playSoundOnSend = isChecked;
			}
		});
		
		playSoundReceiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				IMClientApplication.getQManager().playSoundOnReceive = isChecked;
			}
		});
		
		vibrateReceiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				IMClientApplication.getQManager().vibrateOnReceive = isChecked;
			}
		});
		
		alertIncomingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Turning alerts off only greys out the two dependent switches and leaves their
				// checked values unchanged, so they reappear as they were when alerts are turned
				// back on.
				IMClientApplication.getQManager().alertIncomingCall = isChecked;
				
				// the dependent options only apply while incoming call alerts are on
				alertIncomingInPhoneSwitch.setEnabled(isChecked);
				hideIncomingWhenAnsweringSwitch.setEnabled(isChecked);
			}
		});
		alertIncomingInPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				IMClientApplication.getQManager().alertIncomingCallEvenInPhone = isChecked;
			}
		});
		hideIncomingWhenAnsweringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				IMClientApplication.getQManager().hideCallWhenAnswering = isChecked;
			}
		});

		// Opens the text size screen with slide_in_right/slide_out_left, the reverse of the pair
		// used by finishWithAnimation; the new size shows on return because onStart refreshes
		// textSizeItem.
		textSizeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, TextSizeSetActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}
	
	
	/**
	 * Only onBack does anything; the other title actions have no effect on this screen.
	 */
	private PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener() {
		@Override
		public void onBack() {
			finishWithAnimation();
		}

		@Override
		public void onSearchClick() {
			
		}

		@Override
		public void onTitleClick() {
			
		}

		@Override
		public void onActionClick() {
			
		}
		
		@Override
		public void onSlidingMenuClick() {
		}
		
		@Override
		public void onMoreClick() {
		}
		
		@Override
		public void onClose() {
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to the screen, not just after onCreate, so the widgets always show
		// the manager's current values.
		textSizeItem.setTextRight(IMClientApplication.getQManager().textSize.toString(this));
		enterSendSwitch.setChecked(IMClientApplication.getQManager().enterSendMessage);
		playSoundSentSwitch.setChecked(IMClientApplication.getQManager().playSoundOnSend);
		playSoundReceiveSwitch.setChecked(IMClientApplication.getQManager().playSoundOnReceive);
		vibrateReceiveSwitch.setChecked(IMClientApplication.getQManager().vibrateOnReceive);
		alertIncomingSwitch.setChecked(IMClientApplication.getQManager().alertIncomingCall);
		// Reads through shouldAlertIncomingCall(), while the listener writes the
		// alertIncomingCallEvenInPhone field directly.
		alertIncomingInPhoneSwitch.setChecked(IMClientApplication.getQManager().shouldAlertIncomingCall());
		hideIncomingWhenAnsweringSwitch.setChecked(IMClientApplication.getQManager().hideCallWhenAnswering);
		
		// Enabled state comes from alertIncomingCall, the same rule alertIncomingSwitch's listener
		// applies when the user toggles it.
		alertIncomingInPhoneSwitch.setEnabled(IMClientApplication.getQManager().alertIncomingCall);
		hideIncomingWhenAnsweringSwitch.setEnabled(IMClientApplication.getQManager().alertIncomingCall);
	}
	
	public final void showSignOutDialog() {
		// When coreService is null the tap on the quit text does nothing and no dialog appears.
		if(coreService != null) {
			AlertDialog builder = new AlertDialog.Builder(this).create();
			builder.setTitle(getResources().getString(R.string.quit_login));
			builder.setMessage(getResources().getString(R.string.quit_login_tag));
			// Not cancelable, so the back key and outside taps cannot dismiss it; only the two
			// buttons close it.
			builder.setCancelable(false);
			builder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// setResult must come before finish for the caller to receive resultCodeQuit;
					// finish only schedules teardown, so coreService is still reachable for
					// signOut on the next line.
					setResult(resultCodeQuit, getIntent());
					finish();
					coreService.service.signOut();
				}
			});
			// AlertDialog dismisses itself after any button click, so Cancel needs no body.
			builder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.show();
		}
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		boolean result;
		switch (keyCode) {
		// The back key is consumed so the screen closes with the reverse slide instead of the
		// default transition; every other key goes to the base class.
		case KeyEvent.KEYCODE_BACK:
			finishWithAnimation();
			result = true;
			break; 
		default:
			result = super.onKeyDown(keyCode, event);
			break; 
		}
		return result;
	}
	private void finishWithAnimation() {
		finish();
		// Called right after finish so the slide animation applies to this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Base-class hooks this screen has no use for; declaring them final keeps subclasses from
	 * overriding them.
	 */
	@Override
	protected final void onDelayExpired() {
	
	}

	@Override
	protected final void setupIntentFilter(IntentFilter filter) {
	
	}

	@Override
	protected final void handleBroadcast(Intent inIntent) {
	
	}
}
