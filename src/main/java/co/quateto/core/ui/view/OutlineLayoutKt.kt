@file:JvmName("OutlineLayoutKt")

package co.quateto.core.ui.view

import app.ui.binding.CoroutineViewBinder
import kotlinx.coroutines.flow.Flow

fun CoroutineViewBinder<out OutlineLayout>.errorMessage(data: Flow<String?>) {
    collectFlow(data) {
        view.showError(it)
    }
}

// A null hint hides the hint; otherwise it is shown and set.
fun CoroutineViewBinder<out OutlineLayout>.hint(data: Flow<Int?>) {
    collectFlow(data) {
        // Visibility is updated on every emission, including null. setHint runs only for non-null
        // ids.
        view.updateHintVisibility(it != null)
        if (it != null) view.setHint(it)
    }
}

fun CoroutineViewBinder<out OutlineLayout>.icon(data: Flow<Int>) {
    collectFlow(data) {
        view.setIcon(it)
    }
}
