package com.calranex.wifi_analyzer.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.calranex.wifi_analyzer.R;

/**
 * The settings screen. Each preference writes to the default shared preferences under the key
 * its reader uses, so a change takes effect the next time that value is read.
 */
public class FragmentSettings extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
