/*
 * Shows the tags attached to one entity under a tag property, driven by a view model that exposes
 * the property, a filtered tag list, a loading flag and the current tags as flows. The binder
 * connects the toolbar, list, progress bar, empty view and add button to those flows, and copies
 * each filtered list into the item adapter. The constructor arguments go into a Bundle, so the
 * screen can be rebuilt from saved state through the secondary constructor.
 */
package app.tags.attached

import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.coroutines.collectIn
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.navigate as navigateTo
import app.tag.ui.TagListItem
import app.tags.available.AvailableTagsScreen
import app.tags.screen.TagScreen
import app.flow.await
import app.ui.binding.visibility
import app.ui.binding.visibleIf
import app.ui4.bindTitle
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.EmptyView
import adapter.ItemAdapter as CompositeAdapter
import dialog.ActionSheetDialog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import tags.R
import com.bluelinelabs.conductor.Controller

/**
 * The property id is stored in its string form and the selected ids as a LongArray, under the keys
 * that the bundle constructor reads back.
 */
internal class AttachedTagsScreen(
    private val propertyId: TagPropertyId,
    private val entityId: Long,
    private val selectedIds: List<Long>
) : NavScreen(
    bundleOf(
        ARG_PROPERTY_ID to propertyId.toString(),
        ARG_ENTITY_ID to entityId,
        ARG_SELECTED_IDS to selectedIds.toLongArray()
    )
) {

    /**
     * A missing id array becomes an empty list, and a missing entity id reads as 0 through
     * Bundle.getLong.
     */
    constructor(bundle: Bundle) : this(
        propertyId = TagPropertyId.fromString(bundle.getString(ARG_PROPERTY_ID)),
        entityId = bundle.getLong(ARG_ENTITY_ID),
        selectedIds = bundle.getLongArray(ARG_SELECTED_IDS)?.asList() ?: listOf()
    )

    /**
     * Holds the rendered tag rows; filled from viewModel.filters and installed as sub-adapter 0 of
     * the composite list adapter.
     */
    private val tagItems = ItemAdapter<DecoratedItem<*>>()

    /**
     * Created on first access with this screen's arguments; the listener is added in the same
     * step, so it is registered once and cancels the view model's work after the controller is
     * destroyed.
     */
    private val viewModel by lazy {
        getKoin().get<AttachedTagsViewModel> {
            parametersOf(propertyId, entityId, selectedIds)
        }.also {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    it.cancelAll()
                }
            })
        }
    }

    override fun createBinder() = bindLayout(R.layout.b) {
        bind<MaterialToolbar>(R.id.o) {
            view.setNavigationOnClickListener {
                router.popCurrentController()
            }
            bindTitle(viewModel.property.mapNotNull { it?.name })
        }

        bind<RecyclerView>(R.id.h) {

            val layoutManager = LinearLayoutManager(view.context)
            view.itemAnimator = null
            view.layoutManager = layoutManager

            val decorator = DecoratedItem.createItemDecoration()
            view.addItemDecoration(decorator)
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, R.color.c))

            val itemAdapter = CompositeAdapter<DecoratedItem<*>>()

            itemAdapter.add(0, tagItems)
            // A row click opens that tag's screen; the row action opens the action sheet with the
            // binder's context.
            itemAdapter.addEventHook(
                TagListItem.createDelegate(
                    onItemClick = { rootRouter.navigateTo(TagScreen(propertyId, it.itemTag.id)) },
                    onAction = { showTagActionDialog(it.itemTag, this@bindLayout.context) }
                )
            )

            view.adapter = itemAdapter

            // The list is shown only while the filtered list has entries; the empty view below
            // covers the empty case.
            visibleIf(viewModel.filters) { it.isNotEmpty() }
        }

        bind<ProgressBar>(R.id.f) {
            visibility(viewModel.loading)
        }

        bind<EmptyView>(R.id.d) {
            // Example: loading false with no filtered tags shows the empty view; while loading
            // true it stays hidden even if the list is empty.
            visibility(
                combine(viewModel.filters, viewModel.loading) { tags, loading ->
                    !loading && tags.isEmpty()
                }
            )
        }
        bind<FloatingActionButton>(R.id.b) {
            visibility(viewModel.loading.map { !it })
            view.setOnClickListener {
                // Reads the current value of viewModel.tags, not the filtered list, so the
                // available-tags screen receives every attached id.
                val selected = viewModel.tags.value.map { it.id }
                rootRouter.navigateTo(AvailableTagsScreen(propertyId, entityId, selected))
            }
        }

        viewModel.filters.collectIn(mainScope) { tagItems.set(it) }

        // Suspends until the property's first value arrives, then records one open event with its
        // entity type.
        mainScope.launch {
            val property = viewModel.property.await()
            AnalyticsTracker.track(
                AnalyticsEvent.TAGS_OPENED,
                mapOf(
                    "type" to property.entityType.analyticsName
                )
            )
        }
    }

    /**
     * The sheet offers two actions: open the tag's screen or detach it through the view model; it
     * is shown only if it has actions.
     */
    private fun showTagActionDialog(tag: Tag, context: Context) {
        val dialog = ActionSheetDialog(context, true) {
        }
        dialog.setTitleText(R.string.y)
        dialog.addActionRes(R.drawable.c, R.string.x) {
            rootRouter.navigateTo(TagScreen(propertyId, tag.id))
        }
        dialog.addActionRes(R.drawable.d, R.string.w) {
            viewModel.detachTag(tag)
        }
        if (dialog.hasActions()) {
            dialog.show()
        }
    }

    companion object {
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"
        private const val ARG_ENTITY_ID = "ARG_ENTITY_ID"
        private const val ARG_SELECTED_IDS = "ARG_SELECTED_IDS"
    }
}
