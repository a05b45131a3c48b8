/*
 * Shows VPN connection progress and live traffic inside the host ConnectActivity, switching among
 * not-connected, connecting and connected layouts. onCreateView looks up every widget and picks a
 * server logo from the activity's shortCountry, so every update method depends on that view
 * existing. Progress arrives by two routes: updateStatsForMode1 maps numeric service states, and
 * connectionState maps VpnStatus.currentState strings on the UI thread. Both write the same
 * progress field into the bar, the donut and its percent label, and both call connected() on
 * success. showConnectingLayout must run before connected() for each session so the session
 * chronometer starts from zero.
 */
package com.welvevik.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.prolong_life.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.welvevik.NewDashboard.ConnectActivity;
import com.welvevik.core.OpenVpnService;
import com.welvevik.core.VPNConnector;
import com.welvevik.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ConnectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ImageView server_logo;
    /**
     * Service and name from the latest updateStatsForMode1 call.
     */
    OpenVpnService openVpnServiceForMode1;
    String strName;
    /**
     * Created in onCreate; connectionState reads the saved connection state from it to decide
     * whether to react at all.
     */
    public PrefManager prefManager;
    private ProgressBar pbar;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private RelativeLayout cancelConnection;
    RelativeLayout disConnectConnection;

    private View notConnectedLayout;
    private View connectingLayout;
    private View connectedLayout;

    private TextView connectingText;
    private TextView downloadVolumeText;
    private TextView uploadVolumeText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private Chronometer sessionTimeText;
    private Button quickConnect;

    private TextView serverNameText;
    private DonutProgress connectionProgress;
    /**
     * Shared percentage from 0 to 100, written by both update paths; a state neither path
     * recognises leaves the previous value, which is then pushed to the widgets again.
     */
    private int progress = 0;
    private Chronometer connectedTimeMainChorono;
    private TextView validityText;
    private ImageView infobtnCancel;
    private ImageView helpbtnCancel;
    private TextView userId;
    private TextView textTimeUnit;
    private ImageView actionSettings;
    private ImageView btnCancel;

    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectionFragment.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments Bundle, which the framework keeps across fragment
        // recreation, and onCreate reads them back.
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor, leaving both
        // params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // getActivity() is non-null here because onAttach always runs before onCreate.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        // Must run before any update method, since it fills every widget field those methods
        // dereference.
        setEventListner(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host lacks the callback interface, rather than on first use.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detach.
        mListener = null;
    }

    public void updateStatsForMode1(OpenVpnService openVpnServiceForMode1, VPNConnector connector,String strName) {
        this.openVpnServiceForMode1 = openVpnServiceForMode1;
        this.strName=strName;
        // Maps numeric service states to a percentage: 1 gives 25, 3 gives 75, 5 gives 100 and
        // switches to the connected layout; any other code keeps the old progress. For example
        // state 3 sets the label to " Authenticated..." and the donut to "75%".
        switch (openVpnServiceForMode1.getConnectionState()) {
            case 1:
                progress = 25;
                if (connectingText != null) {
                    connectingText.setText(" Authenticating...");
                }
                break;
            case 3:
                progress = 75;
                if (connectingText != null) {
                    connectingText.setText(" Authenticated...");
                }
                break;
            case 5:
                //connected
                progress = 100;
                connected();
                if (connectingText != null) {
                    connectingText.setText(" Connected...");
                }

                // Both speed fields come from connector.deltaStats: tx bytes go to the upload
                // field and rx bytes to the download field, each formatted as a human-readable
                // count inside the oneway_bytecount1 string.
                writeStatusField(uploadSpeedText, R.string.tx, getString(R.string.oneway_bytecount1,
                        OpenVpnService.humanReadableByteCount(connector.deltaStats.txBytes, true)));
                writeStatusField(downloadSpeedText, R.string.tx, getString(R.string.oneway_bytecount1,
                        OpenVpnService.humanReadableByteCount(connector.deltaStats.rxBytes, true)));

                break;

        }

        // Runs for every state, so pbar and connectionProgress must be non-null, which holds only
        // after onCreateView.
        pbar.setProgress(progress);
        connectionProgress.setProgress(progress);
        connectionProgress.setText(progress + "%");
    }

    private void writeStatusField(TextView textView, int resourceId, String value) {
        // Only the value is shown; textView must be non-null.
        textView.setText(value);
    }

    /**
     * Host callbacks demanded by onAttach; the click handler in this class calls ConnectActivity
     * directly instead.
     */
    public interface OnFragmentInteractionListener {
        void conenctionFragmentCancelConnection();

        void conenctionFragmentDisconnectConnection();
    }

    @Override
    public void onClick(View view) {
        // Compares by identity against the two layouts registered in setEventListner; each branch
        // casts the host to ConnectActivity, so the host must be that class.
        if (view == cancelConnection) {
            ((ConnectActivity) getActivity()).cancelConnection();
        } else if (view == disConnectConnection) {
            ((ConnectActivity) getActivity()).disconenctConnection(false);
            // Stopping freezes the shown session time; its base is reset only by
            // showConnectingLayout on the next attempt. The refresh action is then made clickable
            // at full opacity again.
            sessionTimeText.stop();
            ((ConnectActivity) getActivity()).actionRefresh.setClickable(true);
            ((ConnectActivity) getActivity()).actionRefresh.setAlpha(1f);
            ((ConnectActivity) getActivity()).connect_text.setVisibility(View.GONE);

        }

    }

    private void setEventListner(View view) {
        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);
        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);

        connectingText = view.findViewById(R.id.connecting_text);
        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);
        sessionTimeText = view.findViewById(R.id.session_time_text);
        connectionProgress = view.findViewById(R.id.connection_progress);
        // Green filled arc over a thinner track; the max of 100 matches the percentages used by
        // both update paths.
        connectionProgress.setFinishedStrokeColor(getResources().getColor(R.color.green));
        connectionProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.expiry_view_text));
        connectionProgress.setTextColor(getResources().getColor(R.color.green));
        connectionProgress.setUnfinishedStrokeWidth(10);
        connectionProgress.setFinishedStrokeWidth(30);


        connectionProgress.setProgress(0);
        connectionProgress.setText("0%");
        connectionProgress.setMax(100);
        pbar = view.findViewById(R.id.p_Bar);
        // SRC_IN tints the bar's progress drawable white while keeping its shape.
        pbar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        serverNameText = view.findViewById(R.id.server_name_text);
        server_logo = view.findViewById(R.id.server_logo);
        // Selection is what lets a marquee TextView scroll a long name, if the layout enables
        // marquee.
        serverNameText.setSelected(true);
        serverNameText.setText(((ConnectActivity) getActivity()).shortCountry);
        String ConectingTo = ((ConnectActivity) getActivity()).shortCountry;
        // Logo chosen by lower-cased substring: "eti" is tested before "du", and within each a
        // "wifi" match picks the wifi variant; anything else gets default_flag. For example "Du
        // WiFi 2" lower-cases to contain both "du" and "wifi", giving du_wifi. shortCountry must
        // be non-null.
        if (ConectingTo.toLowerCase().contains("eti")) {
            if (ConectingTo.toLowerCase().contains("wifi")) {
                server_logo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi));
            } else {
                server_logo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            }
        } else if (ConectingTo.toLowerCase().contains("du")) {
            if (ConectingTo.toLowerCase().contains("wifi")) {
                server_logo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi));
            } else {
                server_logo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.du));
            }
        } else {
            server_logo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));

        }
        // One listener for both; onClick tells them apart.
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);


    }

    public void connectionState(final VpnStatus.ConnectionStatus status) {
        // Does nothing unless the saved state is CONNECTED or CONNECTING, so updates arriving in
        // any other saved state leave the view unchanged.
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED ||
                prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING
        ) {

        // Posted to the UI thread because it touches views; getActivity() must be non-null when
        // this is called. The status argument is only logged, and the mapping reads
        // VpnStatus.currentState instead.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                OmLogger.logger.info("CheckStatus", "Status ===" + status);
                OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                // Ordered state-to-percent ladder: CONNECTING 0, TCP_CONNECT 15, WAIT 25, AUTH 45,
                // GET_CONFIG 60, ASSIGN_IP 75, ADD_ROUTES 90, CONNECTED 100; RECONNECTING and
                // unknown states keep the previous value.
                if (VpnStatus.currentState
                        .equalsIgnoreCase("CONNECTING")) {
                    progress = 0;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("TCP_CONNECT")) {

                    progress = 15;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("WAIT")) {
                    progress = 25;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("AUTH")) {
                    progress = 45;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("GET_CONFIG")) {
                    progress = 60;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("ASSIGN_IP")) {

                    progress = 75;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("ADD_ROUTES")) {

                    progress = 90;
                } else if (VpnStatus.currentState
                        .equalsIgnoreCase("CONNECTED")) {

                    // Refresh becomes clickable but stays at half opacity while connected;
                    // disconnecting in onClick restores full opacity.
                    progress = 100;
                    ((ConnectActivity) getActivity()).actionRefresh.setClickable(true);
                    ((ConnectActivity) getActivity()).actionRefresh.setAlpha(0.5f);

                } else if (VpnStatus.currentState.equalsIgnoreCase
                        ("RECONNECTING")) {

                }
                connectionProgress.setProgress(progress);
                pbar.setProgress(progress);
                connectionProgress.setText(progress + "%");

                if (connectingText != null) {

                    // Label echoes the raw state, so ASSIGN_IP shows "LONG LIFE VPN ASSIGN_IP..."
                    // beside "75%".
                    connectingText.setText("LONG LIFE VPN " + VpnStatus.currentState + "...");
                }

                OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);

                // connected() runs on every CONNECTED update, not only the first.
                if (VpnStatus.currentState.equalsIgnoreCase
                        ("CONNECTED")) {

                    OmLogger.logger.info("ConnectActivity", "Changing to connected from status");

                    connected();
                }
            }

        });
    }
    }

    /**
     * Reached on every CONNECTED update from both paths, so it must be safe to repeat.
     * Chronometer.start() does not reset its base; showConnectingLayout does, for each new session.
     */
    public void connected() {
        // Only the connecting layout is hidden here; the not-connected layout was already hidden
        // by showConnectingLayout.
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
        ((ConnectActivity)getActivity()).connect_text.setVisibility(View.GONE);

        sessionTimeText.start();
    }

    public void showConnectingLayout() {
        notConnectedLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.VISIBLE);
        // Resets the session chronometer base to now, so the next start() in connected() counts
        // from zero.
        sessionTimeText.setBase(SystemClock.elapsedRealtime());
    }

    public void showconnectedLayout() {
        connected();
    }


    public void receiveTraffic(final String download, final String upload, final String downloadVolume, final String uploadVolume) {

        // Posted to the UI thread; a null argument or missing view skips only that field and keeps
        // its previous text, so callers can update speeds and volumes independently.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadSpeedText != null) {
                    if (download != null) {
                        downloadSpeedText.setText(download);
                    }
                }
                if (uploadSpeedText != null) {
                    if (upload != null) {
                        uploadSpeedText.setText(upload);
                    }
                }
                if (downloadVolumeText != null) {
                    if (downloadVolume != null) {
                        downloadVolumeText.setText(downloadVolume);
                    }
                }


                if (uploadVolumeText != null) {
                    if (uploadVolume != null) {
                        uploadVolumeText.setText(uploadVolume);
                    }
                }
            }
        });

    }


}
