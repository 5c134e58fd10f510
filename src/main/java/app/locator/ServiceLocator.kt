/*
 * resolve never returns a Qualifier; every call throws NullPointerException, whatever locator is
 * passed.
 */
package app.locator

import org.koin.core.qualifier.Qualifier

class ServiceLocator {
    companion object {
        @JvmStatic
        fun resolve(locator: ServiceLocator): Qualifier {
            throw NullPointerException()
        }
    }
}
