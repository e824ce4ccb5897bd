/*
 * Lets the user pick people or teams, either from a list of recent conversations or through header
 * entries that open UserPickerListActivity for structures, contacts, teams and discussions. The
 * start methods pack the options into intent extras, and readIntentExtras copies them into static
 * fields. The listeners, the header clicks and the public static getters all read those fields.
 * The current selection lives in UserPickerToolbar's static object list: the two selection
 * listeners add and remove objects, and the adapter redraws each row's chosen state from that
 * list. On confirm, handleResult either opens a chat with the first selected object (when forward
 * info was passed) or returns RESULT_OK, and finish then broadcasts success or failure.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.ForwardInfo;
import com.beltatra.model.Message2;
import com.beltatra.model.NavItem;
import com.beltatra.model.Team;
import com.beltatra.net.ContactManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserPickerActivity extends BaseFragmentActivity {
    private static final int USER_LIST_REQUEST_CODE = 1;
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String STRUCTURE_ONLY     = "structureOnly";
    private static final String SHOW_TEAM = "showTeam";
    private static final String TITLE = "title";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String SHOW_MOMENTS = "showMoments";
    public static final String PICK_MOMENTS = "pickMoments";
    private static final String ACTION_SEND_INFO = "actionSendInfo";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers"; // Serializable List<Long>
    /**
     * These options are static so other classes can read them through the static getters without
     * an instance. Each call to readIntentExtras overwrites them, so the options of whichever
     * picker last read its intent apply everywhere.
     */
    private static boolean showMoments;
    private static boolean showTeam;
    private static boolean allowPickTeam;
    private static boolean showDevice;
    private static int minLimit;
    private static int maxLimit;
    private static List<Long> unSelectAbleUsers;

    /**
     * When non-null, confirming opens a chat with the first selected object instead of returning a
     * result to the caller.
     */
    private ForwardInfo sendInfo;

    private IOSTreeView listView;
    private ListSimpleItem selfItem;
    private ListSimpleItem myStructuresItem;
    private ListSimpleItem allStructuresItem;
    private ListSimpleItem contactsItem;
    private ListSimpleItem teamsItem;
    private ListSimpleItem discussionItem;
    private ListSearchView searchView;
    private PublicTitleFragment titleFragment;
    private UserPickerToolbar toolbar;
    private String title;

    private TeamSelectionListener teamSelectionListener = new TeamSelectionListener() {
        @Override
        public boolean isSelectionEnabled() {
            return true;
        }

        @Override
        public boolean selectTeam(Team team) {
            // Worked example with maxLimit 3: when three objects are already selected, a fourth
            // team is refused with a toast and false is returned, so the row stays unchosen. With
            // maxLimit 1, the old selection is cleared and the team replaces it. With maxLimit 0
            // the check is skipped. setupViews sets toolbar.getMaxLimit() to the same maxLimit.
            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() == 1) {
                    UserPickerToolbar.clearObjects();
                }
                else {
                    Toast.makeText(UserPickerActivity.this, String.format(UserPickerActivity.this.getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            UserPickerToolbar.addObject(team);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean deselectTeam(Team team) {
            // Always reports success. Removing a team that isn't selected is left to
            // UserPickerToolbar.
            UserPickerToolbar.removeObject(team);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean isTeamSelected(Team team) {
            return UserPickerToolbar.containsObject(team);
        }
    };

    private UserSelectionListener userSelectionListener = new UserSelectionListener() {
        @Override
        public boolean selectUser(Long userId) {
            // Same limit rule as selectTeam: a maxLimit of zero or below is unlimited, and a
            // toolbar limit of one swaps the selection instead of refusing it. Users and teams
            // share the one object list, so together they count against the limit. A user who
            // can't be chosen is refused first, so the current selection stays.
            if (!canSelectUser(userId)) {
                Toast.makeText(UserPickerActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() == 1) {
                    UserPickerToolbar.clearObjects();
                }
                else {
                    Toast.makeText(UserPickerActivity.this, String.format(UserPickerActivity.this.getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            UserPickerToolbar.addObject(userId);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean deselectUser(Long userId) {
            UserPickerToolbar.removeObject(userId);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean isUserSelected(Long userId) {
            return UserPickerToolbar.containsObject(userId);
        }

        @Override
        public boolean canSelectUser(Long userId) {
            // A null list, meaning no UN_SELECT_ABLE_USERS extra, lets every user be chosen.
            // Matching relies on Long.equals.
            return unSelectAbleUsers == null || !unSelectAbleUsers.contains(userId);
        }
    };

    /**
     * The filter is left empty and broadcasts are ignored, so this picker reacts only to its own
     * views and to activity results.
     */
    @Override
    protected void setupIntentFilter(IntentFilter filter) {
    }

    @Override
    protected void handleBroadcast(Intent intent) {
    }

    @Override
    protected void onDelayExpired() {

    }

    private TeamSelectionListener getTeamSelectionListener() {
        return teamSelectionListener;
    }

    private UserSelectionListener getUserSelectionListener() {
        return userSelectionListener;
    }

    private static boolean isShowTeam() {
        return showTeam;
    }

    public static boolean isAllowPickTeam() {
        return allowPickTeam;
    }

    public static boolean isShowDevice() {
        return showDevice;
    }

    public static int getMinLimit() {
        return minLimit;
    }

    public static int getMaxLimit() {
        return maxLimit;
    }

    public static List<Long> getUnSelectAbleUsers() {
        return unSelectAbleUsers;
    }
    /**
     * Passes a null ForwardInfo, so the picker runs in result mode and hands the selection back
     * through setResult.
     */
    public static void start(Context context, int requestCode, String title, boolean structureOnly, boolean allowPickTeam, boolean showDevice, boolean showMoments, int minLimit, int maxLimit, List<Long> unSelectAble) {
        start(context, requestCode, title, structureOnly, allowPickTeam, showDevice, showMoments, minLimit, maxLimit, unSelectAble, null);
    }

    /**
     * The context must be an Activity, or the cast below throws ClassCastException. unSelectAble
     * must also be Serializable (an ArrayList, for example) for the cast at the putSerializable
     * line. SHOW_TEAM is always true here. The title extra is only added when non-null, so
     * readIntentExtras then leaves title unset and the default title string is shown.
     */
    public static void start(Context context, int requestCode, String title, boolean structureOnly, boolean allowPickTeam, boolean showDevice, boolean showMoments, int minLimit, int maxLimit, List<Long> unSelectAble, ForwardInfo sendInfo) {
        Intent intent = new Intent(context, UserPickerActivity.class);
        Bundle extras = new Bundle();
        if (title != null)
            extras.putString(TITLE, title);
        extras.putBoolean(STRUCTURE_ONLY, structureOnly);
        extras.putBoolean(SHOW_TEAM, true);
        extras.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
        extras.putBoolean(SHOW_DEVICE, showDevice);
        extras.putInt(MIN_LIMIT, minLimit);
        extras.putInt(MAX_LIMIT, maxLimit);
        extras.putBoolean(SHOW_MOMENTS, showMoments);
        if (sendInfo != null)
            extras.putParcelable(ACTION_SEND_INFO, sendInfo);
        if (unSelectAble != null)
            extras.putSerializable(UN_SELECT_ABLE_USERS, (Serializable) unSelectAble);
        intent.putExtras(extras);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * A narrower launcher that always uses result mode: teams can't be picked, moments are hidden
     * and every user is selectable. The result comes back to the fragment's onActivityResult
     * rather than to its activity.
     */
    public static void startFromFragment(Fragment fragment, int requestCode, String title, boolean showDevice, int minLimit, int maxLimit) {
        Intent intent = new Intent(fragment.getActivity(), UserPickerActivity.class);
        Bundle extras = new Bundle();
        extras.putString(TITLE, title);
        extras.putBoolean(STRUCTURE_ONLY, false);
        extras.putBoolean(SHOW_TEAM, true);
        extras.putBoolean(ALLOW_PICK_TEAM, false);
        extras.putBoolean(SHOW_DEVICE, showDevice);
        extras.putInt(MIN_LIMIT, minLimit);
        extras.putInt(MAX_LIMIT, maxLimit);
        extras.putBoolean(SHOW_MOMENTS, false);
        intent.putExtras(extras);
        fragment.startActivityForResult(intent, requestCode);
    }

    private IMClientApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_picker);

        // The adapter reads the recent message list through this reference when it is constructed.
        app = (IMClientApplication) getApplication();

        titleFragment = (PublicTitleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        toolbar = (UserPickerToolbar)findViewById(R.id.view_toolbar);
        listView = (IOSTreeView) findViewById(R.id.list_view_user_picker);

        selfItem = new ListSimpleItem(this);
        myStructuresItem = new ListSimpleItem(this);
        allStructuresItem = new ListSimpleItem(this);
        contactsItem = new ListSimpleItem(this);
        teamsItem = new ListSimpleItem(this);
        discussionItem = new ListSimpleItem(this);
        searchView = new ListSearchView(this);

        // Used as the pinned section header of the tree view. configureTreeHeader gives it the
        // same title as the group row.
        ListSectionView lastList = new ListSectionView(getApplicationContext());
        listView.setHeaderView(lastList);
        listView.setGroupIndicator(null);

        // Extras must be read before setupViews, because setupViews reads showMoments,
        // allowPickTeam, the limits and showTeam. The adapter is built afterwards, so its filter
        // sees the current showDevice value.
        readIntentExtras();
        setupViews();

        adapter = new RecentListAdapter();
        listView.setAdapter(adapter);

        // The adapter always reports one group, so this expands the single recent-conversations
        // section and its rows are visible at once.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // With only one group, childPosition indexes recentList directly; header views
                // don't shift this index.
                Conversation conversation = adapter.recentList.get(childPosition);
                if (conversation.getCategory() == Message2.SessionType.TEAM_MESSAGE) {
                    final Team team = (Team)(conversation.getTarget(getApplicationContext()));

                    ListItemView view = (ListItemView)v;
                    // With team picking off, tapping a team drills into it instead of selecting
                    // it. ORG and DISABLE teams open the all-structures picker scoped to the team
                    // id, and other teams open their member list.
                    if (!allowPickTeam){
                        if (team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE) {
                            UserPickerListActivity.startPickerWithIds(UserPickerActivity.this, UserPickerListActivity.UserPickerType.ALL_STRUCTURES, "", allowPickTeam, showDevice, minLimit, maxLimit, unSelectAbleUsers, team.getId(), 0L);
                        }
                        else
                            TeamMemberActivity.launch(UserPickerActivity.this, team, true, false, UserPickerListActivity.requestCode);
                    }
                    else if (listView.getUpX() > 0 && listView.getWidth() > 0 && listView.getUpX() > listView.getWidth() * 0.65f) {
                        // With team picking on, a tap released past 65% of the list width opens
                        // the member list. For example, with a width of 1000, an upX of 700 drills
                        // in, while an upX of 500 falls through to toggling below. An upX or width
                        // of zero always toggles.
                        TeamMemberActivity.launch(UserPickerActivity.this, team, true, false, UserPickerListActivity.requestCode);
                    }
                    else {

                        // view.chosen is the state from the last bind. A row is only marked chosen
                        // when selectTeam accepts it, so a refusal at the limit leaves it
                        // unchosen. A full refresh follows because a swap at maxLimit 1 unselects
                        // some other row.
                        if (view.chosen) {
                            teamSelectionListener.deselectTeam(team);
                            view.setChoose(false);
                        }
                        else if (teamSelectionListener.selectTeam(team)) {
                            view.setChoose(true);
                        }

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Every non-team row is treated as a Contact. loadRecentList has already
                    // dropped null and AppInfo targets.
                    Contact contact = (Contact)conversation.getTarget(getApplicationContext());
                    ListItemView view = (ListItemView)v;
                    if (view.chosen) {
                        userSelectionListener.deselectUser(contact.userId);
                        view.setChoose(false);
                    }
                    else if (userSelectionListener.selectUser(contact.userId)) {
                        view.setChoose(true);
                    }

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

    }

    private void setupViews() {
        // The order of these calls sets the on-screen order: search, moments, my structures, all
        // structures, contacts, teams, discussions. An entry that is not added is hidden instead.
        listView.addHeaderView(searchView);

        // The moments entry appears only when the caller asked for it and the moments app reports
        // moments as enabled.
        if (UserPickerActivity.showMoments && IMClientApplication.getBManager().getMomentsApp().getAppConfig().momentsEnabled)
            listView.addHeaderView(selfItem);
        else
            selfItem.setVisibility(View.GONE);

        // Structure entries exist only in enterprise mode. All structures also needs at least one
        // group.
        if (AppConfig.isEnterpriseMode(getApplicationContext())) {
            listView.addHeaderView(myStructuresItem);

            if (IMClientApplication.getFManager().allStructure.getGroups().size() > 0) {
                listView.addHeaderView(allStructuresItem);
            } else {
                allStructuresItem.setVisibility(View.GONE);
            }
        } else {
            myStructuresItem.setVisibility(View.GONE);
            allStructuresItem.setVisibility(View.GONE);
        }

        // the all-structures entry stays only if a STRUCTURES nav item exists and its flag is not set
        boolean structuresShown = false;
        for (NavItem item : IMClientApplication.getAppManager().navItems) {
            if (item.section == NavItem.NavSection.STRUCTURES) {
                structuresShown = !item.enabled;
                break;
            }
        }

        // This only hides the view. If the entry was added as a header above, it stays in the
        // list.
        if(!structuresShown) {
            allStructuresItem.setVisibility(View.GONE);
        }

        listView.addHeaderView(contactsItem);
        listView.addHeaderView(teamsItem);
        listView.addHeaderView(discussionItem);

        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionStyle();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));
        titleFragment.listener = titleListener;

        // The text and icon are set even when the entry is hidden, so the moments app must be
        // reachable in every mode.
        selfItem.setText(IMClientApplication.getBManager().getMomentsApp().getName());
        myStructuresItem.setText(getString(R.string.address_book_action_my_structures));
        allStructuresItem.setText(getString(R.string.address_book_action_all_structures));
        contactsItem.setText(getString(R.string.address_book_contacts));
        teamsItem.setText(getString(R.string.address_book_teams));
        discussionItem.setText(getString(R.string.discussion));

        selfItem.setIconVisible(true);
        myStructuresItem.setIconVisible(true);
        allStructuresItem.setIconVisible(true);
        contactsItem.setIconVisible(true);
        teamsItem.setIconVisible(true);
        discussionItem.setIconVisible(true);

        selfItem.setIconCircleAble(true);
        myStructuresItem.setIconCircleAble(true);
        allStructuresItem.setIconCircleAble(true);
        contactsItem.setIconCircleAble(true);
        teamsItem.setIconCircleAble(true);
        discussionItem.setIconCircleAble(true);

        selfItem.setBigIcon();
        myStructuresItem.setBigIcon();
        allStructuresItem.setBigIcon();
        contactsItem.setBigIcon();
        teamsItem.setBigIcon();
        discussionItem.setBigIcon();

        selfItem.setApp(IMClientApplication.getBManager().getMomentsApp());
        myStructuresItem.setIconResId(R.drawable.address_book_action_my_structure);
        allStructuresItem.setIconResId(R.drawable.address_book_action_all_structure);
        contactsItem.setIconResId(R.drawable.address_book_action_friend);
        teamsItem.setIconResId(R.drawable.headimage_team);
        discussionItem.setIconResId(R.drawable.headimage_discussion);

        selfItem.setOnClickListener(clickListener);
        myStructuresItem.setOnClickListener(clickListener);
        allStructuresItem.setOnClickListener(clickListener);
        contactsItem.setOnClickListener(clickListener);
        teamsItem.setOnClickListener(clickListener);
        discussionItem.setOnClickListener(clickListener);

        // adapter is only assigned after setupViews returns, so the null checks keep early toolbar
        // callbacks from failing.
        toolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
            @Override
            public void onSelectionCleared() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onSelectionChanged() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm() {
                // The activity's own launch intent is returned as the result data. The selected
                // objects are not written into it here.
                handleResult(getIntent());
            }
        });

        searchView.setUserPickerMode(true);
        searchView.setAllowPickTeam(allowPickTeam);

        // These mirror the static limits, so toolbar.getMaxLimit() in the selection listeners
        // equals maxLimit.
        toolbar.setMaxLimit(maxLimit);
        toolbar.setMinLimit(minLimit);
        toolbar.setUnSelectAbleUsers(unSelectAbleUsers);

        if (title != null && title.length() > 0)
            titleFragment.setTitle(title);

        // Both start methods set SHOW_TEAM to true, so these entries are hidden only when the
        // intent lacks that extra.
        if (!isShowTeam()) {
            teamsItem.setVisibility(View.GONE);
            discussionItem.setVisibility(View.GONE);
        }
        else {
            teamsItem.setVisibility(View.VISIBLE);
            discussionItem.setVisibility(View.VISIBLE);
        }

        // With no structure groups, the all-structures entry is removed from the list, not just
        // hidden.
        if (IMClientApplication.getFManager().allStructure.getGroups().size() == 0) {
            listView.removeHeaderView(allStructuresItem);
        }

        // The selection list is static and may still hold a previous picker's objects. Clearing it
        // here makes every newly created picker start empty. onNewIntent doesn't reach this line,
        // so a re-delivered intent keeps the selection.
        UserPickerToolbar.clearObjects();
    }

    /**
     * A missing extra falls back to false or 0, and a maxLimit of 0 disables the limit in both
     * listeners. title is only assigned when its extra exists, so a re-delivered intent without
     * one keeps the old title.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent.hasExtra(TITLE)) {
            title = intent.getStringExtra(TITLE);
        }

        showTeam = intent.getBooleanExtra(SHOW_TEAM, false);
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        // The cast is unchecked, and a missing extra gives null, which makes every user
        // selectable.
        unSelectAbleUsers = (List<Long>)intent.getSerializableExtra(UN_SELECT_ABLE_USERS);
        showMoments = intent.getBooleanExtra(SHOW_MOMENTS, false);

        // The else branch resets sendInfo, so a re-delivered intent without forward info puts the
        // picker back in result mode.
        if (intent.hasExtra(ACTION_SEND_INFO)) {
            sendInfo = intent.getParcelableExtra(ACTION_SEND_INFO);
        }
        else
            sendInfo = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Sub-pickers started from here share the static selection list. Refreshing on return shows
     * any users or teams they added or removed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        toolbar.refresh();
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a result code of 1 closes this picker too
        if (resultCode == 1) {
            finish();
        }

        // RESULT_OK is -1, so this branch and the one above never both run. A sub-picker's OK
        // result becomes this picker's result, carrying the sub-picker's data.
        if (resultCode == RESULT_OK) {
            handleResult(data);
        }
    }

    /**
     * In forward mode only the first selected object counts: a Long opens a user chat and a Team
     * opens a team chat, while other types open nothing. resultSet stays false in that mode, so
     * finish sends the failure broadcast even after a chat is opened.
     */
    void handleResult(Intent data) {
        if (sendInfo != null) {
            Object object = UserPickerToolbar.getObjects().get(0);
            if (object instanceof Long) {
                IMClientApplication.getOnlineUserCache();
                ChatActivity.start(UserPickerActivity.this, Message2.SessionType.USER_MESSAGE, (Long) object, sendInfo);
            }
            else if (object instanceof Team) {
                ChatActivity.start(UserPickerActivity.this, Message2.SessionType.TEAM_MESSAGE, ((Team) object).getId(), sendInfo);
            }
        }
        else {
            setResult(RESULT_OK, data);
            resultSet = true;
        }

        finish();
    }
    /**
     * Set only in result mode, just before finish. It picks which of the two broadcasts finish
     * sends.
     */
    private boolean resultSet = false;
    @Override
    public void finish() {
        // Every way of closing sends exactly one of these broadcasts. Back, cancel and forward
        // mode all send the failure action.
        sendBroadcast(new Intent(resultSet ? BroadcastActions.userPickResultOk() : BroadcastActions.userPickResultFail()));
        super.finish();
    }

    /**
     * Only the fields and statics are refreshed. setupViews is not run again, so the headers,
     * toolbar limits and selection built at creation stay as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and finishes without setting a result, so the caller gets the
        // failure broadcast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePicker();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void closePicker() {
        finish();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The moments entry marks PICK_MOMENTS in the launch intent and returns that intent as
            // the result. The checks are separate ifs, but each compares against a distinct view,
            // so at most one branch runs.
            if (view == selfItem) {
                getIntent().putExtra(PICK_MOMENTS, true);
                handleResult(getIntent());
                finish();
            }
            if (view == myStructuresItem) {
                // Each sub-picker gets the current title and the same limits and exclusions. It
                // works on the same static selection list.
                UserPickerListActivity.startPicker(UserPickerActivity.this, UserPickerListActivity.UserPickerType.MY_STRUCTURES, titleFragment.title, UserPickerActivity.allowPickTeam, UserPickerActivity.showDevice, UserPickerActivity.minLimit, UserPickerActivity.maxLimit, UserPickerActivity.unSelectAbleUsers);
            }
            if (view == allStructuresItem) {
                UserPickerListActivity.startPicker(UserPickerActivity.this, UserPickerListActivity.UserPickerType.ALL_STRUCTURES, titleFragment.title, UserPickerActivity.allowPickTeam, UserPickerActivity.showDevice, UserPickerActivity.minLimit, UserPickerActivity.maxLimit, UserPickerActivity.unSelectAbleUsers);
            }
            if (view == contactsItem) {
                UserPickerListActivity.startPicker(UserPickerActivity.this, UserPickerListActivity.UserPickerType.CONTACTS, titleFragment.title, UserPickerActivity.allowPickTeam, UserPickerActivity.showDevice, UserPickerActivity.minLimit, UserPickerActivity.maxLimit, UserPickerActivity.unSelectAbleUsers);
            }
            if (view == teamsItem) {
                UserPickerListActivity.startPicker(UserPickerActivity.this, UserPickerListActivity.UserPickerType.TEAMS, titleFragment.title, UserPickerActivity.allowPickTeam, UserPickerActivity.showDevice, UserPickerActivity.minLimit, UserPickerActivity.maxLimit, UserPickerActivity.unSelectAbleUsers);
            }
            if (view == discussionItem) {
                UserPickerListActivity.startPicker(UserPickerActivity.this, UserPickerListActivity.UserPickerType.DISCUSSION, titleFragment.title, UserPickerActivity.allowPickTeam, UserPickerActivity.showDevice, UserPickerActivity.minLimit, UserPickerActivity.maxLimit, UserPickerActivity.unSelectAbleUsers);
            }
        }
    };


    RecentListAdapter adapter;

    /**
     * Backs the single "recent lists" group. Its children are a filtered snapshot of recent
     * conversations, taken once when the adapter is constructed.
     */
    public final class RecentListAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter
    {
        private ArrayList<Conversation> recentList;

        public RecentListAdapter() {
            this.loadRecentList();
        }

        private void loadRecentList() {
            // clone gives a separate ArrayList, so the removals below don't change the message
            // manager's list. The Conversation objects themselves are shared.
            this.recentList = (ArrayList<Conversation>)app.getMManager().recentMessages.clone();

            // Walking backwards keeps remove(i) from shifting entries not yet visited. With three
            // rows, removing index 2 leaves indexes 1 and 0 where they were.
            for (int i = recentList.size() - 1; i >= 0; i--) {
                Object target = recentList.get(i).getTarget(UserPickerActivity.this);
                if (target == null) {
                    recentList.remove(i);
                    continue;
                }

                if (target instanceof Team) {
                    Team team = (Team)target;
                    if (team.getType() == Team.TeamType.DISABLE) {
                        recentList.remove(i);
                        continue;
                    }

                    // Teams the current user is not a member of are dropped. The id is boxed so
                    // contains matches by Long.equals.
                    if (!team.getMemberList().contains(new Long(IMClientApplication.getAppManager().userId))) {
                        recentList.remove(i);
                        continue;
                    }
                }
                else if (target instanceof AppInfo) {
                    recentList.remove(i);
                    continue;
                }

                // The user's own device entry is listed only when showDevice is set.
                if (!showDevice && (target instanceof Contact)) {
                    Contact contact = (Contact)recentList.get(i).getTarget(UserPickerActivity.this);
                    if (contact.userId == ContactManager.MY_DEVICE_USER_ID)
                        recentList.remove(i);
                }
            }
        }

        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The same list is read by position in getChildView and in the click handler, so it
            // must not change between binding and clicking.
            return this.recentList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null because the click handler and getChildView read recentList directly.
            return null;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ListSectionView view = null;
            view = convertView == null ? new ListSectionView(getApplicationContext()) : (ListSectionView)convertView;

            view.setTitle(getString(R.string.string_user_picker_last_lists));

            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ListItemView view = null;
            view = convertView == null ? new ListItemView(getApplicationContext()) : (ListItemView)convertView;

            Conversation conversation = this.recentList.get(childPosition);
            // isLast lets the row style itself as the final entry.
            boolean isLast = childPosition == recentList.size() - 1;
            view.setRecentMessage(conversation, isLast);
            view.setUserPickMode();

            // Chosen state is re-read from the shared selection on every bind, so a recycled view
            // never keeps a previous row's checkmark. Team rows also reserve 38 of right space and
            // show the forward icon.
            if (conversation.getCategory() == Message2.SessionType.TEAM_MESSAGE) {
                view.setForwardIcon(true);
                view.setShowRightSpace(true, 38);
                view.setChoose(teamSelectionListener.isTeamSelected((Team)(conversation.getTarget(getApplicationContext()))));
            }
            else {
                view.setForwardIcon(false);
                view.setShowRightSpace(false, 0);
                Contact contact = (Contact)conversation.getTarget(getApplicationContext());
                view.setChoose(userSelectionListener.isUserSelected(contact.userId));
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns 2 for the last child, 0 for a negative group or for the header row
         * (childPosition -1) of a collapsed group, and 1 otherwise. For example, with 5 children,
         * childPosition 4 gives 2 and childPosition 2 gives 1. With an empty list, the header row
         * at -1 equals childCount - 1 and gives 2.
         */
        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            final int childCount = getChildrenCount(groupPosition);

            if (groupPosition < 0) {
                return 0;
            }

            if (childPosition == childCount - 1) {
                return 2;
            }
            else if ((childPosition == -1) && (!listView.isGroupExpanded(groupPosition))) {
                return 0;
            }

            return 1;
        }

        @Override
        public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
            // The alpha value is ignored. The pinned header always shows the same section title.
            if (groupPosition < 0)
                return;

            ListSectionView view = (ListSectionView)header;
            view.setTitle(getString(R.string.string_user_picker_last_lists));
        }

        @Override
        public void onHeadViewClick(int groupPosition, int status) {

        }

        @Override
        public int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }

        @Override
        public void onNeedRefreshData() {
            startDefaultCountdown();
        }
    }

    /**
     * Both the back arrow and the action button (labelled cancel) close the picker without a
     * result. The other callbacks do nothing.
     */
    private PublicTitleFragment.TitleBarListener titleListener = new PublicTitleFragment.TitleBarListener() {
        @Override
        public void onBack() {
            closePicker();
        }
        @Override
        public void onTitleClick() {

        }
        @Override
        public void onActionClick() {
            closePicker();
        }
        @Override
        public void onSearchClick() {

        }
        @Override
        public void onMoreClick() {

        }
        @Override
        public void onClose() {

        }
        @Override
        public void onSlidingMenuClick() {

        }

    };

    /**
     * Both selection methods return false when the change is refused. The click handler marks a
     * row chosen only on a true result.
     */
    public interface TeamSelectionListener {
        boolean isSelectionEnabled();
        boolean selectTeam(Team team);
        boolean deselectTeam(Team team);
        boolean isTeamSelected(Team team);
    }

    /**
     * In this activity's implementation, selectUser checks canSelectUser before the limit, so an
     * excluded user is refused even when there is room.
     */
    public interface UserSelectionListener {
        boolean selectUser(Long userId);
        boolean deselectUser(Long userId);
        boolean isUserSelected(Long userId);
        boolean canSelectUser(Long userId);
    }
}
