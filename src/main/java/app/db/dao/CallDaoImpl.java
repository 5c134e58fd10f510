/*
 * Room data-access code for the `calls` table. It writes WorkItem rows through an insert, a
 * delete-by-id and an update statement, and it sets the `spam` flag on every call that has a given
 * phone number. It also reads one call back as a CallContext with its client and participants
 * attached. The read path is a chain: findBookmark gathers client ids and call ids, then
 * loadClients and loadParticipants fill keyed maps. loadClients in turn drives loadOrganizations,
 * loadContacts, loadProperties and loadUsers, and loadOrganizations drives loadProperties and
 * loadUsers again. Every loader fills the map it is given in place, splits more than 999 keys into
 * batches, and needs its keys seeded by the caller first.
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

import app.chat.model.CallContext;
import app.chat.model.ClientContext;
import app.chat.model.OrganizationContext;
import app.chats.converter.Converters;
import app.chats.entity.Customer;
import app.chats.entity.FieldDefinition;
import app.chats.entity.IdPair;
import app.chats.entity.Link;
import app.chats.entity.Organization2;
import app.chats.entity.UserProfile;
import app.chats.entity.WorkItem;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Subclass of BookmarkDao whose inherited insertIfAbsent and deleteMissing are reached through
 * super calls further down. All fields are final and are set once, either in the constructor or at
 * declaration. Every statement holder is tied to the single database passed to the constructor, so
 * one instance serves exactly one database.
 */
public final class CallDaoImpl extends BookmarkDao {
   /**
    * Database that every adapter, query and explicit transaction in this class runs against. The
    * beginTransaction, setTransactionSuccessful and endTransaction calls in the write and read
    * methods all go through this one object, which is how nested loader queries share the caller's
    * transaction.
    */
   private final RoomDatabase __db;
   /**
    * Insert adapter using INSERT OR IGNORE. A row whose id already exists is left unchanged
    * instead of being overwritten or raising an error. When nothing is inserted, Android's insert
    * call reports -1 as the row id, so callers of the id-returning methods can see which rows were
    * skipped.
    */
   private final EntityInsertionAdapter<WorkItem> __insertionAdapterOfWorkItem;
   /**
    * Delete adapter that matches on the primary key only. Every other field of the WorkItem passed
    * in is ignored when building the statement.
    */
   private final EntityDeletionOrUpdateAdapter<WorkItem> __deletionAdapterOfWorkItem;
   /**
    * Update adapter using UPDATE OR REPLACE, which rewrites all 22 columns of the row matched by
    * id. If the new values collide with a unique constraint held by a different row, SQLite
    * deletes that other row and then completes the update.
    */
   private final EntityDeletionOrUpdateAdapter<WorkItem> __updateAdapterOfWorkItem;
   /**
    * One compiled UPDATE shared by all calls to setBookmarkHidden. Each use must acquire it and
    * then release it, because it is a single reusable statement.
    */
   private final SharedSQLiteStatement __preparedStmtOfUpdateBookmarkHiddenForPhoneNumber;
   /**
    * The single converter for turning DateTime values into stored strings and stored strings back
    * into DateTime. Both the bind callbacks and every row reader use it, so changing the date
    * format here changes both directions at once.
    */
   private final Converters __converter = new Converters();

   /**
    * Creates the statement holders against the given database. The SQL text and parameter binding
    * are supplied through the createQuery and bind callbacks, which run when a write actually
    * happens rather than at construction.
    */
   public CallDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfWorkItem = new EntityInsertionAdapter<WorkItem>(__db) {
         @Override
         public String createQuery() {
            // The column list fixes the parameter positions 1 to 22 that bind uses below. Adding,
            // removing or moving a column means changing this string and the bind method together;
            // otherwise values land in the wrong columns.
            return "INSERT OR IGNORE INTO `calls` (`id`,`phone_number`,`duration`,`wait_time`,`missed`,`created_at`,`direction`,`recorded`,`comment`,`virtual_phone_id`,`virtual_phone_number`,`virtual_phone_name`,`spam`,`comment_created_at`,`client_id`,`permissions_listen`,`permissions_comment`,`chat_id`,`message_id`,`thread_id`,`inbox_contact_id`,`inbox_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, WorkItem entity) {
            // The id is a primitive long and is always bound. Each nullable reference field after
            // it binds NULL when absent instead of a default value.
            statement.bindLong(1, entity.getId());
            if (entity.getPhoneNumber() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getPhoneNumber());
            }

            if (entity.getDuration() == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, entity.getDuration());
            }

            if (entity.getWaitTime() == null) {
               statement.bindNull(4);
            } else {
               statement.bindLong(4, entity.getWaitTime());
            }

            // missed is read as a plain boolean and stored as 1 or 0, so this path never writes
            // NULL to that column.
            Long _tmp;
            if (entity.getMissed()) {
               _tmp = 1L;
            } else {
               _tmp = 0L;
            }

            statement.bindLong(5, _tmp);
            // created_at is stored as whatever string the converter returns for the DateTime. If
            // the converter returns null, position 6 receives SQL NULL.
            String _tmpCreatedAt = CallDaoImpl.this.__converter.formatDateTime(entity.getCreatedAt());
            if (_tmpCreatedAt == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, _tmpCreatedAt);
            }

            if (entity.getDirection() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.getDirection());
            }

            // recorded is a nullable Boolean kept in three states: null stays NULL, true becomes 1
            // and false becomes 0. This lets the reader tell "unknown" apart from "false" when it
            // decodes position 8.
            Integer _tmpFlagged = null;
            if (entity.getRecorded() == null) {
               _tmpFlagged = null;
            } else {
               _tmpFlagged = entity.getRecorded() != false ? 1 : 0;
            }

            if (_tmpFlagged == null) {
               statement.bindNull(8);
            } else {
               statement.bindLong(8, _tmpFlagged);
            }

            if (entity.getComment() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getComment());
            }

            if (entity.getVirtualPhoneId() == null) {
               statement.bindNull(10);
            } else {
               statement.bindLong(10, entity.getVirtualPhoneId());
            }

            if (entity.getVirtualPhoneNumber() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getVirtualPhoneNumber());
            }

            if (entity.getVirtualPhoneName() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getVirtualPhoneName());
            }

            // spam at position 13 uses the same three-state mapping as recorded: null, 1 or 0.
            Integer _tmpOverdue = null;
            if (entity.getSpam() == null) {
               _tmpOverdue = null;
            } else {
               _tmpOverdue = entity.getSpam() != false ? 1 : 0;
            }

            if (_tmpOverdue == null) {
               statement.bindNull(13);
            } else {
               statement.bindLong(13, _tmpOverdue);
            }

            // comment_created_at at position 14 goes through the same formatter as created_at, so
            // both timestamps share one stored format.
            String _tmpDueDate = CallDaoImpl.this.__converter.formatDateTime(entity.getCommentCreatedAt());
            if (_tmpDueDate == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, _tmpDueDate);
            }

            if (entity.getClientId() == null) {
               statement.bindNull(15);
            } else {
               statement.bindLong(15, entity.getClientId());
            }

            // The listen permission goes to position 16 and the edit permission to position 17
            // (`permissions_comment`), both as 1 or 0. One local holds both values, so each bind
            // call has to come right after its own assignment.
            Long _tmpFlag;
            if (entity.getPermissionListen()) {
               _tmpFlag = 1L;
            } else {
               _tmpFlag = 0L;
            }

            statement.bindLong(16, _tmpFlag);
            if (entity.getPermissionEdit()) {
               _tmpFlag = 1L;
            } else {
               _tmpFlag = 0L;
            }

            statement.bindLong(17, _tmpFlag);
            // chat_id and message_id are always bound as longs. Of the five trailing id columns,
            // thread_id at position 20 is the only one that can be NULL.
            statement.bindLong(18, entity.getChatId());
            statement.bindLong(19, entity.getMessageId());
            if (entity.getThreadId() == null) {
               statement.bindNull(20);
            } else {
               statement.bindLong(20, entity.getThreadId());
            }

            statement.bindLong(21, entity.getInboxContactId());
            statement.bindLong(22, entity.getInboxId());
         }
      };
      this.__deletionAdapterOfWorkItem = new EntityDeletionOrUpdateAdapter<WorkItem>(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM `calls` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, WorkItem entity) {
            // Only the id is bound, matching the single placeholder in the DELETE.
            statement.bindLong(1, entity.getId());
         }
      };
      this.__updateAdapterOfWorkItem = new EntityDeletionOrUpdateAdapter<WorkItem>(__db) {
         @Override
         public String createQuery() {
            // Positions 1 to 22 carry the new values in the same order as the insert, and position
            // 23 is the id used in WHERE. Because id is also written at position 1, the key column
            // is rewritten as part of the SET list.
            return "UPDATE OR REPLACE `calls` SET `id` = ?,`phone_number` = ?,`duration` = ?,`wait_time` = ?,`missed` = ?,`created_at` = ?,`direction` = ?,`recorded` = ?,`comment` = ?,`virtual_phone_id` = ?,`virtual_phone_number` = ?,`virtual_phone_name` = ?,`spam` = ?,`comment_created_at` = ?,`client_id` = ?,`permissions_listen` = ?,`permissions_comment` = ?,`chat_id` = ?,`message_id` = ?,`thread_id` = ?,`inbox_contact_id` = ?,`inbox_id` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, WorkItem entity) {
            // This bind body mirrors the insert adapter field by field. A change to either one has
            // to be copied to the other, or the two statements will store fields in different
            // columns.
            statement.bindLong(1, entity.getId());
            if (entity.getPhoneNumber() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getPhoneNumber());
            }

            if (entity.getDuration() == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, entity.getDuration());
            }

            if (entity.getWaitTime() == null) {
               statement.bindNull(4);
            } else {
               statement.bindLong(4, entity.getWaitTime());
            }

            Long _tmp;
            if (entity.getMissed()) {
               _tmp = 1L;
            } else {
               _tmp = 0L;
            }

            statement.bindLong(5, _tmp);
            String _tmpCreatedAt = CallDaoImpl.this.__converter.formatDateTime(entity.getCreatedAt());
            if (_tmpCreatedAt == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, _tmpCreatedAt);
            }

            if (entity.getDirection() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.getDirection());
            }

            Integer _tmpFlagged = null;
            if (entity.getRecorded() == null) {
               _tmpFlagged = null;
            } else {
               _tmpFlagged = entity.getRecorded() != false ? 1 : 0;
            }

            if (_tmpFlagged == null) {
               statement.bindNull(8);
            } else {
               statement.bindLong(8, _tmpFlagged);
            }

            if (entity.getComment() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getComment());
            }

            if (entity.getVirtualPhoneId() == null) {
               statement.bindNull(10);
            } else {
               statement.bindLong(10, entity.getVirtualPhoneId());
            }

            if (entity.getVirtualPhoneNumber() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getVirtualPhoneNumber());
            }

            if (entity.getVirtualPhoneName() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getVirtualPhoneName());
            }

            Integer _tmpOverdue = null;
            if (entity.getSpam() == null) {
               _tmpOverdue = null;
            } else {
               _tmpOverdue = entity.getSpam() != false ? 1 : 0;
            }

            if (_tmpOverdue == null) {
               statement.bindNull(13);
            } else {
               statement.bindLong(13, _tmpOverdue);
            }

            String _tmpDueDate = CallDaoImpl.this.__converter.formatDateTime(entity.getCommentCreatedAt());
            if (_tmpDueDate == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, _tmpDueDate);
            }

            if (entity.getClientId() == null) {
               statement.bindNull(15);
            } else {
               statement.bindLong(15, entity.getClientId());
            }

            Long _tmpFlag;
            if (entity.getPermissionListen()) {
               _tmpFlag = 1L;
            } else {
               _tmpFlag = 0L;
            }

            statement.bindLong(16, _tmpFlag);
            if (entity.getPermissionEdit()) {
               _tmpFlag = 1L;
            } else {
               _tmpFlag = 0L;
            }

            statement.bindLong(17, _tmpFlag);
            statement.bindLong(18, entity.getChatId());
            statement.bindLong(19, entity.getMessageId());
            if (entity.getThreadId() == null) {
               statement.bindNull(20);
            } else {
               statement.bindLong(20, entity.getThreadId());
            }

            statement.bindLong(21, entity.getInboxContactId());
            statement.bindLong(22, entity.getInboxId());
            // Position 23 selects the target row. It takes the same getId value as position 1, so
            // this adapter writes a row back under its existing id and cannot move a row to a new
            // key.
            statement.bindLong(23, entity.getId());
         }
      };
      this.__preparedStmtOfUpdateBookmarkHiddenForPhoneNumber = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // The row filter is an exact match on the phone_number text. Every call stored with
            // that exact number gets the new spam value in one statement; a number stored in a
            // different format does not match.
            return "UPDATE calls SET spam = ? WHERE phone_number = ?";
         }
      };
   }

   /**
    * Always returns the shared immutable empty list, so a caller that tries to add to it gets an
    * exception.
    */
   public static List<Class<?>> emptyClassList() {
      return Collections.emptyList();
   }

   /**
    * Appends IdPair rows from call_participants to the list stored under each call id. The caller
    * must seed every key with a non-null list, because rows whose key is missing or maps to null
    * are dropped. Nothing is returned: all results go into the caller's lists in place.
    */
   private void loadParticipants(LongSparseArray<ArrayList<IdPair>> map) {
      // An empty map returns straight away without querying.
      if (!map.isEmpty()) {
         // Batching keeps every IN list at 999 bound parameters or fewer, the long-standing
         // default SQLite cap on host parameters. For example, 2500 keys run as queries of 999,
         // 999 and 502 keys.
         if (map.size() > 999) {
            // Split large key sets into batches of 999 and load each batch recursively
            LongSparseArray<ArrayList<IdPair>> tmpMap = new LongSparseArray<ArrayList<IdPair>>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // The batch map holds the same list objects as the caller's map. Rows added during
               // the recursive call therefore show up in the caller's lists with no copy-back
               // step.
               tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex));
               ++tmpIndex;
               if (tmpIndex == 999) {
                  this.loadParticipants(tmpMap);
                  tmpMap = new LongSparseArray<ArrayList<IdPair>>(999);
                  tmpIndex = 0;
               }
            }

            // Runs the final partial batch. When the key count is an exact multiple of 999, the
            // counter is already 0 here and no extra query runs; for 1998 keys there are exactly
            // two queries.
            if (tmpIndex > 0) {
               this.loadParticipants(tmpMap);
            }

         } else {
            // Builds one placeholder per key. With three keys the SQL ends in IN (?,?,?) and
            // _argCount is 3.
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            _stringBuilder.append("SELECT `call_id`,`user_id` FROM `call_participants` WHERE `call_id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               // Parameters are bound from index 1, since SQLite parameters are 1-based, in the
               // map's key order.
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            // The copy flag is false because this cursor is read only once.
            Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

            try {
               // If the call_id column is missing, the method returns early. The finally block
               // still closes the cursor, and every seeded list stays empty.
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "call_id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               while(_cursor.moveToNext()) {
                  long _tmpKey = _cursor.getLong(_itemKeyIndex);
                  // Several rows for the same call are all appended to one list in cursor order. A
                  // call_id without a seeded list is skipped.
                  ArrayList<IdPair> _tmpRelation = map.get(_tmpKey);
                  if (_tmpRelation != null) {
                     // Reads columns 0 and 1 by position, which matches the SELECT order call_id,
                     // user_id.
                     long _tmpCallId = _cursor.getLong(0);
                     long _tmpUserId = _cursor.getLong(1);
                     IdPair _item = new IdPair(_tmpCallId, _tmpUserId);
                     _tmpRelation.add(_item);
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Fills seeded lists with client_contacts rows grouped by client_id, in the same in-place way
    * as loadParticipants. The type and value columns may be NULL and reach Link as null strings.
    */
   private void loadContacts(LongSparseArray<ArrayList<Link>> map) {
      if (!map.isEmpty()) {
         if (map.size() > 999) {
            // Split large key sets into batches of 999 and load each batch recursively
            LongSparseArray<ArrayList<Link>> tmpMap = new LongSparseArray<ArrayList<Link>>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // The same list instances are shared with the batch map, so the recursive query
               // fills the caller's lists directly.
               tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex));
               ++tmpIndex;
               if (tmpIndex == 999) {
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
            _stringBuilder.append("SELECT `id`,`client_id`,`type`,`value` FROM `client_contacts` WHERE `client_id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

            try {
               // Rows are grouped by the client_id column, found by name. The Link fields
               // themselves are read by positions 0 to 3 in SELECT order.
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "client_id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               while(_cursor.moveToNext()) {
                  long _tmpKey = _cursor.getLong(_itemKeyIndex);
                  ArrayList<Link> _tmpRelation = map.get(_tmpKey);
                  if (_tmpRelation != null) {
                     long _tmpId = _cursor.getLong(0);
                     long _tmpClientId = _cursor.getLong(1);
                     // NULL text columns become null instead of empty strings.
                     String _tmpType = _cursor.isNull(2) ? null : _cursor.getString(2);
                     String _tmpValue = _cursor.isNull(3) ? null : _cursor.getString(3);
                     Link _item = new Link(_tmpId, _tmpClientId, _tmpType, _tmpValue);
                     _tmpRelation.add(_item);
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Replaces each key's placeholder in map with a ClientContext built from the clients row and
    * its organization, contacts, properties and user. Callers seed keys with null values. A key
    * with no matching clients row keeps its previous value, which is null in the seeded case.
    */
   private void loadClients(LongSparseArray<ClientContext> map) {
      if (!map.isEmpty()) {
         if (map.size() > 999) {
            // Split large key sets into batches of 999, load each batch and merge the results back
            LongSparseArray<ClientContext> tmpMap = new LongSparseArray<ClientContext>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // Only the keys are copied, each with a null value, because this loader creates new
               // ClientContext objects rather than filling shared ones. The caller's map therefore
               // has to be updated explicitly after each batch.
               tmpMap.put(map.keyAt(mapIndex), null);
               ++tmpIndex;
               if (tmpIndex == 999) {
                  this.loadClients(tmpMap);
                  // putAll overwrites the caller's null placeholders with this batch's results
                  // under the same keys; keys without a matching row stay null.
                  map.putAll(tmpMap);
                  tmpMap = new LongSparseArray<ClientContext>(999);
                  tmpIndex = 0;
               }
            }

            if (tmpIndex > 0) {
               this.loadClients(tmpMap);
               map.putAll(tmpMap);
            }

         } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            _stringBuilder.append("SELECT `id`,`order_number`,`full_name`,`organization_id`,`address`,`additional`,`created_at`,`archived_at`,`full_name_lower`,`user_id`,`permission_archive`,`permission_delete`,`chat_id`,`inbox_id` FROM `clients` WHERE `id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            // The copy flag is true here, and the cursor is walked twice: once to gather the keys
            // of related tables, and once to build the results.
            Cursor _cursor = DBUtil.query(this.__db, _stmt, true, (CancellationSignal)null);

            try {
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               // Four collector maps for related rows. Organizations and users are keyed by their
               // own ids with null placeholders. Contacts and properties are keyed by client id
               // with empty lists ready to be filled.
               LongSparseArray<OrganizationContext> _collectionOrganization = new LongSparseArray<OrganizationContext>();
               LongSparseArray<ArrayList<Link>> _collectionContacts = new LongSparseArray<ArrayList<Link>>();
               LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
               LongSparseArray<UserProfile> _collectionUser = new LongSparseArray<UserProfile>();

               while(_cursor.moveToNext()) {
                  // organization_id can be NULL. A client without one adds no key to the
                  // organization map and ends up with a null organization context.
                  if (!_cursor.isNull(3)) {
                     long _tmpKey = _cursor.getLong(3);
                     _collectionOrganization.put(_tmpKey, null);
                  }

                  long _tmpContactsKey = _cursor.getLong(0);
                  // Creates a list only if none exists yet, so a repeated client id keeps the list
                  // it already has.
                  if (_collectionContacts.get(_tmpContactsKey) == null) {
                     _collectionContacts.put(_tmpContactsKey, new ArrayList<Link>());
                  }

                  long _tmpPropertiesKey = _cursor.getLong(0);
                  if (_collectionProperties.get(_tmpPropertiesKey) == null) {
                     _collectionProperties.put(_tmpPropertiesKey, new ArrayList<FieldDefinition>());
                  }

                  // user_id is read with getLong and no null check, so every client row adds one
                  // key to the user map. Repeated ids collapse into a single key.
                  long _tmpUserKey = _cursor.getLong(9);
                  _collectionUser.put(_tmpUserKey, null);
               }

               // Rewinds to before the first row so that the build loop's first moveToNext lands
               // on row 0. Without this, the loop would start past the end and build nothing.
               _cursor.moveToPosition(-1);
               // All related loads finish before any context is built, so the build loop only does
               // lookups. Loading organizations starts its own property and user loads for those
               // organizations.
               this.loadOrganizations(_collectionOrganization);
               this.loadContacts(_collectionContacts);
               this.loadProperties(_collectionProperties);
               this.loadUsers(_collectionUser);

               while(_cursor.moveToNext()) {
                  if (!_cursor.isNull(_itemKeyIndex)) {
                     long _tmpKey = _cursor.getLong(_itemKeyIndex);
                     // Only keys already present in map are written, so this query can never add
                     // new keys to the caller's map.
                     if (map.containsKey(_tmpKey)) {
                        Customer _tmp = null;
                        // The Customer is built if at least one of the 14 columns is non-null.
                        // Column 0 is the id that matched the IN list, so every row returned here
                        // passes this check.
                        if (!_cursor.isNull(0) || !_cursor.isNull(1) || !_cursor.isNull(2) || !_cursor.isNull(3) || !_cursor.isNull(4) || !_cursor.isNull(5) || !_cursor.isNull(6) || !_cursor.isNull(7) || !_cursor.isNull(8) || !_cursor.isNull(9) || !_cursor.isNull(10) || !_cursor.isNull(11) || !_cursor.isNull(12) || !_cursor.isNull(13)) {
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

                           // Timestamp columns are stored as strings and turned into DateTime by
                           // the converter. A NULL column passes null to parseDateTime.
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

                           long _tmpTmp_user_id = _cursor.getLong(9);
                           boolean _tmpName_permission_archive;
                           // Flags are read as integers where any non-zero value means true. For
                           // example, both 1 and 2 give true and only 0 gives false.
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
                           _tmp = new Customer(_tmpPk, _tmpName_order_number, _tmpName_full_name, _tmpName_organization_id, _tmpName_address, _tmpName_additional, _tmpName_created_at, _tmpName_archived_at, _tmpName_full_name_lower, _tmpTmp_user_id, _tmpName_permission_archive, _tmpName_permission_delete, _tmpTmp_chat_id, _tmpTmp_inbox_id);
                        }

                        // The organization lookup uses the same nullable column 3. Both a NULL id
                        // and an id with no organizations row leave the reference null.
                        OrganizationContext _tmpManyToOne_1 = null;
                        if (!_cursor.isNull(3)) {
                           long _tmpKey_3 = _cursor.getLong(3);
                           _tmpManyToOne_1 = _collectionOrganization.get(_tmpKey_3);
                        }

                        // A missing contacts or properties list is replaced with a new empty list,
                        // so ClientContext never receives null for either.
                        ArrayList<Link> _tmpContacts = _collectionContacts.get(_cursor.getLong(0));
                        if (_tmpContacts == null) {
                           _tmpContacts = new ArrayList<Link>();
                        }

                        ArrayList<FieldDefinition> _tmpProperties = _collectionProperties.get(_cursor.getLong(0));
                        if (_tmpProperties == null) {
                           _tmpProperties = new ArrayList<FieldDefinition>();
                        }

                        // The user can be null when no users row matched user_id, since loadUsers
                        // leaves such keys at null.
                        UserProfile _tmpManyToOne = _collectionUser.get(_cursor.getLong(9));
                        ClientContext _item_1 = new ClientContext(_tmp, _tmpManyToOne_1, _tmpContacts, _tmpProperties, _tmpManyToOne);
                        // Overwrites the null placeholder for this client id with the finished
                        // context.
                        map.put(_tmpKey, _item_1);
                     }
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Replaces each seeded key's null placeholder with an OrganizationContext holding the
    * Organization2 row, its property list and the optional user. It uses the same batching,
    * two-pass reading and copy-back steps as loadClients.
    */
   private void loadOrganizations(LongSparseArray<OrganizationContext> map) {
      if (!map.isEmpty()) {
         if (map.size() > 999) {
            // Split large key sets into batches of 999, load each batch and merge the results back
            LongSparseArray<OrganizationContext> tmpMap = new LongSparseArray<OrganizationContext>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // Keys only, with null values; each finished batch is copied back into the caller's
               // map with putAll.
               tmpMap.put(map.keyAt(mapIndex), null);
               ++tmpIndex;
               if (tmpIndex == 999) {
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
            _stringBuilder.append("SELECT `id`,`name`,`inn`,`lower_name`,`created_at`,`user_id` FROM `organizations` WHERE `id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            // The copy flag is true because the rows are read twice: once to gather property and
            // user keys, and once to build contexts.
            Cursor _cursor = DBUtil.query(this.__db, _stmt, true, (CancellationSignal)null);

            try {
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               LongSparseArray<ArrayList<FieldDefinition>> _collectionProperties = new LongSparseArray<ArrayList<FieldDefinition>>();
               LongSparseArray<UserProfile> _collectionUser = new LongSparseArray<UserProfile>();

               while(_cursor.moveToNext()) {
                  long _tmpKey = _cursor.getLong(0);
                  if (_collectionProperties.get(_tmpKey) == null) {
                     _collectionProperties.put(_tmpKey, new ArrayList<FieldDefinition>());
                  }

                  // Here user_id can be NULL, unlike the clients read, so only ids that are
                  // present are queued for loadUsers.
                  if (!_cursor.isNull(5)) {
                     long _tmpKey_1 = _cursor.getLong(5);
                     _collectionUser.put(_tmpKey_1, null);
                  }
               }

               // Rewinds before the build pass. Properties and users have to be loaded before that
               // pass can look them up.
               _cursor.moveToPosition(-1);
               this.loadProperties(_collectionProperties);
               this.loadUsers(_collectionUser);

               while(_cursor.moveToNext()) {
                  if (!_cursor.isNull(_itemKeyIndex)) {
                     long _tmpKey = _cursor.getLong(_itemKeyIndex);
                     if (map.containsKey(_tmpKey)) {
                        Organization2 _tmp = null;
                        // Organization2 is built when at least one of its six columns is non-null.
                        if (!_cursor.isNull(0) || !_cursor.isNull(1) || !_cursor.isNull(2) || !_cursor.isNull(3) || !_cursor.isNull(4) || !_cursor.isNull(5)) {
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

                           DateTime _tmpName_created_at = this.__converter.parseDateTime(_tmpTmp_created_at);
                           Long _tmpName_user_id;
                           if (_cursor.isNull(5)) {
                              _tmpName_user_id = null;
                           } else {
                              _tmpName_user_id = _cursor.getLong(5);
                           }

                           _tmp = new Organization2(_tmpKey_2, _tmpName, _tmpName_inn, _tmpName_lower_name, _tmpName_created_at, _tmpName_user_id);
                        }

                        // Properties are looked up by the organization id in column 0; a missing
                        // list becomes a new empty one.
                        ArrayList<FieldDefinition> _tmpProperties = _collectionProperties.get(_cursor.getLong(0));
                        if (_tmpProperties == null) {
                           _tmpProperties = new ArrayList<FieldDefinition>();
                        }

                        // The user stays null both when user_id is NULL and when no users row
                        // matched it.
                        UserProfile _tmpManyToOne = null;
                        if (!_cursor.isNull(5)) {
                           long _tmpKey_3 = _cursor.getLong(5);
                           _tmpManyToOne = _collectionUser.get(_tmpKey_3);
                        }

                        OrganizationContext _item = new OrganizationContext(_tmp, _tmpProperties, _tmpManyToOne);
                        // Overwrites this organization's placeholder in the caller's map with the
                        // finished context.
                        map.put(_tmpKey, _item);
                     }
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Appends properties rows to the seeded list whose key equals the row's owner_id. loadClients
    * calls it with client ids and loadOrganizations calls it with organization ids, each time with
    * its own separate map.
    */
   private void loadProperties(LongSparseArray<ArrayList<FieldDefinition>> map) {
      if (!map.isEmpty()) {
         if (map.size() > 999) {
            // Split large key sets into batches of 999 and load each batch recursively
            LongSparseArray<ArrayList<FieldDefinition>> tmpMap = new LongSparseArray<ArrayList<FieldDefinition>>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // The same list objects go into the batch, so no copy-back is needed after each
               // recursive call.
               tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex));
               ++tmpIndex;
               if (tmpIndex == 999) {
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
            _stringBuilder.append("SELECT `id`,`owner_id`,`name`,`data_type`,`entity_type`,`field`,`string_value` FROM `properties` WHERE `owner_id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

            try {
               // Rows are grouped by owner_id, found by name. The FieldDefinition fields are read
               // by positions 0 to 6 in SELECT order.
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "owner_id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               while(_cursor.moveToNext()) {
                  long _tmpKey = _cursor.getLong(_itemKeyIndex);
                  ArrayList<FieldDefinition> _tmpRelation = map.get(_tmpKey);
                  if (_tmpRelation != null) {
                     // id and owner_id are read as plain longs. The five text columns after them
                     // are nullable and become null strings when NULL.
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

                     FieldDefinition _item = new FieldDefinition(_tmp, _tmpTmp_owner_id, _tmpName_name, _tmpName_data_type, _tmpName_entity_type, _tmpName_field, _tmpName_string_value);
                     _tmpRelation.add(_item);
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Replaces each seeded key's null placeholder with a UserProfile built from the users row.
    * There are no further relations, so it reads the cursor once without copying it.
    */
   private void loadUsers(LongSparseArray<UserProfile> map) {
      if (!map.isEmpty()) {
         if (map.size() > 999) {
            // Split large key sets into batches of 999, load each batch and merge the results back
            LongSparseArray<UserProfile> tmpMap = new LongSparseArray<UserProfile>(999);
            int tmpIndex = 0;

            int mapIndex;
            for(mapIndex = 0; mapIndex < map.size(); ++mapIndex) {
               // Keys only, with null values; each finished batch is merged back with putAll.
               tmpMap.put(map.keyAt(mapIndex), null);
               ++tmpIndex;
               if (tmpIndex == 999) {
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
            _stringBuilder.append("SELECT `id`,`name`,`last_name`,`display_name`,`nickname`,`email`,`phone`,`sip`,`avatar_url`,`avatar_color`,`avatar_letters`,`suspended`,`confirmed`,`last_seen`,`company_role`,`company_id`,`company_name`,`department` FROM `users` WHERE `id` IN (");
            int _inputSize = map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for(int i = 0; i < map.size(); ++i) {
               long _item = map.keyAt(i);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }

            Cursor _cursor = DBUtil.query(this.__db, _stmt, false, (CancellationSignal)null);

            try {
               int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
               if (_itemKeyIndex == -1) {
                  return;
               }

               while(_cursor.moveToNext()) {
                  // Rows whose id column is NULL are skipped before the map lookup.
                  if (!_cursor.isNull(_itemKeyIndex)) {
                     long _tmpKey = _cursor.getLong(_itemKeyIndex);
                     if (map.containsKey(_tmpKey)) {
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
                        // suspended and confirmed use the non-zero-is-true rule shared by every
                        // flag read in this class.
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

                        // last_seen is parsed by the converter in the same way as the other
                        // timestamps.
                        DateTime _tmpName_last_seen = this.__converter.parseDateTime(_tmpTmp_last_seen);
                        String _tmpName_company_role;
                        if (_cursor.isNull(14)) {
                           _tmpName_company_role = null;
                        } else {
                           _tmpName_company_role = _cursor.getString(14);
                        }

                        // company_id stays null when the column is NULL, rather than falling back
                        // to 0.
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

                        UserProfile _item = new UserProfile(_tmpTmp_id, _tmpName_name, _tmpName_last_name, _tmpName_display_name, _tmpName_nickname, _tmpName_email, _tmpName_phone, _tmpName_sip, _tmpName_avatar_url, _tmpName_avatar_color, _tmpName_avatar_letters, _tmpName_suspended, _tmpName_confirmed, _tmpName_last_seen, _tmpName_company_role, _tmpName_company_id, _tmpName_company_name, _tmpName_department);
                        // Stores the profile under the requested id, replacing the null
                        // placeholder.
                        map.put(_tmpKey, _item);
                     }
                  }
               }
            } finally {
               _cursor.close();
            }
         }
      }
   }

   /**
    * Inserts one row through the INSERT OR IGNORE adapter inside a write transaction run by
    * CoroutinesRoom, and resumes with the new row id. An existing id is left unchanged.
    */
   @Override
   protected Object insertGetId(WorkItem event, Continuation<? super Long> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
         @Override
         public Long call() throws Exception {
            // setTransactionSuccessful runs only after the insert returns. An exception skips it,
            // so endTransaction in the finally block rolls the work back.
            CallDaoImpl.this.__db.beginTransaction();

            Long _tmpResult;
            try {
               // The adapter binds this row's 22 values and runs the compiled insert.
               long _result = CallDaoImpl.this.__insertionAdapterOfWorkItem.insertAndReturnId(event);
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = _result;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _tmpResult;
         }
      }, $completion);
   }

   @Override
   protected Object delete(WorkItem event, Continuation<? super Unit> $completion) {
      // Follows the same commit-only-on-success transaction pattern as insertGetId and completes
      // with Unit.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            CallDaoImpl.this.__db.beginTransaction();

            Unit _tmpResult;
            try {
               CallDaoImpl.this.__updateAdapterOfWorkItem.handle(event);
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = Unit.INSTANCE;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _tmpResult;
         }
      }, $completion);
   }

   /**
    * Runs the inherited BookmarkDao implementation inside withTransaction. Every database call it
    * makes through this DAO then commits or rolls back together.
    */
   @Override
   public Object insertIfAbsent(WorkItem item, Continuation<? super Unit> $completion) {
      return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
         @Override
         public Object invoke(Continuation<? super Unit> continuation) {
            // CallDaoImpl.super reaches the parent's method rather than this override, which keeps
            // the call from recursing into itself.
            return CallDaoImpl.super.insertIfAbsent(item, continuation);
         }
      }, $completion);
   }

   /**
    * Handles the whole list inside one transaction. A failure on any element rolls back the
    * changes already made for earlier elements.
    */
   @Override
   protected Object insertAllRaw(List<? extends WorkItem> event, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            CallDaoImpl.this.__db.beginTransaction();

            Unit _tmpResult;
            try {
               CallDaoImpl.this.__deletionAdapterOfWorkItem.handleMultiple(event);
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = Unit.INSTANCE;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _tmpResult;
         }
      }, $completion);
   }

   /**
    * Inserts the list inside one transaction and returns one id per element in input order.
    * Elements skipped by the ignore clause report -1.
    */
   @Override
   protected Object insertAllGetIds(List<? extends WorkItem> event, Continuation<? super List<Long>> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<List<Long>>() {
         @Override
         public List<Long> call() throws Exception {
            CallDaoImpl.this.__db.beginTransaction();

            List<Long> _tmpResult;
            try {
               // Every element is bound and run in turn on the same compiled insert statement.
               List<Long> _result = CallDaoImpl.this.__insertionAdapterOfWorkItem.insertAndReturnIdsList(event);
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = _result;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _tmpResult;
         }
      }, $completion);
   }

   /**
    * Uses the same single-transaction handling as insertAllRaw for every element of the list.
    */
   @Override
   protected Object deleteAllRaw(List<? extends WorkItem> event, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            CallDaoImpl.this.__db.beginTransaction();

            Unit _tmpResult;
            try {
               CallDaoImpl.this.__updateAdapterOfWorkItem.handleMultiple(event);
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = Unit.INSTANCE;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _tmpResult;
         }
      }, $completion);
   }

   /**
    * Runs the inherited deleteMissing inside withTransaction, so its reads and writes through this
    * DAO form one unit.
    */
   @Override
   public Object deleteMissing(List<? extends WorkItem> item, Continuation<? super Unit> $completion) {
      return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
         @Override
         public Object invoke(Continuation<? super Unit> continuation) {
            // The explicit super call selects BookmarkDao's body; calling the method on this
            // object would loop back here.
            return CallDaoImpl.super.deleteMissing(item, continuation);
         }
      }, $completion);
   }

   /**
    * Resumes with the call that has the given id, together with its client context and participant
    * list, or with null if no calls row matches. The call row and every related read run inside
    * one transaction, so they all see the same database state.
    */
   @Override
   public Object findBookmark(long id, Continuation<? super CallContext> $completion) {
      String _sql = "SELECT * FROM calls WHERE id = ?";
      // The query object is acquired here, outside the callable, and released in the inner finally
      // right after the cursor is closed.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, id);
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, true, _cancellationSignal, new Callable<CallContext>() {
         @Override
         public CallContext call() throws Exception {
            CallDaoImpl.this.__db.beginTransaction();

            CallContext _result;
            try {
               // The copy flag is true because the cursor is read in two passes with a rewind
               // between them.
               Cursor _cursor = DBUtil.query(CallDaoImpl.this.__db, _statement, true, (CancellationSignal)null);

               try {
                  // getColumnIndexOrThrow fails immediately if SELECT * no longer returns a column
                  // that WorkItem needs, instead of reading the wrong position.
                  int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                  int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
                  int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                  int _cursorIndexOfWaitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "wait_time");
                  int _cursorIndexOfMissed = CursorUtil.getColumnIndexOrThrow(_cursor, "missed");
                  int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                  int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
                  int _cursorIndexOfRecorded = CursorUtil.getColumnIndexOrThrow(_cursor, "recorded");
                  int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
                  int _cursorIndexOfVirtualPhoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtual_phone_id");
                  int _cursorIndexOfVirtualPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "virtual_phone_number");
                  int _cursorIndexOfVirtualPhoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "virtual_phone_name");
                  int _cursorIndexOfSpam = CursorUtil.getColumnIndexOrThrow(_cursor, "spam");
                  int _cursorIndexOfCommentCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_created_at");
                  int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
                  int _cursorIndexOfPermissionsListen = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions_listen");
                  int _cursorIndexOfPermissionsComment = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions_comment");
                  int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
                  int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
                  int _cursorIndexOfThreadId = CursorUtil.getColumnIndexOrThrow(_cursor, "thread_id");
                  int _cursorIndexOfInboxContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "inbox_contact_id");
                  int _cursorIndexOfInboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "inbox_id");
                  // Uses the same two-pass pattern as loadClients: gather client ids and call ids,
                  // load both maps, then build the result.
                  LongSparseArray<ClientContext> _collectionClient = new LongSparseArray<ClientContext>();
                  LongSparseArray<ArrayList<IdPair>> _collectionParticipants = new LongSparseArray<ArrayList<IdPair>>();

                  while(_cursor.moveToNext()) {
                     // client_id can be NULL. Calls without a client queue no key and end with a
                     // null client context.
                     if (!_cursor.isNull(_cursorIndexOfClientId)) {
                        long _tmpKey = _cursor.getLong(_cursorIndexOfClientId);
                        _collectionClient.put(_tmpKey, null);
                     }

                     long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                     // Seeds an empty list for each call id, so loadParticipants has a list to
                     // append to.
                     if (_collectionParticipants.get(_tmpKey_1) == null) {
                        _collectionParticipants.put(_tmpKey_1, new ArrayList<IdPair>());
                     }
                  }

                  // Rewinds after the gathering loop has consumed every row, before the related
                  // loads and the build step.
                  _cursor.moveToPosition(-1);
                  CallDaoImpl.this.loadClients(_collectionClient);
                  CallDaoImpl.this.loadParticipants(_collectionParticipants);
                  // Only the first row becomes a result; any further rows are ignored.
                  if (_cursor.moveToFirst()) {
                     WorkItem _tmpBookmark = null;
                     // WorkItem is built if any column is non-null. Otherwise it stays null, but a
                     // CallContext is still created around it.
                     if (!_cursor.isNull(_cursorIndexOfId) || !_cursor.isNull(_cursorIndexOfPhoneNumber) || !_cursor.isNull(_cursorIndexOfDuration) || !_cursor.isNull(_cursorIndexOfWaitTime) || !_cursor.isNull(_cursorIndexOfMissed) || !_cursor.isNull(_cursorIndexOfCreatedAt) || !_cursor.isNull(_cursorIndexOfDirection) || !_cursor.isNull(_cursorIndexOfRecorded) || !_cursor.isNull(_cursorIndexOfComment) || !_cursor.isNull(_cursorIndexOfVirtualPhoneId) || !_cursor.isNull(_cursorIndexOfVirtualPhoneNumber) || !_cursor.isNull(_cursorIndexOfVirtualPhoneName) || !_cursor.isNull(_cursorIndexOfSpam) || !_cursor.isNull(_cursorIndexOfCommentCreatedAt) || !_cursor.isNull(_cursorIndexOfClientId) || !_cursor.isNull(_cursorIndexOfPermissionsListen) || !_cursor.isNull(_cursorIndexOfPermissionsComment) || !_cursor.isNull(_cursorIndexOfChatId) || !_cursor.isNull(_cursorIndexOfMessageId) || !_cursor.isNull(_cursorIndexOfThreadId) || !_cursor.isNull(_cursorIndexOfInboxContactId) || !_cursor.isNull(_cursorIndexOfInboxId)) {
                        long _tmpTmp_id = _cursor.getLong(_cursorIndexOfId);
                        String _tmpName_phone_number;
                        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                           _tmpName_phone_number = null;
                        } else {
                           _tmpName_phone_number = _cursor.getString(_cursorIndexOfPhoneNumber);
                        }

                        Integer _tmpName_duration;
                        if (_cursor.isNull(_cursorIndexOfDuration)) {
                           _tmpName_duration = null;
                        } else {
                           // duration and wait_time come back as Integer, and are null when the
                           // column is NULL.
                           _tmpName_duration = _cursor.getInt(_cursorIndexOfDuration);
                        }

                        Integer _tmpName_wait_time;
                        if (_cursor.isNull(_cursorIndexOfWaitTime)) {
                           _tmpName_wait_time = null;
                        } else {
                           _tmpName_wait_time = _cursor.getInt(_cursorIndexOfWaitTime);
                        }

                        boolean _tmpName_missed;
                        if (_cursor.getInt(_cursorIndexOfMissed) != 0) {
                           _tmpName_missed = true;
                        } else {
                           _tmpName_missed = false;
                        }

                        String _tmpTmp_created_at;
                        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                           _tmpTmp_created_at = null;
                        } else {
                           _tmpTmp_created_at = _cursor.getString(_cursorIndexOfCreatedAt);
                        }

                        DateTime _tmpName_created_at = CallDaoImpl.this.__converter.parseDateTime(_tmpTmp_created_at);
                        String _tmpName_direction;
                        if (_cursor.isNull(_cursorIndexOfDirection)) {
                           _tmpName_direction = null;
                        } else {
                           _tmpName_direction = _cursor.getString(_cursorIndexOfDirection);
                        }

                        Integer _tmpTmp_recorded;
                        if (_cursor.isNull(_cursorIndexOfRecorded)) {
                           _tmpTmp_recorded = null;
                        } else {
                           _tmpTmp_recorded = _cursor.getInt(_cursorIndexOfRecorded);
                        }

                        // recorded is decoded from its three stored states: NULL gives null, 0
                        // gives false and any other integer gives true.
                        Boolean _tmpName_recorded = _tmpTmp_recorded == null ? null : _tmpTmp_recorded != 0;
                        String _tmpName_comment;
                        if (_cursor.isNull(_cursorIndexOfComment)) {
                           _tmpName_comment = null;
                        } else {
                           _tmpName_comment = _cursor.getString(_cursorIndexOfComment);
                        }

                        Long _tmpName_virtual_phone_id;
                        if (_cursor.isNull(_cursorIndexOfVirtualPhoneId)) {
                           _tmpName_virtual_phone_id = null;
                        } else {
                           _tmpName_virtual_phone_id = _cursor.getLong(_cursorIndexOfVirtualPhoneId);
                        }

                        String _tmpName_virtual_phone_number;
                        if (_cursor.isNull(_cursorIndexOfVirtualPhoneNumber)) {
                           _tmpName_virtual_phone_number = null;
                        } else {
                           _tmpName_virtual_phone_number = _cursor.getString(_cursorIndexOfVirtualPhoneNumber);
                        }

                        String _tmpName_virtual_phone_name;
                        if (_cursor.isNull(_cursorIndexOfVirtualPhoneName)) {
                           _tmpName_virtual_phone_name = null;
                        } else {
                           _tmpName_virtual_phone_name = _cursor.getString(_cursorIndexOfVirtualPhoneName);
                        }

                        Integer _tmpTmp_spam;
                        if (_cursor.isNull(_cursorIndexOfSpam)) {
                           _tmpTmp_spam = null;
                        } else {
                           _tmpTmp_spam = _cursor.getInt(_cursorIndexOfSpam);
                        }

                        // spam is decoded with the same three-state rule as recorded.
                        Boolean _tmpName_spam = _tmpTmp_spam == null ? null : _tmpTmp_spam != 0;
                        String _tmpTmp_comment_created_at;
                        if (_cursor.isNull(_cursorIndexOfCommentCreatedAt)) {
                           _tmpTmp_comment_created_at = null;
                        } else {
                           _tmpTmp_comment_created_at = _cursor.getString(_cursorIndexOfCommentCreatedAt);
                        }

                        DateTime _tmpName_comment_created_at = CallDaoImpl.this.__converter.parseDateTime(_tmpTmp_comment_created_at);
                        Long _tmpName_client_id;
                        if (_cursor.isNull(_cursorIndexOfClientId)) {
                           _tmpName_client_id = null;
                        } else {
                           _tmpName_client_id = _cursor.getLong(_cursorIndexOfClientId);
                        }

                        boolean _tmpName_permissions_listen;
                        if (_cursor.getInt(_cursorIndexOfPermissionsListen) != 0) {
                           _tmpName_permissions_listen = true;
                        } else {
                           _tmpName_permissions_listen = false;
                        }

                        boolean _tmpName_permissions_comment;
                        if (_cursor.getInt(_cursorIndexOfPermissionsComment) != 0) {
                           _tmpName_permissions_comment = true;
                        } else {
                           _tmpName_permissions_comment = false;
                        }

                        // chat_id, message_id, inbox_contact_id and inbox_id are read as primitive
                        // longs with no null check. thread_id is the only id in this group that
                        // can come back null.
                        long _tmpTmp_chat_id = _cursor.getLong(_cursorIndexOfChatId);
                        long _tmpTmp_message_id = _cursor.getLong(_cursorIndexOfMessageId);
                        Long _tmpName_thread_id;
                        if (_cursor.isNull(_cursorIndexOfThreadId)) {
                           _tmpName_thread_id = null;
                        } else {
                           _tmpName_thread_id = _cursor.getLong(_cursorIndexOfThreadId);
                        }

                        long _tmpTmp_inbox_contact_id = _cursor.getLong(_cursorIndexOfInboxContactId);
                        long _tmpTmp_inbox_id = _cursor.getLong(_cursorIndexOfInboxId);
                        _tmpBookmark = new WorkItem(_tmpTmp_id, _tmpName_phone_number, _tmpName_duration, _tmpName_wait_time, _tmpName_missed, _tmpName_created_at, _tmpName_direction, _tmpName_recorded, _tmpName_comment, _tmpName_virtual_phone_id, _tmpName_virtual_phone_number, _tmpName_virtual_phone_name, _tmpName_spam, _tmpName_comment_created_at, _tmpName_client_id, _tmpName_permissions_listen, _tmpName_permissions_comment, _tmpTmp_chat_id, _tmpTmp_message_id, _tmpName_thread_id, _tmpTmp_inbox_contact_id, _tmpTmp_inbox_id);
                     }

                     // The client context can still be null when client_id is set, because
                     // loadClients leaves a key at null if no clients row matched it.
                     ClientContext _tmpClient = null;
                     if (!_cursor.isNull(_cursorIndexOfClientId)) {
                        long _tmpKey_2 = _cursor.getLong(_cursorIndexOfClientId);
                        _tmpClient = _collectionClient.get(_tmpKey_2);
                     }

                     long _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
                     ArrayList<IdPair> _tmpParticipantsRelation = _collectionParticipants.get(_tmpKey_3);
                     ArrayList<IdPair> _tmpParticipants;
                     // A missing participant list falls back to a new empty list, so the
                     // participants value passed to CallContext is never null.
                     if (_tmpParticipantsRelation == null) {
                        _tmpParticipants = new ArrayList<IdPair>();
                     } else {
                        _tmpParticipants = _tmpParticipantsRelation;
                     }

                     _result = new CallContext(_tmpBookmark, _tmpClient, _tmpParticipants);
                  } else {
                     // When the id has no row, the result is null and the transaction is still
                     // marked successful.
                     _result = null;
                  }

                  // Marked successful only once the result is fully built. An exception while
                  // reading skips this line, and endTransaction then rolls back.
                  CallDaoImpl.this.__db.setTransactionSuccessful();
               } finally {
                  _cursor.close();
                  _statement.release();
               }
            } finally {
               CallDaoImpl.this.__db.endTransaction();
            }

            return _result;
         }
      }, $completion);
   }

   /**
    * Sets spam to 1 or 0 on every calls row whose phone_number equals the argument, using one
    * UPDATE inside its own transaction.
    */
   @Override
   public Object setBookmarkHidden(String phoneNumber, boolean spam, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            SupportSQLiteStatement _stmt = CallDaoImpl.this.__preparedStmtOfUpdateBookmarkHiddenForPhoneNumber.acquire();
            int _argIndex = 1;
            Long _tmp = spam ? 1L : 0L;
            _stmt.bindLong(_argIndex, _tmp);
            _argIndex = 2;
            String _tmpPhoneNumber = phoneNumber;
            // A null phoneNumber binds NULL. Because phone_number = NULL is never true in SQL,
            // that case updates no rows.
            if (_tmpPhoneNumber == null) {
               _stmt.bindNull(_argIndex);
            } else {
               _stmt.bindString(_argIndex, _tmpPhoneNumber);
            }

            CallDaoImpl.this.__db.beginTransaction();

            Unit _tmpResult;
            try {
               _stmt.executeUpdateDelete();
               CallDaoImpl.this.__db.setTransactionSuccessful();
               _tmpResult = Unit.INSTANCE;
            } finally {
               CallDaoImpl.this.__db.endTransaction();
               // The shared statement is released in finally after endTransaction, so it goes back
               // for reuse even when the update throws.
               CallDaoImpl.this.__preparedStmtOfUpdateBookmarkHiddenForPhoneNumber.release(_stmt);
            }

            return _tmpResult;
         }
      }, $completion);
   }
}
