/*
 * Hands out the app's DAO objects, creates and drops the 24 tables, checks an opened file against
 * the expected schema, and empties all tables on request. createOpenHelper() wraps a
 * RoomOpenHelper delegate whose callbacks run when the file is created, rebuilt destructively,
 * migrated, opened or validated. onOpen() records the connection, turns on foreign keys and starts
 * the invalidation tracker before user callbacks run. Each DAO getter builds its object once under
 * a lock on this instance and caches it in a volatile field. clearAllTables() reaches the file
 * through the same open helper, so calling it may open the database first.
 */
package co.quateto.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.dao.AnnotationDao;
import app.db.dao.AssignedUserDaoImpl;
import app.db.dao.AuthorDao;
import app.db.dao.BookmarkDao;
import app.db.dao.CallDaoImpl;
import app.db.dao.CallParticipantDaoImpl;
import app.db.dao.ChapterDao;
import app.db.dao.ChatDaoImpl;
import app.db.dao.ChatGroupTagDaoImpl;
import app.db.dao.ChatMemberDaoImpl;
import app.db.dao.ClientContactDaoImpl;
import app.db.dao.ClientDaoImpl;
import app.db.dao.CoverDao;
import app.db.dao.DealProductDaoImpl;
import app.db.dao.DealResponsibleDaoImpl;
import app.db.dao.DownloadDao;
import app.db.dao.FolderDao;
import app.db.dao.HistoryDao;
import app.db.dao.ImageDao;
import app.db.dao.LabelDao;
import app.db.dao.MessageDaoImpl;
import app.db.dao.NoteDao;
import app.db.dao.OrganizationClientDaoImpl;
import app.db.dao.OrganizationDaoImpl;
import app.db.dao.PageDao;
import app.db.dao.ProductDao;
import app.db.dao.PropertyDaoImpl;
import app.db.dao.QuoteDao;
import app.db.dao.ReactionDaoImpl;
import app.db.dao.ReadingDao;
import app.db.dao.SearchDao;
import app.db.dao.SettingDao;
import app.db.dao.ShelfDao;
import app.db.dao.TagDao;
import app.db.dao.TagDaoImpl;
import app.db.dao.ThreadDaoImpl;
import app.db.dao.TocDao;
import app.db.dao.UserDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database class for schema version 102. It holds one lazily built DAO per getter, clears
 * every table in clearAllTables(), and builds the open helper in createOpenHelper(). Four table
 * lists must stay in step: the 24 tables created in the delegate's createAllTables(), the DELETEs
 * in clearAllTables(), the names in createInvalidationTracker(), and the DROPs in the delegate's
 * dropAllTables().
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Holds the AnnotationDao that annotationDao() builds as an OrganizationDaoImpl. Like every
     * DAO field here, it starts null and is written at most once, inside synchronized(this).
     * volatile lets the getter's unlocked first read see the finished object rather than one that
     * is still being constructed by another thread.
     */
    private volatile AnnotationDao importantMessageDao;

    /**
     * Holds the AuthorDao that authorDao() builds as a ClientContactDaoImpl; null until that
     * getter first runs.
     */
    private volatile AuthorDao clientContactDao;

    /**
     * Holds the BookmarkDao that bookmarkDao() builds as a CallDaoImpl; null until that getter
     * first runs.
     */
    private volatile BookmarkDao callDao;

    /**
     * Holds the ChapterDao that chapterDao() builds as an AssignedUserDaoImpl; null until that
     * getter first runs.
     */
    private volatile ChapterDao attachDao;

    /**
     * Holds the CoverDao that coverDao() builds as a UserDaoImpl; null until that getter first
     * runs.
     */
    private volatile CoverDao reactionDao;

    /**
     * Holds the DownloadDao that downloadDao() builds as a MessageDaoImpl; null until that getter
     * first runs.
     */
    private volatile DownloadDao dealClientDao;

    /**
     * Holds the FolderDao that folderDao() builds as a ChatGroupTagDaoImpl; null until that getter
     * first runs.
     */
    private volatile FolderDao chatGroupTagDao;

    /**
     * Holds the HistoryDao that historyDao() builds as a ThreadDaoImpl; null until that getter
     * first runs.
     */
    private volatile HistoryDao productDao;

    /**
     * Holds the ImageDao that imageDao() builds as a CallParticipantDaoImpl; null until that
     * getter first runs.
     */
    private volatile ImageDao callParticipantDao;

    /**
     * Holds the LabelDao that labelDao() builds as a ChatMemberDaoImpl; null until that getter
     * first runs.
     */
    private volatile LabelDao chatMemberDao;

    /**
     * Holds the NoteDao that noteDao() builds as a ReactionDaoImpl; null until that getter first
     * runs.
     */
    private volatile NoteDao organizationDao;

    /**
     * Holds the PageDao that pageDao() builds as a ProductDao; null until that getter first runs.
     */
    private volatile PageDao messageDao;

    /**
     * Holds the QuoteDao that quoteDao() builds as a DealProductDaoImpl; null until that getter
     * first runs.
     */
    private volatile QuoteDao draftDao;

    /**
     * Holds the ReadingDao that readingDao() builds as a ChatDaoImpl; null until that getter first
     * runs.
     */
    private volatile ReadingDao chatDao;

    /**
     * Holds the SearchDao that searchDao() builds as a DealResponsibleDaoImpl; null until that
     * getter first runs.
     */
    private volatile SearchDao dealDao;

    /**
     * Holds the SettingDao that settingDao() builds as a TagDaoImpl; null until that getter first
     * runs.
     */
    private volatile SettingDao propertyDao;

    /**
     * Holds the ShelfDao that shelfDao() builds as a ClientDaoImpl; null until that getter first
     * runs.
     */
    private volatile ShelfDao clientDao;

    /**
     * Holds the TagDao that tagDao() builds as a PropertyDaoImpl; null until that getter first
     * runs.
     */
    private volatile TagDao organizationClientDao;

    /**
     * Holds the TocDao that tocDao() builds as an OrganizationClientDaoImpl; null until that
     * getter first runs.
     */
    private volatile TocDao dealProductDao;

    /**
     * Returns the single ChapterDao for this database. On first use it creates an
     * AssignedUserDaoImpl that is given this instance. It uses double-checked locking: an unlocked
     * read serves the common case, and a locked re-check makes sure that two threads racing on the
     * first call still end up sharing one object. The other eighteen getters repeat this pattern
     * with their own field and class.
     */
    @Override
    public ChapterDao chapterDao() {
        // Fast path. attachDao is never reset once it is set, so every call after the first
        // returns here without taking the lock.
        if (this.attachDao != null) {
            return this.attachDao;
        } else {
            // The lock is this database object, and all nineteen getters share it. First-time
            // creation of different DAOs therefore runs one at a time, and any other code that
            // locks on this instance waits as well.
            synchronized(this) {
                // Re-check under the lock. If threads A and B both saw null on the fast path, A
                // creates the object and B then finds it non-null here, so B returns A's instance
                // instead of building a second one.
                if(this.attachDao == null) {
                    this.attachDao = new AssignedUserDaoImpl(this);
                }
                // The return happens while the lock is still held, so the caller receives
                // whichever instance was stored, even if another thread created it.
                return this.attachDao;
            }
        }
    }

    /**
     * Returns the single BookmarkDao. A CallDaoImpl is built on the first call and cached in
     * callDao, using the same unlocked check and locked re-check as chapterDao().
     */
    @Override
    public BookmarkDao bookmarkDao() {
        // Once callDao is non-null it stays that way for the life of this object, so this read
        // alone is enough after the first call.
        if (this.callDao != null) {
            return this.callDao;
        } else {
            synchronized(this) {
                if(this.callDao == null) {
                    this.callDao = new CallDaoImpl(this);
                }
                return this.callDao;
            }
        }
    }

    /**
     * Returns the single ImageDao. A CallParticipantDaoImpl is built on first use and cached in
     * callParticipantDao.
     */
    @Override
    public ImageDao imageDao() {
        if (this.callParticipantDao != null) {
            return this.callParticipantDao;
        } else {
            synchronized(this) {
                // Trace: on the first imageDao() call the field is null, so a
                // CallParticipantDaoImpl is built and stored. Every later call, from any thread,
                // gets that same object back through the fast path above.
                if(this.callParticipantDao == null) {
                    this.callParticipantDao = new CallParticipantDaoImpl(this);
                }
                return this.callParticipantDao;
            }
        }
    }

    /**
     * Returns the single ReadingDao. A ChatDaoImpl is built on first use and cached in chatDao,
     * following the same locking steps as the other getters.
     */
    @Override
    public ReadingDao readingDao() {
        if (this.chatDao != null) {
            return this.chatDao;
        } else {
            synchronized(this) {
                // The null test must stay inside the lock. Without it, two threads that both
                // passed the outer check would each construct a ChatDaoImpl, and callers would
                // hold different objects.
                if(this.chatDao == null) {
                    this.chatDao = new ChatDaoImpl(this);
                }
                return this.chatDao;
            }
        }
    }

    /**
     * Returns the single FolderDao. A ChatGroupTagDaoImpl is built on first use and cached in
     * chatGroupTagDao.
     */
    @Override
    public FolderDao folderDao() {
        if (this.chatGroupTagDao != null) {
            return this.chatGroupTagDao;
        } else {
            synchronized(this) {
                if(this.chatGroupTagDao == null) {
                    this.chatGroupTagDao = new ChatGroupTagDaoImpl(this);
                }
                return this.chatGroupTagDao;
            }
        }
    }

    /**
     * Returns the single LabelDao. A ChatMemberDaoImpl is built on first use and cached in
     * chatMemberDao.
     */
    @Override
    public LabelDao labelDao() {
        if (this.chatMemberDao != null) {
            return this.chatMemberDao;
        } else {
            synchronized(this) {
                if(this.chatMemberDao == null) {
                    this.chatMemberDao = new ChatMemberDaoImpl(this);
                }
                return this.chatMemberDao;
            }
        }
    }

    /**
     * Returns the single AuthorDao. A ClientContactDaoImpl is built on first use and cached in
     * clientContactDao.
     */
    @Override
    public AuthorDao authorDao() {
        if (this.clientContactDao != null) {
            return this.clientContactDao;
        } else {
            synchronized(this) {
                if(this.clientContactDao == null) {
                    this.clientContactDao = new ClientContactDaoImpl(this);
                }
                return this.clientContactDao;
            }
        }
    }

    /**
     * Returns the single ShelfDao. A ClientDaoImpl is built on first use and cached in clientDao.
     */
    @Override
    public ShelfDao shelfDao() {
        if (this.clientDao != null) {
            return this.clientDao;
        } else {
            synchronized(this) {
                if(this.clientDao == null) {
                    this.clientDao = new ClientDaoImpl(this);
                }
                return this.clientDao;
            }
        }
    }

    /**
     * Returns the single QuoteDao. A DealProductDaoImpl is built on first use and cached in
     * draftDao.
     */
    @Override
    public QuoteDao quoteDao() {
        if (this.draftDao != null) {
            return this.draftDao;
        } else {
            synchronized(this) {
                if(this.draftDao == null) {
                    this.draftDao = new DealProductDaoImpl(this);
                }
                return this.draftDao;
            }
        }
    }

    /**
     * Returns the single SearchDao. A DealResponsibleDaoImpl is built on first use and cached in
     * dealDao.
     */
    @Override
    public SearchDao searchDao() {
        if (this.dealDao != null) {
            return this.dealDao;
        } else {
            synchronized(this) {
                if(this.dealDao == null) {
                    this.dealDao = new DealResponsibleDaoImpl(this);
                }
                return this.dealDao;
            }
        }
    }

    /**
     * Returns the single DownloadDao. A MessageDaoImpl is built on first use and cached in
     * dealClientDao.
     */
    @Override
    public DownloadDao downloadDao() {
        if (this.dealClientDao != null) {
            return this.dealClientDao;
        } else {
            synchronized(this) {
                if(this.dealClientDao == null) {
                    this.dealClientDao = new MessageDaoImpl(this);
                }
                return this.dealClientDao;
            }
        }
    }

    /**
     * Returns the single TocDao. An OrganizationClientDaoImpl is built on first use and cached in
     * dealProductDao.
     */
    @Override
    public TocDao tocDao() {
        if (this.dealProductDao != null) {
            return this.dealProductDao;
        } else {
            synchronized(this) {
                if(this.dealProductDao == null) {
                    this.dealProductDao = new OrganizationClientDaoImpl(this);
                }
                return this.dealProductDao;
            }
        }
    }

    /**
     * Returns the single AnnotationDao. An OrganizationDaoImpl is built on first use and cached in
     * importantMessageDao.
     */
    @Override
    public AnnotationDao annotationDao() {
        if (this.importantMessageDao != null) {
            return this.importantMessageDao;
        } else {
            synchronized(this) {
                if(this.importantMessageDao == null) {
                    this.importantMessageDao = new OrganizationDaoImpl(this);
                }
                return this.importantMessageDao;
            }
        }
    }

    /**
     * Returns the single PageDao. A ProductDao is built on first use and cached in messageDao.
     */
    @Override
    public PageDao pageDao() {
        if (this.messageDao != null) {
            return this.messageDao;
        } else {
            synchronized(this) {
                if(this.messageDao == null) {
                    this.messageDao = new ProductDao(this);
                }
                return this.messageDao;
            }
        }
    }

    /**
     * Returns the single TagDao. A PropertyDaoImpl is built on first use and cached in
     * organizationClientDao.
     */
    @Override
    public TagDao tagDao() {
        if (this.organizationClientDao != null) {
            return this.organizationClientDao;
        } else {
            synchronized(this) {
                if(this.organizationClientDao == null) {
                    this.organizationClientDao = new PropertyDaoImpl(this);
                }
                return this.organizationClientDao;
            }
        }
    }

    /**
     * Returns the single NoteDao. A ReactionDaoImpl is built on first use and cached in
     * organizationDao.
     */
    @Override
    public NoteDao noteDao() {
        if (this.organizationDao != null) {
            return this.organizationDao;
        } else {
            synchronized(this) {
                if(this.organizationDao == null) {
                    this.organizationDao = new ReactionDaoImpl(this);
                }
                return this.organizationDao;
            }
        }
    }

    /**
     * Returns the single SettingDao. A TagDaoImpl is built on first use and cached in propertyDao.
     */
    @Override
    public SettingDao settingDao() {
        if (this.propertyDao != null) {
            return this.propertyDao;
        } else {
            synchronized(this) {
                if(this.propertyDao == null) {
                    this.propertyDao = new TagDaoImpl(this);
                }
                return this.propertyDao;
            }
        }
    }

    /**
     * Returns the single HistoryDao. A ThreadDaoImpl is built on first use and cached in
     * productDao.
     */
    @Override
    public HistoryDao historyDao() {
        if (this.productDao != null) {
            return this.productDao;
        } else {
            synchronized(this) {
                if(this.productDao == null) {
                    this.productDao = new ThreadDaoImpl(this);
                }
                return this.productDao;
            }
        }
    }

    /**
     * Returns the single CoverDao. A UserDaoImpl is built on first use and cached in reactionDao;
     * it is the last of the nineteen lazily built DAOs.
     */
    @Override
    public CoverDao coverDao() {
        if (this.reactionDao != null) {
            return this.reactionDao;
        } else {
            synchronized(this) {
                if(this.reactionDao == null) {
                    this.reactionDao = new UserDaoImpl(this);
                }
                return this.reactionDao;
            }
        }
    }

    /**
     * Deletes every row from all 24 tables in one transaction, keeps the table definitions, then
     * checkpoints and compacts the file. If any DELETE throws, setTransactionSuccessful() is
     * skipped and endTransaction() rolls back all the deletes. The finally block still restores
     * foreign keys and checkpoints, and the exception then propagates to the caller.
     */
    @Override
    public void clearAllTables() {
        // assertNotMainThread() throws when this is called on the main thread, unless main-thread
        // queries were allowed when the database was built. That keeps the deletes and the VACUUM
        // below off the UI thread.
        super.assertNotMainThread();
        // getWritableDatabase() may have to open the file first. In that case onOpen(), and
        // onCreate() or migration if needed, run before any DELETE here.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // Older devices cannot defer foreign keys, so they are switched off while clearing.
        final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!_supportsDeferForeignKeys) {
                // SQLite ignores a change to foreign_keys made while a transaction is open. This
                // statement must stay ahead of super.beginTransaction() and its counterpart must stay after
                // super.endTransaction(); otherwise enforcement would stay on during the deletes.
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            // SQLite switches defer_foreign_keys back off at every COMMIT or ROLLBACK. Setting it
            // just after the transaction begins therefore limits the deferral to these deletes.
            super.beginTransaction();
            if (_supportsDeferForeignKeys) {
                // With deferral on, ordinary foreign key checks wait until commit, when every
                // table is already empty. ON DELETE RESTRICT is the exception: SQLite checks it at
                // once even when checks are deferred. That is why chats, organizations and
                // products, whose user links use RESTRICT, are deleted below before users.
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // attaches references messages and users with CASCADE, so the later deletes of those
            // tables would empty it anyway when enforcement is on. Clearing it first leaves those
            // cascades nothing to do.
            _db.execSQL("DELETE FROM `attaches`");
            _db.execSQL("DELETE FROM `calls`");
            _db.execSQL("DELETE FROM `call_participants`");
            // chats must be emptied before users, because its owner_id and interlocutor_id point
            // at users with RESTRICT. With enforcement on, this delete also cascades into
            // chat_group_tags, chat_members, drafts and deals, and from deals into deal_clients
            // and deal_responsible.
            _db.execSQL("DELETE FROM `chats`");
            // threads, clients, deal_products, properties, tags and assigned_user declare no
            // foreign keys of their own. No constraint can block their rows, so their position in
            // this sequence does not matter to SQLite.
            _db.execSQL("DELETE FROM `threads`");
            _db.execSQL("DELETE FROM `chat_group_tags`");
            _db.execSQL("DELETE FROM `chat_members`");
            _db.execSQL("DELETE FROM `client_contacts`");
            // Deleting clients cascades into any calls, client_contacts and organization_clients
            // rows still present. Those tables are either listed earlier or cleared later in this
            // sequence, so they end up empty either way.
            _db.execSQL("DELETE FROM `clients`");
            _db.execSQL("DELETE FROM `drafts`");
            _db.execSQL("DELETE FROM `deals`");
            _db.execSQL("DELETE FROM `deal_clients`");
            _db.execSQL("DELETE FROM `deal_products`");
            _db.execSQL("DELETE FROM `important_messages`");
            // messages is the parent of attaches, important_messages and reactions. Its key is the
            // pair (id, uuid), but those children point at id alone, which works through the
            // unique index on id.
            _db.execSQL("DELETE FROM `messages`");
            _db.execSQL("DELETE FROM `organization_clients`");
            // organizations must go before users, because organizations.user_id points at users
            // with RESTRICT. A remaining organization that names a user would make the users
            // delete fail.
            _db.execSQL("DELETE FROM `organizations`");
            _db.execSQL("DELETE FROM `properties`");
            // products must also precede users, since products.user_id points at users with
            // RESTRICT.
            _db.execSQL("DELETE FROM `products`");
            _db.execSQL("DELETE FROM `reactions`");
            _db.execSQL("DELETE FROM `tags`");
            // By this point every table that points at users with RESTRICT is already empty, so
            // this delete can pass. Child tables that point at users with CASCADE and still hold
            // rows, such as deal_responsible, lose those rows here as well.
            _db.execSQL("DELETE FROM `users`");
            _db.execSQL("DELETE FROM `deal_responsible`");
            _db.execSQL("DELETE FROM `assigned_user`");
            // Success is marked only after all 24 deletes have run. If any of them throws first,
            // the whole clear is undone and the tables keep their rows.
            super.setTransactionSuccessful();
        } finally {
            // endTransaction() commits or rolls back. On commit, the deferred foreign key checks
            // run against tables that are now empty, so none of them can fail.
            super.endTransaction();
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside an open transaction. VACUUM therefore runs only when
            // inTransaction() returns false; otherwise the pages freed by the deletes stay in the file until
            // a later VACUUM.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * The names here must be exactly the 24 tables created in createAllTables(). A table missing from this list
     * would never report changes to observers of its data.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty: the tracker gets no shadow-table entries and no views to expand
        // into their base tables, so only the names listed below are tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Observers subscribe by these exact strings, so renaming a table in createAllTables()
        // means renaming it here as well, in the clearAllTables() deletes and in the
        // dropAllTables() drops.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "attaches","calls","call_participants","chats","threads","chat_group_tags","chat_members","client_contacts","clients","drafts","deals","deal_clients","deal_products","important_messages","messages","organization_clients","organizations","properties","products","reactions","tags","users","deal_responsible","assigned_user");
    }

    /**
     * Builds the SQLite open helper for this database. A RoomOpenHelper, carrying the delegate
     * below and two schema hashes, becomes the callback of a helper made by the configured
     * factory. The file is not opened here. It is opened on the first request for a readable or
     * writable database, and that is when the delegate methods run.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 102 is the version this helper treats as current. A file at any other version goes
        // through RoomOpenHelper's migration handling before the validation in onValidateSchema() runs.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(102) {
            // Runs when a new file is created, and again after dropAllTables() during a
            // destructive rebuild. CREATE ... IF NOT EXISTS keeps each statement from failing if a
            // table or index already exists, but it also leaves any existing definition as it is.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // A child table can be created before its parent, as attaches is before messages
                // and users. SQLite accepts a REFERENCES clause naming a table that does not exist
                // yet and resolves it only when rows are written.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `attaches` (`id` INTEGER NOT NULL, `key` TEXT NOT NULL, `name` TEXT NOT NULL, `file_type` TEXT NOT NULL, `message_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `size` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT, `url` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // These two indexes cover both foreign key columns of attaches. When a message or
                // user is deleted and the CASCADE fires, SQLite can then find the matching
                // attaches rows by index.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_attaches_message_id` ON `attaches` (`message_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_attaches_user_id` ON `attaches` (`user_id`)");
                // calls links only client_id, a nullable column, to clients. chat_id, message_id,
                // thread_id and the inbox columns are plain integers with no constraint, so SQLite
                // never checks them against other tables. A NULL client_id skips the check.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` INTEGER NOT NULL, `phone_number` TEXT, `duration` INTEGER, `wait_time` INTEGER, `missed` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `direction` TEXT, `recorded` INTEGER, `comment` TEXT, `virtual_phone_id` INTEGER, `virtual_phone_number` TEXT, `virtual_phone_name` TEXT, `spam` INTEGER, `comment_created_at` TEXT, `client_id` INTEGER, `permissions_listen` INTEGER NOT NULL, `permissions_comment` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `message_id` INTEGER NOT NULL, `thread_id` INTEGER, `inbox_contact_id` INTEGER NOT NULL, `inbox_id` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_calls_client_id` ON `calls` (`client_id`)");
                // The key (call_id, user_id) allows one row per user per call, and inserting the
                // same pair twice violates it. Both parents cascade, so deleting either the call
                // or the user removes the row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `call_participants` (`call_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, PRIMARY KEY(`call_id`, `user_id`), FOREIGN KEY(`call_id`) REFERENCES `calls`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_participants_call_id` ON `call_participants` (`call_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_participants_user_id` ON `call_participants` (`user_id`)");
                // Both user links use ON DELETE RESTRICT: while foreign keys are on, deleting a
                // user that any chat names as owner or interlocutor fails at once. Both columns
                // are nullable, and a NULL in either one skips that check.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `token` TEXT NOT NULL, `archived` INTEGER NOT NULL, `discussion_center` INTEGER NOT NULL, `notification_channel` INTEGER NOT NULL, `channel` INTEGER NOT NULL, `subtype` TEXT NOT NULL, `personal` INTEGER NOT NULL, `support` INTEGER NOT NULL, `owner_id` INTEGER, `members_count` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `hidden` INTEGER, `mentioned` INTEGER NOT NULL, `is_member` INTEGER NOT NULL, `messages_count` INTEGER NOT NULL, `unread_messages_count` INTEGER NOT NULL, `last_read_message_id` INTEGER, `last_message_id` INTEGER, `parent_entity_id` INTEGER, `parent_entity_type` TEXT, `last_message_at` TEXT, `avatar_url` TEXT, `avatar_color` TEXT, `avatar_letters` TEXT NOT NULL, `interlocutor_id` INTEGER, `workspace_id` TEXT, `permission_write` INTEGER NOT NULL, `permission_invite` INTEGER NOT NULL, `permission_kick` INTEGER NOT NULL, `permission_transfer` INTEGER NOT NULL, `permission_edit` INTEGER NOT NULL, `permission_archive` INTEGER NOT NULL, `permission_leave` INTEGER NOT NULL, `permission_hide` INTEGER NOT NULL, `permission_delete` INTEGER NOT NULL, `manager_ids` TEXT NOT NULL, `member_ids` TEXT NOT NULL, `without_tag_member_ids` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`owner_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`interlocutor_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chats_owner_id` ON `chats` (`owner_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chats_interlocutor_id` ON `chats` (`interlocutor_id`)");
                // threads has no foreign keys, so its chat_id and message_id are stored without
                // being checked against chats or messages.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`id` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `message_id` INTEGER NOT NULL, `message_chat_id` INTEGER NOT NULL, `updated_at` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // Only chat_id is enforced, with CASCADE. tag_id has no foreign key to tags, so a
                // tag id that exists nowhere is still accepted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_group_tags` (`chat_id` INTEGER NOT NULL, `tag_id` INTEGER NOT NULL, PRIMARY KEY(`chat_id`, `tag_id`), FOREIGN KEY(`chat_id`) REFERENCES `chats`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_group_tags_chat_id` ON `chat_group_tags` (`chat_id`)");
                // Same shape as call_participants: one row per (chat_id, user_id) pair, removed
                // when either the chat or the user is deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_members` (`chat_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, PRIMARY KEY(`chat_id`, `user_id`), FOREIGN KEY(`chat_id`) REFERENCES `chats`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_members_chat_id` ON `chat_members` (`chat_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_members_user_id` ON `chat_members` (`user_id`)");
                // All four columns form the key, so a client may store several contacts of the
                // same type as long as id or value differs. Only an exact duplicate of all four
                // values is rejected.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `client_contacts` (`id` INTEGER NOT NULL, `client_id` INTEGER NOT NULL, `type` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`, `client_id`, `type`, `value`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_client_contacts_client_id` ON `client_contacts` (`client_id`)");
                // clients declares no foreign keys. organization_id and user_id are not checked,
                // and the only enforced link between clients and organizations is the
                // organization_clients table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`id` INTEGER NOT NULL, `order_number` TEXT NOT NULL, `full_name` TEXT NOT NULL, `organization_id` INTEGER, `address` TEXT, `additional` TEXT, `created_at` TEXT, `archived_at` TEXT, `full_name_lower` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `permission_archive` INTEGER NOT NULL, `permission_delete` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `inbox_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // chatId is both the key and the foreign key, so a chat has at most one draft row,
                // and that row is deleted with its chat.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `drafts` (`chatId` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`chatId`), FOREIGN KEY(`chatId`) REFERENCES `chats`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_drafts_chatId` ON `drafts` (`chatId`)");
                // A deal's id is also a foreign key to chats(id), so a deal can only be inserted
                // once a chat with the same id exists. Example: deleting chat 7 deletes deal 7,
                // and through their CASCADE keys also the deal_clients and deal_responsible rows
                // whose deal_id is 7.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `deals` (`id` INTEGER NOT NULL, `cost` REAL NOT NULL, `state` TEXT NOT NULL, `stage_id` INTEGER NOT NULL, `client_title` TEXT NOT NULL, `with_active_tasks` INTEGER, `responsible_users_count` INTEGER NOT NULL, `number` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `chats`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Only deal_id is enforced. client_id is indexed but not linked to clients.
                // Because type is part of the key, one client can be attached to the same deal
                // under different types.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `deal_clients` (`deal_id` INTEGER NOT NULL, `client_id` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`deal_id`, `client_id`, `type`), FOREIGN KEY(`deal_id`) REFERENCES `deals`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_deal_clients_deal_id` ON `deal_clients` (`deal_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_deal_clients_client_id` ON `deal_clients` (`client_id`)");
                // No foreign keys and no indexes, so deal_id and product_id are never checked
                // against deals or products, and deleting a deal does not touch its deal_products
                // rows.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `deal_products` (`deal_id` INTEGER NOT NULL, `product_id` INTEGER NOT NULL, `amount` REAL NOT NULL, PRIMARY KEY(`deal_id`, `product_id`))");
                // Only message_id is a foreign key. chat_id and chat_name are stored values that
                // are not checked against chats.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `important_messages` (`id` INTEGER NOT NULL, `message_id` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `chat_name` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_important_messages_message_id` ON `important_messages` (`message_id`)");
                // The key is the pair (id, uuid). messages declares no foreign keys, so chat_id,
                // user_id, thread_id and the previous, next and parent message columns are
                // unchecked integers.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `chat_id` INTEGER NOT NULL, `is_important` INTEGER NOT NULL, `is_reading` INTEGER NOT NULL, `is_read` INTEGER NOT NULL, `is_lightning` INTEGER NOT NULL, `is_shared` INTEGER NOT NULL, `token` TEXT, `content` TEXT NOT NULL, `created_at` TEXT NOT NULL, `edited_at` TEXT, `kind` INTEGER NOT NULL, `images_count` INTEGER NOT NULL, `files_count` INTEGER NOT NULL, `reactions_count` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `linked_id` INTEGER, `thread_id` INTEGER, `parent_message_id` INTEGER, `next_message_id` INTEGER NOT NULL, `prev_message_id` INTEGER NOT NULL, `link_preview_title` TEXT, `link_preview_description` TEXT, `link_preview_imageUrl` TEXT, `link_preview_domain` TEXT, `link_preview_originalLink` TEXT, `link_preview_url` TEXT, `link_preview_type` TEXT, PRIMARY KEY(`id`, `uuid`))");
                // The unique index on id alone is what lets attaches, important_messages and
                // reactions reference messages(id). SQLite requires the parent columns of a
                // foreign key to be the primary key or to carry a unique index, and id alone is
                // only part of the key. Without this index, writes to those child tables fail with
                // a foreign key mismatch error. It also stops two rows from sharing an id, even
                // with different uuids.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_id` ON `messages` (`id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id` ON `messages` (`chat_id`)");
                // Join table between organizations and clients. A pair is stored once, and the row
                // goes away when either side is deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `organization_clients` (`organization_id` INTEGER NOT NULL, `client_id` INTEGER NOT NULL, PRIMARY KEY(`organization_id`, `client_id`), FOREIGN KEY(`organization_id`) REFERENCES `organizations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_organization_clients_organization_id` ON `organization_clients` (`organization_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_organization_clients_client_id` ON `organization_clients` (`client_id`)");
                // organizations.user_id is nullable and points at users with RESTRICT, so deleting
                // a user still named here fails while foreign keys are on.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `organizations` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `inn` TEXT NOT NULL, `lower_name` TEXT NOT NULL, `created_at` TEXT, `user_id` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_organizations_id` ON `organizations` (`id`)");
                // The key (id, owner_id) lets one id repeat across owners. owner_id is not linked
                // to any table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `properties` (`id` INTEGER NOT NULL, `owner_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `data_type` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `field` TEXT NOT NULL, `string_value` TEXT, PRIMARY KEY(`id`, `owner_id`))");
                // products.user_id is nullable and points at users with RESTRICT, just like
                // organizations.user_id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `format_order_number` TEXT NOT NULL, `price` REAL NOT NULL, `units` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `user_id` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                // The key order is (code, message_id, user_id): one user can add several different
                // codes to one message, but each code only once. The separate indexes on user_id
                // and message_id serve lookups by those columns, since neither is the leading key
                // column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `reactions` (`user_id` INTEGER NOT NULL, `message_id` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `code` TEXT NOT NULL, PRIMARY KEY(`code`, `message_id`, `user_id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_reactions_user_id` ON `reactions` (`user_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_reactions_message_id` ON `reactions` (`message_id`)");
                // tags is keyed by (id, property_id), where property_id is a TEXT column. It has
                // no foreign keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`id` INTEGER NOT NULL, `property_id` TEXT NOT NULL, `name` TEXT NOT NULL, `color_id` INTEGER NOT NULL, `color` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT, `count` INTEGER NOT NULL, PRIMARY KEY(`id`, `property_id`))");
                // users is the parent of attaches, call_participants, chat_members and
                // deal_responsible through CASCADE, and of chats, organizations and products
                // through RESTRICT. It declares no foreign keys of its own.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER NOT NULL, `name` TEXT, `last_name` TEXT, `display_name` TEXT NOT NULL, `nickname` TEXT, `email` TEXT, `phone` TEXT, `sip` TEXT, `avatar_url` TEXT, `avatar_color` TEXT NOT NULL, `avatar_letters` TEXT NOT NULL, `suspended` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, `last_seen` TEXT, `company_role` TEXT, `company_id` INTEGER, `company_name` TEXT, `department` TEXT, PRIMARY KEY(`id`))");
                // A two-column index on (id, nickname), in that order. The validation below
                // expects both columns with ascending order.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_users_id_nickname` ON `users` (`id`, `nickname`)");
                // Join table between deals and users. A pair is stored once, and the row is
                // deleted when either the deal or the user goes away.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `deal_responsible` (`deal_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, PRIMARY KEY(`deal_id`, `user_id`), FOREIGN KEY(`deal_id`) REFERENCES `deals`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_deal_responsible_deal_id` ON `deal_responsible` (`deal_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_deal_responsible_user_id` ON `deal_responsible` (`user_id`)");
                // Keyed by (entity_type, entity_id, user_id), so a user appears once per entity.
                // There are no foreign keys, so user_id is not checked against users.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `assigned_user` (`entity_type` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `entity_id` INTEGER NOT NULL, `display_name` TEXT NOT NULL, `avatar_color` TEXT NOT NULL, `avatar_letters` TEXT NOT NULL, `image_url` TEXT, PRIMARY KEY(`entity_type`, `entity_id`, `user_id`))");
                // room_master_table holds the schema identity hash. When the file is opened,
                // RoomOpenHelper reads it and compares it with the hash passed to its constructor
                // below to decide whether the file matches this schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps a single row. This string must equal the
                // first hash given to RoomOpenHelper, and both change together whenever the schema
                // changes.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44575a876f6bfa5fd82a0251313fbda7')");
            }

            // Runs during a destructive rebuild, when no migration path fits and destructive
            // fallback is allowed; RoomOpenHelper then recreates the tables through
            // createAllTables(). IF EXISTS keeps each DROP from failing on a file that never had
            // that table, so an older or partly built schema can still be cleared.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // If enforcement is on for this connection, SQLite runs an implicit DELETE before
                // each DROP, so the RESTRICT ordering from clearAllTables() applies here too. chats,
                // organizations and products are dropped before users for that reason.
                _db.execSQL("DROP TABLE IF EXISTS `attaches`");
                _db.execSQL("DROP TABLE IF EXISTS `calls`");
                _db.execSQL("DROP TABLE IF EXISTS `call_participants`");
                _db.execSQL("DROP TABLE IF EXISTS `chats`");
                _db.execSQL("DROP TABLE IF EXISTS `threads`");
                _db.execSQL("DROP TABLE IF EXISTS `chat_group_tags`");
                _db.execSQL("DROP TABLE IF EXISTS `chat_members`");
                _db.execSQL("DROP TABLE IF EXISTS `client_contacts`");
                _db.execSQL("DROP TABLE IF EXISTS `clients`");
                _db.execSQL("DROP TABLE IF EXISTS `drafts`");
                _db.execSQL("DROP TABLE IF EXISTS `deals`");
                _db.execSQL("DROP TABLE IF EXISTS `deal_clients`");
                _db.execSQL("DROP TABLE IF EXISTS `deal_products`");
                _db.execSQL("DROP TABLE IF EXISTS `important_messages`");
                _db.execSQL("DROP TABLE IF EXISTS `messages`");
                _db.execSQL("DROP TABLE IF EXISTS `organization_clients`");
                _db.execSQL("DROP TABLE IF EXISTS `organizations`");
                _db.execSQL("DROP TABLE IF EXISTS `properties`");
                _db.execSQL("DROP TABLE IF EXISTS `products`");
                _db.execSQL("DROP TABLE IF EXISTS `reactions`");
                _db.execSQL("DROP TABLE IF EXISTS `tags`");
                _db.execSQL("DROP TABLE IF EXISTS `users`");
                _db.execSQL("DROP TABLE IF EXISTS `deal_responsible`");
                _db.execSQL("DROP TABLE IF EXISTS `assigned_user`");
                // The entries of mCallbacks, when it is set, are called only after all 24 tables are
                // dropped, in list order. A null mCallbacks skips the loop.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        // Each callback receives the same connection after the tables are gone.
                        // Whatever it does runs before createAllTables() rebuilds them.
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Runs after createAllTables() on a new file and only forwards the connection to each
            // registered callback, in list order. A null mCallbacks means none were registered,
            // and nothing runs.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs every time the helper opens the file, after any create or migration step. The
            // connection is recorded in mDatabase first, so the tracker setup and callbacks that
            // follow can already reach it through this object.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                AppDatabase_Impl.this.mDatabase = _db;
                // SQLite starts each connection with foreign key enforcement off. Without this
                // line, none of the CASCADE or RESTRICT clauses in the schema would take effect.
                // It runs before internalInitInvalidationTracker(_db) and the loop below, so both of those see enforcement
                // already on.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares the invalidation tracker on this connection. Until this has run,
                // changes to the 24 tracked tables are not reported to observers.
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                // User callbacks come last, so their onOpen() sees foreign keys on and the tracker
                // ready.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Runs before any migration step. DBUtil.dropFtsSyncTriggers removes the content sync
            // triggers Room keeps for FTS tables, so migration statements run without them firing.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Compares each of the 24 tables, in createAllTables() order, with what
            // TableInfo.read() finds in the file. It returns a failing result for the first table
            // that differs, and later tables are not checked. In each TableInfo.Column the
            // arguments are the name, the type, a NOT NULL flag and a key position, where 0 means
            // the column is not in the key and 1, 2, 3 give its place in a composite key.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Every expected entry in this method must match the CREATE statements in createAllTables()
                // exactly, including key positions, nullability, foreign key actions and index
                // flags. Any schema change needs the same change here, together with a new version
                // and hash; otherwise an existing file fails validation.
                final HashMap<String, TableInfo.Column> _columnsAttaches = new HashMap<String, TableInfo.Column>(10);
                // id has key position 1 because it is the only key column. updated_at below is the
                // one attaches column passed false for NOT NULL, matching its bare TEXT in the
                // CREATE statement.
                _columnsAttaches.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAttaches.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
                _columnsAttaches.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsAttaches.put("file_type", new TableInfo.Column("file_type", "TEXT", true, 0, null, 1));
                _columnsAttaches.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0, null, 1));
                _columnsAttaches.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsAttaches.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                _columnsAttaches.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsAttaches.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, 1));
                _columnsAttaches.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
                // Each ForeignKey lists the parent table, the ON DELETE action, the ON UPDATE
                // action, the child columns and the parent columns. The keys sit in a HashSet, so
                // their order does not matter, but every value must match the file exactly.
                final HashSet<TableInfo.ForeignKey> _foreignKeysAttaches = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysAttaches.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", Arrays.asList("message_id"), Arrays.asList("id")));
                _foreignKeysAttaches.add(new TableInfo.ForeignKey("users", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                // Each Index gives its name, a unique flag, its columns and one sort order per
                // column. These non-unique indexes match the plain CREATE INDEX statements.
                final HashSet<TableInfo.Index> _indicesAttaches = new HashSet<TableInfo.Index>(2);
                _indicesAttaches.add(new TableInfo.Index("index_attaches_message_id", false, Arrays.asList("message_id"), Arrays.asList("ASC")));
                _indicesAttaches.add(new TableInfo.Index("index_attaches_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
                final TableInfo _infoAttaches = new TableInfo("attaches", _columnsAttaches, _foreignKeysAttaches, _indicesAttaches);
                // TableInfo.read() builds the same kind of description from the live file, and
                // equals() compares the two. A table that is missing altogether reads back with no
                // columns and fails the comparison.
                final TableInfo _existingAttaches = TableInfo.read(_db, "attaches");
                if (!_infoAttaches.equals(_existingAttaches)) {
                    // Returning here stops validation. RoomOpenHelper then refuses the open and
                    // reports this message, which names the table and its entity class and prints
                    // the expected and found definitions.
                    return new RoomOpenHelper.ValidationResult(false, "attaches(co.quateto.database.entity.AttachEntity).\n"
                            + " Expected:\n" + _infoAttaches + "\n"
                            + " Found:\n" + _existingAttaches);
                }
                // The NOT NULL flags follow the CREATE statement column by column: duration and
                // wait_time, for example, are false, while missed is true.
                final HashMap<String, TableInfo.Column> _columnsCalls = new HashMap<String, TableInfo.Column>(22);
                _columnsCalls.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsCalls.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, 1));
                _columnsCalls.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("wait_time", new TableInfo.Column("wait_time", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("missed", new TableInfo.Column("missed", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsCalls.put("direction", new TableInfo.Column("direction", "TEXT", false, 0, null, 1));
                _columnsCalls.put("recorded", new TableInfo.Column("recorded", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, 1));
                _columnsCalls.put("virtual_phone_id", new TableInfo.Column("virtual_phone_id", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("virtual_phone_number", new TableInfo.Column("virtual_phone_number", "TEXT", false, 0, null, 1));
                _columnsCalls.put("virtual_phone_name", new TableInfo.Column("virtual_phone_name", "TEXT", false, 0, null, 1));
                _columnsCalls.put("spam", new TableInfo.Column("spam", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("comment_created_at", new TableInfo.Column("comment_created_at", "TEXT", false, 0, null, 1));
                _columnsCalls.put("client_id", new TableInfo.Column("client_id", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("permissions_listen", new TableInfo.Column("permissions_listen", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("permissions_comment", new TableInfo.Column("permissions_comment", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("thread_id", new TableInfo.Column("thread_id", "INTEGER", false, 0, null, 1));
                _columnsCalls.put("inbox_contact_id", new TableInfo.Column("inbox_contact_id", "INTEGER", true, 0, null, 1));
                _columnsCalls.put("inbox_id", new TableInfo.Column("inbox_id", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCalls = new HashSet<TableInfo.ForeignKey>(1);
                // client_id may be NULL in calls, but the foreign key entry is the same whether
                // the column is nullable or not. Nullability is checked only through the column
                // map above.
                _foreignKeysCalls.add(new TableInfo.ForeignKey("clients", "CASCADE", "NO ACTION", Arrays.asList("client_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesCalls = new HashSet<TableInfo.Index>(1);
                _indicesCalls.add(new TableInfo.Index("index_calls_client_id", false, Arrays.asList("client_id"), Arrays.asList("ASC")));
                final TableInfo _infoCalls = new TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls);
                final TableInfo _existingCalls = TableInfo.read(_db, "calls");
                if (!_infoCalls.equals(_existingCalls)) {
                    return new RoomOpenHelper.ValidationResult(false, "calls(co.quateto.database.entity.CallEntity).\n"
                            + " Expected:\n" + _infoCalls + "\n"
                            + " Found:\n" + _existingCalls);
                }
                // call_id has position 1 and user_id position 2, the same order as PRIMARY
                // KEY(call_id, user_id). Swapping the positions would fail validation even though
                // the set of key columns stays the same.
                final HashMap<String, TableInfo.Column> _columnsCallParticipants = new HashMap<String, TableInfo.Column>(2);
                _columnsCallParticipants.put("call_id", new TableInfo.Column("call_id", "INTEGER", true, 1, null, 1));
                _columnsCallParticipants.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCallParticipants = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysCallParticipants.add(new TableInfo.ForeignKey("calls", "CASCADE", "NO ACTION", Arrays.asList("call_id"), Arrays.asList("id")));
                _foreignKeysCallParticipants.add(new TableInfo.ForeignKey("users", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesCallParticipants = new HashSet<TableInfo.Index>(2);
                _indicesCallParticipants.add(new TableInfo.Index("index_call_participants_call_id", false, Arrays.asList("call_id"), Arrays.asList("ASC")));
                _indicesCallParticipants.add(new TableInfo.Index("index_call_participants_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
                final TableInfo _infoCallParticipants = new TableInfo("call_participants", _columnsCallParticipants, _foreignKeysCallParticipants, _indicesCallParticipants);
                final TableInfo _existingCallParticipants = TableInfo.read(_db, "call_participants");
                if (!_infoCallParticipants.equals(_existingCallParticipants)) {
                    return new RoomOpenHelper.ValidationResult(false, "call_participants(co.quateto.database.entity.CallParticipantEntity).\n"
                            + " Expected:\n" + _infoCallParticipants + "\n"
                            + " Found:\n" + _existingCallParticipants);
                }
                // chats has 41 columns. Any column added to or removed from the CREATE statement
                // needs a matching put() here.
                final HashMap<String, TableInfo.Column> _columnsChats = new HashMap<String, TableInfo.Column>(41);
                _columnsChats.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsChats.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsChats.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, 1));
                _columnsChats.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, 1));
                _columnsChats.put("discussion_center", new TableInfo.Column("discussion_center", "INTEGER", true, 0, null, 1));
                _columnsChats.put("notification_channel", new TableInfo.Column("notification_channel", "INTEGER", true, 0, null, 1));
                _columnsChats.put("channel", new TableInfo.Column("channel", "INTEGER", true, 0, null, 1));
                _columnsChats.put("subtype", new TableInfo.Column("subtype", "TEXT", true, 0, null, 1));
                _columnsChats.put("personal", new TableInfo.Column("personal", "INTEGER", true, 0, null, 1));
                _columnsChats.put("support", new TableInfo.Column("support", "INTEGER", true, 0, null, 1));
                _columnsChats.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", false, 0, null, 1));
                _columnsChats.put("members_count", new TableInfo.Column("members_count", "INTEGER", true, 0, null, 1));
                _columnsChats.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, 1));
                _columnsChats.put("muted", new TableInfo.Column("muted", "INTEGER", true, 0, null, 1));
                _columnsChats.put("hidden", new TableInfo.Column("hidden", "INTEGER", false, 0, null, 1));
                _columnsChats.put("mentioned", new TableInfo.Column("mentioned", "INTEGER", true, 0, null, 1));
                _columnsChats.put("is_member", new TableInfo.Column("is_member", "INTEGER", true, 0, null, 1));
                _columnsChats.put("messages_count", new TableInfo.Column("messages_count", "INTEGER", true, 0, null, 1));
                _columnsChats.put("unread_messages_count", new TableInfo.Column("unread_messages_count", "INTEGER", true, 0, null, 1));
                _columnsChats.put("last_read_message_id", new TableInfo.Column("last_read_message_id", "INTEGER", false, 0, null, 1));
                _columnsChats.put("last_message_id", new TableInfo.Column("last_message_id", "INTEGER", false, 0, null, 1));
                _columnsChats.put("parent_entity_id", new TableInfo.Column("parent_entity_id", "INTEGER", false, 0, null, 1));
                _columnsChats.put("parent_entity_type", new TableInfo.Column("parent_entity_type", "TEXT", false, 0, null, 1));
                _columnsChats.put("last_message_at", new TableInfo.Column("last_message_at", "TEXT", false, 0, null, 1));
                _columnsChats.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, 1));
                // avatar_color is nullable in chats but not in users. Each table's flags are
                // checked on their own, so copying a users entry here would fail validation.
                _columnsChats.put("avatar_color", new TableInfo.Column("avatar_color", "TEXT", false, 0, null, 1));
                _columnsChats.put("avatar_letters", new TableInfo.Column("avatar_letters", "TEXT", true, 0, null, 1));
                _columnsChats.put("interlocutor_id", new TableInfo.Column("interlocutor_id", "INTEGER", false, 0, null, 1));
                _columnsChats.put("workspace_id", new TableInfo.Column("workspace_id", "TEXT", false, 0, null, 1));
                _columnsChats.put("permission_write", new TableInfo.Column("permission_write", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_invite", new TableInfo.Column("permission_invite", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_kick", new TableInfo.Column("permission_kick", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_transfer", new TableInfo.Column("permission_transfer", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_edit", new TableInfo.Column("permission_edit", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_archive", new TableInfo.Column("permission_archive", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_leave", new TableInfo.Column("permission_leave", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_hide", new TableInfo.Column("permission_hide", "INTEGER", true, 0, null, 1));
                _columnsChats.put("permission_delete", new TableInfo.Column("permission_delete", "INTEGER", true, 0, null, 1));
                _columnsChats.put("manager_ids", new TableInfo.Column("manager_ids", "TEXT", true, 0, null, 1));
                _columnsChats.put("member_ids", new TableInfo.Column("member_ids", "TEXT", true, 0, null, 1));
                _columnsChats.put("without_tag_member_ids", new TableInfo.Column("without_tag_member_ids", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChats = new HashSet<TableInfo.ForeignKey>(2);
                // Both chats foreign keys carry RESTRICT as the delete action. Changing the action
                // in createAllTables() without changing it here, or the other way round, fails
                // validation.
                _foreignKeysChats.add(new TableInfo.ForeignKey("users", "RESTRICT", "NO ACTION", Arrays.asList("owner_id"), Arrays.asList("id")));
                _foreignKeysChats.add(new TableInfo.ForeignKey("users", "RESTRICT", "NO ACTION", Arrays.asList("interlocutor_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesChats = new HashSet<TableInfo.Index>(2);
                _indicesChats.add(new TableInfo.Index("index_chats_owner_id", false, Arrays.asList("owner_id"), Arrays.asList("ASC")));
                _indicesChats.add(new TableInfo.Index("index_chats_interlocutor_id", false, Arrays.asList("interlocutor_id"), Arrays.asList("ASC")));
                final TableInfo _infoChats = new TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats);
                final TableInfo _existingChats = TableInfo.read(_db, "chats");
                if (!_infoChats.equals(_existingChats)) {
                    return new RoomOpenHelper.ValidationResult(false, "chats(co.quateto.database.entity.ChatEntity).\n"
                            + " Expected:\n" + _infoChats + "\n"
                            + " Found:\n" + _existingChats);
                }
                final HashMap<String, TableInfo.Column> _columnsThreads = new HashMap<String, TableInfo.Column>(5);
                _columnsThreads.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsThreads.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsThreads.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0, null, 1));
                _columnsThreads.put("message_chat_id", new TableInfo.Column("message_chat_id", "INTEGER", true, 0, null, 1));
                _columnsThreads.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, 1));
                // Empty sets mean the file must hold no foreign keys and no indexes on threads. An
                // index added to this table by other means would also make validation fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysThreads = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesThreads = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoThreads = new TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads);
                final TableInfo _existingThreads = TableInfo.read(_db, "threads");
                if (!_infoThreads.equals(_existingThreads)) {
                    return new RoomOpenHelper.ValidationResult(false, "threads(co.quateto.database.entity.ThreadEntity).\n"
                            + " Expected:\n" + _infoThreads + "\n"
                            + " Found:\n" + _existingThreads);
                }
                final HashMap<String, TableInfo.Column> _columnsChatGroupTags = new HashMap<String, TableInfo.Column>(2);
                _columnsChatGroupTags.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 1, null, 1));
                _columnsChatGroupTags.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChatGroupTags = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysChatGroupTags.add(new TableInfo.ForeignKey("chats", "CASCADE", "NO ACTION", Arrays.asList("chat_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesChatGroupTags = new HashSet<TableInfo.Index>(1);
                _indicesChatGroupTags.add(new TableInfo.Index("index_chat_group_tags_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
                final TableInfo _infoChatGroupTags = new TableInfo("chat_group_tags", _columnsChatGroupTags, _foreignKeysChatGroupTags, _indicesChatGroupTags);
                final TableInfo _existingChatGroupTags = TableInfo.read(_db, "chat_group_tags");
                if (!_infoChatGroupTags.equals(_existingChatGroupTags)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat_group_tags(co.quateto.database.entity.ChatGroupTagEntity).\n"
                            + " Expected:\n" + _infoChatGroupTags + "\n"
                            + " Found:\n" + _existingChatGroupTags);
                }
                final HashMap<String, TableInfo.Column> _columnsChatMembers = new HashMap<String, TableInfo.Column>(2);
                _columnsChatMembers.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 1, null, 1));
                _columnsChatMembers.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChatMembers = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysChatMembers.add(new TableInfo.ForeignKey("chats", "CASCADE", "NO ACTION", Arrays.asList("chat_id"), Arrays.asList("id")));
                _foreignKeysChatMembers.add(new TableInfo.ForeignKey("users", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesChatMembers = new HashSet<TableInfo.Index>(2);
                _indicesChatMembers.add(new TableInfo.Index("index_chat_members_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
                _indicesChatMembers.add(new TableInfo.Index("index_chat_members_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
                final TableInfo _infoChatMembers = new TableInfo("chat_members", _columnsChatMembers, _foreignKeysChatMembers, _indicesChatMembers);
                final TableInfo _existingChatMembers = TableInfo.read(_db, "chat_members");
                if (!_infoChatMembers.equals(_existingChatMembers)) {
                    return new RoomOpenHelper.ValidationResult(false, "chat_members(co.quateto.database.entity.ChatMemberEntity).\n"
                            + " Expected:\n" + _infoChatMembers + "\n"
                            + " Found:\n" + _existingChatMembers);
                }
                // All four columns of client_contacts are key columns, with positions 1 to 4 in
                // the order of its PRIMARY KEY clause.
                final HashMap<String, TableInfo.Column> _columnsClientContacts = new HashMap<String, TableInfo.Column>(4);
                _columnsClientContacts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsClientContacts.put("client_id", new TableInfo.Column("client_id", "INTEGER", true, 2, null, 1));
                _columnsClientContacts.put("type", new TableInfo.Column("type", "TEXT", true, 3, null, 1));
                _columnsClientContacts.put("value", new TableInfo.Column("value", "TEXT", true, 4, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysClientContacts = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysClientContacts.add(new TableInfo.ForeignKey("clients", "CASCADE", "NO ACTION", Arrays.asList("client_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesClientContacts = new HashSet<TableInfo.Index>(1);
                _indicesClientContacts.add(new TableInfo.Index("index_client_contacts_client_id", false, Arrays.asList("client_id"), Arrays.asList("ASC")));
                final TableInfo _infoClientContacts = new TableInfo("client_contacts", _columnsClientContacts, _foreignKeysClientContacts, _indicesClientContacts);
                final TableInfo _existingClientContacts = TableInfo.read(_db, "client_contacts");
                if (!_infoClientContacts.equals(_existingClientContacts)) {
                    return new RoomOpenHelper.ValidationResult(false, "client_contacts(co.quateto.database.entity.ClientContactEntity).\n"
                            + " Expected:\n" + _infoClientContacts + "\n"
                            + " Found:\n" + _existingClientContacts);
                }
                final HashMap<String, TableInfo.Column> _columnsClients = new HashMap<String, TableInfo.Column>(14);
                _columnsClients.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsClients.put("order_number", new TableInfo.Column("order_number", "TEXT", true, 0, null, 1));
                _columnsClients.put("full_name", new TableInfo.Column("full_name", "TEXT", true, 0, null, 1));
                _columnsClients.put("organization_id", new TableInfo.Column("organization_id", "INTEGER", false, 0, null, 1));
                _columnsClients.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                _columnsClients.put("additional", new TableInfo.Column("additional", "TEXT", false, 0, null, 1));
                _columnsClients.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, 1));
                _columnsClients.put("archived_at", new TableInfo.Column("archived_at", "TEXT", false, 0, null, 1));
                _columnsClients.put("full_name_lower", new TableInfo.Column("full_name_lower", "TEXT", true, 0, null, 1));
                _columnsClients.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsClients.put("permission_archive", new TableInfo.Column("permission_archive", "INTEGER", true, 0, null, 1));
                _columnsClients.put("permission_delete", new TableInfo.Column("permission_delete", "INTEGER", true, 0, null, 1));
                _columnsClients.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsClients.put("inbox_id", new TableInfo.Column("inbox_id", "INTEGER", true, 0, null, 1));
                // clients is expected to have no foreign keys and no indexes, so adding an index
                // on organization_id or user_id also needs an entry here.
                final HashSet<TableInfo.ForeignKey> _foreignKeysClients = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesClients = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoClients = new TableInfo("clients", _columnsClients, _foreignKeysClients, _indicesClients);
                final TableInfo _existingClients = TableInfo.read(_db, "clients");
                if (!_infoClients.equals(_existingClients)) {
                    return new RoomOpenHelper.ValidationResult(false, "clients(co.quateto.database.entity.ClientEntity).\n"
                            + " Expected:\n" + _infoClients + "\n"
                            + " Found:\n" + _existingClients);
                }
                // chatId keeps its camelCase spelling, matching the CREATE statement. Column names
                // are map keys and are compared exactly.
                final HashMap<String, TableInfo.Column> _columnsDrafts = new HashMap<String, TableInfo.Column>(2);
                _columnsDrafts.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 1, null, 1));
                _columnsDrafts.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDrafts = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysDrafts.add(new TableInfo.ForeignKey("chats", "CASCADE", "NO ACTION", Arrays.asList("chatId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDrafts = new HashSet<TableInfo.Index>(1);
                _indicesDrafts.add(new TableInfo.Index("index_drafts_chatId", false, Arrays.asList("chatId"), Arrays.asList("ASC")));
                final TableInfo _infoDrafts = new TableInfo("drafts", _columnsDrafts, _foreignKeysDrafts, _indicesDrafts);
                final TableInfo _existingDrafts = TableInfo.read(_db, "drafts");
                if (!_infoDrafts.equals(_existingDrafts)) {
                    return new RoomOpenHelper.ValidationResult(false, "drafts(co.quateto.database.entity.DraftEntity).\n"
                            + " Expected:\n" + _infoDrafts + "\n"
                            + " Found:\n" + _existingDrafts);
                }
                final HashMap<String, TableInfo.Column> _columnsDeals = new HashMap<String, TableInfo.Column>(8);
                _columnsDeals.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDeals.put("cost", new TableInfo.Column("cost", "REAL", true, 0, null, 1));
                _columnsDeals.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                _columnsDeals.put("stage_id", new TableInfo.Column("stage_id", "INTEGER", true, 0, null, 1));
                _columnsDeals.put("client_title", new TableInfo.Column("client_title", "TEXT", true, 0, null, 1));
                _columnsDeals.put("with_active_tasks", new TableInfo.Column("with_active_tasks", "INTEGER", false, 0, null, 1));
                _columnsDeals.put("responsible_users_count", new TableInfo.Column("responsible_users_count", "INTEGER", true, 0, null, 1));
                _columnsDeals.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDeals = new HashSet<TableInfo.ForeignKey>(1);
                // The deals foreign key maps the table's own id to chats(id), so both the child
                // and parent column lists are just id.
                _foreignKeysDeals.add(new TableInfo.ForeignKey("chats", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDeals = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDeals = new TableInfo("deals", _columnsDeals, _foreignKeysDeals, _indicesDeals);
                final TableInfo _existingDeals = TableInfo.read(_db, "deals");
                if (!_infoDeals.equals(_existingDeals)) {
                    return new RoomOpenHelper.ValidationResult(false, "deals(co.quateto.database.entity.DealEntity).\n"
                            + " Expected:\n" + _infoDeals + "\n"
                            + " Found:\n" + _existingDeals);
                }
                // type has key position 3, after deal_id and client_id, following PRIMARY
                // KEY(deal_id, client_id, type).
                final HashMap<String, TableInfo.Column> _columnsDealClients = new HashMap<String, TableInfo.Column>(3);
                _columnsDealClients.put("deal_id", new TableInfo.Column("deal_id", "INTEGER", true, 1, null, 1));
                _columnsDealClients.put("client_id", new TableInfo.Column("client_id", "INTEGER", true, 2, null, 1));
                _columnsDealClients.put("type", new TableInfo.Column("type", "TEXT", true, 3, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDealClients = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysDealClients.add(new TableInfo.ForeignKey("deals", "CASCADE", "NO ACTION", Arrays.asList("deal_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDealClients = new HashSet<TableInfo.Index>(2);
                _indicesDealClients.add(new TableInfo.Index("index_deal_clients_deal_id", false, Arrays.asList("deal_id"), Arrays.asList("ASC")));
                _indicesDealClients.add(new TableInfo.Index("index_deal_clients_client_id", false, Arrays.asList("client_id"), Arrays.asList("ASC")));
                final TableInfo _infoDealClients = new TableInfo("deal_clients", _columnsDealClients, _foreignKeysDealClients, _indicesDealClients);
                final TableInfo _existingDealClients = TableInfo.read(_db, "deal_clients");
                if (!_infoDealClients.equals(_existingDealClients)) {
                    return new RoomOpenHelper.ValidationResult(false, "deal_clients(co.quateto.database.entity.DealClientEntity).\n"
                            + " Expected:\n" + _infoDealClients + "\n"
                            + " Found:\n" + _existingDealClients);
                }
                // deal_products expects empty foreign key and index sets, matching a CREATE
                // statement that has neither.
                final HashMap<String, TableInfo.Column> _columnsDealProducts = new HashMap<String, TableInfo.Column>(3);
                _columnsDealProducts.put("deal_id", new TableInfo.Column("deal_id", "INTEGER", true, 1, null, 1));
                _columnsDealProducts.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 2, null, 1));
                _columnsDealProducts.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDealProducts = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDealProducts = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDealProducts = new TableInfo("deal_products", _columnsDealProducts, _foreignKeysDealProducts, _indicesDealProducts);
                final TableInfo _existingDealProducts = TableInfo.read(_db, "deal_products");
                if (!_infoDealProducts.equals(_existingDealProducts)) {
                    return new RoomOpenHelper.ValidationResult(false, "deal_products(co.quateto.database.entity.DealProductEntity).\n"
                            + " Expected:\n" + _infoDealProducts + "\n"
                            + " Found:\n" + _existingDealProducts);
                }
                // Only message_id is covered by a foreign key and an index here; chat_id carries
                // neither.
                final HashMap<String, TableInfo.Column> _columnsImportantMessages = new HashMap<String, TableInfo.Column>(5);
                _columnsImportantMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsImportantMessages.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0, null, 1));
                _columnsImportantMessages.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsImportantMessages.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsImportantMessages.put("chat_name", new TableInfo.Column("chat_name", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysImportantMessages = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysImportantMessages.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", Arrays.asList("message_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesImportantMessages = new HashSet<TableInfo.Index>(1);
                _indicesImportantMessages.add(new TableInfo.Index("index_important_messages_message_id", false, Arrays.asList("message_id"), Arrays.asList("ASC")));
                final TableInfo _infoImportantMessages = new TableInfo("important_messages", _columnsImportantMessages, _foreignKeysImportantMessages, _indicesImportantMessages);
                final TableInfo _existingImportantMessages = TableInfo.read(_db, "important_messages");
                if (!_infoImportantMessages.equals(_existingImportantMessages)) {
                    return new RoomOpenHelper.ValidationResult(false, "important_messages(co.quateto.database.entity.ImportantMessageEntity).\n"
                            + " Expected:\n" + _infoImportantMessages + "\n"
                            + " Found:\n" + _existingImportantMessages);
                }
                // id has key position 1 and uuid position 2, matching PRIMARY KEY(id, uuid).
                final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(29);
                _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsMessages.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 2, null, 1));
                _columnsMessages.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("is_important", new TableInfo.Column("is_important", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("is_reading", new TableInfo.Column("is_reading", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("is_read", new TableInfo.Column("is_read", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("is_lightning", new TableInfo.Column("is_lightning", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("is_shared", new TableInfo.Column("is_shared", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
                _columnsMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
                _columnsMessages.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsMessages.put("edited_at", new TableInfo.Column("edited_at", "TEXT", false, 0, null, 1));
                _columnsMessages.put("kind", new TableInfo.Column("kind", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("images_count", new TableInfo.Column("images_count", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("files_count", new TableInfo.Column("files_count", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("reactions_count", new TableInfo.Column("reactions_count", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("linked_id", new TableInfo.Column("linked_id", "INTEGER", false, 0, null, 1));
                _columnsMessages.put("thread_id", new TableInfo.Column("thread_id", "INTEGER", false, 0, null, 1));
                _columnsMessages.put("parent_message_id", new TableInfo.Column("parent_message_id", "INTEGER", false, 0, null, 1));
                _columnsMessages.put("next_message_id", new TableInfo.Column("next_message_id", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("prev_message_id", new TableInfo.Column("prev_message_id", "INTEGER", true, 0, null, 1));
                _columnsMessages.put("link_preview_title", new TableInfo.Column("link_preview_title", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_description", new TableInfo.Column("link_preview_description", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_imageUrl", new TableInfo.Column("link_preview_imageUrl", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_domain", new TableInfo.Column("link_preview_domain", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_originalLink", new TableInfo.Column("link_preview_originalLink", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_url", new TableInfo.Column("link_preview_url", "TEXT", false, 0, null, 1));
                _columnsMessages.put("link_preview_type", new TableInfo.Column("link_preview_type", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(2);
                // true here matches the UNIQUE index in createAllTables(). It has to stay true for the same
                // reason the index has to stay unique.
                _indicesMessages.add(new TableInfo.Index("index_messages_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
                // The chat_id index is non-unique, since many messages share one chat.
                _indicesMessages.add(new TableInfo.Index("index_messages_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
                final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
                final TableInfo _existingMessages = TableInfo.read(_db, "messages");
                if (!_infoMessages.equals(_existingMessages)) {
                    return new RoomOpenHelper.ValidationResult(false, "messages(co.quateto.database.entity.MessageEntity).\n"
                            + " Expected:\n" + _infoMessages + "\n"
                            + " Found:\n" + _existingMessages);
                }
                // Both columns of organization_clients are key columns and both are foreign keys
                // with CASCADE, so each appears in all three collections.
                final HashMap<String, TableInfo.Column> _columnsOrganizationClients = new HashMap<String, TableInfo.Column>(2);
                _columnsOrganizationClients.put("organization_id", new TableInfo.Column("organization_id", "INTEGER", true, 1, null, 1));
                _columnsOrganizationClients.put("client_id", new TableInfo.Column("client_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOrganizationClients = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysOrganizationClients.add(new TableInfo.ForeignKey("organizations", "CASCADE", "NO ACTION", Arrays.asList("organization_id"), Arrays.asList("id")));
                _foreignKeysOrganizationClients.add(new TableInfo.ForeignKey("clients", "CASCADE", "NO ACTION", Arrays.asList("client_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesOrganizationClients = new HashSet<TableInfo.Index>(2);
                _indicesOrganizationClients.add(new TableInfo.Index("index_organization_clients_organization_id", false, Arrays.asList("organization_id"), Arrays.asList("ASC")));
                _indicesOrganizationClients.add(new TableInfo.Index("index_organization_clients_client_id", false, Arrays.asList("client_id"), Arrays.asList("ASC")));
                final TableInfo _infoOrganizationClients = new TableInfo("organization_clients", _columnsOrganizationClients, _foreignKeysOrganizationClients, _indicesOrganizationClients);
                final TableInfo _existingOrganizationClients = TableInfo.read(_db, "organization_clients");
                if (!_infoOrganizationClients.equals(_existingOrganizationClients)) {
                    return new RoomOpenHelper.ValidationResult(false, "organization_clients(co.quateto.database.entity.OrganizationClientEntity).\n"
                            + " Expected:\n" + _infoOrganizationClients + "\n"
                            + " Found:\n" + _existingOrganizationClients);
                }
                final HashMap<String, TableInfo.Column> _columnsOrganizations = new HashMap<String, TableInfo.Column>(6);
                _columnsOrganizations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsOrganizations.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsOrganizations.put("inn", new TableInfo.Column("inn", "TEXT", true, 0, null, 1));
                _columnsOrganizations.put("lower_name", new TableInfo.Column("lower_name", "TEXT", true, 0, null, 1));
                _columnsOrganizations.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, 1));
                _columnsOrganizations.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOrganizations = new HashSet<TableInfo.ForeignKey>(1);
                // RESTRICT as the delete action, as in the chats and products entries; these three
                // are the only RESTRICT keys in the schema.
                _foreignKeysOrganizations.add(new TableInfo.ForeignKey("users", "RESTRICT", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesOrganizations = new HashSet<TableInfo.Index>(1);
                _indicesOrganizations.add(new TableInfo.Index("index_organizations_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
                final TableInfo _infoOrganizations = new TableInfo("organizations", _columnsOrganizations, _foreignKeysOrganizations, _indicesOrganizations);
                final TableInfo _existingOrganizations = TableInfo.read(_db, "organizations");
                if (!_infoOrganizations.equals(_existingOrganizations)) {
                    return new RoomOpenHelper.ValidationResult(false, "organizations(co.quateto.database.entity.OrganizationEntity).\n"
                            + " Expected:\n" + _infoOrganizations + "\n"
                            + " Found:\n" + _existingOrganizations);
                }
                // owner_id has key position 2, forming the pair (id, owner_id), and has no foreign
                // key entry.
                final HashMap<String, TableInfo.Column> _columnsProperties = new HashMap<String, TableInfo.Column>(7);
                _columnsProperties.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProperties.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 2, null, 1));
                _columnsProperties.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsProperties.put("data_type", new TableInfo.Column("data_type", "TEXT", true, 0, null, 1));
                _columnsProperties.put("entity_type", new TableInfo.Column("entity_type", "TEXT", true, 0, null, 1));
                _columnsProperties.put("field", new TableInfo.Column("field", "TEXT", true, 0, null, 1));
                _columnsProperties.put("string_value", new TableInfo.Column("string_value", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProperties = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProperties = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProperties = new TableInfo("properties", _columnsProperties, _foreignKeysProperties, _indicesProperties);
                final TableInfo _existingProperties = TableInfo.read(_db, "properties");
                if (!_infoProperties.equals(_existingProperties)) {
                    return new RoomOpenHelper.ValidationResult(false, "properties(co.quateto.database.entity.PropertyEntity).\n"
                            + " Expected:\n" + _infoProperties + "\n"
                            + " Found:\n" + _existingProperties);
                }
                // price is REAL, and units is the only nullable column in products apart from
                // user_id.
                final HashMap<String, TableInfo.Column> _columnsProducts = new HashMap<String, TableInfo.Column>(9);
                _columnsProducts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProducts.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsProducts.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsProducts.put("format_order_number", new TableInfo.Column("format_order_number", "TEXT", true, 0, null, 1));
                _columnsProducts.put("price", new TableInfo.Column("price", "REAL", true, 0, null, 1));
                _columnsProducts.put("units", new TableInfo.Column("units", "TEXT", false, 0, null, 1));
                _columnsProducts.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsProducts.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, 1));
                _columnsProducts.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProducts = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysProducts.add(new TableInfo.ForeignKey("users", "RESTRICT", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesProducts = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProducts = new TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
                final TableInfo _existingProducts = TableInfo.read(_db, "products");
                if (!_infoProducts.equals(_existingProducts)) {
                    return new RoomOpenHelper.ValidationResult(false, "products(co.quateto.database.entity.ProductEntity).\n"
                            + " Expected:\n" + _infoProducts + "\n"
                            + " Found:\n" + _existingProducts);
                }
                // Positions follow PRIMARY KEY(code, message_id, user_id), not the column order:
                // code is 1, message_id 2 and user_id 3, even though user_id is declared first in
                // the table.
                final HashMap<String, TableInfo.Column> _columnsReactions = new HashMap<String, TableInfo.Column>(4);
                _columnsReactions.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 3, null, 1));
                _columnsReactions.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 2, null, 1));
                _columnsReactions.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsReactions.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReactions = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysReactions.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", Arrays.asList("message_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesReactions = new HashSet<TableInfo.Index>(2);
                _indicesReactions.add(new TableInfo.Index("index_reactions_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
                _indicesReactions.add(new TableInfo.Index("index_reactions_message_id", false, Arrays.asList("message_id"), Arrays.asList("ASC")));
                final TableInfo _infoReactions = new TableInfo("reactions", _columnsReactions, _foreignKeysReactions, _indicesReactions);
                final TableInfo _existingReactions = TableInfo.read(_db, "reactions");
                if (!_infoReactions.equals(_existingReactions)) {
                    return new RoomOpenHelper.ValidationResult(false, "reactions(co.quateto.database.entity.ReactionEntity).\n"
                            + " Expected:\n" + _infoReactions + "\n"
                            + " Found:\n" + _existingReactions);
                }
                // property_id is TEXT with key position 2. A type change in the CREATE statement
                // must also be made here.
                final HashMap<String, TableInfo.Column> _columnsTags = new HashMap<String, TableInfo.Column>(8);
                _columnsTags.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTags.put("property_id", new TableInfo.Column("property_id", "TEXT", true, 2, null, 1));
                _columnsTags.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsTags.put("color_id", new TableInfo.Column("color_id", "INTEGER", true, 0, null, 1));
                _columnsTags.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, 1));
                _columnsTags.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                _columnsTags.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, 1));
                _columnsTags.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTags = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTags = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTags = new TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags);
                final TableInfo _existingTags = TableInfo.read(_db, "tags");
                if (!_infoTags.equals(_existingTags)) {
                    return new RoomOpenHelper.ValidationResult(false, "tags(co.quateto.database.entity.TagEntity).\n"
                            + " Expected:\n" + _infoTags + "\n"
                            + " Found:\n" + _existingTags);
                }
                // users has 18 columns. Only id, display_name, avatar_color, avatar_letters,
                // suspended and confirmed are NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(18);
                _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsUsers.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsUsers.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, 1));
                _columnsUsers.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                _columnsUsers.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, 1));
                _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
                _columnsUsers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
                _columnsUsers.put("sip", new TableInfo.Column("sip", "TEXT", false, 0, null, 1));
                _columnsUsers.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, 1));
                _columnsUsers.put("avatar_color", new TableInfo.Column("avatar_color", "TEXT", true, 0, null, 1));
                _columnsUsers.put("avatar_letters", new TableInfo.Column("avatar_letters", "TEXT", true, 0, null, 1));
                _columnsUsers.put("suspended", new TableInfo.Column("suspended", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("confirmed", new TableInfo.Column("confirmed", "INTEGER", true, 0, null, 1));
                _columnsUsers.put("last_seen", new TableInfo.Column("last_seen", "TEXT", false, 0, null, 1));
                _columnsUsers.put("company_role", new TableInfo.Column("company_role", "TEXT", false, 0, null, 1));
                _columnsUsers.put("company_id", new TableInfo.Column("company_id", "INTEGER", false, 0, null, 1));
                _columnsUsers.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, 1));
                _columnsUsers.put("department", new TableInfo.Column("department", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(1);
                // One index over two columns: the column list and the order list must have the
                // same length and sequence, here id then nickname, both ascending.
                _indicesUsers.add(new TableInfo.Index("index_users_id_nickname", false, Arrays.asList("id", "nickname"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
                final TableInfo _existingUsers = TableInfo.read(_db, "users");
                if (!_infoUsers.equals(_existingUsers)) {
                    return new RoomOpenHelper.ValidationResult(false, "users(co.quateto.database.entity.UserEntity).\n"
                            + " Expected:\n" + _infoUsers + "\n"
                            + " Found:\n" + _existingUsers);
                }
                // deal_responsible has the same layout as deal_clients minus type, and both of its
                // foreign keys cascade.
                final HashMap<String, TableInfo.Column> _columnsDealResponsible = new HashMap<String, TableInfo.Column>(2);
                _columnsDealResponsible.put("deal_id", new TableInfo.Column("deal_id", "INTEGER", true, 1, null, 1));
                _columnsDealResponsible.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDealResponsible = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysDealResponsible.add(new TableInfo.ForeignKey("deals", "CASCADE", "NO ACTION", Arrays.asList("deal_id"), Arrays.asList("id")));
                _foreignKeysDealResponsible.add(new TableInfo.ForeignKey("users", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDealResponsible = new HashSet<TableInfo.Index>(2);
                _indicesDealResponsible.add(new TableInfo.Index("index_deal_responsible_deal_id", false, Arrays.asList("deal_id"), Arrays.asList("ASC")));
                _indicesDealResponsible.add(new TableInfo.Index("index_deal_responsible_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
                final TableInfo _infoDealResponsible = new TableInfo("deal_responsible", _columnsDealResponsible, _foreignKeysDealResponsible, _indicesDealResponsible);
                final TableInfo _existingDealResponsible = TableInfo.read(_db, "deal_responsible");
                if (!_infoDealResponsible.equals(_existingDealResponsible)) {
                    return new RoomOpenHelper.ValidationResult(false, "deal_responsible(co.quateto.database.entity.DealResponsibleEntity).\n"
                            + " Expected:\n" + _infoDealResponsible + "\n"
                            + " Found:\n" + _existingDealResponsible);
                }
                // Key positions follow PRIMARY KEY(entity_type, entity_id, user_id): entity_type
                // is 1, entity_id 2 and user_id 3, even though user_id is declared before
                // entity_id.
                final HashMap<String, TableInfo.Column> _columnsAssignedUser = new HashMap<String, TableInfo.Column>(7);
                _columnsAssignedUser.put("entity_type", new TableInfo.Column("entity_type", "TEXT", true, 1, null, 1));
                _columnsAssignedUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 3, null, 1));
                _columnsAssignedUser.put("entity_id", new TableInfo.Column("entity_id", "INTEGER", true, 2, null, 1));
                _columnsAssignedUser.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                _columnsAssignedUser.put("avatar_color", new TableInfo.Column("avatar_color", "TEXT", true, 0, null, 1));
                _columnsAssignedUser.put("avatar_letters", new TableInfo.Column("avatar_letters", "TEXT", true, 0, null, 1));
                _columnsAssignedUser.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAssignedUser = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAssignedUser = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAssignedUser = new TableInfo("assigned_user", _columnsAssignedUser, _foreignKeysAssignedUser, _indicesAssignedUser);
                final TableInfo _existingAssignedUser = TableInfo.read(_db, "assigned_user");
                if (!_infoAssignedUser.equals(_existingAssignedUser)) {
                    return new RoomOpenHelper.ValidationResult(false, "assigned_user(co.quateto.database.entity.AssignedUserEntity).\n"
                            + " Expected:\n" + _infoAssignedUser + "\n"
                            + " Found:\n" + _existingAssignedUser);
                }
                // Reached only when all 24 tables matched. A valid result carries no message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            // No work is needed after migrations for this schema, so the empty body leaves
            // migration results as they are.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "44575a876f6bfa5fd82a0251313fbda7", "2b9272d32710669f2bca7f792a725987");
        // The SQLite helper configuration takes the context and file name from Room's
        // configuration and installs the RoomOpenHelper as its callback. That callback is how the
        // delegate methods above are reached.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The sqliteOpenHelperFactory chosen when the database was built creates the helper. It is
        // returned without being opened.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * No automatic migrations are declared, so the list is empty whatever specs are passed in.
     * Version changes rely on migrations supplied when the database is built, or on a destructive
     * rebuild.
     */
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return Arrays.asList();
    }

    /**
     * No AutoMigrationSpec class is required, so the returned set is empty and there is nothing
     * for the builder to supply.
     */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Maps each DAO interface returned by the getters to the type converter classes its
     * implementation needs; Room checks this map against the converters supplied when the database
     * is built. The keys cover the same 19 DAO types as the getters, and each value comes from a
     * static method on the class that getter creates.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each entry pairs an interface with the class its getter builds, for example BookmarkDao
        // with CallDaoImpl as in bookmarkDao(). If a getter switches to another class, its entry
        // here has to change to match.
        _typeConvertersMap.put(BookmarkDao.class, CallDaoImpl.emptyClassList());
        _typeConvertersMap.put(ImageDao.class, CallParticipantDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ReadingDao.class, ChatDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(HistoryDao.class, ThreadDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(LabelDao.class, ChatMemberDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(FolderDao.class, ChatGroupTagDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ShelfDao.class, ClientDaoImpl.getDependencies());
        _typeConvertersMap.put(AuthorDao.class, ClientContactDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(QuoteDao.class, DealProductDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(DownloadDao.class, MessageDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(AnnotationDao.class, OrganizationDaoImpl.emptyClassList());
        _typeConvertersMap.put(TocDao.class, OrganizationClientDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(TagDao.class, PropertyDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(PageDao.class, ProductDao.emptyClassList());
        _typeConvertersMap.put(NoteDao.class, ReactionDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SettingDao.class, TagDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(CoverDao.class, UserDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SearchDao.class, DealResponsibleDaoImpl.getRequiredConverters());
        // The last of the nineteen entries pairs ChapterDao with AssignedUserDaoImpl, matching
        // chapterDao().
        _typeConvertersMap.put(ChapterDao.class, AssignedUserDaoImpl.getRequiredConverters());
        // A new map is built on every call, so a caller that changes it does not affect later
        // calls.
        return _typeConvertersMap;
    }
}
