package com.solbezo.childrensongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the part of the device that Robolectric leaves out: each started service intent goes to a
 * real instance of its service (an IntentService that stopped itself is destroyed, as Android
 * does), bindService reaches the real AudioService and AudioCacheService, every MediaPlayer data
 * source plays for TRACK_MILLIS, AsyncTasks run at once, and settle() runs all this until the app
 * is quiet.
 */
final class Device {

    /**
     * The length in ms of every media source, e.g. 4000 shows as "0:04".
     */
    static final int TRACK_MILLIS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Each start command gets the next id, starting at 1.
     */
    private int startId;
    /**
     * Robolectric lists the intents of bindService among the started ones; these only bind.
     */
    private final Intent bindAudio = new Intent("com.solbezo.childrensongs.audio.action.START",
            null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);

    Device() {
        // Every data source reports TRACK_MILLIS in length, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run on the calling thread the moment they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The audio service is bound with several intents, the cache service with this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), service(AudioCacheService.class).onBind(bindCache));
        // Any bind for the audio component, whatever its intent, gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                bindAudio.getComponent(), service(AudioService.class).onBind(bindAudio));
    }

    /**
     * The last launched activity's lifecycle.
     */
    ActivityController<? extends Activity> controller;

    /**
     * Launches the activity that the manifest names MAIN/LAUNCHER, and settles.
     */
    Audio29999 launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest rather than from a name here.
        controller = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
        controller.setup();
        settle();
        // The cast fails if the launcher activity is not Audio29999.
        return (Audio29999)controller.get();
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Created once per class and kept until an IntentService stops itself.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Hands each started intent to its service and runs the main thread, leaving the services'
     * workers alone.
     */
    void dispatch() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents appear among the started ones and must not reach onStartCommand.
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue;
            }
            Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
            service(type);
            // Creates the service if needed, then delivers the intent through onStartCommand.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs main-thread work that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services, their workers and the main thread until nothing is left to do.
     */
    void settle() {
        do {
            dispatch();
            // Worker loopers, such as the IntentService threads, run until idle.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // An IntentService that stopped itself is destroyed and dropped, so the next intent
            // creates a new instance.
            Iterator<ServiceController<? extends Service>> it = services.values().iterator();
            while (it.hasNext()) {
                ServiceController<? extends Service> controller = it.next();
                if (controller.get() instanceof IntentService
                        && shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming a class that doesn't exist fails the test.
            throw new AssertionError(e);
        }
    }
}
