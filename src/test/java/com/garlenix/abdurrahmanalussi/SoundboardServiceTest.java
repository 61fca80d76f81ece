/*
 * Drives SoundboardService through its actions with the shared helpers from AudioServiceTest. The
 * test covers playing with audio focus and replaying a track from the start on the same player. It
 * covers pausing and resuming, including the conditional actions and a pause on the noisy-output
 * broadcast, then rewinding, skipping, and playing a URL. It ends with a stop that reports a
 * Stopped state and gives focus back.
 */
package com.garlenix.abdurrahmanalussi;

import static com.garlenix.abdurrahmanalussi.AudioServiceTest.X;
import static com.garlenix.abdurrahmanalussi.AudioServiceTest.assertSource;
import static com.garlenix.abdurrahmanalussi.AudioServiceTest.events;
import static com.garlenix.abdurrahmanalussi.AudioServiceTest.idle;
import static com.garlenix.abdurrahmanalussi.AudioServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * Prefix joined with the action names in the calls below.
     */
    private static final String S = "com.garlenix.abdurrahmanalussi.soundboard.action.";

    @Before
    public void listen()
    {
        // Runs AudioServiceTest's own setup on a new instance before each test here.
        new AudioServiceTest().listen();
    }

    @Test
    public void playsSoundsWithFocusAndPausesOnNoisyOutput()
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        SoundboardService service = AudioServiceTest.bind(SoundboardService.class);
        service.setPlaylist(AudioServiceTest.playlist("sounds", "/s/a.ogg", "/s/b.ogg"));

        send(service, S + "PLAY", "TRACK_INDEX", 0);
        assertTrue(service.isPlaying());
        // The request given to the audio manager must be the service's own focusRequest object,
        // the same one abandoned at the end.
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        idle(2000);
        Object player = service.playbackControls.player;
        // PLAY on the track already playing must restart it near 0 (within 100 ms) and keep the
        // same player instance.
        send(service, S + "PLAY", "TRACK_INDEX", 0);
        assertEquals(0, service.getPosition(), 100);
        assertSame(player, service.playbackControls.player);

        send(service, S + "PAUSE");
        assertTrue(service.isPaused());
        send(service, S + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, S + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING while paused changes nothing, so the next PLAY_IF_PAUSED still
        // resumes.
        send(service, S + "PAUSE_IF_PLAYING");
        send(service, S + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // idle(0) lets the broadcast reach the service before the pause is asserted.
        idle(0);
        assertTrue(service.isPaused());

        // PLAY with no index resumes the current track.
        send(service, S + "PLAY");
        idle(1000);
        send(service, S + "REWIND");
        assertEquals(0, service.getPosition(), 100);
        // SKIP moves from index 0 to 1, so the source becomes /s/b.ogg.
        send(service, S + "SKIP");
        assertEquals(1, service.playingIndex);
        assertSource("/s/b.ogg", service);
        assertTrue(service.isPlaying());

        AudioServiceTest.media("/s/c.ogg");
        // The URL action goes straight through onStartCommand with start id 3 rather than through
        // send.
        service.onStartCommand(new Intent(S + "URL").putExtra(X + "URL", "/s/c.ogg"), 0, 3);
        idle(0);
        assertSource("/s/c.ogg", service);
        assertTrue(service.isPlaying());

        // Drains the events so far, so the next call returns only what STOP reports.
        events();
        send(service, S + "STOP");
        assertEquals("STATE_CHANGED Stopped", events());
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }
}
