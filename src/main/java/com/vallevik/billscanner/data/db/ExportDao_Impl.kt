/*
 * Implements ExportDao on top of Room, mapping ExportEntity objects to rows of the `exports` table
 * and back. Writes go through two adapters that bind the entity's nine fields to positional
 * parameters in column order. Each read prepares SQL on a connection, resolves column indices by
 * name, steps through the rows to build entities, and closes the statement. Suspending calls run
 * through performSuspending with read-only and transaction flags. observeAll instead returns a
 * Flow that re-runs its query whenever Room reports a change to `exports`.
 */
package com.vallevik.billscanner.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "LocalVariableName")
public class ExportDao_Impl(
    __db: RoomDatabase,
) : ExportDao {
    /**
     * Database handle shared by every method; it is assigned once in init from the constructor
     * argument.
     */
    private val __db: RoomDatabase

    /**
     * Writes new rows; `nullif(?, 0)` turns an id of 0 into NULL so the database picks the id,
     * while any other id, for example 7, is stored as given.
     */
    private val __insertAdapterOfExportEntity: EntityInsertAdapter<ExportEntity> =
        object : EntityInsertAdapter<ExportEntity>() {
            // OR ABORT makes a conflicting row, such as a duplicate id, fail the statement with an
            // error instead of replacing the existing row.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `exports` (`id`,`file_name`,`uri`,`created_at`,`filter`,`bill_count`,`grand_total_minor`,`currency`,`bill_ids`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            // Parameter positions 1 to 9 must follow the column list in createQuery exactly;
            // reordering either one silently stores values in the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: ExportEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.fileName)
                statement.bindText(3, entity.uri)
                statement.bindLong(4, entity.createdAt)
                statement.bindText(5, entity.filter)
                statement.bindLong(6, entity.billCount.toLong())
                // Copied into a local so the null check and the bind see the same value; a null
                // total is stored as SQL NULL rather than 0.
                val _tmpGrandTotalMinor: Long? = entity.grandTotalMinor
                if (_tmpGrandTotalMinor == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmpGrandTotalMinor)
                }
                // Currency is optional like the total; null is bound as NULL so reads can tell it
                // apart from text.
                val _tmpCurrency: String? = entity.currency
                if (_tmpCurrency == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpCurrency)
                }
                statement.bindText(9, entity.billIds)
            }
        }

    /**
     * Rewrites every column of the row whose id matches the entity's id, aborting on a constraint
     * conflict.
     */
    private val __updateAdapterOfExportEntity: EntityDeleteOrUpdateAdapter<ExportEntity> =
        object : EntityDeleteOrUpdateAdapter<ExportEntity>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `exports` SET `id` = ?,`file_name` = ?,`uri` = ?,`created_at` = ?,`filter` = ?,`bill_count` = ?,`grand_total_minor` = ?,`currency` = ?,`bill_ids` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ExportEntity) {
                // The id is bound both as the SET value here and as the WHERE value at position
                // 10, so the row keeps its id; an id with no matching row changes nothing.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.fileName)
                statement.bindText(3, entity.uri)
                statement.bindLong(4, entity.createdAt)
                statement.bindText(5, entity.filter)
                statement.bindLong(6, entity.billCount.toLong())
                val _tmpGrandTotalMinor: Long? = entity.grandTotalMinor
                if (_tmpGrandTotalMinor == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmpGrandTotalMinor)
                }
                val _tmpCurrency: String? = entity.currency
                if (_tmpCurrency == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpCurrency)
                }
                statement.bindText(9, entity.billIds)
                // Position 10 is the WHERE parameter, the only one outside the column list.
                statement.bindLong(10, entity.id)
            }
        }

    init {
        this.__db = __db
    }

    /**
     * Runs writable and in a transaction; returns the row id the adapter reports for the inserted
     * row, which for an id of 0 is the one the database assigned.
     */
    public override suspend fun insert(export: ExportEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfExportEntity.insertAndReturnId(_connection, export)
        _result
    }

    /**
     * All entries are inserted inside one transaction, so an exception from any entry aborts the
     * whole call; an empty list writes nothing.
     */
    public override suspend fun insertAll(exports: List<ExportEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfExportEntity.insert(_connection, exports)
    }

    /**
     * The adapter's handle result, the number of rows touched, is discarded, so callers cannot
     * tell whether a row matched.
     */
    public override suspend fun update(export: ExportEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfExportEntity.handle(_connection, export)
    }

    /**
     * Newest first; rows sharing a created_at are ordered by descending id, so with created_at 100
     * for ids 3 and 4, id 4 comes first.
     */
    public override fun observeAll(): Flow<List<ExportEntity>> {
        val _sql: String = "SELECT * FROM exports ORDER BY created_at DESC, id DESC"
        // The block is re-run and a new list emitted each time Room invalidates the `exports`
        // table, for example after insert, update or delete here.
        return createFlow(__db, false, arrayOf("exports")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The try/finally closes the prepared statement even when a lookup or read throws.
            try {
                // Indices are resolved by column name once, before stepping, because `SELECT *`
                // does not fix the column order; a missing column throws here.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
                val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
                val _columnIndexOfBillCount: Int = getColumnIndexOrThrow(_stmt, "bill_count")
                val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grand_total_minor")
                val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfBillIds: Int = getColumnIndexOrThrow(_stmt, "bill_ids")
                val _result: MutableList<ExportEntity> = mutableListOf()
                // Each step advances one row; an empty table yields an empty list, not null.
                while (_stmt.step()) {
                    val _item: ExportEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileName: String
                    _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                    val _tmpUri: String
                    _tmpUri = _stmt.getText(_columnIndexOfUri)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpFilter: String
                    _tmpFilter = _stmt.getText(_columnIndexOfFilter)
                    val _tmpBillCount: Int
                    // Stored as a 64-bit integer and narrowed to Int, so values outside Int range
                    // would wrap.
                    _tmpBillCount = _stmt.getLong(_columnIndexOfBillCount).toInt()
                    val _tmpGrandTotalMinor: Long?
                    if (_stmt.isNull(_columnIndexOfGrandTotalMinor)) {
                        _tmpGrandTotalMinor = null
                    } else {
                        _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                    }
                    val _tmpCurrency: String?
                    if (_stmt.isNull(_columnIndexOfCurrency)) {
                        _tmpCurrency = null
                    } else {
                        _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    }
                    val _tmpBillIds: String
                    _tmpBillIds = _stmt.getText(_columnIndexOfBillIds)
                    // Constructor arguments are positional and must stay in the entity's parameter
                    // order.
                    _item =
                        ExportEntity(_tmpId,_tmpFileName,_tmpUri,_tmpCreatedAt,_tmpFilter,_tmpBillCount,_tmpGrandTotalMinor,_tmpCurrency,_tmpBillIds)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Single lookup by id, run read-only and outside a transaction.
     */
    public override suspend fun getById(id: Long): ExportEntity? {
        val _sql: String = "SELECT * FROM exports WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Only one parameter is bound, at position 1, the `?` in the WHERE clause.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
                val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
                val _columnIndexOfBillCount: Int = getColumnIndexOrThrow(_stmt, "bill_count")
                val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grand_total_minor")
                val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfBillIds: Int = getColumnIndexOrThrow(_stmt, "bill_ids")
                val _result: ExportEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileName: String
                    _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                    val _tmpUri: String
                    _tmpUri = _stmt.getText(_columnIndexOfUri)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpFilter: String
                    _tmpFilter = _stmt.getText(_columnIndexOfFilter)
                    val _tmpBillCount: Int
                    _tmpBillCount = _stmt.getLong(_columnIndexOfBillCount).toInt()
                    val _tmpGrandTotalMinor: Long?
                    if (_stmt.isNull(_columnIndexOfGrandTotalMinor)) {
                        _tmpGrandTotalMinor = null
                    } else {
                        _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                    }
                    val _tmpCurrency: String?
                    if (_stmt.isNull(_columnIndexOfCurrency)) {
                        _tmpCurrency = null
                    } else {
                        _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    }
                    val _tmpBillIds: String
                    _tmpBillIds = _stmt.getText(_columnIndexOfBillIds)
                    _result =
                        ExportEntity(_tmpId,_tmpFileName,_tmpUri,_tmpCreatedAt,_tmpFilter,_tmpBillCount,_tmpGrandTotalMinor,_tmpCurrency,_tmpBillIds)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read of every row in ascending id order, unlike observeAll, which sorts by creation
     * time, newest first.
     */
    public override suspend fun getAll(): List<ExportEntity> {
        val _sql: String = "SELECT * FROM exports ORDER BY id"
        // Read-only and outside a transaction; the list is built once and does not follow later
        // changes.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
                val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
                val _columnIndexOfBillCount: Int = getColumnIndexOrThrow(_stmt, "bill_count")
                val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grand_total_minor")
                val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfBillIds: Int = getColumnIndexOrThrow(_stmt, "bill_ids")
                val _result: MutableList<ExportEntity> = mutableListOf()
                // Row mapping matches observeAll field for field, including the NULL checks on
                // total and currency.
                while (_stmt.step()) {
                    val _item: ExportEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileName: String
                    _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                    val _tmpUri: String
                    _tmpUri = _stmt.getText(_columnIndexOfUri)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpFilter: String
                    _tmpFilter = _stmt.getText(_columnIndexOfFilter)
                    val _tmpBillCount: Int
                    _tmpBillCount = _stmt.getLong(_columnIndexOfBillCount).toInt()
                    val _tmpGrandTotalMinor: Long?
                    if (_stmt.isNull(_columnIndexOfGrandTotalMinor)) {
                        _tmpGrandTotalMinor = null
                    } else {
                        _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                    }
                    val _tmpCurrency: String?
                    if (_stmt.isNull(_columnIndexOfCurrency)) {
                        _tmpCurrency = null
                    } else {
                        _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    }
                    val _tmpBillIds: String
                    _tmpBillIds = _stmt.getText(_columnIndexOfBillIds)
                    _item =
                        ExportEntity(_tmpId,_tmpFileName,_tmpUri,_tmpCreatedAt,_tmpFilter,_tmpBillCount,_tmpGrandTotalMinor,_tmpCurrency,_tmpBillIds)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the row with this id; an id that matches nothing deletes nothing and raises no
     * error.
     */
    public override suspend fun delete(id: Long): Unit {
        val _sql: String = "DELETE FROM exports WHERE id = ?"
        // Writable and in a transaction, so observers of `exports` are notified once it commits.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                // A DELETE returns no rows, so one step runs it and the boolean result is ignored.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Room reads this list to supply type converters to the DAO.
     */
    public companion object {
        /**
         * Empty because every column maps directly to Long, Int or String with no conversion.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
