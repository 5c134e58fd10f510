/*
 * Stores clients rows and reads a client back, together with its related rows, as a ClientContext.
 * Writes go through the Room adapters and the shared delete built in the constructor.
 * findShelfItem and observeShelfItems both call readClient inside a transaction, and readClient
 * passes one id to loadClients. loadClients reads the client rows, gathers the keys of their
 * organizations, contacts, properties and users, and fills these through the other loaders before
 * building each context. loadOrganizations in turn calls loadProperties and loadUsers for its own
 * rows. Each loader takes a LongSparseArray of keys, splits sets of more than 999 keys into
 * batches and fills that map in place.
 */
package app.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.model.ClientContext;
import app.chat.model.OrganizationContext;
import app.chats.converter.Converters;
import app.chats.entity.Customer;
import app.chats.entity.FieldDefinition;
import app.chats.entity.Link;
import app.chats.entity.Organization2;
import app.chats.entity.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

import org.joda.time.DateTime;

/**
 * Room-backed implementation of ShelfDao over clients. A client is read as a ClientContext,
 * with its organization (and that organization's properties and owner), contacts, properties and
 * user, loaded by the same relation code as CallDaoImpl.
 */
public final class ClientDaoImpl extends ShelfDao {
    /**
     * All writes, relation queries and transactions of this DAO use this database.
     */
    private final RoomDatabase __db;
    /**
     * Builds the fourteen-column insert of one Customer; insertGetId and insertAllGetIds both use
     * it.
     */
    private final EntityInsertionAdapter<Customer> __insertionAdapterOfCustomer;
    /**
     * Deletes one clients row, matched by id alone.
     */
    private final EntityDeletionOrUpdateAdapter<Customer> __deletionAdapterOfCustomer;
    /**
     * Finds a row by id and rewrites all fourteen columns from the Customer.
     */
    private final EntityDeletionOrUpdateAdapter<Customer> __updateAdapterOfCustomer;
    /**
     * Holds the delete by id that removeShelfItem binds, runs and releases on each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfRemoveShelfItem;
    /**
     * Turns DateTime values into text for the insert and update bindings, and turns the text back
     * when the loaders read created_at, archived_at and last_seen. One instance serves every
     * method.
     */
    private final Converters __converter = new Converters();

    /**
     * Each bind method must keep its createQuery column order: each ? is filled by the bind call
     * with the same index. loadClients reads the same columns back at positions 0 to 13, in the
     * same order.
     */
    public ClientDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCustomer = new EntityInsertionAdapter<Customer>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE leaves a row whose key already exists untouched and reports -1 as its
                // id, which is how insertIfAbsent and deleteMissing tell skipped rows apart.
                return "INSERT OR IGNORE INTO `clients` (`id`,`order_number`,`full_name`,`organization_id`,`address`,`additional`,`created_at`,`archived_at`,`full_name_lower`,`user_id`,`permission_archive`,`permission_delete`,`chat_id`,`inbox_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Customer client) {
                statement.bindLong(1, client.getId());
                // order_number, full_name and full_name_lower go to bindString with no null check,
                // unlike organization_id, address and additional, which may be null.
                statement.bindString(2, client.getFormatOrderNumber());
                statement.bindString(3, client.getFullName());
                // A client with no organization stores NULL here, and loadClients then adds no
                // organization key for it.
                if (client.getOrganizationId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, client.getOrganizationId());
                }
                if (client.getAddress() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, client.getAddress());
                }
                if (client.getAdditional() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, client.getAdditional());
                }
                // formatDateTime may return null, which is stored as SQL NULL. On the way back,
                // loadClients passes that NULL as null text to parseDateTime.
                final String _tmp7 = __converter.formatDateTime(client.getCreatedAt());
                if (_tmp7 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp7);
                }
                final String _tmp8 = __converter.formatDateTime(client.getArchivedAt());
                if (_tmp8 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, _tmp8);
                }
                statement.bindString(9, client.getFullNameLowercase());
                statement.bindLong(10, client.getUserId());
                // Booleans are stored as 1 or 0. loadClients reads them back with getInt and
                // treats any non-zero value as true.
                statement.bindLong(11, client.getArchive() ? 1L : 0L);
                statement.bindLong(12, client.getDelete() ? 1L : 0L);
                // chat_id and inbox_id are plain longs, bound with no null handling.
                statement.bindLong(13, client.getChatId());
                statement.bindLong(14, client.getInboxId());
            }
        };
        this.__deletionAdapterOfCustomer = new EntityDeletionOrUpdateAdapter<Customer>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `clients` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Customer client) {
                statement.bindLong(1, client.getId());
            }
        };
        this.__updateAdapterOfCustomer = new EntityDeletionOrUpdateAdapter<Customer>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, if the rewritten id collides with another existing row, SQLite
                // deletes that other row instead of failing.
                return "UPDATE OR REPLACE `clients` SET `id` = ?,`order_number` = ?,`full_name` = ?,`organization_id` = ?,`address` = ?,`additional` = ?,`created_at` = ?,`archived_at` = ?,`full_name_lower` = ?,`user_id` = ?,`permission_archive` = ?,`permission_delete` = ?,`chat_id` = ?,`inbox_id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Customer client) {
                // Positions 1 to 14 repeat the insert's bindings in the same order, so a column
                // added to one adapter has to be added to the other at the same position.
                statement.bindLong(1, client.getId());
                statement.bindString(2, client.getFormatOrderNumber());
                statement.bindString(3, client.getFullName());
                if (client.getOrganizationId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, client.getOrganizationId());
                }
                if (client.getAddress() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, client.getAddress());
                }
                if (client.getAdditional() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, client.getAdditional());
                }
                final String _tmp7 = __converter.formatDateTime(client.getCreatedAt());
                if (_tmp7 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp7);
                }
                final String _tmp8 = __converter.formatDateTime(client.getArchivedAt());
                if (_tmp8 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, _tmp8);
                }
                statement.bindString(9, client.getFullNameLowercase());
                statement.bindLong(10, client.getUserId());
                statement.bindLong(11, client.getArchive() ? 1L : 0L);
                statement.bindLong(12, client.getDelete() ? 1L : 0L);
                statement.bindLong(13, client.getChatId());
                statement.bindLong(14, client.getInboxId());
                // Position 15 is the WHERE id, taken from the same Customer. The row is found by
                // the id it already carries, and id is set again to that value.
                statement.bindLong(15, client.getId());
            }
        };
        this.__preparedStmtOfRemoveShelfItem = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM clients WHERE id = ?";
            }
        };
    }

    // This DAO needs no type converters from the database.
    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }

    /**
     * Inserts one row and returns its rowid, or -1 when OR IGNORE skipped it because the key
     * already exists.
     */
    @Override
    protected Object insertGetId(final Customer client, Continuation<? super Long> continuation) {
        // The true argument runs the insert on Room's transaction executor. The explicit
        // transaction commits only if setTransactionSuccessful is reached before endTransaction
        // runs in finally.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    final long id = ClientDaoImpl.this.__insertionAdapterOfCustomer.insertAndReturnId(client);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return id;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts all rows in one transaction. Each entry of the result is a rowid, or -1 for a
     * skipped duplicate key, in list order.
     */
    @Override
    protected Object insertAllGetIds(final List<? extends Customer> list, Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    // Gives one id per element of the list, in the same order.
                    final List<Long> ids = ClientDaoImpl.this.__insertionAdapterOfCustomer.insertAndReturnIdsList(list);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return ids;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends Customer> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    ClientDaoImpl.this.__deletionAdapterOfCustomer.handleMultiple(list);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object deleteAllRaw(final List<? extends Customer> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    ClientDaoImpl.this.__updateAdapterOfCustomer.handleMultiple(list);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the row that matches the key. If no row has that key, nothing changes.
     */
    @Override
    protected Object delete(final Customer client, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    ClientDaoImpl.this.__updateAdapterOfCustomer.handle(client);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * withTransaction suspends until the block ends. The inherited method gets
     * transactionContinuation, so the DAO calls it makes share this transaction and a failure part
     * way undoes them all. Calling super keeps the call from re-entering this override.
     */
    @Override
    public Object insertIfAbsent(final Customer client, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return ClientDaoImpl.super.insertIfAbsent(client, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Uses the same wrapping as insertIfAbsent, so the parent's steps run as one unit and a
     * failure undoes all of them.
     */
    @Override
    public Object deleteMissing(final List<? extends Customer> list, Continuation<? super Unit> continuation) {
        // runs the inherited implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                return ClientDaoImpl.super.deleteMissing(list, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Loads one client with its relations, or null when no row has this id. The client row and
     * its relation queries run in one transaction, so they all see the same database state.
     */
    @Override
    public Object findShelfItem(final long id, Continuation<? super ClientContext> continuation) {
        // The signal lets a cancelled calling coroutine cancel the running queries.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // The true argument puts the callable on Room's transaction executor, where the explicit
        // transaction inside it runs.
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<ClientContext>() {
            @Override
            public ClientContext call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    ClientContext result = ClientDaoImpl.this.readClient(id);
                    // setTransactionSuccessful is reached only after readClient returns. If any
                    // relation query throws, endTransaction ends the transaction without
                    // committing, and the exception reaches the caller.
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return result;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Emits the client with its relations now and again whenever one of the tables it is read
     * from changes; emits null while no row has this id.
     */
    @Override
    public Flow<ClientContext> observeShelfItems(final long id) {
        // Room runs the callable again whenever a write touches any table named here. The list
        // covers clients and every table the relation loaders read, so a loader that starts
        // reading another table needs that table added here, or changes to it will cause no new
        // emission.
        return CoroutinesRoom.createFlow(this.__db, true, new String[] {"properties", "users", "organizations", "client_contacts", "clients"}, new Callable<ClientContext>() {
            @Override
            public ClientContext call() throws Exception {
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    // Each emission reads the whole context afresh in its own transaction, so the
                    // client and its relations come from one database state.
                    ClientContext result = ClientDaoImpl.this.readClient(id);
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return result;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                }
            }
        });
    }

    /**
     * Deletes the client with this id, if present. Its calls, contacts and organization links go
     * with it through their ON DELETE CASCADE keys.
     */
    @Override
    public Object removeShelfItem(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired and bound before the transaction starts. It is
                // released in finally after the transaction ends, even when the delete throws.
                SupportSQLiteStatement statement = ClientDaoImpl.this.__preparedStmtOfRemoveShelfItem.acquire();
                statement.bindLong(1, id);
                ClientDaoImpl.this.__db.beginTransaction();
                try {
                    // The count of removed rows is dropped; an id with no row simply deletes
                    // nothing.
                    statement.executeUpdateDelete();
                    ClientDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ClientDaoImpl.this.__db.endTransaction();
                    ClientDaoImpl.this.__preparedStmtOfRemoveShelfItem.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Reads one client through loadClients: the key is put with a null placeholder, and the
     * placeholder is still null afterwards when no row has that id.
     */
    private ClientContext readClient(long id) {
        // For example, for id 42 the map starts as {42: null}. After loadClients it holds {42:
        // context} when a clients row with id 42 exists, and still {42: null} otherwise, and that
        // value is what is returned.
        LongSparseArray<ClientContext> map = new LongSparseArray<ClientContext>();
        map.put(id, null);
        this.loadClients(map);
        return map.get(id);
    }

    /**
     * Resolves client ids to ClientContext. The map arrives with the ids as keys and null values,
     * and each value is replaced by the loaded context. An id with no matching `clients` row keeps
     * its null value.
     */
    private void loadClients(LongSparseArray<ClientContext> map) {
        // An empty key set runs no query and leaves the map as it is.
        if (!map.isEmpty()) {
            // Uses the same 999-parameter batching as the list loaders.
            if (map.size() > 999) {
                // Split large key sets into batches of 999, load each batch and merge the results
                // back
                LongSparseArray<ClientContext> tmpMap = new LongSparseArray<ClientContext>(999);
                // tmpIndex counts the keys in the current batch. For 2500 keys the loop loads two
                // full batches of 999, and the remaining 502 go through the check after the loop.
                int tmpIndex = 0;

                int mapIndex;
                for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
                    // Only keys go into the batch. The contexts are new objects created during the
                    // nested call.
                    tmpMap.put(map.keyAt(mapIndex), null);
                    ++tmpIndex;
                    if (tmpIndex == 999) {
                        // A batch of exactly 999 keys is not over 999, so this nested call takes
                        // the direct-query branch.
                        this.loadClients(tmpMap);
                        // putAll copies the loaded contexts back into the caller's map. Without it,
                        // the results would stay in the discarded batch map.
                        map.putAll(tmpMap);
                        // A fresh map for each batch keeps the next batch's keys apart from the
                        // results already merged.
                        tmpMap = new LongSparseArray<ClientContext>(999);
                        tmpIndex = 0;
                    }
                }

                // Loads the last partial batch. When the key count is an exact multiple of 999,
                // tmpIndex is 0 here and nothing more runs.
                if (tmpIndex > 0) {
                    this.loadClients(tmpMap);
                    map.putAll(tmpMap);
                }

            } else {
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                // The columns are listed one by one, so their cursor positions, 0 to 13, are
                // fixed, and both passes below read them by index.
                _stringBuilder.append("SELECT `id`,`order_number`,`full_name`,`organization_id`,`address`,`additional`,`created_at`,`archived_at`,`full_name_lower`,`user_id`,`permission_archive`,`permission_delete`,`chat_id`,`inbox_id` FROM `clients` WHERE `id` IN (");
                int _inputSize = map.size();
                // One ? per key. This branch only sees 999 keys or fewer, which keeps the
                // statement within the 999 bound-parameter limit of older SQLite builds.
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                int _argCount = 0 + _inputSize;
                RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
                int _argIndex = 1;

                // LongSparseArray keeps its keys sorted, so they are bound in ascending order from
                // position 1.
                for(int i = 0; i < map.size(); ++i) {
                    long _item = map.keyAt(i);
                    _stmt.bindLong(_argIndex, _item);
                    ++_argIndex;
                }

                Cursor _cursor = DBUtil.query(this.__db, _stmt, true, (CancellationSignal)null);

                try {
                    // getColumnIndex gives -1 when the column is absent, and the early return
                    // leaves every requested value null.
                    int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
                    if (_itemKeyIndex == -1) {
                        return;
                    }

                    // The nested relations are gathered in a first pass over the client rows and
                    // each loaded with one batched query. This avoids running one query per client.
                    LongSparseArray<OrganizationContext> _collectionOrganization = new LongSparseArray<OrganizationContext>();
                    LongSparseArray<ArrayList<Link>> _collectionContacts = new LongSparseArray<ArrayList<Link>>();
                    LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
                    LongSparseArray<UserProfile> _collectionUser = new LongSparseArray<UserProfile>();

                    // In the first pass only keys are collected, and the relation maps are then
                    // filled in bulk before any context is built.
                    while(_cursor.moveToNext()) {
                        // `organization_id` is nullable. A client without one adds no key and later
                        // gets a null organization.
                        if (!_cursor.isNull(3)) {
                            long _tmpKey = _cursor.getLong(3);
                            // put on a key that is already present only overwrites its null, so an
                            // organization shared by two clients is loaded once.
                            _collectionOrganization.put(_tmpKey, null);
                        }

                        // Contacts and properties are both keyed by the client's own id (column 0).
                        // A list is created once per id, even if the id appears on several rows.
                        long _tmpContactsKey = _cursor.getLong(0);
                        if (_collectionContacts.get(_tmpContactsKey) == null) {
                            _collectionContacts.put(_tmpContactsKey, new ArrayList<Link>());
                        }

                        long _tmpPropertiesKey = _cursor.getLong(0);
                        if (_collectionProperties.get(_tmpPropertiesKey) == null) {
                            _collectionProperties.put(_tmpPropertiesKey, new ArrayList<FieldDefinition>());
                        }

                        // Every client row adds its `user_id` key with no null check, unlike the
                        // organization key above.
                        long _tmpUserKey = _cursor.getLong(9);
                        _collectionUser.put(_tmpUserKey, null);
                    }

                    // Rewinds so the second pass starts again before the first row.
                    _cursor.moveToPosition(-1);
                    // All nested maps must be filled before the second pass reads from them. Moving
                    // these calls after the loop would leave every context with null or empty
                    // relations.
                    this.loadOrganizations(_collectionOrganization);
                    // Separately from these client-level loads, loadOrganizations has run its own
                    // loadProperties and loadUsers with other maps, so one user can be queried
                    // twice in a single read.
                    this.loadContacts(_collectionContacts);
                    this.loadProperties(_collectionProperties);
                    this.loadUsers(_collectionUser);

                    // The second pass builds one ClientContext for each row whose id was
                    // requested, reading the relation maps filled above.
                    while(_cursor.moveToNext()) {
                        // A row with a NULL id cannot be matched to a requested key, so it is
                        // skipped.
                        if (!_cursor.isNull(_itemKeyIndex)) {
                            long _tmpKey = _cursor.getLong(_itemKeyIndex);
                            // Only ids the caller asked for are written, so the map never grows
                            // here.
                            if (map.containsKey(_tmpKey)) {
                                Customer _tmp = null;
                                // If every selected column is NULL, no Customer is built and the
                                // context carries a null client entity.
                                if (!_cursor.isNull(0) || !_cursor.isNull(1) || !_cursor.isNull(2) || !_cursor.isNull(3) || !_cursor.isNull(4) || !_cursor.isNull(5) || !_cursor.isNull(6) || !_cursor.isNull(7) || !_cursor.isNull(8) || !_cursor.isNull(9) || !_cursor.isNull(10) || !_cursor.isNull(11) || !_cursor.isNull(12) || !_cursor.isNull(13)) {
                                    // The reads follow the SELECT order by position, from id at 0
                                    // to inbox_id at 13.
                                    long _tmpPk = _cursor.getLong(0);
                                    String _tmpName_order_number;
                                    if (_cursor.isNull(1)) {
                                        _tmpName_order_number = null;
                                    } else {
                                        _tmpName_order_number = _cursor.getString(1);
                                    }

                                    String _tmpName_full_name;
                                    if (_cursor.isNull(2)) {
                                        _tmpName_full_name = null;
                                    } else {
                                        _tmpName_full_name = _cursor.getString(2);
                                    }

                                    Long _tmpName_organization_id;
                                    if (_cursor.isNull(3)) {
                                        _tmpName_organization_id = null;
                                    } else {
                                        _tmpName_organization_id = _cursor.getLong(3);
                                    }

                                    String _tmpName_address;
                                    if (_cursor.isNull(4)) {
                                        _tmpName_address = null;
                                    } else {
                                        _tmpName_address = _cursor.getString(4);
                                    }

                                    String _tmpName_additional;
                                    if (_cursor.isNull(5)) {
                                        _tmpName_additional = null;
                                    } else {
                                        _tmpName_additional = _cursor.getString(5);
                                    }

                                    String _tmpTmp_created_at;
                                    if (_cursor.isNull(6)) {
                                        _tmpTmp_created_at = null;
                                    } else {
                                        _tmpTmp_created_at = _cursor.getString(6);
                                    }

                                    // parseDateTime receives null text when created_at is NULL,
                                    // and the same holds for archived_at below.
                                    DateTime _tmpName_created_at = this.__converter.parseDateTime(_tmpTmp_created_at);
                                    String _tmpTmp_archived_at;
                                    if (_cursor.isNull(7)) {
                                        _tmpTmp_archived_at = null;
                                    } else {
                                        _tmpTmp_archived_at = _cursor.getString(7);
                                    }

                                    DateTime _tmpName_archived_at = this.__converter.parseDateTime(_tmpTmp_archived_at);
                                    String _tmpName_full_name_lower;
                                    if (_cursor.isNull(8)) {
                                        _tmpName_full_name_lower = null;
                                    } else {
                                        _tmpName_full_name_lower = _cursor.getString(8);
                                    }

                                    // user_id, chat_id and inbox_id are read with getLong and no
                                    // null check.
                                    long _tmpTmp_user_id = _cursor.getLong(9);
                                    boolean _tmpName_permission_archive;
                                    // These flags are read as plain ints, where any non-zero value
                                    // means true.
                                    if (_cursor.getInt(10) != 0) {
                                        _tmpName_permission_archive = true;
                                    } else {
                                        _tmpName_permission_archive = false;
                                    }

                                    boolean _tmpName_permission_delete;
                                    if (_cursor.getInt(11) != 0) {
                                        _tmpName_permission_delete = true;
                                    } else {
                                        _tmpName_permission_delete = false;
                                    }

                                    long _tmpTmp_chat_id = _cursor.getLong(12);
                                    long _tmpTmp_inbox_id = _cursor.getLong(13);
                                    // The arguments follow the SELECT column order, which is the
                                    // same order the insert binds them in.
                                    _tmp = new Customer(_tmpPk, _tmpName_order_number, _tmpName_full_name, _tmpName_organization_id, _tmpName_address, _tmpName_additional, _tmpName_created_at, _tmpName_archived_at, _tmpName_full_name_lower, _tmpTmp_user_id, _tmpName_permission_archive, _tmpName_permission_delete, _tmpTmp_chat_id, _tmpTmp_inbox_id);
                                }

                                // Remains null when the client has no organization id or when that
                                // organization was not found.
                                OrganizationContext _tmpManyToOne_1 = null;
                                if (!_cursor.isNull(3)) {
                                    long _tmpKey_3 = _cursor.getLong(3);
                                    // If loadOrganizations found no row for a requested
                                    // organization id, get returns that key's null placeholder.
                                    _tmpManyToOne_1 = _collectionOrganization.get(_tmpKey_3);
                                }

                                // Falls back to a new empty list, so the context never holds a null
                                // contacts list.
                                ArrayList<Link> _tmpContacts = _collectionContacts.get(_cursor.getLong(0));
                                if (_tmpContacts == null) {
                                    _tmpContacts = new ArrayList<Link>();
                                }

                                // These are the properties rows whose owner_id equals the client
                                // id.
                                ArrayList<FieldDefinition> _tmpProperties = _collectionProperties.get(_cursor.getLong(0));
                                if (_tmpProperties == null) {
                                    _tmpProperties = new ArrayList<FieldDefinition>();
                                }

                                // Gives null when no users row had this user_id, because that
                                // key's placeholder stays null.
                                UserProfile _tmpManyToOne = _collectionUser.get(_cursor.getLong(9));
                                // The context is built even when _tmp is null.
                                ClientContext _item_1 = new ClientContext(_tmp, _tmpManyToOne_1, _tmpContacts, _tmpProperties, _tmpManyToOne);
                                // Replaces the null placeholder of this requested key with the
                                // built context.
                                map.put(_tmpKey, _item_1);
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even when a nested loader throws.
                    _cursor.close();
                }
            }
        }
    }

    /**
     * Resolves organization ids to OrganizationContext. The map arrives with null values, the same
     * shape as loadClients, and ids with no row stay null.
     */
    private void loadOrganizations(LongSparseArray<OrganizationContext> map) {
        // loadClients calls this with one key per distinct organization_id found among its client
        // rows; an empty key set runs no query.
        if (!map.isEmpty()) {
            if (map.size() > 999) {
                // Split large key sets into batches of 999, load each batch and merge the results
                // back
                LongSparseArray<OrganizationContext> tmpMap = new LongSparseArray<OrganizationContext>(999);
                // The batching is the same as in loadClients: 1200 keys give one batch of 999
                // inside the loop and 201 after it.
                int tmpIndex = 0;

                int mapIndex;
                for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
                    // Only keys are copied into the batch, and putAll below merges the loaded
                    // contexts back.
                    tmpMap.put(map.keyAt(mapIndex), null);
                    ++tmpIndex;
                    if (tmpIndex == 999) {
                        // A batch of 999 keys takes the direct-query branch in this nested call,
                        // and putAll then merges its contexts back.
                        this.loadOrganizations(tmpMap);
                        map.putAll(tmpMap);
                        tmpMap = new LongSparseArray<OrganizationContext>(999);
                        tmpIndex = 0;
                    }
                }

                if (tmpIndex > 0) {
                    this.loadOrganizations(tmpMap);
                    map.putAll(tmpMap);
                }

            } else {
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                // The columns are listed so that the positions read below are fixed; position 5 is
                // user_id, which may be NULL.
                _stringBuilder.append("SELECT `id`,`name`,`inn`,`lower_name`,`created_at`,`user_id` FROM `organizations` WHERE `id` IN (");
                int _inputSize = map.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                int _argCount = 0 + _inputSize;
                // One ? per key, and at most 999 in this branch.
                RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
                int _argIndex = 1;

                for(int i = 0; i < map.size(); ++i) {
                    long _item = map.keyAt(i);
                    _stmt.bindLong(_argIndex, _item);
                    ++_argIndex;
                }

                Cursor _cursor = DBUtil.query(this.__db, _stmt, true, (CancellationSignal)null);

                try {
                    // An absent id column ends the call early and leaves every placeholder null,
                    // which loadClients then passes on as a null organization.
                    int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
                    if (_itemKeyIndex == -1) {
                        return;
                    }

                    // An organization's properties come from the same `properties` table as a
                    // client's, keyed here by the organization id.
                    LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
                    LongSparseArray<UserProfile> _collectionUser = new LongSparseArray<UserProfile>();

                    while(_cursor.moveToNext()) {
                        // Column 0 is the organization id. It keys the property list, so the
                        // properties loaded are the rows whose owner_id equals the organization
                        // id.
                        long _tmpKey = _cursor.getLong(0);
                        if (_collectionProperties.get(_tmpKey) == null) {
                            _collectionProperties.put(_tmpKey, new ArrayList<FieldDefinition>());
                        }

                        // `user_id` is nullable here. An organization without one gets a null user
                        // and adds no key to the user lookup.
                        if (!_cursor.isNull(5)) {
                            long _tmpKey_1 = _cursor.getLong(5);
                            _collectionUser.put(_tmpKey_1, null);
                        }
                    }

                    // Rewinds, then loads properties and users before the second pass reads them.
                    _cursor.moveToPosition(-1);
                    this.loadProperties(_collectionProperties);
                    this.loadUsers(_collectionUser);

                    // The second pass builds one OrganizationContext for each row whose id was
                    // requested.
                    while(_cursor.moveToNext()) {
                        if (!_cursor.isNull(_itemKeyIndex)) {
                            long _tmpKey = _cursor.getLong(_itemKeyIndex);
                            if (map.containsKey(_tmpKey)) {
                                Organization2 _tmp = null;
                                // If all six columns are NULL, no Organization2 is built and the
                                // context holds a null entity.
                                if (!_cursor.isNull(0) || !_cursor.isNull(1) || !_cursor.isNull(2) || !_cursor.isNull(3) || !_cursor.isNull(4) || !_cursor.isNull(5)) {
                                    // Column 0 is read as a primitive long and passed as the
                                    // entity's id.
                                    long _tmpKey_2 = _cursor.getLong(0);
                                    String _tmpName;
                                    if (_cursor.isNull(1)) {
                                        _tmpName = null;
                                    } else {
                                        _tmpName = _cursor.getString(1);
                                    }

                                    String _tmpName_inn;
                                    if (_cursor.isNull(2)) {
                                        _tmpName_inn = null;
                                    } else {
                                        _tmpName_inn = _cursor.getString(2);
                                    }

                                    String _tmpName_lower_name;
                                    if (_cursor.isNull(3)) {
                                        _tmpName_lower_name = null;
                                    } else {
                                        _tmpName_lower_name = _cursor.getString(3);
                                    }

                                    String _tmpTmp_created_at;
                                    if (_cursor.isNull(4)) {
                                        _tmpTmp_created_at = null;
                                    } else {
                                        _tmpTmp_created_at = _cursor.getString(4);
                                    }

                                    // created_at goes through parseDateTime, with null text when
                                    // the column is NULL.
                                    DateTime _tmpName_created_at = this.__converter.parseDateTime(_tmpTmp_created_at);
                                    Long _tmpName_user_id;
                                    if (_cursor.isNull(5)) {
                                        _tmpName_user_id = null;
                                    } else {
                                        _tmpName_user_id = _cursor.getLong(5);
                                    }

                                    // The arguments follow the SELECT order, and user_id stays a
                                    // nullable Long.
                                    _tmp = new Organization2(_tmpKey_2, _tmpName, _tmpName_inn, _tmpName_lower_name, _tmpName_created_at, _tmpName_user_id);
                                }

                                // Missing property lists fall back to an empty list, not null.
                                ArrayList<FieldDefinition> _tmpProperties = _collectionProperties.get(_cursor.getLong(0));
                                if (_tmpProperties == null) {
                                    _tmpProperties = new ArrayList<FieldDefinition>();
                                }

                                UserProfile _tmpManyToOne = null;
                                // A NULL user_id gives a null user here. A present one can still
                                // give null if loadUsers found no row for it.
                                if (!_cursor.isNull(5)) {
                                    long _tmpKey_3 = _cursor.getLong(5);
                                    _tmpManyToOne = _collectionUser.get(_tmpKey_3);
                                }

                                // Replaces the caller's null placeholder for this id.
                                OrganizationContext _item = new OrganizationContext(_tmp, _tmpProperties, _tmpManyToOne);
                                map.put(_tmpKey, _item);
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even when loadProperties or loadUsers
                    // throws.
                    _cursor.close();
                }
            }
        }
    }

    /**
     * Fills a client-id to contact-list map in place, in the same way as loadParticipants. Clients
     * with no contacts keep an empty list.
     */
    private void loadContacts(LongSparseArray<ArrayList<Link>> map) {
        // Unlike the organization and user loaders, the values here are lists the caller has
        // created, so results are added to them directly and no placeholder is replaced. An empty
        // key set runs no query.
        if (!map.isEmpty()) {
            if (map.size() > 999) {
                // Split large key sets into batches of 999 and load each batch recursively
                LongSparseArray<ArrayList<Link>> tmpMap = new LongSparseArray<ArrayList<Link>>(999);
                // The batching is the same: 1500 keys give batches of 999 and 501.
                int tmpIndex = 0;

                int mapIndex;
                for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
                    // The batch shares the caller's lists, so no merge back into map is needed.
                    tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex));
                    ++tmpIndex;
                    if (tmpIndex == 999) {
                        // A batch of 999 keys takes the direct-query branch in this nested call.
                        this.loadContacts(tmpMap);
                        tmpMap = new LongSparseArray<ArrayList<Link>>(999);
                        tmpIndex = 0;
                    }
                }

                if (tmpIndex > 0) {
                    this.loadContacts(tmpMap);
                }

            } else {
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                // Selects every contact whose client_id is one of the keys; positions 0 to 3 are
                // read by index below.
                _stringBuilder.append("SELECT `id`,`client_id`,`type`,`value` FROM `client_contacts` WHERE `client_id` IN (");
                int _inputSize = map.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                int _argCount = 0 + _inputSize;
                // One ? per key, and at most 999 in this branch.
                RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
                int _argIndex = 1;

                for(int i = 0; i < map.size(); ++i) {
                    long _item = map.keyAt(i);
                    _stmt.bindLong(_argIndex, _item);
                    ++_argIndex;
                }

                Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

                try {
                    // Returns early, leaving lists as they are, if `client_id` is not in the
                    // result.
                    int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "client_id");
                    if (_itemKeyIndex == -1) {
                        return;
                    }

                    // There is one row per contact. A client with three contact rows gets three
                    // Link entries appended, in the order the cursor returns them; a client with
                    // none keeps its empty list.
                    while(_cursor.moveToNext()) {
                        long _tmpKey = _cursor.getLong(_itemKeyIndex);
                        // A client_id that has no list in the map is skipped.
                        ArrayList<Link> _tmpRelation = map.get(_tmpKey);
                        if (_tmpRelation != null) {
                            long _tmpId = _cursor.getLong(0);
                            long _tmpClientId = _cursor.getLong(1);
                            // `type` and `value` may be NULL and are passed on as null strings.
                            // `id` and `client_id` are read as primitives.
                            String _tmpType = _cursor.isNull(2) ? null : _cursor.getString(2);
                            String _tmpValue = _cursor.isNull(3) ? null : _cursor.getString(3);
                            // The Link arguments follow the SELECT order: id, client_id, type and
                            // value.
                            Link _item = new Link(_tmpId, _tmpClientId, _tmpType, _tmpValue);
                            _tmpRelation.add(_item);
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even if building a Link throws.
                    _cursor.close();
                }
            }
        }
    }

    /**
     * Fills an owner-id to property-list map in place, with the same batching and shared-list rule
     * as loadParticipants.
     */
    private void loadProperties(LongSparseArray<ArrayList<FieldDefinition>> map) {
        // The values are lists the caller has created, filled in place. loadClients calls this
        // keyed by client id and loadOrganizations keyed by organization id, and the query matches
        // on owner_id alone.
        if (!map.isEmpty()) {
            if (map.size() > 999) {
                // Split large key sets into batches of 999 and load each batch recursively
                LongSparseArray<ArrayList<FieldDefinition>> tmpMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
                // The batching is the same as for contacts: 2000 keys give batches of 999, 999 and
                // 2.
                int tmpIndex = 0;

                int mapIndex;
                for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
                    // Copying the caller's list references lets each batch write straight into
                    // them.
                    tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex));
                    ++tmpIndex;
                    if (tmpIndex == 999) {
                        // A batch of 999 keys takes the direct-query branch and writes into the
                        // caller's shared lists.
                        this.loadProperties(tmpMap);
                        tmpMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
                        tmpIndex = 0;
                    }
                }

                if (tmpIndex > 0) {
                    this.loadProperties(tmpMap);
                }

            } else {
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                // One query fetches the property rows of every owner in this batch.
                _stringBuilder.append("SELECT `id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value` FROM `properties` WHERE `owner_id` IN (");
                int _inputSize = map.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                int _argCount = 0 + _inputSize;
                // One ? per key, and at most 999 in this branch.
                RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
                int _argIndex = 1;

                for(int i = 0; i < map.size(); ++i) {
                    long _item = map.keyAt(i);
                    _stmt.bindLong(_argIndex, _item);
                    ++_argIndex;
                }

                Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

                try {
                    // `owner_id` is the relation key. If it is absent from the result, every list
                    // is left untouched.
                    int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "owner_id");
                    if (_itemKeyIndex == -1) {
                        return;
                    }

                    // Each matching row appends one FieldDefinition to its owner's list, so an
                    // owner with no rows keeps its empty list.
                    while(_cursor.moveToNext()) {
                        long _tmpKey = _cursor.getLong(_itemKeyIndex);
                        ArrayList<FieldDefinition> _tmpRelation = map.get(_tmpKey);
                        if (_tmpRelation != null) {
                            // Positions 0 to 6 follow the SELECT column order. Only `id` and
                            // `owner_id` are non-null primitives, and the rest may be null strings.
                            long _tmp = _cursor.getLong(0);
                            long _tmpTmp_owner_id = _cursor.getLong(1);
                            String _tmpName_name;
                            if (_cursor.isNull(2)) {
                                _tmpName_name = null;
                            } else {
                                _tmpName_name = _cursor.getString(2);
                            }

                            String _tmpName_data_type;
                            if (_cursor.isNull(3)) {
                                _tmpName_data_type = null;
                            } else {
                                _tmpName_data_type = _cursor.getString(3);
                            }

                            String _tmpName_entity_type;
                            if (_cursor.isNull(4)) {
                                _tmpName_entity_type = null;
                            } else {
                                _tmpName_entity_type = _cursor.getString(4);
                            }

                            String _tmpName_field;
                            if (_cursor.isNull(5)) {
                                _tmpName_field = null;
                            } else {
                                _tmpName_field = _cursor.getString(5);
                            }

                            String _tmpName_string_value;
                            if (_cursor.isNull(6)) {
                                _tmpName_string_value = null;
                            } else {
                                _tmpName_string_value = _cursor.getString(6);
                            }

                            // The arguments follow the SELECT order of positions 0 to 6.
                            FieldDefinition _item = new FieldDefinition(_tmp, _tmpTmp_owner_id, _tmpName_name, _tmpName_data_type, _tmpName_entity_type, _tmpName_field, _tmpName_string_value);
                            _tmpRelation.add(_item);
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even if building a FieldDefinition throws.
                    _cursor.close();
                }
            }
        }
    }

    /**
     * Resolves user ids to UserProfile. The map arrives with null values, and each value is
     * replaced by the loaded profile. Ids with no `users` row stay null.
     */
    private void loadUsers(LongSparseArray<UserProfile> map) {
        // loadClients calls this with each distinct client user_id, and loadOrganizations with
        // each non-null organization user_id, each passing its own map. An empty key set runs no
        // query.
        if (!map.isEmpty()) {
            if (map.size() > 999) {
                // Split large key sets into batches of 999, load each batch and merge the results
                // back
                LongSparseArray<UserProfile> tmpMap = new LongSparseArray<UserProfile>(999);
                // The batching is the same as in loadClients, and putAll merges each batch's
                // profiles back.
                int tmpIndex = 0;

                int mapIndex;
                for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
                    // Only keys are copied into the batch. putAll merges the loaded profiles back
                    // into the caller's map.
                    tmpMap.put(map.keyAt(mapIndex), null);
                    ++tmpIndex;
                    if (tmpIndex == 999) {
                        // A batch of 999 keys takes the direct-query branch in this nested call.
                        this.loadUsers(tmpMap);
                        map.putAll(tmpMap);
                        tmpMap = new LongSparseArray<UserProfile>(999);
                        tmpIndex = 0;
                    }
                }

                if (tmpIndex > 0) {
                    this.loadUsers(tmpMap);
                    map.putAll(tmpMap);
                }

            } else {
                StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                // Eighteen columns are listed one by one and read by position, from 0 to 17,
                // below.
                _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
                int _inputSize = map.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                String _sql = _stringBuilder.toString();
                int _argCount = 0 + _inputSize;
                // One ? per key, and at most 999 in this branch.
                RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
                int _argIndex = 1;

                for(int i = 0; i < map.size(); ++i) {
                    long _item = map.keyAt(i);
                    _stmt.bindLong(_argIndex, _item);
                    ++_argIndex;
                }

                Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

                try {
                    // An absent id column ends the call early and leaves every placeholder null,
                    // so every caller gets a null user.
                    int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
                    if (_itemKeyIndex == -1) {
                        return;
                    }

                    while(_cursor.moveToNext()) {
                        // A row with a NULL id is skipped because it cannot match a requested key.
                        if (!_cursor.isNull(_itemKeyIndex)) {
                            long _tmpKey = _cursor.getLong(_itemKeyIndex);
                            // Only requested ids are written, so the map's key set does not grow.
                            if (map.containsKey(_tmpKey)) {
                                // Column 0 is the same id as the key column and is passed as a
                                // primitive long.
                                long _tmpTmp_id = _cursor.getLong(0);
                                String _tmpName_name;
                                if (_cursor.isNull(1)) {
                                    _tmpName_name = null;
                                } else {
                                    _tmpName_name = _cursor.getString(1);
                                }

                                String _tmpName_last_name;
                                if (_cursor.isNull(2)) {
                                    _tmpName_last_name = null;
                                } else {
                                    _tmpName_last_name = _cursor.getString(2);
                                }

                                String _tmpName_display_name;
                                if (_cursor.isNull(3)) {
                                    _tmpName_display_name = null;
                                } else {
                                    _tmpName_display_name = _cursor.getString(3);
                                }

                                String _tmpName_nickname;
                                if (_cursor.isNull(4)) {
                                    _tmpName_nickname = null;
                                } else {
                                    _tmpName_nickname = _cursor.getString(4);
                                }

                                String _tmpName_email;
                                if (_cursor.isNull(5)) {
                                    _tmpName_email = null;
                                } else {
                                    _tmpName_email = _cursor.getString(5);
                                }

                                String _tmpName_phone;
                                if (_cursor.isNull(6)) {
                                    _tmpName_phone = null;
                                } else {
                                    _tmpName_phone = _cursor.getString(6);
                                }

                                String _tmpName_sip;
                                if (_cursor.isNull(7)) {
                                    _tmpName_sip = null;
                                } else {
                                    _tmpName_sip = _cursor.getString(7);
                                }

                                String _tmpName_avatar_url;
                                if (_cursor.isNull(8)) {
                                    _tmpName_avatar_url = null;
                                } else {
                                    _tmpName_avatar_url = _cursor.getString(8);
                                }

                                String _tmpName_avatar_color;
                                if (_cursor.isNull(9)) {
                                    _tmpName_avatar_color = null;
                                } else {
                                    _tmpName_avatar_color = _cursor.getString(9);
                                }

                                String _tmpName_avatar_letters;
                                if (_cursor.isNull(10)) {
                                    _tmpName_avatar_letters = null;
                                } else {
                                    _tmpName_avatar_letters = _cursor.getString(10);
                                }

                                boolean _tmpName_suspended;
                                // `suspended` and `confirmed` are non-null booleans stored as
                                // integers, where non-zero means true.
                                if (_cursor.getInt(11) != 0) {
                                    _tmpName_suspended = true;
                                } else {
                                    _tmpName_suspended = false;
                                }

                                boolean _tmpName_confirmed;
                                if (_cursor.getInt(12) != 0) {
                                    _tmpName_confirmed = true;
                                } else {
                                    _tmpName_confirmed = false;
                                }

                                String _tmpTmp_last_seen;
                                if (_cursor.isNull(13)) {
                                    _tmpTmp_last_seen = null;
                                } else {
                                    _tmpTmp_last_seen = _cursor.getString(13);
                                }

                                // `last_seen` goes through the same converter as the other dates,
                                // starting from null text when the column is NULL.
                                DateTime _tmpName_last_seen = this.__converter.parseDateTime(_tmpTmp_last_seen);
                                String _tmpName_company_role;
                                if (_cursor.isNull(14)) {
                                    _tmpName_company_role = null;
                                } else {
                                    _tmpName_company_role = _cursor.getString(14);
                                }

                                // `company_id` stays a nullable Long, so a NULL column does not
                                // read as 0.
                                Long _tmpName_company_id;
                                if (_cursor.isNull(15)) {
                                    _tmpName_company_id = null;
                                } else {
                                    _tmpName_company_id = _cursor.getLong(15);
                                }

                                String _tmpName_company_name;
                                if (_cursor.isNull(16)) {
                                    _tmpName_company_name = null;
                                } else {
                                    _tmpName_company_name = _cursor.getString(16);
                                }

                                String _tmpName_department;
                                if (_cursor.isNull(17)) {
                                    _tmpName_department = null;
                                } else {
                                    _tmpName_department = _cursor.getString(17);
                                }

                                // The arguments follow the SELECT order; suspended and confirmed
                                // arrive as booleans and last_seen as a parsed DateTime.
                                UserProfile _item = new UserProfile(_tmpTmp_id, _tmpName_name, _tmpName_last_name, _tmpName_display_name, _tmpName_nickname, _tmpName_email, _tmpName_phone, _tmpName_sip, _tmpName_avatar_url, _tmpName_avatar_color, _tmpName_avatar_letters, _tmpName_suspended, _tmpName_confirmed, _tmpName_last_seen, _tmpName_company_role, _tmpName_company_id, _tmpName_company_name, _tmpName_department);
                                // Replaces this id's null placeholder, where the callers then look
                                // the profile up by user_id.
                                map.put(_tmpKey, _item);
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even if building a UserProfile throws.
                    _cursor.close();
                }
            }
        }
    }
}
