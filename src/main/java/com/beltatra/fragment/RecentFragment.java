package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Conversation;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.WindowOptions;
import com.beltatra.net.RecentMessageManager;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;
import java.util.Date;

import kxh.vstyle.cn.R;

public class RecentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The message code that onRefresh posts with a delay; handler matches it to stop the
     * pull-to-refresh spinner.
     */
    private static final int REFRESH_COMPLETE = 0X100;
    /**
     * Request code passed to UserPickerActivity from the empty-state action and matched again in
     * onActivityResult.
     */
    private static int REQUEST_PICK_USER = 200;
    /**
     * Stays null until refreshAdapter sees a bound core service and an attached activity.
     */
    private RecentAdapter adapter;
    private ListView messageListView;
    private BlankStatusActionView statusView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_recent, container, false);

        messageListView = (ListView) fragmentView.findViewById(R.id.listView_recent_messages);
        refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.id_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light);
        // The search header is added only under MainActivity; it shifts row positions, which the
        // click listener and updateStatusView account for through getHeaderViewsCount.
        if (getActivity() instanceof MainActivity) {
            ListSearchView searchView = new ListSearchView(getActivity());
            messageListView.addHeaderView(searchView);
        }
        messageListView.setOnItemClickListener(itemClickListener);
        messageListView.setOnItemLongClickListener(itemLongClickListener);

        statusView = (BlankStatusActionView) fragmentView.findViewById(R.id.view_status);
        // Hidden until updateStatusView finds no conversation rows.
        statusView.setVisibility(View.GONE);
        new StringBuilder("onCreateView binder = ").append(coreService);
        Logger2.d();
        // The inflated ListView is new, so any earlier adapter is attached to a discarded view;
        // nulling it makes refreshAdapter create and set a fresh one.
        adapter = null;
        refreshAdapter();

        return fragmentView;
    }

    @Override
    protected final void addReceiverActions(IntentFilter intentFilter) {
        // Every action added here arrives in onBroadcastReceived, which treats them all the same
        // way.
        intentFilter.addAction(BroadcastActions.loginResult());
        intentFilter.addAction(BroadcastActions.userBaseInfoReady());
        intentFilter.addAction(BroadcastActions.recentMessagesChanged());
        intentFilter.addAction(BroadcastActions.companyReady());
        intentFilter.addAction(BroadcastActions.friendReady());
        intentFilter.addAction(BroadcastActions.teamReady());
        intentFilter.addAction(BroadcastActions.structureReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        new StringBuilder("onBroadcastReceiver intent = ").append(intent);
        Logger2.d();
        // The list is not rebuilt here directly; the refresh is left to BaseFragment's scheduling.
        scheduleRefresh();
    }

    @Override
    protected final void onRefreshData() {
        // Guards against running while detached, since refreshAdapter and rebuildItems both need
        // getActivity.
        if (getActivity() != null) {
            refreshAdapter();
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


    @Override
    protected final void onDataReady() {
    }

    @Override
    public final void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        new StringBuilder("onServiceConnected binder = ").append(binder);
        Logger2.d();
        // The service can bind before onCreateView has run; with no list view yet, only the status
        // view is updated, and that does nothing while statusView is still null.
        if (messageListView != null) {
            refreshAdapter();
        } else {
            updateStatusView();
        }
    }

    @Override
    public final void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
        Logger2.d();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_USER) {
                IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                // Only the first picked object is used: a Long is treated as a user ID, a Team as
                // a team, and anything else does nothing.
                if (UserPickerToolbar.getObjects().size() > 0) {
                    if (UserPickerToolbar.getObjects().get(0) instanceof Long) {
                        getContext().getApplicationContext();
                        Contact contact = IMClientApplication.getOnlineUserCache().loadUser((Long) UserPickerToolbar.getObjects().get(0), true, true);
                        RecentMessageManager messageManager = IMClientApplication.getRecentMessageManager();
                        try {
                            // Move an existing conversation with this user to the end, or append a new one
                            updateRecent:
                            synchronized (messageManager.lock) {
                                // Removing from the list inside this for-each works only because
                                // the labelled break leaves the loop and the lock right after;
                                // continuing to iterate would make the ArrayList iterator throw
                                // ConcurrentModificationException.
                                for (Conversation conversation : messageManager.recentMessages) {
                                    if (conversation.getCategory() != Message2.SessionType.USER_MESSAGE) {
                                        continue;
                                    }
                                    // A user conversation is matched by its category ID equalling
                                    // the contact's userId; the match is moved to the end with a
                                    // new date.
                                    if (conversation.getCategoryID() == contact.userId) {
                                        conversation.setDate(new Date());
                                        messageManager.recentMessages.remove(conversation);
                                        messageManager.recentMessages.add(conversation);
                                        break updateRecent;
                                    }
                                }

                                // Reached only when no existing user conversation matched, because
                                // a match breaks out of the whole labelled block.
                                Conversation recentMessage = new Conversation();
                                recentMessage.setCategory(Message2.SessionType.USER_MESSAGE);
                                recentMessage.setCategoryID(contact.userId);
                                recentMessage.setDate(new Date());
                                messageManager.recentMessages.add(recentMessage);
                            }
                        } finally {
                            // The finally block re-sorts, trims and marks the list dirty whether
                            // the conversation was moved, added, or the block threw.
                            messageManager.sortAndTrim();
                            messageManager.dirty = true;
                        }

                        ChatActivity.start(getActivity(), contact);
                    } else if (UserPickerToolbar.getObjects().get(0) instanceof Team) {
                        ChatActivity.start(getActivity(), (Team) UserPickerToolbar.getObjects().get(0));
                        // For a team, updating the recent list is left to updateTeamMessage,
                        // called after the chat is started.
                        IMClientApplication.getRecentMessageManager().updateTeamMessage((Team) UserPickerToolbar.getObjects().get(0));
                    }

                }
            }
        }
    }

    private void reload() {
        scheduleRefresh();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions below the header count belong to the search header and are ignored; the
            // rest are shifted to adapter indexes, e.g. with one header, position 3 is adapter
            // item 2.
            if (i >= messageListView.getHeaderViewsCount()) {
                Application application = getActivity().getApplication();
                Conversation conversation = adapter.getRecentMessage(i - messageListView.getHeaderViewsCount());
                // App conversations for the moments app ID go to openMoments, app ID 197 goes to
                // openSpecialApp, and every other conversation opens ChatActivity by category and
                // ID.
                if (conversation.getCategory() == Message2.SessionType.APP_MESSAGE && conversation.getCategoryID() == IMClientApplication.getAppManager().momentsAppId) {
                    openMoments();
                } else if (conversation.getCategory() == Message2.SessionType.APP_MESSAGE && conversation.getCategoryID() == 197L) {
                    openSpecialApp();
                } else {
                    ChatActivity.start(getActivity(), conversation.getCategory(), conversation.getCategoryID(), null);
                }
            }
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            ArrayList<String> items = new ArrayList<String>();

            // Only ListItemView rows get a menu, so the search header shows none; the long press
            // is consumed in every case by returning true.
            if (view instanceof ListItemView) {
                ListItemView item = (ListItemView) view;
                final Conversation conversation = item.getRecentMessage();
                IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                // Captured when the menu opens; null means the conversation has no stored setting
                // and is treated as not pinned.
                final WindowOptions windowOptions = IMClientApplication.getRecentMessageManager().getSetting(conversation);

                if (windowOptions == null || windowOptions.isAlwaysOnTop() == false) {
                    items.add(getActivity().getString(R.string.set_recent_message_top));
                } else {
                    items.add(getActivity().getString(R.string.unset_recent_message_top));
                }
                if (conversation.isTodo()) {
                    items.add(getActivity().getString(R.string.unset_recent_message_todo));
                } else {
                    items.add(getActivity().getString(R.string.set_recent_message_todo));
                }
                items.add(getActivity().getString(R.string.delete_recent_message));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(item.getFirstText().getText().toString()).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0 && adapter != null) {
                            RecentMessageManager manager = IMClientApplication.getRecentMessageManager();
                            // top is the inverse of the current pinned state, so choosing item 0
                            // toggles it, while doNotAlert keeps its current value and defaults to
                            // false when no setting exists.
                            boolean top = windowOptions == null || windowOptions.isAlwaysOnTop() == false;
                            boolean doNotAlert = windowOptions != null && windowOptions.isDoNotAlert();
                            manager.context.getApplicationContext();
                            // The setting key is built from the user, team or app behind the
                            // conversation; other categories change nothing but still trigger a
                            // rebuild.
                            switch (conversation.getCategory()) {
                                case USER_MESSAGE:
                                    manager.setAlert(RecentMessageManager.userKey(
                                            IMClientApplication.getOnlineUserCache().loadUser(Long.valueOf(conversation.getCategoryID()), false, true)),
                                            top, doNotAlert);
                                    break;
                                case TEAM_MESSAGE:
                                    manager.setAlert(RecentMessageManager.teamKey(
                                            IMClientApplication.getTeamManager().getTeam(conversation.getCategoryID(), false)),
                                            top, doNotAlert);
                                    break;
                                case APP_MESSAGE:
                                    manager.setAlert(RecentMessageManager.appKey(
                                            IMClientApplication.getAppsManager().getAppById(conversation.getCategoryID())),
                                            top, doNotAlert);
                                    break;
                                default:
                                    break;
                            }
                            adapter.notifyDataSetChanged();
                        }
                        if (which == 1) {
                            // The flag is flipped on the shared Conversation object; the adapter's
                            // copy is shallow, so the rebuilt rows see the change.
                            conversation.setTodo(!conversation.isTodo());
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // Deletion goes through the adapter's manager, and notifyDataSetChanged
                        // then rebuilds the rows from the updated list.
                        if (which == 2 && adapter != null && adapter.messageManager != null) {
                            adapter.messageManager.removeMessage(conversation.getCategory(), conversation.getCategoryID());
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return true;
        }
    };

    /**
     * Starts MomentsActivity with the moments app name and FLAG_ACTIVITY_CLEAR_TOP, then clears
     * the unread count of the moments app conversation.
     */
    private void openMoments() {
        getActivity().getApplication();
        Intent intent = new Intent();
        intent.setClass(getActivity(), MomentsActivity.class);
        intent.putExtra("momentsName", IMClientApplication.getAppsManager().getMomentsApp().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        IMClientApplication.getRecentMessageManager().clearUnread(Message2.SessionType.APP_MESSAGE, IMClientApplication.getAppManager().momentsAppId);
    }

    /**
     * Launches app 197 through AppLauncher and then clears that app conversation's unread count.
     */
    private void openSpecialApp() {
        getActivity().getApplication();
        AppLauncher.openApp(getActivity(), IMClientApplication.getAppsManager().getAppById(197L), null, null, null, true, false);
        IMClientApplication.getRecentMessageManager().clearUnread(Message2.SessionType.APP_MESSAGE, 197L);
    }

    /**
     * Shows the empty state only when an adapter with a manager exists and the list holds nothing
     * but header views, e.g. a count of 1 with one header; getCount also calls this, so it runs
     * whenever the ListView asks for the count.
     */
    private void updateStatusView() {
        if (statusView != null) {
            if (adapter != null && adapter.messageManager != null && messageListView.getCount() == messageListView.getHeaderViewsCount()) {
                // Configuring only on the hidden-to-visible change avoids rebuilding the listener
                // on every getCount call.
                if (statusView.getVisibility() != View.VISIBLE) {
                    // The button is hidden, though its text and click action are still set.
                    statusView.setActionButtonVisible(false);
                    statusView.setActionButtonText(getResources().getString(R.string.send_message));
                    statusView.setAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserPickerActivity.startFromFragment(RecentFragment.this, REQUEST_PICK_USER, "", true, 1, 1);
                        }
                    });
                    statusView.setStatusText(getString(R.string.no_message));
                    statusView.setVisibility(View.VISIBLE);
                }
            } else {
                // Also hidden when there is no adapter yet, so nothing shows before the service
                // binds.
                statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first successful call creates the adapter and attaches it; later calls swap in the
     * application's current manager if it changed, then rebuild the rows. Without a service or
     * activity only the status view is updated.
     */
    private void refreshAdapter() {
        if (coreService != null && getActivity() != null) {
            Application application = getActivity().getApplication();
            if (adapter == null) {
                adapter = new RecentAdapter(IMClientApplication.getRecentMessageManager());
                messageListView.setAdapter(adapter);
            } else {
                if (adapter.messageManager != IMClientApplication.getRecentMessageManager()) {
                    adapter.setManager(IMClientApplication.getRecentMessageManager());
                }
                adapter.notifyDataSetChanged();
            }
        }
        updateStatusView();
    }

    @Override
    public void onRefresh() {
        //refresh
        ((IMClientApplication) getActivity().getApplication()).getAppManager().scheduleSyncWithFlag(500, true);
        // The spinner is stopped after a fixed 2000 ms whatever the outcome of the sync scheduled
        // just above.
        handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // No other message codes are handled, and returning false lets the Handler also run
            // its own handleMessage.
            switch (msg.what) {
                // 下拉刷新完成
                case REFRESH_COMPLETE:
                    refreshLayout.setRefreshing(false);
                    break;
            }
            return false;
        }
    });

    /**
     * Keeps a filtered copy of the manager's conversations in items; the copy is rebuilt in
     * setManager and on every notifyDataSetChanged, so positions always refer to the last rebuild.
     */
    public final class RecentAdapter extends BaseAdapter {
        private ArrayList<Conversation> items;
        /**
         * Package-private so the fragment can compare it with the application's manager and call
         * removeMessage on it.
         */
        RecentMessageManager messageManager;

        @Override
        public Object getItem(int i) {
            return getRecentMessage(i);
        }

        public RecentAdapter(RecentMessageManager messageManager) {
            setManager(messageManager);

        }

        private RecentMessageManager getManager() {
            return messageManager;
        }

        public void setManager(RecentMessageManager messageManager) {
            this.messageManager = messageManager;
            rebuildItems();
        }

        @Override
        public void notifyDataSetChanged() {
            rebuildItems();
            super.notifyDataSetChanged();
        }

        /**
         * Clones the manager's list, which copies references only, then filters it so the rows
         * hold only conversations that can be shown.
         */
        private void rebuildItems() {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
            items = (ArrayList<Conversation>) messageManager.recentMessages.clone();
            //去掉appid是197和1的
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getCategory() == Message2.SessionType.APP_MESSAGE && items.get(i).getCategoryID() == 197L) {
                    items.remove(i);
                } else if (items.get(i).getCategory() == Message2.SessionType.APP_MESSAGE && items.get(i).getCategoryID() == 1) {
                    items.remove(i);
                } else {
                    // Conversations whose target resolves to null are dropped; teams are also
                    // dropped when disabled or when the current user is not in their member list.
                    Object object = items.get(i).getTarget(getActivity());
                    if (object == null) {
                        items.remove(i);
                    } else if (object instanceof Team) {
                        Team team = (Team) object;
                        if (team.getType() == Team.TeamType.DISABLE) {
                            items.remove(i);
                        } else if (team.getMemberList().contains(new Long(IMClientApplication.getAppManager().userId)) == false) {
                            items.remove(i);
                        }
                    }
                }

            }

        }

        @Override
        public int getCount() {
            int ret = items.size();
            // Calling updateStatusView here keeps the empty state in step with every count the
            // ListView reads.
            updateStatusView();
            return ret;
        }

        public Conversation getRecentMessage(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Combines category value and category ID, e.g. category value 2 with ID 5 gives 2 *
            // 31 + 5 = 67.
            return getRecentMessage(i).getCategory().value() * 31 + getRecentMessage(i).getCategoryID();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            if (convertView == null) {
                // Recycled views are reused; a new ListItemView is created only when the ListView
                // supplies none.
                convertView = new ListItemView(getActivity().getBaseContext());
            }
            ListItemView itemView = (ListItemView) convertView;
            // The second argument is true only for the last row, e.g. row index 3 when getCount
            // returns 4.
            itemView.setRecentMessage(getRecentMessage(i), i + 1 == getCount());
            return itemView;
        }
    }
}
