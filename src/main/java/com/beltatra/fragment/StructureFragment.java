package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.lifecycle.Lifecycle;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.model.UserGroup;
import com.beltatra.net.ContactManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.net.TeamManager;
import com.beltatra.service.CoreService;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * The organisation tree, one level at a time: the sub-groups of the current group, then its
 * members. A group row opens that group; the first row goes back up. A member row opens the
 * member's profile, or in selectMode toggles the member through selectionListener.
 *
 * Arguments: ARGUMENT_TEAM (a team's tree, else the organisation), ARGUMENT_ONLY_SHOW_MY_COMPANY
 * (the user's own company rather than all of it) and ARGUMENT_TOP_GROUP (the group to open).
 * Without arguments (the contacts tab) it shows the whole organisation.
 */
public class StructureFragment extends BaseFragment implements Lifecycle {

    public interface StructureTitleListener {
        void onTitleChanged(String title);
    }

    public long teamId;
    public long groupId;
    public UserGroup cachedTree;
    public boolean selectMode = false;
    public UserPickerActivity.UserSelectionListener selectionListener;
    public StructureTitleListener titleListener;

    private boolean onlyMyCompany = false;
    /**
     * The groups above the current one, nearest last, so the up row can go back.
     */
    private final ArrayList<Long> parents = new ArrayList<Long>();
    private ListView listView;
    private BlankStatusActionView statusView;
    private final StructureAdapter adapter = new StructureAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_structure, container, false);
        Bundle args = getArguments();
        if (args != null && teamId == 0 && groupId == 0) {
            onlyMyCompany = args.getBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", true);
            teamId = args.getLong("ARGUMENT_TEAM", 0);
            groupId = args.getLong("ARGUMENT_TOP_GROUP", 0);
        }
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setActionButtonVisible(false);
        statusView.setStatusText(getString(R.string.empty_informations));
        listView = (ListView) view.findViewById(R.id.list_view_structure);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Object item = adapter.getItem(position);
                if (item == null) {
                    groupId = parents.remove(parents.size() - 1);
                    refreshTree();
                } else if (item instanceof UserGroup) {
                    parents.add(groupId);
                    groupId = ((UserGroup) item).getId();
                    refreshTree();
                } else if (selectMode && selectionListener != null) {
                    Long userId = ((Contact) item).userId;
                    if (selectionListener.isUserSelected(userId)) {
                        selectionListener.deselectUser(userId);
                    } else if (selectionListener.canSelectUser(userId)) {
                        selectionListener.selectUser(userId);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ObjectInfoActivity.startByUser(getActivity(), (Contact) item, true);
                }
            }
        });
        refreshTree();
        return view;
    }

    /**
     * Shows the current group again, loading the tree first when cachedTree is null.
     */
    public final void refreshTree() {
        if (listView == null) {
            return;
        }
        if (cachedTree == null) {
            if (teamId > 0) {
                Team team = TeamManager.getTeam(teamId, false);
                cachedTree = team != null ? team.getUserGroup() : null;
            } else {
                ContactManager contacts = IMClientApplication.getContactManager();
                cachedTree = onlyMyCompany ? contacts.myStructure : contacts.allStructure;
            }
        }
        UserGroup current = cachedTree != null && groupId != 0 ? cachedTree.getGroup(groupId) : cachedTree;
        if (current == null) {
            current = cachedTree;
            groupId = 0;
            parents.clear();
        }
        adapter.items.clear();
        if (current != null) {
            if (!parents.isEmpty()) {
                adapter.items.add(null);
            }
            adapter.items.addAll(current.getGroups());
            for (Long userId : current.getUsers()) {
                Contact user = OnlineUserCache.loadUser(userId, true, true);
                if (user != null) {
                    adapter.items.add(user);
                }
            }
            if (titleListener != null && !TextUtils.isEmpty(current.getName())) {
                titleListener.onTitleChanged(current.getName());
            }
        }
        adapter.current = current;
        adapter.notifyDataSetChanged();
        statusView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the rows, e.g. after the selection changed elsewhere.
     */
    public final void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void selectAll() {
    }

    @Override
    public final void deselectAll() {
    }

    /**
     * True when the current group has members and every one of them is selected.
     */
    @Override
    public final boolean isEnabled() {
        boolean any = false;
        for (Object item : adapter.items) {
            if (item instanceof Contact) {
                if (selectionListener == null || !selectionListener.isUserSelected(((Contact) item).userId)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    @Override
    public final boolean hasUsers() {
        for (Object item : adapter.items) {
            if (item instanceof Contact) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        refreshTree();
    }

    @Override
    protected void onRefreshData() {
        cachedTree = null;
        refreshTree();
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected void addReceiverActions(IntentFilter filter) {
        filter.addAction(BroadcastActions.structureReady());
        filter.addAction(BroadcastActions.teamMemberReady());
    }

    @Override
    protected void onDataReady() {
        refreshTree();
    }

    final class StructureAdapter extends BaseAdapter {
        /**
         * null stands for the up row, then UserGroups, then Contacts.
         */
        final List<Object> items = new ArrayList<Object>();
        UserGroup current;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof Contact ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = items.get(position);
            if (item instanceof Contact) {
                ListItemView view = convertView != null ? (ListItemView) convertView : new ListItemView(getActivity());
                if (selectMode) {
                    view.setUserPickMode();
                    view.setChoose(selectionListener != null && selectionListener.isUserSelected(((Contact) item).userId));
                }
                view.setUser((Contact) item, current);
                return view;
            }
            ListGroupView view = convertView != null ? (ListGroupView) convertView : new ListGroupView(getActivity());
            if (item == null) {
                UserGroup up = new UserGroup();
                up.setName(getString(R.string.structure_up));
                view.setUserGroup(up);
            } else {
                view.setUserGroup((UserGroup) item);
            }
            view.setForwardVisible(item != null);
            // the up row is no group: its label centred, with no count
            view.setCenter(item == null);
            return view;
        }
    }
}
