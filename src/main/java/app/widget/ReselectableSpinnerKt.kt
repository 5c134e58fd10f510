/*
 * Binds a ReselectableSpinner's selected position to a Flow or a LiveData of indices, passing each
 * emitted value to setSelectionSilently through the binder's collectFlow or observeLiveData
 * helper.
 */
package app.widget

import androidx.lifecycle.LiveData
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import kotlinx.coroutines.flow.Flow

fun CoroutineViewBinder<ReselectableSpinner>.bindSelectedPositionFlow(data: Flow<Int>) {
    collectFlow(data) {
        view.setSelectionSilently(it)
    }
}

infix fun ViewBinder<ReselectableSpinner>.bindSelectedPositionLiveData(data: LiveData<Int>) {
    observeLiveData(data) {
        view.setSelectionSilently(it)
    }
}
