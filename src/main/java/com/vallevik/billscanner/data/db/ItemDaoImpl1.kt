/*
 * Binds ItemEntity fields into a prepared INSERT for the items table through Room's
 * EntityInsertAdapter. createQuery supplies the SQL, and bind fills its eleven placeholders for
 * each entity, so the column list and the bind indexes must stay in the same order.
 */
package com.vallevik.billscanner.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ItemDaoImpl1 internal constructor() : EntityInsertAdapter<ItemEntity>() {
  /**
   * nullif turns an id of 0 into NULL, letting SQLite assign a new key; OR ABORT fails the
   * statement on a conflict such as a duplicate nonzero id.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `items` (`id`,`bill_id`,`position`,`name_as_written`,`name_english`,`item_type`,`quantity`,`unit`,`unit_price_minor`,`line_total_minor`,`confidence`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes are 1-based and follow the column list above, so id is 1 and confidence is 11.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.billId)
    // position is an Int, widened because integers bind as Long.
    statement.bindLong(3, entity.position.toLong())
    // Every nullable field binds an explicit NULL when absent, and otherwise binds its value with
    // the matching text, long or double binder.
    val _tmpNameAsWritten: String? = entity.nameAsWritten
    if (_tmpNameAsWritten == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpNameAsWritten)
    }
    val _tmpNameEnglish: String? = entity.nameEnglish
    if (_tmpNameEnglish == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpNameEnglish)
    }
    val _tmpItemType: String? = entity.itemType
    if (_tmpItemType == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpItemType)
    }
    val _tmpQuantity: Double? = entity.quantity
    if (_tmpQuantity == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpQuantity)
    }
    val _tmpUnit: String? = entity.unit
    if (_tmpUnit == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpUnit)
    }
    val _tmpUnitPriceMinor: Long? = entity.unitPriceMinor
    if (_tmpUnitPriceMinor == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpUnitPriceMinor)
    }
    val _tmpLineTotalMinor: Long? = entity.lineTotalMinor
    if (_tmpLineTotalMinor == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpLineTotalMinor)
    }
    val _tmpConfidence: Double? = entity.confidence
    if (_tmpConfidence == null) {
      statement.bindNull(11)
    } else {
      statement.bindDouble(11, _tmpConfidence)
    }
  }
}
