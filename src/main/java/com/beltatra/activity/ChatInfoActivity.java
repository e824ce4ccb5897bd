/*
 * Shows and edits the settings of one chat session, either a team chat or a one-to-one user chat,
 * chosen by the chatCategory and categoryID intent extras. loadIntentArgs copies those extras into
 * chatCategory and categoryId and calls refreshView, which rebuilds labels, visibility, the member
 * strip and the two alert switches from the current team or user data. Team, member, friend and
 * company broadcasts trigger the same refresh after a delay. Rename, invite, quit and disband go
 * through the team manager or the HTTP API, each wrapped by showProgressDialog and a matching
 * hideProgressDialog in its callback; a successful quit or disband returns RESULT_CODE_QUIT and
 * opens MainActivity through leave(true).
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.db.MessageDatabase;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.WindowOptions;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.ContactManager;
import com.beltatra.net.DisbandTeamCallback;
import com.beltatra.net.QuitTeamCallback;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.net.TeamManager;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.InputDialog;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatInfoActivity extends BaseFragmentActivity {
	/**
	 * Request codes routed by onActivityResult: the invite code leads to invitePickedUsers, the
	 * rename code reads the "resultValue" extra.
	 */
	private static final int REQUEST_CODE_INVITE_USER = 2; // 邀请用户
	private static final int REQUEST_CODE_CHANGE_TEAM_NAME = 1; // 修改组织名称
	/**
	 * Set as the result code, with the current intent, after a successful quit or disband, just
	 * before leave(true).
	 */
	public static final int RESULT_CODE_QUIT = 100; // 用户退出了群组

	private ImageView nameForwardIcon;
	private ImageView memberForwardIcon;
	private TextView clearHistoryButton;
	private Button quitTeamButton;
	private Switch alwaysOnTopSwitch, doNotAlertSwitch;
	private IMClientApplication app;

	/**
	 * Session type read from the intent; TEAM_MESSAGE means categoryId is a team ID, any other
	 * value makes the user lookups treat categoryId as a user ID.
	 */
	Message2.SessionType chatCategory;

	long categoryId;
	private PublicTitleFragment titleFragment;
	private LinearLayout layoutTitle, layoutMember, layoutClear, layoutQuit;
	private RelativeLayout layoutTeamName;
	private RelativeLayout layoutMembersList;

	private ListTeamMemberView memberView;
	private TextView teamNameField, teamNameValue, teamMemberField, teamMemberValue;

	/**
	 * Handles taps on the member strip: the add button opens the user picker, the more button
	 * opens the member list, and a member tap opens that member's profile, or leaves the screen if
	 * the member is this device's own user.
	 */
	private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
		@Override
		public void onMemberSelected(boolean selectAdd, boolean selectMore, Contact member) {
			if (selectAdd) {
				// Caps the picker count: for a team with maxMembers above zero it is maxMembers
				// minus the manager list size (200 and 3 managers give 197), otherwise
				// Team.MAX_DISCUSSION_MEMBERS; the current member list, or null when there is no
				// team, is passed along.
				UserPickerActivity.start(ChatInfoActivity.this, REQUEST_CODE_INVITE_USER, "", false, false, false, false, 0,
						chatCategory == Message2.SessionType.TEAM_MESSAGE && getCurrentTeam() != null && getCurrentTeam().getMaxMembers() > 0 ?
								getCurrentTeam().getMaxMembers() - getCurrentTeam().getManagerList().size() : Team.MAX_DISCUSSION_MEMBERS, getCurrentTeam() != null ? getCurrentTeam().getMemberList() : null);
			} else if (selectMore) {
				openMemberList();
			} else if (member != null) {
				if (member.userId == ContactManager.MY_DEVICE_USER_ID)
					leave(false);
				else {
					ObjectInfoActivity.startByUser(ChatInfoActivity.this, member, false);
				}
			}
		}
	};

	/**
	 * Of all title bar actions only onBack does anything, routing through leave(false) so the
	 * slide animation is applied.
	 */
	private PublicTitleFragment.TitleActionListener titleListener = new PublicTitleFragment.TitleActionListener() {
		@Override
		public void onSlidingMenuClick() {

		}

		@Override
		public void onBack() {
			leave(false);
		}

		@Override
		public void onClose() {

		}

		@Override
		public void onActionClick() {

		}

		@Override
		public void onMoreClick() {

		}

		@Override
		public void onTitleClick() {

		}

		@Override
		public void onSearchClick() {

		}
	};

	private Dialog progressDialog;

	/**
	 * Number of requests still waiting behind the shared loading dialog.
	 */
	private int pendingRequestCount;

	// 显示loadingDialog
	void showProgressDialog() {
		// The dialog is created lazily on first use, so hideProgressDialog relies on an earlier
		// showProgressDialog call.
		if (progressDialog == null)
			progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));

		// If the dialog is no longer visible, any old count is stale and is reset so the dialog
		// gets shown again.
		if (!progressDialog.isShowing())
			pendingRequestCount = 0;

		// Only the first of several overlapping requests shows the dialog; for two requests the
		// count goes 1, 2, then back 1, 0, and the dialog closes only at 0.
		if (pendingRequestCount == 0) {
			progressDialog.show();
		}

		pendingRequestCount++;
	}

	// 关闭loadingDialog
	void hideProgressDialog() {
		// Each call must pair with one earlier showProgressDialog, normally from the request
		// callback.
		pendingRequestCount--;

		if (pendingRequestCount == 0) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void setupIntentFilter(IntentFilter filter) {
		// Refreshes when team members, teams, friends or company data become ready, since the
		// screen shows all of these.
		filter.addAction(BroadcastActions.teamMemberReady());
		filter.addAction(BroadcastActions.teamReady());
		filter.addAction(BroadcastActions.friendReady());
		filter.addAction(BroadcastActions.companyReady());
	}

	@Override
	protected void handleBroadcast(Intent intent) {
		// The refresh is not done here; it runs from onDelayExpired once the base class countdown
		// started with 500 expires.
		startCountdown(500);
	}

	@Override
	protected void onDelayExpired() {
		refreshView();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the loading dialog window from outliving the activity.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_info);
		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		// Views and listeners must all be bound before loadIntentArgs at the end, because it calls
		// refreshView, which touches every one of them.
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.setTitle(getString(R.string.title_activity_chat_info));
		titleFragment.listener = titleListener;
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutMember = (LinearLayout) findViewById(R.id.layoutMember);
		layoutClear = (LinearLayout) findViewById(R.id.layoutClear);
		layoutQuit = (LinearLayout) findViewById(R.id.layoutQuit);
		layoutTeamName = (RelativeLayout) findViewById(R.id.layout_team_name);
		layoutMembersList = (RelativeLayout) findViewById(R.id.layout_members_list);
		memberView = (ListTeamMemberView) findViewById(R.id.list_team_member_view);
		memberView.setOnMemberClickListener(memberClickListener);
		memberView.setMaxLines(8);
		nameForwardIcon = (ImageView) findViewById(R.id.image_name_forward);
		memberForwardIcon = (ImageView) findViewById(R.id.image_member_forward);
		teamNameField = (TextView) findViewById(R.id.text_team_name_field);
		teamNameValue = (TextView) findViewById(R.id.text_team_name_value);
		teamMemberField = (TextView) findViewById(R.id.text_team_member_field);
		teamMemberValue = (TextView) findViewById(R.id.text_team_member_value);
		clearHistoryButton = (TextView) findViewById(R.id.button_clear_history);
		quitTeamButton = (Button) findViewById(R.id.button_quit_team);
		alwaysOnTopSwitch = (Switch) findViewById(R.id.switch_alway_on_top);
		doNotAlertSwitch = (Switch) findViewById(R.id.switch_do_not_alert);
		// Clickability of this row is switched by refreshView; the edited name comes back through
		// onActivityResult under REQUEST_CODE_CHANGE_TEAM_NAME.
		layoutTeamName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeInformationActivity.launch(ChatInfoActivity.this, ChangeInformationActivity.InputType.TEXT_INPUT,
						teamNameField.getText().toString(), "", teamNameValue.getText().toString(), 12,
						REQUEST_CODE_CHANGE_TEAM_NAME);
			}
		});
		layoutMembersList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Member management exists only for team sessions; in a user chat this row does
				// nothing.
				if (chatCategory == Message2.SessionType.TEAM_MESSAGE)
					openMemberList();
			}
		});
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation dialog whose message is the button text followed by a question
				// mark.
				AlertDialog dialog = new AlertDialog.Builder(ChatInfoActivity.this).create();
				dialog.setTitle(getResources().getString(R.string.title_hint));
				dialog.setMessage(clearHistoryButton.getText() + "?");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MessageDao dao = MessageDao.getInstance();
								// Session type and ID are copied when the user confirms, and the
								// ClearCategoryTask runs on the DAO's executor instead of the UI
								// thread.
								Message2.SessionType category = chatCategory;
								long id = categoryId;
								MessageDatabase database = dao.getSession();
								dao.executor.execute(dao.new ClearCategoryTask(category, id, database));
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.show();
			}
		});
		quitTeamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the current team cannot be found, for example in a user
				// chat.
				final Team team = getCurrentTeam();
				if (team == null) {
					return;
				}
				// 需要输入密码的情况是：不在讨论组内，并且自己是群主
				final boolean shouldCheckPassword = !IMClientApplication.getFManager().getUngroupedTeams().getTeams().contains(team.getId()) &&
						team.getOwner() == IMClientApplication.getAppManager().userId;
				// An owner of a team outside the ungrouped list disbands it and must confirm with
				// a password; everyone else gets a plain quit confirmation.
				if (shouldCheckPassword) {
					showPasswordDialog(team);
				}
				else {
					showQuitDialog(team);
				}
			}
		});
		// Both switches save both values together; refreshView's setChecked calls also fire these
		// listeners when the state changes, writing the loaded values back.
		alwaysOnTopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveAlertSettings();
			}
		});
		doNotAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveAlertSettings();
			}
		});
		app = (IMClientApplication) getApplication();

		loadIntentArgs();
	}

	/**
	 * Writes the top and mute flags under the recent-message key of the team or of the peer user;
	 * for a team session with no cached team nothing is saved.
	 */
	private void saveAlertSettings() {
		if (chatCategory == Message2.SessionType.TEAM_MESSAGE) {
			Team team = IMClientApplication.getTeamManager().getTeam(categoryId, false);
			if (team != null) {
				IMClientApplication.getMManager().setAlert(
						RecentMessageManager.teamKey(team),
						alwaysOnTopSwitch.isChecked(),
						doNotAlertSwitch.isChecked() );
			}
		}
		else {
			IMClientApplication.getMManager().setAlert(
					RecentMessageManager.userKey(IMClientApplication.getUserManager().loadUser(categoryId, true, true)),
					alwaysOnTopSwitch.isChecked(),
					doNotAlertSwitch.isChecked() );
		}
	}

	private void showPasswordDialog(final Team team) {
		// The password prompt is built for disbanding only and sends a DisbandTeam request when
		// submitted.
		InputDialog dialog = new InputDialog(
				ChatInfoActivity.this,
				"要解散组织，请输入您的密码！",
				new InputDialog.InputListener() {
					@Override
					public void onSubmit(String passwordSource) {
						// 显示操作提示
						showProgressDialog();

						TeamManager teamManager = IMClientApplication.getTeamManager();
						// The password is hashed with HashUtils.md5String before being placed in
						// the request parameters.
						String password = HashUtils.md5String(passwordSource);
						ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
							@Override
							public boolean onResult(boolean success, int errorCode, JSONObject results) {
								hideProgressDialog();
								if (!success) {
									// One specific error code gets the wrong-password message;
									// every other failure shows the generic disband failure.
									if (errorCode == 407) {
										Toast.makeText(ChatInfoActivity.this, getString(R.string.disband_team_fail_with_wrong_password), Toast.LENGTH_SHORT).show();
									}
									else {
										Toast.makeText(ChatInfoActivity.this, getString(R.string.disband_team_fail), Toast.LENGTH_SHORT).show();
									}
								}
								else {
									// On success the caller receives RESULT_CODE_QUIT and the
									// screen goes to MainActivity through leave(true).
									setResult(RESULT_CODE_QUIT, getIntent());
									leave(true);
								}
								return true;
							}
						};
						HashMap<String, Object> params = new HashMap<>(2);
						params.put("TeamID", team.getId());
						params.put("Password", password);
						// DisbandTeamCallback receives the team manager, the team and the result
						// callback above, which handles the UI outcome.
						ApiHelper.getInstance().sendRequest("/api/Team/DisbandTeam", params, true, false,
								new DisbandTeamCallback(teamManager, callback, team));
					}
				});
		dialog.show();
	}

	/**
	 * Confirms quitting with a dialog titled from the quit button text, then sends a QuitTeam
	 * request for the team.
	 */
	private void showQuitDialog(final Team team) {
		AlertDialog dialog = new AlertDialog.Builder(ChatInfoActivity.this).create();
		dialog.setTitle(getResources().getString(R.string.title_hint));
		dialog.setMessage(quitTeamButton.getText() + "?");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 该操作需要显示操作提示
						showProgressDialog();
						TeamManager teamManager = IMClientApplication.getTeamManager();
						ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
							@Override
							public boolean onResult(boolean success, int message, JSONObject results) {
								hideProgressDialog();
								if (!success) {
									String tip;
									// The failure message names the kind of team: discussion when
									// it is in the ungrouped list, group otherwise.
									if (IMClientApplication.getFManager().getUngroupedTeams().getTeams().contains(team.getId())) {
										tip = getString(R.string.discussion);
									}
									else {
										tip = getString(R.string.group);
									}
									Toast.makeText(ChatInfoActivity.this, String.format(getString(R.string.quit_team_fail), tip), Toast.LENGTH_SHORT).show();
								}
								else {
									setResult(RESULT_CODE_QUIT, getIntent());
									leave(true);
								}
								return true;
							}
						};
						HashMap<String, Object> params = new HashMap<>(1);
						params.put("TeamID", team.getId());
						ApiHelper.getInstance().sendRequest("/api/Team/QuitTeam", params, true, false,
								new QuitTeamCallback(teamManager, team, callback));
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results from the picker or the rename screen are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_INVITE_USER) {
				invitePickedUsers();
			}
			if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME) {
				final String newName = data.getStringExtra("resultValue");
				// An empty or missing name leaves the team unchanged, and so does a team no longer
				// in the team manager.
				if (newName == null || newName.length() == 0)
					return;
				Team team = IMClientApplication.getTeamManager().getTeam(categoryId, false);
				if (team != null) {
					showProgressDialog();
					IMClientApplication.getTeamManager().updateTeamName(
							team,
							newName,
							new ApiHelper.ResultCallback() {
								@Override
								public boolean onResult(boolean success, int message, JSONObject results) {
									hideProgressDialog();
									if (!success) {
										Toast.makeText(ChatInfoActivity.this, getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
									} else {
										// Only the label is updated locally; a broadcast refresh
										// may later redraw it from the team data.
										teamNameValue.setText(newName);
									}
									return true;
								}
							}
					);
				}
			}
		}
	}

	/**
	 * Acts on the users picked in UserPickerToolbar: in a team session they are invited to the
	 * current team, in a user chat a new discussion is created with them.
	 */
	private void invitePickedUsers() {
		if (chatCategory == Message2.SessionType.TEAM_MESSAGE) {
			showProgressDialog();
			List<Contact> contacts = new ArrayList<>();
			// Each picked ID is turned into a contact through the user manager before the request.
			for (int k = 0; k < UserPickerToolbar.getObjects().size(); k++) {
				contacts.add(((IMClientApplication) getApplication()).getUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(k), true, true));
			}
			IMClientApplication.getTeamManager().inviteMembers(
					getCurrentTeam(),
					contacts,
					new ApiHelper.ResultCallback() {
						@Override
						public boolean onResult(boolean success, int message, JSONObject results) {
							hideProgressDialog();
							if (!success) {
								Toast.makeText(ChatInfoActivity.this, getString(R.string.invite_join_team_send_fail), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ChatInfoActivity.this, getString(R.string.invite_join_team_send_ok), Toast.LENGTH_LONG).show();
							}
							// The view is refreshed whether or not the invitation succeeded.
							refreshView();
							return true;
						}
					});
		} else {
			// Picks a discussion name not used by any ungrouped team, adding 1, 2, ... after
			// the base name. Example: teams named base1 and base give base2.
			String theme = getString(R.string.new_discussion);
			int i = 1;
			List<String> names = new ArrayList<>();
			// Collects the names of all cached ungrouped teams so the new discussion name can
			// avoid them.
			for (Long teamId : IMClientApplication.getFManager().getUngroupedTeams().getTeams()) {
				Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
				if (team != null) {
					names.add(team.getName());
				}
			}
			while (names.contains(theme)) {
				theme = getString(R.string.new_discussion) + i;
				i++;
			}

			showProgressDialog();
			List<Contact> contacts = new ArrayList<>();
			for (int k = 0; k < UserPickerToolbar.getObjects().size(); k++)
				contacts.add(((IMClientApplication) getApplication()).getUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(k), true, true));

			IMClientApplication.getTeamManager().createDiscussion(theme, contacts, new ApiHelper.ResultCallback() {
				@Override
				public boolean onResult(boolean success, int message, JSONObject results) {
					hideProgressDialog();
					if (!success) {
						// A server-supplied resultTag message is shown instead of the generic one
						// when present; if reading it throws, the generic failure message is used.
						if (results != null) {
							if (results.containsKey("resultTag")) {
								try {
									Toast.makeText(ChatInfoActivity.this, results.getString("resultTag"), Toast.LENGTH_SHORT).show();
									return true;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						Toast.makeText(ChatInfoActivity.this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
					}
					else {
						try {
							// On success this screen switches to the new discussion: the session
							// becomes TEAM_MESSAGE with the returned resultID, the intent extras
							// are updated, and RESULT_OK with that intent is handed to the caller.
							Intent i = getIntent();
							chatCategory = Message2.SessionType.TEAM_MESSAGE;
							categoryId = results.getLong("resultID");
							i.putExtra("chatCategory", chatCategory.value());
							i.putExtra("categoryID", categoryId);
							setResult(RESULT_OK, i);
							refreshView();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return true;
				}
			});
		}
	}

	// 跳转到组织群成员管理
	private void openMemberList() {
		// Needs a cached team with a member list; otherwise the tap is ignored.
		Team currentTeam = getCurrentTeam();
		if (currentTeam == null || currentTeam.getMemberList() == null) {
			return;
		}
		// Organisation teams open the address book at the team's user group; all other team types
		// open the member list screen.
		if (currentTeam.getType() == Team.TeamType.ORG) {
			AddressBookContainerActivity.startWithTeamAndGroup(this, currentTeam.getId(), currentTeam.getUserGroup().getId());
		}
		else {
			TeamMemberActivity.launch(this, currentTeam, false, false, 0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes loadIntentArgs and the later setResult calls use the
		// new extras.
		setIntent(intent);
		loadIntentArgs();
	}

	private void loadIntentArgs() {
		Intent i = getIntent();
		// Missing extras default to a user session and an ID of 0.
		Message2.SessionType category = Message2.SessionType.valueOf(i.getIntExtra("chatCategory", Message2.SessionType.USER_MESSAGE.value()));
		long argearnObjectId = i.getLongExtra("categoryID", 0);
		chatCategory = category;
		categoryId = argearnObjectId;
		refreshView();
	}

	/**
	 * Looked up again on each call, so it reflects the latest cached team and may return null.
	 */
	private Team getCurrentTeam() {
		return IMClientApplication.getTeamManager().getTeam(categoryId, false);
	}

	/**
	 * Rebuilds the whole screen for the current session; a team session needs a cached team,
	 * otherwise the user branch is taken.
	 */
	void refreshView() {
		WindowOptions setting;
		if (chatCategory == Message2.SessionType.TEAM_MESSAGE && getCurrentTeam() != null) {
			memberForwardIcon.setVisibility(View.VISIBLE);
			layoutTitle.setVisibility(View.VISIBLE);
			layoutQuit.setVisibility(View.VISIBLE);
			Team team = getCurrentTeam();
			if (team == null) {
				titleFragment.setTitle(getString(R.string.chat_not_exists));
				layoutTitle.setVisibility(View.GONE);
				layoutMember.setVisibility(View.GONE);
				layoutClear.setVisibility(View.GONE);
				layoutQuit.setVisibility(View.GONE);
				return;
			}
			// Alert settings come from the recent-message manager, keyed by team here and by user
			// in the other branch.
			setting = IMClientApplication.getMManager().getTeamSetting(team);

			// Teams in the ungrouped list are discussions: their name can be edited and the quit
			// button reads quit discussion.
			if (IMClientApplication.getFManager().getUngroupedTeams().getTeams().contains(team.getId())) {
				quitTeamButton.setText(getString(R.string.quit_discussions));
				teamNameField.setText(getString(R.string.discussions_name));
				teamMemberField.setText(getString(R.string.chat_join));
				nameForwardIcon.setVisibility(View.VISIBLE);
				layoutTeamName.setClickable(true);
			}
			else {
				layoutMember.setVisibility(View.VISIBLE);
				// Class, organisation and disabled teams cannot be left from here; owners of other
				// teams see disband, members see quit.
				if (team.getType() == Team.TeamType.CLASS) {
					layoutQuit.setVisibility(View.GONE);
					nameForwardIcon.setVisibility(View.GONE);
					layoutTeamName.setClickable(false);
				}
				else if (team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE) {
					layoutQuit.setVisibility(View.GONE);
					nameForwardIcon.setVisibility(View.GONE);
					layoutTeamName.setClickable(false);
				}
				else if (team.getOwner() == IMClientApplication.getAppManager().userId) {
					layoutQuit.setVisibility(View.VISIBLE);
					quitTeamButton.setText(getString(R.string.disband_team));
					nameForwardIcon.setVisibility(View.VISIBLE);
					layoutTeamName.setClickable(true);
				}
				else {
					layoutQuit.setVisibility(View.VISIBLE);
					quitTeamButton.setText(getString(R.string.quit_team));
					nameForwardIcon.setVisibility(View.GONE);
					layoutTeamName.setClickable(false);
				}
				nameForwardIcon.setVisibility(View.GONE);
				layoutTeamName.setClickable(false);
				teamNameField.setText(
						(team.getType() == Team.TeamType.CLASS ? getString(R.string.school_class) : getString(R.string.group))
								+ getString(R.string.name));
				teamMemberField.setText(getString(R.string.team_member));
			}
			teamNameValue.setText(team.getName());
			// A missing or empty member list shows a blank count instead of 0.
			if (team.getMemberList() != null && team.getMemberList().size() != 0) {
				teamMemberValue.setText(String.valueOf(team.getMemberList().size()));
			} else
				teamMemberValue.setText(" ");

			// Certified teams never offer quit or disband, whatever the branch above chose.
			if (team.isCertified()) {
				layoutQuit.setVisibility(View.GONE);
			}
			// Only plain TEAM type teams show the add button on the member strip.
			memberView.setShowAddButton(team.getType() == Team.TeamType.TEAM);
			memberView.setTeam(getCurrentTeam(), null);

		} else {
			setting = IMClientApplication.getMManager().getUserSetting(IMClientApplication.getUserManager().loadUser(categoryId, true, true));
			memberForwardIcon.setVisibility(View.GONE);
			layoutTitle.setVisibility(View.GONE);
			layoutQuit.setVisibility(View.GONE);
			// A one-to-one chat always counts two participants: the peer in categoryId and the
			// current user.
			teamMemberField.setText(getString(R.string.chat_join));
			teamMemberValue.setText("2");
			// No add button when the peer is this device's own user.
			memberView.setShowAddButton(categoryId != ContactManager.MY_DEVICE_USER_ID);
			List<Long> ids = new ArrayList<>(2);
			ids.add(categoryId);
			ids.add(IMClientApplication.getAppManager().userId);
			memberView.setTeam(null, ids);
		}
		// With no stored setting both switches show off.
		alwaysOnTopSwitch.setChecked(setting != null && setting.isAlwaysOnTop());
		doNotAlertSwitch.setChecked(setting != null && setting.isDoNotAlert());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through leave(false) so the same exit animation as the title
		// back button is used.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After a quit or disband, MainActivity is started with the old session's category and ID;
	 * otherwise this activity just finishes. Both paths use the slide-out transition.
	 */
	private void leave(boolean fromQuit) {
		if (fromQuit) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("chatCategory", chatCategory.value());
			bundle.putLong("categoryID", categoryId);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			finish();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
