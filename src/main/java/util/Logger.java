package util;

import android.util.Log;

/**
 * The app's log. Each call names an area bit (32 screens, 128 commands); a line is written when
 * the area is switched on, and errors always are.
 */
public class Logger {
    private static final String TAG = "BackEnd";

    /** Areas that write their debug and trace lines; all of them by default. */
    private static int enabledAreas = 0xFFFFFFFF;

    private static boolean isOn(int area) {
        return (enabledAreas & area) != 0;
    }

    /** Whether lines of the area are written (the level is not filtered). */
    public static boolean isEnabled(int level, int area) {
        return isOn(area);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(int area, String message) {
        if (isOn(area)) {
            Log.i(TAG, message);
        }
    }

    /**
     * Names the calling method, then the parts; a Throwable among the parts also gives its stack
     * trace.
     */
    public static void log(int area, Object... parts) {
        if (isOn(area)) {
            Throwable t = null;
            for (Object part : parts) {
                if (part instanceof Throwable) {
                    t = (Throwable) part;
                }
            }
            Log.i(TAG, caller() + " " + join(parts), t);
        }
    }

    /** An exception caught in the area, with its stack trace. */
    public static void logException(int area, Throwable e, Object... parts) {
        if (isOn(area)) {
            Log.w(TAG, caller() + " " + join(parts), e);
        }
    }

    public static void info(String message) {
        log(message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(int area, Object... parts) {
        if (isOn(area)) {
            Log.d(TAG, join(parts));
        }
    }

    /** Names the calling method, with optional details. */
    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void trace(int area, Object... parts) {
        if (isOn(area)) {
            Log.v(TAG, caller() + " " + join(parts));
        }
    }

    public static void enter(int area, Object... parts) {
        if (isOn(area)) {
            Log.v(TAG, caller() + " " + join(parts));
        }
    }

    public static void warn(int area, Object... parts) {
        Log.w(TAG, join(parts));
    }

    public static void error(int area, Object... parts) {
        Log.e(TAG, join(parts));
    }

    public static void error(int area, Throwable t, Object... parts) {
        Log.e(TAG, join(parts), t);
    }

    public static void exception(int area, Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    /** A named number, such as how many rows a query read. */
    public static void logValue(int area, String label, int value) {
        if (isOn(area)) {
            Log.d(TAG, label + ": " + value);
        }
    }

    public static void logCreate(Class<?> screen) {
        Log.d(TAG, screen.getSimpleName() + " created");
    }

    public static void logStart(Class<?> screen) {
        Log.d(TAG, screen.getSimpleName() + " started");
    }

    public static void logSaveState(Class<?> screen) {
        Log.d(TAG, screen.getSimpleName() + " saves its state");
    }

    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // 0 is caller(), 1 the Logger method, 2 the code that logs
        return stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "";
    }
}
