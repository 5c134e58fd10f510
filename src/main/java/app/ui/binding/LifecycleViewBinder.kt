package app.ui.binding

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * A [ViewBinder] that uses [LifecycleOwner] and [LiveData] to observe data.
 */
class LifecycleViewBinder<V : View>(
    override val view: V,
    @JvmField val owner: LifecycleOwner
) : ViewBinder<V> {

    /**
     * Observes [data] LiveData values using the provided [block].
     */
    override fun <T> observeLiveData(data: LiveData<T>, block: (T) -> Unit) {
        // Values arrive only while owner is at least STARTED.
        data.observe(owner) { value ->
            block(value)
        }
    }

    /**
     * Collects [data] through a lifecycle-aware LiveData and runs [block]
     * for each value in the owner's lifecycle scope.
     */
    override fun <T> collectFlow(data: Flow<T>, block: suspend (T) -> Unit) {
        // Convert Flow to LiveData, respecting the lifecycle
        data.asLiveData(owner.lifecycleScope.coroutineContext)
            .observe(owner) { value ->
                owner.lifecycleScope.launch {
                    // Each value gets its own coroutine, so blocks for successive values may
                    // overlap and finish out of order.
                    block(value)
                }
            }
    }

}
