package com.welvevik.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's VPN service. It holds the OpenConnect tunnel's state code (1 authenticating, 3 authenticated,
 * 5 connected) and byte totals; the tunnel reports them through reportStatus, and each report reaches every
 * bound VPNConnector on the main thread.
 */
public class OpenVpnService extends VpnService {
    final List<VPNConnector> connectors = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectionState;
    long rxBytes;
    long txBytes;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE; the app's own screens get the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void reportStatus(final int state, final long rxTotal, final long txTotal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = state;
                rxBytes = rxTotal;
                txBytes = txTotal;
                for (VPNConnector connector : new ArrayList<>(connectors)) {
                    connector.update(OpenVpnService.this);
                }
            }
        });
    }

    /** Bits by steps of 1000 with mbit, else bytes by steps of 1024; one decimal past the first unit. */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        String[] units = mbit ? new String[]{"bit", "kbit", "Mbit", "Gbit"} : new String[]{"B", "KB", "MB", "GB"};
        int step = mbit ? 1000 : 1024;
        double value = mbit ? bytes * 8 : bytes;
        int exp = 0;
        while (value >= step && exp < units.length - 1) {
            value /= step;
            exp++;
        }
        return exp == 0 ? (long) value + " " + units[0] : String.format("%.1f %s", value, units[exp]);
    }
}
