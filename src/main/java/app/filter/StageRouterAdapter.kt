package app.filter

import app.navigation.navigate
import co.quateto.core.model.crm.Stage
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter
import deals.kanban.stage.DealsScreen

internal class StageRouterAdapter(
    controller: Controller
) : RouterPagerAdapter(controller) {

    private val stages: MutableList<Stage> = mutableListOf()

    override fun getPageTitle(position: Int): CharSequence {
        return stages[position].name
    }

    override fun getCount(): Int = stages.size

    override fun configureRouter(router: Router, position: Int) {
        // Only a router that already has a root can show the same stage on top
        val lastController =
            if (router.hasRootController()) {
                router.backstack.lastOrNull()?.controller as? DealsScreen
            } else {
                null
            }
        // Push only when the top screen is not already this stage, so the same stage is never
        // stacked twice.
        if (lastController == null ||
            lastController.stageId != stages[position].id
        ) {
            router.navigate(DealsScreen(stages[position].id))
        }
    }

    fun updateStages(newStages: List<Stage>, position: Int) {
        // The diff holds the stages that were not in the old list.
        val diff = newStages - stages
        // This is true when the old list was non-empty and either already held every new stage, as
        // after a reorder or removal, or held none of them, as after a switch to another funnel.
        // Then the pages around position are reopened.
        val isNewStages = (diff.isEmpty() || diff.size == newStages.size) && stages.isNotEmpty()
        stages.clear()
        stages.addAll(newStages)

        notifyDataSetChanged()

        if (isNewStages) {
            // This is a window of up to three pages, clamped to valid indexes. With position 0 and
            // 3 stages, pages 0..1 open.
            val minPosition = (position - 1).coerceAtLeast(0)
            val maxPosition = (position + 1).coerceAtMost(stages.size - 1)
            for (index in minPosition..maxPosition) {
                // Pages that have no router yet are skipped.
                configureRouter(getRouter(index) ?: continue, index)
            }
        }
    }
}
