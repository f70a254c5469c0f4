/*
 * Opens the ObjectBox store when the process starts and tracks which activity is in the foreground
 * through lifecycle callbacks. The resumed activity is remembered, and it is forgotten again when
 * it pauses. exitSettings uses that reference so that it closes the settings screens only when
 * they are in front.
 */
package com.dorsara.ethere_broadcaster;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorsara.ethere_broadcaster.preference.SettingsActivity;

public class LarixApplication extends Application {
    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so the store is open before
        // any screen queries it.
        ObjectBox.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The reference is cleared only when the paused activity is the stored one, so a
                // pause that arrives after another activity has resumed does not wipe the newer
                // reference.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The activity currently resumed, or null.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** Closes the settings screen and the screens under it in its task. */
    public void exitSettings() {
        // Nothing happens when another screen, or no screen, is in front.
        if (mCurrentActivity instanceof SettingsActivity) {
            mCurrentActivity.finishAffinity();
        }
    }
}
