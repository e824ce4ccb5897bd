/*
 * Shows the signed-in user's contacts, or the members of one team, as an expandable list with one
 * section per initial letter or team sub-group, plus a side index bar for jumping between
 * sections. The list cannot be built until the core service is bound. At that point updateAdapter
 * creates a UserSectionAdapter and attaches it. From then on, every notifyDataSetChanged on the
 * adapter rebuilds its sections through getSections, re-expands them and rebuilds the index bar.
 * Broadcasts about companies, friends, status, team members and app badges either schedule a
 * refresh or only update the new-contacts badge. The same fragment serves several modes: a picker
 * mode that reports choices to a selection listener, a blacklist mode with per-row delete buttons,
 * and a team mode where owners and admins can long-press a member to kick, promote, demote, mute
 * or unmute them through API requests.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.lifecycle.Lifecycle;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.LetterGroup;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.CancelAdminCallback;
import com.beltatra.net.ContactManager;
import com.beltatra.net.GagMemberCallback;
import com.beltatra.net.KickMemberCallback;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.SetAdminCallback;
import com.beltatra.net.TeamManager;
import com.beltatra.net.UngagMemberCallback;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListItemSingleLineTextView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kxh.vstyle.cn.R;

/**
 * The mode flags (teamMode, groupMode, selectMode, blacklistMode, showAtAll, showTopSection) are
 * plain fields. Callers must set them before the adapter is built or refreshed, because
 * getSections and getChildView read them on every rebuild.
 */
public class IndexesUsersFragment extends BaseFragment
        implements Lifecycle {
    /**
     * Title of the starred-friends section. The sort comparator in getSections maps it to "!" so
     * it sorts ahead of the letter sections.
     */
    private static final String STAR = "✩  星标好友";
    /**
     * Title of the section holding the own-device contact. The sort comparator maps it to a space,
     * which places it before the star section.
     */
    private static final String TOP = "↑";
    /**
     * Argument keys read in onCreateView; every flag defaults to false when it is absent or when
     * there are no arguments.
     */
    public static String KEY_SHOW_HEADER = "SHOW_HEADER";
    public static String KEY_SHOW_STRUCTURES = "SHOW_STRUCTURES";
    public static String KEY_SHOW_TEAMS = "SHOW_TEAMS";
    public static String KEY_BLACKLIST = "BLACKLIST";
    // The keys under the names the address book screens use: the actions are the header rows, the
    // contacts row is the organisation structure. Friends are always listed.
    public static final String ARGUMENT_SHOW_ACTIONS = "SHOW_HEADER";
    public static final String ARGUMENT_SHOW_CONTACTS = "SHOW_STRUCTURES";
    public static final String ARGUMENT_SHOW_BLACKLIST = "BLACKLIST";
    public static final String ARGUMENT_SHOW_FRIENDS = "SHOW_FRIENDS";
    /**
     * Team whose members are listed in team mode. It is also passed to each row and to the member
     * info screen, and long-press management needs it to be non-null.
     */
    public Team team;
    /**
     * Selects getSectionByTeam instead of the contact groups, and lets index entries be two
     * characters long (see getIndexLength).
     */
    public boolean teamMode;
    /**
     * Picker callback. In select mode it decides whether a row shows as chosen, and selectAll,
     * deselectAll and isEnabled walk every row through it.
     */
    public UserPickerActivity.UserSelectionListener selectionListener;
    /**
     * Set from arguments in onCreateView. It makes getSections list only the blacklist group,
     * gives rows a delete button, and shows an empty-state text when there are no sections.
     */
    private boolean blacklistMode = false;
    /**
     * Only matters in team mode. Sections then follow the team's sub-groups in their own order and
     * are not sorted.
     */
    private boolean groupMode = false;
    private boolean showHeader;
    private boolean showStructures;
    private boolean showTeams;
    private IOSTreeView treeView;
    private IndexSliderBar indexSlider;
    /**
     * Header row whose badge is refreshed by updateNewContactsBadge; it stays null when no header
     * is shown, which makes badge updates do nothing.
     */
    private ListItemSingleLineTextView newContactsItem;
    /**
     * Null until updateAdapter runs with a bound core service. It is created once per view, since
     * onCreateView clears it, and is then reused and refreshed in place.
     */
    UserSectionAdapter adapter;
    public boolean selectMode = false;
    /**
     * When set, getSections puts an extra section with an empty title at position 0, holding the
     * reserved at-all contact.
     */
    public boolean showAtAll = false;
    /**
     * Controls both the own-device section near the top and whether rows show user state: rows
     * hide state when this is false or in team mode.
     */
    public boolean showTopSection = true;
    private BlankStatusActionView statusView;
    /**
     * Member-management menu for team mode. It returns false, so the list handles the press
     * normally, whenever the conditions in the body are not met.
     */
    private AdapterView.OnItemLongClickListener longClickListener =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Long-press member management exists only in team mode with a team set. A
                    // shown menu consumes the long press, so lifting the finger opens no member.
                    if (teamMode && team != null) {
                        IMClientApplication app = (IMClientApplication) getActivity().getApplication();
                        IMClientApplication.getTeamManager();
                        // When TeamManager.isJoinedTeam reports true for this team, no menu is
                        // offered and the press is not consumed.
                        if (TeamManager.isJoinedTeam(team))
                            return false;
                        // Only user rows are ListItemView; section and header rows fall through to
                        // the final return false.
                        if (view instanceof ListItemView) {
                            ListItemView itemView = (ListItemView) view;
                            final Contact user = itemView.getUser();
                            if (user == null && itemView.getTeam() != team)
                                return false;

                            // Roles are found by comparing user ids with the team's owner and
                            // manager list. isMeAdmin requires !isMeOwner, so the owner is never
                            // counted as an admin as well.
                            boolean isMeOwner = (team.getOwner() == IMClientApplication.getAppManager().getCurrentUser().userId);
                            boolean isMeAdmin = (!isMeOwner && team.getManagerList() != null &&
                                    team.getManagerList().indexOf(IMClientApplication.getAppManager().getCurrentUser().userId) >= 0);
                            // Plain members get no menu at all.
                            if (!(isMeOwner || isMeAdmin))
                                return false;

                            // The target's roles decide which entries are offered. A missing
                            // manager or gag list counts as not admin or not muted.
                            boolean isUserOwner = team.getOwner() == user.userId;
                            boolean isUserAdmin = (team.getManagerList() != null &&
                                    team.getManagerList().indexOf(user.userId) >= 0);
                            boolean isUserMute = (team.getGagList() != null &&
                                    team.getGagList().indexOf(user.userId) >= 0);
                            String[] items;
                            // No one can manage the owner's row, and an admin's row can only be
                            // managed by the owner.
                            if (isUserOwner || (isUserAdmin && !isMeOwner))
                                return false;
                            // Entries depend on the caller's role and the team type; ORG and
                            // DISABLE teams never offer removal. For example, the owner pressing a
                            // plain member of another team type gets three entries: remove, add
                            // manager, mute. The owner pressing an admin in an ORG team gets only
                            // remove manager. An admin pressing a plain member of an ORG team gets
                            // only the mute or unmute entry.
                            if (isMeOwner && !isUserOwner) {
                                if (team.getType() == Team.TeamType.ORG
                                        || team.getType() == Team.TeamType.DISABLE) {
                                    if (isUserAdmin)
                                        items = new String[]{
                                                getActivity().getString(isUserAdmin ? R.string.remove_manager_from_team : R.string.add_manager_from_team)
                                        };
                                    else
                                        items = new String[]{getActivity().getString(isUserAdmin ? R.string.remove_manager_from_team : R.string.add_manager_from_team),
                                                getActivity().getString(isUserMute ? R.string.un_mute_somebody_in_team : R.string.mute_somebody_in_team)
                                        };
                                } else {
                                    if (isUserAdmin)
                                        items = new String[]{
                                                getActivity().getString(R.string.remove_user_from_team),
                                                getActivity().getString(isUserAdmin ? R.string.remove_manager_from_team : R.string.add_manager_from_team)
                                        };
                                    else
                                        items = new String[]{getActivity().getString(R.string.remove_user_from_team),
                                                getActivity().getString(isUserAdmin ? R.string.remove_manager_from_team : R.string.add_manager_from_team),
                                                getActivity().getString(isUserMute ? R.string.un_mute_somebody_in_team : R.string.mute_somebody_in_team)};
                                }
                            } else {
                                if (team.getType() == Team.TeamType.ORG
                                        || team.getType() == Team.TeamType.DISABLE) {
                                    items = new String[]{getActivity().getString(isUserMute ? R.string.un_mute_somebody_in_team : R.string.mute_somebody_in_team)};
                                } else {
                                    items = new String[]{getActivity().getString(R.string.remove_user_from_team),
                                            getActivity().getString(isUserMute ? R.string.un_mute_somebody_in_team : R.string.mute_somebody_in_team)};
                                }
                            }
                            // The click handler reads the chosen label back from this array by
                            // index.
                            final String[] finalItems = items;
                            // Tapping an entry closes the menu and runs the matching request; the
                            // cancel button only closes it.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).
                                    setNegativeButton(getActivity().getString(R.string.button_cancel), null).
                                    setTitle(R.string.manage_team_members).
                                    setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Roles are worked out again at tap time, so the
                                            // action is checked against the team's lists as they
                                            // are when the entry is chosen, not when the menu
                                            // opened.
                                            boolean isMeOwner = (team.getOwner() == IMClientApplication.getAppManager().getCurrentUser().userId);
                                            boolean isMeAdmin = (!isMeOwner && team.getManagerList() != null &&
                                                    team.getManagerList().indexOf(IMClientApplication.getAppManager().getCurrentUser().userId) >= 0);
                                            boolean isUserOwner = team.getOwner() == user.userId;
                                            boolean isUserAdmin = (team.getManagerList() != null &&
                                                    team.getManagerList().indexOf(user.userId) >= 0);
                                            boolean isUserMute = (team.getGagList() != null &&
                                                    team.getGagList().indexOf(user.userId) >= 0);

                                            if (isUserOwner || (isUserAdmin && !isMeOwner))
                                                return;

                                            // The action is identified by comparing the tapped
                                            // label with the resource strings, so each menu label
                                            // must stay distinct from the others.
                                            if (finalItems[which].equals(getActivity().getString(R.string.remove_user_from_team))) {
                                                // Kicking needs a second confirmation dialog; the
                                                // request is only sent from its OK button.
                                                if (isMeOwner || isMeAdmin) {
                                                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                                    alert.setTitle(getActivity().getResources().getString(R.string.title_hint));
                                                    alert.setMessage(getActivity().getString(R.string.remove_user_from_team) + "?");
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            TeamManager teamManager = IMClientApplication.getTeamManager();
                                                            ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                                                @Override
                                                                public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                                                                    if (!ok)
                                                                        Toast.makeText(getActivity(), getString(R.string.remove_user_from_team_fail), Toast.LENGTH_LONG).show();
                                                                    else
                                                                        Toast.makeText(getActivity(), getString(R.string.remove_user_from_team_ok), Toast.LENGTH_LONG).show();
                                                                    return true;
                                                                }
                                                            };
                                                            // Each team request sends the team id and the target
                                                            // member's user id.
                                                            HashMap<String, Object> params = new HashMap<>(2);
                                                            params.put("TeamID", team.getId());
                                                            params.put("Member", user.userId);
                                                            // The Kick/SetAdmin/CancelAdmin/Gag callback classes
                                                            // get the team manager, team and user along with the
                                                            // toast callback; the toast reports success or
                                                            // failure from the ok flag.
                                                            ApiHelper.getInstance().sendRequest("/api/Team/KickMemeber", params, true, false,
                                                                    new KickMemberCallback(teamManager, team, user, callback));
                                                        }
                                                    });
                                                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    });
                                                    alert.setIcon(android.R.drawable.ic_dialog_info);
                                                    alert.show();
                                                }
                                            } else if (finalItems[which].equals(getActivity().getString(R.string.remove_manager_from_team))
                                                    || finalItems[which].equals(getActivity().getString(R.string.add_manager_from_team))) {
                                                // Only the owner may change managers. Both the add
                                                // and remove labels lead here, and the current
                                                // isUserAdmin value, not the label, decides whether
                                                // SetAdmin or CancelAdmin is sent.
                                                if (isMeOwner) {
                                                    if (isUserAdmin) {
                                                        TeamManager teamManager = IMClientApplication.getTeamManager();
                                                        ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                                            @Override
                                                            public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                                                                if (!ok)
                                                                    Toast.makeText(getActivity(), getString(R.string.remove_manager_from_team_fail), Toast.LENGTH_LONG).show();
                                                                else
                                                                    Toast.makeText(getActivity(), getString(R.string.remove_manager_from_team_ok), Toast.LENGTH_LONG).show();
                                                                return true;
                                                            }
                                                        };
                                                        HashMap<String, Object> params = new HashMap<>(2);
                                                        params.put("TeamID", team.getId());
                                                        params.put("Member", user.userId);
                                                        ApiHelper.getInstance().sendRequest("/api/Team/CancelAdmin", params, true, false,
                                                                new CancelAdminCallback(teamManager, team, user, callback));
                                                    } else {
                                                        TeamManager teamManager = IMClientApplication.getTeamManager();
                                                        ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                                            @Override
                                                            public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                                                                if (!ok)
                                                                    Toast.makeText(getActivity(), getString(R.string.add_manager_from_team_fail), Toast.LENGTH_LONG).show();
                                                                else
                                                                    Toast.makeText(getActivity(), getString(R.string.add_manager_from_team_ok), Toast.LENGTH_LONG).show();
                                                                return true;
                                                            }
                                                        };
                                                        HashMap<String, Object> params = new HashMap<>(2);
                                                        params.put("TeamID", team.getId());
                                                        params.put("Member", user.userId);
                                                        ApiHelper.getInstance().sendRequest("/api/Team/SetAdmin", params, true, false,
                                                                new SetAdminCallback(teamManager, team, user, callback));
                                                    }
                                                }
                                            } else if (finalItems[which].equals(getActivity().getString(R.string.mute_somebody_in_team))) {
                                                // Mute is sent with Gag "1", and only if the member
                                                // is not already in the gag list at tap time.
                                                if (!isUserMute) {
                                                    TeamManager teamManager = IMClientApplication.getTeamManager();
                                                    ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                                        @Override
                                                        public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                                                            if (!ok)
                                                                Toast.makeText(getActivity(), getString(R.string.add_mute_from_team_fail), Toast.LENGTH_LONG).show();
                                                            else
                                                                Toast.makeText(getActivity(), getString(R.string.add_mute_from_team_ok), Toast.LENGTH_LONG).show();
                                                            return true;
                                                        }
                                                    };
                                                    HashMap<String, Object> params = new HashMap<>(2);
                                                    params.put("TeamID", team.getId());
                                                    params.put("Member", user.userId);
                                                    params.put("Gag", "1");
                                                    ApiHelper.getInstance().sendRequest("/api/Team/ChangeMemberGag", params, true, false,
                                                            new GagMemberCallback(teamManager, team, user, callback));
                                                }
                                            } else if (finalItems[which].equals(getActivity().getString(R.string.un_mute_somebody_in_team))) {
                                                // Unmute is sent with Gag "0", and only if the
                                                // member is currently in the gag list.
                                                if (isUserMute) {
                                                    TeamManager teamManager = IMClientApplication.getTeamManager();
                                                    ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                                                        @Override
                                                        public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                                                            if (!ok)
                                                                Toast.makeText(getActivity(), getString(R.string.remove_mute_from_team_fail), Toast.LENGTH_LONG).show();
                                                            else
                                                                Toast.makeText(getActivity(), getString(R.string.remove_mute_from_team_ok), Toast.LENGTH_LONG).show();
                                                            return true;
                                                        }
                                                    };
                                                    HashMap<String, Object> params = new HashMap<>(2);
                                                    params.put("TeamID", team.getId());
                                                    params.put("Member", user.userId);
                                                    params.put("Gag", "0");
                                                    ApiHelper.getInstance().sendRequest("/api/Team/ChangeMemberGag", params, true, false,
                                                            new UngagMemberCallback(teamManager, team, user, callback));
                                                }
                                            }
                                        }
                                    }).create();
                            // The menu is anchored to the bottom of the screen.
                            dialog.getWindow().setGravity(Gravity.BOTTOM);
                            dialog.show();
                            // Consuming the long press stops the list from also treating it as a
                            // normal click.
                            return true;
                        }
                    }
                    return false;
                }
            };

    private UserPickerActivity.UserSelectionListener getSelectionListener() {
        return selectionListener;
    }

    private void setSelectionListener(UserPickerActivity.UserSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private boolean isShowAtAll() {
        return showAtAll;
    }

    private void enableAtAll() {
        showAtAll = true;
    }

    private boolean isGroupMode() {
        return groupMode;
    }

    /**
     * Group mode changes how sections are laid out, so an existing adapter is rebuilt straight
     * away.
     */
    public final void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
        if (adapter != null)
            updateAdapter();
    }

    /**
     * The adapter's notifyDataSetChanged rebuilds sections and the index bar, so this is a full
     * refresh, not just a redraw.
     */
    public final void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    private void enableSelectMode() {
        selectMode = true;
    }

    private void setShowTopSection(boolean showTop) {
        showTopSection = showTop;
    }

    private boolean isTeamMode() {
        return teamMode;
    }

    private void enableTeamMode() {
        teamMode = true;
    }

    private Team getTeam() {
        return team;
    }

    /**
     * Rebuilds through updateAdapter so sections reflect the new team's members.
     */
    private void setTeam(Team team) {
        this.team = team;
        updateAdapter();
    }

    @Override
    protected final void addReceiverActions(IntentFilter filter) {
        filter.addAction(BroadcastActions.companyReady());
        filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.statusReady());
        filter.addAction(BroadcastActions.teamMemberReady());
        filter.addAction(BroadcastActions.appsBadgesReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        if (!intent.getAction().endsWith(BroadcastActions.teamMemberReady())
                || (team != null && intent.getLongExtra(BroadcastActions.teamId(), 0) == team.getId())) {
            if (intent.getAction().equals(BroadcastActions.appsBadgesReady())) {
                updateNewContactsBadge();
            } else
                scheduleRefresh();
        }
    }

    @Override
    protected final void onRefreshData() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateNewContactsBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        if (treeView != null)
            updateAdapter();
        else
            updateStatusView();
    }

    @Override
    public final void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indexes_users, container, false);

        indexSlider = (IndexSliderBar) view.findViewById(R.id.tree_view_index_users_slider);
        indexSlider.setTextView((TextView) view.findViewById(R.id.text_indexes_label));
        // Jumping by letter scrolls to the first section whose index prefix matches the touched
        // entry, ignoring case; sections with no match are skipped.
        indexSlider.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(final String s) {
                // positioning
                if (adapter != null) {
                    int groupCount = adapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        UserSectionAdapter.UserSection section = adapter.getGroup(i);
                        // The prefix length comes from getIndexLength, so in team mode up to two
                        // characters are compared, matching how the index entries were built.
                        if (section.getTitle().substring(0, getIndexLength(section)).equalsIgnoreCase(s)) {
                            treeView.setSelectedGroup(i);
                            break;
                        }
                    }
                }
            }
        });

        treeView = (IOSTreeView) view.findViewById(R.id.tree_view_index_users);
        // Pinned header view that IOSTreeView fills through configureTreeHeader with the current
        // section's title.
        treeView.setHeaderView(new ListSectionView(getActivity().getBaseContext()));
        treeView.setGroupIndicator(null);
        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Child rows are always ListItemView instances created in getChildView, so the
                // cast holds.
                handleChildClick((ListItemView) view, groupPosition, childPosition);

                return true;
            }
        });

        treeView.setOnItemLongClickListener(longClickListener);

        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);
        // Modes must be read here, before the adapter is built at the end of this method, because
        // getSections and getChildView read blacklistMode.
        if (getArguments() != null) {
            blacklistMode = getArguments().getBoolean(KEY_BLACKLIST, false);
            showHeader = getArguments().getBoolean(KEY_SHOW_HEADER, false);
            showStructures = getArguments().getBoolean(KEY_SHOW_STRUCTURES, false);
            showTeams = getArguments().getBoolean(KEY_SHOW_TEAMS, false);
        }

        // All header rows are added before the adapter is attached, which happens in
        // updateAdapter at the end of this method. On older Android versions, ListView does
        // not allow addHeaderView after setAdapter, so this order must be kept.
        if (showHeader) {
            // The new-contacts row opens the app with id 197 and clears that app's unread count in
            // the notify manager.
            newContactsItem = new ListItemSingleLineTextView(getActivity());
            newContactsItem.getIconImage().setImageResource(R.drawable.icon_addressbook_new_friends);
            newContactsItem.getTextView().setText(getActivity().getString(R.string.new_contacts));
            newContactsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo appInfo = ((IMClientApplication) getActivity().
                            getApplication()).getAppsManager().
                            getAppById(197L);

                    AppLauncher.openApp(getActivity(), appInfo, null, null, null, true, false);
                    IMClientApplication.getNotifyManager().
                            clearUnread(Message2.SessionType.APP_MESSAGE, 197L);
                }
            });
            treeView.addHeaderView(newContactsItem);

            // The structure and teams rows only appear together with the new-contacts row, since
            // both checks sit inside the showHeader block.
            if (showStructures) {
                ListItemSingleLineTextView item = new ListItemSingleLineTextView(getActivity());
                item.getIconImage().setImageResource(R.drawable.icon_addressbook_structure_friends);
                item.getTextView().setText(getActivity().getString(R.string.address_book_structure_friends));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddressBookContainerActivity.startWithType(
                                getActivity(), AddressBookContainerActivity.ContainerType.STRUCTURE_USERS);
                    }
                });
                treeView.addHeaderView(item);
            }

            if (showTeams) {
                ListItemSingleLineTextView item = new ListItemSingleLineTextView(getActivity());
                item.getIconImage().setImageResource(R.drawable.icon_addressbook_teams);
                item.getTextView().setText(getActivity().getString(R.string.address_book_teams_and_discussions));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddressBookContainerActivity.startWithType(getActivity(), AddressBookContainerActivity.ContainerType.ALL_TEAMS);
                    }
                });
                treeView.addHeaderView(item);
            }
            // Sets the initial badge so the row does not wait for the next badge broadcast.
            updateNewContactsBadge();
        }

        new StringBuilder("onCreateView binder = ").append(coreService).append(" needTreeViewHeader = ").append(showHeader);
        Logger2.d();
        // A recreated view has a new tree view, so the old adapter is dropped and updateAdapter
        // builds and attaches a fresh one to it.
        adapter = null;
        updateAdapter();
        return view;
    }

    /**
     * Takes the contact at the given position off the blacklist. The list is rebuilt whatever the
     * outcome, after a toast reports success or failure.
     */
    private void removeUser(final int groupPosition, final int childPosition) {
        Contact contact = adapter.getChild(groupPosition, childPosition);
        ((IMClientApplication) getActivity().getApplication()).getContactManager().removeBlacklist(contact, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean ok, int error, JSONObject contentJson) {
                if (!ok)
                    Toast.makeText(getActivity(), getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    /**
     * In select mode a tap toggles the row. selectUser can refuse, and the row then stays
     * unchosen. Outside select mode, the own-device contact opens a chat and any other contact
     * opens its info screen in the context of the current team, which may be null.
     */
    private void handleChildClick(ListItemView itemWrapper, final int groupPosition, final int position) {
        Contact c = adapter.getChild(groupPosition, position);
        if (selectMode) {
            if (selectionListener != null) {
                if (itemWrapper.chosen) {
                    selectionListener.deselectUser(c.userId);
                    itemWrapper.setChoose(false);
                } else if (selectionListener.selectUser(c.userId))
                    itemWrapper.setChoose(true);

                // Rebuilding redraws every row, so their chosen marks match the listener's state
                // again.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else {
            if (c.userId == ContactManager.MY_DEVICE_USER_ID)
                ChatActivity.start(getActivity(), c);
            else
                ObjectInfoActivity.startForUserInTeam(getActivity(), c, team);
        }
    }

    /**
     * Length of a section's index entry. In team mode it is the title's first two characters, or
     * fewer for a shorter title: "Sales" gives "Sa" and "B" gives "B". Outside team mode it is
     * always one character.
     */
    private int getIndexLength(UserSectionAdapter.UserSection userSection) {
        if (teamMode) {
            return userSection.getTitle().length() >= INDEX_LENGTH ? INDEX_LENGTH : userSection.getTitle().length();
        }

        return 1;
    }

    /**
     * Maximum index-entry length in team mode, read only by getIndexLength.
     */
    private static int INDEX_LENGTH = 2;

    /**
     * Shows the badge text the apps manager gives for app 197; an empty badge is set when that app
     * is not known.
     */
    private void updateNewContactsBadge() {
        if (newContactsItem != null) {
            AppInfo appInfo = ((IMClientApplication) getActivity()
                    .getApplication()).getAppsManager().getAppById(197L);
            if (appInfo != null)
                newContactsItem.setBadge(
                        ((IMClientApplication) getActivity().getApplication()).
                                getAppsManager().getBadgeText(appInfo));
            else
                newContactsItem.setBadge("");
        }
    }

    /**
     * Builds the same three header rows as onCreateView, but only the structure and teams rows are
     * gated by flags. As with onCreateView, header views have to be added before the adapter is
     * attached.
     */
    private void addHeaderItems() {
        newContactsItem = new ListItemSingleLineTextView(getActivity());
        newContactsItem.getIconImage().setImageResource(R.drawable.icon_addressbook_new_friends);
        newContactsItem.getTextView().setText(getActivity().getString(R.string.new_contacts));
        newContactsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppInfo appInfo = ((IMClientApplication) getActivity().
                        getApplication()).getAppsManager().
                        getAppById(197L);

                AppLauncher.openApp(getActivity(), appInfo, null, null, null, true, false);
                IMClientApplication.getNotifyManager().
                        clearUnread(Message2.SessionType.APP_MESSAGE, 197L);
            }
        });
        treeView.addHeaderView(newContactsItem);

        if (showStructures) {
            ListItemSingleLineTextView item = new ListItemSingleLineTextView(getActivity());
            item.getIconImage().setImageResource(R.drawable.icon_addressbook_structure_friends);
            item.getTextView().setText(getActivity().getString(R.string.address_book_structure_friends));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddressBookContainerActivity.startWithType(getActivity(), AddressBookContainerActivity.ContainerType.STRUCTURE_USERS);
                }
            });
            treeView.addHeaderView(item);
        }

        if (showTeams) {
            ListItemSingleLineTextView item = new ListItemSingleLineTextView(getActivity());
            item.getIconImage().setImageResource(R.drawable.icon_addressbook_teams);
            item.getTextView().setText(getActivity().getString(R.string.address_book_teams_and_discussions));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddressBookContainerActivity.startWithType(getActivity(), AddressBookContainerActivity.ContainerType.ALL_TEAMS);
                }
            });
            treeView.addHeaderView(item);
        }
        updateNewContactsBadge();
    }

    /**
     * Does nothing until the core service is bound. The first call creates and attaches the
     * adapter and then expands it and builds indexes. Later calls refresh it in place, and outside
     * team mode they first swap in the application's current ContactManager when it is no longer
     * the one the adapter holds.
     */
    public final void updateAdapter() {
        if (teamMode && coreService != null) {
            if (adapter == null) {
                ContactManager contactManager = ((IMClientApplication) getActivity().getApplication()).getContactManager();
                Context context = getActivity().getBaseContext();
                adapter = new UserSectionAdapter(contactManager, context);
                treeView.setAdapter(adapter);
                expandAndBuildIndexes();
            } else
                adapter.notifyDataSetChanged();
        } else if (coreService != null) {
            if (adapter == null) {
                ContactManager contactManager = ((IMClientApplication) getActivity().getApplication()).getContactManager();
                Context context = getActivity().getBaseContext();
                adapter = new UserSectionAdapter(contactManager, context);
                treeView.setAdapter(adapter);
                expandAndBuildIndexes();
            } else {
                if (adapter.getContacts() != ((IMClientApplication) getActivity().getApplication()).getContactManager())
                    adapter.setContacts(((IMClientApplication) getActivity().getApplication()).getContactManager());

                adapter.notifyDataSetChanged();
            }
        }
        // Runs on every path, so the empty-state view also updates when the service is not bound
        // yet.
        updateStatusView();
    }

    /**
     * Opens every section and rebuilds the index bar with one entry per section, plus its full
     * title as caption. Sections titled "↑", "A" and "B" give entries "↑", "A", "B". The bar is
     * made INVISIBLE, keeping its space, when it has one entry or none. The adapter calls this
     * after every rebuild.
     */
    private void expandAndBuildIndexes() {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            treeView.expandGroup(i);
        }

        // build up index bar
        if (adapter != null) {
            groupCount = adapter.getGroupCount();
            String[] idx = new String[groupCount];
            String[] capts = new String[groupCount];
            for (int i = 0; i < groupCount; i++) {
                UserSectionAdapter.UserSection userSection = adapter.getGroup(i);
                idx[i] = userSection.getTitle().substring(0, getIndexLength(userSection));
                capts[i] = userSection.getTitle();
            }
            indexSlider.setIndexes(idx);
            indexSlider.setCaptionIndexes(capts);
        }
        indexSlider.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same index-bar rebuild as expandAndBuildIndexes, without expanding any section.
     */
    private void buildIndexes() {
        // build up index bar
        if (adapter != null) {
            int groupCount = adapter.getGroupCount();
            String[] idx = new String[groupCount];
            String[] capts = new String[groupCount];
            for (int i = 0; i < groupCount; i++) {
                UserSectionAdapter.UserSection userSection = adapter.getGroup(i);
                idx[i] = userSection.getTitle().substring(0, getIndexLength(userSection));
                capts[i] = userSection.getTitle();
            }
            indexSlider.setIndexes(idx);
            indexSlider.setCaptionIndexes(capts);
        }
        indexSlider.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shows an empty-state text only when the adapter exists and has no sections. Select mode
     * takes precedence over blacklist mode when both are set; in any other case the view is
     * hidden.
     */
    private void updateStatusView() {
        if (statusView != null) {
            if (selectMode && adapter != null && adapter.sections.size() == 0) {
                statusView.setActionButtonVisible(false);
                statusView.setStatusText(getResources().getString(R.string.not_exists_any_contacts));
                statusView.setVisibility(View.VISIBLE);
            } else if (blacklistMode && adapter != null && adapter.sections.size() == 0) {
                statusView.setActionButtonVisible(false);
                statusView.setStatusText(getResources().getString(R.string.empty_informations));
                statusView.setVisibility(View.VISIBLE);
            } else
                statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Two-level adapter. Groups are UserSection objects that hold ordered user ids, and each child
     * id is resolved to a Contact through the online user cache when it is requested. The section
     * list is rebuilt from scratch by getSections on construction, on setContacts and on every
     * notifyDataSetChanged.
     */
    public final class UserSectionAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter, Serializable {
        public final ContactManager getContacts() {
            return contacts;
        }

        /**
         * Rebuilds sections from the new manager straight away; updateAdapter follows it with
         * notifyDataSetChanged, which rebuilds again and updates the list.
         */
        public final void setContacts(ContactManager contactManager) {
            contacts = contactManager;

            getSections();
        }

        private Context context;
        private ContactManager contacts;
        /**
         * Section order here is the display order after getSections sorts and inserts.
         */
        private ArrayList<UserSection> sections = new ArrayList<UserSection>();

        /**
         * Used only as a set of user ids already placed, with null values. Because of it, a
         * contact found in several groups appears in the first section that takes it and in no
         * other.
         */
        private LongSparseArray<Contact> users = new LongSparseArray<Contact>();

        @Override
        public final void notifyDataSetChanged() {
            getSections();

            super.notifyDataSetChanged();
            expandAndBuildIndexes();
        }

        public UserSectionAdapter(ContactManager contacts, Context context) {
            super();
            this.context = context;
            this.contacts = contacts;

            getSections();
        }

        /**
         * Without group mode, sections copy the team's letter groups, each id list cloned so later
         * edits to a section do not alter the team's lists. In group mode there is one section per
         * top-level sub-group, in its own order, with that group's direct users. A final "#"
         * section holds the root group's own users when it has any.
         */
        private void getSectionByTeam() {
            if (team != null && team.getMemberList() != null) {
                if (!groupMode) {
                    // arrange team memberList according to display name
                    for (LetterGroup letterGroup : team.getLetterSections(context.getApplicationContext())) {
                        UserSection section = new UserSection();
                        section.setTitle(letterGroup.getLetter());
                        ArrayList<Long> users = (ArrayList<Long>) letterGroup.getUsers().clone();
                        section.setUsers(users);
                        sections.add(section);
                    }

                } else {
                    // arrange team memberList and groups
                    UserGroup rootGroup = team.getUserGroup();
                    getActivity().getApplication();

                    for (int j = 0; j < rootGroup.getGroups().size(); j++) {
                        UserGroup userGroup = rootGroup.getGroups().get(j);
                        UserSection section = new UserSection();
                        section.setTitle(userGroup.getName());
                        section.setGroup(userGroup);
                        sections.add(section);
                        for (int k = 0; k < userGroup.getUsers().size(); k++)
                            section.getUsers().add(userGroup.getUsers().get(k));

                    }

                    if (rootGroup.getUsers().size() > 0) {
                        UserSection section = new UserSection();
                        section.setTitle("#");
                        section.setGroup(rootGroup);
                        sections.add(section);
                        for (int k = 0; k < rootGroup.getUsers().size(); k++)
                            section.getUsers().add(rootGroup.getUsers().get(k));
                    }
                }
            }
        }

        /**
         * Walks the group and then every nested group recursively. Each new contact goes into the
         * section for the first letter of its initials, or of its display name when it has no
         * initials, upper-cased. Anything outside A–Z, or a contact with neither name, goes to
         * "#". For example, initials "zh" give "Z", and a display name "3D" gives "#". A missing
         * section is created at the end, to be ordered later by the sort.
         */
        private void getSectionByUserGroup(UserGroup userGroup) {
            for (Long uid : userGroup.getUsers()) {
                Contact contact = OnlineUserCache.getInstance().loadUser(uid, true, true);
                // Contacts already placed in an earlier section or group are skipped entirely.
                if (users.indexOfKey(contact.userId) < 0) {
                    users.put(contact.userId, null);
                    String title = "#";
                    String tmpTitle = contact.getPreferredInitials();
                    if (tmpTitle != null && tmpTitle.length() != 0)
                        title = tmpTitle.substring(0, 1).toUpperCase();
                    else {
                        tmpTitle = contact.getDisplayName();
                        if (tmpTitle != null && tmpTitle.length() != 0)
                            title = tmpTitle.substring(0, 1).toUpperCase();
                    }
                    if (title.charAt(0) < 'A' || title.charAt(0) > 'Z')
                        title = "#";
                    boolean found = false;
                    UserSection section = null;
                    for (int i = 0; i < sections.size(); i++) {
                        section = sections.get(i);
                        if (section.getTitle().equals(title)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        section = new UserSection();
                        section.setTitle(title);
                        sections.add(section);
                    }

                    if (!section.getUsers().contains(contact.userId))
                        section.getUsers().add(contact.userId);

                }

            }

            for (int i = 0; i < userGroup.getGroups().size(); i++) {
                UserGroup tmpGroup = userGroup.getGroups().get(i);
                getSectionByUserGroup(tmpGroup);
            }
        }

        /**
         * Both the section list and the seen-id set are cleared first, so each call starts from
         * nothing. Team mode and blacklist mode each use a single source. Otherwise the order is:
         * star group, device row, friends, then custom groups. Because starred users are marked as
         * seen first, a starred friend shows only under the star title.
         */
        private void getSections() {
            sections.clear();
            users.clear();

            if (teamMode)
                getSectionByTeam();
            else {
                if (blacklistMode) {
                    getSectionByUserGroup(contacts.blacklistGroup);
                } else {
                    // The star section is added whenever the star group has members, even if every
                    // one of them is blacklisted or already seen and it ends up empty.
                    if (contacts.starGroup.getCount() > 0) {
                        UserSection section = new UserSection();
                        section.setTitle(STAR);
                        section.setGroup(null);
                        sections.add(section);

                        for (Long uid : contacts.starGroup.getUsers()) {
                            Contact contact = OnlineUserCache.getInstance().loadUser(uid, true, true);
                            if (users.indexOfKey(contact.userId) < 0 && !contacts.isBlacklisted(contact)) {
                                users.put(contact.userId, null);
                                section.getUsers().add(contact.userId);
                            }
                        }
                    }
                    // The device row is added only when the config allows it and showTopSection is
                    // set, and it is not checked against the seen set.
                    if (showTopSection && AppConfig.isComputerDeviceShown(getActivity().getApplicationContext())) {
                        UserSection section = new UserSection();
                        section.setTitle(TOP);
                        section.setGroup(null);
                        sections.add(section);
                        Contact contact = ((IMClientApplication) getActivity().getApplication())
                                .getOnlineUserCache().loadUser(ContactManager.MY_DEVICE_USER_ID, true, true);
                        section.getUsers().add(contact.userId);
                    }
                    getSectionByUserGroup(contacts.friendsGroup);
                    for (int i = 0; i < contacts.customGroups.size(); i++) {
                        UserGroup group = contacts.customGroups.get(i);
                        getSectionByUserGroup(group);
                    }
                }
            }

            try {
                // Sorting is skipped only in team group mode. Otherwise "#" maps to "_", "↑" to a
                // space and the star title to "!", so that, for example, titles "B", "#", "↑" and
                // the star title end up as "↑", star, "B", "#".
                if (!teamMode || !groupMode)
                    Collections.sort(sections, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            UserSection userSection1 = (UserSection) lhs;
                            UserSection userSection2 = (UserSection) rhs;
                            String leftKey = userSection1.getTitle();
                            String rightKey = userSection2.getTitle();
                            if (leftKey.equals("#"))
                                leftKey = "_";
                            if (rightKey.equals("#"))
                                rightKey = "_";
                            if (leftKey.equals(TOP))
                                leftKey = " ";
                            if (rightKey.equals(TOP))
                                rightKey = " ";
                            if (leftKey.equals(STAR))
                                leftKey = "!";
                            if (rightKey.equals(STAR))
                                rightKey = "!";
                            return leftKey.compareTo(rightKey);

                        }
                    });
            } finally {
                // The at-all section is inserted at index 0 after sorting, so it always leads the
                // list. Being in finally, it is added even when the sort throws. Its contact is
                // the reserved id, loaded from the cache, with its real name set to the at-all
                // label.
                if (showAtAll) {
                    UserSection section = new UserSection();
                    section.setTitle("");
                    section.setGroup(null);
                    sections.add(0, section);
                    IMClientApplication app = (IMClientApplication) getActivity().getApplication();
                    Contact contact = app.getOnlineUserCache().loadUser(ContactManager.RESERVED_ID, true, true);
                    contact.setRealName(app.getString(R.string.at_all_team_members));
                    section.getUsers().add(contact.userId);
                }
            }
        }

        @Override
        public Contact getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0)
                return null;

            return ((IMClientApplication) getActivity().getApplication())
                    .getOnlineUserCache()
                    .loadUser(sections.get(groupPosition).getUsers().get(childPosition), true, true);
        }

        /**
         * Returns the stored user id without loading a contact, and 0 for a negative group; the
         * select-all methods rely on this.
         */
        public final Long getRealChildId(int groupPosition, int childPosition) {
            if (groupPosition < 0)
                return new Long(0);
            return sections.get(groupPosition).getUsers().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 31 + childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition < 0)
                return 0;
            return sections.get(groupPosition).getUsers().size();
        }

        @Override
        public UserSection getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            updateStatusView();
            return sections.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * One list section: a title, the UserGroup it came from (set in group mode, null for the
         * star, device and at-all sections) and an ordered list of user ids.
         */
        private final class UserSection {

            private ArrayList<Long> users = new ArrayList<Long>();
            private String title;
            private UserGroup group;

            private UserGroup getGroup() {
                return group;
            }

            private void setGroup(UserGroup pGroup) {
                this.group = pGroup;
            }

            private String getTitle() {
                return title;
            }

            private void setTitle(String title) {
                this.title = title;
            }

            /**
             * Replaces the id list; getSectionByTeam passes in a clone so the section owns its
             * list.
             */
            private void setUsers(ArrayList<Long> users) {
                this.users = users;
            }

            private ArrayList<Long> getUsers() {
                return users;
            }
        }

        /**
         * Recycled rows keep the settings made at creation, namely blacklist mode, the
         * delete-button title and the right spacing. The spacing is chosen from the index bar's
         * visibility at that moment, so a row created while the bar was hidden keeps no space for
         * it. User, chosen state and listeners are set again on every bind.
         */
        @Override
        public View getChildView(final int groupPosition, final int position, boolean isLastChild,
                                 View convertView, ViewGroup viewGroup) {

            final View view;
            if (convertView == null) {
                view = new ListItemView(context, blacklistMode);
                ((ListItemView) view).setShowRightSpace(indexSlider.getVisibility() == View.VISIBLE);
                if (blacklistMode)
                    ((ListItemView) view).setTextDeleteButtonTitle(getString(R.string.remove_user_from_black_list));
            } else
                view = convertView;
            Contact contact = getChild(groupPosition, position);

            ((ListItemView) view).setDontShowUserState(teamMode || !showTopSection);
            ((ListItemView) view).setUser(contact, team, getGroup(groupPosition).getGroup());
            // In select mode the chosen mark always comes from the listener, so a reused row
            // cannot carry over the state of the contact it last showed.
            if (selectMode && selectionListener != null)
                ((ListItemView) view).setChoose(selectionListener.isUserSelected(contact.userId));
            // In blacklist mode the row handles its own clicks. The listeners are set again on
            // each bind so they capture the positions the row shows now.
            if (blacklistMode) {
                ((ListItemView) view).setOnClickDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeUser(groupPosition, position);
                    }
                });
                ((ListItemView) view).setOnClickItemListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleChildClick((ListItemView) view, groupPosition, position);
                    }
                });
            }
            this.getClass().getName();
            new StringBuilder("getChildView groupPosition = ").append(groupPosition).append(", childPosition = ").append(position);
            Logger2.d();
            return view;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            View ret = null;
            if (convertView == null)
                ret = new ListSectionView(context);
            else
                ret = convertView;

            ((ListSectionView) ret).setTitle(getGroup(groupPosition).getTitle());
            return ret;
        }

        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            final int childCount = getChildrenCount(groupPosition);
            if (groupPosition < 0)
                return 0;
            if (childPosition == childCount - 1) {
                return 2;
            } else if (childPosition == -1
                    && !treeView.isGroupExpanded(groupPosition)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void configureTreeHeader(View header, int groupPosition,
                                        int childPosition, int alpha) {
            if (groupPosition >= 0)
                ((ListSectionView) header).setTitle(getGroup(groupPosition).getTitle());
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
            scheduleRefresh();
        }
    }

    @Override
    protected final void onDataReady() {
    }

    @Override
    public final void selectAll() {
        if (selectionListener != null && adapter != null) {
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                int childCount = adapter.getChildrenCount(i);
                for (int j = 0; j < childCount; j++) {
                    Long id = adapter.getRealChildId(i, j);
                    if (!selectionListener.selectUser(id)) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void deselectAll() {
        if (selectionListener != null && adapter != null) {
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                int childCount = adapter.getChildrenCount(i);
                for (int j = 0; j < childCount; j++) {
                    Long id = adapter.getRealChildId(i, j);
                    selectionListener.deselectUser(id);
                    if (UserPickerToolbar.getObjects().size() == 0) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isEnabled() {
        boolean allSelected = false;
        if (selectionListener != null) {
            allSelected = true;
            int groupCount = adapter.getGroupCount();
            int count = 0;
            for (int i = 0; i < groupCount; i++) {
                int childCount = adapter.getChildrenCount(i);
                for (int j = 0; j < childCount; j++) {
                    Long id = adapter.getRealChildId(i, j);
                    count++;
                    if (!selectionListener.isUserSelected(id))
                        return false;
                }
            }
            if (count == 0)
                allSelected = false;
        }
        return allSelected;
    }

    @Override
    public final boolean hasUsers() {
        boolean find = false;
        int groupCount = adapter.getGroupCount();
        int count = 0;
        for (int i = 0; i < groupCount; i++) {
            int childCount = adapter.getChildrenCount(i);
            count += childCount;
        }
        if (count > 0)
            find = true;
        return find;
    }
}
