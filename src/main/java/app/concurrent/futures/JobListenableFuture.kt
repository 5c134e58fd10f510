/*
 * Adapts a coroutine Job into a Guava ListenableFuture by delegating every future method to an
 * inner SettableFuture. The result arrives through complete, while the job's completion handler
 * maps cancellation and failure onto the future, so complete must run before the job ends
 * normally.
 */
package app.concurrent.futures

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job

class JobListenableFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> {

    init {
        job.invokeOnCompletion { throwable ->
            when(throwable) {
                null -> {
                    // Normal job completion sets no value, so this check fails unless complete
                    // already ran.
                    require(underlying.isDone)
                }
                is CancellationException -> {
                    underlying.cancel(true)
                }
                else -> {
                    // Reports the failure's cause when it has one, one level down, otherwise the
                    // failure itself.
                    underlying.setException(throwable.cause ?: throwable)
                }
            }
        }
    }

    fun complete(r: R) {
        underlying.set(r)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Acts on the future only; the job is not cancelled here.
        return underlying.cancel(mayInterruptIfRunning)
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        return underlying.addListener(listener, executor)
    }

    override fun get(): R {
        return underlying.get()
    }

    override fun get(
        timeout: Long,
        unit: TimeUnit
    ): R {
        return underlying.get(timeout, unit)
    }

    override fun isCancelled(): Boolean {
        return underlying.isCancelled
    }

    override fun isDone(): Boolean {
        return underlying.isDone
    }
}
