/*
 * Soundboard playback service built on AudioService: it routes start intents by action to
 * inherited playback operations, plays on the ring stream and asks for transient, duck-allowed
 * audio focus. A receiver kept registered for the service's lifetime turns an audio-becoming-noisy
 * broadcast into a pause command handled in place. Focus state changes only when the listener
 * reports success, and on API 26 and later one cached AudioFocusRequest is shared by requesting
 * and abandoning. The playback event hooks are empty, so beyond the shown state and notification
 * updates nothing reacts here.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Calling onStartCommand directly handles the pause at once in this process instead of
            // going through startService.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent(SoundboardService.ACTION_PAUSE, null, context, AudioService.class);
                i.putExtra("com.garlenix.abdurrahmanalussi.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients that bind get a binder constructed around this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try {
            // Registered on the application context; any exception is swallowed so a failed
            // registration does not stop service creation.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (final Exception ignored) { }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, e.g. after registration failed; swallowing it lets teardown finish.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (final Exception ignored) { }
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // State is set to Playing and the notification updated before playback starts, giving text
        // such as the track title followed by the playing label in parentheses.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
    /**
     * Called when we receive an Intent. When we receive an intent sent to us
     * via startService(), this is the method that gets called. So here we
     * respond appropriately depending on the action of the intent we receive.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        // A null intent is skipped; unknown actions match no branch and do nothing, still
        // returning START_NOT_STICKY.
        if (i != null)
        {
            String action = i.getAction();

            if (ACTION_PLAY.equals(action))
            {
                play(i);
            } else if (ACTION_PAUSE.equals(action))
            {
                pause(true);
            } else if (ACTION_SKIP.equals(action))
            {
                skip();
            } else if (ACTION_STOP.equals(action))
            {
                stop();
            } else if (ACTION_REWIND.equals(action))
            {
                rewind();
            } else if (ACTION_URL.equals(action))
            {
                playUrl(i);
            } else if ("com.garlenix.abdurrahmanalussi.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            } else if ("com.garlenix.abdurrahmanalussi.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(i);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    protected final void onPlaybackError()
    {
    }

    @Override
    protected final void onSourceSet(String source)
    {
    }

    @Override
    protected final void onTrackInfo(String channelData, long streamDuration)
    {
    }

    @Override
    final AudioFocusRequest getFocusRequest()
    {
        // Built once and cached, so abandonFocus passes the same object requestFocus used; it
        // accepts delayed focus gain and declares the app pauses itself when it would be ducked.
        if (this.focusRequest == null)
        {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .build();
        }
        return this.focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // AudioFocusRequest exists only from API 26; older devices take the int path with the same
        // gain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Requests only when not already focused and a listener exists; focusState becomes
            // FOCUSED only if the listener reports the request granted.
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(this.getFocusRequest()))
            {
                focusState = FocusState.FOCUSED;
            }
        } else
        {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Abandons only while FOCUSED and returns to UNFOCUSED only on success, so a failed
            // abandon leaves the state FOCUSED.
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonAudioFocus(this.getFocusRequest()))
            {
                focusState = FocusState.UNFOCUSED;
            }
        } else
        {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonAudioFocus())
            {
                focusState = FocusState.UNFOCUSED;
            }
        }
    }

    @Override
    final int getServiceType()
    {
        return 1;
    }

    @Override
    final int getStreamType()
    {
        // Output goes to the ringer stream, so its volume follows the ring volume setting rather
        // than media volume.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction()
    {
        // These getters expose the same action strings that onStartCommand matches.
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction()
    {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction()
    {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction()
    {
        return ACTION_REWIND;
    }

    private static final String ACTION_PLAY = "com.garlenix.abdurrahmanalussi.soundboard.action.PLAY";
    /**
     * Package-visible, unlike the other actions, so code in this package can build pause intents.
     */
    final static String ACTION_PAUSE = "com.garlenix.abdurrahmanalussi.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.garlenix.abdurrahmanalussi.soundboard.action.STOP";
    private static final String ACTION_URL = "com.garlenix.abdurrahmanalussi.soundboard.action.URL";
    private static final String ACTION_SKIP = "com.garlenix.abdurrahmanalussi.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.garlenix.abdurrahmanalussi.soundboard.action.REWIND";

    @Override
    final void play(Intent intent)
    {
        // Restart from the beginning when already playing
        if (state == PlaybackState.Playing && playbackControls != null && playbackControls.supports(PlayerControls.Action.SEEK_TO))
        {
            // Seeking happens only when the controls report SEEK_TO support; the base play then
            // runs in every case with the original intent.
            playbackControls.seekTo(0);
        }
        super.play(intent);
    }
}
