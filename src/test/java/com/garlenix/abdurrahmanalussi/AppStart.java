/*
 * Drives the app's launcher and episode screens under Robolectric and prints the text they show.
 * The audio and cache services are created first, and their binders are registered for intents
 * with their START actions, so that binds made by the screens resolve to them once the activities
 * are set up. The launcher is built from the package's launch intent. The services are then pumped
 * until the episode list has rows. The intent started by clicking the first row builds the episode
 * screen.
 */
package com.garlenix.abdurrahmanalussi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, and prints what its screens show; asserts nothing.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception
    {
        // The services that the screens bind run for real; Robolectric hands their binders over
        Service audio = Robolectric.buildService(AudioService.class).create().get();
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(audio, "com.garlenix.abdurrahmanalussi.audio.action.START");
        bindable(cache, "com.garlenix.abdurrahmanalussi.AudioCache.action.START");
        Podcast21908Test.Services services = new Podcast21908Test.Services(audio, cache);

        Podcast21908 launcher = Robolectric.buildActivity(Podcast21908.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        RecyclerView list = launcher.findViewById(R.id.episode_list);
        // Polls up to 500 times with a 10 ms sleep, about 5 s in all, and stops at the first pass
        // where the list has a child. If no row ever appears, getChildAt(0) below returns null and
        // the click throws.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++)
        {
            services.pump();
            Thread.sleep(10);
        }
        System.out.println("== " + ((Toolbar) launcher.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
        {
            System.out.println("  " + text(list.getChildAt(i), R.id.title_text) + " - "
                    + text(list.getChildAt(i), R.id.description_text));
        }

        list.getChildAt(0).performClick();
        // Robolectric does not launch activities on its own, so the episode screen is built here
        // from the intent that the click started.
        Podcast21908_Episode episode = Robolectric.buildActivity(Podcast21908_Episode.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        services.pump();
        View page = episode.getWindow().getDecorView();
        System.out.println("== " + ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle());
        // Each id is printed under its resource entry name, as in "title_text: ...".
        for (int id : new int[]{R.id.title_text, R.id.track_text, R.id.date_text, R.id.time_current,
                R.id.status_text, R.id.time_total, R.id.description_text})
        {
            System.out.println("  " + episode.getResources().getResourceEntryName(id) + ": " + text(page, id));
        }
    }

    private void bindable(Service service, String action)
    {
        // Registers the binder from onBind(null) for an intent with this action, no data and the
        // service's class as component. A bindService call with an equal intent gets that binder
        // and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    private static CharSequence text(View parent, int id)
    {
        // The cast needs each id to name a TextView inside parent; an id that isn't found gives
        // null and throws.
        return ((TextView) parent.findViewById(id)).getText();
    }
}
