/*
 * Robolectric tests for the connection screen and its helpers. launch creates an OpenVpnService,
 * routes the activity's bindService to it and starts ConnectActivity for a server name. Tests can
 * then push OpenConnect reports with service.reportStatus and OpenVPN reports through the static
 * VpnStatus methods. Posted work takes effect only once the main looper is idled, which report and
 * idle do. Results are read from the ConnectionFragment's views, from the activity's public fields
 * and from the state stored through PrefManager.
 */
package com.welvevik.NewDashboard;

import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.app.prolong_life.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.welvevik.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;
import com.welvevik.core.OpenVpnService;
import com.welvevik.fragments.ConnectionFragment;
import com.welvevik.fragments.SettingsFragmentTest;
import com.welvevik.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ConnectActivity> controller;
    private OpenVpnService service;

    /**
     * Destroying the activity removes its listeners from VpnStatus's static lists, which would
     * otherwise carry a finished test's activity into the next one.
     */
    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private ConnectActivity launch(String name) {
        // One test may launch several times, as the server loop does, so the previous activity is
        // destroyed first.
        destroy();
        // As Android does, binding to OpenVpnService hands out the service's own binder.
        service = Robolectric.setupService(OpenVpnService.class);
        // The intent has no SERVICE_INTERFACE action, so onBind returns a LocalBinder, and
        // VPNConnector's onServiceConnected can cast it to reach this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.onBind(new Intent()));
        Intent intent = new Intent(app, ConnectActivity.class).putExtra(ConnectActivity.SHORT_COUNTRY, name);
        // setup drives the activity through create, start and resume, so the fragment and menu
        // exist on return.
        controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        return controller.get();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ConnectionFragment fragment() {
        // This returns whatever fills the container, so it must not be used once settings have
        // replaced the connection fragment.
        return (ConnectionFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as the runnable that reportStatus posts;
        // without it those updates never reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(String state, VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(state, level);
        idle();
    }

    /**
     * The donut and the plain progress bar must agree, and the donut's text is the number with a
     * percent sign, as in "45%".
     */
    private void assertProgress(int percent) {
        DonutProgress donut = view(R.id.connection_progress);
        assertEquals(percent, donut.getProgress());
        assertEquals(percent + "%", donut.getText());
        assertEquals(percent, ((ProgressBar) view(R.id.p_Bar)).getProgress());
    }

    private void assertOnlyVisible(int layout) {
        // Exactly one of the three layouts may be visible; the other two must be GONE.
        for (int id : new int[]{R.id.not_connected_layout, R.id.connecting_layout, R.id.connected_layout}) {
            assertEquals(id == layout ? View.VISIBLE : View.GONE, view(id).getVisibility());
        }
    }

    private VPN_CONNECTION_STATE stored() {
        // A new PrefManager on the application reads the same preferences file the activity
        // writes.
        return new PrefManager(app).getConnectionState();
    }

    @Test
    public void opensForTheServerWithItsLogo() {
        // Each case pairs a server name with the drawable its logo is expected to load; the third
        // name expects the default flag.
        Object[][] cases = {{"Etisalat WiFi", R.drawable.etisalat_wifi}, {"du mobile", R.drawable.du},
                {"Berlin", R.drawable.default_flag}};
        for (Object[] server : cases) {
            launch((String) server[0]);
            assertEquals(server[0], text(R.id.server_name_text));
            // getCreatedFromResId names the resource the drawable was loaded from.
            assertEquals(server[1], shadowOf(((ImageView) view(R.id.server_logo)).getDrawable()).getCreatedFromResId());
            assertProgress(0);
            assertEquals(View.VISIBLE, view(R.id.connect_text).getVisibility());
            assertEquals(VPN_CONNECTION_STATE.CONNECTING, stored());
        }
    }

    @Test
    public void attachingToAHostWithoutTheListenerThrows() {
        // A plain FragmentActivity does not implement OnFragmentInteractionListener, and attaching
        // the fragment to it is expected to throw.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertThrows(RuntimeException.class, () -> host.getSupportFragmentManager().beginTransaction()
                .add(ConnectionFragment.newInstance("Berlin", ""), "connection").commitNow());
    }

    @Test
    public void engineStatusDrivesTheProgress() {
        ConnectActivity activity = launch("Berlin");
        report("CONNECTING", LEVEL_CONNECTING);
        report("AUTH", LEVEL_CONNECTING);
        assertProgress(45);
        assertEquals("LONG LIFE VPN AUTH...", text(R.id.connecting_text));
        report("CONNECTED", LEVEL_CONNECTED);
        assertProgress(100);
        assertOnlyVisible(R.id.connected_layout);
        // While connected, the refresh action is expected to be dimmed to half opacity and the
        // connect text hidden.
        assertEquals(0.5f, activity.actionRefresh.getAlpha(), 0);
        assertEquals(View.GONE, activity.connect_text.getVisibility());
        assertEquals(VPN_CONNECTION_STATE.CONNECTED, stored());
    }

    @Test
    public void engineStatusIsDroppedWhenDisconnected() {
        launch("Berlin");
        // The state is switched to DISCONNECTED behind the activity's back, so the AUTH report
        // that follows is expected to change nothing on screen.
        new PrefManager(app).setConnectionState(VPN_CONNECTION_STATE.DISCONNECTED);
        report("AUTH", LEVEL_CONNECTING);
        assertProgress(0);
        assertEquals("", text(R.id.connecting_text));
    }

    @Test
    public void byteCountsFillTheTrafficFields() {
        launch("Berlin");
        // Only the second report's changes are checked, because the first one's depend on totals
        // VpnStatus kept from before. From 1000 and 500 to 3048 and 1524, the changes are 2048 and
        // 1024 bytes, which is 16384 and 8192 bits, and 3048 / 1024 and 1524 / 1024 round to 3.0
        // and 1.5 KB.
        VpnStatus.updateByteCount(1000, 500);
        VpnStatus.updateByteCount(3048, 1524);
        idle();
        assertEquals("16.4 kbit/s", text(R.id.download_speed_text));
        assertEquals("8.2 kbit/s", text(R.id.upload_speed_text));
        assertEquals("3.0 KB", text(R.id.download_volume_text));
        assertEquals("1.5 KB", text(R.id.upload_volume_text));
        // Null arguments are expected to leave their fields as they were, so only the upload speed
        // changes.
        fragment().receiveTraffic(null, "1 bit/s", null, null);
        idle();
        assertEquals("16.4 kbit/s", text(R.id.download_speed_text));
        assertEquals("1 bit/s", text(R.id.upload_speed_text));
        assertEquals("3.0 KB", text(R.id.download_volume_text));
    }

    @Test
    public void openConnectServiceDrivesTheProgress() {
        launch("du mobile");
        // States 1, 3 and 5 are expected to give 25, 75 and 100 percent. Totals going from 1000
        // and 500 to 3048 and 1524 give the connector the same byte changes as in the VpnStatus
        // test, and so the same speed texts.
        service.reportStatus(1, 0, 0);
        idle();
        assertProgress(25);
        assertEquals(" Authenticating...", text(R.id.connecting_text));
        service.reportStatus(3, 1000, 500);
        idle();
        assertProgress(75);
        service.reportStatus(5, 3048, 1524);
        idle();
        assertProgress(100);
        assertOnlyVisible(R.id.connected_layout);
        assertEquals("16.4 kbit/s", text(R.id.download_speed_text));
        assertEquals("8.2 kbit/s", text(R.id.upload_speed_text));
    }

    @Test
    public void byteCountsReadForPeople() {
        // Below 1024 there is no division and no decimal.
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        assertEquals("1.0 KB", OpenVpnService.humanReadableByteCount(1024, false));
        assertEquals("1.5 MB", OpenVpnService.humanReadableByteCount(1536 * 1024, false));
        assertEquals("2.0 GB", OpenVpnService.humanReadableByteCount(2L << 30, false));
        // GB is the last unit, so 2^40 bytes stops there, at 1024.0.
        assertEquals("1024.0 GB", OpenVpnService.humanReadableByteCount(1L << 40, false));
        // With mbit the bytes become bits first, so 100 bytes is 800 bit, and 125 bytes is 1000
        // bit, which shows as 1.0 kbit.
        assertEquals("800 bit", OpenVpnService.humanReadableByteCount(100, true));
        assertEquals("1.0 kbit", OpenVpnService.humanReadableByteCount(125, true));
        assertEquals("1.0 Mbit", OpenVpnService.humanReadableByteCount(125_000, true));
        assertEquals("1.0 Gbit", OpenVpnService.humanReadableByteCount(125_000_000, true));
    }

    @Test
    public void cancelStopsTheConnectionAndCloses() {
        ConnectActivity activity = launch("Berlin");
        // The cancel button is expected to store DISCONNECTED, stop OpenVpnService and finish the
        // activity.
        view(R.id.cancel_connection).performClick();
        assertEquals(VPN_CONNECTION_STATE.DISCONNECTED, stored());
        // getNextStoppedService returns the intent that was passed to stopService.
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectStopsTheConnectionAndStays() {
        ConnectActivity activity = launch("Berlin");
        report("CONNECTED", LEVEL_CONNECTED);
        view(R.id.disconnect_connection).performClick();
        assertEquals(VPN_CONNECTION_STATE.DISCONNECTED, stored());
        assertTrue(activity.actionRefresh.isClickable());
        assertEquals(1f, activity.actionRefresh.getAlpha(), 0);
        assertEquals(View.GONE, activity.connect_text.getVisibility());
        assertFalse(activity.isFinishing());
        // A CONNECTED report after the disconnect must neither store CONNECTED nor dim the refresh
        // action again.
        report("CONNECTED", LEVEL_CONNECTED);
        assertEquals(VPN_CONNECTION_STATE.DISCONNECTED, stored());
        assertEquals(1f, activity.actionRefresh.getAlpha(), 0);
    }

    @Test
    public void showsTheLayoutThatIsAskedFor() {
        launch("Berlin");
        report("CONNECTED", LEVEL_CONNECTED);
        fragment().showConnectingLayout();
        assertOnlyVisible(R.id.connecting_layout);
        fragment().showconnectedLayout();
        assertOnlyVisible(R.id.connected_layout);
        view(R.id.disconnect_connection).performClick();
        // Moving the clock five minutes ahead shows whether the session timer starts again from
        // now on the next connected layout or keeps its old base.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fragment().showConnectingLayout();
        fragment().showconnectedLayout();
        assertEquals(SystemClock.elapsedRealtime(), ((Chronometer) view(R.id.session_time_text)).getBase());
    }

    private SettingsFragmentTest openSettings() {
        // clickMenuItem runs onOptionsItemSelected, whose commit is queued, hence the idle before
        // reading the container.
        shadowOf(launch("Berlin")).clickMenuItem(R.id.action_settings);
        idle();
        return (SettingsFragmentTest) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void settingsSummaryFollowsTheUsername() {
        // The username is written before the settings screen opens, so its summary can be read at
        // creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_vpn_username", "alice").commit();
        SettingsFragmentTest settings = openSettings();
        EditTextPreference username = settings.findPreference("pref_key_vpn_username");
        assertEquals("alice", username.getSummary());
        // The summary is expected to follow a change to the username, to ignore a change to the
        // password, and, once the fragment has been popped, to ignore outside writes.
        username.setText("bob");
        assertEquals("bob", username.getSummary());
        ((EditTextPreference) settings.findPreference("pref_key_password")).setText("secret");
        assertEquals("bob", username.getSummary());
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_vpn_username", "carol").commit();
        assertEquals("bob", username.getSummary());
    }

    @Test
    public void settingsSummaryIsEmptyWithoutAUsername() {
        // With no stored username the summary is expected to be an empty string.
        assertEquals("", openSettings().findPreference("pref_key_vpn_username").getSummary());
    }
}
