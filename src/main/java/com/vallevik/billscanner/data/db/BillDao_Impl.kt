/*
 * Stores and reads rows of the SQLite table bills through Room, turning each row into a BillEntity
 * and back. Writes go either through two adapters that bind all thirty columns by position, or
 * through short UPDATE and DELETE statements that change a few columns; each one runs through
 * performSuspending inside a write transaction. Reads prepare a statement, look up every column
 * index by name, walk the rows with step and build entities field by field, closing the statement
 * in a finally block or a use block. The observing queries are wrapped in createFlow on the bills
 * table, so they run again after writes to it. BillStatus reaches the database only as the five
 * upper-case names produced by the two private mapping functions at the end, and the status
 * filters written into the SQL text depend on those same names.
 */
package com.vallevik.billscanner.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements BillDao over the one RoomDatabase held in __db, which every method passes to
 * performSuspending or createFlow to get a connection. Beyond the database reference, the only
 * fields are the two adapters. Each is built once per instance and reused for every insert and
 * update, while every query prepares and closes its own statement.
 */
@Suppress("ASSIGNED_VALUE_IS_NEVER_READ", "LocalVariableName", "REDUNDANT_PROJECTION")
public class BillDao_Impl(
  private val __db: RoomDatabase,
) : BillDao {
  /**
   * Holds the INSERT text and the binding of one BillEntity to its thirty parameters. Both insert
   * and insertAll go through it, so a change to the column list here changes how every new bill is
   * written.
   */
  private val __insertAdapterOfBillEntity: EntityInsertAdapter<BillEntity> = object :
      EntityInsertAdapter<BillEntity>() {
    // Lists the thirty columns in the same order as the positions used by bind, from 1 for id to
    // 30 for export_id. nullif(?, 0) turns an id of 0 into NULL, so an entity still carrying 0 is
    // never stored with key 0, while an id of 12 is stored as 12. OR ABORT makes a constraint
    // conflict stop the statement with an error instead of replacing or skipping the existing row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `bills` (`id`,`session_id`,`image_path`,`status`,`created_at`,`updated_at`,`vendor`,`vendor_address`,`bill_date`,`bill_number`,`bill_purpose`,`category`,`language`,`is_handwritten`,`currency`,`subtotal_minor`,`discount_minor`,`tax_minor`,`total_minor`,`overall_confidence`,`field_confidence`,`unreadable_notes`,`extraction_json`,`model_used`,`error_message`,`reviewed_at`,`duplicate_of`,`duplicate_dismissed`,`image_sha256`,`export_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds every field of the entity by position, so position n must always name the n-th column
    // in createQuery. Adding, removing or reordering a column means changing the query text, this
    // method and the bind of the update adapter together.
    protected override fun bind(statement: SQLiteStatement, entity: BillEntity) {
      // Bound as a plain long even when it is 0. The nullif in the query text, not this line, is
      // what treats 0 as having no key yet.
      statement.bindLong(1, entity.id)
      // sessionId and imagePath are non-null in the entity, so they are bound as text with no null
      // branch.
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.imagePath)
      // Writes the status as its upper-case name through __BillStatus_enumToString. The IN lists
      // in unfinishedIds, readBillsWithTotal and readBillIds compare against these exact strings,
      // so changing this mapping would make those queries stop matching rows.
      statement.bindText(4, __BillStatus_enumToString(entity.status))
      // Both timestamps are non-null longs and are stored exactly as given. Nothing here fills
      // them in, so the caller must set createdAt and updatedAt before inserting.
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      // Each nullable field is copied into a local so that the null test and the bind see the same
      // value. A null becomes an explicit SQL NULL because bindText only accepts a non-null
      // String. The same pattern repeats for every optional column below.
      val _tmpVendor: String? = entity.vendor
      if (_tmpVendor == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpVendor)
      }
      val _tmpVendorAddress: String? = entity.vendorAddress
      if (_tmpVendorAddress == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpVendorAddress)
      }
      val _tmpBillDate: String? = entity.billDate
      if (_tmpBillDate == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpBillDate)
      }
      val _tmpBillNumber: String? = entity.billNumber
      if (_tmpBillNumber == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpBillNumber)
      }
      val _tmpBillPurpose: String? = entity.billPurpose
      if (_tmpBillPurpose == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpBillPurpose)
      }
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCategory)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpLanguage)
      }
      // is_handwritten has three states: null binds NULL, true binds 1 and false binds 0. Because
      // of this, unknown stays distinct from false when the row is read back.
      val _tmpIsHandwritten: Boolean? = entity.isHandwritten
      val _tmp: Int?
      if (_tmpIsHandwritten == null) {
        _tmp = null
      } else {
        _tmp = if (_tmpIsHandwritten) 1 else 0
      }
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmp.toLong())
      }
      val _tmpCurrency: String? = entity.currency
      if (_tmpCurrency == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpCurrency)
      }
      // The four amount fields are stored as integer longs exactly as held in the entity, with no
      // scaling or rounding. A null amount stays NULL, so a missing value never turns into 0.
      val _tmpSubtotalMinor: Long? = entity.subtotalMinor
      if (_tmpSubtotalMinor == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpSubtotalMinor)
      }
      val _tmpDiscountMinor: Long? = entity.discountMinor
      if (_tmpDiscountMinor == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpDiscountMinor)
      }
      val _tmpTaxMinor: Long? = entity.taxMinor
      if (_tmpTaxMinor == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpTaxMinor)
      }
      val _tmpTotalMinor: Long? = entity.totalMinor
      if (_tmpTotalMinor == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpTotalMinor)
      }
      // Stored with bindDouble, so the confidence keeps its fractional part, and null is kept as
      // NULL instead of 0.0.
      val _tmpOverallConfidence: Double? = entity.overallConfidence
      if (_tmpOverallConfidence == null) {
        statement.bindNull(20)
      } else {
        statement.bindDouble(20, _tmpOverallConfidence)
      }
      // field_confidence, unreadable_notes and extraction_json are bound as opaque text. Nothing
      // in this class parses or checks their content.
      val _tmpFieldConfidence: String? = entity.fieldConfidence
      if (_tmpFieldConfidence == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpFieldConfidence)
      }
      val _tmpUnreadableNotes: String? = entity.unreadableNotes
      if (_tmpUnreadableNotes == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmpUnreadableNotes)
      }
      val _tmpExtractionJson: String? = entity.extractionJson
      if (_tmpExtractionJson == null) {
        statement.bindNull(23)
      } else {
        statement.bindText(23, _tmpExtractionJson)
      }
      val _tmpModelUsed: String? = entity.modelUsed
      if (_tmpModelUsed == null) {
        statement.bindNull(24)
      } else {
        statement.bindText(24, _tmpModelUsed)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(25)
      } else {
        statement.bindText(25, _tmpErrorMessage)
      }
      val _tmpReviewedAt: Long? = entity.reviewedAt
      if (_tmpReviewedAt == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmpReviewedAt)
      }
      // duplicate_of holds another bill's id or NULL. setDuplicateOf, dismissDuplicate and
      // clearDuplicatesOf also rewrite this column directly, without going through the entity.
      val _tmpDuplicateOf: Long? = entity.duplicateOf
      if (_tmpDuplicateOf == null) {
        statement.bindNull(27)
      } else {
        statement.bindLong(27, _tmpDuplicateOf)
      }
      // duplicateDismissed is non-nullable, so this column is always written as 0 or 1 here and
      // never as NULL.
      val _tmp_1: Int = if (entity.duplicateDismissed) 1 else 0
      statement.bindLong(28, _tmp_1.toLong())
      // image_sha256 may be NULL here. withoutImageHash selects exactly those rows, and
      // setImageHash fills the value in later without rewriting the rest of the row.
      val _tmpImageSha256: String? = entity.imageSha256
      if (_tmpImageSha256 == null) {
        statement.bindNull(29)
      } else {
        statement.bindText(29, _tmpImageSha256)
      }
      // export_id is the thirtieth and last parameter. setExportId and clearExportId also change
      // this column directly.
      val _tmpExportId: Long? = entity.exportId
      if (_tmpExportId == null) {
        statement.bindNull(30)
      } else {
        statement.bindLong(30, _tmpExportId)
      }
    }
  }


  /**
   * Holds the UPDATE that rewrites all thirty columns of the row whose id matches the entity. Only
   * update uses it.
   */
  private val __updateAdapterOfBillEntity: EntityDeleteOrUpdateAdapter<BillEntity> = object :
      EntityDeleteOrUpdateAdapter<BillEntity>() {
    // The SET list repeats the insert's column order, and an extra thirty-first parameter in WHERE
    // picks the row. id is also in the SET list, but bind gives it the same value as the WHERE
    // key, so the row keeps its id. There is no nullif here, so an entity with id 0 only matches a
    // row whose id is literally 0.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `bills` SET `id` = ?,`session_id` = ?,`image_path` = ?,`status` = ?,`created_at` = ?,`updated_at` = ?,`vendor` = ?,`vendor_address` = ?,`bill_date` = ?,`bill_number` = ?,`bill_purpose` = ?,`category` = ?,`language` = ?,`is_handwritten` = ?,`currency` = ?,`subtotal_minor` = ?,`discount_minor` = ?,`tax_minor` = ?,`total_minor` = ?,`overall_confidence` = ?,`field_confidence` = ?,`unreadable_notes` = ?,`extraction_json` = ?,`model_used` = ?,`error_message` = ?,`reviewed_at` = ?,`duplicate_of` = ?,`duplicate_dismissed` = ?,`image_sha256` = ?,`export_id` = ? WHERE `id` = ?"

    // Positions 1 to 30 are bound exactly as in the insert adapter's bind. The two methods must
    // change together, or an update would shift values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: BillEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.imagePath)
      statement.bindText(4, __BillStatus_enumToString(entity.status))
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      val _tmpVendor: String? = entity.vendor
      if (_tmpVendor == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpVendor)
      }
      val _tmpVendorAddress: String? = entity.vendorAddress
      if (_tmpVendorAddress == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpVendorAddress)
      }
      val _tmpBillDate: String? = entity.billDate
      if (_tmpBillDate == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpBillDate)
      }
      val _tmpBillNumber: String? = entity.billNumber
      if (_tmpBillNumber == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpBillNumber)
      }
      val _tmpBillPurpose: String? = entity.billPurpose
      if (_tmpBillPurpose == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpBillPurpose)
      }
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCategory)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpLanguage)
      }
      val _tmpIsHandwritten: Boolean? = entity.isHandwritten
      val _tmp: Int?
      if (_tmpIsHandwritten == null) {
        _tmp = null
      } else {
        _tmp = if (_tmpIsHandwritten) 1 else 0
      }
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmp.toLong())
      }
      val _tmpCurrency: String? = entity.currency
      if (_tmpCurrency == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpCurrency)
      }
      val _tmpSubtotalMinor: Long? = entity.subtotalMinor
      if (_tmpSubtotalMinor == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpSubtotalMinor)
      }
      val _tmpDiscountMinor: Long? = entity.discountMinor
      if (_tmpDiscountMinor == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpDiscountMinor)
      }
      val _tmpTaxMinor: Long? = entity.taxMinor
      if (_tmpTaxMinor == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpTaxMinor)
      }
      val _tmpTotalMinor: Long? = entity.totalMinor
      if (_tmpTotalMinor == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpTotalMinor)
      }
      val _tmpOverallConfidence: Double? = entity.overallConfidence
      if (_tmpOverallConfidence == null) {
        statement.bindNull(20)
      } else {
        statement.bindDouble(20, _tmpOverallConfidence)
      }
      val _tmpFieldConfidence: String? = entity.fieldConfidence
      if (_tmpFieldConfidence == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpFieldConfidence)
      }
      val _tmpUnreadableNotes: String? = entity.unreadableNotes
      if (_tmpUnreadableNotes == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmpUnreadableNotes)
      }
      val _tmpExtractionJson: String? = entity.extractionJson
      if (_tmpExtractionJson == null) {
        statement.bindNull(23)
      } else {
        statement.bindText(23, _tmpExtractionJson)
      }
      val _tmpModelUsed: String? = entity.modelUsed
      if (_tmpModelUsed == null) {
        statement.bindNull(24)
      } else {
        statement.bindText(24, _tmpModelUsed)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(25)
      } else {
        statement.bindText(25, _tmpErrorMessage)
      }
      val _tmpReviewedAt: Long? = entity.reviewedAt
      if (_tmpReviewedAt == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmpReviewedAt)
      }
      val _tmpDuplicateOf: Long? = entity.duplicateOf
      if (_tmpDuplicateOf == null) {
        statement.bindNull(27)
      } else {
        statement.bindLong(27, _tmpDuplicateOf)
      }
      val _tmp_1: Int = if (entity.duplicateDismissed) 1 else 0
      statement.bindLong(28, _tmp_1.toLong())
      val _tmpImageSha256: String? = entity.imageSha256
      if (_tmpImageSha256 == null) {
        statement.bindNull(29)
      } else {
        statement.bindText(29, _tmpImageSha256)
      }
      val _tmpExportId: Long? = entity.exportId
      if (_tmpExportId == null) {
        statement.bindNull(30)
      } else {
        statement.bindLong(30, _tmpExportId)
      }
      // Binds the key used by WHERE. If no row has this id, the statement changes nothing and
      // raises no error, so updating an entity that was never inserted has no effect.
      statement.bindLong(31, entity.id)
    }
  }

  /**
   * Runs in a write transaction, with read-only false and transaction true. It returns the rowid
   * that insertAndReturnId reports for the new row. A constraint conflict aborts the statement,
   * and the exception reaches the caller.
   */
  public override suspend fun insert(bill: BillEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfBillEntity.insertAndReturnId(_connection, bill)
    _result
  }

  /**
   * Inserts every bill with the one prepared INSERT inside a single transaction. If any element
   * fails, the exception ends the transaction and the rows inserted before it in the same call are
   * rolled back. An empty list inserts nothing, and unlike insert, no ids come back.
   */
  public override suspend fun insertAll(bills: List<BillEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBillEntity.insert(_connection, bills)
  }

  /**
   * Rewrites the whole row from the entity in a write transaction. The count of changed rows that
   * handle produces is not passed on, so callers cannot tell from here whether any row matched.
   */
  public override suspend fun update(bill: BillEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfBillEntity.handle(_connection, bill)
  }

  /**
   * Returns a Flow of every bill, newest first by created_at. Because the query is wrapped in
   * createFlow for the bills table, it runs when the Flow is collected and again after writes that
   * touch bills, and each run emits a freshly built list.
   */
  public override fun observeAll(): Flow<List<BillEntity>> {
    // Bills with equal created_at have no defined order between them, since created_at is the only
    // sort key.
    val _sql: String = "SELECT * FROM bills ORDER BY created_at DESC"
    // The false argument runs the query outside a transaction. The array names the only table
    // whose changes cause a re-run.
    return createFlow(__db, false, arrayOf("bills")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally on every run, including when a column lookup or the
      // status mapping throws midway.
      try {
        // Indexes are looked up by name once per run instead of being assumed from SELECT *, so
        // the physical column order does not matter. A missing column, however, makes the whole
        // query throw.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        // A new list is created on every run, so a list already emitted is not changed by later
        // runs.
        val _result: MutableList<BillEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one. With no bills the loop
        // never runs, and an empty list is emitted.
        while (_stmt.step()) {
          val _item: BillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          // session_id and image_path are read with getText without an isNull check, matching
          // their non-null types in the entity.
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          // The stored text goes back through __BillStatus_stringToEnum, which throws on any
          // string outside the five known names. A single such row makes the whole run fail
          // instead of skipping that bill.
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Optional text columns check isNull first, so a SQL NULL becomes Kotlin null instead of
          // being read as text.
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          // Reads is_handwritten back into three states: NULL gives null, 0 gives false and any
          // other value gives true. A stored 2, for example, reads as true.
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          // Amounts are read with getLong after an isNull check, so a NULL amount comes back as
          // null and a stored 0 comes back as 0.
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          // getDouble is the read-side counterpart of the adapters' bindDouble, so fractional
          // confidences survive the round trip.
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          // duplicate_dismissed has no isNull branch because the entity field is non-null. Any
          // non-zero value reads as true, which matches the 1 that dismissDuplicate writes.
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          // Arguments are passed by position in the entity's constructor order. Neighbouring
          // fields share types, such as runs of String? and Long?, so reordering BillEntity's
          // constructor would still compile but would put values into the wrong fields.
          _item =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
          _result.add(_item)
        }
        // The list is the block's last expression, so it is the value createFlow emits for this
        // run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of the bill with this id, queried again whenever the bills table changes. It
   * emits null while no such row exists, including after the bill has been deleted.
   */
  public override fun observe(id: Long): Flow<BillEntity?> {
    val _sql: String = "SELECT * FROM bills WHERE id = ?"
    return createFlow(__db, false, arrayOf("bills")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter positions start at 1, and the single placeholder takes the id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        // Only the first row is read, with a single step. Any further rows would be left unread.
        val _result: BillEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _result =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
        } else {
          // No row matched, so the emitted value is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of bills whose session_id equals sessionId, and counts again after every
   * change to bills. Inserts, deletes and changed session ids are therefore all reflected. An
   * unknown session gives 0.
   */
  public override fun observeCountForSession(sessionId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM bills WHERE session_id = ?"
    return createFlow(__db, false, arrayOf("bills")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        // COUNT(*) yields one row even when nothing matches, so the else branch is only a fallback
        // that still returns 0.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column, and the long count is narrowed with toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observe. It runs through performSuspending with read-only true and no
   * transaction, and returns null when no bill has the id.
   */
  public override suspend fun getById(id: Long): BillEntity? {
    val _sql: String = "SELECT * FROM bills WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: BillEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _result =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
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
   * Lists the ids of bills still in PENDING or PROCESSING. The query has no ORDER BY, so the order
   * of the ids is not defined, and DONE, NEEDS_REVIEW and FAILED bills are left out.
   */
  public override suspend fun unfinishedIds(): List<Long> {
    // The quoted names must equal what __BillStatus_enumToString writes. They are SQL literals, so
    // renaming a status in the mapping would not be caught when compiling.
    val _sql: String = "SELECT id FROM bills WHERE status IN ('PENDING', 'PROCESSING')"
    // Read-only with no transaction. The returned list is a snapshot and is not refreshed when
    // bills change later.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Only id is selected, so column 0 is read directly without a name lookup.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the DONE and NEEDS_REVIEW bills whose total_minor equals totalMinor, except the bill
   * with id excludeId, ordered by id. For totalMinor 1250 and excludeId 7, bills 3 and 9 with
   * total 1250 come back as [3, 9], and bill 7 is left out even if its total is also 1250.
   */
  public override suspend fun readBillsWithTotal(totalMinor: Long, excludeId: Long): List<BillEntity> {
    // A bill whose total_minor is NULL never matches, because comparing with NULL using = is never
    // true in SQL. PENDING, PROCESSING and FAILED bills are skipped no matter what their totals
    // are.
    val _sql: String = "SELECT * FROM bills WHERE total_minor = ? AND id != ? AND status IN ('DONE', 'NEEDS_REVIEW') ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // totalMinor takes position 1 and excludeId takes position 2, in the order their
        // placeholders appear in the SQL.
        _stmt.bindLong(_argIndex, totalMinor)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: MutableList<BillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _item =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of all DONE and NEEDS_REVIEW bills in ascending order. It uses the same status
   * set as readBillsWithTotal and applies no other filter.
   */
  public override suspend fun readBillIds(): List<Long> {
    val _sql: String = "SELECT id FROM bills WHERE status IN ('DONE', 'NEEDS_REVIEW') ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a bill with the given image_sha256, or returns null if none has it. The hash is compared
   * with = against the stored text, so it must be passed in the same form in which setImageHash or
   * the adapters stored it.
   */
  public override suspend fun findByImageHash(sha256: String): BillEntity? {
    // If several bills share the hash, ORDER BY id with LIMIT 1 returns the one with the lowest
    // id. No id is excluded, so a bill whose own hash is already stored can itself be the match.
    val _sql: String = "SELECT * FROM bills WHERE image_sha256 = ? ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The hash is bound as text at the only placeholder, and nothing here checks its length or
        // form.
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: BillEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _result =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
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
   * Returns every bill whose image_sha256 is NULL, in no defined order. IS NULL is required
   * because = NULL would match nothing. Once setImageHash stores a hash for a bill, that bill
   * drops out of this list.
   */
  public override suspend fun withoutImageHash(): List<BillEntity> {
    val _sql: String = "SELECT * FROM bills WHERE image_sha256 IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: MutableList<BillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _item =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the bills whose ids appear in the list, sorted by id whatever the input order. For ids
   * [9, 3, 4], the SQL gets three placeholders, 9, 3 and 4 are bound to positions 1 to 3, and the
   * result comes back as bills 3, 4 and 9. An id with no row is simply absent, and an id listed
   * twice still yields only one bill.
   */
  public override suspend fun getByIds(ids: List<Long>): List<BillEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM bills WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one placeholder per id, separated by commas, so the placeholder
    // count always equals ids.size and every id bound below has its own position.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id")
    // The SQL text depends on the size of the list, so it is built on each call before a
    // connection is taken instead of being kept as a constant.
    val _sql: String = _stringBuilder.toString()
    // The finished text is prepared on a read-only connection with no transaction, like the other
    // one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to positions 1 to n, matching the placeholders one for one.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: MutableList<BillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: BillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _item_1 =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every bill in ascending id order, read in one read-only pass with no transaction.
   */
  public override suspend fun getAll(): List<BillEntity> {
    val _sql: String = "SELECT * FROM bills ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVendorAddress: Int = getColumnIndexOrThrow(_stmt, "vendor_address")
        val _columnIndexOfBillDate: Int = getColumnIndexOrThrow(_stmt, "bill_date")
        val _columnIndexOfBillNumber: Int = getColumnIndexOrThrow(_stmt, "bill_number")
        val _columnIndexOfBillPurpose: Int = getColumnIndexOrThrow(_stmt, "bill_purpose")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsHandwritten: Int = getColumnIndexOrThrow(_stmt, "is_handwritten")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotal_minor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discount_minor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "tax_minor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "total_minor")
        val _columnIndexOfOverallConfidence: Int = getColumnIndexOrThrow(_stmt, "overall_confidence")
        val _columnIndexOfFieldConfidence: Int = getColumnIndexOrThrow(_stmt, "field_confidence")
        val _columnIndexOfUnreadableNotes: Int = getColumnIndexOrThrow(_stmt, "unreadable_notes")
        val _columnIndexOfExtractionJson: Int = getColumnIndexOrThrow(_stmt, "extraction_json")
        val _columnIndexOfModelUsed: Int = getColumnIndexOrThrow(_stmt, "model_used")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewed_at")
        val _columnIndexOfDuplicateOf: Int = getColumnIndexOrThrow(_stmt, "duplicate_of")
        val _columnIndexOfDuplicateDismissed: Int = getColumnIndexOrThrow(_stmt, "duplicate_dismissed")
        val _columnIndexOfImageSha256: Int = getColumnIndexOrThrow(_stmt, "image_sha256")
        val _columnIndexOfExportId: Int = getColumnIndexOrThrow(_stmt, "export_id")
        val _result: MutableList<BillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BillEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpStatus: BillStatus
          _tmpStatus = __BillStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpVendorAddress: String?
          if (_stmt.isNull(_columnIndexOfVendorAddress)) {
            _tmpVendorAddress = null
          } else {
            _tmpVendorAddress = _stmt.getText(_columnIndexOfVendorAddress)
          }
          val _tmpBillDate: String?
          if (_stmt.isNull(_columnIndexOfBillDate)) {
            _tmpBillDate = null
          } else {
            _tmpBillDate = _stmt.getText(_columnIndexOfBillDate)
          }
          val _tmpBillNumber: String?
          if (_stmt.isNull(_columnIndexOfBillNumber)) {
            _tmpBillNumber = null
          } else {
            _tmpBillNumber = _stmt.getText(_columnIndexOfBillNumber)
          }
          val _tmpBillPurpose: String?
          if (_stmt.isNull(_columnIndexOfBillPurpose)) {
            _tmpBillPurpose = null
          } else {
            _tmpBillPurpose = _stmt.getText(_columnIndexOfBillPurpose)
          }
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpIsHandwritten: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsHandwritten)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsHandwritten).toInt()
          }
          _tmpIsHandwritten = _tmp?.let { it != 0 }
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpSubtotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfSubtotalMinor)) {
            _tmpSubtotalMinor = null
          } else {
            _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
          }
          val _tmpDiscountMinor: Long?
          if (_stmt.isNull(_columnIndexOfDiscountMinor)) {
            _tmpDiscountMinor = null
          } else {
            _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          }
          val _tmpTaxMinor: Long?
          if (_stmt.isNull(_columnIndexOfTaxMinor)) {
            _tmpTaxMinor = null
          } else {
            _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          }
          val _tmpTotalMinor: Long?
          if (_stmt.isNull(_columnIndexOfTotalMinor)) {
            _tmpTotalMinor = null
          } else {
            _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          }
          val _tmpOverallConfidence: Double?
          if (_stmt.isNull(_columnIndexOfOverallConfidence)) {
            _tmpOverallConfidence = null
          } else {
            _tmpOverallConfidence = _stmt.getDouble(_columnIndexOfOverallConfidence)
          }
          val _tmpFieldConfidence: String?
          if (_stmt.isNull(_columnIndexOfFieldConfidence)) {
            _tmpFieldConfidence = null
          } else {
            _tmpFieldConfidence = _stmt.getText(_columnIndexOfFieldConfidence)
          }
          val _tmpUnreadableNotes: String?
          if (_stmt.isNull(_columnIndexOfUnreadableNotes)) {
            _tmpUnreadableNotes = null
          } else {
            _tmpUnreadableNotes = _stmt.getText(_columnIndexOfUnreadableNotes)
          }
          val _tmpExtractionJson: String?
          if (_stmt.isNull(_columnIndexOfExtractionJson)) {
            _tmpExtractionJson = null
          } else {
            _tmpExtractionJson = _stmt.getText(_columnIndexOfExtractionJson)
          }
          val _tmpModelUsed: String?
          if (_stmt.isNull(_columnIndexOfModelUsed)) {
            _tmpModelUsed = null
          } else {
            _tmpModelUsed = _stmt.getText(_columnIndexOfModelUsed)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpReviewedAt: Long?
          if (_stmt.isNull(_columnIndexOfReviewedAt)) {
            _tmpReviewedAt = null
          } else {
            _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          }
          val _tmpDuplicateOf: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOf)) {
            _tmpDuplicateOf = null
          } else {
            _tmpDuplicateOf = _stmt.getLong(_columnIndexOfDuplicateOf)
          }
          val _tmpDuplicateDismissed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDuplicateDismissed).toInt()
          _tmpDuplicateDismissed = _tmp_1 != 0
          val _tmpImageSha256: String?
          if (_stmt.isNull(_columnIndexOfImageSha256)) {
            _tmpImageSha256 = null
          } else {
            _tmpImageSha256 = _stmt.getText(_columnIndexOfImageSha256)
          }
          val _tmpExportId: Long?
          if (_stmt.isNull(_columnIndexOfExportId)) {
            _tmpExportId = null
          } else {
            _tmpExportId = _stmt.getLong(_columnIndexOfExportId)
          }
          _item =
              BillEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpVendor,_tmpVendorAddress,_tmpBillDate,_tmpBillNumber,_tmpBillPurpose,_tmpCategory,_tmpLanguage,_tmpIsHandwritten,_tmpCurrency,_tmpSubtotalMinor,_tmpDiscountMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpOverallConfidence,_tmpFieldConfidence,_tmpUnreadableNotes,_tmpExtractionJson,_tmpModelUsed,_tmpErrorMessage,_tmpReviewedAt,_tmpDuplicateOf,_tmpDuplicateDismissed,_tmpImageSha256,_tmpExportId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status, error_message and updated_at of one bill in a single statement inside a write
   * transaction. An unknown id changes nothing.
   */
  public override suspend fun setStatus(
    id: Long,
    status: BillStatus,
    error: String?,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE bills SET status = ?, error_message = ?, updated_at = ? WHERE id = ?"
    // use closes the prepared statement once the block ends, whether step returns normally or
    // throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Writes the status through the same mapping the adapters use, so the SQL status filters
      // still find bills whose status was changed here.
      _stmt.bindText(_argIndex, __BillStatus_enumToString(status))
      _argIndex = 2
      // A null error binds NULL, which clears any earlier message. For example, moving a FAILED
      // bill back to PENDING with error null leaves no stale text behind.
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      // now is stored as given in updated_at. The method does not read the clock itself.
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      // A single step runs the UPDATE. Its result and the number of changed rows are not looked
      // at.
      _stmt.step()
    }
  }

  /**
   * Points one bill's duplicate_of at another bill's id, or clears it when duplicateOf is null.
   * duplicate_dismissed is left untouched.
   */
  public override suspend fun setDuplicateOf(id: Long, duplicateOf: Long?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE bills SET duplicate_of = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The same statement text serves both cases: a null binds NULL and removes the link, and any
      // id replaces the previous one.
      if (duplicateOf == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, duplicateOf)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Clears duplicate_of and sets duplicate_dismissed to 1 in one statement, so both columns change
   * together for that bill.
   */
  public override suspend fun dismissDuplicate(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE bills SET duplicate_of = NULL, duplicate_dismissed = 1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Clears duplicate_of on every bill that points at id, and leaves the bill with that id
   * unchanged. delete removes only the row named by its own id, so this method is the one here
   * that clears links pointing to a bill. duplicate_dismissed keeps its value.
   */
  public override suspend fun clearDuplicatesOf(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE bills SET duplicate_of = NULL WHERE duplicate_of = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes the row with this id inside a write transaction. This statement does not touch other
   * bills' duplicate_of values.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM bills WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Stores the hash for one bill without rewriting its other columns. After this, findByImageHash
   * can return the bill and withoutImageHash no longer does.
   */
  public override suspend fun setImageHash(id: Long, sha256: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE bills SET image_sha256 = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sha256)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets export_id to the same exportId on every bill listed in ids, with one UPDATE inside a
   * write transaction. Ids with no row are ignored.
   */
  public override suspend fun setExportId(ids: List<Long>, exportId: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE bills SET export_id = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    // The placeholders for the ids follow the single placeholder for exportId, so the statement
    // has ids.size + 1 parameters in total.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // exportId takes position 1 because its placeholder comes first in the SET clause, so the
      // ids start at position 2. For exportId 40 and ids [5, 6], 40 binds at 1, 5 at 2 and 6 at 3.
      _stmt.bindLong(_argIndex, exportId)
      _argIndex = 2
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // A single step applies the update to the whole IN list at once.
      _stmt.step()
    }
  }

  /**
   * Clears export_id on every bill tagged with exportId, undoing setExportId for that export.
   * Bills tagged with other exports keep their values.
   */
  public override suspend fun clearExportId(exportId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE bills SET export_id = NULL WHERE export_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, exportId)
      _stmt.step()
    }
  }

  /**
   * Removes every bill row in one statement inside a write transaction. Observing flows then run
   * again and see an empty table.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM bills"
    // The statement has no parameters, so it is stepped straight away.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Maps each BillStatus to the name that is stored. The when has no else branch, so adding a
   * constant to BillStatus stops this from compiling until that constant is given a name here and
   * in __BillStatus_stringToEnum.
   */
  private fun __BillStatus_enumToString(_value: BillStatus): String = when (_value) {
    BillStatus.PENDING -> "PENDING"
    BillStatus.PROCESSING -> "PROCESSING"
    BillStatus.DONE -> "DONE"
    BillStatus.NEEDS_REVIEW -> "NEEDS_REVIEW"
    BillStatus.FAILED -> "FAILED"
  }

  /**
   * Inverse of __BillStatus_enumToString for the five names it writes. Matching is exact and
   * case-sensitive, and any other text throws IllegalArgumentException with the value in the
   * message, which ends the read that called it.
   */
  private fun __BillStatus_stringToEnum(_value: String): BillStatus = when (_value) {
    "PENDING" -> BillStatus.PENDING
    "PROCESSING" -> BillStatus.PROCESSING
    "DONE" -> BillStatus.DONE
    "NEEDS_REVIEW" -> BillStatus.NEEDS_REVIEW
    "FAILED" -> BillStatus.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Lists the converter classes this DAO depends on. The list is empty because BillStatus, the
     * one field type that needs a mapping here, is handled by the two private functions above.
     */
    public val requiredConverters: List<KClass<*>>
      get() {
        return emptyList()
      }
  }
}
