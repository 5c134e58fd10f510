/*
 * Task list metadata exposing the urgent task count as a plain Java field.
 */
package co.quateto.core.model

class TasksListMeta(
    @JvmField val urgentTasksCount: Int,
)
