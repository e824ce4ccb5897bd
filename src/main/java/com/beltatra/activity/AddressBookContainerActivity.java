/*
 * Hosts one of several address-book style screens, chosen by an integer "type" extra. The static
 * start helpers put a ContainerType value into the intent, plus a group, a team and a company flag
 * for PUSH_GROUP. showFragmentForType, called from onCreate and onNewIntent, maps that value to a
 * fragment with arguments, sets up the shared title fragment and swaps the fragment into the
 * container. Title-bar clicks can open popup menus that switch the team list mode or the structure
 * team, open search, or start a member picker. A RESULT_OK from that picker comes back in
 * onActivityResult, which creates a discussion under a free name while a reference-counted waiting
 * dialog stays shown. Core service bind and unbind events are forwarded to the current fragment.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.RecentFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.SubscriptionsFragment;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.MessageSoundPlayer;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.views.MenuPopupWindow;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseFragmentActivity, whose coreService field, service callbacks and
 * startDefaultCountdown are used below.
 */
public class AddressBookContainerActivity extends BaseFragmentActivity {
	/**
	 * Counts pending showings of waitingDialog: each show path adds one and each request callback
	 * subtracts one, and the dialog is dismissed only when the count returns to zero. It is reset
	 * to zero whenever the dialog is found not showing, so a dialog closed some other way does not
	 * leave a stale count.
	 */
	int dialogRefCount;
	/**
	 * Created lazily on first use and reused afterwards.
	 */
	Dialog waitingDialog;
	private PublicTitleFragment titleFragment;
	/**
	 * Holds at most one open popup: every opener dismisses the old one first, and each dismiss
	 * listener sets the field back to null.
	 */
	private MenuPopupWindow popupMenu;
	private ImageView menuImage;
	/**
	 * Request code passed to UserPickerActivity from the messages menu and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATE_DISCUSSION = 100;

	private ListSearchView searchView;
	/**
	 * Fragment now placed in R.id.container; showFragmentForType replaces it, and it stays null
	 * when STRUCTURE_USERS finds no usable team.
	 */
	private BaseFragment currentFragment;
	private BlankStatusActionView blankStatusView;

	/**
	 * Opens a PUSH_GROUP screen for a group inside a given team. No myCompany extra is put, so the
	 * PUSH_GROUP branch reads it as true. ctx is cast to Activity for the slide animation, so it
	 * must be an Activity.
	 */
	public static void startWithTeamAndGroup(Context ctx,
			long teamId, long groupId) {
		Intent intent = new Intent(ctx, AddressBookContainerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", ContainerType.PUSH_GROUP.value());
		bundle.putLong("teamId", teamId);
		bundle.putLong("groupId", groupId);
		intent.putExtras(bundle);
		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Opens a PUSH_GROUP screen without a teamId extra, so the team lookup and the group-name
	 * title in showFragmentForType are skipped and the title stays the generic structure string.
	 */
	public static void startWithGroup(Context ctx, boolean myCompany,
			long groupId) {
		Intent intent = new Intent(ctx, AddressBookContainerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", ContainerType.PUSH_GROUP.value());

		bundle.putLong("groupId", groupId);
		bundle.putBoolean("myCompany", myCompany);
		intent.putExtras(bundle);
		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Opens any screen type with no other extras; types that read groupId or teamId then see them
	 * as absent.
	 */
	public static void startWithType(Context ctx, ContainerType type) {
		Intent intent = new Intent(ctx, AddressBookContainerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type.value());
		intent.putExtras(bundle);

		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would still return the first intent, and showFragmentForType
		// reads all its extras from getIntent.
		setIntent(intent);

		// Rebuilds the screen for the new type; the replace transaction at the end swaps out the
		// old fragment.
		showFragmentForType();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the screen becomes visible, this routes the message sound player to the
		// notification stream and puts audio back into normal mode.
		MessageSoundPlayer.getInstance().setNotificationVolumeStream(this);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * These three hooks are left empty and final, so this screen adds no filter actions and does
	 * nothing on broadcasts or on the delay hook, and subclasses cannot change that.
	 */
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The search view, the blank view and the title fragment must be looked up before
		// showFragmentForType runs, because it uses all three.
		setContentView(R.layout.activity_address_book_container);

		searchView = (ListSearchView) findViewById(R.id.list_view_search);
		blankStatusView = (BlankStatusActionView) findViewById(R.id.view_blank);

		FragmentManager fm = getSupportFragmentManager();
		titleFragment = (PublicTitleFragment) fm
				.findFragmentById(R.id.title_fragment);

		showFragmentForType();
	}

	private void showFragmentForType() {
		getApplication();

		// A missing type extra reads as 0, and unknown values also fall to FRIENDS through
		// ContainerType.valueOf(int).
		final ContainerType type = ContainerType.valueOf(getIntent()
				.getIntExtra("type", 0));
		switch (type) {
		case MESSAGES: {
			// Only MESSAGES and SUBSCRIPTIONS turn the sliding-menu button on here, and
			// onSlidingMenuClick acts only for those two types.
			titleFragment.setSlidingMenuVisible(true);
			titleFragment.setTitle(getString(R.string.section_recent));
			currentFragment = new RecentFragment();
			Bundle args = new Bundle();
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		// FRIENDS and CONTACTS share the same title and fragment class and differ only in their
		// argument flags. CONTACTS also shows the search button that onSearchClick handles.
		case FRIENDS: {
			titleFragment
					.setTitle(getString(R.string.address_book_action_friends));
			currentFragment = new IndexesUsersFragment();
			Bundle args = new Bundle();
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_FRIENDS, true);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_CONTACTS, false);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_ACTIONS, false);
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		case CONTACTS: {
			titleFragment
					.setTitle(getString(R.string.address_book_action_friends));
			titleFragment.setSearchVisible(true);
			currentFragment = new IndexesUsersFragment();
			Bundle args = new Bundle();
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_FRIENDS, true);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_CONTACTS, true);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_ACTIONS, true);
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		case BLACKLIST: {
			titleFragment
					.setTitle(getString(R.string.address_book_action_blacklist));
			titleFragment.setSearchVisible(false);
			currentFragment = new IndexesUsersFragment();
			Bundle args = new Bundle();
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_BLACKLIST, true);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_FRIENDS, false);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_CONTACTS, false);
			args.putBoolean(IndexesUsersFragment.ARGUMENT_SHOW_ACTIONS, false);
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		// Unlike the other cases, TEAMS leaves the search view's visibility unchanged.
		case TEAMS: {
			titleFragment.setTitle(getString(R.string.address_book_action_teams));
			currentFragment = new GroupFragment();
			Bundle args = new Bundle();
			args.putBoolean(GroupFragment.ARGUMENT_SHOW_HEADER, true);
			args.putBoolean(GroupFragment.ARGUMENT_SHOW_ACTIONS, true);
			currentFragment.setArguments(args);
			break;
		}
		// The title arrow goes with onTitleClick, which opens the group-mode menu for this type.
		case ALL_TEAMS: {
			titleFragment.setTitle(getString(R.string.team_list_all));
			currentFragment = new GroupFragment();
			Bundle args = new Bundle();	
			args.putBoolean(GroupFragment.ARGUMENT_SHOW_HEADER, false);
			args.putBoolean(GroupFragment.ARGUMENT_SHOW_ACTIONS, false);
			// The fragment starts in ALL mode, which matches the title set just above.
			args.putInt(GroupFragment.ARGUMENT_MODE, GroupFragment.GroupMode.ALL.value());
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			
			titleFragment.showTitleImage();
			titleFragment.setTitleImageArrowDown();
			break;
		}
		case SUBSCRIPTIONS: {
			titleFragment.setSlidingMenuVisible(true);
			// The title comes from the app manager's subscriptionTitle field rather than from a
			// string resource.
			titleFragment.setTitle(IMClientApplication.getAppManager().subscriptionTitle);
			currentFragment = new SubscriptionsFragment();
			searchView.setVisibility(View.GONE);
			break;
		}
		case ALL_USERS: {
			titleFragment
					.setTitle(getString(R.string.address_book_action_all_structures));
			currentFragment = new StructureFragment();
			Bundle args = new Bundle();
			// ALL_USERS always passes false for the company-only flag; a groupId extra, if
			// present, sets the top group.
			args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY",
					false);
			if (getIntent().hasExtra("groupId")) {
				args.putLong("ARGUMENT_TOP_GROUP", getIntent()
						.getLongExtra("groupId", 0));
			}			
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		case PUSH_GROUP: {
			titleFragment.setTitle(getString(R.string.string_org_structure));
			currentFragment = new StructureFragment();
			Bundle args = new Bundle();
			// Defaults to true when the extra is absent, as it is for startWithTeamAndGroup.
			args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY",
					getIntent().getBooleanExtra("myCompany", true));
			if (getIntent().hasExtra("groupId")) {
				args.putLong("ARGUMENT_TOP_GROUP", getIntent()
						.getLongExtra("groupId", 0));
			}
			// With a team, the title is replaced by the group's name only when groupId is positive
			// and the team has that group; otherwise the generic title stays.
			if (getIntent().hasExtra("teamId")) {
				args.putLong("ARGUMENT_TEAM", getIntent().getLongExtra("teamId", 0));
				IMClientApplication.getTeamManager();
				TeamManager.getTeam(getIntent().getLongExtra("teamId", 0), true);
				if (getIntent().hasExtra("groupId")) {
					if (getIntent().getLongExtra("groupId", 0) > 0) {
						long groupId = getIntent().getLongExtra("groupId", 0);
						IMClientApplication.getTeamManager();
						UserGroup g = TeamManager.getTeam(getIntent().getLongExtra("teamId", 0), true).getGroup(groupId);
						if (g !=  null) {
							titleFragment.setTitle(g.getName());
						} 
					}
				}
				
			}
			currentFragment.setArguments(args);
			searchView.setVisibility(View.GONE);
			break;
		}
		case STRUCTURE_USERS: {
			titleFragment.setSlidingMenuVisible(false);
			// This case removes the old fragment itself because it may end with no fragment at
			// all, and then the replace step below never runs.
			if (currentFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(currentFragment).commitAllowingStateLoss();
			}
			currentFragment = null;
			
			searchView.setVisibility(View.GONE);
			// Uses the first default team. With no default teams, the blank view shows an
			// empty-state text and nothing is attached. A default team that TeamManager cannot
			// find also leaves currentFragment null.
			if (IMClientApplication.getFManager().defaultTeams.getTeams().size() > 0) {
				long teamId = IMClientApplication.getFManager().defaultTeams.getTeams().get(0);				
				IMClientApplication.getTeamManager();
				Team t = TeamManager.getTeam(teamId, false);
				if (t != null) {
					currentFragment = new StructureFragment();
					Bundle args = new Bundle();
					titleFragment.setTitle(t.getShortName());
					titleFragment.showTitleImage();
					titleFragment.setTitleImageArrowDown();
					args.putBoolean(
							"ARGUMENT_ONLY_SHOW_MY_COMPANY",
							true);
					// A teamId extra wins over the first default team, which serves only as the
					// fallback.
					args.putLong("ARGUMENT_TEAM",
							getIntent().getLongExtra("teamId", teamId));
					
					currentFragment.setArguments(args);
				}
			} else {
				blankStatusView.setActionButtonVisible(false);
				
				blankStatusView.setStatusText(getString(R.string.empty_informations));
				blankStatusView.setVisibility(View.VISIBLE);
			}
			break;
		}		
		}

		// Everything below runs only when some case produced a fragment.
		if (currentFragment != null) {
			// Lets the structure fragment set the text of the shared title bar.
			if (currentFragment instanceof StructureFragment) {
				((StructureFragment) currentFragment).titleListener = new StructureFragment.StructureTitleListener() {

					@Override
					public void onTitleChanged(String title) {
						titleFragment.setTitle(title);
					}
				};
			}

			// One listener serves all types; each callback checks the captured type, so clicks
			// that do not fit the screen do nothing.
			titleFragment.listener = new PublicTitleFragment.TitleActionListener() {

				@Override
				public void onTitleClick() {
					if (type == ContainerType.ALL_TEAMS) {
						// Each entry's position is passed straight to GroupMode.valueOf, so the
						// order of these entries decides which mode each one selects.
						final List<String> names = new ArrayList<String>();
						names.add(getString(R.string.team_list_all));
						names.add(getString(R.string.team_list_team));
						names.add(getString(R.string.team_list_discussion));
						if (popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}

						popupMenu = new MenuPopupWindow(
								AddressBookContainerActivity.this, names);
						popupMenu
								.setOnDismissListener(new PopupWindow.OnDismissListener() {

									@Override
									public void onDismiss() {
										popupMenu = null;
									}
								});
						popupMenu.listener = new MenuPopupWindow.OnItemSelectedListener() {

							@Override
							public void onItemSelected(int index) {
								popupMenu.dismiss();
								popupMenu = null;

								titleFragment.setTitle(names.get(index));

								// The cast holds because ALL_TEAMS always builds a GroupFragment.
								// The adapter is cleared before updateAdapter runs for the new
								// mode.
								GroupFragment fragment = (GroupFragment) currentFragment;
								fragment.mode = GroupFragment.GroupMode.valueOf(index);
								fragment.adapter = null;
								fragment.updateAdapter();
							}
						};
						popupMenu
								.setAnimationStyle(R.style.popupFromTopStyle);
						// The menu is 158 dp wide and is centred at the top of the window with a
						// 60 dp vertical offset.
						popupMenu
								.setWidth(DisplayUtils.dip2px(
										AddressBookContainerActivity.this, 158));
						popupMenu.setFocusable(true);
						popupMenu
								.showAtLocation(
										titleFragment.getView(),
										Gravity.TOP
												| Gravity.CENTER_HORIZONTAL,
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														0),
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														60));

					}
					if (type == ContainerType.STRUCTURE_USERS) {
						// names and ids are parallel lists filled only for teams found locally, so
						// a menu index always maps to the matching team id.
						final List<String> names = new ArrayList<String>();
						final List<Long> ids = new ArrayList<Long>();
						IMClientApplication app = (IMClientApplication) getApplication();
						for (long id : IMClientApplication.getFManager()
								.defaultTeams.getTeams()) {
							IMClientApplication.getTeamManager();
							Team t = TeamManager.getTeam(id,
									false);
							if (t != null) {
								names.add(t.getShortName());
								ids.add(id);
							}
						}
						if (popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}

						popupMenu = new MenuPopupWindow(
								AddressBookContainerActivity.this, names);
						popupMenu
								.setOnDismissListener(new PopupWindow.OnDismissListener() {

									@Override
									public void onDismiss() {
										popupMenu = null;
									}
								});
						popupMenu.listener = new MenuPopupWindow.OnItemSelectedListener() {

							@Override
							public void onItemSelected(int index) {
								popupMenu.dismiss();
								popupMenu = null;

								long teamId = ids.get(index);
								IMClientApplication.getTeamManager();
								Team t = TeamManager.getTeam(teamId,
										false);
								if (t != null) {
									titleFragment.setTitle(t.getShortName());
									StructureFragment fragment = (StructureFragment) currentFragment;
									// Choosing the team already shown does nothing. A different
									// team resets the group to 0 and drops the cached tree before
									// refreshing, so the old team's tree is not reused.
									if (fragment.teamId != teamId) {
										fragment.groupId = 0;
										fragment.teamId = teamId;
										fragment.cachedTree = null;
										fragment.refreshTree();
									}
								}
							}
						};
						popupMenu
								.setAnimationStyle(R.style.popupFromTopStyle);
						popupMenu
								.setWidth(DisplayUtils.dip2px(
										AddressBookContainerActivity.this, 188));
						popupMenu.setFocusable(true);
						popupMenu
								.showAtLocation(
										titleFragment.getView(),
										Gravity.TOP
												| Gravity.CENTER_HORIZONTAL,
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														0),
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														60));
					}
				}

				@Override
				public void onSearchClick() {
					// Opens the Weex search page in full screen with fixed JSON parameters; other
					// types ignore the search click.
					if (type == ContainerType.CONTACTS) {
						Intent intent = new Intent(
								AddressBookContainerActivity.this,
								WeexActivity.class);
						Bundle b = new Bundle();
						b.putString("bundleUrl",
								getString(R.string.search_url));
						b.putString("params", "{\"search_type\":2}");
						b.putBoolean("fullScreen", true);
						intent.putExtras(b);
						AddressBookContainerActivity.this.startActivity(intent);
					}
				}

				@Override
				public void onSlidingMenuClick() {
					if (type == ContainerType.MESSAGES) {
						// Looked up on each click; the popup is shown over this view's window with
						// top-right gravity and offsets of 1.5 dp and 60 dp.
						menuImage = (ImageView) findViewById(R.id.image_sliding_menu);
						final List<String> names = new ArrayList<String>();
						names.add(getString(R.string.create_discussion));
						if (popupMenu != null) {
							popupMenu.dismiss();
							popupMenu = null;
						}

						popupMenu = new MenuPopupWindow(
								AddressBookContainerActivity.this, true,
								false, names, -1, getResources().getColor(
										R.color.tin_color),
								0xff333333);
						popupMenu
								.setOnDismissListener(new PopupWindow.OnDismissListener() {

									@Override
									public void onDismiss() {
										popupMenu = null;
									}
								});
						popupMenu.listener = new MenuPopupWindow.OnItemSelectedListener() {

							@Override
							public void onItemSelected(int index) {
								popupMenu.dismiss();
								popupMenu = null;

								// The single entry starts the member picker, passing
								// Team.MAX_DISCUSSION_MEMBERS as the limit. The chosen users come
								// back through onActivityResult under
								// REQUEST_CODE_CREATE_DISCUSSION.
								if (index == 0) {
									UserPickerActivity.start(AddressBookContainerActivity.this, REQUEST_CODE_CREATE_DISCUSSION, "",
											false, false, false, false, 0,
											Team.MAX_DISCUSSION_MEMBERS, null);									
								}
							}
						};
						popupMenu
								.setAnimationStyle(R.style.popupMenuStyle);
						popupMenu
								.setWidth(DisplayUtils.dip2px(
										AddressBookContainerActivity.this, 158));
						popupMenu.setFocusable(true);
						popupMenu
								.showAtLocation(
										menuImage,
										Gravity.TOP
												| Gravity.RIGHT,
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														1.5f),
										DisplayUtils
												.dip2px(AddressBookContainerActivity.this,
														60));
					}
					if (type == ContainerType.SUBSCRIPTIONS) {
						// Opens the subscription search through AppLauncher with a fixed app
						// address.
						AppLauncher.openApp(AddressBookContainerActivity.this, null, 
								"app://197/searchsubscriptions.html", "", "", true);
					}
				}

				@Override
				public void onMoreClick() {
				}

				@Override
				public void onBack() {
					// Back from the title closes the screen with the reverse of the slide used by
					// the start helpers.
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}

				@Override
				public void onClose() {
				}

				@Override
				public void onActionClick() {
				}

			};

			// If the service bound before this fragment was made, it is handed over now; otherwise
			// onServiceConnected does it later.
			if (coreService != null) {
				currentFragment.onCoreServiceBound(coreService);
			}
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.container, currentFragment);
			// commitAllowingStateLoss lets the swap go through even after the state has been
			// saved, as can happen when onNewIntent arrives; such a commit is not part of the
			// saved state.
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the member picker starts a discussion; other results are
		// ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CREATE_DISCUSSION) {
				IMClientApplication app = (IMClientApplication) getApplication();
				String name = getString(R.string.new_discussion);
				// The name is bumped while any team has it. Example: if the teams are named N1 and
				// then N, the name ends as N2.
				int counter = 1;
				List<String> names = new ArrayList<String>();
				// Names come only from the ungrouped teams that TeamManager can resolve; ids it
				// cannot resolve are skipped.
				for (long teamId : IMClientApplication.getFManager()
						.getUngroupedTeams().getTeams()) {
					IMClientApplication.getTeamManager();
					Team t = TeamManager.getTeam(teamId, false);
					if (t == null)
						continue;
					names.add(t.getName());
				}
				// pick a name that no existing team uses yet
				while (names.contains(name)) {
					name = getString(R.string.new_discussion) + counter++;
				}
				if (waitingDialog == null) {
					waitingDialog = LoadingDialog.create(this,
							getString(R.string.please_waiting_process));
				}
				// This is the same reference-counted show that showWaitingDialog performs.
				if (!waitingDialog.isShowing()) {
					dialogRefCount = 0;
				}
				if (dialogRefCount == 0)
					waitingDialog.show();
				dialogRefCount++;
				List<Contact> l = new ArrayList<Contact>();
				// Each object picked in UserPickerToolbar is cast to Long and loaded as a Contact,
				// keeping the toolbar's order.
				for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
					getApplication();
					IMClientApplication.getOnlineUserCache();
					l.add(OnlineUserCache.loadUser((Long) UserPickerToolbar.getObjects()
							.get(i), true, true));
				}
				// The callback below undoes the dialog count, then either reports a failure or
				// opens the new discussion.
				IMClientApplication.getTeamManager().createDiscussion(name, l,
						new ApiHelper.ResultCallback() {
							
							@Override
							public boolean onResult(boolean ok, int errorCode,
									JSONObject result) {
								dialogRefCount--;
								if (dialogRefCount == 0)
									waitingDialog.dismiss();
								// On failure, a server resultTag text is shown if present. If
								// reading it throws, the generic failure toast follows instead.
								if (!ok) {
									if (result != null) {
										if (result.containsKey("resultTag")) {
											try {
												Toast.makeText(
														AddressBookContainerActivity.this,
														result.getString("resultTag"),
														Toast.LENGTH_SHORT)
														.show();
												return true;
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
									Toast.makeText(
											AddressBookContainerActivity.this,
											getString(R.string.create_discussion_fail),
											Toast.LENGTH_SHORT).show();
								} else {
									try {
										// The new team is opened only if TeamManager already knows
										// its id; otherwise nothing more happens.
										long id = result.getLong("resultID");
										IMClientApplication.getTeamManager();
										final Team t = TeamManager
												.getTeam(id,
														false);
										if (t != null) {
											ChatActivity.start(
													AddressBookContainerActivity.this,
													t);
											IMClientApplication.getMManager()
													.beginBatch();
											// The finally block makes sure endBatch runs even if
											// updateTeamMessage throws, so every beginBatch is paired
											// with an endBatch.
											try {
												IMClientApplication.getMManager()
														.updateTeamMessage(t);
											} finally {
												IMClientApplication.getMManager()
														.endBatch();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// The callback returns true on every path.
								return true;
							}
						});				
			}
		}
	}

	/**
	 * Follows the same flow as the RESULT_OK branch of onActivityResult, but the name check walks
	 * the team list once and compares the name against each team in turn. Example: with teams
	 * named N and then N1, the name becomes N1 at the first team and N2 at the second.
	 */
	private void createDiscussion() {
		IMClientApplication app = (IMClientApplication) getApplication();
		String name = getString(R.string.new_discussion);
		int counter = 1;
		for (long teamId : IMClientApplication.getFManager()
				.getUngroupedTeams().getTeams()) {
			IMClientApplication.getTeamManager();
			Team t = TeamManager.getTeam(teamId, false);
			if (t == null)
				continue;
			// pick a name that no existing team uses yet
			while (t.getName().equals(name)) {
				name = getString(R.string.new_discussion) + counter++;
			}
		}
		if (waitingDialog == null) {
			waitingDialog = LoadingDialog.create(this,
					getString(R.string.please_waiting_process));
		}
		if (!waitingDialog.isShowing()) {
			dialogRefCount = 0;
		}
		if (dialogRefCount == 0)
			waitingDialog.show();
		dialogRefCount++;
		List<Contact> l = new ArrayList<Contact>();
		for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
			getApplication();
			IMClientApplication.getOnlineUserCache();
			l.add(OnlineUserCache.loadUser((Long) UserPickerToolbar.getObjects()
					.get(i), true, true));
		}
		IMClientApplication.getTeamManager().createDiscussion(name, l,
				new ApiHelper.ResultCallback() {
					
					@Override
					public boolean onResult(boolean ok, int errorCode,
							JSONObject result) {
						// Balances the increment made before the request.
						dialogRefCount--;
						if (dialogRefCount == 0)
							waitingDialog.dismiss();
						if (!ok) {
							if (result != null) {
								if (result.containsKey("resultTag")) {
									try {
										Toast.makeText(
												AddressBookContainerActivity.this,
												result.getString("resultTag"),
												Toast.LENGTH_SHORT)
												.show();
										return true;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							Toast.makeText(
									AddressBookContainerActivity.this,
									getString(R.string.create_discussion_fail),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								long id = result.getLong("resultID");
								IMClientApplication.getTeamManager();
								final Team t = TeamManager
										.getTeam(id,
												false);
								if (t != null) {
									ChatActivity.start(
											AddressBookContainerActivity.this,
											t);
									IMClientApplication.getMManager()
											.beginBatch();
									try {
										IMClientApplication.getMManager()
												.updateTeamMessage(t);
									} finally {
										IMClientApplication.getMManager()
												.endBatch();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});
	}

	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();

		// Nothing is forwarded when the base class left coreService null.
		if (coreService == null) {
			return;
		}
		// Without a login this screen finishes and hands off to the service, as MainActivity
		// does.
		if (!coreService.isLoggedIn()) {
			finish();
			coreService.getService().handleNotLoggedIn();
			return;
		}
		// Handing the service over here covers fragments created before binding.
		// startDefaultCountdown runs only after a bind with a logged-in user.
		if (currentFragment != null) {
			currentFragment.onCoreServiceBound(coreService);
		}

		startDefaultCountdown();
	}

	@Override
	public final void onServiceDisconnected() {
		super.onServiceDisconnected();

		// Each unbind is passed on to the current fragment, if there is one.
		if (currentFragment != null) {
			currentFragment.onCoreServiceUnbound();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the reverse slide animation, and the event still goes on to
		// the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Shows the dialog on the first of several nested calls and counts every call;
	 * hideWaitingDialog is its counterpart.
	 */
	private void showWaitingDialog() {
		if (waitingDialog == null) {
			waitingDialog = LoadingDialog.create(this,
					getString(R.string.please_waiting_process));
		}
		if (!waitingDialog.isShowing()) {
			dialogRefCount = 0;
		}
		if (dialogRefCount == 0)
			waitingDialog.show();
		dialogRefCount++;
	}

	private void hideWaitingDialog() {
		// This must follow a matching showWaitingDialog call. An unmatched call pushes the count
		// below zero, and the dialog is then not dismissed at zero.
		dialogRefCount--;
		if (dialogRefCount == 0)
			waitingDialog.dismiss();
	}

	public enum ContainerType {
		/**
		 * These numbers are what travel in the type extra, and valueOf(int) below must stay in
		 * step with them when a type is added.
		 */
		FRIENDS(0), TEAMS(1), SUBSCRIPTIONS(2), ALL_USERS(3), PUSH_GROUP(4), MESSAGES(
				5), STRUCTURE_USERS(6), ALL_TEAMS(7), CONTACTS(8), BLACKLIST(9);

		private int value = 0;

		private ContainerType(int value) {
			this.value = value;
		}

		/**
		 * Overloads the built-in valueOf(String) by number, and any number outside 0 to 9 yields
		 * FRIENDS. Example: 7 gives ALL_TEAMS, 42 gives FRIENDS.
		 */
		public static ContainerType valueOf(int value) {
			switch (value) {
			case 2:
				return SUBSCRIPTIONS;
			case 3:
				return ALL_USERS;
			case 4:
				return PUSH_GROUP;
			case 5:
				return MESSAGES;
			case 1:
				return TEAMS;
			case 6:
				return STRUCTURE_USERS;
			case 7:
				return ALL_TEAMS;
			case 8:
				return CONTACTS;
			case 9:
				return BLACKLIST;
			case 0:
			default:
				return FRIENDS;
			}

		}

		/**
		 * Returns the number set in the constructor, which the start helpers store in the intent.
		 */
		public int value() {
			return this.value;
		}
	}
}
