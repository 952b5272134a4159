/*
 * Stores and reads correction records in the `corrections` table through a RoomDatabase. The init
 * block builds one insert adapter that binds the seven fields of a CorrectionEntity into a
 * prepared INSERT, and insertAll runs that adapter inside a write transaction. Both read methods
 * follow the same steps: prepare a SELECT, bind its arguments, look up column positions by name,
 * then step through the rows and build a new CorrectionEntity from each one. The statement is
 * closed in a finally block. latestForVendor matches a normalized vendor key in two ways: against
 * the stored vendor name, or against the model's value for the vendor_name field of the same bill.
 */
package com.vallevik.billscanner.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION"])
class CorrectionDao_Impl(
  __db: RoomDatabase,
) : CorrectionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCorrectionEntity: EntityInsertAdapter<CorrectionEntity>
  init {
    this.__db = __db
    // The adapter is created once and reused for every insertAll call, so each call reuses the
    // same SQL text and binding logic.
    this.__insertAdapterOfCorrectionEntity = object : EntityInsertAdapter<CorrectionEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid; a non-zero id
      // is inserted as given. OR ABORT means a row whose id already exists makes the statement
      // fail with an error instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `corrections` (`id`,`bill_id`,`field`,`model_value`,`human_value`,`vendor_name`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CorrectionEntity) {
        // The id is bound even when it is 0, because the nullif in the SQL does the conversion to
        // NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.billId)
        statement.bindText(3, entity.field)
        // The three nullable columns are bound as SQL NULL when the Kotlin value is null, because
        // text binding needs a non-null string.
        val _tmpModelValue: String? = entity.modelValue
        if (_tmpModelValue == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpModelValue)
        }
        val _tmpHumanValue: String? = entity.humanValue
        if (_tmpHumanValue == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpHumanValue)
        }
        val _tmpVendorName: String? = entity.vendorName
        if (_tmpVendorName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVendorName)
        }
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * The flags mark this as a write that runs in one transaction. When an abort on any row throws,
   * the exception leaves the transaction. An empty list inserts nothing.
   */
  public override suspend fun insertAll(corrections: List<CorrectionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCorrectionEntity.insert(_connection, corrections)
  }

  /**
   * Rows match when lower(trim(vendor_name)) equals vendorKey, so the caller must pass the key
   * already trimmed and lowercased; "Rema " in the key never matches. The subquery also brings in
   * every correction of any bill whose vendor_name correction has a matching model_value,
   * including corrections to other fields. Results are newest first, with ties on created_at
   * broken by higher id. With limit 5 and 8 matches, only the 5 newest are returned.
   */
  public override suspend fun latestForVendor(vendorKey: String, limit: Int): List<CorrectionEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM corrections
        |        WHERE lower(trim(vendor_name)) = ?
        |           OR bill_id IN (
        |               SELECT bill_id FROM corrections
        |               WHERE field = 'vendor_name' AND lower(trim(model_value)) = ?
        |           )
        |        ORDER BY created_at DESC, id DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same key fills both placeholders, one in the outer WHERE and one in the subquery,
        // and the limit fills the third.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vendorKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, vendorKey)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        // Each lookup throws if its column is missing from the SELECT * result, so a mismatch
        // between table and entity fails before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBillId: Int = getColumnIndexOrThrow(_stmt, "bill_id")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfModelValue: Int = getColumnIndexOrThrow(_stmt, "model_value")
        val _columnIndexOfHumanValue: Int = getColumnIndexOrThrow(_stmt, "human_value")
        val _columnIndexOfVendorName: Int = getColumnIndexOrThrow(_stmt, "vendor_name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<CorrectionEntity> = mutableListOf()
        // step() returns false once the rows run out, so no match yields an empty list.
        while (_stmt.step()) {
          val _item: CorrectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBillId: Long
          _tmpBillId = _stmt.getLong(_columnIndexOfBillId)
          val _tmpField: String
          // field is read without a null check, which matches its non-null type in the entity.
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpModelValue: String?
          if (_stmt.isNull(_columnIndexOfModelValue)) {
            _tmpModelValue = null
          } else {
            _tmpModelValue = _stmt.getText(_columnIndexOfModelValue)
          }
          val _tmpHumanValue: String?
          if (_stmt.isNull(_columnIndexOfHumanValue)) {
            _tmpHumanValue = null
          } else {
            _tmpHumanValue = _stmt.getText(_columnIndexOfHumanValue)
          }
          val _tmpVendorName: String?
          if (_stmt.isNull(_columnIndexOfVendorName)) {
            _tmpVendorName = null
          } else {
            _tmpVendorName = _stmt.getText(_columnIndexOfVendorName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = CorrectionEntity(_tmpId,_tmpBillId,_tmpField,_tmpModelValue,_tmpHumanValue,_tmpVendorName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, lookup or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<CorrectionEntity> {
    // Rows come back in ascending id order, with no filter.
    val _sql: String = "SELECT * FROM corrections ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBillId: Int = getColumnIndexOrThrow(_stmt, "bill_id")
        val _columnIndexOfField: Int = getColumnIndexOrThrow(_stmt, "field")
        val _columnIndexOfModelValue: Int = getColumnIndexOrThrow(_stmt, "model_value")
        val _columnIndexOfHumanValue: Int = getColumnIndexOrThrow(_stmt, "human_value")
        val _columnIndexOfVendorName: Int = getColumnIndexOrThrow(_stmt, "vendor_name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<CorrectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CorrectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBillId: Long
          _tmpBillId = _stmt.getLong(_columnIndexOfBillId)
          val _tmpField: String
          _tmpField = _stmt.getText(_columnIndexOfField)
          val _tmpModelValue: String?
          if (_stmt.isNull(_columnIndexOfModelValue)) {
            _tmpModelValue = null
          } else {
            _tmpModelValue = _stmt.getText(_columnIndexOfModelValue)
          }
          val _tmpHumanValue: String?
          if (_stmt.isNull(_columnIndexOfHumanValue)) {
            _tmpHumanValue = null
          } else {
            _tmpHumanValue = _stmt.getText(_columnIndexOfHumanValue)
          }
          val _tmpVendorName: String?
          if (_stmt.isNull(_columnIndexOfVendorName)) {
            _tmpVendorName = null
          } else {
            _tmpVendorName = _stmt.getText(_columnIndexOfVendorName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = CorrectionEntity(_tmpId,_tmpBillId,_tmpField,_tmpModelValue,_tmpHumanValue,_tmpVendorName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to a Long or a String, so no type converters
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
