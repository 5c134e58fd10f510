/*
 * Request body that carries only the status to set on a task.
 */
package co.quateto.core.model.request

import co.quateto.core.model.TaskStatus

class TaskStateRequest(@JvmField val status: TaskStatus)
