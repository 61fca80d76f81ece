/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports outcomes as local broadcasts. Each step calls setStatus,
 * which keeps the status in a volatile field and commits its name to a private preference file, so
 * static helpers like readStatus can report it to other components. The static sharedPlaylist
 * links requests: LOAD and EXPAND store their result there, and EXPAND and SAVE read it. CANCEL is
 * caught in onStartCommand on the main thread, which flags the current store or expander and stops
 * the service.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for performing actions related to Playlists.
 */
public class Podcast21908_PlaylistManager extends IntentService
{
    // Cancel requests arrive through onStartCommand and are flagged here,
    // and the current status is also kept in shared preferences so it can be read from outside.
    private static Playlist sharedPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; other
     * components read the committed copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by onStartCommand on the main thread and polled by onHandleIntent on the worker
     * thread; nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each EXPAND before expansion starts, so a cancel reaches the expansion in
     * progress; it stays set afterwards, and a later LOAD in the same instance checks it too.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by every load and save, so CANCEL and onDestroy reach the store of the operation in
     * progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    public Podcast21908_PlaylistManager()
    {super("Podcast21908_PlaylistManager");}

    /**
     * Returns a Playlist only when the file loads, the store is neither cancelled nor FAILED, and
     * the age passes the max-age test. Otherwise it returns null and the status says why: STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled or FAILED store with no exception leaves the status
     * the caller set, LOADING.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeInMillis)
    {
        Playlist playlist = null;

        // Assigned to the field before load starts, so a CANCEL arriving meanwhile can mark this
        // very store.
        this.playlistStore = new Playlist.PlaylistStore();

        if (this.playlistStore != null)
        {
            try
            {
                // Read before load, so time spent reading the file does not add to the saved
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, fileName);

                if (!this.playlistStore.isCancelled())
                {
                    if (this.playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)
                    {
                        // For example, a playlist saved two hours ago has an age of 7,200,000 ms,
                        // which is within the default 86,400,000 ms, so it is FRESH. A timestamp
                        // later than now gives a negative age, which is STALE whenever the max age
                        // is positive.
                        long savedPlaylistAge = now - this.playlistStore.timestamp;
                        // A max age of 0 or less accepts the saved playlist whatever its age.
                        // Otherwise the age must lie between 0 and the max age, inclusive.
                        if ((maxAgeInMillis <= 0) || (
                                (savedPlaylistAge >= 0) && (savedPlaylistAge <= maxAgeInMillis)))
                        {
                            // AudioService is told here, on the worker thread, before the caller
                            // checks for cancellation or sends PLAYLIST_LOADED.
                            playlist = new Playlist(this.playlistStore, this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that any instance committed through setStatus, so it needs only a context,
     * not this service, and returns UNKNOWN when nothing is stored yet. A stored string that is
     * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;

        // Read status code name from shared preferences
        // Convert the status code name to enum constant
        sharedPreferences = contextWrapper.getSharedPreferences("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The preference file name with a trailing dot, which is also how every action and broadcast
     * name here begins; the extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every caller in the
     * process.
     */
    static void setSharedPlaylist(final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty file name. It then writes through a
     * fresh PlaylistStore, sets SAVED and sends PLAYLIST_SAVED. Bad input or any IOException falls
     * through to the end, which reports ERROR_SAVING in an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if (playlist != null && fileName != null && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);

            this.playlistStore = new Playlist.PlaylistStore(playlist);

            if (this.playlistStore != null)
            {
                DataOutputStream writer = null;

                try
                {
                    // The store moves from SAVING to SAVED or FAILED; onDestroy cancels a store
                    // only while it is LOADING or SAVING.
                    this.playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;
                    try
                    {
                        // openFileOutput creates the file if it is not already there.
                        writer = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,
                                Context.MODE_PRIVATE)));
                        this.playlistStore.write(writer);
                        this.playlistStore.state = Playlist.PlaylistStore.StoreState.SAVED;
                    }
                    catch (IOException ioEx)
                    {
                        // Rethrown after marking the store, so the finally block still closes the
                        // stream and the outer catch routes to ERROR_SAVING.
                        this.playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                        throw ioEx;
                    }
                    finally
                    {
                        // If openFileOutput failed, writer is still null and nothing is closed. An
                        // IOException from flush or close also reaches the outer catch, so a store
                        // already marked SAVED can still end with ERROR_SAVING.
                        if (writer != null)
                        {
                            writer.flush();
                            writer.close();
                        }
                    }

                    // Committed before the broadcast is sent, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(savedIntent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // fileName may be null or empty here and is passed on as is; broadcastError leaves out a
        // null one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preference file together. commit writes synchronously, so once
     * this returns, readStatus on any thread sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        this.status = status;

        sharedPreferences = getSharedPreferences("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            editor = sharedPreferences.edit();
            // Store the status name so that readStatus can report it
            if (editor != null)
            {
                editor.putString("STATUS",
                        this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every ERROR broadcast carries the current status name, which tells which step failed. The
     * file name and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(final String sourceFile, final String playlistId)
    {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.STATUS", this.status.name());
        if (sourceFile != null)
        {
            errorBroadcastIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", sourceFile);
        }
        if (playlistId != null)
        {
            errorBroadcastIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    /**
     * This helper and the two below reread the preference file on each call, so they reflect the
     * last status committed by any instance rather than this object's field.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here, before any intent is handled, because the handlers send their results
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while a request is still on the worker thread, and only
     * flags the current store and expander. While the status is SAVING, the store is left alone so
     * a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            if ((this.playlistStore != null) &&
                    ((this.playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING) ||
                            (this.playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING)))
            {
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.playlistExpander != null)
        {
            if ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.NEW) ||
                    (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, in the order the
     * intents were started; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME");
                // Without this extra the max age is one day.
                // createLoadIntent passes 0, which accepts any age.
                final long maxAgeInMillis = intent.getLongExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName != null && (!"".equals(fileName)))
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
                    // Checked after loading, so a cancel during the load wins even when a playlist
                    // came back. That playlist is then neither shared nor broadcast, though
                    // loadPlaylist has already passed it to AudioService.
                    if (this.cancelled ||
                            ((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
                            ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a PLAYLIST_LOADED receiver
                            // can fetch it with getSharedPlaylist and match it by the PLAYLIST_ID
                            // extra.
                            Podcast21908_PlaylistManager.setSharedPlaylist(playlist);
                            doneIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", fileName);

                            doneIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(doneIntent);
                        }
                    }
                    else
                    {
                        // STATUS tells the receiver why nothing loaded, using the value
                        // loadPlaylist left.
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        doneIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.STATUS", this.status.name());
                        doneIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(doneIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands the shared playlist, not one named by the intent; with none stored, the
                // request ends in ERROR_EXPANDING with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Podcast21908_PlaylistManager.getSharedPlaylist();
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // The four resource ids default to 0, which is not a valid resource id, so
                    // callers must supply each of them for getStringArray to succeed.
                    final int filesResourceId = intent.getIntExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(
                            "com.garlenix.abdurrahmanalussi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point skips expansion and reports
                    // CANCELLED_EXPANDING at once.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so CANCEL or onDestroy can
                            // cancel the expansion in progress.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id,playlist.fileName);
                            if (this.playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                this.playlistExpander.title = playlist.title;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.trackType = playlist.trackType;
                                this.playlistExpander.folder = playlist.folder;

                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // The order is: status EXPANDED, AudioService told, shared playlist
                        // replaced, broadcast sent, then the optional save. A PLAYLIST_EXPANDED
                        // receiver that reads the status may therefore already find SAVING or a
                        // save result.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast21908_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                            doneIntent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(doneIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else if (!this.cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever sharedPlaylist holds under the FILENAME extra; a null playlist or
                // a missing name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Podcast21908_PlaylistManager.getSharedPlaylist(),
                        intent.getStringExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * The service calls this on the main thread for each start, before IntentService queues the
     * intent. A CANCEL therefore acts at once, while an earlier request may still be running on
     * the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (this.playlistStore != null)
                {
                    this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // stopSelf without an id stops the service even if other starts are still pending.
                stopSelf();
            }
        }
        // CANCEL is still handed to super and so reaches onHandleIntent, whose CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD request addressed to this class. The caller passes it to
     * startService, and the result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast.
     */
    static Intent createLoadIntent(final Context activity, final String fileName)
    {
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.Podcast21908.PlaylistManager.action.LOAD", null, activity,
                Podcast21908_PlaylistManager.class);
        intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garlenix.abdurrahmanalussi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
