/*
 * Stores and reads three tables (events, journal and counters) through Room, as the BridgeDao
 * implementation. Writes use either an insertion adapter or a shared prepared statement, and each
 * runs in its own transaction on the calling thread. Reads bind arguments into a pooled
 * RoomSQLiteQuery, walk the Cursor and map columns into EventRow, JournalRow or a scalar. Shared
 * statements must be acquired, bound, executed and released in that order, so one compiled
 * statement can serve later calls. incCounter only changes a counter row that ensureCounter has
 * already created; otherwise its UPDATE matches nothing.
 */
package asia.systemx.smsbridge;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BridgeDao_Impl implements BridgeDao {
  // Every statement runs against this database, and every write uses its begin/setSuccessful/end
  // transaction calls.
  private final RoomDatabase __db;

  // Inserts events with OR IGNORE, so a row that hits a constraint conflict is skipped instead of
  // throwing.
  private final EntityInsertionAdapter<EventRow> __insertionAdapterOfEventRow;

  // Inserts journal rows with OR ABORT, so a conflict throws and addJournal's transaction ends
  // without being marked successful.
  private final EntityInsertionAdapter<JournalRow> __insertionAdapterOfJournalRow;

  // Each SharedSQLiteStatement compiles its SQL once and reuses it while it is free, so every
  // acquire below is paired with a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDropEvent;

  private final SharedSQLiteStatement __preparedStmtOfTried;

  private final SharedSQLiteStatement __preparedStmtOfDropEventsBefore;

  private final SharedSQLiteStatement __preparedStmtOfSetKind;

  private final SharedSQLiteStatement __preparedStmtOfDropJournalBefore;

  private final SharedSQLiteStatement __preparedStmtOfEnsureCounter;

  private final SharedSQLiteStatement __preparedStmtOfIncCounter;

  private final SharedSQLiteStatement __preparedStmtOfDropCountersBefore;

  public BridgeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventRow = new EntityInsertionAdapter<EventRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a new EventRow built with id 0 is inserted
        // without an explicit id; any nonzero id is written as given.
        return "INSERT OR IGNORE INTO `events` (`id`,`org`,`key`,`type`,`payload`,`created_at`,`attempts`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, final EventRow value) {
        // Bind positions follow the column list in createQuery; the platform's bindString rejects
        // null, so every string field of the row must be non-null.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getOrg());
        stmt.bindString(3, value.getKey());
        stmt.bindString(4, value.getType());
        stmt.bindString(5, value.getPayload());
        stmt.bindLong(6, value.getCreatedAt());
        stmt.bindLong(7, value.getAttempts());
      }
    };
    this.__insertionAdapterOfJournalRow = new EntityInsertionAdapter<JournalRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // As with events, a zero id is sent as NULL; the eight placeholders map one-to-one to the
        // columns listed.
        return "INSERT OR ABORT INTO `journal` (`id`,`org`,`day`,`at`,`kind`,`phone`,`text`,`cmd`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, final JournalRow value) {
        // Position 8 binds cmd, the value byCmd later searches on.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getOrg());
        stmt.bindString(3, value.getDay());
        stmt.bindLong(4, value.getAt());
        stmt.bindString(5, value.getKind());
        stmt.bindString(6, value.getPhone());
        stmt.bindString(7, value.getText());
        stmt.bindLong(8, value.getCmd());
      }
    };
    this.__preparedStmtOfDropEvent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes at most the single row whose id matches; an unknown id deletes nothing.
        final String _query = "DELETE FROM events WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTried = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Increments in SQL rather than read-modify-write, so the new value comes from the stored
        // count, not from a copy held in memory.
        final String _query = "UPDATE events SET attempts = attempts + 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDropEventsBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strictly less than: a row whose created_at equals the bound value is kept.
        final String _query = "DELETE FROM events WHERE created_at < ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetKind = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // kind is placeholder 1 and id is placeholder 2, which is why setKind binds them in that
        // order.
        final String _query = "UPDATE journal SET kind = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDropJournalBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strict comparison on day, so rows for the given day itself stay.
        final String _query = "DELETE FROM journal WHERE day < ?";
        return _query;
      }
    };
    this.__preparedStmtOfEnsureCounter = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Creates the counter at n = 0; OR IGNORE leaves an existing row, and its count,
        // untouched, so repeat calls do not reset it.
        final String _query = "INSERT OR IGNORE INTO counters (org, day, kind, n) VALUES (?, ?, ?, 0)";
        return _query;
      }
    };
    this.__preparedStmtOfIncCounter = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only updates an existing row; with no matching (org, day, kind) row it changes nothing
        // and does not create one.
        final String _query = "UPDATE counters SET n = n + 1 WHERE org = ? AND day = ? AND kind = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDropCountersBefore = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same strict day comparison as the journal cleanup, so both tables can be trimmed with
        // one cutoff.
        final String _query = "DELETE FROM counters WHERE day < ?";
        return _query;
      }
    };
  }

  @Override
  public long addEvent(final EventRow e) {
    // Throws if the thread is inside a suspending Room transaction, where this blocking call must
    // not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid; when OR IGNORE skips the row the platform insert reports -1, so
      // callers can tell a duplicate apart.
      long _result = __insertionAdapterOfEventRow.insertAndReturnId(e);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long addJournal(final JournalRow r) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A conflict throws here before setTransactionSuccessful, so endTransaction rolls back and
      // no id is returned.
      long _result = __insertionAdapterOfJournalRow.insertAndReturnId(r);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void dropEvent(final long id) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the try, so the statement is released even if executeUpdateDelete or
    // the transaction throws later.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDropEvent.acquire();
    int _argIndex = 1;
    // The statement is shared, so the argument must be rebound on every call; values from an
    // earlier caller would otherwise remain.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDropEvent.release(_stmt);
    }
  }

  // Counts a delivery attempt on one event; the attempts value read back by head reflects every
  // call made for that id.
  @Override
  public void tried(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTried.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfTried.release(_stmt);
    }
  }

  // Returns how many events were removed. Example: created_at values 100, 200 and 300 with before
  // = 200 delete only the row with 100 and return 1.
  @Override
  public int dropEventsBefore(final long before) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDropEventsBefore.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, before);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete reports the number of rows changed, which becomes the method's
        // result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDropEventsBefore.release(_stmt);
    }
  }

  // Overwrites kind on one journal row; an unknown id leaves the table unchanged without an error.
  @Override
  public void setKind(final long id, final String kind) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetKind.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, kind);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetKind.release(_stmt);
    }
  }

  // Returns the number of journal rows whose day compares below the given value; the day is bound
  // as a string, as stored by addJournal.
  @Override
  public int dropJournalBefore(final String day) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDropJournalBefore.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, day);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDropJournalBefore.release(_stmt);
    }
  }

  // Makes sure a counter row exists before incCounter is used on it.
  @Override
  public void ensureCounter(final String org, final String day, final String kind) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfEnsureCounter.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, org);
    _argIndex = 2;
    _stmt.bindString(_argIndex, day);
    _argIndex = 3;
    _stmt.bindString(_argIndex, kind);
    try {
      __db.beginTransaction();
      try {
        // The rowid from executeInsert is discarded; the method only needs the row to exist.
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfEnsureCounter.release(_stmt);
    }
  }

  // Example: ensureCounter followed by two incCounter calls for the same org, day and kind leaves
  // n = 2, which counter then returns.
  @Override
  public void incCounter(final String org, final String day, final String kind) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncCounter.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, org);
    _argIndex = 2;
    _stmt.bindString(_argIndex, day);
    _argIndex = 3;
    _stmt.bindString(_argIndex, kind);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfIncCounter.release(_stmt);
    }
  }

  // Returns the number of counter rows removed, using the same strict comparison as
  // dropJournalBefore.
  @Override
  public int dropCountersBefore(final String day) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDropCountersBefore.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, day);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDropCountersBefore.release(_stmt);
    }
  }

  // Returns the event with the lowest id for the org, or null when the org has none.
  @Nullable
  @Override
  public EventRow head(final String org) {
    // ORDER BY id with LIMIT 1 selects the smallest id rather than the latest event.
    final String _sql = "SELECT * FROM events WHERE org = ? ORDER BY id LIMIT 1";
    // Takes a query object from Room's pool sized for one argument; release in the finally block
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, org);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because SELECT * gives no fixed order; a missing column
      // throws instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrg = CursorUtil.getColumnIndexOrThrow(_cursor, "org");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
      final EventRow _result;
      // moveToFirst is false on an empty result, which is the only case that yields null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrg;
        _tmpOrg = _cursor.getString(_cursorIndexOfOrg);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpPayload;
        _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmpAttempts;
        _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
        _result = new EventRow(_tmpId,_tmpOrg,_tmpKey,_tmpType,_tmpPayload,_tmpCreatedAt,_tmpAttempts);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the events held for one org.
  @Override
  public int eventCount(final String org) {
    final String _sql = "SELECT COUNT(*) FROM events WHERE org = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, org);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // COUNT(*) yields one row even when nothing matches, giving 0; the else branch covers a
        // cursor with no row.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the newest journal row for the org and cmd, or null when none matches.
  @Nullable
  @Override
  public JournalRow byCmd(final String org, final long cmd) {
    // ORDER BY id DESC picks the highest id when several rows share the same cmd.
    final String _sql = "SELECT * FROM journal WHERE org = ? AND cmd = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, org);
    _argIndex = 2;
    _statement.bindLong(_argIndex, cmd);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrg = CursorUtil.getColumnIndexOrThrow(_cursor, "org");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfCmd = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd");
      final JournalRow _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrg;
        _tmpOrg = _cursor.getString(_cursorIndexOfOrg);
        final String _tmpDay;
        _tmpDay = _cursor.getString(_cursorIndexOfDay);
        final long _tmpAt;
        _tmpAt = _cursor.getLong(_cursorIndexOfAt);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final long _tmpCmd;
        _tmpCmd = _cursor.getLong(_cursorIndexOfCmd);
        _result = new JournalRow(_tmpId,_tmpOrg,_tmpDay,_tmpAt,_tmpKind,_tmpPhone,_tmpText,_tmpCmd);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns up to limit journal rows for the org, newest first.
  @Override
  public List<JournalRow> recent(final String org, final int limit) {
    // Rows with equal at values are ordered by id descending, so ties come back in a fixed order.
    // SQLite treats a negative LIMIT as no limit, and a limit of 0 gives an empty list.
    final String _sql = "SELECT * FROM journal WHERE org = ? ORDER BY at DESC, id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, org);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrg = CursorUtil.getColumnIndexOrThrow(_cursor, "org");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfCmd = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd");
      // The list is sized from the cursor's row count, so adding the mapped rows does not need to
      // grow it.
      final List<JournalRow> _result = new ArrayList<JournalRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final JournalRow _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrg;
        _tmpOrg = _cursor.getString(_cursorIndexOfOrg);
        final String _tmpDay;
        _tmpDay = _cursor.getString(_cursorIndexOfDay);
        final long _tmpAt;
        _tmpAt = _cursor.getLong(_cursorIndexOfAt);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final long _tmpCmd;
        _tmpCmd = _cursor.getLong(_cursorIndexOfCmd);
        _item = new JournalRow(_tmpId,_tmpOrg,_tmpDay,_tmpAt,_tmpKind,_tmpPhone,_tmpText,_tmpCmd);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the stored count, or null when the counter row does not exist.
  @Nullable
  @Override
  public Integer counter(final String org, final String day, final String kind) {
    // Each read may return more than one row, but only the first row is used.
    final String _sql = "SELECT n FROM counters WHERE org = ? AND day = ? AND kind = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, org);
    _argIndex = 2;
    _statement.bindString(_argIndex, day);
    _argIndex = 3;
    _statement.bindString(_argIndex, kind);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        // A NULL n also maps to null, so the caller cannot tell it apart from a missing row.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        // Null here instead of 0 lets callers tell a counter that was never created apart from one
        // at zero.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The queries use no type converters, so the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
