/*
 * Tests AudioService under Robolectric's ShadowMediaPlayer by sending it start commands and
 * reading the local broadcasts it sends. A static receiver collects STATE_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR into got. events() turns them into one string and
 * clears them, so each check sees only what happened since the previous call. Every uri is
 * registered as 10000 ms of media, so idling the main looper for 10 s plays a track to its end.
 * dropCache runs after each test.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefixes for broadcast actions, extras and service actions; names are appended to them, as
     * in A + "PLAY".
     */
    static final String B = "com.garlenix.abdurrahmanalussi.broadcast.";
    static final String X = "com.garlenix.abdurrahmanalussi.extra.";
    static final String A = "com.garlenix.abdurrahmanalussi.audio.action.";
    /**
     * got and receiver are static and so shared by every test in the class, which is why listen
     * clears got before each test.
     */
    static final List<Intent> got = new ArrayList<>();
    static final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            got.add(intent);
        }
    };

    /** Registers the receiver once: LocalBroadcastManager outlives each test's application. */
    @Before
    public void listen()
    {
        got.clear();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Unregistering first keeps the same receiver from being registered twice, which would add
        // every broadcast to got twice.
        manager.unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(B + name);
        }
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(receiver, filter);
    }

    @After
    public void dropCache()
    {
        // Puts null back for audio_cache.dat after each test, undoing the map that
        // playsTrackFromCacheOrStream registers.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** A playlist of the given uris, each registered with the player as 10 s of media. */
    static Playlist playlist(String id, String... uris)
    {
        Playlist playlist = new Playlist(new Playlist.PlaylistStore(), RuntimeEnvironment.getApplication());
        // The id is what idleServiceTakesNewerPlaylistCopy varies: a copy with id "other" is not
        // taken, while one with "p" is.
        playlist.id = id;
        for (String uri : uris)
        {
            AudioItem item = new AudioItem();
            item.uri = uri;
            playlist.add(item);
            media(uri);
        }
        return playlist;
    }

    static void media(String uri)
    {
        // MediaInfo(10000, 0) gives the source a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Starts the service with START and binds it, as the episode page does. */
    static <T extends AudioService> T bind(Class<T> type)
    {
        Intent start = new Intent(A + "START", null, RuntimeEnvironment.getApplication(), type);
        // The same START intent serves for the start command with startId 1 and for onBind.
        IBinder binder = Robolectric.buildService(type, start).create().startCommand(0, 1).get().onBind(start);
        return type.cast(((ServiceBinder<?>) binder).serviceReference.get());
    }

    /** Sends an intent with action and int extras (name, value, ...) and runs what it posts. */
    static void send(AudioService service, String action, Object... extras)
    {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2)
        {
            // Extras come as name, value pairs and the values are unboxed as int. For example,
            // send(s, A + "PLAY", "TRACK_INDEX", 1) puts X + "TRACK_INDEX" = 1. An odd number of
            // extras throws ArrayIndexOutOfBoundsException.
            intent.putExtra(X + extras[i], (int) extras[i + 1]);
        }
        // Calls onStartCommand on the bound instance with startId 2; idle(0) then runs what is due
        // without moving the clock.
        service.onStartCommand(intent, 0, 2);
        idle(0);
    }

    /** Positions are checked within 100 ms: threads left by other tests may move the clock. */
    static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts sent so far, as action (and STATE) names; clears them. */
    static String events()
    {
        idle(0);
        StringBuilder text = new StringBuilder();
        for (Intent intent : got)
        {
            // Strips the B prefix, so a state broadcast reads "STATE_CHANGED Playing".
            text.append(intent.getAction().substring(B.length())).append(' ');
            if (intent.hasExtra(X + "STATE"))
            {
                text.append(intent.getStringExtra(X + "STATE")).append(' ');
            }
        }
        got.clear();
        return text.toString().trim();
    }

    static void assertSource(String expected, AudioService service)
    {
        // Builds the DataSource the same way media does, so the expected string must equal the one
        // handed to the player.
        assertEquals(DataSource.toDataSource(expected), shadowOf(service.playbackControls.player).getDataSource());
    }

    @Test
    public void playsTrackFromCacheOrStream() throws Exception
    {
        try (LocalAudioServer server = new LocalAudioServer(new byte[8], "audio/mpeg"))
        {
            String url = server.url("/two.mp3");
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.setPath("http://127.0.0.1/one.mp3", "/files/one.mp3");
            cache.setComplete("http://127.0.0.1/one.mp3", true);
            AudioCacheService.registerCache("audio_cache.dat", cache);
            Playlist list = playlist("p", "http://127.0.0.1/one.mp3", url);
            media("/files/one.mp3");
            AudioService service = bind(AudioService.class);
            service.setPlaylist(list);

            // got.get(1) is read before events() clears got; it is the second broadcast, the one
            // for Playing.
            send(service, A + "PLAY", "TRACK_INDEX", 1, "PLAYER_TYPE", 2, "SEEK_TO", 4000);
            Intent playing = got.get(1);
            assertEquals("STATE_CHANGED Preparing STATE_CHANGED Playing", events());
            assertEquals(2, playing.getIntExtra(X + "PLAYER_TYPE", 0));
            assertEquals(url, ((AudioItem) playing.getParcelableExtra(X + "CURRENT_ITEM")).uri);
            // url has no cache entry, so it streams. The playback state and active flag are
            // mirrored into the playlist, and the position sits at the 4000 ms seek.
            assertTrue(service.isPlaying() && service.isStreaming() && !service.isFromCache());
            assertEquals(1, service.playingIndex);
            assertEquals(1, list.getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
            assertTrue(list.getItem(1).isActive());
            assertEquals(4000, service.getPosition(), 100);
            assertSource(url, service);
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            // Index 0 is complete in the cache, so it plays from /files/one.mp3, and the active
            // flag moves from item 1 to item 0.
            send(service, A + "PLAY", "TRACK_INDEX", 0);
            assertTrue(service.isFromCache() && !service.isStreaming());
            assertSource("/files/one.mp3", service);
            assertFalse(list.getItem(1).isActive());
            assertTrue(list.getItem(0).isActive());
        }
    }

    @Test
    public void controlsSkipCompletionAndErrors()
    {
        Playlist list = playlist("p", "/a.mp3", "/b.mp3", "/c.mp3");
        AudioService service = bind(AudioService.class);
        service.setPlaylist(list);
        send(service, A + "PLAY", "TRACK_INDEX", 0);
        // Plays 3 s, so the PAUSE's POSITION_CHANGED, got.get(1), carries a SEEK_POSITION of about
        // 3000.
        idle(3000);
        events();

        send(service, A + "PAUSE");
        assertEquals(3000, got.get(1).getIntExtra(X + "SEEK_POSITION", -1), 100);
        assertEquals("STATE_CHANGED Paused POSITION_CHANGED", events());
        Object player = service.playbackControls.player;
        // PLAY on the paused index resumes with the same player object and sends only Playing.
        send(service, A + "PLAY", "TRACK_INDEX", 0);
        assertEquals("STATE_CHANGED Playing", events());
        assertSame(player, service.playbackControls.player);
        send(service, A + "REWIND");
        assertEquals(0, service.getPosition(), 100);
        assertEquals("POSITION_CHANGED", events());

        // Focus: a transient loss pauses until focus returns, a lasting loss for good.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        events();

        // SKIP moves to index 1. Each 10 s idle plays one 10 s track out, so c starts next, and
        // when c, the last track, ends the service is Stopped with nothing loaded.
        send(service, A + "SKIP");
        assertEquals(1, got.get(0).getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("TRACK_CHANGED STATE_CHANGED Preparing STATE_CHANGED Playing", events());
        idle(10000);
        assertEquals("TRACK_CHANGED STATE_CHANGED Preparing STATE_CHANGED Playing", events());
        assertEquals(2, service.playingIndex);
        idle(10000);
        assertEquals("STATE_CHANGED Stopped", events());
        assertFalse(service.isLoaded());

        // The same index of another playlist is another item: it is loaded, not resumed.
        send(service, A + "PLAY", "TRACK_INDEX", 1);
        send(service, A + "PAUSE");
        service.setPlaylist(playlist("q", "/x.mp3", "/y.mp3"));
        send(service, A + "PLAY", "TRACK_INDEX", 1);
        assertSource("/y.mp3", service);

        // STOP takes the service out of the foreground.
        send(service, A + "STOP");
        assertTrue(shadowOf(service).isForegroundStopped());
        send(service, A + "PLAY", "TRACK_INDEX", 0);
        events();
        // Fires the player's error callback with what 1 and extra 0; playback must stop, and ERROR
        // must follow.
        shadowOf(service.playbackControls.player).invokeErrorListener(1, 0);
        assertEquals("STATE_CHANGED Stopped ERROR", events());
    }

    @Test
    public void idleServiceTakesNewerPlaylistCopy()
    {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist("p", "/a.mp3");
        service.setPlaylist(list);
        Playlist other = playlist("other", "/a.mp3");
        AudioService.onPlaylistLoaded(other);
        assertSame(list, service.getPlaylist());
        Playlist loaded = playlist("p", "/a.mp3");
        AudioService.onPlaylistLoaded(loaded);
        assertSame(loaded, service.getPlaylist());

        send(service, A + "PLAY", "TRACK_INDEX", 0);
        AudioService.onPlaylistExpanded(playlist("p", "/a.mp3", "/b.mp3"));
        assertSame(loaded, service.getPlaylist());
        send(service, A + "STOP");
        Playlist expanded = playlist("p", "/a.mp3", "/b.mp3");
        AudioService.onPlaylistExpanded(expanded);
        assertSame(expanded, service.getPlaylist());
    }
}
