/*
 * Exposes a request result as a Deferred whose value may be null.
 */
package app.navigation

import kotlinx.coroutines.Deferred

interface DeferredProvider<T> : RequestResult {
    val deferred: Deferred<T?>
}
