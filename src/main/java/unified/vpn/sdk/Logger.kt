/*
 * Logging front end. Logger instances carry a tag and format messages, then forward them to one
 * delegate shared by all loggers; with no delegate set, everything is dropped. HydraLogDelegate
 * filters by a level kept in KeyValueStorage and writes android.util.Log. SafeExternalLogDelegate
 * wraps another delegate so that its exceptions never reach the logging call.
 */
package unified.vpn.sdk

import android.util.Log
import com.google.gson.Gson

interface UnifiedLogDelegate {
    fun setLogLevel(level: Int)

    fun log(priority: Int, tag: String, message: String, throwable: Throwable?)
}

/** Writes through the log delegate that the SDK set, under its tag. */
class Logger private constructor(private val tag: String) {

    fun verbose(format: String, vararg args: Any?) = log(Log.VERBOSE, null, format, args)

    fun debug(format: String, vararg args: Any?) = log(Log.DEBUG, null, format, args)

    fun info(format: String, vararg args: Any?) = log(Log.INFO, null, format, args)

    fun warning(format: String, vararg args: Any?) = log(Log.WARN, null, format, args)

    fun error(throwable: Throwable?, format: String, vararg args: Any?) = log(Log.ERROR, throwable, format, args)

    private fun log(priority: Int, throwable: Throwable?, format: String, args: Array<out Any?>) {
        // Formatting happens only with arguments, so a message such as "100%" with no args is
        // passed on as it is instead of going through String.format.
        delegate?.log(priority, tag, if (args.isEmpty()) format else String.format(format, *args), throwable)
    }

    companion object {
        @Volatile
        private var delegate: UnifiedLogDelegate? = null

        fun create(tag: String) = Logger(tag)

        fun setLogDelegate(logDelegate: UnifiedLogDelegate) {
            delegate = logDelegate
        }
    }
}

/** The default log delegate: drops messages below the stored level and writes android.util.Log. */
class HydraLogDelegate(gson: Gson, private val storage: KeyValueStorage) : UnifiedLogDelegate {
    override fun setLogLevel(level: Int) {
        // Stored as a Long under KEY_LEVEL; apply writes in the background, but later reads in
        // this process already see the new value.
        storage.edit().putLong(KEY_LEVEL, level.toLong()).apply()
    }

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        // The level is read on every call. The default VERBOSE lets every priority through; after
        // setLogLevel(Log.WARN) a debug message is dropped, while warnings and errors are written.
        if (priority >= storage.getLong(KEY_LEVEL, Log.VERBOSE.toLong())) {
            // A throwable's stack trace is appended after a newline.
            Log.println(priority, tag, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
        }
    }

    companion object {
        private const val KEY_LEVEL = "pref_log_level"
    }
}

/** Keeps a failing delegate from breaking the caller. */
class SafeExternalLogDelegate(private val delegate: UnifiedLogDelegate) : UnifiedLogDelegate {
    override fun setLogLevel(level: Int) {
        // runCatching drops any Throwable the delegate throws.
        runCatching { delegate.setLogLevel(level) }
    }

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        runCatching { delegate.log(priority, tag, message, throwable) }
    }
}
