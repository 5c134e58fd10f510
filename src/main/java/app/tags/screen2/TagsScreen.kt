/*
 * Shows all tags of one property as a list, with a progress bar, an empty view and a floating
 * button. The view model is injected by Koin with the property id and exposes one data source that
 * both fills the adapter and publishes a ListState. Each view binds its visibility to that state,
 * so LIST, LOADING and EMPTY each reveal only their matching view. Row taps and the button both
 * open TagScreen through the root router.
 */
package app.tags.screen2

import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.EmptyView
import adapter.ItemAdapter
import app.items3.DecoratedItem.Companion as DecorationHelper
import app.items3.DecoratedItem
import app.navigation.LayoutNavScreen
import app.navigation.navigate
import app.parcel.ListState
import app.tag.ui.TagListItem
import app.tags.screen.TagScreen
import app.ui.binding.animatedVisibility
import app.ui.binding.visibleIf
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import tags.R
import app.res.R as ResR

class TagsScreen(
    private val propertyId: TagPropertyId
) : LayoutNavScreen(bundleOf(ARG_PROPERTY_ID to propertyId.toString())) {

    private val viewModel: TagsViewModel by inject { parametersOf(propertyId) }

    /**
     * Rebuilds the screen from its saved arguments: the id was stored as a string under
     * ARG_PROPERTY_ID, so toString and fromString must stay paired.
     */
    constructor(bundle: Bundle) : this(TagPropertyId.fromString(bundle.getString(ARG_PROPERTY_ID)))

    override fun createBinder() = bindLayout(R.layout.screen_tags) {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener {
                // The back arrow removes only this screen from its router.
                router.popCurrentController()
            }
        }
        bindView<RecyclerView>(R.id.recycler_view) {

            val layoutManager = LinearLayoutManager(view.context)
            with(view) {
                itemAnimator = null
                this.layoutManager = layoutManager

                DecorationHelper.run {
                    addItemDecoration(createItemDecoration())
                    setDividerColor(ContextCompat.getColor(view.context, ResR.color.divider))
                }

                val tagsAdapter = ItemAdapter<DecoratedItem<*>>().also {
                    // Row clicks are handled by an event hook on the adapter, which opens
                    // TagScreen for the clicked tag's id.
                    it.addEventHook(
                        TagListItem.createDelegate(
                            onItemClick = {
                                rootRouter.navigate(TagScreen(propertyId, it.itemTag.id))
                            }
                        )
                    )
                }
                adapter = tagsAdapter

                // Links the data source to this view and adapter so it can push items into the
                // list.
                viewModel.dataSource.attach(view, tagsAdapter)
                visibleIf(viewModel.dataSource.state) { it == ListState.LIST }
            }
        }
        bindView<ProgressBar>(R.id.progress) {
            visibleIf(viewModel.dataSource.state) { it == ListState.LOADING }
        }
        bindView<EmptyView>(R.id.empty_view) {
            visibleIf(viewModel.dataSource.state) { it == ListState.EMPTY }
        }
        bindView<FloatingActionButton>(R.id.fab) {
            // The button stays visible in both LIST and EMPTY and animates out only while loading.
            animatedVisibility(viewModel.dataSource.state.map { it != ListState.LOADING })
            with(view) {
                setOnClickListener {
                    // Opens the same screen as a row tap, but with -1L as the tag id.
                    rootRouter.navigate(TagScreen(propertyId = propertyId, tagId = -1L))
                }
            }
        }
    }

    companion object {
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"
    }
}
