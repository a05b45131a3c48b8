/*
 * Shows the connecting screen for one server and passes connection progress to a
 * ConnectionFragment from two sources: the static VpnStatus state and byte-count callbacks, and
 * OpenVpnService reports that arrive through an anonymous VPNConnector. onCreate stores
 * CONNECTING, adds the fragment or finds it again after recreation, registers both VpnStatus
 * listeners and binds the connector; onDestroy undoes these in turn. The fragment calls back
 * through the listener methods either to cancel, which stops the VPN and closes the screen, or to
 * disconnect, which stops it and stays. The stored state in PrefManager decides whether a
 * CONNECTED report still counts.
 */
package com.welvevik.NewDashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.prolong_life.R;
import com.welvevik.core.OpenVpnService;
import com.welvevik.core.VPNConnector;
import com.welvevik.fragments.ConnectionFragment;
import com.welvevik.fragments.SettingsFragmentTest;
import com.welvevik.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Connects to the server named by the launching intent's SHORT_COUNTRY extra and shows the progress that the
 * OpenVPN engine and the OpenConnect service report.
 */
public class ConnectActivity extends AppCompatActivity implements ConnectionFragment.OnFragmentInteractionListener,
        VpnStatus.StateListener, VpnStatus.ByteCountListener {
    public static final String SHORT_COUNTRY = "shortCountry";

    public enum VPN_CONNECTION_STATE { DISCONNECTED, CONNECTING, CONNECTED }

    public String shortCountry;
    public View actionRefresh;
    public TextView connect_text;
    private ConnectionFragment connectionFragment;
    private PrefManager prefManager;
    private VPNConnector connector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        actionRefresh = findViewById(R.id.action_refresh);
        connect_text = findViewById(R.id.connect_text);
        // A launch without the extra gets an empty server name rather than null.
        shortCountry = getIntent().hasExtra(SHORT_COUNTRY) ? getIntent().getStringExtra(SHORT_COUNTRY) : "";
        prefManager = new PrefManager(this);
        // A null bundle means a first start. On recreation the fragment manager has already
        // restored the fragment under the "connection" tag, so adding it again would stack a
        // second copy, and the stored state is left as it was.
        if (savedInstanceState == null) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTING);
            connectionFragment = ConnectionFragment.newInstance(shortCountry, "");
            // commitNow runs the transaction at once, so the fragment is in place before the
            // listeners registered below can call it.
            getSupportFragmentManager().beginTransaction().add(R.id.container, connectionFragment, "connection").commitNow();
        } else {
            connectionFragment = (ConnectionFragment) getSupportFragmentManager().findFragmentByTag("connection");
        }
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        // The connector binds in its constructor. The service delivers onUpdate on the main
        // thread, and the connector passes itself so the fragment can read its deltaStats.
        connector = new VPNConnector(this) {
            @Override
            public void onUpdate(OpenVpnService service) {
                connectionFragment.updateStatsForMode1(service, this, shortCountry);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // VpnStatus keeps its listeners in static lists, so without these removals a destroyed
        // activity would go on getting reports and calling its old fragment.
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        connector.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Settings replace the connection fragment in the same container, and the back stack
            // entry lets Back bring it back; connectionFragment still points at the replaced
            // fragment meanwhile.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragmentTest())
                    .addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateState(String state, VpnStatus.ConnectionStatus level) {
        // A late report after a disconnect must not mark the connection as made again.
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                && prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
        }
        // The fragment gets every level, whatever the stored state is.
        connectionFragment.connectionState(level);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // diffIn and diffOut are the bytes since the previous report, shown as speeds in bits,
        // while in and out are totals in bytes; for example, totals going from 1000 to 3048 give
        // 2048 bytes, or 16384 bits, shown as "16.4 kbit" plus the resource's suffix, and a total
        // of 3048 bytes is shown as "3.0 KB".
        connectionFragment.receiveTraffic(speed(diffIn), speed(diffOut),
                OpenVpnService.humanReadableByteCount(in, false), OpenVpnService.humanReadableByteCount(out, false));
    }

    private String speed(long bytes) {
        return getString(R.string.oneway_bytecount1, OpenVpnService.humanReadableByteCount(bytes, true));
    }

    /** Stops the VPN and stores DISCONNECTED; closes the screen too when close is set. */
    public void disconenctConnection(boolean close) {
        // The connector binds with BIND_AUTO_CREATE, and Android keeps a service alive while such
        // a binding remains, so unbinding first lets stopService end it. VPNConnector.unbind does
        // nothing the second time, so the later call in onDestroy is harmless.
        connector.unbind();
        stopService(new Intent(this, OpenVpnService.class));
        prefManager.setConnectionState(VPN_CONNECTION_STATE.DISCONNECTED);
        // The fragment's disconnect passes false and cancel passes true.
        if (close) {
            finish();
        }
    }

    public void cancelConnection() {
        disconenctConnection(true);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }
}
