/*
 * Hosts the preference fragment under an action bar with an up button, and offers readPlayMode so
 * other code can read the play mode that the preference screen stores.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. The key matches the fragment's list preference, whose
     * stored values must be PlayMode constant names or valueOf throws IllegalArgumentException.
     */
    public static PlayMode readPlayMode(Context context)
    {
        PlayMode playMode = PlayMode.STREAM;

        // Read the play mode name from shared preferences
        // Convert the play mode name to enum constant
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null)
        {
            playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_preferences_layout);

        // replace drops any fragment already in the container, such as one restored after the
        // activity is recreated, instead of adding a second copy.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // The layout's toolbar becomes the action bar when present; otherwise getSupportActionBar
        // depends on the theme and may return null, which the check below allows for.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null)
        {
            setSupportActionBar(this.toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The home/up button on the action bar closes this screen
        if (item.getItemId() == android.R.id.home)
        {
            // The event still goes to super afterwards, and its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
