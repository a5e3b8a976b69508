package dorrarix.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Static logger whose output is gated by maxLogLevel. A message is written only when its level is
 * at or below maxLogLevel, so 0 silences the default level 1.
 */
public class L {
	public static int DEFAULT_LOG_LEVEL = 1;
	public static int maxLogLevel = 0;
	public static String tag = "ctv";

	/**
	 * Generates a LogCaller object that contains information on the class that called the logger.
	 */
	private static LogCaller buidLogCallerObj(String msg) {

		// Get the stack 
		StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
		String className = "<unknown>";
		String methodName = "<unkown>";
		int lineNumber = -1;

		// Scanning starts at index 2 to pass over this method and the level-specific logger
		// method, then keeps skipping frames that belong to L.
		for (int i = 2; i < stack.length; i++) { 
 
			Class<?> stackItemClass = stack[i].getClass();
			String stackClassName = stack[i].getClassName();

			//look for first traced class that is anything but the L class
			if (!(stackItemClass.equals(L.class) || stackClassName.equals(L.class.getCanonicalName()))) {

				// Only the simple class name is kept. For "a.b.Foo" the result is "Foo".
				className = stackClassName.substring(stackClassName.lastIndexOf('.') + 1);
				methodName = stack[i].getMethodName(); 
				lineNumber = stack[i].getLineNumber(); 
				break;
			}
		} 

		return new LogCaller(className, methodName, lineNumber);
	}

	/**
	 * Formats the log message. an example would be "[calling_method_name:line_number] message"
	 * @param caller object containing the caller attributes.
	 * @param message the message that should be displayed.
	 * @param args optional arguments that can be substituted into the message.
	 * @return formatted log message.
	 */
	protected static String createMessage(LogCaller caller, String message, Object ... args) {
		String formatted = message;

		// Passing null or empty args skips String.format, so a message that holds a literal '%' is
		// printed as it is. Any non-empty args run it through the formatter.
		if (args != null && args.length > 0) {
			formatted = String.format(Locale.US, message, args);
		}

		String lineStr = "";
		// The line number is shown only when it is positive, so an unknown caller (-1) prints as
		// "[<unkown>] msg".
		if (caller.lineNumber > 0) {
			lineStr += ":" + caller.lineNumber;
		}

		formatted = String.format(Locale.US, "[%s%s] %s", caller.callingMethod, lineStr, formatted);
		return formatted;
	}

	/**
	 * Determines the correct tag to use. First priority goes to the provided tag. if it's null, it
	 * uses the calling class as tag. The last resort would be to use the default tag value stored
	 * in L.tag
	 * @param tagOverride custom provider for logging tag (can be null)
	 * @param caller object containing information on the caller class.
	 * @return tag to be used.
	 */
	protected static String createTag(String tagOverride, LogCaller caller) {
		// The first condition simplifies to "tagOverride is null and no calling class is known",
		// which picks the default tag. A known calling class is used when no override is given.
		if (tagOverride == null && (tagOverride != null || caller.calllingClass == null)) {
			tagOverride = tag;
		} else if (tagOverride == null && caller.calllingClass != null) {
			tagOverride = caller.calllingClass;
		}
		return tagOverride;
	}

	/**
	 * Logs debug message of default log level with an empty message.
	 */
	public static void d() {
		d(null, DEFAULT_LOG_LEVEL, "", null);
	}

	/**
	 * Logs debug message of a specified log level with a specified message and optional arguments.
	 */
	public static void d(int level, String msg, Object... args) {
		d(null, level, msg, args);
	}

	/**
	 * Logs debug message of a specified log level with a specified message and optional
	 * arguments. Also accepts a specific log tag as a first argument that will override the default
	 * tag.
	 * 
	 * @param overrideTag
	 *            tag to be used instead of the default tag. Can be null.
	 * @param level
	 *            log level.
	 * @param message
	 *            log message or a message format.
	 * @param args
	 *            optional arguments can be substituted in the message.
	 */
	public static void d(String overrideTag, int level, String message, Object... args) {

		// The level is checked before the stack is walked, so disabled levels cost nothing. A null
		// message is dropped silently.
		if (level <= maxLogLevel) {
			if (message != null) {

				LogCaller caller = buidLogCallerObj(message);
				String t = createTag(overrideTag, caller);
				String formatted = createMessage(caller, message, args);
				Log.d(t, formatted);
			}
		}
	}

	/**
	 * Logs debug message of the default log level with specified message and optional arguments.
	 */
	public static void d(String message, Object... args) {
		d(null, DEFAULT_LOG_LEVEL, message, args);
	}

	/**
	 * Logs debug message of the default log level with specified message and optional arguments.
	 * Also accepts a specific log tag as a first argument that will override the default tag.
	 * If that first argument contains "%s", it is used as the message format instead and the
	 * message is prepended to the arguments.
	 */
	public static void d(String overrideTag, String message, Object... args) {
		// This comparison is always true, so these overloads never filter by level here. Filtering
		// happens in the level-based overload they call.
		if (maxLogLevel <= maxLogLevel) {
			// overrideTag must not be null, or contains throws. A tag holding "%s" is treated as
			// the format, and the message becomes its first argument.
			if (overrideTag.contains("%s")) {
				Object[] tmp;
				if (args == null || args.length == 0) {
					// With no args, the message alone fills the single slot of the format string.
					tmp = new String[1];
					tmp[0] = message;
				} else {
					tmp = Util.prepend(args, message);
				}

				L.d(DEFAULT_LOG_LEVEL, overrideTag, tmp);

			} else {
				d(overrideTag, DEFAULT_LOG_LEVEL, message, args);
			}
		}
	}

	/**
	 * Logs error message of the default log level with an empty message.
	 */
	public static void e() {
		e(null, DEFAULT_LOG_LEVEL, "", null);
	}

	/**
	 * Logs error message of a specified log level with a specified message and optional arguments.
	 */
	public static void e(int level, String msg, Object... args) {
		e(null, level, msg, args);
	}

	/**
	 * Logs error message of a specified log level with a specified message and optional
	 * arguments. Also accepts a specific log tag as a first argument that will override the default
	 * tag.
	 * 
	 * @param overrideTag
	 *            tag to be used instead of the default tag. Can be null.
	 * @param level
	 *            log level.
	 * @param message
	 *            log message or a message format.
	 * @param args
	 *            optional arguments can be substituted in the message.
	 */
	public static void e(String overrideTag, int level, String message, Object... args) {
		if (level <= maxLogLevel) {
			if (message != null) {
				LogCaller caller = buidLogCallerObj(message);
				String t = createTag(overrideTag, caller);	
				String formatted = createMessage(caller, message, args);
				Log.e(t, formatted);
			}
		}
	}

	/**
	 * Logs error message of the default log level with specified message and optional arguments.
	 */
	public static void e(String message, Object... args) {
		e(null, DEFAULT_LOG_LEVEL, message, args);
	}

	/**
	 * Logs error message of the default log level with specified message and optional arguments.
	 * Also accepts a specific log tag as a first argument that will override the default tag.
	 * If that first argument contains "%", it is used as the message format instead and the
	 * message is prepended to the arguments.
	 */
	public static void e(String overrideTag, String message, Object... args) {
		if (maxLogLevel <= maxLogLevel) {
			// The error, info and warning variants test for a bare "%" here, while the debug
			// variant tests for "%s".
			if (overrideTag.contains("%")) {
				Object[] tmp;
				if (args == null || args.length == 0) {
					tmp = new String[1];
					tmp[0] = message;
				} else {
					tmp = Util.prepend(args, message);
				}

				L.e(DEFAULT_LOG_LEVEL, overrideTag, tmp);
			} else {
				e(overrideTag, DEFAULT_LOG_LEVEL, message, args);
			}
		}
	}

	/**
	 * This yields two spaces for each level above 1. For n = 3 the result is four spaces, and n of
	 * 1 or less gives an empty string.
	 */
	protected static String getSpacing(int n) {
		String txt = "";
		for (int i = 1; i < n; i++) {
			txt += "  ";
		}
		return txt;
	}

	/**
	 * Logs info message of the default log level with an empty message.
	 */
	public static void i() {
		i(null, DEFAULT_LOG_LEVEL, "", null);
	}

	/**
	 * Logs info message of a specified log level with a specified message and optional arguments.
	 */
	public static void i(int level, String msg, Object... args) {
		i(null, level, msg, args);
	}

	/**
	 * Logs info message of a specified log level with a specified message and optional arguments.
	 * Also accepts a specific log tag as a first argument that will override the default tag.
	 * 
	 * @param overrideTag
	 *            tag to be used instead of the default tag. Can be null.
	 * @param level
	 *            log level.
	 * @param message
	 *            log message or a message format.
	 * @param args
	 *            optional arguments can be substituted in the message.
	 */
	public static void i(String overrideTag, int level, String message, Object... args) {
		if (level <= maxLogLevel) {
			if (message != null) {

				LogCaller caller = buidLogCallerObj(message);
				String t = createTag(overrideTag, caller);
				String formatted = createMessage(caller, message, args);
				Log.i(t, formatted);
			}
		}
	}

	/**
	 * Logs info message of the default log level with specified message and optional arguments.
	 */
	public static void i(String message, Object... args) {
		i(null, DEFAULT_LOG_LEVEL, message, args);
	}

	/**
	 * Logs info message of the default log level with specified message and optional arguments.
	 * Also accepts a specific log tag as a first argument that will override the default tag.
	 * If that first argument contains "%", it is used as the message format instead and the
	 * message is prepended to the arguments.
	 */
	public static void i(String overrideTag, String message, Object... args) {
		if (maxLogLevel <= maxLogLevel) {
			if (overrideTag.contains("%")) {
				Object[] tmp;
				if (args == null || args.length == 0) {
					tmp = new String[1];
					tmp[0] = message;
				} else {
					tmp = Util.prepend(args, message);
				}

				L.i(DEFAULT_LOG_LEVEL, overrideTag, tmp);

			} else {
				i(overrideTag, DEFAULT_LOG_LEVEL, message, args);
			}
		}
	}

	/**
	 * Initializes the logger with a default tag; logging is enabled only in development mode.
	 */
	public static void init(final Context context, String defaultTag) {
		// Development builds log levels up to 2. Other builds get 0, which suppresses every
		// message at the default level 1.
		if (Util.isInDevelopmentMode(context)) {
			init(defaultTag, 2);
		} else {
			init(defaultTag, 0);
		}
	}

	/**
	 * Initializes the logger with a default tag and the specified maximum log level.
	 * 
	 * @param defaultTag
	 *            tag to be used when no tag is specified.
	 * @param maxLogLevel
	 *            highest log level that will be output.
	 */
	public static void init(String defaultTag, int maxLogLevel) {
		L.tag = defaultTag;
		L.maxLogLevel = maxLogLevel;
	}

	/**
	 * Logs warning message of the default log level with an empty message.
	 */
	public static void w() {
		w(null, DEFAULT_LOG_LEVEL, "", null);
	}

	/**
	 * Logs warning message of a specified log level with a specified message and optional arguments.
	 */
	public static void w(int level, String msg, Object... args) {
		w(null, level, msg, args);
	}

	/**
	 * Logs warning message of a specified log level with a specified message and optional
	 * arguments. Also accepts a specific log tag as a first argument that will override the default
	 * tag.
	 * 
	 * @param overrideTag
	 *            tag to be used instead of the default tag. Can be null.
	 * @param level
	 *            log level.
	 * @param message
	 *            log message or a message format.
	 * @param args
	 *            optional arguments can be substituted in the message.
	 */
	public static void w(String overrideTag, int level, String message, Object... args) {
		if (level <= maxLogLevel) {
			if (message != null) {

				LogCaller caller = buidLogCallerObj(message);
				String t = createTag(overrideTag, caller);
				String formatted = createMessage(caller, message, args);
				Log.w(t, formatted);

			}
		}
	}

	/**
	 * Logs warning message of the default log level with specified message and optional arguments.
	 */
	public static void w(String message, Object... args) {
		w(null, DEFAULT_LOG_LEVEL, message, args);
	}

	/**
	 * Logs warning message of the default log level with specified message and optional arguments.
	 * Also accepts a specific log tag as a first argument that will override the default tag.
	 * If that first argument contains "%", it is used as the message format instead and the
	 * message is prepended to the arguments.
	 */
	public static void w(String overrideTag, String message, Object... args) {
		if (maxLogLevel <= maxLogLevel) {
			if (overrideTag.contains("%")) {
				Object[] tmp;
				if (args == null || args.length == 0) {
					tmp = new String[1];
					tmp[0] = message;
				} else {
					tmp = Util.prepend(args, message);
				}

				L.w(DEFAULT_LOG_LEVEL, overrideTag, tmp);

			} else {
				w(overrideTag, DEFAULT_LOG_LEVEL, message, args);
			}
		}
	}

	/**
	 * A class for log callers.
	 */
	protected static class LogCaller {

		/**
		 * The class that called the logger.
		 */
		public String calllingClass;

		/**
		 * The method that caused logger to be called with a specific trace message.
		 */
		public String callingMethod;

		/**
		 * The line number that the call to logger was made.
		 */
		public int lineNumber;

		/**
		 * The constructor for the log caller object.
		 */
		public LogCaller(String calllingClass, String callingMethod, int lineNumber) {
			super();
			this.calllingClass = calllingClass;
			this.callingMethod = callingMethod;
			this.lineNumber = lineNumber;
		}
	}
}
