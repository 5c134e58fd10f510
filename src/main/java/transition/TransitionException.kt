/*
 * Runtime exception for transition errors, visible only inside this file.
 */
package transition

import android.util.AndroidRuntimeException

private class TransitionException(message: String) : AndroidRuntimeException(message)
