/*
 * One Host is made per test. Its constructor clears statics carried over from the previous test
 * and binds the two long-lived services. After that, launch and settle run a loop: idle the main
 * looper, pop one started intent, and hand it to run. run skips intents that only record a
 * bindService. It builds and then destroys a fresh IntentService for each intent, and reuses the
 * instance in running for other services, so tests and the app share one object. startId grows
 * across every start, so no two deliveries share an id.
 */
package com.calrovio.minionringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric does not do by itself: it answers bindService with the real
 * service, runs each service the app starts with the intent it sent, and idles the main looper.
 * A started Service goes to the instance already running; an IntentService gets a new one for each
 * intent.
 */
final class Host
{
    final Application app;
    /**
     * Bound services are keyed by getClass() and started ones by the intent's component class;
     * buildService makes exactly that class, so both paths hit the same key. IntentServices never
     * enter this map.
     */
    final Map<Class<?>, Service> running = new HashMap<>();
    /** Robolectric records the intents of bindService among the started ones; they are not run. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host(Application app)
    {
        this.app = app;
        // A new process: Robolectric keeps the statics of one test for the next, the app's and the
        // support library's singleton among them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Drops the cache service's static map of caches, so no map loaded or downloaded in a
        // previous test is seen.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByKey", null);
        Audio408595_PlaylistManager.setCurrentPlaylist(null);
        // Bound here, before any screen exists, because the shadow answers bindService only for
        // intents registered beforehand.
        bindable(new Intent("com.example.minionringtones.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Creates the service and registers it as the answer to bindService with that intent. */
    @SuppressWarnings("unchecked")
    void bindable(Intent intent)
    {
        ComponentName name = intent.getComponent();
        Service service;
        try
        {
            // Created with the same intent; onBind is called only once, and every later
            // bindService with a filterEquals-equal intent gets that binder.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        running.put(service.getClass(), service);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /** Starts the screen the way a launcher does, then runs what it starts. */
    ActivityController<Audio408595> launch()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio408595.class);
        // setup() takes the activity through create, start and resume; settle then runs what that
        // startup sent.
        ActivityController<Audio408595> controller = Robolectric.buildActivity(Audio408595.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services and idles the main looper until nothing is left. */
    void settle()
    {
        ShadowApplication shadowApp = shadowOf(app);
        // The limit of 100 rounds turns services that keep starting each other into an
        // AssertionError rather than an endless loop.
        for (int rounds = 0; rounds < 100; rounds++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
            {
                // One more idle before stopping: work the first idle ran can post something that
                // starts a service, so an empty queue is only trusted after a second look.
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowApp.getNextStartedService()) == null)
                    return;
            }
            run(intent);
        }
        throw new AssertionError("services kept starting");
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent)
    {
        // filterEquals compares action, data, type, component and categories but not extras, so
        // any start that matches a bind intent is dropped.
        for (Intent bound : bindIntents)
        {
            if (bound.filterEquals(intent))
                return;
        }
        try
        {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
            {
                // As on a device: onStartCommand on the main thread, then the worker handles the
                // intent; the instance goes once its work is done.
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
                // Idling the worker's looper, read by its private name mServiceLooper, waits until
                // the intent has been handled; only then is the instance destroyed.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                controller.destroy();
                return;
            }
            Service service = running.get(cls);
            if (service == null)
            {
                // A service first reached by a start rather than a bind is created once and kept
                // for later starts.
                service = Robolectric.buildService(cls, intent).create().get();
                running.put(cls, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }
}
