package com.jallalio.musicsongplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the part of the Android system for the app under Robolectric: it creates the services
 * that the app's intents name, delivers their start intents, hands bound services' binders back,
 * runs background work and, like a device, knows each track's length.
 */
public final class AndroidHost {
    public static final int TRACK_LENGTH_MS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    public AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH_MS, 0));
        try {
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            Map<ComponentName, IBinder> binders = new HashMap<>();
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                Class<?> cls = Class.forName(info.name);
                if (!IntentService.class.isAssignableFrom(cls)) {
                    Service service = service(info.name);
                    IBinder binder = service.onBind(new Intent(app, cls));
                    if (binder != null) {
                        binders.put(new ComponentName(app, cls), binder);
                        bound.add(info.name);
                    }
                }
            }
            bindByComponent(binders);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes bindService hand back the binder of the service the intent names. Robolectric keeps
     * one default binder for every bindService, so the last service registered would answer all.
     */
    @SuppressWarnings("unchecked")
    private void bindByComponent(Map<ComponentName, IBinder> binders) throws ReflectiveOperationException {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field byIntent = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        Field byDefault = ShadowInstrumentation.class.getDeclaredField("defaultServiceConnectionData");
        byIntent.setAccessible(true);
        byDefault.setAccessible(true);
        Map<ComponentName, Object> connections = new HashMap<>();
        for (Map.Entry<ComponentName, IBinder> binder : binders.entrySet()) {
            shadowOf(app).setComponentNameAndServiceForBindService(binder.getKey(), binder.getValue());
            connections.put(binder.getKey(), byDefault.get(instrumentation));
        }
        byIntent.set(instrumentation, new HashMap<Object, Object>((Map<Object, Object>) byIntent.get(instrumentation)) {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                return containsKey(key) ? get(key)
                        : connections.getOrDefault(((Intent.FilterComparison) key).getIntent().getComponent(), fallback);
            }
        });
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs everything that is pending until the app is quiet. */
    public void pump() {
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                // Robolectric lists bindService's intent among the started ones too; a bind, which
                // names a bound service and no action, does not reach onStartCommand.
                if (intent.getAction() != null || !bound.contains(name)) {
                    service(name).onStartCommand(intent, 0, ++startId);
                }
            }
            try {
                background.submit(() -> { }).get();
                for (Service service : services.values()) {
                    if (service instanceof IntentService && !workerDone((IntentService) service)) {
                        busy = true;
                    }
                }
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Whether an IntentService's worker has handled all its intents. It waits only a little, so
     * that the main thread keeps running beside a long job (a download), as on a device.
     */
    private static boolean workerDone(IntentService service) throws Exception {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // A worker whose looper has quit takes no post and has nothing left to do.
        return !new Handler((Looper) field.get(service)).post(done::countDown)
                || done.await(50, TimeUnit.MILLISECONDS);
    }

    /** Lets time pass on the main thread, as playback does, then runs what became due. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /**
     * Android's own managed dialogs, for every test (robolectric.properties names it). Robolectric's
     * stand-in prepares a dialog only when it creates it, leaves a removed dialog on screen and keeps
     * none across a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(value = Activity.class, direct = true)
        public interface Real {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}
