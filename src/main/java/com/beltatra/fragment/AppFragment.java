/*
 * Shows a grid of apps taken from the application's AppManager, under a scan-QR header entry, with
 * pull-to-refresh. The grid adapter is built in updateAdapter only once the core service is bound
 * and an activity is attached, so it is attempted both from onCreateView and from
 * onCoreServiceBound. Apps-ready and badges-ready broadcasts schedule a refresh, and onRefreshData
 * makes the adapter reload its list from the manager. Tapping an app opens it through AppLauncher
 * when its config has a URL type, otherwise it starts a chat with it.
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
import android.widget.GridView;

import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChatActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.AppManager;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.GridListAppView;
import com.beltatra.view.ListItemView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import java.util.ArrayList;

import kxh.vstyle.cn.R;

public class AppFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {
    /**
     * Message code the handler uses to end the refresh spinner.
     */
    private final static int REFRESH_COMPLETE = 256;

    private GridView gridView;
    private ViewGroup headerView;
    private ListItemView scanQrView;
    private AppListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items from reloadApps use the public AppItem constructor, so they pass this check;
            // only an item built with the private constructor is marked hidden.
            AppListAdapter.AppItem item = (AppListAdapter.AppItem) adapter.getItem(position);
            if (!item.hidden && item.visible) {
                if (item.app.getAppConfig().urlType != AppInfo.UrlType.NONE)
                    AppLauncher.openApp(getActivity(), item.app, null, null, null, false);
                else
                    // Open ChatActivity directly
                    ChatActivity.start(getActivity(), item.app);
            }
        }
    };

    @Override
    protected void addReceiverActions(IntentFilter filter) {
        filter.addAction(BroadcastActions.appsReady());
        filter.addAction(BroadcastActions.appsBadgesReady());
    }

    /**
     * Either broadcast schedules a refresh rather than reloading the adapter directly.
     */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        scheduleRefresh();
    }

    /**
     * The adapter's notifyDataSetChanged rebuilds the item list from the manager before redrawing.
     */
    @Override
    protected void onRefreshData() {
        if (adapter != null)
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
    public void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        Logger2.ignoreEvent();
        // gridView is null until onCreateView has run; in that case onCreateView builds the
        // adapter itself.
        if (gridView != null) {
            updateAdapter();
        }
    }

    @Override
    public void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * Does nothing until both the binder and the activity are present. The first call creates the
     * adapter and attaches it to the grid; later calls switch to the application's current
     * AppManager when it is a different instance, compared by reference, and then reload.
     */
    private void updateAdapter() {
        if (coreService != null && getActivity() != null) {
            getActivity().getApplication();
            if (adapter == null) {
                Logger2.ignoreEvent();
                adapter = new AppListAdapter(getActivity().getBaseContext(), IMClientApplication.getAppsManager());
                gridView.setAdapter(adapter);
            } else {
                if (adapter.getAppManager() != IMClientApplication.getAppsManager()){
                    adapter.setAppManager(IMClientApplication.getAppsManager());
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void openScanQr() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ScanQrActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        headerView = (ViewGroup)view.findViewById(R.id.view_app_header);
        gridView = (GridView)view.findViewById(R.id.grid_view_apps);

        gridView.setOnItemClickListener(itemClickListener);

        scanQrView = (ListItemView)headerView.findViewById(R.id.view_scan_qr);
        getActivity().getApplication();
        ListItemView item = scanQrView;
        AppManager am = IMClientApplication.getAppsManager();
        // Build the scan QR entry once
        if (am.scanQrApp == null) {
            am.scanQrApp = new AppInfo();
            am.scanQrApp.setId(-1L);
            am.scanQrApp.setName(am.context.getString(R.string.app_scan_qr_name));
            am.scanQrApp.setTitle(am.context.getString(R.string.app_scan_qr_tag));
        }
        item.setApp(am.scanQrApp);
        scanQrView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ScanQrActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // onTouch returns false, so touches on the grid and the scan entry still reach their
        // normal click handling.
        gridView.setOnTouchListener(this);
        scanQrView.setOnTouchListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light,
                    android.R.color.holo_red_light);
        }

        // Force reload app list when app fragment is recreated
        adapter = null;

        // Because adapter was just cleared, this creates a fresh adapter and sets it on the new
        // grid; with the old adapter kept, it would only be notified and the new grid would have
        // no adapter.
        updateAdapter();

        return view;
    }

    /**
     * Asks the manager to sync after 500 ms with its flag set, and hides the spinner after a fixed
     * 2000 ms whether or not the sync has finished.
     */
    @Override
    public void onRefresh() {
        getActivity().getApplication();
        IMClientApplication.getAppManager().scheduleSyncWithFlag(500, true);
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    /**
     * Returning false also lets the Handler's own handleMessage run; only REFRESH_COMPLETE is
     * acted on.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH_COMPLETE:
                refreshLayout.setRefreshing(false);
                break;
            }
            return false;
        }
    });

    /**
     * Holds a filtered copy of the manager's apps: reloadApps keeps only the apps from
     * getAppsFiltered(false) whose config has showInList set.
     */
    public final class AppListAdapter extends BaseAdapter {
        private ArrayList<AppItem> apps = new ArrayList<AppItem>();
        private Context context;
        AppManager appManager;
        LayoutInflater inflater;

        public AppListAdapter(Context context, AppManager am) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appManager = am;
            reloadApps();
        }

        final void reloadApps() {
            apps.clear();
            for (AppInfo app : appManager.getAppsFiltered(false)) {
                if (app.getAppConfig().showInList)
                    apps.add(new AppItem(app));
            }
        }

        private AppManager getAppManager() {
            return appManager;
        }

        private void setAppManager(AppManager appManager) {
            this.appManager = appManager;
            reloadApps();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        /**
         * Ids are positions, so they change when the list is reloaded.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled view when given one and binds it to the app at that position; the cast
         * relies on every view in this grid being a GridListAppView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = new GridListAppView(context);
            } else {
                view = convertView;
            }

            AppItem item = (AppItem)getItem(position);
            AppInfo app = item.app;
            final GridListAppView appView = ((GridListAppView)view);
            appView.setApp(app);
            return view;
        }

        public final class AppItem {
            boolean hidden;
            boolean visible;
            AppInfo app;

            private AppItem() {
                hidden = true;
            }

            public AppItem(AppInfo app) {
                visible = true;
                this.app = app;
            }
        }

        /**
         * Reloads before notifying, so every refresh path shows the manager's current apps rather
         * than the cached list.
         */
        @Override
        public void notifyDataSetChanged() {
            reloadApps();
            super.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
