/*
 * Contract for binding a view to LiveData and Flow sources, with each value passed to a callback.
 */
package app.ui.binding

import android.view.View
import androidx.lifecycle.LiveData
import kotlinx.coroutines.flow.Flow

interface ViewBinder<V : View> {
    val view: V

    fun <T> observeLiveData(liveData: LiveData<T>, onValue: (T) -> Unit)

    fun <T> collectFlow(flow: Flow<T>, onValue: suspend (T) -> Unit)
}
