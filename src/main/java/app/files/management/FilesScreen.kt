/*
 * Shows how storage is split among files. A lazily created view model supplies `loading` and
 * `fileSizes` flows, and each bound view collects them to draw a proportional bar, a colored
 * legend and a total, or an empty state. The bar and the legend both walk `fileSizes` in its
 * iteration order and pick colors by index, so matching entries get the same color. The view
 * model's work is cancelled once the screen is destroyed.
 */
package app.files.management

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.files.LayoutIds
import app.files.R
import app.files.StringIds
import app.navigation.NavScreen
import app.navigation.popScreen
import app.ui.binding.visibility
import app.ui.formatFileSize
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.ui.views.AnalyticsLegendView
import com.belbero.ui.views.EmptyView
import com.belbero.ui.views.HorizontalDistributionView
import kotlinx.coroutines.flow.combine
import com.bluelinelabs.conductor.Controller

class FilesScreen : NavScreen() {

    /**
     * The lazy body runs once, on first use, so the destroy listener is registered exactly once
     * and only if the view model is actually needed.
     */
    private val viewModel: FilesViewModel by lazy {
        val model = getKoin().get<FilesViewModel>()
        // Clears the view model from a lifecycle callback of this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    override fun createBinder() = bindLayout(LayoutIds.filesScreen) {
        // These four colors repeat in a cycle: the fifth entry (index 4) takes 4 % 4 = 0, which is
        // the first color again.
        val chartColors = listOf(
            ContextCompat.getColor(context, R.color.files_chart_1),
            ContextCompat.getColor(context, R.color.files_chart_2),
            ContextCompat.getColor(context, R.color.files_chart_3),
            ContextCompat.getColor(context, R.color.files_chart_4)
        )

        bind<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener { popScreen(router) }
        }

        bind<ProgressBar>(R.id.progress) {
            visibility(viewModel.loading)
        }

        // Content is shown only after loading ends and at least one file size exists. `combine`
        // emits nothing until both flows have emitted once.
        bind<View>(R.id.content) {
            visibility(
                combine(
                    viewModel.loading, viewModel.fileSizes
                ) { loading, fileSizes -> !loading && fileSizes.isNotEmpty() }
            )
        }

        bind<HorizontalDistributionView>(R.id.distribution) {
            collectFlow(viewModel.fileSizes) { fileSizes ->
                val total = fileSizes.values.sum()
                // Each segment's width is its share of the total. For example, sizes 300 and 100
                // give 0.75 and 0.25. An empty map yields an empty segment list.
                val segments = fileSizes.values.mapIndexed { index, size ->
                    HorizontalDistributionView.SegmentData.Segment(
                        size.toFloat() / total, chartColors[index % chartColors.size]
                    )
                }
                view.data = HorizontalDistributionView.SegmentData(segments)
            }
        }

        bind<AnalyticsLegendView>(R.id.legend) {
            collectFlow(viewModel.fileSizes) { fileSizes ->
                val items = fileSizes.toList().mapIndexed { index, pair ->
                    AnalyticsLegendView.LegendItem(
                        title = pair.first,
                        description = pair.second.formatFileSize(this@bindLayout.context),
                        color = chartColors[index % chartColors.size]
                    )
                }
                view.setLegend(items)
            }
        }

        bind<TextView>(R.id.total_size) {
            collectFlow(viewModel.fileSizes) { fileSizes ->
                val total = fileSizes.values.sum()
                // Uses the layout binder's context both to format the size and to fill the string
                // resource.
                val context = this@bindLayout.context
                view.text = context.getString(StringIds.totalFileSize, total.formatFileSize(context))
            }
        }

        bind<MaterialButton>(R.id.remove_all) {
            // The screen changes no views itself; any update arrives through the collected flows.
            view.setOnClickListener { viewModel.removeAllFiles() }
        }

        bind<EmptyView>(R.id.empty) {
            // This is the inverse of the content condition, so after loading exactly one of the
            // content and the empty view is visible.
            visibility(
                combine(
                    viewModel.loading, viewModel.fileSizes
                ) { loading, fileSizes -> !loading && fileSizes.isEmpty() }
            )
        }
    }
}
