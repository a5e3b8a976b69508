package dorrarix.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for initializing the exception logging. This class should be properly
 * initiated only once from any of the application class. It also provides the static method for
 * logging information and handled exception.
 */
public class ExceptionLogger {
    /**
     * The tag use to log info and error message.
     */
    public static final String TAG = ExceptionLogger.class.getSimpleName();

    /**
     * This is the max number of reports for each exception thrown.
     */
    public static final int MAX_NUM_EXCEPTIONS_PER_TYPE = 5;

    public static final int MAX_NUM_EXCEPTIONS = 100;

    /**
     * Counts how often an exception was thrown, keyed by its top stack frame.
     */
    protected static Map<String, Integer> mExceptionCountMap;

    /**
     * The total number of exceptions thrown.
     */
    protected static int mExceptionCount = 0;

    /**
     * Determines if exception logging is disabled.
     */
    protected static boolean mDisabled = false;

    /**
     * Determines if the app is running in development mode
     */
    protected static boolean mDevMode = false;

    /**
     * Determines if Crashlytics has been initialized; check this flag before using Crashlytics.
     */
    protected static boolean mIsInitialized = false;

    /**
     * Initialize the exception logging by initializing the fabric kit.
     */
    public static final void init(Context context) {
        // Development mode is read first so that crash reporting stays off on dev builds, whatever
        // the dev-reports preference holds.
        mDevMode = Util.isInDevelopmentMode(context);
        mDisabled = !PrefsUtil.isDevReportsEnable(context);

        // Crashlytics is set up only when the build is not in dev mode and the dev-reports
        // preference is on. In every other case mIsInitialized stays false, and every call below
        // skips Crashlytics.
        if (!mDevMode && !mDisabled) {
            Fabric.with(context, new Crashlytics());
            mIsInitialized = true;
        }
    }

    /**
     * Logs the tag
     */
    public static void log(String tag) {
        // Both flags are checked, since a later change to mDisabled does not undo an earlier
        // Fabric setup.
        if (!mDisabled && mIsInitialized) {
            Crashlytics.log(tag);
        }
    }

    /**
     * logs the value with the given tag
     */
    public static void log(String tag, int value) {
        if (!mDisabled && mIsInitialized) {
            Crashlytics.setInt(tag, value);
        }
    }

    /**
     * logs the value with the given tag
     */
    public static void log(String tag, String value) {
        if (!mDisabled && mIsInitialized) {
            Crashlytics.setString(tag, value);
        }
    }

    /**
     * logs the thrown type and sends the stack trace.
     */
    public static void log(Throwable exception) {
        // A null throwable is only noted in the local log and is never sent.
        if (exception != null) {
            if (mDevMode) {
                Log.e(TAG, "*** Exception ***", exception);
            } else {
                exception.printStackTrace();
            }

            boolean skipLog = false;

            try {
                // The map is created lazily, so it is null until the first exception is logged.
                if (mExceptionCountMap == null) {
                    mExceptionCountMap = new HashMap<>();
                }

                // Exceptions that have no stack frames are never counted or capped, so they are
                // always reported.
                if (exception.getStackTrace() != null && exception.getStackTrace().length > 0) {
                    // The key is the top frame only, so different exception types thrown at the
                    // same line share one counter.
                    String trace = exception.getStackTrace()[0].toString();
                    Integer count = 0;

                    if (mExceptionCountMap.containsKey(trace)) {
                        count = mExceptionCountMap.get(trace);
                    }

                    count++;
                    mExceptionCount++;

                    mExceptionCountMap.put(trace, count);

                    // The cap applies from the fifth hit on. With MAX_NUM_EXCEPTIONS_PER_TYPE = 5,
                    // hits 1 to 4 are reported and hit 5 and later are skipped.
                    if (count >= MAX_NUM_EXCEPTIONS_PER_TYPE) {
                        skipLog = true;
                        L.e("Max number of exceptions reached for: " + trace);
                    }
                }

            } catch (Exception e) {
                // If counting fails, the exception is still reported when Crashlytics is set up,
                // and this branch ignores mDisabled and mDevMode. Without such a failure, skipLog
                // stays false and the check below can send the same exception a second time.
                if (mIsInitialized) {
                    Crashlytics.logException(exception);
                }
            }

            // Reporting needs every condition at once: enabled, under the per-trace cap, not in
            // dev mode, and initialized.
            if (!mDisabled && !skipLog && !mDevMode && mIsInitialized) {
                Crashlytics.logException(exception);
            }

        } else {
            L.e("tried to log null exception");
        }
    }
}
