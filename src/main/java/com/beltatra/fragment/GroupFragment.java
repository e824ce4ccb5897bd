/*
 * Lists the user's teams in an expandable list grouped into lettered sections, and creates new
 * discussions from users chosen in a picker. The inner adapter rebuilds its sections from the
 * application's ContactManager on every notifyDataSetChanged. Each rebuild also re-expands all
 * groups and refills the side index slider from the section titles. onCreateView reads the
 * arguments (header, object-info flag, GroupMode) before updateAdapter first builds the adapter,
 * which needs both a bound core service and an attached activity; otherwise only the status view
 * is updated. A row tap opens a chat, opens object info, opens the member screen or toggles a pick
 * through the picker callback, depending on selectMode, pickMode and objectInfoMode.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.DiscussionsActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.UserPickerListActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.lifecycle.Lifecycle;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Group;
import com.beltatra.model.Team;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.ContactManager;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListFindAndCreateHeaderView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * Acts as a Lifecycle page that reports itself as not enabled, not visible and without users, so
 * its select-all and deselect-all hooks do nothing.
 */
public class GroupFragment extends BaseFragment implements Lifecycle {


    /**
     * Read in getChildView and in the child click handler. While it is null, rows show no chosen
     * state and a pick-mode tap on a row's left part does nothing.
     */
    public UserPickerActivity.TeamSelectionListener pickerCallback;
    /**
     * Chooses which ContactManager groups feed the sections (see getSections). onCreateView
     * overwrites it from ARG_TYPE, where an unknown int becomes NONE.
     */
    public GroupFragment.GroupMode mode = GroupMode.NONE;
    /**
     * With mode NONE, true lists all, default and grouped teams instead of only the ungrouped
     * ones. Outside select mode, true also makes a row tap open object info instead of a chat.
     */
    public boolean objectInfoMode = false;
    /**
     * Matters only together with selectMode: it switches a row tap from opening the member screen
     * to toggling the team through pickerCallback.
     */
    public boolean pickMode = false;
    public GroupFragment.GroupListAdapter adapter;
    /**
     * Turned on by enableSelectMode. It adds a forward icon and right spacing to rows, routes taps
     * to the member screen or the picker, and decides whether the empty status text is shown.
     */
    public boolean selectMode = false;
    /**
     * Argument keys read in onCreateView. ARG_GROUP_MODE carries the objectInfoMode boolean, and
     * ARG_TYPE carries a GroupMode int value.
     */
    public static String ARG_SHOW_HEADER = "SHOW_HEADER";
    public static String ARG_GROUP_MODE = "GROUP_MODE";
    public static String ARG_TYPE = "TYPE";
    // The same keys under the names the address book screens use; "actions" is objectInfoMode.
    public static final String ARGUMENT_SHOW_HEADER = "SHOW_HEADER";
    public static final String ARGUMENT_SHOW_ACTIONS = "GROUP_MODE";
    public static final String ARGUMENT_MODE = "TYPE";
    /**
     * Counts showProgress calls that hideProgress has not yet matched. The single dialog is shown
     * on the first call and dismissed when the count returns to zero.
     */
    Dialog progressDialog;
    int progressCount;
    private BlankStatusActionView statusView;
    private boolean showHeader = false;
    private IOSTreeView treeView;
    private IndexSliderBar indexSlider;
    /**
     * The section titles other than A to Z. STAR is for ORG teams and for certified teams with
     * position 0 or less, TOP is for certified teams with a positive position, and OTHER_PINYIN is
     * for names that don't start with a Latin letter.
     */
    private static final String STAR = "✩";
    private static final String TOP = "↑";
    private static final String OTHER_PINYIN = "#";

    /**
     * Request code for the user picker that NewDiscussionClickListener starts. onActivityResult
     * creates a discussion only for a RESULT_OK reply carrying this code.
     */
    static int requestNewDiscussion = 999;

    private GroupFragment.GroupMode getMode() {
        return this.mode;
    }

    /**
     * Dropping the adapter makes updateAdapter build a new one, because the section set
     * depends on the mode.
     */
    private void setMode(GroupFragment.GroupMode mode) {
        this.mode = mode;
        this.adapter = null;
        updateAdapter();
    }

    private boolean isPickMode() {
        return this.pickMode;
    }

    private void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
    }

    private boolean isObjectInfoMode() {
        return this.objectInfoMode;
    }

    private void setObjectInfoMode(boolean objectInfoMode) {
        this.objectInfoMode = objectInfoMode;
    }

    private UserPickerActivity.TeamSelectionListener getPickerCallback() {
        return this.pickerCallback;
    }

    private void setPickerCallback(UserPickerActivity.TeamSelectionListener pickerCallback) {
        this.pickerCallback = pickerCallback;
    }

    /**
     * Also rebuilds the sections and the slider, because the adapter's notifyDataSetChanged reruns
     * getSections before redrawing.
     */
    public final void refreshList() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void enableSelectMode() {
        this.selectMode = true;
    }

    @Override
    protected final void addReceiverActions(IntentFilter intentFilter) {
        // Team, member or structure data arriving changes which sections exist (a team is listed
        // once its members, with the user, are known), so each broadcast leads to a rebuild.
        intentFilter.addAction(BroadcastActions.teamReady());
        intentFilter.addAction(BroadcastActions.teamMemberReady());
        intentFilter.addAction(BroadcastActions.structureReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, android.content.Intent intent) {
        scheduleRefresh();
    }

    /**
     * Does the same work as refreshList: the adapter override regenerates the sections and the
     * slider indexes before the list redraws.
     */
    @Override
    protected final void onRefreshData() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * updateAdapter does nothing useful until coreService is set, so a bind that happens after the
     * view exists triggers the first real adapter build. A bind before the view exists only
     * touches the status view, which is itself skipped while statusView is null.
     */
    @Override
    public final void onCoreServiceBound(CoreService.CoreBinder coreBinder) {
        super.onCoreServiceBound(coreBinder);
        if (getActivity() != null) {
            if (this.treeView != null) {
                updateAdapter();
            } else {
                updateStatusView();
            }
        }
    }

    @Override
    public final void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    @Override
    protected final void onDataReady() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_group, viewGroup, false);
        this.indexSlider = ((IndexSliderBar) view.findViewById(R.id.tree_view_index_users_slider));
        this.indexSlider.setTextView((TextView) view.findViewById(R.id.text_indexes_label));
        // Jumps to the first section whose title equals the touched letter's first character,
        // ignoring case. A letter with no matching section, or an adapter not yet built, leaves
        // the list where it is.
        this.indexSlider.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {
            @Override
            public final void onTouchingLetterChanged(String letter) {
                String title;
                if (GroupFragment.this.adapter != null) {
                    int groupCount = GroupFragment.this.adapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        title = GroupFragment.this.adapter.getGroup(i).title;
                        // Titles are single characters and the slider is fed exactly those first
                        // characters, so symbol sections such as STAR or TOP match their own index
                        // entries.
                        if (title.equalsIgnoreCase(letter.substring(0, 1))) {
                            GroupFragment.this.treeView.setSelectedGroup(i);
                            return;
                        }
                    }
                }
            }
        });
        this.treeView = ((IOSTreeView) view.findViewById(R.id.tree_view_teams));
        this.treeView.setHeaderView(new ListSectionView(getActivity().getBaseContext()));
        // A null indicator removes the expand arrow; updateSliderIndexes keeps every group
        // expanded anyway.
        this.treeView.setGroupIndicator(null);
        this.treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public final boolean onChildClick(ExpandableListView parent, View view,
                                              int groupPosition, int childPosition, long id) {
                // The team is read from the adapter's current sections, so the tapped positions
                // must belong to the most recent getSections run.
                Team t = GroupFragment.this.adapter.getChild(groupPosition, childPosition);
                // Priority of outcomes: selectMode comes first (member screen, or pick toggling in
                // pick mode), then objectInfoMode (object info), and otherwise a chat with the
                // team. Returning true marks the click as handled.
                if (GroupFragment.this.selectMode) {
                    ListItemView item = (ListItemView) view;
                    if (!GroupFragment.this.pickMode) {
                        TeamMemberActivity.launch(GroupFragment.this.getActivity(), t, GroupFragment.this.selectMode, false, UserPickerListActivity.requestCode);
                    } else if (GroupFragment.this.pickerCallback != null) {
                        // a tap on the right part of the row opens the member list instead of toggling the choice
                        if (GroupFragment.this.treeView.getUpX() > 0f && GroupFragment.this.treeView.getWidth() > 0 && GroupFragment.this.treeView.getUpX() > GroupFragment.this.treeView.getWidth() * 0.65f) {
                            TeamMemberActivity.launch(GroupFragment.this.getActivity(), t, GroupFragment.this.selectMode, false, UserPickerListActivity.requestCode);
                        } else {
                            // A chosen row is deselected without any check. Selecting goes through
                            // selectTeam, and the row is marked only if that returns true, so the
                            // callback can refuse a team.
                            if (item.chosen) {
                                GroupFragment.this.pickerCallback.deselectTeam(t);
                                item.setChoose(false);
                            } else if (GroupFragment.this.pickerCallback.selectTeam(t)) {
                                item.setChoose(true);
                            }
                            // Redrawing rebuilds the sections and rebinds the rows, so every
                            // visible row asks isTeamSelected again.
                            if (GroupFragment.this.adapter != null) {
                                GroupFragment.this.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (GroupFragment.this.objectInfoMode) {
                    ObjectInfoActivity.startByTeam(GroupFragment.this.getActivity(), t);
                } else {
                    ChatActivity.start(GroupFragment.this.getActivity(), t);
                }
                return true;
            }
        });

        // The arguments are read after the listeners are set but before updateAdapter, so the
        // first section build already uses the requested mode and flags.
        Bundle args = getArguments();
        if (args != null) {
            this.showHeader = getArguments().getBoolean(ARG_SHOW_HEADER, false);
            this.objectInfoMode = getArguments().getBoolean(ARG_GROUP_MODE, false);
            // getInt falls back to NONE's value of -1. For example, 2 maps to DISCUSSION and 5
            // maps to NONE.
            this.mode = GroupFragment.GroupMode.valueOf(getArguments().getInt(ARG_TYPE, GroupMode.NONE.value()));

        }

        // The optional header row has two actions. The left one opens a chat with an app looked up
        // by id from the apps manager, and the right one opens the discussions list.
        if (this.showHeader) {
            ListFindAndCreateHeaderView header = new ListFindAndCreateHeaderView(getActivity());
            header.setLeftText(getActivity().getString(R.string.find_group));
            header.setLeftImageResource(R.drawable.ic_new_group_yellow);
            header.setRightText(getActivity().getString(R.string.discussions));
            header.setRightImageResource(R.drawable.ic_discussion_green);
            header.setOnClickEvent(new ListFindAndCreateHeaderView.HeaderClickListener() {

                @Override
                public final void onLeftClick() {
                    GroupFragment.this.getActivity().getApplication();
                    ChatActivity.start(GroupFragment.this.getActivity(), IMClientApplication.getAppsManager().getAppById(196L));
                }

                @Override
                public final void onRightClick() {
                    DiscussionsActivity.start(GroupFragment.this.getActivity());
                }
            });
            // Added before updateAdapter sets the adapter on the tree; on older Android versions,
            // ListView accepts header views only before setAdapter.
            treeView.addHeaderView(header);
        }

        statusView = ((BlankStatusActionView) view.findViewById(R.id.view_status));
        // Stays hidden until updateStatusView decides from the adapter's section count.
        statusView.setVisibility(View.GONE);

        Logger2.ignoreTrace();
        // Clearing the adapter first makes updateAdapter build a fresh one and attach it to
        // this newly inflated tree view.
        this.adapter = null;
        // updateAdapter needs treeView and indexSlider to be assigned, which the steps above have
        // done.
        updateAdapter();
        return view;
    }


    /**
     * Without a bound service or an attached activity, only the status view is refreshed.
     * Otherwise the adapter is created and attached on first use, which also sizes the slider. If
     * it already exists, it is given the application's ContactManager when a different instance is
     * now returned (a reference comparison) and then rebuilt through notifyDataSetChanged.
     */
    public final void updateAdapter() {
        if (coreService == null || getActivity() == null) {
            updateStatusView();
            return;
        }
        getActivity().getApplication();
        if (this.adapter == null) {
            this.adapter = new GroupFragment.GroupListAdapter(IMClientApplication.getContactManager(), getActivity().getBaseContext());
            this.treeView.setAdapter(this.adapter);
            updateSliderIndexes();
        } else {
            if (adapter.getContacts() != IMClientApplication.getContactManager()) {
                adapter.setContacts(IMClientApplication.getContactManager());
            }
            adapter.notifyDataSetChanged();
        }
        updateStatusView();
    }

    /**
     * Expands every section so its teams show without a tap, then feeds the slider the first
     * character of each section title, in section order. With one section or none the slider
     * becomes INVISIBLE, keeping its space. For example, titles ✩, A and C give three indexes and
     * a visible slider.
     */
    private void updateSliderIndexes() {
        int i;
        int g = adapter.getGroupCount();
        for (i = 0; i < g; i++) {
            treeView.expandGroup(i);
        }

        if (adapter != null) {
            i = adapter.getGroupCount();
            String[] idx = new String[i];
            for (int y = 0; y < i; y++) {
                String title = adapter.getGroup(y).title;
                idx[y] = title.substring(0, 1);
            }
            indexSlider.setIndexes(idx);
        }
        if (indexSlider.getIndexes().length <= 1) {
            indexSlider.setVisibility(View.INVISIBLE);
        } else {
            indexSlider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same index refill and visibility rule as the second half of updateSliderIndexes, without
     * expanding the groups.
     */
    private void refreshSliderIndexes() {
        if (adapter != null) {
            int i = adapter.getGroupCount();
            String[] idx = new String[i];
            for (int y = 0; y < i; y++) {
                String title = adapter.getGroup(y).title;
                idx[y] = title.substring(0, 1);
            }
            indexSlider.setIndexes(idx);
        }
        if (indexSlider.getIndexes().length <= 1) {
            indexSlider.setVisibility(View.INVISIBLE);
        } else {
            indexSlider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the new-discussion picker result. It picks an unused default name, loads a Contact
     * for each id held by UserPickerToolbar, and asks the team manager to create the discussion,
     * keeping the progress dialog up until the callback runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestNewDiscussion) {
                IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                String newDiscussionName = getString(R.string.new_discussion);
                // append a counter while an existing discussion already has the name
                int index = 1;
                List<String> names = new ArrayList<String>();
                for (Long i : IMClientApplication.getContactManager().getUngroupedTeams().getTeams()) {
                    Team t = IMClientApplication.getTeamManager().getTeam(i, false);
                    if (t != null) {
                        names.add(t.getName());
                    }
                }
                // Example: if the ungrouped teams already include the base name and base plus "1",
                // the loop ends at base plus "2". index starts at 1, so the first fallback is base
                // plus "1".
                while (names.contains(newDiscussionName)) {
                    newDiscussionName = getString(R.string.new_discussion) + index;
                    index++;
                }
                showProgress();
                List<Contact> selectedUserList = new ArrayList<Contact>();
                // Each entry of UserPickerToolbar.getObjects() is cast to Long and resolved
                // through the online user cache; an entry of another type would throw
                // ClassCastException.
                for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
                    this.getContext().getApplicationContext();
                    Contact co = IMClientApplication.getOnlineUserCache().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true);
                    selectedUserList.add(co);
                }
                IMClientApplication.getTeamManager().createDiscussion(newDiscussionName, selectedUserList, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean ok, int resultCode, JSONObject json) {
                        // Runs before any branch, so every reply, success or failure, balances the
                        // showProgress call above.
                        hideProgress();
                        // On failure, a resultTag string from the reply is shown as the toast. If
                        // it is absent or unreadable, the generic failure text is shown instead.
                        if (!ok) {
                            if (json != null && json.containsKey("resultTag")) {
                                try {
                                    Toast.makeText(getActivity(), json.getString("resultTag"), Toast.LENGTH_SHORT).show();
                                    return true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Toast.makeText(getActivity(), getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // On success the new team id comes from resultID. If the team
                                // manager doesn't have that team yet, no chat is opened.
                                long resultId = json.getLong("resultID");
                                Team t = IMClientApplication.getTeamManager().getTeam(resultId, false);
                                if (t != null) {
                                    ChatActivity.start(GroupFragment.this.getActivity(), t);
                                    // endBatch sits in finally, so the batch is closed even if
                                    // updateTeamMessage throws.
                                    IMClientApplication.getRecentMessageManager().beginBatch();
                                    try {
                                        IMClientApplication.getRecentMessageManager().updateTeamMessage(t);
                                    } finally {
                                        IMClientApplication.getRecentMessageManager().endBatch();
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
        }
    }

    /**
     * Owns the section list built from the ContactManager. The sections and the id map are cleared
     * and refilled on every notifyDataSetChanged, so group and child positions stay valid only
     * until the next rebuild.
     */
    public final class GroupListAdapter extends BaseExpandableListAdapter
            implements IOSTreeView.TreeHeaderAdapter, Serializable {

        private ContactManager contacts;
        private Context context;
        private ArrayList<TeamSection> sections;
        /**
         * Teams placed during the current build, keyed by id, so a team reached through several
         * groups lands in exactly one section.
         */
        private LongSparseArray<Team> teams;

        public GroupListAdapter(ContactManager c, Context context) {
            this.sections = new ArrayList<TeamSection>();
            this.teams = new LongSparseArray<Team>();
            this.contacts = c;
            this.context = context;
            getSections();
        }

        public final ContactManager getContacts() {
            return this.contacts;
        }

        public final void setContacts(ContactManager contacts) {
            this.contacts = contacts;
        }

        /**
         * Adds each team of the group that exists, is not DISABLE and lists the current user's id
         * among its members, skipping ids already placed in this build. A section is found by
         * title or created, and it receives the team if it doesn't already hold it.
         */
        private void getSectionFromTeamGroup(Group group) {
            GroupFragment.this.getActivity().getApplication();
            Iterator<Long> iid = group.getTeams().iterator();
            while (iid.hasNext()) {
                Team team = IMClientApplication.getTeamManager().getTeam(iid.next(), false);
                // contains relies on equals, so the boxed Long matches a member id of equal value
                // rather than only the same object.
                if (team != null && team.getType() != Team.TeamType.DISABLE && team.getMemberList().contains(new Long(IMClientApplication.getAppManager().userId))) {
                    if (teams.indexOfKey(team.getId()) < 0) {
                        teams.put(team.getId(), team);
                        TeamSection section = null;
                        String title = null;
                        if (team.getType() == Team.TeamType.ORG) {
                            title = STAR;
                        } else if (team.isCertified()) {
                            // Example: a certified team with position 3 goes under TOP, and one
                            // with position 0 goes under STAR.
                            if (team.getPosition() > 0)
                                title = TOP;
                            else
                                title = STAR;
                        } else {
                            // Example: pinyin "beijing" gives "B". With an empty pinyin and the
                            // name "3x", the title is "3", which is outside A to Z, so the team
                            // goes under "#". An empty pinyin and an empty name also give "#".
                            String str = team.getNamePinYin();
                            if (str == null || str.length() == 0) {
                                if (team.getName() == null || team.getName().length() == 0) {
                                    str = OTHER_PINYIN;
                                } else {
                                    str = team.getName().substring(0, 1).toUpperCase();
                                }
                            } else {
                                str = str.substring(0, 1).toUpperCase();
                            }
                            if (str.charAt(0) >= 'A' && str.charAt(0) <= 'Z') {
                                title = str;
                            } else {
                                title = OTHER_PINYIN;
                            }
                        }

                        // A linear search is enough because there are at most 29 distinct titles:
                        // A to Z, STAR, TOP and "#".
                        boolean found = false;
                        for (int i = 0; i < sections.size(); ++i) {
                            TeamSection tsection = sections.get(i);
                            if (tsection.title.equals(title)) {
                                found = true;
                                section = tsection;
                                break;
                            }
                        }
                        if (!found) {
                            section = new TeamSection();
                            section.title = title;
                            sections.add(section);
                        }
                        if (!section.teams.contains(team))
                            section.teams.add(team);
                    }
                }
            }
        }

        /**
         * Chooses the groups that feed the sections. Mode NONE uses only ungrouped teams unless
         * objectInfoMode is set, in which case it uses all, default and every team group. ALL uses
         * everything, TEAMS skips the ungrouped teams, and DISCUSSION uses only the ungrouped
         * teams.
         */
        private void getSections() {
            this.sections.clear();
            this.teams.clear();
            if (GroupFragment.this.mode == GroupFragment.GroupMode.NONE) {
                if (GroupFragment.this.objectInfoMode) {
                    getSectionFromTeamGroup(this.contacts.allTeams);
                    getSectionFromTeamGroup(this.contacts.getDefaultTeams());
                    for (int i = 0; i < this.contacts.teamGroups.size(); ++i) {
                        getSectionFromTeamGroup(this.contacts.teamGroups.get(i));
                    }
                } else {
                    getSectionFromTeamGroup(this.contacts.getUngroupedTeams());
                }
            } else {
                if (GroupFragment.this.mode != GroupFragment.GroupMode.DISCUSSION) {
                    getSectionFromTeamGroup(this.contacts.allTeams);
                    getSectionFromTeamGroup(this.contacts.getDefaultTeams());
                    for (int i = 0; i < this.contacts.teamGroups.size(); ++i) {
                        getSectionFromTeamGroup(this.contacts.teamGroups.get(i));
                    }
                }
                if (GroupFragment.this.mode != GroupFragment.GroupMode.TEAMS) {
                    getSectionFromTeamGroup(this.contacts.getUngroupedTeams());
                }
            }

            // order: pinned, starred, letters, other
            Collections.sort(this.sections, new Comparator<TeamSection>() {

                @Override
                public final int compare(TeamSection lhs, TeamSection rhs) {
                    String left = lhs.title;
                    String right = rhs.title;
                    if (left.equals(OTHER_PINYIN)) {
                        left = "_";
                    }
                    if (right.equals(OTHER_PINYIN)) {
                        right = "_";
                    }
                    if (left.equals(TOP)) {
                        left = " ";
                    }
                    if (right.equals(TOP)) {
                        right = " ";
                    }
                    if (left.equals(STAR)) {
                        left = "0";
                    }
                    if (right.equals(STAR)) {
                        right = "0";
                    }
                    return left.compareTo(right);
                }

            });

            for (TeamSection section : this.sections) {
                // Teams with a higher position come first. Ties are ordered by pinyin, ignoring
                // case. A missing pinyin is keyed "_", which compareToIgnoreCase (comparing
                // lower-cased characters) places before names starting with a letter. For example,
                // positions 2 and 0 put the position-2 team first whatever the names.
                Collections.sort(section.teams, new Comparator<Team>() {

                    @Override
                    public final int compare(Team lhs, Team rhs) {
                        if (rhs.getPosition() > lhs.getPosition())
                            return 1;
                        else if (lhs.getPosition() > rhs.getPosition())
                            return -1;

                        String left = OTHER_PINYIN;
                        String right = OTHER_PINYIN;

                        if (lhs.getNamePinYin() != null && lhs.getNamePinYin().length() != 0) {
                            left = lhs.getNamePinYin();
                        }
                        if (rhs.getNamePinYin() != null && rhs.getNamePinYin().length() != 0) {
                            right = rhs.getNamePinYin();
                        }
                        if (left.equals(OTHER_PINYIN)) {
                            left = "_";
                        }
                        if (right.equals(OTHER_PINYIN)) {
                            right = "_";
                        }
                        return left.compareToIgnoreCase(right);
                    }

                });
            }
        }

        /**
         * Rebuilds the sections before the base notification so the list reads the new data, then
         * re-expands the groups and refreshes the slider.
         */
        @Override
        public final void notifyDataSetChanged() {
            getSections();
            super.notifyDataSetChanged();
            updateSliderIndexes();
        }

        /**
         * A negative group gives null. Any other out-of-range position throws from ArrayList.get.
         */
        @Override
        public final Team getChild(int group, int index) {
            if (group < 0)
                return null;
            TeamSection section = sections.get(group);
            return section.teams.get(index);
        }

        @Override
        public final long getChildId(int group, int index) {
            Team team = getChild(group, index);
            return team.getId();
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            if (groupPosition < 0)
                return 0;
            TeamSection section = sections.get(groupPosition);
            return section.teams.size();
        }

        @Override
        public final TeamSection getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        /**
         * Also refreshes the status view each time the list asks for the count, so the empty state
         * follows every rebuild.
         */
        @Override
        public final int getGroupCount() {
            updateStatusView();
            return sections.size();
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        /**
         * A recycled view is reused only if it is a ListItemView, and the right-space setting from
         * the slider's visibility is applied only to new views. In select mode, rows get a forward
         * icon and a fixed right space of 38; with a picker callback, they also get the chosen
         * state from isTeamSelected.
         */
        @Override
        public final android.view.View getChildView(int groupPosition, int childPosition, boolean isLast, android.view.View convertView, android.view.ViewGroup parent) {
            View view = null;
            if (convertView == null || !(convertView instanceof ListItemView)) {
                view = new ListItemView(context);
                ((ListItemView) view).setShowRightSpace(indexSlider.getVisibility() == View.VISIBLE);
            } else {
                view = convertView;
            }
            Team team = getChild(groupPosition, childPosition);
            ((ListItemView) view).setTeam(team);
            if (selectMode) {
                ((ListItemView) view).setForwardIcon(true);
                ((ListItemView) view).setShowRightSpace(true, 38);
                if (pickerCallback != null) {
                    ((ListItemView) view).setChoose(pickerCallback.isTeamSelected(getChild(groupPosition, childPosition)));
                }
            }
            return view;
        }

        @Override
        public final android.view.View getGroupView(int groupPosition, boolean isExpanded, android.view.View convertView, android.view.ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = new ListSectionView(context);
            } else {
                view = convertView;
            }
            ListSectionView sectionView = (ListSectionView) view;
            sectionView.setTitle(getGroup(groupPosition).title);
            return view;
        }

        /**
         * Returns 0 for a negative group, 2 on the section's last child, and 1 otherwise. A
         * childPosition of -1 gives 1 only while that group is expanded. Example: in a three-team
         * section, child 2 gives 2 and child 0 gives 1.
         */
        @Override
        public final int getTreeHeaderState(int groupPosition, int childPosition) {
            int childCount = getChildrenCount(groupPosition);
            if (groupPosition < 0) return 0;
            if (childPosition == childCount - 1) return 2;
            if (childPosition != -1 || treeView.isGroupExpanded(groupPosition)) return 1;
            return 0;
        }

        /**
         * Retitles the given header with the section at groupPosition; alpha is not used.
         */
        @Override
        public final void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
            if (groupPosition < 0)
                return;
            ListSectionView sectionView = (ListSectionView) header;
            TeamSection section = getGroup(groupPosition);
            sectionView.setTitle(section.title);
        }

        @Override
        public final void onHeadViewClick(int group, int status) {
        }

        @Override
        public final int getHeadViewClickStatus(int group) {
            return 0;
        }

        @Override
        public final void onNeedRefreshData() {
            GroupFragment.this.scheduleRefresh();
        }

        /**
         * One list section: a one-character title and its teams, which getSections sorts after
         * filling.
         */
        private final class TeamSection {
            String title;
            ArrayList<Team> teams;

            private TeamSection() {
                this.teams = new ArrayList<Team>();
            }
        }

    }

    /**
     * The int values travel in the ARG_TYPE argument. valueOf(int) maps 0, 1 and 2 back to their
     * constants and any other value to NONE, whose own value is -1.
     */
    public enum GroupMode {
        NONE(-1),
        ALL(0),
        TEAMS(1),
        DISCUSSION(2);

        private int value;

        private GroupMode(int value) {
            this.value = 0;
            this.value = value;
        }

        public static GroupMode valueOf(int value) {
            switch (value) {
                case 0:
                    return ALL;
                case 1:
                    return TEAMS;
                case 2:
                    return DISCUSSION;
                default:
                    return NONE;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    @Override
    public final void selectAll() {
    }

    @Override
    public final void deselectAll() {
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    public final boolean isPageVisible() {
        return false;
    }

    /** The sections hold teams, never users, so there is nothing to select all of. */
    @Override
    public final boolean hasUsers() {
        return false;
    }

    /**
     * The dialog is created once per fragment. If it isn't showing, the count resets to 0, so the
     * next call shows it again.
     */
    private void showProgress() {
        if (progressDialog == null)
            progressDialog = LoadingDialog.create(getActivity(), null);
        if (!progressDialog.isShowing())
            progressCount = 0;
        if (progressCount == 0)
            progressDialog.show();
        progressCount++;
    }

    /**
     * Dismisses only when the count reaches exactly zero. For example, two showProgress calls need
     * two hideProgress calls.
     */
    private void hideProgress() {
        this.progressCount--;
        if (progressCount == 0)
            progressDialog.dismiss();
    }

    /**
     * Creates a discussion the same way onActivityResult does, but with its own name search. It
     * walks the ungrouped teams in order, and each team whose name equals the current candidate
     * bumps the candidate once. For example, teams named base and then base plus "1" give base
     * plus "2".
     */
    private void createDiscussion() {
        IMClientApplication application = (IMClientApplication) getActivity().getApplication();
        String newDiscussionName = getString(R.string.new_discussion);
        // append a counter while an existing discussion already has the name
        int index = 1;
        for (Long i : IMClientApplication.getContactManager().getUngroupedTeams().getTeams()) {
            Team t = IMClientApplication.getTeamManager().getTeam(i, false);
            if (t != null && t.getName().equals(newDiscussionName)) {
                while (t.getName().equals(newDiscussionName)) {
                    newDiscussionName = getString(R.string.new_discussion) + index;
                    index++;
                }
            }
        }
        showProgress();
        List<Contact> selectedUserList = new ArrayList<Contact>();
        for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
            this.getContext().getApplicationContext();
            Contact co = IMClientApplication.getOnlineUserCache().loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true);
            selectedUserList.add(co);
        }
        IMClientApplication.getTeamManager().createDiscussion(newDiscussionName, selectedUserList, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean ok, int resultCode, JSONObject json) {
                hideProgress();
                if (!ok) {
                    if (json != null && json.containsKey("resultTag")) {
                        try {
                            Toast.makeText(getActivity(), json.getString("resultTag"), Toast.LENGTH_SHORT).show();
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        long resultId = json.getLong("resultID");
                        Team t = IMClientApplication.getTeamManager().getTeam(resultId, false);
                        if (t != null) {
                            ChatActivity.start(GroupFragment.this.getActivity(), t);
                            IMClientApplication.getRecentMessageManager().beginBatch();
                            try {
                                IMClientApplication.getRecentMessageManager().updateTeamMessage(t);
                            } finally {
                                IMClientApplication.getRecentMessageManager().endBatch();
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

    /**
     * Applies only when an adapter exists and has no sections. In select mode the empty text is
     * set, the action button hidden and the view made VISIBLE; otherwise the view is made
     * INVISIBLE. In all other cases the view is GONE.
     */
    private void updateStatusView() {
        if (statusView != null) {
            if (adapter != null && adapter.sections.size() == 0) {
                statusView.setActionButtonVisible(!selectMode);
                if (selectMode) {
                    statusView.setStatusText(getResources().getString(R.string.empty_informations));
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.INVISIBLE);
                }
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }
}
