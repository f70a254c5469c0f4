/*
 * Stands in for what Android does between test steps. Each run call drains the services the app
 * asked to start: it creates each component once, points later bindService calls at that
 * instance's binder, and delivers onStartCommand with a rising start id. It then destroys the
 * services that called stopSelf, sends surface callbacks for each new SurfaceView under the
 * activity's window, and advances the main looper by the given milliseconds. Running controllers
 * and already-created holders persist across calls, so one Host serves a whole test. Starts are
 * delivered before stops are checked, so a service that stops itself during its first command is
 * destroyed in the same turn.
 */
package com.dorsara.ethere_broadcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What Android does around the app and Robolectric leaves out: it runs the services the app starts
 * (create, onStartCommand, bindService reaching them, destroy after stopSelf) and creates the surface
 * of each SurfaceView on screen.
 */
public class Host {
    /**
     * Live services by component. An entry is added the first time its component is started and
     * removed once the service has stopped itself, so service() finds only running ones.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Holders that already got surfaceCreated. This keeps a SurfaceView from being created again
     * on every later turn, including after a test sent surfaceDestroyed to it.
     */
    private final List<SurfaceHolder> mSurfaces = new ArrayList<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start gets id 1, the next 2,
     * counted across all services of this host.
     */
    private int mStartId;

    /** One host turn: pending service starts and stops, surfaces of the activity, then the main looper for ms. */
    public void run(Activity activity, long ms) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            ServiceController<? extends Service> c = mServices.get(intent.getComponent());
            // Only the first start of a component builds and creates the service; later starts
            // reuse its controller, as with a service that is already running.
            if (c == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                c = Robolectric.buildService(cls, intent).create();
                mServices.put(intent.getComponent(), c);
                // Registers the onBind result under the component so bindService for it reaches
                // this instance.
                app.setComponentNameAndServiceForBindService(intent.getComponent(), c.get().onBind(intent));
            }
            c.withIntent(intent).startCommand(0, ++mStartId);
        }
        // Iterates a copy because stopped controllers are removed from the map inside the loop.
        for (ServiceController<? extends Service> c : new ArrayList<>(mServices.values())) {
            if (shadowOf(c.get()).isStoppedBySelf()) {
                mServices.values().remove(c);
                c.destroy();
            }
        }
        // Passing null skips surfaces, so a turn can start services without making the preview
        // ready; a finishing activity is skipped as well.
        if (activity != null && !activity.isFinishing()) {
            createSurfaces(activity.getWindow().getDecorView());
        }
        // Runs the tasks that fall due as the clock moves ms forward; with 0 only tasks already
        // due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> c : mServices.values()) {
            if (cls.isInstance(c.get())) {
                return cls.cast(c.get());
            }
        }
        return null;
    }

    /**
     * Android's task: Activity.finishAffinity finishes the activities under the caller too, where
     * Robolectric finishes only the caller. All of the app's screens share one task.
     */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        /**
         * Finishes every activity the lifecycle monitor holds in the stages from PRE_ON_CREATE
         * through RESTARTED in enum order, including stopped ones under the caller, rather than
         * only the caller.
         */
        @Implementation
        @Override
        protected void finishAffinity() {
            ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
            for (Stage stage : EnumSet.range(Stage.PRE_ON_CREATE, Stage.RESTARTED)) {
                for (Activity a : monitor.getActivitiesInStage(stage)) {
                    a.finish();
                }
            }
        }
    }

    /**
     * Walks the view tree depth first. For each SurfaceView not seen before it sends
     * surfaceCreated to its callbacks, then surfaceChanged with the view's size clamped to at
     * least 1. For example, a view not laid out yet at 0×720 reports 1×720.
     */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (!mSurfaces.contains(holder)) {
                mSurfaces.add(holder);
                // Copies the callbacks, since a callback may add or remove callbacks while it
                // runs.
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
