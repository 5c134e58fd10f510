package app.locator

import app.keys.Key

class ServiceLocator {
    companion object {
        @JvmStatic
        fun resolve(locator: ServiceLocator): Key {
            // Always throws NullPointerException, so no Key is ever returned.
            throw NullPointerException()
        }
    }
}
