package app.task3

import okhttp3.internal.concurrent.TaskQueue

abstract class Task2(
    val name: String,
    val isDaemon: Boolean = true
) {
    var queue: TaskQueue? = null
        private set
    var scheduledTime = -1L

    fun initQueue(queue: TaskQueue) {
        if (this.queue === queue) return // Already in this queue. Nothing to do!
        // Adding a task to a second, different queue throws IllegalStateException.
        check(this.queue == null) { "task is in multiple queues" }
        this.queue = queue
    }

    override fun toString() = name

    /** Runs the task. */
    abstract fun execute(): Long
}
