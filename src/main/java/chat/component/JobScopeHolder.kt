/*
 * Exposes a Job together with a CoroutineScope, which dispatcher() returns.
 */
package chat.component

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

interface JobScopeHolder {

    fun job(): Job

    fun dispatcher(): CoroutineScope
}
