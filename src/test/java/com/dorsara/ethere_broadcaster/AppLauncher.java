/*
 * Runs the app's launcher activity under Robolectric for a set wall-clock time, then writes what
 * it drew to a PNG. It prepares the phone environment first, resolves the launcher class from the
 * package manager's launch intent, and builds the activity through all its setup steps. A loop
 * then drives Host with the activity in 16 ms steps until the time runs out. Finally the decor
 * view is drawn into a bitmap and saved under target/run.
 */
package com.dorsara.ethere_broadcaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host without a device: sets the phone's devices up, launches the manifest's
 * launcher activity, runs the main looper for a while and saves a screenshot. Surefire's default
 * includes skip it; run it with
 *
 *   mvn test -Dtest=AppLauncher -Dapp.seconds=5
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Runs before the activity is built, so whatever it prepares is in place during the
        // activity's creation.
        Phone.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry supplies the intent, and its component names the activity
        // class loaded below.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        System.out.println("[app] launching " + cls.getName());

        Host host = new Host();
        // setup drives the activity through create, start and resume to visible; the controller is
        // closed when the try block ends.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            // The app.seconds system property sets the run time and defaults to 3, so
            // -Dapp.seconds=5 runs for about five seconds.
            long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("app.seconds", 3)).toNanos();
            while (System.nanoTime() < end) {
                // Each pass hands the activity and a 16 ms step to host, then sleeps the same
                // time, giving roughly 60 passes a second.
                host.run(c.get(), 16);
                Thread.sleep(16);
            }
            View decor = c.get().getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            // Maven sets basedir; without it the file lands under the working directory.
            File png = new File(System.getProperty("basedir", "."), "target/run/screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[app] screenshot " + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + png);
        }
    }
}
