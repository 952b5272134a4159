package com.vallevik.billscanner.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION"])
public class ItemDao_Impl(
  private val __db: RoomDatabase,
) : ItemDao {
  private val __insertAdapterOfItemEntity: EntityInsertAdapter<ItemEntity> = ItemDaoImpl1()

  public override suspend fun insertAll(items: List<ItemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfItemEntity.insert(_connection, items)
  }

  public override suspend fun replaceForBill(billId: Long, items: List<ItemEntity>): Unit =
      performInTransactionSuspending(__db) {
    super.replaceForBill(billId, items)
  }

  public override suspend fun getForBill(billId: Long): List<ItemEntity> {
    val _sql: String = "SELECT * FROM items WHERE bill_id = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, billId)
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForBills(billIds: List<Long>): List<ItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM items WHERE bill_id IN (")
    appendPlaceholders(_stringBuilder, billIds.size)
    _stringBuilder.append(") ORDER BY bill_id, position")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in billIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<ItemEntity> {
    val _sql: String = "SELECT * FROM items ORDER BY bill_id, position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForBill(billId: Long): Flow<List<ItemEntity>> {
    val _sql: String = "SELECT * FROM items WHERE bill_id = ? ORDER BY position"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, billId)
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<ItemEntity>> {
    val _sql: String = "SELECT * FROM items ORDER BY name_english COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForBill(billId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM items WHERE bill_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, billId)
      _stmt.step()
    }
  }

  /** Maps every row of a SELECT * on items, in the statement's order. */
  private fun __readItems(_stmt: SQLiteStatement): List<ItemEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfBillId: Int = getColumnIndexOrThrow(_stmt, "bill_id")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfNameAsWritten: Int = getColumnIndexOrThrow(_stmt, "name_as_written")
    val _columnIndexOfNameEnglish: Int = getColumnIndexOrThrow(_stmt, "name_english")
    val _columnIndexOfItemType: Int = getColumnIndexOrThrow(_stmt, "item_type")
    val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
    val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
    val _columnIndexOfUnitPriceMinor: Int = getColumnIndexOrThrow(_stmt, "unit_price_minor")
    val _columnIndexOfLineTotalMinor: Int = getColumnIndexOrThrow(_stmt, "line_total_minor")
    val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
    val _result: MutableList<ItemEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ItemEntity(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getLong(_columnIndexOfBillId),
        _stmt.getLong(_columnIndexOfPosition).toInt(),
        if (_stmt.isNull(_columnIndexOfNameAsWritten)) null else _stmt.getText(_columnIndexOfNameAsWritten),
        if (_stmt.isNull(_columnIndexOfNameEnglish)) null else _stmt.getText(_columnIndexOfNameEnglish),
        if (_stmt.isNull(_columnIndexOfItemType)) null else _stmt.getText(_columnIndexOfItemType),
        if (_stmt.isNull(_columnIndexOfQuantity)) null else _stmt.getDouble(_columnIndexOfQuantity),
        if (_stmt.isNull(_columnIndexOfUnit)) null else _stmt.getText(_columnIndexOfUnit),
        if (_stmt.isNull(_columnIndexOfUnitPriceMinor)) null else _stmt.getLong(_columnIndexOfUnitPriceMinor),
        if (_stmt.isNull(_columnIndexOfLineTotalMinor)) null else _stmt.getLong(_columnIndexOfLineTotalMinor),
        if (_stmt.isNull(_columnIndexOfConfidence)) null else _stmt.getDouble(_columnIndexOfConfidence),
      ))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
