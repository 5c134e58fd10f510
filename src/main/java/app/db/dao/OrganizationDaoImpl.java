/*
 * Reads and writes rows of the organizations table through Room, using the database given to the
 * constructor for every statement. The constructor builds the insert, update and delete adapters
 * and a shared delete-by-id statement once. The protected suspend methods run those adapters on
 * Room's coroutine executor inside explicit begin/commit/end transactions, and several public
 * methods wrap an inherited implementation in withTransaction instead. The two read paths select
 * one organization row, collect its id and owner id into sparse maps, fill those maps with batched
 * IN queries against properties and users, then build an OrganizationContext from the first row.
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

import app.chat.model.OrganizationContext;
import app.chats.converter.Converters;
import app.chats.entity.FieldDefinition;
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

public final class OrganizationDaoImpl extends AnnotationDao {
  /**
   * Database that every adapter, statement and query here is bound to; the same instance supplies
   * the beginTransaction, setTransactionSuccessful and endTransaction calls used around writes.
   */
  private final RoomDatabase __db;

  /**
   * Binds the six organization columns into an INSERT OR IGNORE, so an insert that conflicts with
   * an existing row is skipped rather than raising an error; insertGetId and insertAllGetIds use
   * it.
   */
  private final EntityInsertionAdapter<Organization2> __insertionAdapterOfOrganization2;

  /**
   * Binds only the id into a DELETE keyed by the primary key.
   */
  private final EntityDeletionOrUpdateAdapter<Organization2> __deletionAdapterOfOrganization2;

  /**
   * Rewrites all six columns of the row whose id matches, binding the id both as the new value and
   * as the WHERE key.
   */
  private final EntityDeletionOrUpdateAdapter<Organization2> __updateAdapterOfOrganization2;

  /**
   * Converts between DateTime values and the strings stored in created_at and last_seen, both in
   * the write binders and on the read paths.
   */
  private final Converters __dateConverter = new Converters();

  /**
   * Delete-by-id statement that Room compiles once and hands out through acquire and release, so
   * removeAnnotation reuses it instead of preparing it on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public OrganizationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrganization2 = new EntityInsertionAdapter<Organization2>(__db) {
      @Override
      public String createQuery() {
        // Parameter order must match the bind indexes below: id is 1, name 2, inn 3, lower_name 4,
        // created_at 5 and user_id 6.
        return "INSERT OR IGNORE INTO `organizations` (`id`,`name`,`inn`,`lower_name`,`created_at`,`user_id`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Organization2 entity) {
        statement.bindLong(1, entity.getId());
        // Each nullable property binds SQL NULL when absent, because Android's bindString rejects
        // a null argument.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getInn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getInn());
        }
        if (entity.getMatchWords() == null) {
          statement.bindNull(4);
        } else {
          // The lower_name column is filled from getMatchWords, and the read paths pass lower_name
          // back into the same constructor position.
          statement.bindString(4, entity.getMatchWords());
        }
        // The converter produces the stored string; whenever it returns null, created_at is stored
        // as NULL.
        final String _tmp = __dateConverter.formatDateTime(entity.getRegisteredAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        // getOwnerId is a boxed Long, so it is checked before unboxing; a missing owner stores
        // NULL instead of throwing a NullPointerException.
        if (entity.getOwnerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getOwnerId());
        }
      }
    };
    this.__deletionAdapterOfOrganization2 = new EntityDeletionOrUpdateAdapter<Organization2>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `organizations` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Organization2 entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfOrganization2 = new EntityDeletionOrUpdateAdapter<Organization2>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, if the new values collide with a uniqueness constraint on another row,
        // SQLite removes that other row and lets the update proceed.
        return "UPDATE OR REPLACE `organizations` SET `id` = ?,`name` = ?,`inn` = ?,`lower_name` = ?,`created_at` = ?,`user_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Organization2 entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getInn() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getInn());
        }
        if (entity.getMatchWords() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMatchWords());
        }
        final String _tmp = __dateConverter.formatDateTime(entity.getRegisteredAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp);
        }
        if (entity.getOwnerId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getOwnerId());
        }
        // Index 7 is the WHERE key and takes the same id as index 1, so the row keeps its id and
        // only the other five columns change.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM organizations WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Fills each list in the map with the properties rows whose owner_id equals that list's key. The
   * lists are shared references, so rows appended here appear in the caller's map without any copy
   * back. Keys with no matching rows keep the lists they came with, and an empty map returns at
   * once without touching the database.
   */
  private void __fetchRelationshipPropertiesAsFieldDefinition(
      final LongSparseArray<ArrayList<FieldDefinition>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks of 999 keys to stay within SQLite's bound-parameter limit
    if (_map.size() > 999) {
      // Worked example: 2,500 keys become three recursive calls with 999, 999 and 502 keys. Each
      // call sees at most 999 keys and so takes the single-query path below.
      LongSparseArray<ArrayList<FieldDefinition>> _tmpMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk holds the same list objects as the caller's map, so the recursive call fills
        // them in place and nothing needs to be merged back here.
        _tmpMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipPropertiesAsFieldDefinition(_tmpMap);
          _tmpMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the last, partial chunk; when the key count is an exact multiple of 999 this count
      // is zero and the call is skipped.
      if (_tmpIndex > 0) {
        __fetchRelationshipPropertiesAsFieldDefinition(_tmpMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value` FROM `properties` WHERE `owner_id` IN (");
    final int _inputSize = _map.size();
    // Adds one ? per key, separated by commas, so the loop below must bind exactly _inputSize
    // values starting at index 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The finally below closes the cursor on every exit, including the early return when owner_id
    // is missing.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "owner_id");
      // Without an owner_id column, rows can't be matched to lists, so every list is left as it
      // was.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed positions follow the SELECT column order above; reordering that column list
      // means changing these indexes with it.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfOwnerId = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfDataType = 3;
      final int _cursorIndexOfEntityType = 4;
      final int _cursorIndexOfField = 5;
      final int _cursorIndexOfStringValue = 6;
      while (_cursor.moveToNext()) {
        // A row whose owner_id is not a key in this map gets null here and is skipped.
        final ArrayList<FieldDefinition> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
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
          // Constructor arguments follow the column order: id, owner_id, name, data_type,
          // entity_type, field, string_value.
          _item_1 = new FieldDefinition(_tmpId,_tmpOwnerId,_tmpName,_tmpDataType,_tmpEntityType,_tmpField,_tmpStringValue);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Replaces each null placeholder value in the map with the UserProfile whose id equals the key.
   * Keys with no users row keep null, which the callers return as a missing owner. Unlike the
   * properties fetch, results here are stored with put, so chunked calls must copy their results
   * back into the caller's map.
   */
  private void __fetchRelationshipUsersAsUserProfile(
      final LongSparseArray<UserProfile> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Query in chunks of 999 keys to stay within SQLite's bound-parameter limit
    if (_map.size() > 999) {
      LongSparseArray<UserProfile> _tmpMap = new LongSparseArray<UserProfile>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunks carry null placeholders, because only the keys matter for the query.
        _tmpMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipUsersAsUserProfile(_tmpMap);
          // putAll writes the chunk's filled values over the caller's placeholders; without it, a
          // map larger than 999 keys would come back with every value null. Example: 1,200 keys
          // give chunks of 999 and 201, and each is merged back after its call.
          _map.putAll(_tmpMap);
          _tmpMap = new LongSparseArray<UserProfile>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipUsersAsUserProfile(_tmpMap);
        _map.putAll(_tmpMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The eighteen columns are read by fixed position below, indexes 0 to 17, so this list and
    // those indexes must keep the same order.
    _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // If there is no id column, no row can be matched and every placeholder stays null.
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
      final int _cursorIndexOfIsConfirmed = 12;
      final int _cursorIndexOfLastSeen = 13;
      final int _cursorIndexOfCompanyRole = 14;
      final int _cursorIndexOfCompanyId = 15;
      final int _cursorIndexOfCompanyName = 16;
      final int _cursorIndexOfDepartment = 17;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        // A row with a NULL id has no key to match and is skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Skips rows outside the requested keys, so the put below only overwrites existing
        // placeholders and never adds new entries to the map.
        if (!_map.containsKey(_tmpKey)) {
          continue;
        }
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
        // Flags are stored as integers, and any non-zero value reads as true: 1 gives true and 0
        // gives false.
        _tmp = _cursor.getInt(_cursorIndexOfSuspended);
        _tmpSuspended = _tmp != 0;
        final boolean _tmpIsConfirmed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsConfirmed);
        _tmpIsConfirmed = _tmp_1 != 0;
        final DateTime _tmpLastSeen;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLastSeen);
        }
        // The converter receives null when last_seen is NULL; Converters decides what DateTime, if
        // any, that becomes.
        _tmpLastSeen = __dateConverter.parseDateTime(_tmp_2);
        final String _tmpCompanyRole;
        if (_cursor.isNull(_cursorIndexOfCompanyRole)) {
          _tmpCompanyRole = null;
        } else {
          _tmpCompanyRole = _cursor.getString(_cursorIndexOfCompanyRole);
        }
        final Long _tmpCompanyId;
        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
          _tmpCompanyId = null;
        } else {
          // company_id stays a boxed Long, so NULL stays distinct from 0.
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
        _item_1 = new UserProfile(_tmpId,_tmpName,_tmpLastName,_tmpDisplayName,_tmpNickname,_tmpEmail,_tmpPhone,_tmpSip,_tmpAvatarUrl,_tmpAvatarColor,_tmpAvatarLetters,_tmpSuspended,_tmpIsConfirmed,_tmpLastSeen,_tmpCompanyRole,_tmpCompanyId,_tmpCompanyName,_tmpDepartment);
        // Overwrites this key's null placeholder with the loaded profile.
        _map.put(_tmpKey, _item_1);
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Delegates to the inherited implementation, so the upsert logic lives in BaseDao and
   * this override only wraps the call.
   */
  @Override
  public Object insertIfAbsent(final Organization2 organization,
      final Continuation<? super Unit> $completion) {
    // withTransaction runs the inherited method's statements as one transaction, so they are
    // committed together or all rolled back if it throws.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return OrganizationDaoImpl.super.insertIfAbsent(organization, __cont);
      }
    }, $completion);
  }

  @Override
  protected Object insertGetId(final Organization2 organization,
      final Continuation<? super Long> $completion) {
    // The true flag sends the callable to Room's transaction executor. The explicit begin, set and
    // end inside do the commit, and if insertAndReturnId throws, endTransaction runs without
    // setTransactionSuccessful and the insert is rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Because the insert uses OR IGNORE, Android reports a skipped row as -1 instead of a
          // row id.
          final long _result = __insertionAdapterOfOrganization2.insertAndReturnId(organization);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  protected Object delete(final Organization2 organization,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfOrganization2.handle(organization);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final Organization2 organization,
      final Continuation<? super Unit> $completion) {
    // The inherited insert runs inside one database transaction, following the same pattern as
    // insertIfAbsent.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return OrganizationDaoImpl.super.insert(organization, __cont);
      }
    }, $completion);
  }

  @Override
  protected Object insertAllRaw(final List<? extends Organization2> organizations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfOrganization2.handleMultiple(organizations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<? extends Organization2> organizations,
      final Continuation<? super Unit> $completion) {
    // The inherited insertAll runs within one transaction, so a failure partway through leaves
    // none of its writes committed.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return OrganizationDaoImpl.super.insertAll(organizations, __cont);
      }
    }, $completion);
  }

  @Override
  protected Object insertAllGetIds(final List<? extends Organization2> organizations,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Ids come back in list order, one per entity, and an ignored row is reported as -1.
          final List<Long> _result = __insertionAdapterOfOrganization2.insertAndReturnIdsList(organizations);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  protected Object deleteAllRaw(final List<? extends Organization2> organizations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfOrganization2.handleMultiple(organizations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMissing(final List<? extends Organization2> organizations,
      final Continuation<? super Unit> $completion) {
    // The inherited deleteMissing runs within one transaction, so its statements are committed
    // together or not at all.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return OrganizationDaoImpl.super.deleteMissing(organizations, __cont);
      }
    }, $completion);
  }

  /**
   * Loads the organization with the given id together with its properties and owner profile, or
   * returns null when no row has that id. It makes one pass over the cursor to collect keys, runs
   * the two batched relation fetches, then builds the result from the first row only.
   */
  @Override
  public Object findAnnotation(final long organizationId,
      final Continuation<? super OrganizationContext> $completion) {
    final String _sql = "SELECT * FROM organizations WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, organizationId);
    // Cancelling the calling coroutine triggers this signal, which aborts the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs this read outside a transaction, so the organization select and the two relation
    // queries run as separate statements.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OrganizationContext>() {
      @Override
      public OrganizationContext call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInn = CursorUtil.getColumnIndexOrThrow(_cursor, "inn");
          final int _cursorIndexOfLowerName = CursorUtil.getColumnIndexOrThrow(_cursor, "lower_name");
          final int _cursorIndexOfRegisteredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          // Maps keyed by organization id and by owner user id. They start with empty lists and
          // null placeholders, which the fetch helpers fill.
          final LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
          final LongSparseArray<UserProfile> _collectionUsers = new LongSparseArray<UserProfile>();
          while (_cursor.moveToNext()) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<FieldDefinition> _tmpPropertiesCollection = _collectionProperties.get(_tmpKey);
            // Every organization id gets a list even if it has no properties, so such a row ends
            // up with an empty list, never null.
            if (_tmpPropertiesCollection == null) {
              _tmpPropertiesCollection = new ArrayList<FieldDefinition>();
              _collectionProperties.put(_tmpKey, _tmpPropertiesCollection);
            }
            // A NULL user_id adds no key, so no users lookup is made for it and the owner comes
            // back null.
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfOwnerId);
              _collectionUsers.put(_tmpKey_1, null);
            }
          }
          // Rewinds after the key-collection pass; moveToFirst below then reads the row again to
          // build the result.
          _cursor.moveToPosition(-1);
          // Both fetches must finish before the result is assembled, because only these calls fill
          // the maps.
          __fetchRelationshipPropertiesAsFieldDefinition(_collectionProperties);
          __fetchRelationshipUsersAsUserProfile(_collectionUsers);
          final OrganizationContext _result;
          if (_cursor.moveToFirst()) {
            final Organization2 _tmpOrganization;
            // The organization itself is null only when all six columns are NULL; if any one
            // column has a value, an Organization2 is built.
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfInn) && _cursor.isNull(_cursorIndexOfLowerName) && _cursor.isNull(_cursorIndexOfRegisteredAt) && _cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOrganization = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpInn;
              if (_cursor.isNull(_cursorIndexOfInn)) {
                _tmpInn = null;
              } else {
                _tmpInn = _cursor.getString(_cursorIndexOfInn);
              }
              final String _tmpLowerName;
              if (_cursor.isNull(_cursorIndexOfLowerName)) {
                _tmpLowerName = null;
              } else {
                _tmpLowerName = _cursor.getString(_cursorIndexOfLowerName);
              }
              final DateTime _tmpRegisteredAt;
              final String _tmp;
              if (_cursor.isNull(_cursorIndexOfRegisteredAt)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getString(_cursorIndexOfRegisteredAt);
              }
              _tmpRegisteredAt = __dateConverter.parseDateTime(_tmp);
              final Long _tmpOwnerId;
              if (_cursor.isNull(_cursorIndexOfOwnerId)) {
                _tmpOwnerId = null;
              } else {
                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
              }
              _tmpOrganization = new Organization2(_tmpId,_tmpName,_tmpInn,_tmpLowerName,_tmpRegisteredAt,_tmpOwnerId);
            }
            // Looks up the list by the row's id; the empty-list fallback covers an id that is
            // missing from the map.
            ArrayList<FieldDefinition> _tmpPropertiesCollection_1 = _collectionProperties.get(_cursor.getLong(_cursorIndexOfId));
            if (_tmpPropertiesCollection_1 == null) {
              _tmpPropertiesCollection_1 = new ArrayList<FieldDefinition>();
            }
            final UserProfile _tmpOwner;
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              // This is null when the owner id had no users row, because its placeholder was never
              // replaced.
              _tmpOwner = _collectionUsers.get(_cursor.getLong(_cursorIndexOfOwnerId));
            } else {
              _tmpOwner = null;
            }
            _result = new OrganizationContext(_tmpOrganization,_tmpPropertiesCollection_1,_tmpOwner);
          } else {
            // When no row has the id, the suspend call resolves to null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the statement to Room's pool here, because this callable runs only once per
          // findAnnotation call.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs the same query and assembly as findAnnotation, but returns a Flow that emits a fresh
   * OrganizationContext, or null when the id has no row, each time its watched tables change.
   */
  @Override
  public kotlinx.coroutines.flow.Flow<OrganizationContext> observeAnnotations(final long orgId) {
    final String _sql = "SELECT * FROM organizations WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orgId);
    // A write to any of these three tables invalidates the flow and re-runs the callable, because
    // a change to a related property or user alters the result as much as a change to the
    // organization row does.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"properties",
        "users",
        "organizations"}, new Callable<OrganizationContext>() {
      @Override
      public OrganizationContext call() throws Exception {
        // The cursor is closed after each run, but the bound statement is kept, because every
        // re-emission runs this same statement again.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfInn = CursorUtil.getColumnIndexOrThrow(_cursor, "inn");
          final int _cursorIndexOfLowerName = CursorUtil.getColumnIndexOrThrow(_cursor, "lower_name");
          final int _cursorIndexOfRegisteredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
          final LongSparseArray<UserProfile> _collectionUsers = new LongSparseArray<UserProfile>();
          while (_cursor.moveToNext()) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<FieldDefinition> _tmpPropertiesCollection = _collectionProperties.get(_tmpKey);
            if (_tmpPropertiesCollection == null) {
              _tmpPropertiesCollection = new ArrayList<FieldDefinition>();
              _collectionProperties.put(_tmpKey, _tmpPropertiesCollection);
            }
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfOwnerId);
              _collectionUsers.put(_tmpKey_1, null);
            }
          }
          _cursor.moveToPosition(-1);
          __fetchRelationshipPropertiesAsFieldDefinition(_collectionProperties);
          __fetchRelationshipUsersAsUserProfile(_collectionUsers);
          final OrganizationContext _result;
          if (_cursor.moveToFirst()) {
            final Organization2 _tmpOrganization;
            if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfInn) && _cursor.isNull(_cursorIndexOfLowerName) && _cursor.isNull(_cursorIndexOfRegisteredAt) && _cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOrganization = null;
            } else {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpInn;
              if (_cursor.isNull(_cursorIndexOfInn)) {
                _tmpInn = null;
              } else {
                _tmpInn = _cursor.getString(_cursorIndexOfInn);
              }
              final String _tmpLowerName;
              if (_cursor.isNull(_cursorIndexOfLowerName)) {
                _tmpLowerName = null;
              } else {
                _tmpLowerName = _cursor.getString(_cursorIndexOfLowerName);
              }
              final DateTime _tmpRegisteredAt;
              final String _tmp;
              if (_cursor.isNull(_cursorIndexOfRegisteredAt)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getString(_cursorIndexOfRegisteredAt);
              }
              _tmpRegisteredAt = __dateConverter.parseDateTime(_tmp);
              final Long _tmpOwnerId;
              if (_cursor.isNull(_cursorIndexOfOwnerId)) {
                _tmpOwnerId = null;
              } else {
                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
              }
              _tmpOrganization = new Organization2(_tmpId,_tmpName,_tmpInn,_tmpLowerName,_tmpRegisteredAt,_tmpOwnerId);
            }
            ArrayList<FieldDefinition> _tmpPropertiesCollection_1 = _collectionProperties.get(_cursor.getLong(_cursorIndexOfId));
            if (_tmpPropertiesCollection_1 == null) {
              _tmpPropertiesCollection_1 = new ArrayList<FieldDefinition>();
            }
            final UserProfile _tmpOwner;
            if (!_cursor.isNull(_cursorIndexOfOwnerId)) {
              _tmpOwner = _collectionUsers.get(_cursor.getLong(_cursorIndexOfOwnerId));
            } else {
              _tmpOwner = null;
            }
            _result = new OrganizationContext(_tmpOrganization,_tmpPropertiesCollection_1,_tmpOwner);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is garbage collected, because it must
        // outlive each separate query run of the flow.
        _statement.release();
      }
    });
  }

  /**
   * Deletes the organizations row with the given id; an id with no row deletes nothing and
   * completes normally.
   */
  @Override
  public Object removeAnnotation(final long orgId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. The finally releases
        // it after endTransaction, so the shared statement is free for the next caller.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, orgId);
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
    }, $completion);
  }

  /**
   * Returns an immutable empty list, so callers can't add to it.
   */
  public static List<Class<?>> emptyClassList() {
    return Collections.emptyList();
  }
}
