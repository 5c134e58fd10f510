/*
 * Supplies a main-dispatcher coroutine scope bound to one SupervisorJob. Cancelling that job stops
 * every coroutine launched through dispatcher(), while one child's failure does not cancel its
 * siblings.
 */
package chat.component

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class ComponentScope() : JobScopeHolder {

    private val job = SupervisorJob()

    private val scope = CoroutineScope(
        Dispatchers.Main + job()
    )

    override fun job(): CompletableJob {
        return job
    }

    override fun dispatcher(): CoroutineScope {
        return scope
    }
}
