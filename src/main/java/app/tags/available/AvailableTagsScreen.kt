/*
 * Conductor screen that lists tags for a tag property and lets the user pick several, then hands
 * the picks to AvailableTagsViewModel to save. Constructor arguments are packed into the base
 * bundle so the screen can be rebuilt through the Bundle constructor. Inside the binder, ticking a
 * list row, removing it via the list, and the search box all write into viewModel.state
 * (selectedTags, searchQuery, loadItems). Views such as the chip group, the action button and the
 * empty view then react by collecting those flows. The view model is created lazily on first use
 * in the binder and cancelled after the screen is destroyed.
 */
package app.tags.available

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.ui.view.ListSmoothScroller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.EmptyView
import adapter.ItemAdapter
import co.quateto.gap.R as CoreR
import app.deals.list.LinkifyTextItem
import app.dialogs.LoadingDialog
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.BaseScreen
import com.bluelinelabs.conductor.Controller
import app.navigation.navigate
import app.parcel.ListState
import app.parcel.parse
import app.tag.ui.TagListItem
import app.tags.R
import app.tags.screen.TagScreen
import app.ui.binding.enabledIf
import app.ui.binding.launchOnClick
import app.ui.binding.visibleIf
import app.ui3.CloseAction
import app.flow.await as awaitNonNullValue
import app.ui.dpToPx
import app.ui4.addChip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

/**
 * The four values are also written into the bundle, with selectedIds stored as a LongArray, so the
 * Bundle constructor can restore an equal screen.
 */
class AvailableTagsScreen(
    private val propertyId: TagPropertyId,
    private val entityId: Long,
    private val selectedIds: List<Long>,
    private val showSelected: Boolean = false
) : BaseScreen(bundleOf(
    ARG_PROPERTY_ID to propertyId.toString(),
    ARG_ENTITY_ID to entityId,
    ARG_SELECTED_IDS to selectedIds.toLongArray(),
    ARG_SHOW_SELECTED to showSelected
)) {
    companion object {
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"
        private const val ARG_ENTITY_ID = "ARG_ENTITY_ID"
        private const val ARG_SELECTED_IDS = "ARG_SELECTED_IDS"
        private const val ARG_SHOW_SELECTED = "ARG_SHOW_SELECTED"
    }

    /**
     * Restores the arguments: a missing id array becomes an empty list, a missing flag becomes
     * false, and a missing entity id reads as 0L through getLong.
     */
    constructor(bundle: Bundle) : this(
        TagPropertyId.fromString(bundle.getString(ARG_PROPERTY_ID)),
        bundle.getLong(ARG_ENTITY_ID),
        bundle.getLongArray(ARG_SELECTED_IDS)?.toList() ?: emptyList(),
        bundle.getBoolean(ARG_SHOW_SELECTED, false)
    )

    /**
     * Lazy, so the Koin lookup and the lifecycle listener happen once, on first access;
     * postDestroy then calls cancelAll on that same instance.
     */
    private val viewModel: AvailableTagsViewModel by lazy {
        val model = getKoin().get<AvailableTagsViewModel>(null) {
            parametersOf(propertyId, entityId, selectedIds, showSelected)
        }
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    /**
     * Only CloseAction is acted on by popping this screen; every other result is ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is CloseAction -> router.popCurrentController()
            else -> {}
        }
    }

    override fun createBinder() = bindLayout(R.layout.available_tags) {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener { router.popCurrentController() }
        }

        val list = bindView<RecyclerView>(R.id.list) {
            view
                .apply {
                    val layoutManager = LinearLayoutManager(context)
                    // No item animator, so list updates are not animated.
                    itemAnimator = null
                    this.layoutManager = layoutManager

                    addItemDecoration(DecoratedItem.createItemDecoration())
                    // The divider colour is set on DecoratedItem itself, not on this RecyclerView.
                    DecoratedItem.setDividerColor(ContextCompat.getColor(context, CoreR.color.divider))

                    val itemAdapter = ItemAdapter<DecoratedItem<*>>().apply {
                        add(
                            TagListItem.createDelegate(
                                onCheckedChange = { item, isSelected ->
                                    val selected = viewModel.state.selectedTags
                                    if (isSelected) {
                                        // A new collection value is assigned rather than changed
                                        // in place, so the selectedTags collectors below (chips,
                                        // search width, FAB) see the change.
                                        selected.value = selected.value + item.itemTag
                                    } else {
                                        selected.value = selected.value - item.itemTag
                                    }
                                    view?.findViewById<EditText>(R.id.search)?.setText("")
                                }
                            )
                        )
                        // Link text is parsed as a URI; a link that parse() cannot turn into a
                        // navigable target yields null and the click does nothing.
                        add(
                            LinkifyTextItem.createOnLinkClickHook { text ->
                                val navigable = text
                                    .toUri()
                                    .parse()
                                if (navigable != null) {
                                    navigateTo(navigable, rootRouter)
                                }
                            }
                        )
                    }
                    adapter = itemAdapter
                    // Hands both the RecyclerView and the adapter to the list state, which drives
                    // what the adapter shows.
                    viewModel.state.attach(view, itemAdapter)
                }
            // The list shows only in LIST, so it is hidden while loading and in every empty or
            // error state.
            visibleIf(viewModel.state.status) { state -> state == ListState.LIST }
        }

        bindView<ProgressBar>(R.id.progress) {
            visibleIf(viewModel.state.status) { state -> state == ListState.LOADING }
        }

        // The card stays visible in every state except EMPTY and ERROR, including LOADING,
        // EMPTY_SEARCH and EXISTS.
        bindView<MaterialCardView>(R.id.card) {
            visibleIf(viewModel.state.status) { state ->
                state != ListState.EMPTY && state != ListState.ERROR
            }
        }

        // The same EmptyView serves four states; the collector below swaps its icon, text and
        // action to match the current one.
        bindView<EmptyView>(R.id.empty) {
            visibleIf(viewModel.state.status) { state ->
                state == ListState.EMPTY_SEARCH ||
                    state == ListState.EMPTY ||
                    state == ListState.EXISTS ||
                    state == ListState.ERROR
            }
            collectFlow(viewModel.state.status) { state ->
                when (state) {
                    // awaitNonNullValue suspends until searchQuery holds a non-null value before
                    // the action text is formatted; the click reads the query again at click time.
                    ListState.EMPTY_SEARCH -> {
                        view
                            .setIconRes(R.drawable.ic_search)
                            .setTitleRes(R.string.empty_search_title)
                            .setMessageRes(R.string.empty_search_message)
                            .setActionText(context.getString(R.string.empty_search_action, viewModel.state.searchQuery.awaitNonNullValue())) {
                                rootRouter.navigate(TagScreen(propertyId = propertyId, tagId = -1, tagName = viewModel.state.searchQuery.value))
                            }
                    }
                    ListState.EMPTY -> {
                        view
                            .setIconRes(R.drawable.ic_tag)
                            .setTitleRes(R.string.empty_title)
                            .setMessageRes(R.string.empty_message)
                            .setActionTextRes(R.string.empty_action) {
                                // tagId -1 is passed for both empty-state actions; here no name is
                                // prefilled, unlike the EMPTY_SEARCH action.
                                rootRouter.navigate(TagScreen(propertyId = propertyId, tagId = -1))
                            }
                    }
                    // EXISTS shows the searched text in its message and removes any action left
                    // from an earlier state.
                    ListState.EXISTS -> {
                        view
                            .setIconRes(R.drawable.ic_exists)
                            .setTitleRes(R.string.exists_title)
                            .setMessage(context.getString(R.string.exists_message, viewModel.state.searchQuery.awaitNonNullValue()))
                            .clearAction()
                    }
                    ListState.ERROR -> {
                        view
                            .setIconRes(R.drawable.ic_error)
                            .setTitleRes(R.string.error_title)
                            .setMessage(context.getString(R.string.available_tags_error_description))
                            .setActionTextRes(R.string.retry) {
                                // Retry calls loadItems again with the current search query.
                                viewModel.state.loadItems()
                            }
                    }
                    else -> {}
                }
            }
        }

        bindView<EditText>(R.id.search) {
            // Holds the pending search job so each edit can replace the one before it.
            var debounce: Job? = null
            view.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Cancelling first means only the last edit followed by 800 ms without typing
                    // reaches the view model.
                    debounce?.cancel()
                    // Queries of two characters or fewer clear the filter
                    debounce = mainScope.launch {
                        delay(800L)

                        // Example: "ab" gives null and "abc" gives "abc"; a null Editable also
                        // gives null.
                        val query = s?.toString()?.takeIf { it.length > 2 }
                        // Skips a reload when the effective query is unchanged, e.g. going from
                        // "ab" to "a" leaves it null both times.
                        if (viewModel.state.searchQuery.value != query) {
                            viewModel.state.searchQuery.value = query
                            viewModel.state.loadItems()
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // With no chips the field gets nearly the full screen width (display width minus 32
            // dp); once any tag is selected it shrinks to 200 dp.
            collectFlow(viewModel.state.selectedTags) { tags ->
                view.minWidth = if (tags.isEmpty())
                    resources.displayMetrics.widthPixels - dpToPx(32)
                else
                    dpToPx(200)
            }
        }

        bindView<FloatingActionButton>(R.id.fab) {
            // With showSelected the button stays enabled even after every tag is removed.
            enabledIf(viewModel.state.selectedTags) { it.isNotEmpty() || showSelected }
            launchOnClick(Dispatchers.Main) {
                saveTags(context, view)
            }
        }

        val smoothScroller = ListSmoothScroller(context)

        bindView<ChipGroup>(R.id.chips) {
            // Reconciles chips with the selection by diffing the Tag objects stored in each chip's
            // tag field, so unchanged chips are kept.
            collectFlow(viewModel.state.selectedTags) { tags ->
                val shown = view.children
                    .mapNotNull { it.tag as? Tag }
                    .toList()

                (shown subtract tags).forEach { tag ->
                    val index = view.children.indexOfFirst { it.tag == tag }
                    // The index is looked up for each tag because every removal shifts the
                    // positions of the later children.
                    view.removeViewAt(index)
                }

                (tags subtract shown).forEach { tag ->
                    addChip(view, tag, tag.name, null, null).apply {
                        // The chip background follows the tag's own colour, while the text colour
                        // is the same for every tag.
                        chipBackgroundColor = ColorStateList.valueOf(tag.color(context))
                        setTextColor(ContextCompat.getColor(context, R.color.tag_text))
                        setOnClickListener {
                            val itemAdapter = list.view.adapter as? ItemAdapter<*>
                            // Searches the items of the adapter's first delegate for the row
                            // holding this tag; a missing row gives -1 and no scroll happens.
                            val pos = itemAdapter?.adapter(0)?.adapterItems?.indexOfFirst { (it as TagListItem).itemTag == tag }
                            if (pos != null && pos != -1) {
                                smoothScroller.targetPosition = pos
                                list.view.layoutManager?.startSmoothScroll(smoothScroller)
                            }
                        }
                        // Inserted before the current last child, so that child stays at the end
                        // of the group.
                        view.addView(this, view.childCount - 1)
                    }
                }
            }
        }

        // Events from the view model are delivered to onAction.
        handleActions(viewModel.events)
    }

    /**
     * entityId -1 makes the view model send the tags without a loading dialog. Any other id
     * attaches them inside LoadingDialog, with the button disabled until attachTags returns.
     */
    private suspend fun saveTags(context: Context, button: FloatingActionButton?) {
        if (entityId == -1L) {
            viewModel.sendTags()
        } else {
            LoadingDialog.withLoading(context) {
                button?.isEnabled = false
                viewModel.attachTags()
                button?.isEnabled = true
            }
        }
    }
}
