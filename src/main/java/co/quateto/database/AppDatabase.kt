/*
 * Declares the Room database, where Room supplies the implementation of each abstract DAO getter.
 * It adds one transaction helper that turns any failure into a logged null instead of an
 * exception.
 */
package co.quateto.database

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import app.db.dao.AnnotationDao
import app.db.dao.AuthorDao
import app.db.dao.BookmarkDao
import app.db.dao.ChapterDao
import app.db.dao.CoverDao
import app.db.dao.DownloadDao
import app.db.dao.FolderDao
import app.db.dao.HistoryDao
import app.db.dao.ImageDao
import app.db.dao.LabelDao
import app.db.dao.NoteDao
import app.db.dao.PageDao
import app.db.dao.QuoteDao
import app.db.dao.ReadingDao
import app.db.dao.SearchDao
import app.db.dao.SettingDao
import app.db.dao.ShelfDao
import app.db.dao.TagDao
import app.db.dao.TocDao
import logging.ThrowableLogger

/**
 * Subclasses are abstract, so instances come from Room's database builder rather than a
 * constructor.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun chapterDao(): ChapterDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun imageDao(): ImageDao
    abstract fun readingDao(): ReadingDao
    abstract fun folderDao(): FolderDao
    abstract fun labelDao(): LabelDao
    abstract fun authorDao(): AuthorDao
    abstract fun shelfDao(): ShelfDao
    abstract fun quoteDao(): QuoteDao
    abstract fun searchDao(): SearchDao
    abstract fun downloadDao(): DownloadDao
    abstract fun tocDao(): TocDao
    abstract fun annotationDao(): AnnotationDao
    abstract fun pageDao(): PageDao
    abstract fun tagDao(): TagDao
    abstract fun noteDao(): NoteDao
    abstract fun settingDao(): SettingDao
    abstract fun historyDao(): HistoryDao
    abstract fun coverDao(): CoverDao

    /**
     * The exception escapes withTransaction before this catch sees it, so Room has already rolled
     * the transaction back. Any Throwable is caught, including one thrown by block itself, and
     * null is returned. So callers cannot tell a failure from a block that returns null.
     */
    suspend fun <R> withTransactionCatching(block: suspend () -> R): R? = try {
        withTransaction(block)
    } catch (e: Throwable) {
        ThrowableLogger.log(e)
        null
    }
}
