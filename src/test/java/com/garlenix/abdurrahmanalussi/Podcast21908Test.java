/*
 * Checks that the podcast activity lists the episode titles shipped as a string-array resource and
 * saves that playlist, then that a second launch reads the saved playlist back and that tapping a
 * row opens the episode screen for that row. Services stands in for the system's service runner.
 * Each pump call idles the main looper, starts or reuses one instance per service class for every
 * queued start intent, and then destroys the services that stopped themselves. waitFor repeats
 * pump with short sleeps until a condition holds, which leaves time for any background work.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast21908Test
{
    /**
     * Runs the services that the code under test starts, one instance per class as Android does:
     * the bound ones given here get every intent for their class; the others are created on
     * their first intent and destroyed once they have stopped themselves after their last one.
     */
    static final class Services
    {
        /**
         * Service class name to its live instance; a second intent for the same class goes to the
         * existing instance.
         */
        private final Map<String, Service> running = new HashMap<>();
        /**
         * Start id last delivered to each service, compared with the id the service later stops
         * itself with.
         */
        private final Map<Service, Integer> lastStartId = new HashMap<>();
        private final List<Service> bound;
        /**
         * One counter for all services; it is pre-incremented, so the first start id is 1.
         */
        private int startId;

        /**
         * Bound services are registered up front, so their intents reach the given instances and
         * the stop check never destroys them.
         */
        Services(Service... bound)
        {
            this.bound = Arrays.asList(bound);
            for (Service service : bound)
            {
                running.put(service.getClass().getName(), service);
            }
        }

        void pump() throws Exception
        {
            Application app = RuntimeEnvironment.getApplication();
            // Idle first so work already posted to the main looper can queue its start intents
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                String name = intent.getComponent().getClassName();
                Service service = running.get(name);
                if (service == null)
                {
                    // Builds the service with the intent and runs onCreate before its first
                    // onStartCommand.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    running.put(name, service);
                }
                lastStartId.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
                // Idling after each delivery queues any starts the service posts, and this same
                // loop then handles them.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Iterates over a copy because stopped services are removed from running inside the
            // loop.
            for (Service service : new ArrayList<>(running.values()))
            {
                int stopId = shadowOf(service).getStopSelfId();
                // Follows stopSelf(startId): a stop counts only if no id was given (0) or the id
                // matches the latest start, so a service restarted after its stop call keeps
                // running.
                if (!bound.contains(service) && shadowOf(service).isStoppedBySelf()
                        && (stopId == 0 || stopId == lastStartId.get(service)))
                {
                    service.onDestroy();
                    running.values().remove(service);
                }
            }
        }

        /**
         * Up to 500 rounds with a 10 ms sleep each, about 5 s; the final assert fails the test if
         * the condition never held.
         */
        void waitFor(BooleanSupplier condition) throws Exception
        {
            for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            {
                pump();
                Thread.sleep(10);
            }
            assertTrue(condition.getAsBoolean());
        }
    }

    /**
     * Reads only rows that currently have child views, which is why callers compare against
     * getChildCount.
     */
    private static List<String> titles(RecyclerView list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    @After
    public void tearDown()
    {
        // The shared playlist is static and outlives the test, so it is cleared to keep it from
        // reaching other tests.
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
    }

    @Test
    public void launchListsShippedEpisodesThenSavedOnesAndTapOpensEpisode() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.podcast21908_titles));
        // No bound services: every started service is created on demand.
        Services services = new Services();
        // A cleared shared playlist forces the first launch to build the list from resources.
        Podcast21908_PlaylistManager.setSharedPlaylist(null);

        ActivityController<Podcast21908> first = Robolectric.buildActivity(Podcast21908.class).setup();
        RecyclerView list = first.get().findViewById(R.id.episode_list);
        // Waits until the list shows every shipped title and the playlist status is SAVED, so the
        // second launch has a saved file to read.
        services.waitFor(() -> list.getChildCount() == shipped.size()
                && Podcast21908_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals(shipped, titles(list));
        first.pause().stop().destroy();

        // A new process: the playlist comes from the file the first launch saved
        Podcast21908_PlaylistManager.setSharedPlaylist(null);
        Podcast21908 second = Robolectric.buildActivity(Podcast21908.class).setup().get();
        RecyclerView secondList = second.findViewById(R.id.episode_list);
        services.waitFor(() -> secondList.getChildCount() == shipped.size());
        assertEquals(shipped, titles(secondList));
        // The reloaded playlist reports FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Podcast21908_PlaylistManager.readStatus(app));

        // Row 1 must open Podcast21908_Episode with TRACK_INDEX 1, the tapped row's position.
        secondList.getChildAt(1).performClick();
        Intent opened = shadowOf(second).getNextStartedActivity();
        assertEquals(Podcast21908_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }
}
