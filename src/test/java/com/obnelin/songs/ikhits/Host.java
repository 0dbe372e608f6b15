package com.obnelin.songs.ikhits;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it runs the app's own services for the intents the
 * app starts (IntentServices' work included) and answers its binds with the real services' binders,
 * runs AsyncTasks, and pumps the main looper, so local broadcasts and PendingIntents go on.
 */
final class Host {
    /** Every bundled track plays this long. */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private int startId;

    Host() {
        // app statics outlive a test in Robolectric's sandbox: start each with no old receivers or lists
        try {
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            Field playlists = AudioService.class.getDeclaredField("playlists");
            playlists.setAccessible(true);
            ((Map<?, ?>) playlists.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio615282_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // the binds the app asks for: the audio service by its start and play actions, the cache service
        bind(AudioService.class, AudioService.ACTION_START);
        bind(AudioService.class, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, AudioCacheService.AUDIO_CACHE_ACTION_START);
    }

    /** The service's running instance, created the first time as the system would. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /** Runs everything the app has set going until nothing is left. */
    void pump() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            Runnable task = tasks.poll();
            if (started != null) {
                start(started);
            } else if (task != null) {
                task.run();
            } else {
                return;
            }
            if (started != null && task != null) {
                tasks.addFirst(task);
            }
        }
        throw new AssertionError("the app never settles");
    }

    /** Lets time pass on the main looper (playback, blinking), then pumps. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** An AsyncTask's work waiting to run. */
    boolean hasPendingTask() {
        return !tasks.isEmpty();
    }

    private void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
