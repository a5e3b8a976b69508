package dorrarix.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits on how many exceptions are counted, overall and per type.
 */
public class ErrorReporter {

	protected static int mExceptionCount = 0;
	public static final int MAX_NUM_EXCEPTIONS = 100;
	public static final int MAX_NUM_EXCEPTIONS_PER_TYPE = 5;
	protected static boolean mDisabled = false;
	/**
	 * Left unassigned here, so it starts null.
	 */
	protected static Map<String, Integer> mErrorCountMap;
	
	/**
	 * Reports an exception the user is not told about.
	 */
	public static void handleSilentException(Context ctx, Exception e) {
		handleSilentException(ctx, e, null, null);
	}

	/**
	 * Reports an exception the user is not told about, with a key and value that describe where
	 * it happened. Once MAX_NUM_EXCEPTIONS are reported, reporting stops; each exception type is
	 * reported at most MAX_NUM_EXCEPTIONS_PER_TYPE times.
	 */
	public static void handleSilentException(Context ctx, Exception e, String key, String value) {
		if (mDisabled || e == null) {
			return;
		}

		if (mErrorCountMap == null) {
			mErrorCountMap = new HashMap<String, Integer>();
		}

		String type = e.getClass().getName();
		Integer count = mErrorCountMap.get(type);
		count = count == null ? 1 : count + 1;
		mErrorCountMap.put(type, count);

		mExceptionCount++;
		if (mExceptionCount >= MAX_NUM_EXCEPTIONS) {
			mDisabled = true;
		}

		if (count > MAX_NUM_EXCEPTIONS_PER_TYPE) {
			L.e("Max number of exceptions reached for: " + type);
			return;
		}

		if (key != null) {
			ExceptionLogger.log(key, value);
		}
		ExceptionLogger.log(e);
	}
}
