package app.threshold

import app.mapping.ValueMapper

class ThresholdLookup (private val thresholds: Array<Pair<Int, Int>>) : ValueMapper() {
    /**
     * The first pair whose bound key meets wins; no match gives 0.
     */
    override fun lookup(key: Int) = thresholds.firstOrNull { key >= it.first }?.second ?: 0

    // Thresholds are fixed, so incoming data is ignored.
    override fun populate(data: MutableMap<Int, Int>) {}
}
