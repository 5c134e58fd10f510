/*
 * Wraps a lambda as a Task2; execute runs it and returns -1L.
 */
package app.task3

class ActionTask(
    private val action: () -> Unit,
    private val label: String,
    private val repeating: Boolean,
    name: String,
    isDaemon: Boolean
) : Task2(name, isDaemon) {
    override fun execute(): Long {
        action.invoke()
        return -1L
    }
}
