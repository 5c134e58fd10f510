package analytics

import app.activity.ActivityViewModel
import co.quateto.analytics.api.AnalyticsApiV3Service
import co.quateto.analytics.model.MonthlyCalls
import org.joda.time.DateTime
import org.joda.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy

/**
 * The heat-map's stages (what its colours and legend show), from a month of known daily counts:
 * three stages of a third of the busiest day each, the day on a stage's lower bound in that stage,
 * and one stage for days without calls.
 */
@RunWith(RobolectricTestRunner::class)
class HeatMapStagesTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun daysAreCountedIntoTheStagesOfTheBusiestDaysThird() {
        val month = YearMonth()
        val counts = mapOf(1 to 10, 2 to 4, 3 to 3, 4 to 1)
        val calls = MonthlyCalls(counts.mapKeys { DateTime(month.year, month.monthOfYear, it.key, 0, 0) })
        // The server's answer for the month: only callsActivity is asked.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsApiV3Service::class.java)) { _, method, _ ->
            if (method.name == "callsActivity") calls else throw UnsupportedOperationException(method.name)
        } as AnalyticsApiV3Service
        loadKoinModules(module { single { api } })

        val summaries = ActivityViewModel().stageSummaries
        summaries.observeForever { }
        val deadline = System.currentTimeMillis() + 10_000
        while (summaries.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        val days = org.joda.time.MonthDay(month.monthOfYear, 1).dayOfMonth().maximumValue // as the view model counts them
        // level to (from, to, days): the busiest stage has no upper bound, the idle one neither bound.
        assertEquals(listOf(Triple(3, 7 to 0, 1), Triple(2, 4 to 7, 1), Triple(1, 1 to 4, 2), Triple(0, 0 to 0, days - 4)),
            summaries.value!!.map { Triple(it.stage.level, it.stage.minCount to it.stage.maxCount, it.count) })
    }
}
