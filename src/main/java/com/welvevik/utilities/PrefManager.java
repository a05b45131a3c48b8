/*
 * Stores the VPN connection state as its enum name under one key in the private "prolong_life"
 * preferences file, so separate PrefManager instances on the same app see one shared value.
 */
package com.welvevik.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvevik.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;

/**
 * Keeps the VPN connection state in the app's SharedPreferences.
 */
public class PrefManager {
    private static final String CONNECTION_STATE = "connection_state";
    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("prolong_life", Context.MODE_PRIVATE);
    }

    /** DISCONNECTED until a state has been stored. */
    public VPN_CONNECTION_STATE getConnectionState() {
        // valueOf throws if the stored string is not a constant's name.
        return VPN_CONNECTION_STATE.valueOf(
                preferences.getString(CONNECTION_STATE, VPN_CONNECTION_STATE.DISCONNECTED.name()));
    }

    public void setConnectionState(VPN_CONNECTION_STATE state) {
        // apply updates the in-memory copy at once and writes to disk later, so the next get
        // already sees the new value.
        preferences.edit().putString(CONNECTION_STATE, state.name()).apply();
    }
}
