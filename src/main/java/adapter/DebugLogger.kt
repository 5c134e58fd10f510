package adapter

import android.util.Log

/**
 * logs verbose messages under the given tag while enabled
 */
public class DebugLogger(private val tag: String) {
    public var isEnabled: Boolean = false
        private set

    /**
     * The caller builds the message string even while logging is disabled.
     */
    public fun log(message: String) {
        if (isEnabled) {
            Log.v(tag, message)
        }
    }
}
