/*
 * Hands out increasing transaction numbers and keeps the counter across state save and restore
 * through a Bundle.
 */
package transition

import android.os.Bundle

/**
 * Tracks transaction numbers
 */
internal class TransactionIndexer {
    private var currentIndex: Int = 0

    /**
     * Returns the next index
     */
    fun nextIndex(): Int {
        // Pre-increment means the first index returned is 1, not 0.
        return ++currentIndex
    }

    fun restoreState(savedInstanceState: Bundle) {
        // getInt gives 0 if the key is absent, which resets numbering to start at 1.
        currentIndex = savedInstanceState.getInt("TransactionIndexer.currentIndex")
    }

    fun saveState(outState: Bundle) {
        outState.putInt("TransactionIndexer.currentIndex", currentIndex)
    }
}
