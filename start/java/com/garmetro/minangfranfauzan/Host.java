package com.garmetro.minangfranfauzan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the part of the Android host that Robolectric leaves to its tests: it runs the
 * services that the app starts, one running instance of each (an IntentService works on its own
 * worker thread, as on the platform), and hands bound clients the running service's binder.
 */
final class Host {

    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    // Robolectric lists a bindService among the started services; a bind starts nothing
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    Host(Application app) {
        this.app = app;
    }

    // bindService hands out this service's binder
    <T extends Service> T bind(Class<T> service) {
        T instance = service.cast(controller(service).get());
        binds.add(new Intent(app, service));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                instance.onBind(new Intent(app, service)));
        return instance;
    }

    // Runs each service started since the last call; true if there was one
    boolean runStartedServices() throws ClassNotFoundException {
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
            if (isBind(intent)) {
                continue;
            }
            Class<? extends Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            controller(service).withIntent(intent).startCommand(0, ++startId);
        }
        return ran;
    }

    // Delivers posted work and broadcasts and runs started services until done or out of time
    void runUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runStartedServices()) {
                Thread.sleep(20);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = running.get(service);
        if (controller == null) {
            controller = Robolectric.buildService(service).create();
            running.put(service, controller);
        }
        return controller;
    }
}
