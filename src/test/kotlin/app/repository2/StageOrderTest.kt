package app.repository2

import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StagesSort
import org.junit.Assert.assertEquals
import org.junit.Test

/** The cached funnel takes a new stage order as sent, the stage moved to position 0 included. */
class StageOrderTest {

    private fun stage(id: Long, sort: Int) = Stage(id, "Этап $id", "", 1, sort = sort, funnelId = 1)

    @Test
    fun aStageMovedToPositionZeroComesFirst() {
        val funnel = Funnel(1, "Продажи", listOf(stage(1, 1), stage(2, 2), stage(3, 3)), false, false, emptyList(), 0, null)
        val sorted = FunnelRepository.FunnelSortStages(StagesSort(arrayOf(3L, 1L, 2L))).invoke(funnel)
        assertEquals(listOf(3L, 1L, 2L), sorted.stages.map { it.id })
        assertEquals(0, sorted.stages.first().sort)
    }
}
