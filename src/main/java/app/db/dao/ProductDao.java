/*
 * Stores rows of the products table through Room and rebuilds each product together with its
 * property rows and its owning user. Writes go through three entity adapters and one shared delete
 * statement built in the constructor, and each runs in CoroutinesRoom.execute inside a begin,
 * set-successful, end transaction bracket. Two overrides instead run the inherited PageDao logic
 * inside RoomDatabaseKt.withTransaction. Reads scan the cursor once to collect keys, rewind it,
 * batch-load related rows with fillProperties and fillUsers (or with fillProducts, which calls
 * both), then scan again to build result objects. Two reads return Flows that query again whenever
 * a listed table changes, and searchPages is a one-shot suspend query. Timestamps cross the
 * database boundary as strings through the one shared Converters instance.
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

import app.chat.model.DealProductContext;
import app.chat.model.ProductContext;
import app.chats.converter.Converters;
import app.chats.entity.Account;
import app.chats.entity.DealProduct2;
import app.chats.entity.FieldDefinition;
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
 * Room-backed implementation of the PageDao hooks for Account rows stored in the products table,
 * plus the relation loaders that attach properties and users to each product.
 */
public final class ProductDao extends PageDao {

    /**
     * Database used by every adapter, shared statement, query and transaction in this class, so
     * all of them share one connection pool and one invalidation tracker.
     */
    private final RoomDatabase __db;

    /**
     * Inserts with INSERT OR IGNORE, so inserting an id that already exists leaves the stored row
     * as it was instead of failing or overwriting it.
     */
    private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

    /**
     * Deletes by primary key only; the bind step reads nothing from the passed Account but
     * getId().
     */
    private final EntityDeletionOrUpdateAdapter<Account> __deletionAdapterOfAccount;

    /**
     * Rewrites all nine product columns of the row whose id matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<Account> __updateAdapterOfAccount;

    /**
     * Reusable compiled statement that deletes a product by a raw id, used by deletePage so no
     * Account object is needed.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Converts DateTime values to strings for binding and parses them back on every read; shared
     * by the adapters and all the relation loaders.
     */
    private final Converters __converter = new Converters();

    /**
     * Wires every adapter and the shared statement to the same __db passed in here; no query runs
     * during construction.
     */
    public ProductDao(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes bind positions 1 to 9 in bind() below, so adding or
                // reordering a column means changing both places together.
                return "INSERT OR IGNORE INTO `products` (`id`,`name`,`type`,`format_order_number`,`price`,`units`,`created_at`,`updated_at`,`user_id`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Account value) {
                // Positions follow the column list above: 1 id, 2 name, 3 type, 4
                // format_order_number, 5 price, 6 units, 7 created_at, 8 updated_at, 9 user_id.
                statement.bindLong(1, value.getId());
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getType());
                }
                if (value.getNumber() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getNumber());
                }
                // price is bound without a null check, so getPrice() always supplies a value. A
                // null price on read comes back through getDouble.
                statement.bindDouble(5, value.getPrice());
                if (value.getUnits() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getUnits());
                }
                // formatDateTime may return null, and then created_at is stored as SQL NULL rather
                // than a string; the read paths hand that NULL back to parseDateTime as a null
                // string.
                final String _tmp = __converter.formatDateTime(value.getCreatedAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp);
                }
                final String _tmp_1 = __converter.formatDateTime(value.getUpdatedAt());
                if (_tmp_1 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, _tmp_1);
                }
                // A product without an owner gets a NULL user_id; the read paths then skip the
                // user lookup for that row and give it a null UserProfile.
                if (value.getOwnerId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, value.getOwnerId());
                }
            }
        };
        this.__deletionAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches on id alone, so a stale Account whose other fields differ from
                // the stored row still removes that row.
                return "DELETE FROM `products` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Account value) {
                statement.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a uniqueness conflict caused by the new values is resolved by
                // SQLite removing the conflicting row instead of aborting the statement.
                return "UPDATE OR REPLACE `products` SET `id` = ?,`name` = ?,`type` = ?,`format_order_number` = ?,`price` = ?,`units` = ?,`created_at` = ?,`updated_at` = ?,`user_id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Account value) {
                statement.bindLong(1, value.getId());
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getType());
                }
                if (value.getNumber() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getNumber());
                }
                // Same nine bindings, in the same positions, as the insertion adapter, so both
                // write a product's columns identically.
                statement.bindDouble(5, value.getPrice());
                if (value.getUnits() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getUnits());
                }
                final String _tmp = __converter.formatDateTime(value.getCreatedAt());
                if (_tmp == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, _tmp);
                }
                final String _tmp_1 = __converter.formatDateTime(value.getUpdatedAt());
                if (_tmp_1 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, _tmp_1);
                }
                if (value.getOwnerId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, value.getOwnerId());
                }
                // The id is bound twice. Position 1 sets `id` in the SET list and position 10
                // fills the WHERE clause. Both come from getId(), so an update never moves
                // a row to a new id.
                statement.bindLong(10, value.getId());
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Takes a single bound id at position 1, which deletePage binds before running it.
                return "DELETE FROM products WHERE id = ?";
            }
        };
    }

    /**
     * Returns the immutable shared empty list from Collections, so callers cannot add to it.
     */
    public static List<Class<?>> emptyClassList() {
        return Collections.emptyList();
    }

    /**
     * Fills an in-out map: each key is a product id whose value starts as null and is replaced by
     * a ProductContext holding the Account, its properties and its owner. Keys with no matching
     * product row keep their null value. Properties and owners are loaded by calling
     * fillProperties and fillUsers from inside this method.
     */
    private void fillProducts(final LongSparseArray<ProductContext> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // 999 is the chunk size used for every IN list in this class; maps with more keys are
        // split and handled recursively.
        if (_map.size() > 999) {
            // Keys are queried in chunks of at most 999 bound arguments.
            LongSparseArray<ProductContext> _tmpInnerMap = new LongSparseArray<ProductContext>(999);
            // _tmpIndex counts keys placed in the current chunk, while _mapIndex walks the whole
            // of _map; only _tmpIndex is reset after each chunk.
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // Only the keys matter for the query, so each chunk entry starts with a null value
                // that the recursive call then fills.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    fillProducts(_tmpInnerMap);
                    // The recursive call sets product values on _tmpInnerMap, and this putAll()
                    // call is the only step that brings them back into _map. Without it, every
                    // product in a large set would stay null. Example: 2,500 keys are queried in
                    // chunks of 999, 999 and 502.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ProductContext>(999);
                    _tmpIndex = 0;
                }
            }
            // Handles the last, partly filled chunk; with exactly 1,998 keys this block is skipped
            // because the loop has already flushed both full chunks.
            if (_tmpIndex > 0) {
                fillProducts(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }
            // Returning here keeps the single-query code below from ever binding more than 999
            // keys.
            return;
        }
        // Builds one statement with a placeholder per key, e.g. three keys give "WHERE `id` IN
        // (?,?,?)" and an argument count of 3.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name`,`type`,`format_order_number`,`price`,`units`,`created_at`,`updated_at`,`user_id` FROM `products` WHERE `id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in keyAt order to positions 1..n, matching the placeholders one to one.
        for (int _i = 0; _i < _map.size(); _i++) {
            final long _item = _map.keyAt(_i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
        try {
            // If the result has no id column, the method returns with every value in _map still
            // null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed index 0 relies on the SELECT above listing `id` first; index 8 below likewise
            // relies on `user_id` being ninth.
            final int _cursorIndexOfId = 0;
            // First-pass collectors: _collectionFields maps product id to its property list,
            // _collectionOwner maps user id to a UserProfile slot that starts as null.
            final LongSparseArray<ArrayList<FieldDefinition>> _collectionFields = new LongSparseArray<ArrayList<FieldDefinition>>();
            final LongSparseArray<UserProfile> _collectionOwner = new LongSparseArray<UserProfile>();
            while (_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                // Each product id gets an empty list even when it has no properties, so the second
                // pass finds a list for it instead of null.
                ArrayList<FieldDefinition> _tmpCollection = _collectionFields.get(_tmpKey);
                if (_tmpCollection == null) {
                    _tmpCollection = new ArrayList<FieldDefinition>();
                    _collectionFields.put(_tmpKey, _tmpCollection);
                }
                // Rows with a NULL user_id add no key, so no user is queried for them.
                if (!_cursor.isNull(8)) {
                    final long _tmpKey_1 = _cursor.getLong(8);
                    _collectionOwner.put(_tmpKey_1, null);
                }
            }
            // Rewinding to -1 lets the next moveToNext() land on the first row again for the
            // building pass.
            _cursor.moveToPosition(-1);
            // Both loaders must run before the second pass, because that pass reads the lists and
            // user slots they fill.
            fillProperties(_collectionFields);
            fillUsers(_collectionOwner);
            while (_cursor.moveToNext()) {
                final long _tmpKey_2;
                _tmpKey_2 = _cursor.getLong(_itemKeyIndex);
                // Skips any row whose id is not a requested key; in a chunked call every returned
                // row matches its chunk's keys.
                if (_map.containsKey(_tmpKey_2)) {
                    final Account _tmpAccountEntity;
                    // A row where all nine columns are NULL yields a null Account, though the
                    // ProductContext is still built around it.
                    if (_cursor.isNull(0) && _cursor.isNull(1) && _cursor.isNull(2) && _cursor.isNull(3) && _cursor.isNull(4) && _cursor.isNull(5) && _cursor.isNull(6) && _cursor.isNull(7) && _cursor.isNull(8)) {
                        _tmpAccountEntity = null;
                    } else {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(0);
                        final String _tmpName;
                        if (_cursor.isNull(1)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(1);
                        }
                        final String _tmpType;
                        if (_cursor.isNull(2)) {
                            _tmpType = null;
                        } else {
                            _tmpType = _cursor.getString(2);
                        }
                        final String _tmpNumber;
                        if (_cursor.isNull(3)) {
                            _tmpNumber = null;
                        } else {
                            _tmpNumber = _cursor.getString(3);
                        }
                        final double _tmpBalance;
                        _tmpBalance = _cursor.getDouble(4);
                        final String _tmpNote;
                        if (_cursor.isNull(5)) {
                            _tmpNote = null;
                        } else {
                            _tmpNote = _cursor.getString(5);
                        }
                        final DateTime _tmpCreatedAt;
                        final String _tmp;
                        if (_cursor.isNull(6)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(6);
                        }
                        // parseDateTime receives null for a NULL column and its result becomes the
                        // Account's createdAt as is.
                        _tmpCreatedAt = __converter.parseDateTime(_tmp);
                        final DateTime _tmpUpdatedAt;
                        final String _tmp_1;
                        if (_cursor.isNull(7)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(7);
                        }
                        _tmpUpdatedAt = __converter.parseDateTime(_tmp_1);
                        final Long _tmpOwnerId;
                        if (_cursor.isNull(8)) {
                            _tmpOwnerId = null;
                        } else {
                            _tmpOwnerId = _cursor.getLong(8);
                        }
                        _tmpAccountEntity = new Account(_tmpId,_tmpName,_tmpType,_tmpNumber,_tmpBalance,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpOwnerId);
                    }
                    final ArrayList<FieldDefinition> _tmpPropListCollection;
                    // Uses the same product id as in the first pass, so the list found here is the
                    // one fillProperties appended to.
                    final long _tmpKey_3 = _cursor.getLong(0);
                    final ArrayList<FieldDefinition> _tmp_2 = _collectionFields.get(_tmpKey_3);
                    if (_tmp_2 != null) {
                        _tmpPropListCollection = _tmp_2;
                    } else {
                        // Fallback for an id absent from _collectionFields; ids seen in the first
                        // pass already have a list.
                        _tmpPropListCollection = new ArrayList<FieldDefinition>();
                    }
                    final UserProfile _tmpOwnerCollection;
                    // The owner comes from the slot fillUsers filled; if no user row exists for
                    // that user_id, the slot is still null and so is the owner.
                    if (!_cursor.isNull(8)) {
                        final long _tmpKey_4 = _cursor.getLong(8);
                        _tmpOwnerCollection = _collectionOwner.get(_tmpKey_4);
                    } else {
                        _tmpOwnerCollection = null;
                    }
                    final ProductContext _item_1 = new ProductContext(_tmpAccountEntity,_tmpPropListCollection,_tmpOwnerCollection);
                    // Replaces the null placeholder for this key; if two rows shared an id, the
                    // later one would win.
                    _map.put(_tmpKey_2, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Appends property rows into existing lists keyed by product id, matching on the properties
     * table's owner_id. Each value must already be a non-null list, and calling this twice on the
     * same map appends every property a second time.
     */
    private void fillProperties(final LongSparseArray<ArrayList<FieldDefinition>> _map) {
        if (_map.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Keys are queried in chunks of at most 999 bound arguments.
            LongSparseArray<ArrayList<FieldDefinition>> _tmpInnerMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // Unlike fillProducts and fillUsers, each chunk holds the real list object from
                // _map, not a null placeholder.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // fillProperties puts the existing list objects from _map into each chunk, so rows
                // added to a chunk's lists also land in _map's lists. That is why there is no
                // putAll() step here, unlike fillProducts and fillUsers.
                if (_tmpIndex == 999) {
                    fillProperties(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                fillProperties(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Selects properties by owner_id, so one product id can match many property rows, all of
        // which go into that product's list.
        _stringBuilder.append("SELECT `id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value` FROM `properties` WHERE `owner_id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int _i = 0; _i < _map.size(); _i++) {
            final long _item = _map.keyAt(_i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // If owner_id is missing from the result, the lists are left as they were.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "owner_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            // These positions follow the SELECT order above; getColumnIndex is used only for the
            // key column.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfOwnerId = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfDataType = 3;
            final int _cursorIndexOfEntityType = 4;
            final int _cursorIndexOfField = 5;
            final int _cursorIndexOfStringValue = 6;
            while (_cursor.moveToNext()) {
                final ArrayList<FieldDefinition> _tmpRelation;
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A row whose owner_id has no list in _map is ignored, so only requested products
                // receive properties.
                _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final FieldDefinition _item_1;
                    final long _tmpId;
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                    final long _tmpOwnerId;
                    _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                    final String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    final String _tmpDataType;
                    if (_cursor.isNull(_cursorIndexOfDataType)) {
                        _tmpDataType = null;
                    } else {
                        _tmpDataType = _cursor.getString(_cursorIndexOfDataType);
                    }
                    final String _tmpEntityType;
                    if (_cursor.isNull(_cursorIndexOfEntityType)) {
                        _tmpEntityType = null;
                    } else {
                        _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
                    }
                    final String _tmpField;
                    if (_cursor.isNull(_cursorIndexOfField)) {
                        _tmpField = null;
                    } else {
                        _tmpField = _cursor.getString(_cursorIndexOfField);
                    }
                    final String _tmpStringValue;
                    if (_cursor.isNull(_cursorIndexOfStringValue)) {
                        _tmpStringValue = null;
                    } else {
                        _tmpStringValue = _cursor.getString(_cursorIndexOfStringValue);
                    }
                    _item_1 = new FieldDefinition(_tmpId,_tmpOwnerId,_tmpName,_tmpDataType,_tmpEntityType,_tmpField,_tmpStringValue);
                    // There is no ORDER BY, so list order follows whatever row order SQLite
                    // returns.
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Same in-out contract as fillProducts, keyed by user id: null values are replaced by a
     * UserProfile, and ids with no users row stay null.
     */
    private void fillUsers(final LongSparseArray<UserProfile> _map) {
        if (_map.isEmpty()) {
            return;
        }
        if (_map.size() > 999) {
            // Keys are queried in chunks of at most 999 bound arguments.
            LongSparseArray<UserProfile> _tmpInnerMap = new LongSparseArray<UserProfile>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // Chunk values start null here as well, which is why the putAll() calls below are
                // needed.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    fillUsers(_tmpInnerMap);
                    // As in fillProducts, users loaded for a chunk reach _map only through this
                    // putAll() call.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<UserProfile>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                fillUsers(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Selects eighteen columns, whose positions 0 to 17 are hard-coded in the index constants
        // below.
        _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int _i = 0; _i < _map.size(); _i++) {
            final long _item = _map.keyAt(_i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfName = 1;
            final int _cursorIndexOfLastName = 2;
            final int _cursorIndexOfDisplayName = 3;
            final int _cursorIndexOfNickname = 4;
            final int _cursorIndexOfEmail = 5;
            final int _cursorIndexOfPhone = 6;
            final int _cursorIndexOfSip = 7;
            final int _cursorIndexOfAvatarUrl = 8;
            final int _cursorIndexOfAvatarColor = 9;
            final int _cursorIndexOfAvatarLetters = 10;
            final int _cursorIndexOfSuspended = 11;
            final int _cursorIndexOfConfirmed = 12;
            final int _cursorIndexOfLastSeen = 13;
            final int _cursorIndexOfCompanyRole = 14;
            final int _cursorIndexOfCompanyId = 15;
            final int _cursorIndexOfCompanyName = 16;
            final int _cursorIndexOfDepartment = 17;
            while (_cursor.moveToNext()) {
                // A NULL id is skipped because it cannot be turned into a map key.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final long _tmpKey;
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // Only ids that were asked for are stored, keeping the map's key set
                    // unchanged.
                    if (_map.containsKey(_tmpKey)) {
                        final UserProfile _item_1;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpLastName;
                        if (_cursor.isNull(_cursorIndexOfLastName)) {
                            _tmpLastName = null;
                        } else {
                            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        }
                        final String _tmpDisplayName;
                        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                            _tmpDisplayName = null;
                        } else {
                            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                        }
                        final String _tmpNickname;
                        if (_cursor.isNull(_cursorIndexOfNickname)) {
                            _tmpNickname = null;
                        } else {
                            _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
                        }
                        final String _tmpEmail;
                        if (_cursor.isNull(_cursorIndexOfEmail)) {
                            _tmpEmail = null;
                        } else {
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        }
                        final String _tmpPhone;
                        if (_cursor.isNull(_cursorIndexOfPhone)) {
                            _tmpPhone = null;
                        } else {
                            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        }
                        final String _tmpSip;
                        if (_cursor.isNull(_cursorIndexOfSip)) {
                            _tmpSip = null;
                        } else {
                            _tmpSip = _cursor.getString(_cursorIndexOfSip);
                        }
                        final String _tmpAvatarUrl;
                        if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
                            _tmpAvatarUrl = null;
                        } else {
                            _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
                        }
                        final String _tmpAvatarColor;
                        if (_cursor.isNull(_cursorIndexOfAvatarColor)) {
                            _tmpAvatarColor = null;
                        } else {
                            _tmpAvatarColor = _cursor.getString(_cursorIndexOfAvatarColor);
                        }
                        final String _tmpAvatarLetters;
                        if (_cursor.isNull(_cursorIndexOfAvatarLetters)) {
                            _tmpAvatarLetters = null;
                        } else {
                            _tmpAvatarLetters = _cursor.getString(_cursorIndexOfAvatarLetters);
                        }
                        final boolean _tmpSuspended;
                        final int _tmp;
                        // suspended is stored as an integer; 0 reads as false and any other value,
                        // such as 1, reads as true. confirmed below follows the same rule.
                        _tmp = _cursor.getInt(_cursorIndexOfSuspended);
                        _tmpSuspended = _tmp != 0;
                        final boolean _tmpConfirmed;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfConfirmed);
                        _tmpConfirmed = _tmp_1 != 0;
                        final DateTime _tmpLastSeen;
                        final String _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getString(_cursorIndexOfLastSeen);
                        }
                        // last_seen goes through the same converter as the product timestamps, so
                        // it must be stored in the format formatDateTime writes.
                        _tmpLastSeen = __converter.parseDateTime(_tmp_2);
                        final String _tmpCompanyRole;
                        if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
                            _tmpCompanyRole = null;
                        } else {
                            _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
                        }
                        // company_id keeps NULL as a null Long instead of 0, so "no company" stays
                        // distinct from id 0.
                        final Long _tmpCompanyId;
                        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
                            _tmpCompanyId = null;
                        } else {
                            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
                        }
                        final String _tmpCompanyName;
                        if (_cursor.isNull(_cursorIndexOfCompanyName)) {
                            _tmpCompanyName = null;
                        } else {
                            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
                        }
                        final String _tmpDepartment;
                        if (_cursor.isNull(_cursorIndexOfDepartment)) {
                            _tmpDepartment = null;
                        } else {
                            _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                        }
                        _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
                        // Overwrites the null slot for this id; fillProducts and the other readers
                        // then look the profile up by user_id.
                        _map.put(_tmpKey, _item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns the row id of the inserted product; because the insert uses OR IGNORE, Room's
     * insertAndReturnId gives -1 when a row with that id already exists.
     */
    @Override
    protected Object insertGetId(final Account workLog,
            final Continuation<? super Long> continuation) {
        // The true flag makes CoroutinesRoom.execute run the callable on Room's transaction
        // executor, off the caller's thread.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // beginTransaction() comes before the try and endTransaction() sits in finally, so
                // endTransaction() runs whether or not the insert throws.
                // setTransactionSuccessful() is reached only when the adapter call returns
                // normally.
                __db.beginTransaction();
                try {
                    final long _result = __insertionAdapterOfAccount.insertAndReturnId(workLog);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object delete(final Account item,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Same bracket as insert: setTransactionSuccessful() only after a normal return,
                // endTransaction() always.
                __db.beginTransaction();
                try {
                    __updateAdapterOfAccount.handle(item);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertIfAbsent(final Account item,
            final Continuation<? super Unit> continuation) {
        // Wrapping the inherited call in withTransaction means every statement it issues commits
        // or rolls back together.
        return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> __cont) {
                // The upsert logic is inherited from PageDao. This override only passes that call
                // through RoomDatabaseKt.withTransaction with __db.
                return ProductDao.super.insertIfAbsent(item,__cont);
            }
        }, continuation);
    }

    @Override
    protected Object insertAllRaw(final List<? extends Account> items,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // All items are handled inside one beginTransaction()/endTransaction() bracket. If
                // any delete throws, setTransactionSuccessful() is not reached for the whole list.
                __db.beginTransaction();
                try {
                    __deletionAdapterOfAccount.handleMultiple(items);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns one id per input item in list order, with -1 wherever the OR IGNORE insert skipped
     * an existing id.
     */
    @Override
    protected Object insertAllGetIds(final List<? extends Account> workLogs,
            final Continuation<? super List<Long>> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                // The whole list goes through one beginTransaction()/endTransaction() bracket. If
                // any insert throws, setTransactionSuccessful() is skipped for all of them.
                __db.beginTransaction();
                try {
                    final List<Long> _result = __insertionAdapterOfAccount.insertAndReturnIdsList(workLogs);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    protected Object deleteAllRaw(final List<? extends Account> items,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The whole list goes through one beginTransaction()/endTransaction() bracket. If
                // any update throws, setTransactionSuccessful() is skipped for all of them.
                __db.beginTransaction();
                try {
                    __updateAdapterOfAccount.handleMultiple(items);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteMissing(final List<? extends Account> workLogs,
            final Continuation<? super Unit> continuation) {
        // As with upsert, the list handling comes from PageDao and is only routed through
        // RoomDatabaseKt.withTransaction here.
        return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> __cont) {
                return ProductDao.super.deleteMissing(workLogs,__cont);
            }
        }, continuation);
    }

    /**
     * Emits the product with the given id together with its properties and owner, or null when no
     * such row exists. A new value is emitted after each change to properties, users or products.
     */
    @Override
    public Flow<ProductContext> observePagesByBook(final long id) {
        // SELECT * is read through getColumnIndexOrThrow below, so a missing column throws instead
        // of silently giving -1.
        final String _sql = "SELECT * FROM products WHERE id = ?";
        // The statement is acquired and bound once here and used again on every re-query of the
        // Flow.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Changes to tables outside this list do not cause this Flow to query again.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"properties","users","products"}, new Callable<ProductContext>() {
            @Override
            public ProductContext call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "format_order_number");
                    final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
                    final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    final LongSparseArray<ArrayList<FieldDefinition>> _collectionPropList = new LongSparseArray<ArrayList<FieldDefinition>>();
                    final LongSparseArray<UserProfile> _collectionOwner = new LongSparseArray<UserProfile>();
                    // First pass only collects product ids and user ids; no Account is built until
                    // the loaders have run.
                    while (_cursor.moveToNext()) {
                        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                        ArrayList<FieldDefinition> _tmpCollection = _collectionPropList.get(_tmpKey);
                        if (_tmpCollection == null) {
                            _tmpCollection = new ArrayList<FieldDefinition>();
                            _collectionPropList.put(_tmpKey, _tmpCollection);
                        }
                        if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
                            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfOwnerId);
                            _collectionOwner.put(_tmpKey_1, null);
                        }
                    }
                    _cursor.moveToPosition(-1);
                    fillProperties(_collectionPropList);
                    fillUsers(_collectionOwner);
                    final ProductContext _result;
                    // Only the first row is turned into the result, and any further rows are
                    // ignored.
                    if (_cursor.moveToFirst()) {
                        final Account _tmpAccountEntity;
                        if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfBalance) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfOwnerId)) {
                            _tmpAccountEntity = null;
                        } else {
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            final String _tmpType;
                            if (_cursor.isNull(_cursorIndexOfType)) {
                                _tmpType = null;
                            } else {
                                _tmpType = _cursor.getString(_cursorIndexOfType);
                            }
                            final String _tmpNumber;
                            if (_cursor.isNull(_cursorIndexOfNumber)) {
                                _tmpNumber = null;
                            } else {
                                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                            }
                            final double _tmpBalance;
                            _tmpBalance = _cursor.getDouble(_cursorIndexOfBalance);
                            final String _tmpNote;
                            if (_cursor.isNull(_cursorIndexOfNote)) {
                                _tmpNote = null;
                            } else {
                                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                            }
                            final DateTime _tmpCreatedAt;
                            final String _tmp;
                            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
                            }
                            _tmpCreatedAt = __converter.parseDateTime(_tmp);
                            final DateTime _tmpUpdatedAt;
                            final String _tmp_1;
                            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                                _tmp_1 = null;
                            } else {
                                _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
                            }
                            _tmpUpdatedAt = __converter.parseDateTime(_tmp_1);
                            final Long _tmpOwnerId;
                            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
                                _tmpOwnerId = null;
                            } else {
                                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            }
                            _tmpAccountEntity = new Account(_tmpId,_tmpName,_tmpType,_tmpNumber,_tmpBalance,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpOwnerId);
                        }
                        final ArrayList<FieldDefinition> _tmpPropListCollection;
                        final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
                        final ArrayList<FieldDefinition> _tmp_2 = _collectionPropList.get(_tmpKey_2);
                        if (_tmp_2 != null) {
                            _tmpPropListCollection = _tmp_2;
                        } else {
                            _tmpPropListCollection = new ArrayList<FieldDefinition>();
                        }
                        final UserProfile _tmpOwnerCollection;
                        if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
                            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpOwnerCollection = _collectionOwner.get(_tmpKey_3);
                        } else {
                            _tmpOwnerCollection = null;
                        }
                        _result = new ProductContext(_tmpAccountEntity,_tmpPropListCollection,_tmpOwnerCollection);
                    } else {
                        // An empty result gives null rather than an empty ProductContext.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // _statement is built once outside the Callable and used on every call(). release() is
            // therefore called from finalize, not after each run.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Deletes the product with this id; an id that matches nothing changes zero rows and raises no
     * error.
     */
    @Override
    public Object deletePage(final long id, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The id is bound before beginTransaction(). release(_stmt) sits in finally after
                // endTransaction(), so it is reached even when executeUpdateDelete() throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, id);
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, continuation);
    }

    /**
     * Returns every product whose type equals query exactly, newest format_order_number first by
     * descending sort of that column.
     */
    @Override
    public Object searchPages(final String query,
            final Continuation<? super List<ProductContext>> continuation) {
        final String _sql = "\n"
                + "        SELECT * FROM products\n"
                + "        WHERE type = ?\n"
                + "        ORDER BY format_order_number DESC\n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null query binds SQL NULL, and `type = NULL` is never true in SQL, so the result is an
        // empty list.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProductContext>>() {
            @Override
            public List<ProductContext> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "format_order_number");
                    final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
                    final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
                    final LongSparseArray<ArrayList<FieldDefinition>> _collectionPropList = new LongSparseArray<ArrayList<FieldDefinition>>();
                    final LongSparseArray<UserProfile> _collectionOwner = new LongSparseArray<UserProfile>();
                    while (_cursor.moveToNext()) {
                        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                        ArrayList<FieldDefinition> _tmpCollection = _collectionPropList.get(_tmpKey);
                        if (_tmpCollection == null) {
                            _tmpCollection = new ArrayList<FieldDefinition>();
                            _collectionPropList.put(_tmpKey, _tmpCollection);
                        }
                        if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
                            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfOwnerId);
                            _collectionOwner.put(_tmpKey_1, null);
                        }
                    }
                    _cursor.moveToPosition(-1);
                    fillProperties(_collectionPropList);
                    fillUsers(_collectionOwner);
                    // Presizing to the cursor's row count avoids growing the list while the second
                    // pass adds one item per row.
                    final List<ProductContext> _result = new ArrayList<ProductContext>(_cursor.getCount());
                    // Unlike observePagesByBook, every matching row becomes an item, in the ORDER
                    // BY order of the query.
                    while (_cursor.moveToNext()) {
                        final ProductContext _item;
                        final Account _tmpAccountEntity;
                        if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfBalance) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfOwnerId)) {
                            _tmpAccountEntity = null;
                        } else {
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            final String _tmpType;
                            if (_cursor.isNull(_cursorIndexOfType)) {
                                _tmpType = null;
                            } else {
                                _tmpType = _cursor.getString(_cursorIndexOfType);
                            }
                            final String _tmpNumber;
                            if (_cursor.isNull(_cursorIndexOfNumber)) {
                                _tmpNumber = null;
                            } else {
                                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                            }
                            final double _tmpBalance;
                            _tmpBalance = _cursor.getDouble(_cursorIndexOfBalance);
                            final String _tmpNote;
                            if (_cursor.isNull(_cursorIndexOfNote)) {
                                _tmpNote = null;
                            } else {
                                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                            }
                            final DateTime _tmpCreatedAt;
                            final String _tmp;
                            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
                            }
                            _tmpCreatedAt = __converter.parseDateTime(_tmp);
                            final DateTime _tmpUpdatedAt;
                            final String _tmp_1;
                            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                                _tmp_1 = null;
                            } else {
                                _tmp_1 = _cursor.getString(_cursorIndexOfUpdatedAt);
                            }
                            _tmpUpdatedAt = __converter.parseDateTime(_tmp_1);
                            final Long _tmpOwnerId;
                            if (_cursor.isNull(_cursorIndexOfOwnerId)) {
                                _tmpOwnerId = null;
                            } else {
                                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            }
                            _tmpAccountEntity = new Account(_tmpId,_tmpName,_tmpType,_tmpNumber,_tmpBalance,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpOwnerId);
                        }
                        final ArrayList<FieldDefinition> _tmpPropListCollection;
                        final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
                        final ArrayList<FieldDefinition> _tmp_2 = _collectionPropList.get(_tmpKey_2);
                        if (_tmp_2 != null) {
                            _tmpPropListCollection = _tmp_2;
                        } else {
                            _tmpPropListCollection = new ArrayList<FieldDefinition>();
                        }
                        final UserProfile _tmpOwnerCollection;
                        if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
                            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmpOwnerCollection = _collectionOwner.get(_tmpKey_3);
                        } else {
                            _tmpOwnerCollection = null;
                        }
                        _item = new ProductContext(_tmpAccountEntity,_tmpPropListCollection,_tmpOwnerCollection);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Here _statement serves a single run, so release() is called in finally, right
                    // after the cursor is closed.
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Emits one DealProductContext for each deal_products row with this deal id, each holding the
     * row and its fully loaded product. New values follow changes to any of the four listed
     * tables.
     */
    @Override
    public Flow<List<DealProductContext>> observeTagSummaries(final long dealId) {
        final String _sql = "SELECT * FROM deal_products WHERE deal_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, dealId);
        // deal_products is listed along with the three tables fillProducts reads, so a change to a
        // nested property or user also triggers a new emission.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"properties","users","products","deal_products"}, new Callable<List<DealProductContext>>() {
            @Override
            public List<DealProductContext> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                try {
                    final int _cursorIndexOfDealId = CursorUtil.getColumnIndexOrThrow(_cursor, "deal_id");
                    final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
                    final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
                    // Keyed by product id; duplicate product ids in the deal collapse into one
                    // key, so two rows for the same product share one ProductContext object.
                    final LongSparseArray<ProductContext> _collectionProduct = new LongSparseArray<ProductContext>();
                    while (_cursor.moveToNext()) {
                        final long _tmpKey = _cursor.getLong(_cursorIndexOfProductId);
                        _collectionProduct.put(_tmpKey, null);
                    }
                    _cursor.moveToPosition(-1);
                    // One call loads products, their properties and their owners, since
                    // fillProducts runs fillProperties and fillUsers itself.
                    fillProducts(_collectionProduct);
                    final List<DealProductContext> _result = new ArrayList<DealProductContext>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DealProductContext _item;
                        final DealProduct2 _tmpDealProduct2Entity;
                        // A row with all three columns NULL gets a null DealProduct2, but it still
                        // produces an item in the list.
                        if (_cursor.isNull(_cursorIndexOfDealId) && _cursor.isNull(_cursorIndexOfProductId) && _cursor.isNull(_cursorIndexOfAmount)) {
                            _tmpDealProduct2Entity = null;
                        } else {
                            final long _tmpDealId;
                            _tmpDealId = _cursor.getLong(_cursorIndexOfDealId);
                            final long _tmpProductId;
                            _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
                            final double _tmpAmount;
                            // amount is read with getDouble and has no null branch, unlike the
                            // optional text columns.
                            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
                            _tmpDealProduct2Entity = new DealProduct2(_tmpDealId,_tmpProductId,_tmpAmount);
                        }
                        final ProductContext _tmpProductRelation;
                        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfProductId);
                        // Null when the product id has no products row, because fillProducts left
                        // that placeholder untouched.
                        _tmpProductRelation = _collectionProduct.get(_tmpKey_1);
                        _item = new DealProductContext(_tmpDealProduct2Entity,_tmpProductRelation);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // As in observePagesByBook, _statement outlives each call(), so release() is left to
            // finalize.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
