/*
 * A Conductor screen that shows one note's text in an editor backed by a NoteViewModel. The note
 * id and the editable flag go into the arguments bundle, so the bundle constructor can rebuild the
 * screen from the same keys. The view model is created on first use and is cancelled after the
 * screen is destroyed. Leaving the screen by back press or by the toolbar's navigation icon saves
 * first.
 */
package app.note.screen

import android.os.Bundle
import android.widget.EditText
import androidx.core.os.bundleOf
import app.navigation.NavScreen
import app.note.R
import app.ui.binding.text
import app.ui4.bindSubtitle
import app.ui4.showKeyboard
import com.google.android.material.appbar.MaterialToolbar
import org.koin.core.parameter.parametersOf
import com.bluelinelabs.conductor.Controller

class NoteEditFragment(
    private val noteId: Long,
    private val isEditable: Boolean
) : NavScreen(bundleOf(ARG_ID to noteId, ARG_IS_EDITABLE to isEditable)) {

    /**
     * Reads back the two keys that the primary constructor writes, so a screen rebuilt from its
     * bundle gets the same id and flag.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong(ARG_ID),
        bundle.getBoolean(ARG_IS_EDITABLE)
    )

    private val viewModel: NoteViewModel by lazy {
        // The note id is passed as a Koin parameter to the view model's constructor.
        val model = getKoin().get<NoteViewModel> { parametersOf(noteId) }
        // Ties the view model's clean-up to this screen's lifecycle
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    /**
     * Saving before the default back handling is safe because the save is launched as
     * non-cancellable and outlives the screen.
     */
    override fun handleBack(): Boolean {
        viewModel.save()
        return super.handleBack()
    }

    override fun createBinder() = createLayoutBinder(R.layout.screen_note) {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener {
                viewModel.save()
                // The navigation icon does not go through handleBack, so it saves and pops the
                // screen itself.
                router.popCurrentController()
            }
            bindSubtitle(viewModel.subtitle)
        }
        bindView<EditText>(R.id.content) {
            view.isEnabled = isEditable
            text(viewModel.content, true)
            view.showKeyboard(delay = 500L)
        }
    }

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val ARG_IS_EDITABLE = "ARG_IS_EDITABLE"
    }
}
