/*
 * Logging calls that take a tag, a message and sometimes a Throwable; every method body is empty,
 * so calls produce no output.
 */
package unnamed;

public class Logger {

    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }

    public static void logException(String tag, Throwable throwable) {
    }

    public static void logVerbose(String tag, String message) {
    }
}
