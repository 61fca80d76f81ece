/*
 * Tests the Podcast21908_PlaylistManager service's LOAD, SAVE, EXPAND and CANCEL requests under
 * Robolectric. setUp clears the static shared playlist and records every manager broadcast. run
 * feeds intents to one fresh service instance, waits for an exact number of broadcasts and returns
 * them. Tests seed the shared playlist, save it to a file, clear it and load it back. They check
 * the broadcast action, the STATUS extra and the status that readStatus reads back.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts carry the Podcast21908 segment; extras, built from EXTRA, do not.
     */
    private static final String PREFIX = "com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.";
    private static final String EXTRA = "com.garlenix.abdurrahmanalussi.PlaylistManager.extra.";
    private final List<Intent> received = new ArrayList<>();
    private Application context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // The shared playlist is static, so each test starts with none.
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so broadcasts with the default
        // category need this line to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Sends the intents to one service instance and returns its broadcasts, exactly `count`. */
    private List<Intent> run(int count, Intent... intents) throws InterruptedException
    {
        received.clear();
        ServiceController<Podcast21908_PlaylistManager> controller =
                Robolectric.buildService(Podcast21908_PlaylistManager.class, intents[0]).create();
        for (int i = 0; i < intents.length; i++)
        {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Waits for the broadcasts, then a little longer to catch any extra one.
        for (int i = 0; i < 500 && received.size() < count; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact count makes a stray extra broadcast fail the test.
        assertEquals(count, received.size());
        // Returns a copy, since the next run clears received.
        return new ArrayList<>(received);
    }

    private Intent action(String name, String fileName)
    {
        // An explicit component plus the action. The filename may be null, as for CANCEL.
        Intent intent = new Intent(PREFIX + "action." + name, null, context, Podcast21908_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName)
    {
        // Four parallel string arrays give each item's file, title, description and track type,
        // and the flag chains a save after the expansion.
        return action("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.podcast21908_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast21908_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast21908_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast21908_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist(String id, String... uris)
    {
        // The id also names the file, id + ".dat"; the load test reads the id back as
        // classNameFragment.
        Playlist playlist = new Playlist.PlaylistExpander(id, id + ".dat").build();
        for (String uri : uris)
        {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = "Title of " + uri;
            item.artist = "Artist";
            item.duration = 61;
            playlist.add(item);
        }
        return playlist;
    }

    private static void assertBroadcast(Intent intent, String name, String status)
    {
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        // Successful broadcasts carry no STATUS, so null is expected there.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private void assertStatus(PlaylistStatus status)
    {
        assertEquals(status, Podcast21908_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadReadsBackASavedPlaylist() throws Exception
    {
        Playlist saved = playlist("P1", "https://127.0.0.1/a.mp3", "/sdcard/b.mp3");
        saved.title = "Show";
        Podcast21908_PlaylistManager.setSharedPlaylist(saved);
        // Saving and then clearing the shared playlist forces the load below to read the file.
        run(1, action("SAVE", "p1.dat"));
        Podcast21908_PlaylistManager.setSharedPlaylist(null);

        Intent loaded = run(1, Podcast21908_PlaylistManager.createLoadIntent(context, "p1.dat")).get(0);

        assertBroadcast(loaded, "PLAYLIST_LOADED", null);
        assertEquals("p1.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("P1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertStatus(PlaylistStatus.FRESH);
        Playlist playlist = Podcast21908_PlaylistManager.getSharedPlaylist();
        // Loading builds a new playlist object instead of reusing the saved one.
        assertNotSame(saved, playlist);
        assertEquals("Show", playlist.title);
        assertEquals("P1", playlist.classNameFragment);
        assertEquals(2, playlist.size());
        assertEquals("/sdcard/b.mp3", playlist.getItem(1).uri);
        assertEquals("Title of /sdcard/b.mp3", playlist.getItem(1).title);
        assertEquals("Artist", playlist.getItem(1).artist);
        assertEquals(61, playlist.getItem(1).duration);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception
    {
        Podcast21908_PlaylistManager.setSharedPlaylist(playlist("P2", "https://127.0.0.1/a.mp3"));
        run(1, action("SAVE", "p2.dat"));
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        // Sleeping 20 ms makes the file older than the 1 ms maximum age set below.
        Thread.sleep(20);

        Intent stale = Podcast21908_PlaylistManager.createLoadIntent(context, "p2.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast(run(1, stale).get(0), "PLAYLIST_NOT_LOADED", "STALE");
        // A stale file leaves the shared playlist empty.
        assertNull(Podcast21908_PlaylistManager.getSharedPlaylist());

        Intent missing = run(1, Podcast21908_PlaylistManager.createLoadIntent(context, "none.dat")).get(0);
        assertBroadcast(missing, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals("none.dat", missing.getStringExtra(EXTRA + "FILENAME"));

        // An empty file name is reported as an error, not as NOT_FOUND.
        assertBroadcast(run(1, Podcast21908_PlaylistManager.createLoadIntent(context, "")).get(0), "ERROR", "ERROR_LOADING");
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandBuildsItemsFromTheArraysAndSavesThem() throws Exception
    {
        Playlist shared = playlist("Podcast21908");
        shared.title = "Podcast";
        Podcast21908_PlaylistManager.setSharedPlaylist(shared);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The service holds the same playlist object that is about to be expanded.
        audio.get().setPlaylist(shared);

        // Two broadcasts: PLAYLIST_EXPANDED, then PLAYLIST_SAVED because SAVE_AFTER_EXPANDING is
        // set.
        List<Intent> broadcasts = run(2, expand("expanded.dat"));
        assertEquals(3, audio.get().getPlaylist().size()); // the stopped player takes the expanded copy
        audio.destroy();

        assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("Podcast21908", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
        assertStatus(PlaylistStatus.SAVED);
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        run(1, Podcast21908_PlaylistManager.createLoadIntent(context, "expanded.dat"));
        Playlist loaded = Podcast21908_PlaylistManager.getSharedPlaylist();
        assertEquals("Podcast", loaded.title);
        assertEquals(3, loaded.size());
        String[] titles = context.getResources().getStringArray(R.array.podcast21908_titles);
        String[] files = context.getResources().getStringArray(R.array.podcast21908_files);
        // The expanded items follow the resource arrays in order.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(files[i], loaded.getItem(i).uri);
            assertEquals(titles[i], loaded.getItem(i).title);
        }
        assertEquals("audio/mpeg", loaded.getItem(2).trackType);
        assertEquals("The third sample episode.", loaded.getItem(2).description);

        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        // With no shared playlist there is nothing to expand.
        assertBroadcast(run(1, expand("expanded.dat")).get(0), "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void saveWritesTheSharedPlaylistOrReportsNone() throws Exception
    {
        Podcast21908_PlaylistManager.setSharedPlaylist(playlist("P4", "https://127.0.0.1/a.mp3"));
        Intent saved = run(1, action("SAVE", "p4.dat")).get(0);
        assertBroadcast(saved, "PLAYLIST_SAVED", null);
        assertEquals("p4.dat", saved.getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);

        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        // With no shared playlist, SAVE reports ERROR_SAVING and records that status.
        assertBroadcast(run(1, action("SAVE", "p4.dat")).get(0), "ERROR", "ERROR_SAVING");
        assertStatus(PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsALaterExpand() throws Exception
    {
        Podcast21908_PlaylistManager.setSharedPlaylist(playlist("P5"));

        // CANCEL reaches the same instance first and sends nothing itself. The EXPAND that follows
        // still ends as cancelled.
        Intent error = run(1, action("CANCEL", null), expand("p5.dat")).get(0);

        assertBroadcast(error, "ERROR", "CANCELLED_EXPANDING");
        assertEquals("P5", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
    }
}
