/*
 * Checks the preferences screen. A stored DEFAULT_PLAY_MODE of DOWNLOAD must show as the list
 * summary, and the toolbar must carry the preferences title with home-as-up turned on. Choosing
 * STREAM must change both readPlayMode and the summary, and the home item must finish the
 * activity.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void showsStoredPlayModeStoresTheChosenOneAndClosesOnHome()
    {
        // commit writes at once, so the value is stored before the activity and its fragment read
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling runs pending main-looper work, such as the fragment transaction, before the views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());
        int options = activity.getSupportActionBar().getDisplayOptions();
        // Masks the display options so that only the home-as-up bit is tested.
        assertNotEquals(0, options & ActionBar.DISPLAY_HOME_AS_UP);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Download, then play", playMode.getSummary().toString());

        // setValue stores the choice, so the static reader and the summary must both reflect
        // STREAM without further steps.
        playMode.setValue("STREAM");
        assertEquals(PlayMode.STREAM, PodcastPreferences.readPlayMode(activity));
        assertEquals("Stream", playMode.getSummary().toString());

        // Sends the home menu id directly, as the toolbar's up button would.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
