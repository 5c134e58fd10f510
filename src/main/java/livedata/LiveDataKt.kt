/*
 * Extension operators that turn LiveData sources into derived MediatorLiveData. Each operator adds
 * sources whose handlers compute a new value and set it, or return early to skip it. One operator
 * suspends until a non-null value arrives, using a temporary forever-observer. Another delays
 * emissions with a main-looper Handler.
 */
package livedata

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.belbero.networking.LoadResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

fun <T> LiveData<T>.filter(predicate: (T) -> Boolean): LiveData<T> = MediatorLiveData<T>().apply {
    // Values that fail the predicate are dropped, so the result keeps the last value that passed.
    addSource(this@filter) { if (predicate(it)) value = it }
}

// Delivers only the first emitted value, then stops observing the source.
fun <T> LiveData<T>.first(): LiveData<T> = MediatorLiveData<T>().apply {
    addSource(this@first) { value = it; removeSource(this@first) }
}

fun <T, R> LiveData<T>.map(mapper: (T) -> R): LiveData<R> = MediatorLiveData<R>().apply {
    addSource(this@map) { value = mapper(it) }
}

@SuppressLint("NullSafeMutableLiveData")
fun <T> LiveData<LoadResult<T>>.successValues(skipUnchanged: Boolean = true): LiveData<T> = MediatorLiveData<T>().apply {
    addSource(this@successValues) {
        // Results with null data are skipped and emit nothing.
        it.data?.let { data ->
            if (skipUnchanged && value == data) return@let
            value = data
        }
    }
}

fun <T, R> LiveData<T>.mapNonNull(mapper: (T) -> R): LiveData<R> = MediatorLiveData<R>().apply {
    addSource(this@mapNonNull) {
        // Null source values are skipped; the mapper only sees non-null input.
        it ?: return@addSource
        value = mapper(it)
    }
}

fun <T, R> LiveData<T>.mapNotNull(mapper: (T) -> R): LiveData<R> = MediatorLiveData<R>().apply {
    addSource(this@mapNotNull) {
        it ?: return@addSource
        // A null mapper result is skipped too, so the last non-null result stays.
        val newValue = mapper(it) ?: return@addSource
        value = newValue
    }
}


/**
 * A non-null current value returns at once. Otherwise the call suspends until an observer sees the
 * first non-null value.
 */
suspend fun <T: Any> LiveData<T>.awaitNonNull(): T = this.value ?: suspendCancellableCoroutine { continuation ->
    val observer = object : Observer<T?> {
        override fun onChanged(value: T?) {
            if (value != null) {
                continuation.resume(value)
                // The observer is removed right after resuming, so later values are ignored.
                this@awaitNonNull.removeObserver(this)
            }
        }
    }
    // Cancelling the waiting coroutine removes the observer, so it does not stay registered
    // forever.
    continuation.invokeOnCancellation {
        this@awaitNonNull.removeObserver(observer)
    }
    this@awaitNonNull.observeForever(observer)
}


suspend fun <T: Any> LiveData<T>.await() = awaitNonNull()

// Emits only when both sources hold a non-null value.
fun <S1, S2, R> LiveData<S1>.combine(otherSource: LiveData<S2>, block: (S1, S2) -> R): LiveData<R> = MediatorLiveData<R>().apply {
    addSource(this@combine) {
        // If the other source is still null, the return inside the argument skips this emission.
        value = block(it, otherSource.value ?: return@addSource)
    }
    addSource(otherSource) {
        value = block(this@combine.value ?: return@addSource, it)
    }
}

fun <S1, S2, S3, S4, R> LiveData<S1>.combineNullable(
    source2: LiveData<S2>,
    source3: LiveData<S3>,
    source4: LiveData<S4>,
    block: (S1, S2, S3, S4) -> R
): LiveData<R> = MediatorLiveData<R>().apply {

    fun setCombined() {
        // The casts are unchecked, so nulls pass into block, and any single source change
        // recomputes the value.
        @Suppress("UNCHECKED_CAST")
        value = block(
            this@combineNullable.value as S1,
            source2.value as S2,
            source3.value as S3,
            source4.value as S4
        )
    }

    addSource(this@combineNullable) { setCombined() }
    addSource(source2) { setCombined() }
    addSource(source3) { setCombined() }
    addSource(source4) { setCombined() }
}

fun <T> LiveData<T>.debounce(delay: Long): LiveData<T> = object : MediatorLiveData<T>() {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingRunnable: Runnable? = null

    init {
        addSource(this@debounce) { value ->
            pendingRunnable?.let { handler.removeCallbacks(it) }
            // Each new value cancels the pending post. With a delay of 300 and values at 0 ms and
            // 100 ms, only the second is set, at 400 ms.
            val r = Runnable { setValue(value) }
            pendingRunnable = r
            handler.postDelayed(r, delay)
        }
    }
}

fun <T> LiveData<T>.distinct(): LiveData<T> = MediatorLiveData<T>().apply {

    fun setIfChanged(value: T?) {
        // Values are compared with equals against the current value. Since that value starts as
        // null, an initial null is dropped.
        if (getValue() == value) return
        setValue(value)
    }

    addSource(this@distinct) { setIfChanged(it) }
}
