/*
 * Lets callers observe every activity's lifecycle through one application-wide hook. The helper
 * resolves the Application from any Context and creates a CallbackRegistrar only on API 14 or
 * later; on older devices the registrar stays null, so register returns false and unregisterAll
 * does nothing. Each register call wraps a LifecycleListener in a new ActivityLifecycleCallbacks
 * that forwards each of the seven events to the matching listener method. The wrapper is
 * registered with the Application and kept in a set so that unregisterAll can detach every wrapper
 * later.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers activity lifecycle listeners on the application (API 14 and above).
 */
public class ActivityLifecycleHelper {
    private final Application application;
    private CallbackRegistrar lifecycleRegistrar;

    public ActivityLifecycleHelper(Context context) {
        // getApplicationContext is cast, so a context whose application context is not an
        // Application subclass throws ClassCastException here.
        application = (Application) context.getApplicationContext();
        // Application.registerActivityLifecycleCallbacks exists only from API 14, so the registrar
        // is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.lifecycleRegistrar = new CallbackRegistrar(application);
        }
    }

    public boolean register(LifecycleListener listener) {
        return lifecycleRegistrar != null && lifecycleRegistrar.register(listener);
    }

    public void unregisterAll() {
        if (lifecycleRegistrar != null) {
            lifecycleRegistrar.unregisterAll();
        }
    }

    static class CallbackRegistrar {
        private final Application application;
        /**
         * Holds every wrapper passed to the Application; registering the same listener twice
         * stores two distinct wrappers, so that listener then receives each event twice.
         */
        private final Set<Application.ActivityLifecycleCallbacks> registeredCallbacks = new HashSet<>();

        CallbackRegistrar(Application application) {
            this.application = application;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void unregisterAll() {
            for (Application.ActivityLifecycleCallbacks callback : registeredCallbacks) {
                application.unregisterActivityLifecycleCallbacks(callback);
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private boolean register(final LifecycleListener listener) {
            boolean success = false;

            if (application != null) {
                // A fresh anonymous wrapper is built per call; it holds the listener and forwards
                // each callback's activity and bundle unchanged.
                Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        listener.onCreated(activity, bundle);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        listener.onStarted(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        listener.onResumed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        listener.onPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        listener.onStopped(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        listener.onSaveInstanceState(activity, bundle);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        listener.onDestroyed(activity);
                    }
                };

                application.registerActivityLifecycleCallbacks(callbacks);

                registeredCallbacks.add(callbacks);
                success = true;
            }
            return success;
        }
    }

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public static abstract class LifecycleListener {
        public void onCreated(Activity activity, Bundle bundle) { }
        public void onStarted(Activity activity) { }
        public void onResumed(Activity activity) { }
        public void onPaused(Activity activity) { }
        public void onStopped(Activity activity) { }
        public void onSaveInstanceState(Activity activity, Bundle bundle) { }
        public void onDestroyed(Activity activity) { }
    }
}
