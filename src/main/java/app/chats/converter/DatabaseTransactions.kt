/*
 * Wraps an AppDatabase for transactional suspend blocks; closeQuietly clears every table and
 * swallows any exception thrown.
 */
package app.chats.converter

import co.quateto.database.AppDatabase

class DatabaseTransactions(private val roomDatabase: AppDatabase) {

    suspend fun <R> runInTransaction(block: suspend () -> R): R? {
        return roomDatabase.withTransactionCatching(block)
    }

    fun closeQuietly() {
        runCatching { roomDatabase.clearAllTables() }
    }
}
