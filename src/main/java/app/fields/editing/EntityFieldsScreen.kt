/*
 * Shows and edits the list of fields for one entity type, letting the user reorder, hide, show,
 * edit, delete or rename them and then confirm the changes. The screen builds its views through a
 * layout binder, feeds the RecyclerView from the view model's fieldItems flow, and sends every
 * user action (drag, menu choice, rename, confirm) back to EntityFieldsViewModel. That view model
 * is created lazily from Koin with the entity type and has its coroutines cancelled once the
 * screen is destroyed. Leaving with pending changes goes through an unsaved-changes dialog that
 * can save or discard.
 */
package app.fields.editing

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.coroutines.collectIn
import androidx.lifecycle.lifecycleScope
import app.deals.list.SpacerItem
import app.dialogs.LoadingDialog
import app.feed.item.ActionItem
import app.items3.DecoratedItem
import app.ui3.ToastMessage
import app.navigation.NavScreen
import app.navigation.TaggedCoroutineHost as ScreenViewModel
import app.navigation.pushScreen
import app.parcel.MoveSwipeCallback
import app.ui.binding.bindVisibility
import app.ui.binding.launchOnClick
import app.ui4.hideKeyboard
import app.ui4.setNavigationClickListener
import co.quateto.core.ui.view.input.InputFieldView
import com.bluelinelabs.conductor.Controller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.utils.DragDropUtil
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import dialog.ActionSheetDialog
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

class EntityFieldsScreen : NavScreen {

    private val entityType: EntityType
    /**
     * Built on first access from Koin with entityType as its parameter. A lifecycle listener is
     * registered at the same moment, so cancelling is tied to the one instance that was created.
     */
    private val viewModel: EntityFieldsViewModel by lazy {
        val viewModel = getKoin().get<EntityFieldsViewModel>(EntityFieldsViewModel::class, null) {
            parametersOf(entityType)
        }
        addLifecycleListener(ViewModelCloseListener(viewModel))
        viewModel
    }

    /**
     * The entity type is also stored in the args bundle under "entity", so the Bundle constructor
     * can rebuild the screen when Conductor restores it.
     */
    constructor(entityType: EntityType) : super(bundleOf("entity" to entityType)) {
        this.entityType = entityType
    }

    /**
     * A missing or non-EntityType value under "entity" falls back to EntityType.UNKNOWN, which the
     * toolbar shows with the entity_unknown title.
     */
    constructor(bundle: Bundle) : this(bundle.getSerializable("entity") as? EntityType ?: EntityType.UNKNOWN)

    override fun createBinder(): ScreenBinder = createLayoutBinder(R.layout.screen_entity_fields) {
        bindView<Toolbar>(R.id.toolbar) {
            val toolbar = view()
            toolbar.setTitle(
                when (entityType) {
                    EntityType.ORGANIZATION -> R.string.entity_organization
                    EntityType.CLIENT -> R.string.entity_client
                    EntityType.DEAL -> R.string.entity_deal
                    EntityType.TASK -> R.string.entity_task
                    EntityType.USER -> R.string.entity_user
                    EntityType.FUNNEL -> R.string.entity_funnel
                    EntityType.CUSTOMERPRODUCT -> R.string.entity_product
                    EntityType.CUSTOMERSERVICE -> R.string.entity_service
                    else -> R.string.entity_unknown
                }
            )
            setNavigationClickListener {
                // Back navigation is held while hasChanges is true, so the user must choose to
                // save or discard before the screen is popped.
                if (viewModel.hasChanges.value) openUnsavedChangesDialog(it.context)
                else router.popController(this@EntityFieldsScreen)
            }
        }
        bindView<RecyclerView>(R.id.list) {
            // Bounds of the draggable range, refreshed on every list emission. For [AddField, A,
            // B, C, Spacer], headerEnd is 0 and footerStart is 4, so items can only land at
            // positions 1 to 3.
            var footerStart = 0
            var headerEnd = 0
            val list = view()
            val layoutManager = LinearLayoutManager(list.context)
            // Item animations are turned off here; the drag path changes item decorations on the
            // fly.
            list.itemAnimator = null
            list.layoutManager = layoutManager
            list.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(list.context, R.color.divider))
            val adapter = FastItemAdapter<DecoratedItem<*>>()
            val touchHelper = ItemTouchHelper(MoveSwipeCallback(onMove = { oldPos, newPos ->
                // Items may only be moved between the header action and the footer spacer
                val result = newPos < footerStart && newPos > headerEnd
                if (result) {
                    DragDropUtil.onMove(adapter, oldPos, newPos)
                    // After the swap, both touched positions get their decoration recomputed. In
                    // the example, only position 3 (footerStart - 1) gets a bottom shadow instead
                    // of a divider.
                    adapter.getItem(oldPos)?.updateItemState(oldPos == footerStart - 1)
                    adapter.getItem(newPos)?.updateItemState(newPos == footerStart - 1)
                }
                result
            }, onEnd = {
                view().invalidateItemDecorations()
                viewModel.updateSorting(adapter.adapterItems.filterIsInstance<PropertyItem>())
            }))
            touchHelper.attachToRecyclerView(view())
            adapter.addEventHook(
                PropertyItem.createTouchAdapter(
                    { touchHelper.startDrag(it) },
                    { showItemMenu(context, it) },
                    { }
                )
            )
            adapter.addEventHook(object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Compares the exact class, so a subclass of ActionHolder gets no click
                    // binding here.
                    if (viewHolder.javaClass == ActionItem.ActionHolder::class.java) {
                        return (viewHolder as ActionItem.ActionHolder).action
                    }
                    return null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // Of the action rows, only the add-field item reacts, by pushing the screen
                    // that creates a field for this entity type.
                    if (item is AddFieldItem) {
                        router.pushScreen(CreateFieldScreen(entityType))
                    }
                }
            })
            list.adapter = adapter
            viewModel.fieldItems.collectIn(lifecycleScope) {
                // indexOfFirst gives -1 when there is no spacer. footerStart then becomes -1, and
                // every move is rejected because no position is below -1. Without an AddFieldItem,
                // headerEnd is -1 and position 0 becomes a valid target.
                footerStart = it.indexOfFirst { item -> item is SpacerItem }
                headerEnd = it.indexOfFirst { item -> item is AddFieldItem }
                adapter.set(it)
            }
        }
        bindView<FloatingActionButton>(R.id.fab) {
            bindVisibility(viewModel.hasChanges)
            launchOnClick {
                confirmChangesFrom(context)
            }
        }
        // Reported when the binder is built, with the entity type's analytics name as "type".
        AnalyticsTracker.track(
            AnalyticsEvent.CUSTOM_PROPERTIES_OPENED,
            mapOf("type" to entityType.analyticsName)
        )
    }

    /**
     * The actions offered depend on the item's state. A hidden item only gets the show action.
     * Otherwise hide, edit and delete or rename are added depending on whether the property is
     * optional, persisted, marked deleted or custom.
     */
    private fun showItemMenu(context: Context, p: PropertyItem) {
        ActionSheetDialog(context).apply {
            setTitleText(R.string.field_actions_title)
            if (p.hidden) {
                addAction(R.drawable.ic_visibility, R.string.field_show) {
                    viewModel.resetField(p)
                }
            } else {
                if (p.property.isOptional()) {
                    addAction(R.drawable.ic_hide, R.string.field_hide) {
                        viewModel.finishEditing(p)
                    }
                }
                if (p.property.isPersisted()) {
                    addAction(R.drawable.ic_edit, R.string.field_edit) {
                        viewModel.startEditing(p)
                    }
                }
                if (p.deleted) {
                    addAction(R.drawable.ic_delete, R.string.field_delete) {
                        viewModel.cancelEditing(p)
                    }
                } else if (p.property.isCustom()) {
                    addAction(R.drawable.ic_rename, R.string.field_rename) {
                        showRenameDialog(context, p)
                    }
                }
            }
            // The sheet is shown only if at least one action was added, so an empty sheet never
            // opens.
            if (hasActions()) show()
        }
    }

    private fun showRenameDialog(context: Context, item: PropertyItem) {
        // Only properties whose field is CUSTOM can be renamed; any other call returns without a
        // dialog.
        if (item.property.field != PropertyType.CUSTOM) return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.field_rename_title)
            setMessage(R.string.field_rename_message)
            setView(R.layout.field_rename_input)
            setPositiveButton(R.string.field_rename_confirm) { dialog, _ ->
                onRenameConfirmed(item, dialog)
            }
        }.show().findViewById<InputFieldView>(R.id.input)?.editText?.setText(item.property.name)
    }

    /**
     * Reads the text from the dialog's input field. A missing field or blank text skips the
     * rename, but the keyboard is hidden in either case.
     */
    private fun onRenameConfirmed(item: PropertyItem, it: DialogInterface) {
        val newName = (it as AlertDialog).findViewById<InputFieldView>(R.id.input)
        val name: String? = newName?.editText?.text?.toString()?.takeIf(String::isNotBlank)
        newName?.hideKeyboard()
        name?.let {
            viewModel.renameField(item, it)
        }
    }

    /**
     * Runs confirmChanges under a loading dialog in mainScope and returns the Job. A toast is
     * shown only when the result is a ToastMessage.
     */
    private fun confirmChangesFrom(context: Context) = mainScope.launch {
        val success = LoadingDialog.withLoadingOfValue(context) {
            viewModel.confirmChanges()
        }
        if (success is ToastMessage) {
            success.show(view)
        }
    }

    /**
     * A divider and a bottom shadow are mutually exclusive: the last movable row gets the shadow
     * and the other rows get dividers.
     */
    private fun DecoratedItem<*>.updateItemState(hasDivider: Boolean) {
        withBottomShadow(hasDivider).withDivider(!hasDivider)
    }

    private fun openUnsavedChangesDialog(context: Context) {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.unsaved_title)
            setMessage(R.string.unsaved_message)
            setPositiveButton(R.string.unsaved_save) { _, _ ->
                confirmChangesFrom(context)
            }
            // Discarding just pops this screen; nothing is sent to the view model first.
            setNegativeButton(R.string.unsaved_discard) { _, _ ->
                router.popController(this@EntityFieldsScreen)
            }
        }.show()
    }

    /**
     * Cancels all of the view model's coroutines after the controller is destroyed, so collectors
     * and pending calls stop with the screen.
     */
    class ViewModelCloseListener(
        private val viewModel: ScreenViewModel
    ) : Controller.LifecycleListener() {
        override fun postDestroy(controller: Controller) {
            viewModel.cancelAll()
        }
    }
}
