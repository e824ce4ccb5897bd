/*
 * Shows the app list as sectioned rows built from the app manager, adds an extra tags row under
 * the moments entry when tags are enabled, and opens the chosen app on tap. The list is rebuilt
 * whenever the base class's refresh fires: the three broadcasts registered here call
 * scheduleRefresh, whose delayed onRefreshData calls the adapter's notifyDataSetChanged, and that
 * override rebuilds the rows before redrawing. The adapter can only be built once both a view and
 * the core service exist, so onCreateView and onCoreServiceBound each call updateAdapter, and
 * whichever runs last creates it. Pull-to-refresh asks the app manager for a sync and hides the
 * spinner after a fixed two seconds.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChatActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.net.AppManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListMomentsTagsView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.momentslibrary.moments.api.MessageManager;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;

import kxh.vstyle.cn.R;

public class AppListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {
    /**
     * Message code for the handler below; onRefresh is its only sender here.
     */
    private static final int REFRESH_COMPLETE = 256;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private AppListAdapter adapter;

    @Override
    protected final void addReceiverActions(IntentFilter filter) {
        // Any of these actions leads to the same delayed refresh through onBroadcastReceived; the
        // base class reads this list once, when it first builds its filter.
        filter.addAction(BroadcastActions.appsReady());
        filter.addAction(BroadcastActions.appsBadgesReady());
        filter.addAction(BroadcastActions.friendReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        // The intent is not inspected: app, badge and friend changes all rebuild the whole list
        // through the base class's delayed refresh.
        scheduleRefresh();
    }

    @Override
    protected final void onDataReady() {
    }

    @Override
    protected final void onRefreshData() {
        // Runs from the base class's delayed task, which may fire after the fragment is detached
        // or before any adapter exists; both cases are skipped. notifyDataSetChanged here also
        // rebuilds the rows.
        if (getActivity() != null && adapter != null) {
            adapter.notifyDataSetChanged();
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
    public final void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        Logger2.ignoreEvent();
        if (getActivity() == null)
            return;
        // onCreateView may not have run yet; it calls updateAdapter itself once the list exists,
        // so nothing is lost by returning.
        if (listView == null)
            return;
        updateAdapter();
    }

    @Override
    public final void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    /**
     * Builds the adapter on first use and otherwise re-points it at the current app manager. It
     * needs listView to be set, which both callers ensure.
     */
    private void updateAdapter() {
        // Without a bound service the adapter is not built; onCoreServiceBound calls back in once
        // the service binds.
        if (coreService == null)
            return;
        if (getActivity() == null)
            return;
        getActivity().getApplication();
        // First build after a new view: the adapter reads the manager in its constructor and is
        // attached to the current ListView.
        if (adapter == null) {
            Logger2.ignoreEvent();
            adapter = new AppListAdapter(getActivity().getBaseContext(),
                    IMClientApplication.getBManager());
            listView.setAdapter(adapter);
        } else {
            // Reference comparison: the data source is swapped, and the rows rebuilt, only when
            // the application now returns a different manager instance; either way
            // notifyDataSetChanged rebuilds the rows again.
            if (adapter.getDataSource() != IMClientApplication.getBManager())
                adapter.setDataSource(IMClientApplication.getBManager());
            adapter.notifyDataSetChanged();
        }
    }

    private void startScanActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ScanQrActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Flattens the manager's filtered app list into ListItem rows (headers, app rows and an
     * optional moments-tags row) and draws each row with one of three recyclable view classes.
     * items is all the list reads, so it must be rebuilt before every notify, which the
     * notifyDataSetChanged override below ensures.
     */
    public final class AppListAdapter extends BaseAdapter {

        LayoutInflater inflater;
        AppManager dataSource;
        private Context context;

        private ArrayList<ListItem> items = new ArrayList<ListItem>();

        public AppListAdapter(Context context, AppManager source) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            dataSource = source;
            // Rows exist from construction, so getCount is right before the first notify.
            rebuildItems();
        }

        private AppManager getDataSource() {
            return dataSource;
        }

        private void setDataSource(AppManager source) {
            dataSource = source;
            rebuildItems();
        }

        /**
         * Walks getAppsFiltered(false) in order. A SECTION entry starts a new header, and each
         * visible non-section app becomes a row, with a blank header inserted if no header came
         * first. showBottomLine defaults to false and is set only on the row just before a header
         * and on the last row. Example: [SECTION A, x, y, SECTION B, z] gives A, x, y(line), B,
         * z(line); [x, SECTION B] gives a blank header, x(line), B(line).
         */
        final void rebuildItems() {
            context.getApplicationContext();
            items.clear();
            ListItem lastItem = null;
            for (AppInfo app : dataSource.getAppsFiltered(false)) {
                if (app.getAppType() == AppInfo.AppType.SECTION) {
                    if (lastItem != null)
                        lastItem.showBottomLine = true;
                    lastItem = new ListItem(app.getName());
                    items.add(lastItem);
                } else {
                    // Hidden apps add no row and leave lastItem unchanged, so the line goes on the
                    // previous visible row.
                    if (app.getAppConfig().visible) {
                        if (lastItem == null) {
                            ListItem section = new ListItem("");
                            items.add(section);
                        }
                        lastItem = new ListItem(app);
                        items.add(lastItem);
                        if (app.getAppType() == AppInfo.AppType.MOMENTS
                                && IMClientApplication.getAppManager().momentTagsEnabled) {
                            // add an additional row as moment tags
                            lastItem.showBottomLine = false;
                            // The tags row carries the manager's moments app and isTagsRow set;
                            // the moments row loses its line so the line sits below the pair.
                            lastItem = new ListItem(
                                    this.dataSource.getMomentsApp());
                            lastItem.showBottomLine = true;
                            lastItem.isTagsRow = true;
                            items.add(lastItem);
                        }
                    }
                }
            }
            // Covers the end of the list, including a trailing header with no apps under it.
            if (lastItem != null)
                lastItem.showBottomLine = true;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so after a rebuild the same id can name a different row.
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            ListItem item = (ListItem) getItem(position);
            // The tags row is tested first because it also has isApp set. The codes 0 to 2 must
            // stay below getViewTypeCount so each recycled convertView is of the class getView
            // casts it to.
            return item.isTagsRow ? 2 : item.isSection ? 0 : 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            View view = convertView;
            ListItem item = (ListItem) getItem(position);
            // Same order as getItemViewType: headers, then the tags row, then plain app rows. A
            // convertView is only reused for the same type, so the casts hold.
            if (item.isSection) {
                if (view == null)
                    view = new ListFieldSectionView(context);
                ((ListFieldSectionView) view).setTitle(item.title);
            } else if (item.isTagsRow) {
                if (view == null)
                    view = new ListMomentsTagsView(context);
                ListMomentsTagsView tagsView = (ListMomentsTagsView)view;
                getActivity().getApplication();
                IMClientApplication.getMomentsManager();
                // Tags are read from the SDK each time the row is drawn, not stored in the row.
                tagsView.setTags(MomentsSdk.getTags());
            } else {
                if (view == null) {
                    view = new ListItemView(context);
                    ((ListItemView) view).setSmallImageMode();
                }
                // The moments entry, or an app whose id is -2, shows an unread badge and the
                // avatar of whoever last produced new activity.
                if (item.app.getId() == -2 || item.app.getAppType() == AppInfo.AppType.MOMENTS) {
                    ListItemView itemView = (ListItemView)view;
                    getActivity().getApplicationContext();
                    itemView.setShowImage(true);
                    // A single space as badge text marks unread moments and an empty string clears
                    // it; this runs on every draw, so the badge follows the SDK's current state.
                    IMClientApplication.getBManager().setBadge(item.app,
                            IMClientApplication.getMomentsManager().hasUnreadMoments() ? " " : "",
                            "", false, false);
                    MomentsSdk sdk = IMClientApplication.getMomentsManager();
                    User sender = null;
                    MomentNotice message = null;
                    // The newest message notice is preferred when there are new messages; only
                    // when that gives no notice does the code fall back to the author of the
                    // newest moment, and only if moments are unread. Otherwise sender stays null
                    // and the avatar is cleared.
                    if (sdk.hasNewMessages()) {
                        MessageManager manager = MessageManager.getInstance();
                        message = manager.getDatabase().getLatestMessage();
                    }
                    if (message != null) {
                        sender = message.sender;
                    }
                    else if (sdk.hasUnreadMoments()) {
                        MomentsManager manager = MomentsManager.getInstance();
                        Moment lastMoment = manager.getDatabase(manager.userId).findLatest();
                        if (lastMoment != null) {
                            sender = lastMoment.author;
                        }
                    }
                    Contact contact = null;
                    if (sender != null) {
                        IMClientApplication.getOnlineUserCache();
                        contact = OnlineUserCache.getUserOrCreate(sender.openId);
                    }
                    if (contact != null) {
                        // When the contact has no display name, the sender's name is stored as its
                        // real name on the contact returned by the cache.
                        if (contact.getDisplayName() == null || contact.getDisplayName().length() == 0) {
                            contact.setRealName(sender.getName());
                        }
                        itemView.setUserForRightImage(contact);
                    } else {
                        // Cleared explicitly because the view may be recycled from a row that
                        // showed an avatar.
                        itemView.setUserForRightImage(null);
                    }
                }
                ((ListItemView) view).setApp(item.app, true);
                ((ListItemView) view).setLeftBottomLinePaddingVisible(item.showBottomLine,
                                58.0F);
            }
            return view;
        }

        @Override
        public final void notifyDataSetChanged() {
            // Rows are rebuilt before the base notify, so every refresh path, from onRefreshData
            // or updateAdapter, redraws current manager data.
            rebuildItems();
            super.notifyDataSetChanged();
        }

        /**
         * One list row: a header (isSection with a title) or an app row (isApp with an app), where
         * isTagsRow marks the extra moments-tags row. showBottomLine decides whether a divider is
         * drawn under the row.
         */
        public final class ListItem {
            String title;
            AppInfo app;
            boolean isSection;
            boolean isApp;
            boolean isTagsRow;
            boolean showBottomLine;

            private ListItem() {
                isSection = true;
            }

            public ListItem(String title) {
                isSection = true;
                this.title = title;
            }

            public ListItem(AppInfo app) {
                isApp = true;
                this.app = app;
            }
        }
    }

    /**
     * Only plain app rows react; headers and the tags row are ignored, the latter explicitly
     * because it also has isApp set. Type checks run in order, so SCAN and MOMENTS take precedence
     * over a URL config, and an app whose urlType is NONE opens a chat.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppListAdapter.ListItem item = (AppListAdapter.ListItem) adapter.getItem(position);
            if (!item.isSection && !item.isTagsRow && item.isApp) {
                if (item.app.getAppType() == AppInfo.AppType.SCAN) {
                    startScanActivity();
                } else if (item.app.getAppType() == AppInfo.AppType.MOMENTS) {
                    AppListFragment.openMoments(getActivity(), null);
                } else if (item.app.getAppConfig().urlType != AppInfo.UrlType.NONE) {
                    AppLauncher.openApp(getActivity(),
                            item.app, null, null, null, true, false);
                } else {
                    ChatActivity.start(getActivity(),
                            item.app);
                }
            }
        }
    };

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Only reached after onRefresh, which the layout calls only when it exists, so
                    // swipeRefreshLayout is set here.
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Static so other screens can open moments, optionally filtered to one tag. With a tag, the
     * screen gets the tag's name and id; without one, it gets the moments app's name. NEW_TASK
     * lets a non-activity context start it.
     */
    public static void openMoments(Context context, Tag tag) {
        context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClass(context, MomentsActivity.class);
        if (tag != null) {
            intent.putExtra("momentsName", tag.name);
            intent.putExtra("momentsTagId", tag.id);
        } else {
            intent.putExtra("momentsName", IMClientApplication.getBManager().getMomentsApp().getName());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // After launch, unread app-message notifications for the manager's momentPushAppId are
        // cleared.
        IMClientApplication.getNotifyManager().clearUnread(Message2.SessionType.APP_MESSAGE,
                IMClientApplication.getBManager().momentPushAppId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        listView = (ListView) view.findViewById(R.id.list_view_apps);
        listView.setOnItemClickListener(itemClickListener);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        // The layout may lack the swipe container; pull-to-refresh is then unavailable.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light,
                    android.R.color.holo_red_light);
        }
        // A new view means a new ListView, so the old adapter is dropped and updateAdapter
        // builds one bound to the new list if the service is already bound.
        adapter = null;
        updateAdapter();
        return view;
    }

    @Override
    public void onRefresh() {
        getActivity().getApplication();
        // The spinner does not wait for this sync: it is hidden 2000 ms later whatever the sync's
        // outcome.
        IMClientApplication.getAppManager().scheduleSyncWithFlag(500, true);
        handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
       // Returns false, so the touch event is not consumed.
       return false;
    }
}
