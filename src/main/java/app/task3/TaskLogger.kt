/*
 * Provides task logging at FINE level to TaskRunner's logger, plus a formatter that renders a
 * nanosecond duration in a fixed-width string.
 */
package app.task3

import java.util.logging.Logger
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

fun log(task: Task2, queue: TaskQueue, messagePrefix: String) {
    writeLog(task, queue, messagePrefix)
}

/**
 * Rounds half away from zero to the nearest µs, ms or s and right-aligns the result in six
 * columns. For example, 1_234_567 gives (1_234_567 + 500_000) / 1_000_000 = 1, printed as "  1
 * ms".
 */
fun formatDuration(duration: Long): String {
    val s = when {
        duration <= -999_500_000 -> "${(duration - 500_000_000) / 1_000_000_000} s "
        duration <= -999_500 -> "${(duration - 500_000) / 1_000_000} ms"
        duration <= 0 -> "${(duration - 500) / 1_000} µs"

        // The 999_500 boundary sends values that would round to 1000 µs into the ms branch
        // instead. For example, 999_600 gives 1 ms.
        duration < 999_500 -> "${(duration + 500) / 1_000} µs"
        duration < 999_500_000 -> "${(duration + 500_000) / 1_000_000} ms"
        else -> "${(duration + 500_000_000) / 1_000_000_000} s "
    }
    return String.format("%6s", s)
}

private fun writeLog(task: Task2, queue: TaskQueue, messagePrefix: String) {
    val logger: Logger = TaskRunner.logger
    // The prefix is left-aligned and padded to 22 columns so the task names line up.
    logger.fine("${queue} ${String.format("%-22s", messagePrefix)}: ${task.name}")
}
