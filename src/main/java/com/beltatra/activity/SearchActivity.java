/*
 * Runs a search screen that shows matches for a typed keyword in up to four sections: teams,
 * users, apps and search engines. Each edit, and the keyboard's search action, passes the text to
 * the inner adapter's updateKeyword. That method lowercases the text and, only when it has
 * changed, rebuilds the result lists from the contact, team, app and online-user stores. Launch
 * extras, read in onCreate and again in onNewIntent, set picker mode, a team restriction and
 * at-picker mode. A tap then either toggles a pick in the shared UserPickerToolbar selection,
 * returns a user id to the caller, or opens a chat, profile, app or link.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.LinkInfo;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchResultUserItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Search Activity.
 */
public class SearchActivity extends BaseFragmentActivity {

	/**
	 * Extra keys written by the start helpers and read back in applyIntentOptions; both sides must
	 * use the same key or the option silently falls back to its default.
	 */
	private static final String AT_PICKER_MODE = "atPickerMode";
	private static final String USER_PICKER_MODE = "userPickerMode";
	private static final String ALLOW_PICK_TEAM = "allowPickTeam";
	private static final String TEAM_ID = "teamId";

	/**
	 * Start it for pick.
	 */
	public static void startForAtPicker(Context context, long teamId) {
		// The context is cast to Activity, so the caller must be one. It receives request code 999
		// and, on a user tap, an intent holding the "userAtId" extra.
		Intent intent = new Intent(context, SearchActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean(AT_PICKER_MODE, true);
		extras.putLong(TEAM_ID, teamId);
		intent.putExtras(extras);
		((Activity) context).startActivityForResult(intent, 999);
	}

	/**
	 * Start the search activity, with some extra features.
	 */
	public static void startWithOptions(Context context, boolean userPickerMode, boolean allowPickTeam, long teamId) {
		// Started without a request for a result; in picker mode the picks are handed back through
		// UserPickerToolbar's static selection, not through an activity result.
		Intent intent = new Intent(context, SearchActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean(USER_PICKER_MODE, userPickerMode);
		extras.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
		extras.putLong(TEAM_ID, teamId);
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	/**
	 * A teamId of -1 means no team restriction, which also lets rebuildResults search apps and
	 * subscriptions when not in picker mode.
	 */
	public static void startUserPicker(Context context, boolean userPickerMode, boolean allowPickTeam) {
		startWithOptions(context, userPickerMode, allowPickTeam, -1);
	}

	/**
	 * The activity listens for no broadcasts, so the filter is left empty.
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

	/**
	 * Sections are laid out in a fixed order, teams, users, apps, then search engines, skipping
	 * any empty list, and every position method walks that order again. For example, with no
	 * teams, 3 users, no apps and keyword "ab" outside picker mode, group 0 is users and group 1
	 * is search engines.
	 */
	final class SearchResultAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter {

		/**
		 * These id maps only serve duplicate checks; the display order comes from the result lists
		 * below.
		 */
		private LongSparseArray<Contact> usersById = new LongSparseArray<Contact>();
		private LongSparseArray<Team> teamsById = new LongSparseArray<Team>();
		private LongSparseArray<AppInfo> appsById = new LongSparseArray<AppInfo>();
		private List<Contact> userResults = new ArrayList<Contact>();
		/**
		 * Kept parallel to userResults: entry i is the second line shown for user i, and both are
		 * appended together in addUserResult.
		 */
		private List<String> userSecondLines = new ArrayList<String>();
		private List<Team> teamResults = new ArrayList<Team>();
		private List<AppInfo> appResults = new ArrayList<AppInfo>();
		/**
		 * Stored lowercase and null until the first updateKeyword; the activity's click handler
		 * also reads it to fill search-engine links.
		 */
		String keyword;
		/**
		 * When this delay expires, the lists are rebuilt for the current keyword.
		 */
		private DelayedTask refreshCallback = new DelayedTask() {

			@Override
			protected void onDelayExpired() {
				rebuildResults();
			}
		};

		/**
		 * Created as a field initializer, which works because the adapter is built in onCreate
		 * after super.onCreate.
		 */
		private IMClientApplication appInstance = (IMClientApplication) getApplication();

		/**
		 * The argument must be non-null. Input is compared after lowercasing, so "Ab" followed by
		 * "AB" rebuilds once; the first call always rebuilds because the stored keyword is still
		 * null.
		 */
		public void updateKeyword(String keyword) {
			if (this.keyword == null || !this.keyword.equals(keyword.toLowerCase())) {
				this.keyword = keyword.toLowerCase();
				rebuildResults();
			}
		}

		/**
		 * All seven collections are cleared first, so nothing from an earlier keyword survives.
		 * With an empty keyword they stay empty, and getGroupCount then returns zero because even
		 * the search-engine section needs a non-empty keyword.
		 */
		private void rebuildResults() {
			usersById.clear();
			teamsById.clear();
			appsById.clear();
			userResults.clear();
			userSecondLines.clear();
			teamResults.clear();
			appResults.clear();
			if (keyword.length() > 0) {
				// Search users
				if (teamId <= 0) {
					// Enterprise mode first searches the user's own organization structure, then
					// the whole structure. Users the cache cannot load are skipped. The second
					// line is the name plus the description in parentheses on a new line, so a
					// name "Ann" with description "Sales" gives "Ann\n(Sales)".
					if (AppConfig.isEnterpriseMode(getApplication())) {
						for (UserGroup.SearchItem admin : IMClientApplication.getContactManager().myStructure.search(getApplication(), keyword)) {
							Contact user = IMClientApplication.getOnlineUserCache().loadUser(admin.userId, false, true);
							if (user != null) {
								String name = admin.name + (admin.getDescription().length() > 0 ? "\n(" + admin.getDescription() + ")" : "");
								addUserResult(user, name);
							}
						}
						// addUserResult ignores ids already present, so a hit from the user's own
						// structure keeps its subtitle over later hits for the same user.
						for (UserGroup.SearchItem admin : IMClientApplication.getContactManager().allStructure.search(getApplication(), keyword)) {
							Contact user = IMClientApplication.getOnlineUserCache().loadUser(admin.userId, false, true);
							if (user != null) {
								String name = admin.name + (admin.getDescription().length() > 0 ? "\n(" + admin.getDescription() + ")" : "");
								addUserResult(user, name);
							}
						}
					}
					// Name hits from the online cache get a phone-number subtitle; ids already
					// listed from the structure searches are skipped.
					for (Contact guy : IMClientApplication.getOnlineUserCache().findUsersByName(keyword)) {
						addUserResult(guy, buildUserSubtitle(guy));
					}

					// Search teams
					List<Long> teamIds = IMClientApplication.getContactManager().getDefaultTeams().getTeams();
					// Within this branch teamId is at most zero, so with -1 every team passes and
					// with 0 only a team whose id is 0 passes. addTeamIfMatch also lists matching
					// members.
					for (int i = 0; i < teamIds.size(); ++i) {
						Team team = IMClientApplication.getTeamManager().getTeam(teamIds.get(i), false);
						if (team != null && (teamId < 0 || teamId == team.getId())) {
							addTeamIfMatch(team, false);
						}
					}

					teamIds = IMClientApplication.getContactManager().getUngroupedTeams().getTeams();
					for (int i = 0; i < teamIds.size(); ++i) {
						Team team = IMClientApplication.getTeamManager().getTeam(teamIds.get(i), false);
						if (team != null && (teamId < 0 || teamId == team.getId())) {
							addTeamIfMatch(team, false);
						}
					}

					// Apps and subscriptions are searched only with no team restriction and
					// outside picker mode; addAppIfMatch skips an app found in both lists the
					// second time.
					if (teamId < 0 && !userPickerMode) {
						ArrayList<AppInfo> list = IMClientApplication.getAppsManager().apps;
						for (int i = 0; i < list.size(); ++i) {
							addAppIfMatch(list.get(i));
						}
						list = IMClientApplication.getAppsManager().subscriptions;
						for (int i = 0; i < list.size(); ++i) {
							addAppIfMatch(list.get(i));
						}
					}
				} else {
					// Search team users
					Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
					// With a positive teamId only that team's members are searched; passing true
					// keeps the team itself out of the results.
					if (team != null) {
						addTeamIfMatch(team, true);
					}
				}
			}
			// The group count is read after the notify, and each group is expanded so results
			// appear without tapping section headers.
			notifyDataSetChanged();
			int group = getGroupCount();
			for (int i = 0; i < group; i++) {
				resultListView.expandGroup(i);
			}
		}

		private void addAppIfMatch(AppInfo app) {
			// Apps whose config is not searchable, or that are already listed, are rejected before
			// any text match.
			if (!app.getAppConfig().searchable || appsById.indexOfKey(app.getId()) >= 0) {
				return;
			}
			// See if app matches
			if (app.getName() != null && app.getName().toLowerCase().contains(keyword)) {
				addAppResult(app);
			} else if (app.getNamePinYin() != null && app.getNamePinYin().toLowerCase().contains(keyword)) {
				addAppResult(app);
			} else if (app.getNamePY() != null && app.getNamePY().toLowerCase().contains(keyword)) {
				addAppResult(app);
			}
		}

		private void addTeamIfMatch(Team team, boolean invite) {
			// Matching members are added even when the team name itself does not match.
			Iterator<Long> users = team.getMemberList().iterator();
			team.getName();
			addMatchingUsers(users);
			// The team row itself is only offered outside the invite case, and in picker mode only
			// when teams may be picked; the id check avoids listing a team twice.
			if (!invite
					&& (!userPickerMode || (userPickerMode && allowPickTeam))
					&& teamsById.indexOfKey(team.getId()) < 0) {
				// See if team name matches
				if (team.getName() != null && team.getName().toLowerCase().contains(keyword)) {
					addTeamResult(team);
				} else if (team.getNamePinYin() != null && team.getNamePinYin().toLowerCase().contains(keyword)) {
					addTeamResult(team);
				} else if (team.getNamePinYin() != null && team.getNamePinYin().toLowerCase().contains(keyword)) {
					addTeamResult(team);
				}
			}
		}

		/**
		 * Walks the group tree depth first, collecting matching users at every level; groupName is
		 * passed down unchanged.
		 */
		private void addGroupUsers(UserGroup group, String groupName) {
			addMatchingUsers(group.getUsers().iterator());
			for (int i = 0; i < group.getGroups().size(); i++) {
				addGroupUsers(group.getGroups().get(i), groupName);
			}
		}

		private void addMatchingUsers(Iterator<Long> itr) {
			while (itr.hasNext()) {
				// Each member id is loaded through the singleton cache, and ids already listed are
				// skipped before any text is compared.
				Contact user = OnlineUserCache.getInstance().loadUser(itr.next(), true, true);
				if (usersById.indexOfKey(user.userId) < 0) {
					boolean add = false;
					// A user matches when the keyword is a lowercase substring of the real name,
					// the remark, or their initials.
					if (user.getRealName() != null && user.getRealName().toLowerCase().contains(keyword))
						add = true;
					else if (user.remark != null && user.remark.toLowerCase().contains(keyword))
						add = true;
					else if (user.getRealName() != null && user.getNameInitials().toLowerCase().contains(keyword))
						add = true;
					else if (user.remark != null && user.getRemarkInitials().toLowerCase().contains(keyword))
						add = true;
					else if (user.getRealName() != null && user.getNameInitials().toLowerCase().contains(keyword))
						add = true;
					else if (user.remark != null && user.getRemarkInitials().toLowerCase().contains(keyword))
						add = true;
					if (add) {
						addUserResult(user, buildUserSubtitle(user));
					}
				}
			}
		}

		/**
		 * The only place users enter the results. The first call for an id wins, and the two
		 * parallel lists grow together so their indices stay aligned.
		 */
		private void addUserResult(Contact user, String title) {
			if (usersById.indexOfKey(user.userId) < 0) {
				usersById.put(user.userId, user);
				userResults.add(user);
				userSecondLines.add(title);
			}
		}

		/**
		 * No duplicate check here; callers check teamsById or appsById before calling.
		 */
		private void addTeamResult(Team team) {
			teamsById.put(team.getId(), team);
			teamResults.add(team);
		}

		private void addAppResult(AppInfo appInfo) {
			appsById.put(appInfo.getId(), appInfo);
			appResults.add(appInfo);
		}

		@Override
		public int getGroupCount() {
			// One group for each non-empty result list, plus the search-engine group when engines
			// exist, picker mode is off and the keyword is non-empty. For example, 2 teams, no
			// users, 1 app, 3 engines and keyword "x" give 3.
			int result = 0;
			if (teamResults.size() > 0)
				result++;
			if (userResults.size() > 0)
				result++;
			if (appResults.size() > 0)
				result++;
			return result + (IMClientApplication.getAppManager().searchEngines.size() > 0 && !userPickerMode && keyword != null && keyword.length() > 0 ? 1 : 0);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// pos counts only the sections that are present, matching the order used by getGroup;
			// a position past them all yields 0 children.
			int pos = 0;
			if (teamResults.size() > 0) {
				if (groupPosition == pos)
					return teamResults.size();
				else
					pos++;
			}
			if (userResults.size() > 0) {
				if (groupPosition == pos)
					return userResults.size();
				else
					pos++;
			}
			if (appResults.size() > 0) {
				if (groupPosition == pos)
					return appResults.size();
				else
					pos++;
			}
			if (!userPickerMode && keyword != null && keyword.length() > 0)
				if (groupPosition == pos) {
					return IMClientApplication.getAppManager().searchEngines.size();
				}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns the result list object itself, so setSectionTitle can tell sections apart by
			// identity.
			int pos = 0;
			if (teamResults.size() > 0) {
				if (groupPosition == pos)
					return teamResults;
				else
					pos++;
			}
			if (userResults.size() > 0) {
				if (groupPosition == pos)
					return userResults;
				else
					pos++;
			}
			if (appResults.size() > 0) {
				if (groupPosition == pos)
					return appResults;
				else
					pos++;
			}
			if (!userPickerMode && keyword != null && keyword.length() > 0)
				if (groupPosition == pos) {
					return IMClientApplication.getAppManager().searchEngines;
				}
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A negative group position, which the pinned header can pass, returns null instead of
			// indexing.
			if (groupPosition < 0)
				return null;
			new StringBuilder("getChild groupPosition: ").append(groupPosition).append("  childPosition:").append(childPosition);
			Logger2.d();
			// Every group object is a List, so the cast holds for any position that getGroup
			// resolves.
			return ((List<?>) getGroup(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids come straight from positions. For example, group 1, child 2 gives child id
			// 1*31+2 = 33.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition * 31 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Recycled views are cast to ListSectionView because every group row is created as
			// one.
			ListSectionView sectionView = (ListSectionView) ((convertView == null) ? new ListSectionView(
					SearchActivity.this) : convertView);
			setSectionTitle(sectionView, getGroup(groupPosition));
			return sectionView;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Contact rows report type 1 and all others type 0, within the two types declared
			// below. The list therefore only hands back a convertView of the matching class, which
			// the casts in getChildView rely on.
			Object item = this.getChild(groupPosition, childPosition);
			if (item instanceof Contact) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getChildTypeCount() {
			return 2;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			Object item = this.getChild(groupPosition, childPosition);
			View result;
			// User rows take their second line from userSecondLines at the child position, the
			// list kept parallel to userResults.
			if (item instanceof Contact) {
				result = convertView == null ? new ListSearchResultUserItemView(SearchActivity.this) : convertView;
				((ListSearchResultUserItemView) result).setCustomSecondLineText(userSecondLines.get(childPosition));
				((ListSearchResultUserItemView) result).setUser((Contact) item);
				((ListSearchResultUserItemView) result).setKeyword(keyword);
				// In picker mode the check mark reflects the static toolbar selection, so it
				// survives view recycling.
				if (userPickerMode) {
					((ListSearchResultUserItemView) result).setChoose(UserPickerToolbar.containsObject(item));
				}
			} else {
				// Non-user rows are built as ListItemView with right spacing only when first
				// created; recycled views keep that setting.
				if (convertView == null) {
					result = new ListItemView(SearchActivity.this);
					((ListItemView) result).setShowRightSpace(true);
				} else {
					result = convertView;
				}
				if (item instanceof Contact) {
					((ListItemView) result).setCustomSecondLineText(userSecondLines.get(childPosition));
					((ListItemView) result).setUser((Contact) item);
					((ListItemView) result).setKeyword(keyword);
				} else if (item instanceof Team) {
					((ListItemView) result).setCustomSecondLineText("");
					((ListItemView) result).setTeam((Team) item);
					((ListItemView) result).setKeyword(keyword);
				} else if (item instanceof AppInfo) {
					((ListItemView) result).setCustomSecondLineText("");
					((ListItemView) result).setApp((AppInfo) item);
					((ListItemView) result).setKeyword(keyword);
				} else if (item instanceof LinkInfo) {
					((ListItemView) result).setCustomSecondLineText("");
					((ListItemView) result).setSearchEngine((LinkInfo) item, keyword);
				}
				if (userPickerMode) {
					((ListItemView) result).setChoose(UserPickerToolbar.containsObject(item));
				}
			}
			return result;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {
			// Traced for a group of 3 children: childPosition 2 returns 2, childPosition 0 returns
			// 1, and the group row itself (childPosition -1) returns 1 only when expanded,
			// otherwise 0.
			final int childCount = getChildrenCount(groupPosition);
			if (groupPosition < 0) {
				return 0;
			} else if (childPosition == childCount - 1) {
				return 2;
			} else if (childPosition != -1 || resultListView.isGroupExpanded(groupPosition)) {
				return 1;
			}
			return 0;
		}

		@Override
		public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
			if (groupPosition >= 0) {
				// The pinned header uses the same titles as the group rows.
				setSectionTitle(((ListSectionView) header), getGroup(groupPosition));
			}
		}

		private void setSectionTitle(ListSectionView headerView, Object group) {
			// Compared by reference against the adapter's own lists; the search-engine section
			// falls through to an empty title.
			if (group == userResults)
				headerView.setTitle(getString(R.string.search_result_user));
			else if (group == teamResults)
				headerView.setTitle(getString(R.string.search_result_team));
			else if (group == this.appResults)
				headerView.setTitle(getString(R.string.search_result_app));
			else
				headerView.setTitle("");
		}

		/**
		 * Header taps do nothing, and the click status is always 0.
		 */
		@Override
		public void onHeadViewClick(int groupPosition, int status) {
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			return 0;
		}

		@Override
		public void onNeedRefreshData() {
			// A refresh request from the list view starts the default countdown.
			startDefaultCountdown();
		}
	}

	@NonNull
	private static String buildUserSubtitle(Contact user) {
		String result = "";
		if (user.getPhone().length() > 0) {
			result += user.getPhone();
		}
		if (user.getWorkPhone().length() > 0) {
			result += (result.length() > 0 ? ", " : "") + user.getWorkPhone();
		}
		if (user.getMobile().length() > 0) {
			result += (result.length() > 0 ? ", " : "") + user.getMobile();
		}
		return result;
	}

	/**
	 * View fields are bound in onCreate; the mode and team fields are set by applyIntentOptions
	 * and read by the adapter during rebuilds.
	 */
	UserPickerToolbar userPickerToolbar;
	ImageView clearTextButton;
	EditText searchEditText;
	private Button cancelButton;
	private IOSTreeView resultListView;
	SearchResultAdapter resultAdapter;
	boolean userPickerMode;
	private boolean allowPickTeam;
	private long teamId;
	boolean atPickerMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter is created before the listeners and before applyIntentOptions, because the
		// text watcher and the option reset both call into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		searchEditText = (EditText) findViewById(R.id.edit_text_search);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		resultListView = (IOSTreeView) findViewById(R.id.list_view_search);
		userPickerToolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
		clearTextButton = (ImageView) findViewById(R.id.image_clear_text);
		// Supplies the view that IOSTreeView pins at the top while scrolling.
		resultListView.setHeaderView(new ListSectionView(getBaseContext()));
		// Removes the default expand arrow, since groups are expanded after every rebuild.
		resultListView.setGroupIndicator(null);
		resultAdapter = new SearchResultAdapter();
		resultListView.setAdapter(resultAdapter);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// After the text watcher has already run, this call usually finds the same keyword
				// and skips the rebuild. Returning false leaves default action handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					resultAdapter.updateKeyword(searchEditText.getText().toString());
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit searches immediately. INVISIBLE, rather than GONE, keeps the clear
				// button's space in the layout.
				resultAdapter.updateKeyword(searchEditText.getText().toString());
				clearTextButton.setVisibility(searchEditText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		clearTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through the text watcher, which empties the results.
				searchEditText.setText("");
			}
		});
		resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Object object = resultAdapter.getChild(groupPosition, childPosition);
				// In picker mode a tap toggles: a row already shown as chosen is removed from the
				// shared selection, and the toolbar is refreshed.
				if (userPickerMode) {
					ListItemView itemViewpicker = v instanceof ListItemView ? (ListItemView) v : null;
					ListSearchResultUserItemView itemViewpicker2 = v instanceof ListSearchResultUserItemView ? (ListSearchResultUserItemView) v : null;
					if (itemViewpicker != null && itemViewpicker.chosen) {
						UserPickerToolbar.removeObject(object);
						userPickerToolbar.refresh();
						itemViewpicker.setChoose(false);
					} else if (itemViewpicker2 != null && itemViewpicker2.chosen) {
						UserPickerToolbar.removeObject(object);
						userPickerToolbar.refresh();
						itemViewpicker2.setChoose(false);
					} else {
						// A limit of zero or less means no limit. When full with a limit above 1,
						// a toast is shown and the tap is consumed. With a limit of 1, the old
						// pick is cleared so the new one replaces it; for example, with one user
						// picked, tapping another swaps them.
						if (UserPickerToolbar.getObjects().size() >= userPickerToolbar.getMaxLimit() && userPickerToolbar.getMaxLimit() > 0) {
							if (userPickerToolbar.getMaxLimit() != 1) {
								Toast.makeText(SearchActivity.this,
										String.format(getString(R.string.choose_user_limit), userPickerToolbar.getMaxLimit()), Toast.LENGTH_SHORT).show();
								return true;
							} else {
								UserPickerToolbar.clearObjects();
							}
						}
						// Users the toolbar marks as unselectable only produce a toast and are not
						// added.
						if (object instanceof Contact
								&& userPickerToolbar.getUnSelectAbleUsers() != null
								&& userPickerToolbar.getUnSelectAbleUsers().contains(((Contact) object).userId)) {
							Toast.makeText(SearchActivity.this, getString(R.string.unable_choose_this_user),
									Toast.LENGTH_SHORT).show();
						} else {
							// Contacts are stored as Long ids and teams as Team objects; apps and
							// search engines never appear in picker mode, since both are skipped
							// when userPickerMode is set.
							if (object instanceof Contact)
								UserPickerToolbar.addObject(Long.valueOf(((Contact) object).userId));
							if (object instanceof Team)
								UserPickerToolbar.addObject(object);
							userPickerToolbar.refresh();
							if (itemViewpicker != null)
								itemViewpicker.setChoose(true);
							if (itemViewpicker2 != null)
								itemViewpicker2.setChoose(true);
						}
					}
				} else {
					if (object instanceof Contact) {
						// At-picker mode reuses the launching intent to return the tapped user's
						// id as "userAtId" with RESULT_OK.
						if (atPickerMode) {
							Intent intent = getIntent();
							intent.putExtra("userAtId", ((Contact) object).userId);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							finish();
							ObjectInfoActivity.startByUser(SearchActivity.this, (Contact) object, false);
						}
					} else if (object instanceof Team) {
						// A team in the ungrouped list opens its chat; any other team opens its
						// info screen.
						finish();
						if (IMClientApplication.getContactManager().getUngroupedTeams()
								.getTeams()
								.contains(((Team) object).getId())) {
							ChatActivity.start(SearchActivity.this, (Team) object);
						} else {
							ObjectInfoActivity.startByTeam(SearchActivity.this, (Team) object);
						}
					} else if (object instanceof AppInfo) {
						AppInfo app = (AppInfo) object;
						IMClientApplication application = ((IMClientApplication) getApplication());
						// An app not in the installed apps list whose URL type is not NONE is
						// opened through the launcher; everything else opens a chat with the app.
						if (!application.getAppsManager().apps.contains(app)
								&& app.getAppConfig().urlType != AppInfo.UrlType.NONE) {
							AppLauncher.openApp(SearchActivity.this, app, null, null, null, false);
						} else {
							ChatActivity.start(SearchActivity.this, app);
						}
                    } else if (object instanceof LinkInfo) {
                        LinkInfo linkInfo = (LinkInfo)object;
                        // The engine's desc is a URL template. Its "[%keyword%]" marker is
                        // replaced by the URI-encoded keyword, so "a b" becomes "a%20b".
                        AppLauncher.openApp(SearchActivity.this, null, linkInfo.desc.replace("[%keyword%]", Uri.encode(resultAdapter.keyword)), null, null, false);
                    }
				}
				// Always consumes the click, including when a toast refused the pick.
				return true;
			}
		});
		resultListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any drag over the results hides the keyboard; returning false lets the list
				// still scroll.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					hideKeyboard();
				return false;
			}
		});
		applyIntentOptions();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the first intent and
		// applyIntentOptions would reread old extras.
		setIntent(intent);
		applyIntentOptions();
	}

	@Override
	protected void onDestroy() {
		// The keyboard is hidden before the base teardown runs.
		hideKeyboard();
		super.onDestroy();
	}

	// Hides the soft keyboard.
	final void hideKeyboard() {
		// The decor view's window token is used, and nothing is done if the decor has not been
		// created yet.
		final View currentFocus = getWindow().peekDecorView();
		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) searchEditText.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	// Reads the launch options from the intent and resets the picker toolbar.
	private void applyIntentOptions() {
		Intent intent = getIntent();
		// Missing extras default to false, and to -1 for the team id, which means no team
		// restriction.
		atPickerMode = intent.getBooleanExtra(AT_PICKER_MODE, false);
		allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
		userPickerMode = intent.getBooleanExtra(USER_PICKER_MODE, false);
		teamId = intent.getLongExtra(TEAM_ID, -1);
		if (userPickerToolbar != null) {
			userPickerToolbar.setVisibility(userPickerMode
					? View.VISIBLE
					: View.GONE);
			// The mode fields are assigned before this reset, so the rebuild triggered through the
			// text watcher already uses the new options.
			searchEditText.setText("");
			userPickerToolbar.refresh();
			userPickerToolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {

				@Override
				public void onSelectionChanged() {
					// Selection changes redraw the rows so their check marks follow the toolbar.
					if (resultAdapter != null)
						resultAdapter.notifyDataSetChanged();
				}

				@Override
				public void onSelectionCleared() {
					if (resultAdapter != null)
						resultAdapter.notifyDataSetChanged();
				}

				@Override
				public void onConfirm() {
					// Confirming ends the search; the picks remain in UserPickerToolbar's static
					// selection.
					hideKeyboard();
					finish();
				}
			});
		}

	}
}
