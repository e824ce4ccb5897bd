/*
 * Shows connection state in the title bar: a disconnected image when the push service is neither
 * connected nor connecting, and a progress bar while it is connecting or while no service proxy is
 * held. The proxy comes from binding to CorePushService, which starts in onStart and is undone in
 * onStop. Refreshes are requested by client-state broadcasts, by the core service binding and by
 * view creation. Each refresh queries the proxy and rebinds when it is missing. The add button in
 * the activity's title area is tinted and dims while pressed.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beltatra.model.BroadcastActions;
import com.beltatra.push.IPushService;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import kxh.vstyle.cn.R;

public class TitleFragment extends BaseFragment {

    private ImageView networkErrorImage;
    private ProgressBar progressBar;
    /**
     * Non-null only between onServiceConnected and either a disconnect or a failed query; the
     * refresh code treats null as no service yet.
     */
    private IPushService service = null;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            service = IPushService.Stub.asInterface(binder);
            Logger2.ignoreTrace();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            service = null;
            Logger2.ignoreTrace();
        }
    };

    /**
     * True between onStart and onStop; a refresh rebinds the service only while it is set.
     */
    private boolean started = false;

    public TitleFragment() {
        // Sets the base class's refresh delay field to 2000.
        refreshDelayMillis = 2000;
    }

    @Override
    protected final void addReceiverActions(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.notifyClientStateChanged());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        scheduleRefresh();
    }

    private void requestRefresh() {
        scheduleRefresh();
    }

    @Override
    protected final void onRefreshData() {
        if (service != null) {
            try {
                boolean connected = service.isConnected();
                boolean showError = false;
                if (!connected) {
                    boolean connecting = service.getConnecting();
                    showError = false;
                    if (!connecting) {
                        showError = true;
                    }
                }
                networkErrorImage.setVisibility(showError ? View.VISIBLE : View.GONE);
                if (progressBar != null) {
                    boolean connecting = service.getConnecting();
                    boolean showProgress = false;
                    if (connecting) {
                        showProgress = true;
                    }
                    progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                service = null;
                try {
                    getActivity().unbindService(connection);
                } catch (Exception unbindError) {
                }
            }
        }
        // With no proxy the error image is hidden and the spinner shown. A bind is started only
        // while the fragment is started, so a refresh arriving after onStop doesn't bind again.
        if (service == null) {
            if (networkErrorImage != null)
                networkErrorImage.setVisibility(View.GONE);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (started) {
                try {
                    Intent intent = new Intent(getActivity(), CorePushService.class);
                    getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception bindError) {
                }
            }
        }
    }

    /**
     * Applies the same state mapping, failure handling and rebinding as onRefreshData.
     */
    private void updateConnectionState() {
        if (service != null) {
            try {
                boolean connected = service.isConnected();
                boolean showError = false;
                if (!connected) {
                    boolean connecting = service.getConnecting();
                    showError = false;
                    if (!connecting) {
                        showError = true;
                    }
                }
                networkErrorImage.setVisibility(showError ? View.VISIBLE : View.GONE);
                if (progressBar != null) {
                    boolean connecting = service.getConnecting();
                    boolean showProgress = false;
                    if (connecting) {
                        showProgress = true;
                    }
                    progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                service = null;
                try {
                    getActivity().unbindService(connection);
                } catch (Exception unbindError) {
                }
            }
        }
        if (service == null) {
            if (networkErrorImage != null)
                networkErrorImage.setVisibility(View.GONE);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (started) {
                try {
                    Intent intent = new Intent(getActivity(), CorePushService.class);
                    getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception bindError) {
                }
            }
        }
    }

    @Override
    public final void onCoreServiceBound(CoreService.CoreBinder coreBinder) {
        super.onCoreServiceBound(coreBinder);
        // networkErrorImage is assigned in onCreateView, so a refresh is requested only once the
        // view exists.
        if (networkErrorImage != null)
            scheduleRefresh();
    }

    @Override
    public final void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    @Override
    protected final void onDataReady() {
    }

    public void onStart() {
        super.onStart();
        started = true;
        Intent intent = new Intent(getActivity(), CorePushService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running; the matching unbind is in
        // onStop.
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        FullScreenUtils.addStatusBarPadding(getView());
    }

    public void onStop() {
        super.onStop();
        started = false;
        getActivity().unbindService(connection);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title, container, false);
        networkErrorImage = ((ImageView) view
                .findViewById(R.id.image_network_disconnected));
        progressBar = ((ProgressBar) view.findViewById(R.id.progressBar));

        // Requests an initial refresh so the indicators reflect the current state once the view is
        // shown.
        scheduleRefresh();
        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The add button is looked up in the activity's layout, not in this fragment's view, so it
        // must run once the activity's views exist.
        final ColorImageView addButton = (ColorImageView) getActivity().findViewById(
                R.id.imageButtonAdd);
        addButton.setTinColor(
                getResources().getColor(R.color.title_image_color));
        addButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view,
                                   MotionEvent event) {
                setPressAlpha(event, addButton);
                // Returning false leaves the event to the button's other handling, such as click
                // listeners.
                return false;
            }
        });
    }

    private static void setPressAlpha(MotionEvent event,
                                      ColorImageView imageView) {
        // The drawable dims to alpha 150 of 255 while pressed, and any other action restores it to
        // full opacity.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageView.getDrawable().setAlpha(150);
            imageView.invalidate();
        } else {
            imageView.getDrawable().setAlpha(255);
            imageView.invalidate();
        }
    }
}
