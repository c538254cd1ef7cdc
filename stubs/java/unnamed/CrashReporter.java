// Stand-in for the crash reporting SDK's reporter (named CrashReporter by the app's code): reports
// go to the app's Logger.
package unnamed;

public class CrashReporter {

    private static final String TAG = "CrashReporter";

    public CrashReporter() {
    }

    public static void report(Throwable throwable) {
        Logger.logException(TAG, throwable);
    }
}
