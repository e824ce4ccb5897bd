/*
 * Shows the members of one team and works as a plain list, a multi-user picker or a single "at"
 * picker, as chosen by intent extras. onCreate wires the title bar, the group/letter order toggle
 * saved in SharedPreferences and the select-all checkbox, then calls processExtraData.
 * processExtraData reads the extras, configures the users fragment and loads the team; onNewIntent
 * calls it again. In "at" mode, tapping a user puts their id in the result and closes the screen.
 * In user-picker mode, selections go through UserPickerToolbar's static store, and the toolbar and
 * select-all checkbox are refreshed after each change.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Team;
import com.beltatra.net.TeamManager;
import com.beltatra.utils.Logger2;
import com.beltatra.view.SegmentedRadioGroup;
import com.beltatra.view.UserPickerToolbar;

public class TeamMemberActivity extends BaseFragmentActivity {
	/**
	 * Extra key for the picked user id returned to the caller, set both by selectUser in "at" mode
	 * and when a search result is forwarded in onActivityResult.
	 */
	public static final String USER_AT_ID = "userAtId";
	private static final String TAG = "TeamMemberActivity";
	private static final String TEAM_ID = "teamID";
	private static final String USER_PICKER_MODE = "userPickerMode";
	private static final String AT_PICKER_MODE = "atPickerMode";
	/**
	 * Unlike the other keys, this one lives in the "TEAM_MEMBER_ACTIVITY" preferences file and
	 * holds the last order the user chose, not an intent extra.
	 */
	private static final String SHOW_TEAM_MEMBER_BY_GROUP = "showTeamMemberByCustomGroup";
	private PublicTitleFragment titleFragment;
	private IndexesUsersFragment usersFragment;
	private SegmentedRadioGroup segmentedGroup;
    private RadioButton byGroupButton, byLetterButton;
	/**
	 * These starting values never last: processExtraData overwrites both from the extras during
	 * onCreate and defaults each to false when its extra is absent.
	 */
	private boolean userPickerMode = true, atPickerMode = true;
	private boolean showByGroup = false;
	private SharedPreferences preferences;
	private UserPickerToolbar pickerToolbar;
	/**
	 * Does nothing for a null team. The context is cast to Activity for the slide transition, so
	 * it must be one; a requestCode of 0 or less starts the screen without expecting a result.
	 */
	public static void launch(Context context, Team team, boolean userPickerMode, boolean atPickerMode, int requestCode) {
		if (team != null) {
			Intent intent = new Intent(context, TeamMemberActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong(TEAM_ID, team.getId());
			bundle.putBoolean(USER_PICKER_MODE, userPickerMode);
			bundle.putBoolean(AT_PICKER_MODE, atPickerMode);
			intent.putExtras(bundle);
			if (requestCode > 0) {
				((Activity) context).startActivityForResult(intent, requestCode);
			} else {
				context.startActivity(intent);
			}
			((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	private static void launchFromFragment(Fragment fragment, Team team, boolean userPickerMode, boolean atPickerMode, int requestCode) {
		if (team != null) {
			Intent intent = new Intent(fragment.getActivity(), TeamMemberActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong(TEAM_ID, team.getId());
			bundle.putBoolean(USER_PICKER_MODE, userPickerMode);
			bundle.putBoolean(AT_PICKER_MODE, atPickerMode);
			intent.putExtras(bundle);
			fragment.startActivityForResult(intent, requestCode);
			fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}


	@Override
	protected final void setupIntentFilter(IntentFilter intentFilter) {
	}

	@Override
	protected final void handleBroadcast(Intent intent) {
	}

	@Override
	protected final void onDelayExpired() {
	}

	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
        // Only with a bound service does the fragment get it; in user-picker mode the select-all
        // checkbox is then synced, because the fragment's users may have loaded only now.
        if(coreService!=null){
		  if (usersFragment != null) {
			  usersFragment.onCoreServiceBound(coreService);
		  }
            if(userPickerMode && usersFragment!=null && selectAllBox!=null){
                selectAllBox.setChecked(usersFragment.isEnabled());
                selectAllBox.setVisibility(usersFragment.hasUsers()? View.VISIBLE:View.GONE);
            }
        }
	}


	@Override
	public final void onServiceDisconnected() {
		super.onServiceDisconnected();
		// Tells the fragment the core service is gone, as the counterpart of onCoreServiceBound.
		if (usersFragment != null) {
			usersFragment.onCoreServiceUnbound();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so closing always plays the reverse slide of the one used in
		// launch.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithTransition();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithTransition() {
		finish();
		// The override must come straight after finish() so it applies to this closing transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


    private LinearLayout topToolbar;
    private CheckBox selectAllBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_member);
		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitle(getString(R.string.team_member));
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.listener = new PublicTitleFragment.TitleActionListener() {
			@Override
			public void onBack() {
				finishWithTransition();
			}

			@Override
			public void onClose() {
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
			public void onSearchClick() {
				// usersFragment.team is set by processExtraData at the end of onCreate, so it is
				// already in place by the time the user can tap search.
				if (atPickerMode) {
					SearchActivity.startForAtPicker(TeamMemberActivity.this, usersFragment.team.getId());
				} else {
					SearchActivity.startWithOptions(TeamMemberActivity.this, userPickerMode, false, usersFragment.team.getId());
				}
			}
		};
		
		topToolbar= (LinearLayout) findViewById(R.id.view_top_toolbar);
		selectAllBox=(CheckBox)findViewById(R.id.checkbox_select_all);
		usersFragment = (IndexesUsersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_users);
        // Set before processExtraData calls updateAdapter, so the first adapter build already runs
        // in team mode.
        usersFragment.teamMode=true;
		pickerToolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);

		segmentedGroup = (SegmentedRadioGroup) findViewById(R.id.segment_team_sort_type);
	        segmentedGroup.setTintColor(getResources().getColor(R.color.addressbook_segmented_color), getResources().getColor(R.color.addressbook_segmented_text_color));	        
	        byGroupButton = (RadioButton)findViewById(R.id.show_team_member_by_group);
	        byLetterButton = (RadioButton)findViewById(R.id.show_team_member_by_letter);
	        preferences = getApplicationContext().getSharedPreferences("TEAM_MEMBER_ACTIVITY", Context.MODE_PRIVATE);
	        // Starts in the saved order; below, enterprise mode and joined teams force letter
	        // order.
	        showByGroup = preferences.getBoolean(SHOW_TEAM_MEMBER_BY_GROUP, false);
	        getApplication();
	        //在企业版中不显示自定义组的按钮,按用户字母索引显示
	        if (AppConfig.isEnterpriseMode(getApplicationContext())) {
	        	segmentedGroup.setVisibility(View.GONE);
	        	showByGroup = false;
	        }
	        // setChecked below does not fire the click listeners, so restoring the order does not
	        // write the preference back.
	        usersFragment.setGroupMode(showByGroup);
	        if (showByGroup) {
	        	byGroupButton.setChecked(true);
	        } else {
	        	byLetterButton.setChecked(true);
	        }
	        // Each button click switches the fragment at once and stores the choice, so the next
	        // launch opens in the same order unless enterprise mode or a joined team forces letter
	        // order.
	        byGroupButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showByGroup = true;
					usersFragment.setGroupMode(showByGroup);
					saveCheckState();
				}
			});
	        
	        byLetterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showByGroup = false;
					usersFragment.setGroupMode(showByGroup);
					saveCheckState();
				}
			});
	        selectAllBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // While this flag is set, selectUser, deselectUser and updateSelectAll skip
                    // their per-user refreshes; the finally block clears it and refreshes the
                    // toolbar once, even if selecting throws.
                    selectingAll=true;
                    try{
                        if(selectAllBox.isChecked()){
                            usersFragment.selectAll();
                        }else{
                            usersFragment.deselectAll();
                        }
                    }finally{
                        selectingAll=false;
                        pickerToolbar.refresh();
                    }
                }
            });

		
		processExtraData();

	}
	
	private void saveCheckState() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHOW_TEAM_MEMBER_BY_GROUP, showByGroup);
		// commit() writes synchronously, so the saved order is on disk before the click handler
		// returns.
		editor.commit();
	}
  private boolean selectingAll;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getClass().getName();
		new StringBuilder("onActivityResult data：").append(data);
		Logger2.d();
		// Only an OK result under request code 999 is handled. A user id of 0 or more is copied
		// into this screen's own intent and returned; a missing id (-1) leaves the screen open.
		if (resultCode == RESULT_OK && requestCode == 999) {
			long atUserId = -1;
			atUserId = data.getLongExtra(TeamMemberActivity.USER_AT_ID, -1);
			if (atUserId >= 0) {
				Intent intent = getIntent();
				intent.putExtra(USER_AT_ID, atUserId);
				setResult(RESULT_OK, intent);
				finishWithTransition();
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes processExtraData read the new extras instead of those
		// from the first launch.
		setIntent(intent);
		processExtraData();
	}

	private void processExtraData() {
		Intent intent = getIntent();
		new StringBuilder("processExtraData ").append(intent);
		Logger2.d();
		// A missing team id reads as 0 and is passed to TeamManager.getTeam as is.
		long teamID = intent.getLongExtra(TEAM_ID, 0);
		userPickerMode = intent.getBooleanExtra(USER_PICKER_MODE, false);
		atPickerMode = intent.getBooleanExtra(AT_PICKER_MODE, false);
        if(userPickerMode){
        // In user-picker mode the fragment reports taps to userSelectionListener, which records
        // them in UserPickerToolbar's static store.
        usersFragment.selectionListener = userSelectionListener;
			usersFragment.selectMode =true;
        	pickerToolbar.setVisibility(View.VISIBLE);
        	pickerToolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
				@Override
				public void onSelectionChanged() {
					usersFragment.refreshList();
					updateSelectAll();
				}

				@Override
				public void onSelectionCleared() {
					usersFragment.refreshList();
					updateSelectAll();
				}

				@Override
				public void onConfirm() {
					// Returns the launching intent unchanged; this method adds no selection data
					// to it.
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
        }
        
        // The select-all row only makes sense when several users can be picked, so it is hidden in
        // every other mode.
        topToolbar.setVisibility(userPickerMode? View.VISIBLE:View.GONE);
		if (atPickerMode) {
			// "At" mode uses the same listener, whose selectUser checks atPickerMode first and
			// ends the screen on the first tap.
			usersFragment.selectionListener = userSelectionListener;
			usersFragment.selectMode =true;
			usersFragment.showAtAll = true;
		}
		titleFragment.setSearchVisible(!userPickerMode);
		
		getApplication();
		IMClientApplication.getTeamManager();
		Team team = TeamManager.getTeam(teamID, true);
		IMClientApplication.getTeamManager();
		// A joined team hides the toggle and forces letter order for this visit only; the saved
		// preference is left as it was.
		if (TeamManager.isJoinedTeam(team)) {
			segmentedGroup.setVisibility(View.GONE);
			usersFragment.setGroupMode(false);
			this.showByGroup = false;
		}
		
		titleFragment.setTitle(team.getName());
		usersFragment.team = team;
		// Team, group mode and select mode are all set before this call, so the adapter is built
		// with the final settings.
		usersFragment.updateAdapter();
	}

	private UserPickerActivity.UserSelectionListener userSelectionListener = new UserPickerActivity.UserSelectionListener() {
		@Override
		public boolean selectUser(Long userId) {
			// In "at" mode the tapped id becomes the result at once; returning false leaves the
			// user out of the toolbar store.
			if (atPickerMode) {
				Intent intent = getIntent();
				intent.putExtra(USER_AT_ID, userId);
				setResult(RESULT_OK, intent);
				finishWithTransition();
				return false;
			}
			// A limit of 0 or less means no limit. With limit 1, picking a second user clears the
			// first, so the new pick replaces it; with limit 5 and 5 picked, a sixth gets a toast
			// and is refused.
			if (UserPickerToolbar.getObjects().size() >= pickerToolbar.getMaxLimit() && pickerToolbar.getMaxLimit() > 0) {
				if(pickerToolbar.getMaxLimit()==1){
					UserPickerToolbar.clearObjects();
				}else{
				Toast.makeText(TeamMemberActivity.this, String.format(getString(R.string.choose_user_limit), pickerToolbar.getMaxLimit()), Toast.LENGTH_SHORT).show();
				return false;
				}
			}
			if (!canSelectUser(userId)) {
				Toast.makeText(TeamMemberActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
				return false;
			}

			UserPickerToolbar.addObject(userId);
			// During select-all the toolbar is refreshed once at the end rather than for each
			// user.
			if(!selectingAll){
				pickerToolbar.refresh();
			}
			updateSelectAll();		    	
			return true;
		}

		@Override
		public boolean deselectUser(Long userId) {
			UserPickerToolbar.removeObject(userId);
			if(!selectingAll){
				pickerToolbar.refresh();
				}
			updateSelectAll();
			return true;
		}

		@Override
		public boolean isUserSelected(Long userId) {
			return UserPickerToolbar.containsObject(userId);
		}

		@Override
		public boolean canSelectUser(Long userId) {
		    // With no unselectable list set, every user can be selected.
		    return pickerToolbar.getUnSelectAbleUsers() == null ? true : !pickerToolbar.getUnSelectAbleUsers().contains(userId);
	    }
    };
	
    public final void updateSelectAll(){
    	// Skipped during select-all so the checkbox is not toggled partway through the loop. Its
    	// checked state follows usersFragment.isEnabled(), and it is shown only when the fragment
    	// has users.
    	if(usersFragment!=null && !selectingAll){
        selectAllBox.setChecked(usersFragment.isEnabled());
        selectAllBox.setVisibility(usersFragment.hasUsers()? View.VISIBLE:View.GONE);
    	}
    }

}
