/*
 * Wraps a read channel in a new channel, copying bytes through a pooled buffer on a writer
 * coroutine. After each chunk the listener gets the running byte count and the expected total. The
 * returned channel closes with the source's close cause.
 */
package app.client

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.pool.ByteArrayPool
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope

fun ByteReadChannel.observable(
        context: CoroutineContext,
        total: Long?,
        listener: suspend (total: Long, max: Long) -> Unit) =
        GlobalScope.writer(context, autoFlush = true) {
            val pool = ByteArrayPool
            val buffer = pool.borrow()
            try {
                // An unknown total is reported as -1.
                val maxSize = total ?: -1L
                var totalSize = 0L

                while (!isClosedForRead) {
                    val read = readAvailable(buffer)
                    channel.writeFully(buffer, 0, read)
                    totalSize += read
                    listener(totalSize, maxSize)
                }

                val cause = closedCause
                channel.close(cause)

                // An empty body that closed normally still reports progress once.
                if (cause == null && totalSize == 0L) {
                    listener(totalSize, maxSize)
                }
            } finally {
                // The buffer goes back to the pool even when a write or the listener throws.
                pool.recycle(buffer)
            }
        }.channel
