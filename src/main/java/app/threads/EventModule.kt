package app.threads

import co.quateto.gap.R

/**
 * View types of the threads list's own rows.
 */
internal object EventModule {
    val unreadThreadsHeader: Int = R.id.unreadThreadsHeader
    val readThreadsHeader: Int = R.id.readThreadsHeader
}
