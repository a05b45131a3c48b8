/*
 * Settings screen built from the app_settings_preference XML that shows the stored VPN username as
 * that preference's summary and keeps it current. The summary is set once in onCreate, then
 * refreshed by a SharedPreferences listener registered in onViewCreated and onResume and removed
 * in onPause, so edits made while paused show only once the key changes again. Password changes
 * are only logged.
 */
package com.welvevik.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.prolong_life.R;

import opt.log.OmLogger;

public class SettingsFragmentTest extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    private final static String USERNAME = "pref_key_vpn_username";
    private  final static String PASSWORD = "pref_key_password";
    private final static String TAG = "SettingsFragmentTest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already called onCreatePreferences, so the username preference
        // exists; an unset value shows as an empty summary.
        Preference usernamePreference = findPreference(USERNAME);
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        usernamePreference.setSummary(sharedPreferences.getString(USERNAME,""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.home_screen_background));
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Enables the options menu; onOptionsItemSelected only defers to the superclass.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.app_settings_preference);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and again in onResume; onPause removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       // Only these two keys are handled and all others are ignored. The password value is never
       // read or logged, only the fact that it changed.
       if(key.equals(USERNAME)){

           Preference preference = findPreference(key);

           preference.setSummary(sharedPreferences.getString(key,""));
           OmLogger.logger.info(TAG,"onSharedPreferenceChanged: UserNameChanged");
       }else if(key.equals(PASSWORD)){
           OmLogger.logger.info(TAG,"onSharedPreferenceChanged: PasswordChanged");

       }
    }
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
