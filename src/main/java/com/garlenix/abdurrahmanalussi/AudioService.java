/*
 * Playback moves through Stopped, Preparing, Playing and Paused. A start command or a bound caller
 * reaches play. play picks the playlist item and prefers its cached file from AudioCacheService's
 * "audio_cache.dat" map over its uri, then prepares a fresh MediaPlayer asynchronously; onPrepared
 * starts it at the pending seek. setState is the only place the state is assigned, and it mirrors
 * each change into the item and the playlist. Audio focus is requested before loading and
 * abandoned on stop, and the focus listener pauses or resumes. Subclasses can replace the service
 * type, the action strings and the empty hooks.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist, or a single url, with a MediaPlayer. Items downloaded to the
 * shared cache play from their file, the others are streamed. Every change of state is broadcast
 * locally, and a foreground notification with playback buttons shows while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Constants are broadcast by name in STATE_CHANGED and copied into the playlist, so renaming
     * one changes what receivers read.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Records whether this service holds audio focus, so a request or abandon is not repeated.
     */
    enum FocusState
    {
        FOCUSED, UNFOCUSED
    }

    /** The live instance, for the static playlist callbacks. */
    private static volatile AudioService instance;

    /**
     * Assigned only through setState, which also broadcasts each change.
     */
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    AudioFocusListener focusListener = new AudioFocusListener();
    /** The current track's player; null while nothing is loaded. */
    PlayerControls playbackControls;
    /**
     * Starts as getServiceType() in onCreate; a PLAY intent's PLAYER_TYPE extra replaces it, and
     * every STATE_CHANGED broadcast carries it.
     */
    int playerType;
    /**
     * Playlist index of the loaded item; -1 before any item and after playUrl, which makes skip
     * stop.
     */
    int playingIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streamMode = true;
    /**
     * streaming and fromCache describe the current item; playItem and playUrl set them before
     * loading.
     */
    private boolean streaming;
    private boolean fromCache;
    /** Position (ms) applied when playback starts; 0 for none. */
    private int pendingSeek;
    /** Set when focus was lost for a while, so that regaining it resumes. */
    private boolean resumeOnFocusGain;
    /**
     * Created lazily by getFocusRequest, used only on API 26 and later.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Title of the playback notification; setNotificationText also broadcasts each new value.
     */
    private String notificationText = "";

    /**
     * Pauses on loss of audio focus; a transient loss resumes when focus comes back.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        private AudioManager manager()
        {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        /**
         * API 26+ path; true only when focus is granted at once, so a delayed grant counts as
         * refused.
         */
        boolean requestAudioFocus(AudioFocusRequest request)
        {
            return manager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Pre-API 26 path; registers this listener for the stream that getStreamType returns.
         */
        boolean requestAudioFocus(int focusGain)
        {
            return manager().requestAudioFocus(this, getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request)
        {
            return manager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus()
        {
            return manager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Regaining focus resumes only a pause marked by pause(false), one caused by a
            // transient loss; a user pause stays paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain && state == PlaybackState.Paused)
                {
                    resume();
                }
            } else if (focusChange < 0)
            {
                // Loss codes are negative. Only a permanent LOSS is treated like a user pause;
                // transient losses, ducking included, pause with resumeOnFocusGain set. pause does
                // nothing unless the state is Playing.
                focusState = FocusState.UNFOCUSED;
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published so the static onPlaylistLoaded can reach the running service.
        instance = this;
        playerType = getServiceType();
        // The channel must exist before updateNotification posts on "audio_playback"; channels
        // exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // stop releases the player and abandons focus before the service goes away.
        if (state != PlaybackState.Stopped)
        {
            stop();
        }
        // Cleared only when no newer instance has replaced this one.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so the call just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if ("com.garlenix.abdurrahmanalussi.audio.action.PLAY".equals(action))
        {
            play(intent);
        } else if ("com.garlenix.abdurrahmanalussi.audio.action.PAUSE".equals(action))
        {
            pause(true);
        } else if ("com.garlenix.abdurrahmanalussi.audio.action.STOP".equals(action))
        {
            stop();
        } else if ("com.garlenix.abdurrahmanalussi.audio.action.SKIP".equals(action))
        {
            skip();
        } else if ("com.garlenix.abdurrahmanalussi.audio.action.REWIND".equals(action))
        {
            rewind();
        }
        // START only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Reached through the listener set in startSource, which has already marked the controls
        // prepared and reported the track info.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // The hook runs before skip, which either loads the next item or stops the service.
        onPlaybackCompleted();
        skip();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // stop comes first so the player is released. Returning true tells MediaPlayer the error
        // is handled, so onCompletion is not called as well.
        stop();
        onPlaybackError();
        send(new Intent("com.garlenix.abdurrahmanalussi.broadcast.ERROR"));
        return true;
    }

    /**
     * Plays item TRACK_INDEX (default: the current one) of the playlist from SEEK_TO ms. The item
     * already loaded is not reloaded: it is sought to SEEK_TO, if given, and resumed when paused.
     */
    void play(Intent intent)
    {
        // Missing extras keep the current player type and index; SEEK_TO is -1 when not given,
        // meaning no seek.
        playerType = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", playingIndex);
        int seek = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_TO", -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Not stopped, same index and same uri: the loaded player is kept. Example: paused at
        // index 2, a PLAY with TRACK_INDEX 2 and SEEK_TO 30000 seeks to 30 s and resumes. With no
        // playlist, item is null and counts as the same, so PLAY can only seek or resume.
        if (state != PlaybackState.Stopped && index == playingIndex && (item == null || item.isSameAs(currentItem)))
        {
            if (seek >= 0)
            {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused)
            {
                resume();
            }
        } else if (item != null)
        {
            // A missing seek of -1 becomes 0, the start of the track.
            playItem(index, Math.max(seek, 0));
        }
    }

    /** Plays the url in extra URL on its own, outside the playlist. */
    void playUrl(Intent intent)
    {
        AudioItem item = new AudioItem();
        item.uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.URL");
        // -1 takes the url out of the playlist, so skip stops after it; neither the cache nor
        // streamMode is consulted here.
        playingIndex = -1;
        fromCache = false;
        streaming = item.isDownloadable();
        startSource(item, item.uri, 0);
    }

    /**
     * Pauses while playing. A pause not asked for by the user (a transient loss of focus) is
     * resumed when focus comes back.
     */
    void pause(boolean byUser)
    {
        // Only a playing player whose controls report PAUSE as supported is paused; otherwise
        // nothing happens.
        if (state == PlaybackState.Playing && playbackControls.supports(PlayerControls.Action.PAUSE))
        {
            playbackControls.player.pause();
            // A user pause clears the flag, so regaining focus does not restart playback.
            resumeOnFocusGain = !byUser;
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
            updateNotification();
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying()
    {
        if (state == PlaybackState.Playing)
        {
            pause(true);
        }
    }

    void playIfPaused(Intent intent)
    {
        if (state == PlaybackState.Paused)
        {
            play(intent);
        }
    }

    /** Moves to the next item of the playlist, or stops after the last one. */
    void skip()
    {
        // Example: at playingIndex 3, next is 4, which plays if playlist.isValidIndex(4) holds;
        // otherwise the service stops. After playUrl, playingIndex is -1, so the service stops.
        int next = playingIndex + 1;
        if (playingIndex >= 0 && playlist != null && playlist.isValidIndex(next))
        {
            // TRACK_CHANGED goes out before loading, so listeners learn the new index before the
            // Preparing state.
            Intent intent = new Intent("com.garlenix.abdurrahmanalussi.broadcast.TRACK_CHANGED");
            intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", next);
            send(intent);
            playItem(next, 0);
        } else
        {
            stop();
        }
    }

    void stop()
    {
        // Releasing first means setState broadcasts Stopped with no player left; stopSelf ends a
        // started service.
        releasePlayer();
        setState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        // stopForeground(true) removes the foreground notification, and cancel also removes a
        // detached one that was posted while paused.
        NotificationManagerCompat.from(this).cancel(notificationId());
        onPlaybackStopped();
        stopSelf();
    }

    void rewind()
    {
        seekTo(0);
    }

    /** Seeks a loaded track and broadcasts the new position; otherwise keeps it for the start. */
    public void seekTo(int ms)
    {
        // Without a player, or without SEEK_TO support, the position waits in pendingSeek until
        // startPlayback applies it.
        if (playbackControls != null && playbackControls.supports(PlayerControls.Action.SEEK_TO))
        {
            playbackControls.seekTo(ms);
            broadcastPosition(ms);
        } else
        {
            pendingSeek = ms;
        }
    }

    private void playItem(int index, int seek)
    {
        AudioItem item = playlist.getItem(index);
        // The map is null when AudioCacheService has none registered under this name; the item
        // then plays from its uri.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        fromCache = cache != null && cache.isInCache(item.uri);
        // A local item is neither streamed nor cached and plays straight from its uri.
        streaming = !fromCache && item.isDownloadable();
        // With stream mode off, a non-cached http item goes through onError, so the service stops
        // and ERROR is broadcast; playingIndex stays unchanged.
        if (streaming && !streamMode)
        {
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        playingIndex = index;
        playlist.setCurrentIndex(index);
        // Cached items play from the stored file path, all others from their uri.
        startSource(item, fromCache ? cache.getFilePath(item.uri) : item.uri, seek);
    }

    /** Loads source into a new player for item; playback starts once it is prepared. */
    private void startSource(AudioItem item, String source, int seek)
    {
        // The previous item's flags are cleared here, since setState only updates the item that is
        // current when it runs.
        releasePlayer();
        if (currentItem != null)
        {
            currentItem.active = false;
            currentItem.loading = false;
        }
        currentItem = item;
        // Kept until preparation, because startPlayback applies it only once the player is
        // prepared.
        pendingSeek = seek;
        requestFocus();
        MediaPlayer player = new MediaPlayer();
        // Held in a local so the lambda marks these controls prepared, not whatever the field
        // holds later.
        final PlayerControls controls = new PlayerControls(player);
        playbackControls = controls;
        player.setOnPreparedListener(mediaPlayer ->
        {
            controls.prepared = true;
            onTrackInfo(getTrackTitle(), mediaPlayer.getDuration());
            onPrepared(mediaPlayer);
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set, so listeners see loading even if
        // setting the source then fails into onError.
        setState(PlaybackState.Preparing);
        try
        {
            // setAudioAttributes exists from API 21; older versions take the stream type instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                player.setAudioAttributes(getAudioAttributes());
            } else
            {
                player.setAudioStreamType(getStreamType());
            }
            // A partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Plain paths, file: and http(s) urls go as strings; resource and content uris need
            // the context.
            if (source.startsWith("android.resource:") || source.startsWith("content:"))
            {
                player.setDataSource(getApplicationContext(), Uri.parse(source));
            } else
            {
                player.setDataSource(source);
            }
            onSourceSet(source);
            // prepareAsync returns at once; the prepared listener then continues playback, or
            // onError is called.
            player.prepareAsync();
        } catch (Exception e)
        {
            // Any failure before preparation stops the service and broadcasts ERROR, as if the
            // player had reported it.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Starts the prepared player at the pending position, in the foreground. */
    void startPlayback()
    {
        // Example: PLAY with SEEK_TO 45000 keeps 45000 until preparation and then seeks; 0 starts
        // from the beginning with no seek.
        if (pendingSeek > 0)
        {
            playbackControls.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        playbackControls.player.start();
        updateNotification();
    }

    private void resume()
    {
        // An explicit resume cancels any pending focus-based resume.
        resumeOnFocusGain = false;
        // Focus may have been lost while paused, so it is asked for again.
        requestFocus();
        setState(PlaybackState.Playing);
        startPlayback();
    }

    private void releasePlayer()
    {
        if (playbackControls != null)
        {
            playbackControls.player.release();
            playbackControls = null;
        }
    }

    /**
     * Stores the state, mirrors it into the playlist and the current item, and broadcasts it.
     */
    void setState(PlaybackState newState)
    {
        state = newState;
        AudioItem item = getCurrentItem();
        // When no item is loaded, getCurrentItem returns a new empty one, so these flags only
        // stick to a real current item.
        item.loading = newState == PlaybackState.Preparing;
        item.active = newState == PlaybackState.Playing || newState == PlaybackState.Paused;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.broadcast.STATE_CHANGED");
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.STATE", newState.name());
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", playerType);
        // The item goes out as a Parcelable extra carrying the flags just set.
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.CURRENT_ITEM", item);
        send(intent);
    }

    /** Sets the notification's text and broadcasts it. */
    void setNotificationText(String text)
    {
        notificationText = text;
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.NOW_PLAYING_TEXT", text);
        send(intent);
        // While stopped, only the broadcast goes out and no notification is posted.
        if (state != PlaybackState.Stopped)
        {
            updateNotification();
        }
    }

    /** The current item's title, or its uri when it has none. */
    String getTrackTitle()
    {
        AudioItem item = getCurrentItem();
        // An empty or null title falls back to the uri; with no item loaded the result is "null".
        return item.title != null && item.title.length() > 0 ? item.title : String.valueOf(item.uri);
    }

    /** Shows the notification: in the foreground while playing, detachable otherwise. */
    private void updateNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_context_menu_rewind), action(getRewindAction()));
        // Pause button while playing, play button otherwise; every button is a PendingIntent back
        // to this service's onStartCommand.
        if (state == PlaybackState.Playing)
        {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause), action(getPauseAction()));
        } else
        {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_context_menu_play), action(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, null, action(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop), action(getStopAction()));
        Notification notification = builder.build();
        // The foreground keeps the service running while audio plays. Otherwise it leaves the
        // foreground but keeps the notification (false) and reposts it, so the user can dismiss
        // it.
        if (state == PlaybackState.Playing)
        {
            startForeground(notificationId(), notification);
        } else
        {
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(notificationId(), notification);
        }
    }

    /** One id per kind of service, so that both can show at once. */
    private int notificationId()
    {
        // Example: type 0 gives id 1, and a subclass returning 1 uses id 2.
        return 1 + getServiceType();
    }

    /** An intent of the running class with action, for a notification button. */
    private PendingIntent action(String action)
    {
        // getClass() targets the running subclass. All buttons use request code 0 and differ only
        // by action, which is enough to keep their PendingIntents distinct.
        Intent intent = new Intent(action, null, this, getClass());
        // FLAG_IMMUTABLE exists from API 23; earlier versions pass no flags.
        return PendingIntent.getService(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private void broadcastPosition(int ms)
    {
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.broadcast.POSITION_CHANGED");
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILE", getCurrentItem().uri);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_POSITION", ms);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so that abandoning passes the request that was granted. */
    AudioFocusRequest getFocusRequest()
    {
        if (focusRequest == null)
        {
            // The request uses the same attributes as the player, so focus applies to what is
            // actually played.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus()
    {
        // Skipped while focus is held. On API 26+ the cached request is used; before that the
        // listener is registered with the stream type. The state becomes FOCUSED only when the
        // request is granted.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(getFocusRequest())
                : focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)))
        {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus()
    {
        // Only when focus is held; on API 26+ the abandon must pass the same request object that
        // was granted.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(getFocusRequest())
                : focusListener.abandonAudioFocus()))
        {
            focusState = FocusState.UNFOCUSED;
        }
    }

    /** Tells the kind of service; the default player type, and the notification id's offset. */
    int getServiceType()
    {
        // Base type 0; a subclass returns another value to get its own default player type and
        // notification id.
        return 0;
    }

    /** The stream for focus and, before API 21, the player. */
    int getStreamType()
    {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Action strings for the notification buttons; the base onStartCommand compares against the
     * same literals.
     */
    public String getPlayAction()
    {
        return "com.garlenix.abdurrahmanalussi.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.garlenix.abdurrahmanalussi.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.garlenix.abdurrahmanalussi.audio.action.STOP";
    }

    public String getSkipAction()
    {
        return "com.garlenix.abdurrahmanalussi.audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return "com.garlenix.abdurrahmanalussi.audio.action.REWIND";
    }

    /**
     * Empty hooks for subclasses: this one runs at the end of a pause, the next after stop's
     * cleanup, the next before skip on completion, and the error hook after stop.
     */
    protected void onPlaybackPaused()
    {
    }

    protected void onPlaybackStopped()
    {
    }

    protected void onPlaybackCompleted()
    {
    }

    protected void onPlaybackError()
    {
    }

    /**
     * Called after the data source is set, before prepareAsync.
     */
    protected void onSourceSet(String source)
    {
    }

    /**
     * Called on preparation with the track title and MediaPlayer's duration in milliseconds.
     */
    protected void onTrackInfo(String channelData, long streamDuration)
    {
    }

    /** A running service that plays nothing takes the newer copy of its playlist. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        // The volatile field is read once, so a concurrent onDestroy cannot clear it between the
        // checks.
        AudioService service = instance;
        // The playlist is swapped only while stopped and only when matches() accepts the current
        // one, so nothing changes under a playing or paused track.
        if (service != null && service.state == PlaybackState.Stopped && loaded != null && loaded.matches(service.playlist))
        {
            service.playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        // An expanded playlist is taken under the same conditions.
        onPlaylistLoaded(expanded);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** With stream mode off, an item that is not downloaded is an error instead of a stream. */
    public void setStreamMode(boolean streamMode)
    {
        this.streamMode = streamMode;
    }

    /** Never null: an empty item when nothing is loaded. */
    public AudioItem getCurrentItem()
    {
        // Returns a new empty item each time, so writing to the result does not change the
        // service.
        return currentItem != null ? currentItem : new AudioItem();
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean isFromCache()
    {
        return fromCache;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True once the current track's player is prepared. */
    public boolean isLoaded()
    {
        // Set by the prepared listener; false while preparing and after release.
        return playbackControls != null && playbackControls.prepared;
    }

    public int getDuration()
    {
        // 0 until the player is prepared, for this and for getPosition.
        return isLoaded() ? playbackControls.player.getDuration() : 0;
    }

    public int getPosition()
    {
        return isLoaded() ? playbackControls.player.getCurrentPosition() : 0;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public int getPlayerType()
    {
        return playerType;
    }
}
