/*
 * A Koin module that registers the app's storage singletons: six named stores built through
 * DataStoreRegistry, the Room database with one binding per DAO, DatabaseTransactions and
 * UploadRepository. Each store is handed to the registry as a key plus a factory lambda, so the
 * store classes are built by that lambda. Koin creates every single once, on first request, and
 * shares it.
 */
package app.di2

import androidx.room.Room
import app.chats.converter.DatabaseTransactions
import app.datastore.DataStoreRegistry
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
import co.quateto.database.AppDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import storage.LocalFileDataStore

val storageModule = module {
    // The registry lambda receives (context, scope, json), while the store constructors take json
    // before scope, so the arguments are reordered in each call; keep that order when adding a
    // store.
    single { get<DataStoreRegistry>().getOrCreateStore("s3_store") { context, scope, json -> S3Store(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("profile_store") { context, scope, json -> ProfileStore(context, json, scope) } }
    // The key matches the fileName that IdTokenStore passes to its base class.
    single { get<DataStoreRegistry>().getOrCreateStore("id_token_store") { context, scope, json -> IdTokenStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("plan_store") { context, scope, json -> PlanStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("user_store") { context, scope, json -> UserStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("local_file_store") { context, scope, json -> LocalFileDataStore(context, json, scope) } }

    // The Room database, built once from the application context, and each of its DAOs as its own
    // singleton, so repositories inject the DAO they read and write.
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "app_database").build() }
    // get<AppDatabase>() resolves the database single above, so the first DAO request builds the
    // database, and every DAO comes from that same instance.
    single<AnnotationDao> { get<AppDatabase>().annotationDao() }
    single<AuthorDao> { get<AppDatabase>().authorDao() }
    single<BookmarkDao> { get<AppDatabase>().bookmarkDao() }
    single<ChapterDao> { get<AppDatabase>().chapterDao() }
    single<CoverDao> { get<AppDatabase>().coverDao() }
    single<DownloadDao> { get<AppDatabase>().downloadDao() }
    single<FolderDao> { get<AppDatabase>().folderDao() }
    single<HistoryDao> { get<AppDatabase>().historyDao() }
    single<ImageDao> { get<AppDatabase>().imageDao() }
    single<LabelDao> { get<AppDatabase>().labelDao() }
    single<NoteDao> { get<AppDatabase>().noteDao() }
    single<PageDao> { get<AppDatabase>().pageDao() }
    single<QuoteDao> { get<AppDatabase>().quoteDao() }
    single<ReadingDao> { get<AppDatabase>().readingDao() }
    single<SearchDao> { get<AppDatabase>().searchDao() }
    single<SettingDao> { get<AppDatabase>().settingDao() }
    single<ShelfDao> { get<AppDatabase>().shelfDao() }
    single<TagDao> { get<AppDatabase>().tagDao() }
    single<TocDao> { get<AppDatabase>().tocDao() }
    // The single constructor argument is resolved by type from this or another loaded module.
    single { DatabaseTransactions(get()) }
    // Referenced by its fully qualified name with no import and built with no injected
    // dependencies.
    single { upload.UploadRepository() }
}
