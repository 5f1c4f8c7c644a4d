package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android that Robolectric leaves to the run: binds AudioService (for any intent) and
 * AudioCacheService (for its START intent) to their real instances, hands every started intent to its service's onStartCommand, lets the services'
 * worker threads and AsyncTasks finish, and gives MediaPlayer a 60-second track for every data source.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<Audio523441> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private int startId;

    public Host() {
        // Robolectric resets the framework's static state between tests, not the support library's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        Intent cacheIntent = new Intent(AudioCacheService.class.getPackage().getName() + ".AudioCache.action.START",
                null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Starts the screen as the launcher would, and runs until nothing is left to do. */
    public Audio523441 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio523441.class, intent).setup();
        pump();
        return controller.get();
    }

    public Audio523441 start() {
        return start(new Intent(app, Audio523441.class));
    }

    /** The running instance of a service, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs the main looper, started intents, AsyncTasks and the services' workers until all are idle. */
    public void pump() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        services.remove(service.getClass());
                        service.onDestroy();
                    }
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!tasks.isEmpty()) {
                tasks.remove(0).run();
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
