/*
 * Shows the preference screen from XML and keeps list preference summaries showing the chosen
 * entry: the play mode one on each resume, and any list when its value changes.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences
        .OnSharedPreferenceChangeListener
{
    /**
     * Found in onCreatePreferences and used in onResume, so the XML must declare a ListPreference
     * with key DEFAULT_PLAY_MODE, or the cast or the summary call fails.
     */
    private ListPreference playModePreference;

    /**
     * Installs the preference screen from XML and keeps the play mode list for onResume.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            // Paired with the registration in onResume, so summaries update only while the screen
            // is in the foreground.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set here because the listener only reports later changes; getEntry needs a stored value
        // that matches one of the list's entries.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // findPreference returns null for keys not on this screen, and instanceof rejects null, so
        // changes to those keys are ignored.
        Preference connectionPref = findPreference(key);

        if (connectionPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }
}
