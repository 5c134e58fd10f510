/*
 * Shows one tag of a property, or a form to create one, using a Koin-supplied TagViewModel. The
 * constructor arguments are packed into the screen's bundle so the bundle constructor can rebuild
 * the same screen. The layout binder links the toolbar title and delete action, a list of property
 * items whose button creates the tag, and a progress bar to the view model's flows. Messages from
 * the view model come back through onAction, which shows toasts or closes the screen.
 */
package app.tags.screen

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coroutines.collectIn
import app.dialogs.LoadingDialog
import app.feed.item.ButtonItem
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.RequestResult
import res.AppColors
import app.ui.colorStateList
import app.ui.binding.visibility
import app.ui3.CloseAction
import app.ui3.ToastMessage
import app.ui4.addMenuItem
import app.ui4.bindTitle
import app.ui4.hideKeyboard
import app.ui4.setNavigationClickListener
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemList
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.parametersOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import tags.TagColors
import tags.TagIcons
import tags.TagIds
import tags.TagLayouts
import tags.TagStrings
import com.bluelinelabs.conductor.Controller
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TagScreen(
    private val propertyId: TagPropertyId,
    private val tagId: Long,
    private val tagName: String? = null,
) : NavScreen(
    bundleOf(
        "ARG_PROPERTY_ID" to propertyId.toString(),
        "ARG_ID" to tagId,
        "ARG_NAME" to tagName,
    )
) {

    companion object {}

    /**
     * Reads the keys the primary constructor writes; if ARG_ID is missing, getLong returns 0.
     */
    constructor(bundle: Bundle) : this(
        TagPropertyId.fromString(bundle.getString("ARG_PROPERTY_ID")),
        bundle.getLong("ARG_ID"),
        bundle.getString("ARG_NAME"),
    )

    /**
     * Resolved on first access, with propertyId, tagId and tagName passed to Koin as parameters in
     * that order.
     */
    private val viewModel by lazy {
        getKoin()
            .get<TagViewModel>(null) {
                parametersOf(propertyId, tagId, tagName)
            }
            .also { viewModel ->
                addLifecycleListener(object : Controller.LifecycleListener() {
                    // Cancels the view model's work once this controller has been destroyed.
                    override fun postDestroy(controller: Controller) {
                        viewModel.cancelAll()
                    }
                })
            }
    }

    /**
     * Disables the tapped button before creating the tag so that another tap cannot start a second
     * create; nothing in this method re-enables it.
     */
    private fun createTag(context: Context, item: ButtonItem) = mainScope.launch {
        item.enabled.value = false

        view?.hideKeyboard()

        // Shows a loading dialog while viewModel.createTag runs.
        LoadingDialog.withLoading(context) {
            viewModel.createTag()
        }
    }

    private fun deleteTag(context: Context) = mainScope.launch {
        // Suspends until the user confirms; dismissing the dialog cancels the deletion
        suspendCancellableCoroutine<Boolean> { cont ->
            MaterialAlertDialogBuilder(context)
                .setTitle(TagStrings.deleteTitle)
                .setMessage(TagStrings.deleteMessage)
                .setPositiveButton(TagStrings.deleteConfirm) { _, _ ->
                    cont.resume(true)
                }
                .setNegativeButton(TagStrings.deleteCancel) { _, _ ->
                    cont.resumeWithException(CancellationException())
                }
                .setOnCancelListener {
                    cont.resumeWithException(CancellationException())
                }
                .show()
        }

        // Reached only after the positive button resumes with true; cancel or dismiss resumes with
        // CancellationException, which ends the launched coroutine before delete is called.
        viewModel.delete()
    }

    /**
     * Any result other than a toast or a close request is ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is ToastMessage -> action.show(view)
            is CloseAction -> router.popCurrentController()
            else -> {
            }
        }
    }

    override fun createBinder() = createLayoutBinder(TagLayouts.tagScreen) {
        bindView<Toolbar>(TagIds.toolbar) {
            setNavigationClickListener {
                // Pops only this controller rather than whichever controller is current.
                router.popController(this@TagScreen)
            }
            bindTitle(viewModel.title)

            view.menu.addMenuItem(
                itemId = TagIds.deleteMenuItem,
                title = TagStrings.menuDelete,
                icon = TagIcons.delete,
                iconTint = TagColors.tint.colorStateList(context),
                showAs = MenuItem.SHOW_AS_ACTION_ALWAYS,
            ) {
                deleteTag(context)
            }

            // The delete item is hidden while loading and for tagId -1; for example, tagId -1 with
            // loading false stays hidden.
            collectFlow(viewModel.loading) { loading ->
                view.menu.findItem(TagIds.deleteMenuItem)
                    ?.isVisible = (!loading) && (tagId != -1L)
            }
        }

        bindView<RecyclerView>(TagIds.recycler) {
            val items = ItemList<DecoratedItem<*>>()
            viewModel.properties.collectIn(mainScope) { properties ->
                items.set(properties)
            }

            view.layoutManager = LinearLayoutManager(view.context)
            // With no item animator, replacing the whole list through items.set shows no change
            // animations.
            view.itemAnimator = null
            view.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, AppColors.dividerColor))
            view.adapter = ItemAdapter<DecoratedItem<*>>().apply {
                // The property list is the only sub-adapter, at index 0.
                addAdapter(0, items)
                addEventHook(ButtonItem.createClickHook { item ->
                    createTag(context, item)
                })
            }

            // The list is shown only when loading is false, and the progress bar below does the
            // opposite.
            visibility(viewModel.loading.map { !it })
        }

        bindView<ProgressBar>(TagIds.progress) {
            visibility(viewModel.loading)
        }

        handleActions(viewModel.messages)
    }
}
