/*
 * A full-screen pager that shows the images of one chat and lets the user save the image on
 * screen. A view model, fetched lazily from Koin, supplies a data source that fills a RecyclerView
 * adapter. A scroll listener pushes the visible ImageItem into a state flow, which drives the
 * title, the subtitle and the download menu action. Two more flows, shared across bindings, hold
 * bar visibility and gallery collapse; the callbacks given to ImageItem.create update them. The
 * view model's coroutines are cancelled in preDestroy.
 */
package app.gallery2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import adapter.ItemAdapter
import app.dialogs.LoadingDialog
import app.files.FileStorage
import app.flow.firstNotNull
import app.gallery.R
import co.quateto.gallery2.ImageItem
import co.quateto.gallery2.attach2
import co.quateto.gallery2.create
import co.quateto.gallery2.subtitle
import co.quateto.gallery2.text
import app.gallery3.collapseGallery
import app.gallery3.expandGallery
import app.items3.DecoratedItem
import app.items3.attach
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui.binding.text
import app.ui.binding.visibility
import app.ui3.CloseAction
import app.ui4.addMenuItem
import app.ui4.setNavigationClickListener
import co.quateto.gallery.utils.GalleryLayoutManager
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.bluelinelabs.conductor.Controller

class GalleryScreen(
    private val chatId: Long,
    private val initialId: Long,
) : NavScreen(
    bundleOf(
        "ARG_CHAT_ID" to chatId,
        "ARG_INITIAL_ID" to initialId,
    )
) {

    companion object;
    /**
     * Restores from the same keys the primary constructor writes; Bundle.getLong yields 0 for a
     * missing key.
     */
    constructor(bundle: Bundle): this(bundle.getLong("ARG_CHAT_ID"), bundle.getLong("ARG_INITIAL_ID"))

    val viewCache90 = mutableMapOf<Int, View>()

    /**
     * finishAfterTransition lets any shared-element exit transition play, and returning true marks
     * the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        activity?.finishAfterTransition()
        return true
    }

    /**
     * Only CloseAction is acted on, and it finishes the activity without the exit transition;
     * other results are ignored.
     */
    override fun onAction(action: RequestResult) {
        if(action is CloseAction) {
            activity?.finish()
        }
    }

    /**
     * Koin parameters are positional, so initialId goes first and chatId second. Because this is
     * lazy, the lifecycle listener is registered once, when createBinder first reads the view
     * model.
     */
    private val viewModelHolder: Lazy<TaggedCoroutineHost> = lazy {
        val provider = { parametersOf(initialId, chatId) }
        (getKoin().get<GalleryViewModel>(GalleryViewModel::class, null, provider) as TaggedCoroutineHost).apply {
            this@GalleryScreen.addLifecycleListener(object : Controller.LifecycleListener() {
                override fun preDestroy(controller: Controller) {
                    cancelAll()
                }
            })
        }
    }
    /**
     * The holder is typed as TaggedCoroutineHost for cancelAll, so this casts it back to reach
     * dataSource and events.
     */
    private val viewModelInstance: GalleryViewModel get() = viewModelHolder.value as GalleryViewModel

    override fun clearViews() {
        viewCache90.clear()
    }

    override fun createBinder() = createLayoutBinder(R.layout.b) {

        val viewModel = viewModelInstance

        // True means the bars are shown; it starts true and the item callbacks flip it.
        val ldBarFlow = MutableStateFlow(true)
        val curGalleryVisible = MutableStateFlow(false)
        // Holds the image currently on screen; it stays null until the first onScrolled call sets
        // it.
        val itemName = MutableStateFlow<ImageItem?>(null)
        val itemSubTitle = itemName.map { it?.subtitle }
        val itemTitle = itemName.map { it?.text }

        bindView(R.id.i) {
            visibility(ldBarFlow)
            setNavigationClickListener {
                onBackPressed()
            }
            view.menu.addMenuItem(
                R.id.e,
                R.string.b,
                R.drawable.a,
            ) {
                // firstNotNull suspends until an item is shown, so a tap made earlier waits. The
                // file is downloaded under a loading dialog, and the save-as dialog opens only
                // while the activity is still attached.
                mainScope.launch {
                    itemName.firstNotNull().let {
                        val attach = it.attach2.attach
                        LoadingDialog.withLoading(context) {
                            FileStorage.downloadAsUri(attach.key, attach.url, attach.name)
                        }
                        activity?.let { ac -> FileStorage.openSaveAsDialog(ac, attach.key) }
                    }
                }
            }
        }

        bindView(R.id.g) {
            visibility(ldBarFlow)
        }

        bindView<TextView>(R.id.j) {
            // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift when
            // a subtitle is blank or null.
            collectFlow(itemSubTitle) { subTitle ->
                view.visibility = if(subTitle.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
            }
            text(itemSubTitle)
        }

        bindView<TextView>(R.id.f) {
            collectFlow(itemTitle) {
                view.visibility = if(it.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
            }
            text(itemTitle)
        }

        bindView(R.id.h) {
            // True collapses the gallery view and false expands it; the first ImageItem callback
            // sets it to true.
            collectFlow(curGalleryVisible) {
                if(it) {
                    collapseGallery(view)
                } else {
                    expandGallery(view)
                }
            }

            val layoutManager = GalleryLayoutManager(context)
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, app.res.R.color.c))

            val adapter = ItemAdapter<DecoratedItem<*>>()
            // Callbacks, in order: hide the bars and collapse the gallery; restore both; close
            // (true goes back with the transition, otherwise finish); toggle the bars; map a fade
            // fraction to background alpha, for example 0.25 gives (255 × 0.75).toInt() = 191.
            val item = ImageItem.create(
                {
                    ldBarFlow.value = false
                    curGalleryVisible.value = true
                },
                {
                    ldBarFlow.value = true
                    curGalleryVisible.value = false
                },
                {
                    if(it) {
                        onBackPressed()
                    } else {
                        activity?.finish()
                    }
                },
                {
                    ldBarFlow.value = !ldBarFlow.value
                },
                { alpha ->
                    view.background.alpha = (255 * (1f - alpha)).toInt()
                }
            )
            adapter.add(item)
            view.adapter = adapter
            viewModel.dataSource.attach(view, adapter)
            // Snaps scrolling to one page, so firstVisiblePosition below is the page being shown.
            PagerSnapHelper().attachToRecyclerView(view)

            // Keeps the currently shown item in sync while scrolling
            view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val index = layoutManager.firstVisiblePosition()
                    // The as? cast gives null for non-image items, which hides both the title and
                    // the subtitle.
                    itemName.value = adapter.getItem(index) as? ImageItem
                }
            })

            // Starts fully opaque; the fade callback lowers this value later.
            view.background.alpha = 255
        }

        handleEvents(viewModel.events)
    }

}
