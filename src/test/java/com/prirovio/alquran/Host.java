package com.prirovio.alquran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.prirovio.alquran.services.MultiDownloadService;
import com.prirovio.alquran.services.SingleDownloadService;
import com.prirovio.alquran.utils.GzipBaseData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What the device and the first run give the screens under test. */
public class Host {

    /** Unpacks the bundled Quran data by GzipBaseData's own extract call, as Home's first run does; loads it. */
    public static void extractData() {
        Context ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callStaticMethod(GzipBaseData.class, "extractAssets", ReflectionHelpers.ClassParameter.from(Context.class, ctx));
        App.instance.prepare(ctx);
    }

    public static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();

    /** The services the screens bind to run here, and the shared storage is mounted, as on a device. */
    public static void bindServices() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services.clear();
        lastStartIds.clear();
        bound.clear();
        // no player left from another test: the app starts with none running
        com.prirovio.alquran.services.MurattalService.isRunning = false;
        com.prirovio.alquran.services.MurattalService.state = "STOPPED";
        for (Class<? extends Service> c : new Class[]{SingleDownloadService.class, MultiDownloadService.class}) {
            Intent bind = new Intent(ctx, c);
            Service service = Robolectric.buildService(c, bind).create().get();
            services.put(c.getName(), service);
            bound.add(c.getName());
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(ctx, c), service.onBind(bind));
        }
    }

    /**
     * Hands the start requests the app made to its services, creating a service on its first start.
     * As the system does, a service that is not bound and stopped itself (stopSelf(), or
     * stopSelf(id) with the id of its latest start) is destroyed after the starts already queued.
     */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null && started.getExtras() != null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            if (service != null) service.onStartCommand(started, 0, lastStartIds.merge(name, 1, Integer::sum));
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name));
            if (bound.contains(name) || !shadow.isStoppedBySelf()) continue;
            if (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(name, 0)) {
                services.remove(name).onDestroy();
                lastStartIds.remove(name);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the background threads run until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
