/*
 * Implements the app's Room database over five tables: bills, items, corrections, exports and
 * uploads. The open delegate creates those tables on a fresh file, turns on foreign keys each time
 * a connection opens, and checks the on-disk layout against the entity layout it expects. Bills is
 * the parent of items and corrections through cascading foreign keys, while exports and uploads
 * stand alone. Each DAO is built once, on first request, around this database instance. The
 * invalidation tracker and clearAllTables use the same five table names, so a new table must be
 * added in the CREATE statements, dropAllTables, validation, the tracker and the clear list
 * together.
 */
package com.vallevik.billscanner.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete subclass of AppDatabase that Room instantiates. It answers the abstract hooks for
 * schema creation, validation, change tracking and DAO lookup, and every hook works from the same
 * fixed list of five tables.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "ACTUAL_WITHOUT_EXPECT")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is held in a Kotlin lazy, which uses synchronized initialisation by default.
   * Concurrent first calls therefore still build one BillDao_Impl, and later calls return that
   * same instance. The DAO receives this database, so it shares its connections and invalidation
   * tracker.
   */
  private val _billDao: Lazy<BillDao> = lazy {
    BillDao_Impl(this)
  }

  /**
   * Same pattern as the bill DAO: ItemDao_Impl is built on first use and is then reused for the
   * life of this database object.
   */
  private val _itemDao: Lazy<ItemDao> = lazy {
    ItemDao_Impl(this)
  }

  /**
   * CorrectionDao_Impl is built once on first request.
   */
  private val _correctionDao: Lazy<CorrectionDao> = lazy {
    CorrectionDao_Impl(this)
  }

  /**
   * ExportDao_Impl is built once on first request.
   */
  private val _exportDao: Lazy<ExportDao> = lazy {
    ExportDao_Impl(this)
  }

  /**
   * UploadDao_Impl is built once on first request.
   */
  private val _uploadDao: Lazy<UploadDao> = lazy {
    UploadDao_Impl(this)
  }

  /**
   * Room calls this while opening the file. The returned delegate decides how to create, validate
   * and prepare the schema for the version passed to its constructor.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Room reads the first argument as schema version 8. The second string is the identity hash,
    // and it is the same value written into room_master_table below. On open, Room compares the
    // stored hash with this one to tell whether the file's schema matches, so the two literals
    // must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "27cd5f94984d4740b8ca8f3cffec26fc", "cae43e74f7a8b90afa0e423eff3621da") {
      // Runs only when the database file is new. Every statement uses IF NOT EXISTS, so statements
      // that run against tables already present do not fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Money columns end in _minor and are INTEGER, which keeps amounts as whole minor-unit
        // counts rather than REAL. duplicate_dismissed is the only bills column with a default, 0,
        // and validation at the duplicate_dismissed entry expects that same "0". duplicate_of and
        // export_id are plain integers with no FOREIGN KEY clause, so the database does not check
        // that they point at an existing bill or export.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bills` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `image_path` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `vendor` TEXT, `vendor_address` TEXT, `bill_date` TEXT, `bill_number` TEXT, `bill_purpose` TEXT, `category` TEXT, `language` TEXT, `is_handwritten` INTEGER, `currency` TEXT, `subtotal_minor` INTEGER, `discount_minor` INTEGER, `tax_minor` INTEGER, `total_minor` INTEGER, `overall_confidence` REAL, `field_confidence` TEXT, `unreadable_notes` TEXT, `extraction_json` TEXT, `model_used` TEXT, `error_message` TEXT, `reviewed_at` INTEGER, `duplicate_of` INTEGER, `duplicate_dismissed` INTEGER NOT NULL DEFAULT 0, `image_sha256` TEXT, `export_id` INTEGER)")
        // These five single-column indexes must match the index set built for bills in
        // onValidateSchema by name and column, or validation fails.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_session_id` ON `bills` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_status` ON `bills` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_total_minor` ON `bills` (`total_minor`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_image_sha256` ON `bills` (`image_sha256`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_export_id` ON `bills` (`export_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bill_id` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name_as_written` TEXT, `name_english` TEXT, `item_type` TEXT, `quantity` REAL, `unit` TEXT, `unit_price_minor` INTEGER, `line_total_minor` INTEGER, `confidence` REAL, FOREIGN KEY(`bill_id`) REFERENCES `bills`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child column of the foreign key, so cascading deletes and per-bill item
        // lookups can avoid a full scan of items.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_bill_id` ON `items` (`bill_id`)")
        // Corrections also cascade from bills, so deleting a bill removes its corrections as well
        // as its items.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `corrections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bill_id` INTEGER NOT NULL, `field` TEXT NOT NULL, `model_value` TEXT, `human_value` TEXT, `vendor_name` TEXT, `created_at` INTEGER NOT NULL, FOREIGN KEY(`bill_id`) REFERENCES `bills`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_corrections_bill_id` ON `corrections` (`bill_id`)")
        // The vendor_name index lets corrections be looked up by vendor across bills, independent
        // of bill_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_corrections_vendor_name` ON `corrections` (`vendor_name`)")
        // Exports has no foreign keys and no indexes. bill_ids is a single NOT NULL TEXT column,
        // so the list of exported bills lives inside one string rather than in a link table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_name` TEXT NOT NULL, `uri` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `filter` TEXT NOT NULL, `bill_count` INTEGER NOT NULL, `grand_total_minor` INTEGER, `currency` TEXT, `bill_ids` TEXT NOT NULL)")
        // Uploads has no foreign key to bills. sha256 and idempotency_key are NOT NULL but carry
        // no UNIQUE constraint, so the schema itself allows duplicate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `uploads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `image_path` TEXT NOT NULL, `sha256` TEXT NOT NULL, `idempotency_key` TEXT NOT NULL, `kind` TEXT NOT NULL, `note` TEXT, `captured_at` INTEGER NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `last_error` TEXT, `document_id` TEXT, `quality_note` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `duplicate_message` TEXT, `already_in_label` TEXT, `already_in_card_id` TEXT, `payment_status` TEXT, `paid_by` TEXT, `payment_method` TEXT, `claimant` TEXT, `department_id` TEXT, `project_id` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_session_id` ON `uploads` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_status` ON `uploads` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_sha256` ON `uploads` (`sha256`)")
        // Room keeps its identity hash in this bookkeeping table, which the DAOs do not use.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row, so rerunning this overwrites the
        // hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '27cd5f94984d4740b8ca8f3cffec26fc')")
      }

      // Removes the five entity tables but leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `bills`")
        connection.execSQL("DROP TABLE IF EXISTS `items`")
        connection.execSQL("DROP TABLE IF EXISTS `corrections`")
        connection.execSQL("DROP TABLE IF EXISTS `exports`")
        connection.execSQL("DROP TABLE IF EXISTS `uploads`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. It removes Room's FTS sync triggers so that migrations do
      // not trip over them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra is done after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing extra is done after a migration completes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the five tables in a fixed order: bills, items, corrections, exports, uploads. For
      // each table it builds the expected TableInfo, reads the actual one from the connection and
      // compares the two. The first mismatch returns an invalid result with a message, and the
      // remaining tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBills: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and origin. Only id has a nonzero position, 1, which marks it as the single primary-key
        // column.
        _columnsBills.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("image_path", TableInfo.Column("image_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("vendor", TableInfo.Column("vendor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("vendor_address", TableInfo.Column("vendor_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("bill_date", TableInfo.Column("bill_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("bill_number", TableInfo.Column("bill_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("bill_purpose", TableInfo.Column("bill_purpose", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("is_handwritten", TableInfo.Column("is_handwritten", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("currency", TableInfo.Column("currency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("subtotal_minor", TableInfo.Column("subtotal_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("discount_minor", TableInfo.Column("discount_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("tax_minor", TableInfo.Column("tax_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("total_minor", TableInfo.Column("total_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("overall_confidence", TableInfo.Column("overall_confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("field_confidence", TableInfo.Column("field_confidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("unreadable_notes", TableInfo.Column("unreadable_notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("extraction_json", TableInfo.Column("extraction_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("model_used", TableInfo.Column("model_used", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("error_message", TableInfo.Column("error_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("reviewed_at", TableInfo.Column("reviewed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("duplicate_of", TableInfo.Column("duplicate_of", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is written as the string "0" because it must equal the DEFAULT clause text
        // in the CREATE statement. If only one side changes, validation reports a mismatch.
        _columnsBills.put("duplicate_dismissed", TableInfo.Column("duplicate_dismissed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("image_sha256", TableInfo.Column("image_sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBills.put("export_id", TableInfo.Column("export_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The set is left empty because bills declares no foreign keys. A database whose bills
        // table has any foreign key therefore fails the comparison.
        val _foreignKeysBills: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBills: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. Every index here is
        // non-unique with ascending order.
        _indicesBills.add(TableInfo.Index("index_bills_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesBills.add(TableInfo.Index("index_bills_status", false, listOf("status"), listOf("ASC")))
        _indicesBills.add(TableInfo.Index("index_bills_total_minor", false, listOf("total_minor"), listOf("ASC")))
        _indicesBills.add(TableInfo.Index("index_bills_image_sha256", false, listOf("image_sha256"), listOf("ASC")))
        _indicesBills.add(TableInfo.Index("index_bills_export_id", false, listOf("export_id"), listOf("ASC")))
        val _infoBills: TableInfo = TableInfo("bills", _columnsBills, _foreignKeysBills, _indicesBills)
        // read() builds a TableInfo from the live table's columns, foreign keys and indexes, so
        // the comparison reflects what is actually on disk.
        val _existingBills: TableInfo = read(connection, "bills")
        // If any column, foreign key or index differs, the check stops here and returns an invalid
        // result.
        if (!_infoBills.equals(_existingBills)) {
          // The failure message names the table and its entity class, then prints the expected and
          // found layouts one after the other so a maintainer can compare them.
          return RoomOpenDelegate.ValidationResult(false, """
              |bills(com.vallevik.billscanner.data.db.BillEntity).
              | Expected:
              |""".trimMargin() + _infoBills + """
              |
              | Found:
              |""".trimMargin() + _existingBills)
        }
        // Items has the same id layout as bills, plus a NOT NULL bill_id and position. Every other
        // field is nullable.
        val _columnsItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("bill_id", TableInfo.Column("bill_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("name_as_written", TableInfo.Column("name_as_written", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("name_english", TableInfo.Column("name_english", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("item_type", TableInfo.Column("item_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("quantity", TableInfo.Column("quantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("unit", TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("unit_price_minor", TableInfo.Column("unit_price_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("line_total_minor", TableInfo.Column("line_total_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("confidence", TableInfo.Column("confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns. They must match the CASCADE and NO ACTION clauses in the
        // CREATE statement for items.
        _foreignKeysItems.add(TableInfo.ForeignKey("bills", "CASCADE", "NO ACTION", listOf("bill_id"), listOf("id")))
        val _indicesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesItems.add(TableInfo.Index("index_items_bill_id", false, listOf("bill_id"), listOf("ASC")))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, _foreignKeysItems, _indicesItems)
        val _existingItems: TableInfo = read(connection, "items")
        // If the items table differs, validation stops here and the later tables are not checked.
        if (!_infoItems.equals(_existingItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |items(com.vallevik.billscanner.data.db.ItemEntity).
              | Expected:
              |""".trimMargin() + _infoItems + """
              |
              | Found:
              |""".trimMargin() + _existingItems)
        }
        // Corrections requires bill_id, field and created_at. The model and human values may both
        // be null.
        val _columnsCorrections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCorrections.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("bill_id", TableInfo.Column("bill_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("field", TableInfo.Column("field", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("model_value", TableInfo.Column("model_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("human_value", TableInfo.Column("human_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("vendor_name", TableInfo.Column("vendor_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrections.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCorrections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This is the same cascading link to bills.id that items uses.
        _foreignKeysCorrections.add(TableInfo.ForeignKey("bills", "CASCADE", "NO ACTION", listOf("bill_id"), listOf("id")))
        val _indicesCorrections: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCorrections.add(TableInfo.Index("index_corrections_bill_id", false, listOf("bill_id"), listOf("ASC")))
        // Both corrections indexes must be present for validation to pass, including the one on
        // vendor_name.
        _indicesCorrections.add(TableInfo.Index("index_corrections_vendor_name", false, listOf("vendor_name"), listOf("ASC")))
        val _infoCorrections: TableInfo = TableInfo("corrections", _columnsCorrections, _foreignKeysCorrections, _indicesCorrections)
        val _existingCorrections: TableInfo = read(connection, "corrections")
        if (!_infoCorrections.equals(_existingCorrections)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |corrections(com.vallevik.billscanner.data.db.CorrectionEntity).
              | Expected:
              |""".trimMargin() + _infoCorrections + """
              |
              | Found:
              |""".trimMargin() + _existingCorrections)
        }
        // Exports is checked with no foreign keys and no indexes expected, which mirrors its
        // CREATE statement.
        val _columnsExports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("file_name", TableInfo.Column("file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("filter", TableInfo.Column("filter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("bill_count", TableInfo.Column("bill_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("grand_total_minor", TableInfo.Column("grand_total_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("currency", TableInfo.Column("currency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("bill_ids", TableInfo.Column("bill_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExports: TableInfo = TableInfo("exports", _columnsExports, _foreignKeysExports, _indicesExports)
        val _existingExports: TableInfo = read(connection, "exports")
        // If the exports table differs, validation stops here and uploads is not checked.
        if (!_infoExports.equals(_existingExports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |exports(com.vallevik.billscanner.data.db.ExportEntity).
              | Expected:
              |""".trimMargin() + _infoExports + """
              |
              | Found:
              |""".trimMargin() + _existingExports)
        }
        // Uploads is checked last. It is only reached after bills, items, corrections and exports
        // have all matched.
        val _columnsUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUploads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("image_path", TableInfo.Column("image_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // sha256 is NOT NULL and indexed as non-unique, consistent with the CREATE statement,
        // which does not enforce one row per hash.
        _columnsUploads.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("idempotency_key", TableInfo.Column("idempotency_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("captured_at", TableInfo.Column("captured_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("document_id", TableInfo.Column("document_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("quality_note", TableInfo.Column("quality_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("duplicate_message", TableInfo.Column("duplicate_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("already_in_label", TableInfo.Column("already_in_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("already_in_card_id", TableInfo.Column("already_in_card_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("payment_status", TableInfo.Column("payment_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("paid_by", TableInfo.Column("paid_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("payment_method", TableInfo.Column("payment_method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("claimant", TableInfo.Column("claimant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("department_id", TableInfo.Column("department_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploads.put("project_id", TableInfo.Column("project_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUploads.add(TableInfo.Index("index_uploads_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesUploads.add(TableInfo.Index("index_uploads_status", false, listOf("status"), listOf("ASC")))
        _indicesUploads.add(TableInfo.Index("index_uploads_sha256", false, listOf("sha256"), listOf("ASC")))
        val _infoUploads: TableInfo = TableInfo("uploads", _columnsUploads, _foreignKeysUploads, _indicesUploads)
        val _existingUploads: TableInfo = read(connection, "uploads")
        // If the uploads table differs, this mismatch is returned as the final possible failure.
        if (!_infoUploads.equals(_existingUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |uploads(com.vallevik.billscanner.data.db.UploadEntity).
              | Expected:
              |""".trimMargin() + _infoUploads + """
              |
              | Found:
              |""".trimMargin() + _existingUploads)
        }
        // Reached only when all five tables matched their expected layouts, so no message is
        // returned.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches the five tables by name, which lets observable queries re-run after writes
   * to them. The shadow-table and view maps are empty because the schema defines no FTS tables and
   * no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bills", "items", "corrections", "exports", "uploads")
  }

  /**
   * The true argument tells Room that the schema has foreign keys, since items and corrections
   * reference bills. The table list must stay in step with the one in createInvalidationTracker.
   */
  public override fun clearAllTables() {
    super.performClear(true, "bills", "items", "corrections", "exports", "uploads")
  }

  /**
   * Each DAO interface is mapped to the type-converter classes its implementation needs. Room uses
   * this map to match those needs against the converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BillDao::class, BillDao_Impl.requiredConverters)
    _typeConvertersMap.put(ItemDao::class, ItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CorrectionDao::class, CorrectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExportDao::class, ExportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UploadDao::class, UploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto-migration spec has to be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations exist, so any upgrade to version 8 depends on migrations or fallback
   * behaviour configured on the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single DAO instance held by its lazy, building it on the first call.
   */
  public override fun billDao(): BillDao = _billDao.value

  public override fun itemDao(): ItemDao = _itemDao.value

  public override fun correctionDao(): CorrectionDao = _correctionDao.value

  public override fun exportDao(): ExportDao = _exportDao.value

  public override fun uploadDao(): UploadDao = _uploadDao.value
}
