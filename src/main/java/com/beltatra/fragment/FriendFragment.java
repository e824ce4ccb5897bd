/*
 * Shows contacts as an expandable tree with a pinned group header. Groups come in order: the
 * device group and the friends group (only when showDefaultGroups is on), then the custom groups,
 * each listing contacts loaded through OnlineUserCache. Data comes from the ContactManager held by
 * IMClientApplication and is attached once the core service is bound. Friend and status broadcasts
 * schedule a refresh that re-notifies the adapter. Each UserGroup stores its own expanded state,
 * and syncGroupStates copies it onto the list while a flag stops the resulting callbacks from
 * flipping it again.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.UserGroup;
import com.beltatra.net.ContactManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.io.Serializable;

import kxh.vstyle.cn.R;

public class FriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Message code that onRefresh posts to stop the spinner.
	 */
	private static final int REFRESH_COMPLETE = 256;

	private IOSTreeView listView;
	private ContactsAdapter adapter;
	/**
	 * True while syncGroupStates expands or collapses groups, so the listener callbacks this
	 * triggers return early instead of flipping the stored state.
	 */
	private boolean updatingGroups = false;
	private SwipeRefreshLayout refreshLayout;
	private UserPickerActivity.UserSelectionListener picker;
	private boolean selectMode = false;
	/**
	 * When true, group 0 is the device group and group 1 the friends group; when false, group 0 is
	 * the friends group. Custom groups follow in both cases, shifted by 2 or by 1.
	 */
	private boolean showDefaultGroups = true;
	@Override
	protected final void addReceiverActions(IntentFilter filter) {
		filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.statusReady());
	}
	
	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		// Both broadcast actions only schedule a refresh; onRefreshData then re-notifies the
		// adapter.
		scheduleRefresh();
	}
	
	@Override
    protected final void onRefreshData() {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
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
        
        // The service may bind before the list exists; in that case onCreateView calls refreshData
        // itself.
        if(listView!=null)
        	refreshData();
	}
	
	@Override
	public final void onCoreServiceUnbound() {
		super.onCoreServiceUnbound();
	}
	
	@Override
	protected final void onDataReady() {}
	
	private UserPickerActivity.UserSelectionListener getPicker() {
		return picker;
	}

	private void setPicker(UserPickerActivity.UserSelectionListener picker) {
		this.picker = picker;
	}
	
	private void setSelectMode(boolean select) {
		selectMode = select;
	}
	
	private void setShowDefaultGroups(boolean show) {
		showDefaultGroups = show;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend, container, false);
        listView = (IOSTreeView) view.findViewById(R.id.tree_view_friends);
        
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.id_swipe);  
        refreshLayout.setOnRefreshListener(this);  
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light,  
                android.R.color.holo_green_light, android.R.color.holo_red_light); 
        // In select mode, a listener on the refresh layout consumes every touch sent to it.
        if(selectMode)
        	refreshLayout.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}});
        
        listView.setHeaderView(new ListGroupView(getActivity().getBaseContext()));
        listView.setGroupIndicator(null);
        
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Contact user = adapter.getChild(groupPosition, childPosition);
				if(selectMode) {
					ListItemView view = (ListItemView)v;
					if(picker!=null) {
						// The row's chosen flag is the current state; when the picker refuses a
						// selection, the row stays unchosen.
						if(view.chosen) {
							picker.deselectUser(user.userId);
							view.setChoose(false);
						} else {
							if(picker.selectUser(user.userId)){
								view.setChoose(true);
							}
						}
						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}else {
					// The own-device entry opens a chat directly; any other contact opens its info
					// screen.
					if(user.userId==ContactManager.MY_DEVICE_USER_ID) {
						ChatActivity.start(getActivity(), user);
					} else {
						ObjectInfoActivity.startByUser(getActivity(), user, false);
					}
				}
				return true;
			}
        });
        
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapse and expand share one handler because each only flips the group's stored
				// flag.
				onGroupToggled(groupPosition);
			}
        });
        
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				onGroupToggled(groupPosition);
			}
        });
        
        new StringBuilder("onCreateView binder = ").append(coreService);
        Logger2.ignoreTrace();
        // Clearing the adapter makes refreshData build a new one for this freshly inflated list
        // view.
        adapter = null;
        refreshData();
        
        return view;
	}

	@Override
	public void onRefresh() {
		getActivity().getApplication();
		// Requests a sync after 500 ms, and the spinner is stopped 2 s later on a fixed timer, not
		// when the sync completes.
		IMClientApplication.getAppManager().scheduleSyncWithFlag(500, true);
		refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
	}
	
	private final Handler refreshHandler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case REFRESH_COMPLETE:
				refreshLayout.setRefreshing(false);
				break;
			}
			return false;
		}
	});
	
	/**
	 * Flips the group's stored flag and then re-applies every flag to the list; does nothing while
	 * a sync is running or before the adapter exists.
	 */
	public final void onGroupToggled(int groupPosition) {
		if(updatingGroups)
			return;
		if(adapter==null)
			return;
		UserGroup ug = adapter.getGroup(groupPosition);
		if(ug!=null){
			ug.setExpanded(!ug.isExpanded());
		}
		syncGroupStates();
	}
	
	
	private void syncGroupStates() {
		// Closed groups are collapsed first, the adapter is then notified so its group count
		// matches current data, and the open groups are expanded last; the flag is set so that
		// callbacks from collapseGroup and expandGroup return early in onGroupToggled.
		updatingGroups = true;
		
		int cnt = adapter.getGroupCount();
		for(int i=0; i<cnt; i++) {
			UserGroup ug = adapter.getGroup(i);
			if(!ug.isExpanded()&&listView.isGroupExpanded(i)) {
				listView.collapseGroup(i);
			}
		}
		adapter.notifyDataSetChanged();
		
		// Read again because the notify may follow a change in the number of groups.
		cnt = adapter.getGroupCount();
		for(int i=0; i<cnt; i++) {
			UserGroup ug = adapter.getGroup(i);
			if(ug.isExpanded()&&!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
		updatingGroups = false;
	}

	/**
	 * The same expand pass as the second half of syncGroupStates, without setting updatingGroups
	 * or notifying the adapter.
	 */
	private void expandOpenGroups() {
		int cnt = adapter.getGroupCount();
		for(int i=0; i<cnt; i++) {
			UserGroup ug = adapter.getGroup(i);
			if(ug.isExpanded()&&!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
	}
	
	private void collapseClosedGroups() {
		int cnt = adapter.getGroupCount();
		for(int i=0; i<cnt; i++) {
			UserGroup ug = adapter.getGroup(i);
			if(!ug.isExpanded()&&listView.isGroupExpanded(i)) {
				listView.collapseGroup(i);
			}
		}
	}

	private void notifyAdapter() {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing until the core service is bound. The first call builds the adapter and applies
	 * the stored expansion. Later calls swap in the application's ContactManager if it has changed
	 * and re-sync groups; otherwise they only notify.
	 */
	private void refreshData() {
		if(coreService==null)
			return;
		
		 if(adapter==null){
			 getActivity().getApplication();
			 ContactManager fman = IMClientApplication.getFManager();
			 Context context = getActivity().getBaseContext();
			 adapter = new ContactsAdapter(fman, context);
			 listView.setAdapter(adapter);
			 syncGroupStates();
		 } else {
			 ContactManager current = adapter.contacts;
			 getActivity().getApplication();
			 if(current!=IMClientApplication.getFManager()){
				 getActivity().getApplication();
				 adapter.setContacts(IMClientApplication.getFManager());
				 adapter.notifyDataSetChanged();
				 syncGroupStates();
			 } else {
				 adapter.notifyDataSetChanged();
			 }
		 }
	}
	
	/**
	 * Maps group and child positions onto ContactManager groups using the offset set by
	 * showDefaultGroups, and answers IOSTreeView's pinned-header queries.
	 */
	public final class ContactsAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter, Serializable {

		private ContactManager contacts;
		private Context context;

		public final ContactManager getContacts() {
			return contacts;
		}

		public final void setContacts(ContactManager contacts) {
			this.contacts = contacts;
		}

		public ContactsAdapter(ContactManager contacts, Context context) {
			this.contacts = contacts;
			this.context = context;
			groupStatusMap = new SparseArray<Integer>();
		}

		@Override
		public final Contact getChild(int groupPosition, int childPosition) {
			if(groupPosition < 0)
				return null;
			if(groupPosition==0) {
				// Uses the same index mapping as getChildId, but turns the group's entry at
				// childPosition into a Contact through OnlineUserCache.
				return OnlineUserCache.getInstance().loadUser(showDefaultGroups?contacts.getDeviceGroup().getUsers().get(childPosition):contacts.friendsGroup.getUsers().get(childPosition), true, true);
			} else if(showDefaultGroups && groupPosition==1) {
				return OnlineUserCache.getInstance().loadUser(contacts.friendsGroup.getUsers().get(childPosition), true, true);
			} else {
				// With default groups shown, position 3 maps to customGroups index 1; without
				// them, it maps to index 2.
				return OnlineUserCache.getInstance().loadUser(contacts.customGroups.get(groupPosition - (showDefaultGroups?2:1)).getUsers().get(childPosition), true, true);
			}
		}

		@Override
		public final long getChildId(int groupPosition, int childPosition) {
			if(groupPosition < 0)
				return 0;
			if(groupPosition==0) {
				return showDefaultGroups?contacts.getDeviceGroup().getUsers().get(childPosition):contacts.friendsGroup.getUsers().get(childPosition);
			} else if(showDefaultGroups && groupPosition==1) {
				return contacts.friendsGroup.getUsers().get(childPosition);
			} else {
				return contacts.customGroups.get(groupPosition - (showDefaultGroups?2:1)).getUsers().get(childPosition);
			}
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			if(showDefaultGroups){
				if(groupPosition < 0)
					return 0;
				if(groupPosition==0) {
					return contacts.getDeviceGroup().getUsers().size();
				} else if(groupPosition==1) {
					return contacts.friendsGroup.getUsers().size();
				} else {
					return contacts.customGroups.get(groupPosition-2).getUsers().size();
				}
			} else {
				if(groupPosition < 0)
					return 0;
				if(groupPosition==0) {
					return contacts.friendsGroup.getUsers().size();
				} else {
					return contacts.customGroups.get(groupPosition-1).getUsers().size();
				}
			}
		}

		@Override
		public final UserGroup getGroup(int groupPosition) {
			if(showDefaultGroups){
				if(groupPosition < 0)
					return null;
				if(groupPosition==0) {
					return contacts.getDeviceGroup();
				} else if(groupPosition==1) {
					return contacts.friendsGroup;
				} else {
					return contacts.customGroups.get(groupPosition-2);
				}
			} else {
				if(groupPosition < 0)
					return null;
				if(groupPosition==0) {
					return contacts.friendsGroup;
				} else {
					return contacts.customGroups.get(groupPosition-1);
				}
			}
		}

		@Override
		public final int getGroupCount() {
			// E.g. 4 custom groups give 6 groups with default groups shown, or 5 without.
			return (showDefaultGroups?2:1) + contacts.customGroups.size();
		}

		@Override
		public final long getGroupId(int groupPosition) {
			return getGroup(groupPosition).getId();
		}

		@Override
		public final boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public final boolean hasStableIds() {
			return true;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ListItemView view;
			if (convertView == null) {
				view = new ListItemView(context);
			} else {
				view = (ListItemView) convertView;
			}
			Contact contact = getChild(groupPosition, childPosition);
			view.setUser(contact);
			if(selectMode && picker!=null) {
				// Chosen state is read from the picker on every bind, so a recycled row never
				// keeps another user's mark.
				view.setChoose(picker.isUserSelected(contact.userId));
			}
			return view;
		}

		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ListGroupView view;
			if (convertView == null) {
				view = new ListGroupView(context);
			} else {
				view = (ListGroupView) convertView;
			}
			if (view.getUserGroup() != getGroup(groupPosition)) {
				view.setExpanded(isExpanded, false);
			} else {
				view.setExpanded(isExpanded, true);
			}
			view.setUserGroup(getGroup(groupPosition));

			return view;
		}

		// 0: no header, 1: header shown, 2: header being pushed up by the next group
		@Override
		public final int getTreeHeaderState(int groupPosition,
				int childPosition) {
			// Returns 2 on a group's last child, so the next group pushes the header up. A
			// childPosition of -1 means the group row, which shows no header while collapsed. For
			// a group with 3 children, child 2 gives 2 and child 0 gives 1. An empty group has
			// childCount - 1 = -1, so its own row gives 2.
			final int childCount = getChildrenCount(groupPosition);
			if (groupPosition < 0)
				return 0;
			if (childPosition == childCount - 1)
				return 2;
			else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition))
				return 0;
			else
				return 1;
		}

		@Override
		public final void configureTreeHeader(View view, int groupPosition,
				int childPosition, int alpha) {
			if (groupPosition < 0)
				return;
			ListGroupView groupView = (ListGroupView) view;
			groupView.setUserGroup(getGroup(groupPosition));
			// The pinned header is always drawn as expanded, passing false as the second argument.
			groupView.setExpanded(true, false);
		}

		/**
		 * Last status reported per group position by a header click; positions never clicked read
		 * as 0.
		 */
		private SparseArray<Integer> groupStatusMap;

		@Override
		public final void onHeadViewClick(int groupPosition, int status) {
			groupStatusMap.put(groupPosition, status);
		}

		@Override
		public final int getHeadViewClickStatus(int groupPosition) {
			if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
				return groupStatusMap.get(groupPosition);
			} else {
				return 0;
			}
		}

		@Override
		public final void onNeedRefreshData() {
			// The tree view asks for data through the same scheduled refresh that broadcasts use.
			scheduleRefresh();
		}
	}

}
