package app.ui.binding

import android.view.View
import androidx.core.view.isVisible
import kotlinx.coroutines.flow.Flow

/**
 * Shows the view while [visible] emits true and hides it (GONE) while it emits false, e.g. a save
 * button that appears once there are changes to save.
 */
fun <V : View> CoroutineViewBinder<V>.bindVisibility(visible: Flow<Boolean>) {
    collectFlow(visible) { view.isVisible = it }
}

