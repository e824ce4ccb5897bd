/*
 * Shows teams in a two-level expandable list: default teams, any number of named team groups, then
 * ungrouped teams, all read from the contact manager through the inner adapter. The adapter is
 * built once the core service is bound and the view exists. Team-ready broadcasts and
 * pull-to-refresh cause the rows to be redrawn. Each group keeps its own expanded flag: a toggle
 * in the tree flips that flag, then the tree is brought back in line with every flag. In select
 * mode, tapping a team adds or removes it through the picker listener instead of opening a chat.
 */
package com.beltatra.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Group;
import com.beltatra.model.Team;
import com.beltatra.net.ContactManager;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.io.Serializable;

import kxh.vstyle.cn.R;

public class TeamFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;
	private IOSTreeView treeView;

	/**
	 * Set while syncGroupExpansion expands or collapses rows itself, so the expand and collapse
	 * listeners that fire during that pass return early and don't flip the group flags a second
	 * time.
	 */
	private boolean syncingExpansion = false;
	private TeamAdapter adapter;
	/**
	 * Read in onCreateView and on every child click and row bind; it must be set before the view
	 * is created for the touch listener on the refresh layout to be installed.
	 */
	private boolean selectMode = false;
	private UserPickerActivity.TeamSelectionListener picker;
	/**
	 * Message code that ends the pull-to-refresh spinner; onRefresh posts it.
	 */
	private static final int REFRESH_COMPLETE = 256;

	/**
	 * A Handler built without a looper uses the looper of the thread that constructs the fragment,
	 * so the delayed spinner stop runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler refreshHandler = new Handler(
			new Handler.Callback() {
				@SuppressWarnings("deprecation")
				public final boolean handleMessage(Message message) {
					switch (message.what) {
						case REFRESH_COMPLETE:
							refreshLayout.setRefreshing(false);
							break;
					}
					return false;
				}
			});

	private UserPickerActivity.TeamSelectionListener getPicker() {
		return picker;
	}

	private void setPicker(UserPickerActivity.TeamSelectionListener picker) {
		this.picker = picker;
	}

	private void notifyAdapter() {
		if (adapter != null)

			adapter.notifyDataSetChanged();
	}

	private void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	@Override
	protected final void addReceiverActions(IntentFilter intentFilter) {
		// Only the team-ready action is registered, so it is the one broadcast onBroadcastReceived
		// reacts to.
		intentFilter.addAction(BroadcastActions.teamReady());
	}

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		this.scheduleRefresh();
	}

	@Override
	protected final void onRefreshData() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public final void onCoreServiceBound(CoreService.CoreBinder coreBinder) {
		super.onCoreServiceBound(coreBinder);
		// treeView is only assigned in onCreateView, so a bind that arrives before the view exists
		// leaves adapter creation to onCreateView.
		if (treeView != null)
			updateAdapter();
	}

	public final void onCoreServiceUnbound() {
		super.onCoreServiceUnbound();
	}

	@Override
	protected final void onDataReady() {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
View rootView = inflater.inflate(R.layout.fragment_team, container, false);
		refreshLayout = ((SwipeRefreshLayout)rootView.findViewById(R.id.id_swipe));
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
		// In select mode this listener consumes every touch event delivered to the refresh layout
		// itself, keeping those events from the layout's own touch handling.
		if (selectMode)
			refreshLayout.setOnTouchListener(new View.OnTouchListener() {
				public final boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
		treeView = ((IOSTreeView)rootView.findViewById(R.id.tree_view_teams));
		treeView.setHeaderView(new ListGroupView(getActivity().getBaseContext()));
		treeView.setGroupIndicator(null);
		treeView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public final void onGroupCollapse(int groupPosition) {
				onGroupToggled(groupPosition);
			}
		});
		treeView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public final void onGroupExpand(int groupPosition) {
				onGroupToggled(groupPosition);
			}
		});
		treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				// In select mode a tap toggles the row: a chosen team is deselected, while an
				// unchosen one is marked chosen only if selectTeam returns true, so the picker can
				// refuse it. Outside select mode the team's chat opens. Returning true marks the
				// click as handled.
				Team team = adapter.getChild(groupPosition, childPosition);
				if (selectMode) {
					ListItemView itemView = (ListItemView)view;
					if (picker != null) {
						if (itemView.chosen) {
							picker.deselectTeam(team);
							itemView.setChoose(false);
						} else if (picker.selectTeam(team))
							itemView.setChoose(true);
						// Redrawing rebinds every visible row, and getChildView reads
						// picker.isTeamSelected, so all rows reflect the picker's current choices.
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				} else {
					ChatActivity.start(getActivity(), team);
				}
				return true;
			}
		});
		new StringBuilder("onCreateView binder = ").append(coreService);
		Logger2.ignoreTrace();
		// Clearing the adapter makes updateAdapter build and attach a fresh one for this newly
		// inflated tree view, rather than only notifying the old one.
		adapter = null;
		updateAdapter();
		return rootView;
	}
	
	public void onRefresh() {
		getActivity().getApplication();
		IMClientApplication.getAppManager().scheduleSyncWithFlag(500, true);
		
		// The spinner is stopped by the REFRESH_COMPLETE message two seconds later, regardless of
		// when the sync requested above finishes.
		this.refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2*1000);
	}
	
	/**
	 * Handles both expand and collapse: it flips the toggled group's stored flag, then resyncs the
	 * whole tree. Calls made during a sync, or before an adapter exists, are ignored.
	 */
	public final void onGroupToggled(int groupPosition) {
		if (syncingExpansion)
			return;
		if (adapter == null)
			return;
		Group group = adapter.getGroup(groupPosition);
		if (group != null)
			group.setExpanded(!group.isExpanded());
		syncGroupExpansion();
	}
	
	// Brings the tree view's expanded groups in line with the groups' own expanded flags.
	private void syncGroupExpansion() {
		// Collapses first, notifies the adapter, then recounts the groups before expanding, since
		// the count can change between the passes. Example: with flags [true, false] and the tree
		// showing [collapsed, expanded], group 1 is collapsed and group 0 expanded. The flag stays
		// set for the whole pass, so the listener calls it triggers return early.
		syncingExpansion = true;
		int count = adapter.getGroupCount();
		for (int i = 0;i < count;i++) {
			if(!adapter.getGroup(i).isExpanded() && treeView.isGroupExpanded(i))
				treeView.collapseGroup(i);
		}
		
		adapter.notifyDataSetChanged();
		count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			if(adapter.getGroup(i).isExpanded() && !treeView.isGroupExpanded(i))
				treeView.expandGroup(i);
		}
		syncingExpansion = false;
	}
	
	/**
	 * Runs only the expand pass of syncGroupExpansion.
	 */
	@SuppressWarnings("unused")
	private void expandGroups() {
		int count = adapter.getGroupCount();
		
		for(int i = 0;i<count;i++) {
			if(adapter.getGroup(i).isExpanded() && !treeView.isGroupExpanded(i))
				treeView.expandGroup(i);
		}
	}
	/**
	 * Runs only the collapse pass of syncGroupExpansion.
	 */
	@SuppressWarnings("unused")
	private void collapseAllGroups() {
		int count = adapter.getGroupCount();
		for(int i = 0;i<count;i++) {
			if(!adapter.getGroup(i).isExpanded() && treeView.isGroupExpanded(i))
				treeView.collapseGroup(i);
		}
	}
	
	/**
	 * Does nothing until the core service is bound. With no adapter, one is created, attached and
	 * synced. If the contact manager instance differs by identity, the new one is swapped in and
	 * expansion is resynced. Otherwise the rows are only redrawn.
	 */
	private void updateAdapter() {
		if (coreService != null) {
			getActivity().getApplication();
			if(adapter == null) {
				adapter = new TeamAdapter(IMClientApplication.getContactManager(), getActivity().getBaseContext());
				treeView.setAdapter(adapter);
				syncGroupExpansion();
			} else if(adapter.getContacts() != IMClientApplication.getContactManager()) {
				adapter.setContacts(IMClientApplication.getContactManager());
				adapter.notifyDataSetChanged();
				syncGroupExpansion();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Maps the contact manager's team groups onto list positions, and reads select mode and picker
	 * state from the enclosing fragment when binding rows.
	 */
	public final class TeamAdapter extends BaseExpandableListAdapter
			implements IOSTreeView.TreeHeaderAdapter, Serializable {

		private Context context;
		private ContactManager contacts;

		/**
		 * Status per header recorded by onHeadViewClick, keyed by group position; positions never
		 * clicked read back as 0.
		 */
		private LongSparseArray<Integer> groupStatusMap;

		public final ContactManager getContacts() {
			return contacts;
		}

		public final void setContacts(ContactManager contactManager) {
			contacts = contactManager;
		}

		public TeamAdapter(ContactManager contactManager, Context baseContext) {
			contacts = contactManager;
			context = baseContext;
			groupStatusMap = new LongSparseArray<>();
		}

		// Group 0 holds the default teams, the last group the ungrouped ones, the rest come from teamGroups.
		public final Team getChild(int groupPosition, int childPosition) {
			getActivity().getApplication();
			Object team = null;
			
			// A negative group yields null. Otherwise the list entry at childPosition is resolved
			// through the team manager. Example: with three team groups there are five groups, so
			// position 4 reads the ungrouped teams and position 2 reads teamGroups index 1.
			if(groupPosition < 0 ) {
				team = null;
			} else if (groupPosition == 0) {
				team = IMClientApplication.getTeamManager().getTeam(contacts.getDefaultTeams().getTeams().get(childPosition), true);
			} else if (groupPosition == this.getGroupCount() - 1){
				team = IMClientApplication.getTeamManager().getTeam(contacts.getUngroupedTeams().getTeams().get(childPosition), true);
			} else {
				team = IMClientApplication.getTeamManager().getTeam(this.contacts.teamGroups.get(groupPosition-1).getTeams().get(childPosition), true);
			}
			return (Team) team;
		}

		public final long getChildId(int groupPosition, int childPosition) {
			return getChild(groupPosition, childPosition).getId();
		}

		public final int getChildrenCount(int groupPosition) {
			int num = 0; 
				// When teamGroups is empty the count is 2, so position 1 equals count - 1 and is
				// served by the ungrouped teams; position 0 is checked first and always means the
				// default teams.
				if (groupPosition < 0) {
					num = 0;
				} else if (groupPosition == 0) {
					num = this.contacts.getDefaultTeams().getTeams().size();
				}  else if (groupPosition == this.getGroupCount() - 1) {
					num = this.contacts.getUngroupedTeams().getTeams().size();
				}else {
					num = this.contacts.teamGroups.get(groupPosition-1).getTeams().size();
				}
return num;
		}

		public final Group getGroup(int groupPosition) {
			Object group = null;
				if (groupPosition < 0) {
					group = null;
				} else if (groupPosition == 0) {
					group = this.contacts.getDefaultTeams();
				}  else if (groupPosition == this.getGroupCount() - 1) {
					group = this.contacts.getUngroupedTeams();
				}else {
					group = this.contacts.teamGroups.get(groupPosition-1);
				}
			return (Group) group;
		}

		public final int getGroupCount() {
			// The two extra groups are the default teams before teamGroups and the ungrouped teams
			// after them.
			return 2 + contacts.teamGroups.size();
		}

		public final long getGroupId(int groupPosition) {
			return getGroup(groupPosition).getId();
		}

		public final boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Ids come from Team.getId and Group.getId, and stable ids rely on those values staying
		 * fixed per item.
		 */
		public final boolean hasStableIds() {
			return true;
		}

		public final View getChildView(int groupPosition, int childPosition,
                                       boolean isLastChild, View convertView,
									   ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = new ListItemView(context);
			} else {
				view = convertView;
			}
				((ListItemView) view).setTeam(getChild(groupPosition, childPosition));
				// In select mode the row's chosen state is taken from the picker on every bind, so
				// choices follow the team and not the recycled view.
				if ((selectMode) && (picker != null))
					((ListItemView) view)
					.setChoose(picker.isTeamSelected(getChild(groupPosition, childPosition)));
			return view;
		}

		public final View getGroupView(int groupPosition, boolean isExpanded,
                                       View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = new ListGroupView(context);
			} else {
				view = convertView;
			}
			ListGroupView groupView = (ListGroupView) view;
			Group group = getGroup(groupPosition);
			// The second argument to setExpanded is false when the recycled view last showed a
			// different group, and true when it shows the same one. The group is assigned only
			// after this comparison.
			if (groupView.getTeamGroup() != group)
				groupView.setExpanded(isExpanded, false);
			else
				groupView.setExpanded(isExpanded, true);
			groupView.setTeamGroup(getGroup(groupPosition));
			return view;
		}

		public final int getTreeHeaderState(int groupPosition, int childPosition) {
			// Returns 2 when childPosition is the group's last child. It returns 0 for a negative
			// group, or for a collapsed group's header row (childPosition -1), and 1 otherwise.
			// Example: a group with 3 children gives 2 at child 2, while an empty group gives 2
			// even at -1, because -1 equals 0 - 1.
			int childCount = getChildrenCount(groupPosition);
			if (groupPosition < 0)
				return 0;
			if (childPosition == childCount - 1)
				return 2;
			return (childPosition == -1) && (!treeView.isGroupExpanded(groupPosition))
					? 0 : 1;
		}

		public final void configureTreeHeader(View header, int groupPosition,
                                              int childPosition, int alpha) {
			if (groupPosition < 0)
				return;
			ListGroupView groupView = (ListGroupView) header;
			groupView.setTeamGroup(getGroup(groupPosition));
			// The pinned header always shows its group as expanded, with the second flag false.
			groupView.setExpanded(true, false);
		}

		public final void onHeadViewClick(int groupPosition, int status) {
			// The int position is widened to a long key, and a repeated click on the same position
			// overwrites its stored status.
			groupStatusMap.put(groupPosition, status);
		}

		public final int getHeadViewClickStatus(int groupPosition) {
			return groupStatusMap.get(groupPosition, Integer.valueOf(0)).intValue();
		}

		public final void onNeedRefreshData() {
			// Lets the tree view request a refresh through the fragment's base class.
			scheduleRefresh();
		}
	}


}
