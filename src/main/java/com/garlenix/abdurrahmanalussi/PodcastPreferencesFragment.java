package com.garlenix.abdurrahmanalussi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps list summaries in step with stored values while the fragment is
 * visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences
        .OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate has set a, or it throws. The new screen is installed only when
     * it differs from the current one. Message 1 is posted only if none is pending, so repeated
     * calls queue no duplicates.
     */
    @Override
    public final void a()
    {
        if (a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen screen = a.a(d_3, b());
        boolean result = false;
        final PreferenceManager preferenceManager = a;
        if (screen != preferenceManager.c)
        {
            if (preferenceManager.c != null)
                preferenceManager.c.l();

            preferenceManager.c = screen;
            result = true;
        }
        if (result && screen != null)
        {
            b = true;
            if (c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }
        // onResume reads this field, so it must be set before the fragment resumes.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Matches the registration in onResume, so changes are heard only while the fragment is
        // visible.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.playModePreference.a(this.playModePreference.f().toString());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // A null result or any preference other than a ListPreference is ignored.
        Preference connectionPref = a(key);

        if (connectionPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.a(listPref.f());
        }
    }
}
