/*
 * Exercises the Podcast21908_Episode page against real AudioService and AudioCacheService
 * instances bound through the shadow application. A loopback server supplies the audio, and
 * ShadowMediaPlayer gets info for every stream and cache path. setUp shares a two-item playlist
 * through the playlist manager. open builds the page for a track index; open, click and menu each
 * pump the services helper after acting, and its waitFor then waits on service state. Assertions
 * read view texts, visibility, toolbar menu items and context-menu titles; tearDown destroys the
 * services and clears the static state.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast21908EpisodeTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalAudioServer server;
    private String one;
    private String two;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast21908Test.Services services;
    private ActivityController<Podcast21908_Episode> controller;
    private Podcast21908_Episode page;

    @Before
    public void setUp() throws Exception
    {
        // Reports external storage as mounted to any code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // 3,000,000 zero bytes, shown later as 3.0 MB in the progress text.
        server = new LocalAudioServer(new byte[3_000_000], "audio/mpeg");
        one = server.url("/one.mp3");
        two = server.url("/two.mp3");
        // The shipped episodes are not served here: the page gets this playlist as the launcher
        // leaves its own, as the manager's shared playlist
        Playlist playlist = new Playlist(new Playlist.PlaylistStore(), app);
        playlist.id = "Podcast21908";
        SimpleDateFormat rss = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        // A pubDate three hours back, in RFC 822 form, which the page shows as "3 hr. ago".
        playlist.add(item(one, "One", "First", rss.format(new Date(System.currentTimeMillis() - 3 * 3600_000))));
        // An unparseable date and a null description, to check the page's fallbacks.
        playlist.add(item(two, "Two", null, "someday"));
        Podcast21908_PlaylistManager.setSharedPlaylist(playlist);
        // The shadow player gets info for each source the services may play, streamed or cached:
        // 90,000 ms long, with no preparation delay.
        for (String source : new String[]{one, two, path(one), path(two)})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        }
        // Built and created directly, so the test keeps the instances and can query their state.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding intents with these actions now reach the instances above.
        bind(audio, "com.garlenix.abdurrahmanalussi.audio.action.START");
        bind(cache, "com.garlenix.abdurrahmanalussi.AudioCache.action.START");
        services = new Podcast21908Test.Services(audio, cache);
    }

    /** Leaves no running service, shared playlist or cache map to the tests that follow. */
    @After
    public void tearDown()
    {
        // The services were taken from their controllers, so onDestroy is called on them directly.
        audio.onDestroy();
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        server.close();
    }

    private static AudioItem item(String uri, String title, String description, String pubDate)
    {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = title;
        item.description = description;
        item.pubDate = pubDate;
        return item;
    }

    private static String path(String uri)
    {
        // The path the cache gives a URI's download, taken from a map with no entries.
        return AudioCacheMap.EMPTY.getDownloadPath(uri);
    }

    private void bind(Service service, String action)
    {
        // Maps the service's binding intent to its component and binder, so a bindService from the
        // page gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    private void open(int track) throws Exception
    {
        if (controller != null)
        {
            // The previous page is taken down first, so only one page receives broadcasts and
            // holds bindings.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Podcast21908_Episode.class,
                new Intent(app, Podcast21908_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        page = controller.get();
        services.pump();
    }

    private String text(int id)
    {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return page.findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception
    {
        page.findViewById(id).performClick();
        services.pump();
    }

    private void menu(int id) throws Exception
    {
        shadowOf(page).clickMenuItem(id);
        services.pump();
    }

    private boolean shown(int id)
    {
        // Idling first lets pending menu updates run before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id).isVisible();
    }

    private ContextMenuBuilder contextMenu()
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // The buttons view fills the menu as a long press would.
        page.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    private List<String> contextEntries()
    {
        ContextMenuBuilder menu = contextMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        return entries;
    }

    /** Playback goes on while the test runs: the position is at most a little past expected. */
    private static void assertNear(int expected, int position)
    {
        // For an expected 45,000, positions from 45,000 to 45,499 pass.
        assertTrue(position + " for " + expected, position >= expected && position < expected + 500);
    }

    private void idleFor(long ms)
    {
        // Advances the main looper's clock and runs the posted work due within that span, such as
        // position updates and the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pageShowsTitleTrackDateDescriptionAndGoesUpToTheList() throws Exception
    {
        open(0);
        assertEquals("One", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("3 hr. ago", text(R.id.date_text));
        assertEquals("First", text(R.id.description_text));
        // The controls' texts contrast with the toolbar theme's (dark) primary colour
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.time_current)).getCurrentTextColor());
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(page).clickMenuItem(android.R.id.home);
        // Up starts the list activity and finishes this page.
        assertEquals(Podcast21908.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        open(1);
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        // The unparseable date is shown as written, and the missing description falls back to a
        // string resource.
        assertEquals("someday", text(R.id.date_text));
        assertEquals(app.getString(R.string.no_description), text(R.id.description_text));
    }

    @Test
    public void playStreamsPauseBlinksPlayResumesSeekBarSeeksMenuRewindsAndStops() throws Exception
    {
        open(0);
        click(R.id.play);
        services.waitFor(audio::isPlaying);
        // The item is not in the cache, so playback streams from the URL.
        assertTrue(audio.isStreaming());
        assertEquals(CacheStatus.PLAYING.getLabel(app), text(R.id.status_text));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // The bar's range is the 90,000 ms duration given to the shadow player.
        assertEquals(90_000, seekBar.getMax());
        idleFor(3500);
        // 3.5 s of looper time moves the bar past 3000 ms and the clock to 0:03.
        assertTrue(seekBar.getProgress() > 3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        services.waitFor(audio::isPaused);
        int pausedAt = audio.getPosition();
        assertEquals(CacheStatus.PAUSED.getLabel(app), text(R.id.status_text));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        services.waitFor(audio::isPlaying);
        // Play resumes from the paused position, not from the start.
        assertNear(pausedAt, audio.getPosition());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // fromUser set to true marks the change as a drag, which seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45_000, true);
        services.pump();
        assertNear(45_000, audio.getPosition());
        assertEquals("0:45", text(R.id.time_current));

        // Rewind takes both the player and the bar back to 0.
        menu(R.id.rewind);
        assertNear(0, audio.getPosition());
        assertEquals(0, seekBar.getProgress());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void downloadFromMenuShowsProgressThenDeleteAndCancel() throws Exception
    {
        open(0);
        // Uncached: download is offered and delete is not.
        assertTrue(shown(R.id.download));
        assertFalse(shown(R.id.delete));
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the page's receivers, so it sees the page as each broadcast left it
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(text(R.id.status_text) + " " + visibility(R.id.download_progress));
            }
        }, filter);
        menu(R.id.download);
        services.waitFor(() -> cache.isInCache(one));
        // The first PROGRESS reaches the page while the bar is shown and the text sits partway
        // through the 3.0 MB.
        assertEquals("Downloading 2.1 MB of 3.0 MB " + View.VISIBLE, seen.get(0));
        assertEquals(CacheStatus.DOWNLOADED.getLabel(app), text(R.id.status_text));
        assertEquals(View.GONE, visibility(R.id.download_progress));
        assertFalse(shown(R.id.download));
        assertTrue(shown(R.id.delete));

        menu(R.id.delete);
        services.waitFor(() -> text(R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(new File(path(one)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // After 4.5 s the deleted notice has cleared and download is offered again.
        idleFor(4500);
        assertEquals("", text(R.id.status_text));
        assertTrue(shown(R.id.download));
        assertFalse(shown(R.id.delete));

        seen.clear();
        // A request that never ends holds the server's one thread, so the download waits for it
        try (Socket blocker = new Socket("127.0.0.1", java.net.URI.create(one).getPort()))
        {
            // Only the request line is sent, with no blank line, so the server waits for headers
            // and holds its thread.
            blocker.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes());
            menu(R.id.download);
            services.waitFor(() -> cache.getStatus(one) == CacheStatus.DOWNLOADING);
            assertTrue(shown(R.id.cancel_download));
            menu(R.id.cancel_download);
            // The cancelled status shows as soon as the menu item is chosen.
            assertEquals(CacheStatus.CANCELLED.getLabel(app), text(R.id.status_text));
        }
        // Once the blocker closes, the stalled download sends two of the watched broadcasts. The
        // page keeps the cancelled state and offers download again.
        services.waitFor(() -> seen.size() == 2);
        assertEquals(CacheStatus.CANCELLED.getLabel(app), text(R.id.status_text));
        assertFalse(shown(R.id.cancel_download));
        assertTrue(shown(R.id.download));
    }

    @Test
    public void downloadAndPlayAndDownloadPlayModePlayOnceDownloaded() throws Exception
    {
        open(0);
        // Item 11 downloads first, then plays from the cache.
        page.onContextItemSelected(contextMenu().findItem(11));
        services.waitFor(audio::isPlaying);
        assertTrue(cache.isInCache(one));
        assertTrue(audio.isFromCache());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        menu(R.id.stop);

        // With DOWNLOAD as the default play mode, the play button downloads before it plays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        // Nothing plays at once; playback starts after the download.
        assertFalse(audio.isPlaying());
        services.waitFor(audio::isPlaying);
        assertEquals(two, audio.getCurrentItem().uri);
        assertTrue(audio.isFromCache());
    }

    @Test
    public void shareGoToCurrentTrackAndPreferences() throws Exception
    {
        open(0);
        menu(R.id.goto_current_track);
        // Nothing is playing yet, so there is no current track to go to.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text names the title and ends with the item's URI; the part in parentheses is
        // not checked.
        assertTrue(text, text.startsWith("Listening to One (") && text.endsWith(") " + one));
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        click(R.id.play);
        services.waitFor(audio::isPlaying);
        // A new intent for track 1 while track 0 plays switches the page to Two and offers a way
        // back to the playing track.
        controller.newIntent(new Intent(app, Podcast21908_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Two", text(R.id.title_text));
        assertTrue(shown(R.id.goto_current_track));
        menu(R.id.goto_current_track);
        assertEquals("One", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
    }

    @Test
    public void contextMenuOffersEntriesForNotCachedCachedAndPlayingItem() throws Exception
    {
        open(0);
        // Entries follow the item's state: not cached here, then cached after item 12, then
        // playing.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextEntries());
        page.onContextItemSelected(contextMenu().findItem(12));
        services.waitFor(() -> cache.isInCache(one));
        assertEquals(Arrays.asList("Play", "Delete download"), contextEntries());
        click(R.id.play);
        services.waitFor(audio::isPlaying);
        idleFor(2000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), contextEntries());
    }

    @Test
    public void failedDownloadShowsErrorAndOffersDownloadAgain() throws Exception
    {
        try (LocalAudioServer htmlServer = new LocalAudioServer("<html></html>".getBytes(), "text/html"))
        {
            // Points the first item at a server that sends HTML, which the download rejects.
            Podcast21908_PlaylistManager.getSharedPlaylist().getItem(0).uri = htmlServer.url("/one.mp3");
            open(0);
            menu(R.id.download);
            services.waitFor(() -> cache.getStatus(htmlServer.url("/one.mp3")) == CacheStatus.ERROR);
        }
        // The status shows the error with the content-type message, and no progress bar or delete
        // entry remains.
        assertEquals(app.getString(R.string.error_message, "Unacceptable content-type."), text(R.id.status_text));
        assertEquals(View.GONE, visibility(R.id.download_progress));
        assertTrue(shown(R.id.download));
        assertFalse(shown(R.id.delete));
    }
}
