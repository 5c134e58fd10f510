package chat.component

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Pairs a Job with a CoroutineScope, exposed under the name dispatcher.
 */
interface JobScopeHolder {

    val job: Job

    val dispatcher: CoroutineScope
}
