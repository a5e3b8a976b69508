package dorrarix.util;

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
	
}
