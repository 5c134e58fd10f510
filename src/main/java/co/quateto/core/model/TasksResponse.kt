/*
 * Pairs a list of tasks with its list metadata, both exposed as Java fields.
 */
package co.quateto.core.model

class TasksResponse(
    @JvmField val data: List<Task>,
    @JvmField val meta: TasksListMeta,
)
