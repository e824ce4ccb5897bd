/*
 * Base for fragments that redraw from broadcasts and need the core service binder. A subclass
 * names its actions, handles broadcasts and supplies onRefreshData. The base registers a receiver
 * for those actions while started, holds the binder between the bound and unbound calls, and
 * through scheduleRefresh runs onRefreshData after refreshDelayMillis, but only while a binder is
 * held. Every start after the first also schedules a refresh.
 */
package com.beltatra.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceListener;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;

public abstract class BaseFragment extends Fragment implements CoreServiceListener {
    private static final String EXTRA_LAZY_LOAD = "lazyLoad";
    private DelayedTask delayedRefresh;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private boolean firstStart = true;
    private boolean initialized;
    protected boolean receiverEnabled = true;
    /**
     * Delay in milliseconds for scheduleRefresh; subclasses may change it before scheduling.
     */
    protected int refreshDelayMillis = 200;
    /**
     * Set only between onCoreServiceBound and onCoreServiceUnbound, so subclasses overriding those
     * must call super; the delayed refresh checks it.
     */
    protected CoreService.CoreBinder coreService;

    private void registerBroadcastReceiver() {
        if (receiverEnabled) {
            if (filter == null) {
                filter = new IntentFilter();
                addReceiverActions(filter);
            }
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        onBroadcastReceived(context, intent);
                    }
                };
            }
            if (filter.countActions() > 0) {
                getActivity().registerReceiver(receiver, filter);
            } else {
                receiver = null;
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    /**
     * The task is created once and scheduled again on each call; if it fires while no service is
     * bound, the refresh is skipped, not retried.
     */
    public final void scheduleRefresh() {
        if (delayedRefresh == null)
            delayedRefresh = new DelayedTask() {
                @Override
                protected final void onDelayExpired() {
                    if (coreService != null)
                        onRefreshData();
                }
            };
        delayedRefresh.schedule(refreshDelayMillis);
    }

    protected abstract void onRefreshData();

    protected abstract void onBroadcastReceived(Context context, Intent intent);

    protected abstract void addReceiverActions(IntentFilter filter);

    @Override
    public void onCoreServiceBound(CoreService.CoreBinder coreBinder) {
        coreService = coreBinder;
    }

    @Override
    public void onCoreServiceUnbound() {
        coreService = null;
    }

    protected abstract void onDataReady();

    public boolean ready = false;

    private boolean isReady() {
        return ready;
    }

    private void markReady() {
        ready = true;
    }

    public final void markInitialized() {
        if (!initialized) {
            initialized = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With receiverEnabled false, no receiver is registered and onBroadcastReceived is never
        // called.
        if (receiverEnabled) {
            // The filter is built once per instance, so addReceiverActions runs only on the first
            // start with the receiver enabled.
            if (filter == null) {
                filter = new IntentFilter();
                addReceiverActions(filter);
            }
            // A new receiver is made on each start because onStop sets it to null after
            // unregistering.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        onBroadcastReceived(context, intent);
                    }
                };
            }
            // With no actions the receiver is dropped, so onStop has nothing to unregister.
            if (filter.countActions() > 0) {
                getActivity().registerReceiver(receiver, filter);
            } else {
                receiver = null;
            }
        }

        // While stopped, the receiver was unregistered and broadcasts were missed, so every start
        // after the first refreshes.
        if (!firstStart)
            scheduleRefresh();
        firstStart = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            // Nulling receiver keeps a later stop from unregistering it twice, which would throw.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        // the next start refreshes; a refresh still pending would come when the fragment may be gone
        if (delayedRefresh != null)
            delayedRefresh.cancel();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getClass().getName();
        Logger2.ignoreTrace();
    }
}
