/*
 * Binds to OpenVpnService when constructed and, once connected, adds itself to the service's
 * connector list, so each reportStatus reaches update. update stores the change in byte totals in
 * deltaStats and then calls the subclass's onUpdate. unbind leaves that list and drops the
 * binding, and calling it a second time does nothing.
 */
package com.welvevik.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to OpenVpnService and hands on each of its reports, with deltaStats set to the change in the byte
 * totals since the previous report.
 */
public abstract class VPNConnector {
    public static class DeltaStats {
        public long rxBytes;
        public long txBytes;
    }

    public final DeltaStats deltaStats = new DeltaStats();
    private final Context context;
    private OpenVpnService service;
    private boolean bound;
    private long lastRx;
    private long lastTx;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context) {
        this.context = context;
        // bound records whether bindService succeeded, so unbind only releases a binding that
        // exists.
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void update(OpenVpnService service) {
        // lastRx starts at 0, so the first delta is the whole total; totals of 1000 then 3048 give
        // deltas of 1000 and then 2048.
        deltaStats.rxBytes = service.rxBytes - lastRx;
        deltaStats.txBytes = service.txBytes - lastTx;
        lastRx = service.rxBytes;
        lastTx = service.txBytes;
        onUpdate(service);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        if (service != null) {
            service.connectors.remove(this);
            service = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
