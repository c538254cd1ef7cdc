// Stand-in for the crash reporting SDK's start-up call (named AppBootstrap by the app's code):
// from the first init on, uncaught exceptions are reported through CrashReporter before the
// previous handler runs.
package unnamed;

import android.content.Context;

public class AppBootstrap {

    private static boolean started = false;

    public static synchronized void init(Context context, CrashReporter reporter) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.report(throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
