package logging

import android.util.Log

/**
 * Writes the SDK's messages to android.util.Log. Level 1 is an error, any other level is verbose.
 */
class Logger {

    fun log(logLevel: Int = 5, tr: Throwable? = null, message: () -> String) = print(logLevel, tr, message)

    companion object {

        private const val TAG = "InApp"

        fun print(logLevel: Int = 5, tr: Throwable? = null, message: () -> String) {
            if (logLevel == 1) Log.e(TAG, message(), tr) else Log.v(TAG, message(), tr)
        }
    }
}
