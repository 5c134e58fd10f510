/*
 * Builds a month's daily call-count chart and its stage summaries for a screen. Changes to
 * selectedMonth pass through switchMap to repository.callsActivity, and the loading, data and
 * empty flags all come from that load result. Successful data is cut down to the selected month
 * and padded with zeros, then ChartBuilder sets stage thresholds from the peak day, and
 * StageGrouper counts the days in each stage.
 */
package app.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.res.ArrayIds
import app.res.StringIds
import app.ui.screens.ScreenViewModel
import com.belbero.networking.LoadResult
import livedata.map
import livedata.mapNotNull
import livedata.successValues
import org.joda.time.DateTime
import org.joda.time.YearMonth
import kotlin.math.roundToInt

class ActivityViewModel : ScreenViewModel() {
	private val selectedMonth = MutableLiveData(YearMonth())
	private val monthLabel = selectedMonth.map {
		val month = it ?: YearMonth()

		context.getString(
			StringIds.monthYear,
			context.resources.getStringArray(ArrayIds.monthNames)[month.monthOfYear - 1],
			month.year
		)
	}
	/**
	 * The month value is not passed to the repository, so the filtering by month happens in
	 * dailyCounts and hasNoEntriesInMonth.
	 */
	val monthlyCalls = selectedMonth.switchMap {
		repository.callsActivity
	}

	override val title = monthLabel
	private val isLoading = monthlyCalls.map {
		it is LoadResult.Loading
	}
	override val loadingVisible = isLoading
	private val showChart = monthlyCalls.map {
		it is LoadResult.Success && !hasNoEntriesInMonth(it.payload.data)
	}
	override val dataVisible = showChart
	/**
	 * A failure shows the empty message, while a loading state shows neither this message nor the
	 * chart.
	 */
	private val showEmptyMessage = monthlyCalls.map {
		it is LoadResult.Failure || it is LoadResult.Success && hasNoEntriesInMonth(it.payload.data)
	}
	override val emptyVisible = showEmptyMessage

	private val dailyCounts = monthlyCalls.successValues().mapNotNull {
		// The selected year is included, so February gets 28 or 29 days as appropriate.
		val daysInMonth = getSelectedMonth().toLocalDate(1).dayOfMonth().maximumValue

		// For February 2024 the result has keys 1..29, and days with no entry map to 0.
		it.data
			.filterKeys { key ->
				key.monthOfYear == getSelectedMonth().monthOfYear && key.year == getSelectedMonth().year
			}
			.mapKeys { it.key.dayOfMonth }
			.let {
				(1..daysInMonth).map { day ->
					day to (it[day] ?: 0)
				}.toMap()
			}
	}

	val stageChart = dailyCounts.mapNotNull(ChartBuilder())
	val stageSummaries = stageChart.mapNotNull(StageGrouper())

	val selectedMonthSource: MutableLiveData<YearMonth>
		get() = selectedMonth

	fun getSelectedMonth(): YearMonth = selectedMonth.value ?: YearMonth()

	fun refresh() {
		// Assigns the current value again so that observers of selectedMonth receive it once more.
		selectedMonth.value = selectedMonth.value
	}

	// True when no entry of the map falls into the selected month
	private fun hasNoEntriesInMonth(map: Map<DateTime, Int>): Boolean {
		val month = selectedMonth.value ?: YearMonth.now()

		return map.isEmpty() || map.none {
			it.key.year == month.year && it.key.monthOfYear == month.monthOfYear
		}
	}

	private class StageGrouper : (ActivityChart) -> List<StageSummary> {
		/**
		 * reversed() puts the stages in ascending order, so last() finds the highest stage whose
		 * minCount the value reaches. With thresholds 7, 4, 1 and 0, a day of 8 goes to level 3
		 * and a day of 0 goes to level 0. Ratio is that stage's day count divided by the number of
		 * days, and stages with no days are left out.
		 */
		override fun invoke(data: ActivityChart): List<StageSummary> = data.data.values
			.groupBy { value ->
				data.stages.reversed().last { stage ->
					value >= stage.minCount
				}
			}
			.mapValues { it.value.size }
			.mapValues { StageSummary(it.value, it.key, it.value / data.data.size.toDouble()) }
			.values
			.sortedWith(StageComparator())

		private class StageComparator : Comparator<StageSummary> {
			// Sorts from the highest level down.
			override fun compare(a: StageSummary, b: StageSummary): Int = compareValues(b.stage.level, a.stage.level)
		}
	}

	private class ChartBuilder : (Map<Int, Int>) -> ActivityChart {
		override fun invoke(data: Map<Int, Int>): ActivityChart {
			val maxValue = data.values.maxOrNull() ?: 0
			// With maxValue 10 this gives 3 steps of round(3.33) = 3. With maxValue 2 it gives 2
			// steps of 1, and with maxValue 0 only level 0 remains.
			val (stepCount, stepSize) = if (maxValue < 4) {
				maxValue to 1
			} else {
				3 to (maxValue / 3.toFloat()).roundToInt()
			}
			// Stages are listed from the highest level down to level 0
			val stages = (stepCount downTo 0).map {
				// With stepSize 3, level 3 is min 7 max 0, level 2 is 4..7, level 1 is 1..4 and
				// level 0 is 0..0. The top level and level 0 get maxCount 0.
				Stage(
					it,
					if (it == 0) 0 else (it - 1) * stepSize + 1,
					if (it == stepCount || it == 0) 0 else it * stepSize + 1
				)
			}

			return ActivityChart(stepSize, stages, data)
		}
	}

	class ActivityChart constructor(private val stepSize: Int, val stages: List<Stage>, val data: Map<Int, Int>)
	class StageSummary constructor(val count: Int, val stage: Stage, val ratio: Double)
	class Stage constructor(val level: Int, val minCount: Int, val maxCount: Int)
}
