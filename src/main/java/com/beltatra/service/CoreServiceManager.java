package com.beltatra.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the app's screens to CoreService. One binding is shared: every registered listener gets
 * the binder when it arrives and is told when the service goes away.
 */
public final class CoreServiceManager {

    public interface CoreServiceListener {
        void onConnected(CoreService.CoreBinder binder);

        void onDisconnected();
    }

    private static CoreServiceManager instance;

    public static CoreService.CoreBinder binder;

    public final List<CoreServiceListener> listeners = new ArrayList<CoreServiceListener>();
    public boolean connected = false;
    private boolean binding = false;
    private final Context context;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binding = false;
            binder = (CoreService.CoreBinder) service;
            connected = true;
            for (CoreServiceListener listener : new ArrayList<CoreServiceListener>(listeners)) {
                listener.onConnected(binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            binder = null;
            for (CoreServiceListener listener : new ArrayList<CoreServiceListener>(listeners)) {
                listener.onDisconnected();
            }
        }
    };

    private CoreServiceManager(Context context) {
        this.context = context;
    }

    public static synchronized CoreServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoreServiceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Binds once; while bound or binding a second call does nothing.
     */
    public void connect() {
        if (connected || binding) return;
        binding = context.bindService(new Intent(context, CoreService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts the service (it keeps running unbound) and binds to it.
     */
    public void start() {
        context.startService(new Intent(context, CoreService.class));
        connect();
    }

    /**
     * Drops the binding, so the next screen that starts binds afresh.
     */
    public void reset() {
        if (connected || binding) {
            try {
                context.unbindService(connection);
            } catch (Exception ex) {
            }
        }
        connected = false;
        binding = false;
        binder = null;
    }
}
