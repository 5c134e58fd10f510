/*
 * Adds suppressed exceptions through a reflective lookup of Throwable.addSuppressed and supplies a
 * fallback suppression factory; both methods are open for subclasses to replace.
 */
package app.error

import java.lang.reflect.Method
import app.support.FallbackSuppressionFactory
import app.support.SuppressionFactory

open class SuppressionHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching method was found, the safe call skips the invocation and nothing is
        // added.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createFactory(): SuppressionFactory {
        return FallbackSuppressionFactory()
    }

    private object SuppressionMethods {
        /**
         * Matches only the overload taking exactly one Throwable.
         */
        val addSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
        val getSuppressedMethod: Method? =
            Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
