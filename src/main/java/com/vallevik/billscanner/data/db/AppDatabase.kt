/*
 * Room database over five tables: bills, items, corrections, exports and uploads, at schema
 * version 8. `create` opens `billscanner.db` and registers a chain of migrations. Each migration
 * steps one version forward with raw SQL, so an install at any version from 1 to 7 reaches 8 by
 * running the steps in order. After migrating, Room checks the resulting tables against the entity
 * definitions, so the SQL here has to produce exactly the columns, types, keys and indices those
 * entities declare.
 */
package com.vallevik.billscanner.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        BillEntity::class, ItemEntity::class, CorrectionEntity::class, ExportEntity::class,
        UploadEntity::class,
    ],
    version = 8,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun billDao(): BillDao
    abstract fun itemDao(): ItemDao
    abstract fun correctionDao(): CorrectionDao
    abstract fun exportDao(): ExportDao
    abstract fun uploadDao(): UploadDao

    companion object {
        /**
         * Every step from 1 through 8 must be listed here. Without a complete path, Room cannot
         * open an older database, because this builder sets no destructive fallback.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "billscanner.db")
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                )
                .build()
    }
}

/**
 * Existing bill rows keep their data and get NULL in every new column. Items and corrections are
 * rebuilt from scratch instead, so any rows they held at version 1 are lost.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // New extraction columns on bills.
        listOf(
            "vendor_address TEXT", "bill_number TEXT", "bill_purpose TEXT", "category TEXT",
            "language TEXT", "is_handwritten INTEGER",
            "subtotal_minor INTEGER", "discount_minor INTEGER", "tax_minor INTEGER",
            "overall_confidence REAL", "field_confidence TEXT",
            "unreadable_notes TEXT", "extraction_json TEXT", "reviewed_at INTEGER",
        ).forEach { db.execSQL("ALTER TABLE bills ADD COLUMN $it") }

        // corrections/items are dropped and recreated with the new schema.
        db.execSQL("DROP TABLE IF EXISTS corrections")
        // Each table is dropped before it is recreated, so the CREATE IF NOT EXISTS that follows
        // always builds the new column layout rather than keeping an old table.
        db.execSQL("DROP TABLE IF EXISTS items")
        // ON DELETE CASCADE ties item rows to their bill, so deleting a bill also removes its
        // items when foreign keys are enforced.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `items` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`bill_id` INTEGER NOT NULL, `position` INTEGER NOT NULL, " +
                "`name_as_written` TEXT, `name_english` TEXT, `item_type` TEXT, " +
                "`quantity` REAL, `unit` TEXT, `unit_price_minor` INTEGER, " +
                "`line_total_minor` INTEGER, `confidence` REAL, " +
                "FOREIGN KEY(`bill_id`) REFERENCES `bills`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        // The index on `bill_id` serves per-bill lookups of items and the foreign-key checks on
        // the `bills` parent.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_items_bill_id` ON `items` (`bill_id`)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `corrections` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`bill_id` INTEGER NOT NULL, `field` TEXT NOT NULL, " +
                "`model_value` TEXT, `human_value` TEXT, `vendor_name` TEXT, " +
                "`created_at` INTEGER NOT NULL, " +
                "FOREIGN KEY(`bill_id`) REFERENCES `bills`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        // The vendor_name index backs `CorrectionDao.latestForVendor`, which filters on that
        // column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_corrections_bill_id` ON `corrections` (`bill_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_corrections_vendor_name` ON `corrections` (`vendor_name`)")
    }
}

/**
 * Existing bills start as not duplicates (`duplicate_of` NULL) and not dismissed (0).
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE bills ADD COLUMN duplicate_of INTEGER")
        // SQLite only allows adding a NOT NULL column when it has a default, and that default of 0
        // fills every existing row.
        db.execSQL("ALTER TABLE bills ADD COLUMN duplicate_dismissed INTEGER NOT NULL DEFAULT 0")
        // This index backs `BillDao.readBillsWithTotal`, which looks up duplicate candidates by
        // exact `total_minor`.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_total_minor` ON `bills` (`total_minor`)")
    }
}

/**
 * Bills created before version 4 get a NULL `image_sha256`, so they are exactly the rows
 * `BillDao.withoutImageHash` returns.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Image content hash + export tracking.
        db.execSQL("ALTER TABLE bills ADD COLUMN image_sha256 TEXT")
        db.execSQL("ALTER TABLE bills ADD COLUMN export_id INTEGER")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_image_sha256` ON `bills` (`image_sha256`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_bills_export_id` ON `bills` (`export_id`)")
        // `bill_ids` holds the included bill ids as a single TEXT value, and `bills.export_id`
        // points the other way from each bill to its export.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `exports` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`file_name` TEXT NOT NULL, `uri` TEXT NOT NULL, " +
                "`created_at` INTEGER NOT NULL, `filter` TEXT NOT NULL, " +
                "`bill_count` INTEGER NOT NULL, `grand_total_minor` INTEGER, " +
                "`currency` TEXT, `bill_ids` TEXT NOT NULL)",
        )
    }
}

/**
 * The `uploads` table is created here with its indices, and later versions extend it with further
 * columns.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Upload queue for captured images.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `uploads` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`session_id` TEXT NOT NULL, `image_path` TEXT NOT NULL, " +
                "`sha256` TEXT NOT NULL, `idempotency_key` TEXT NOT NULL, " +
                "`kind` TEXT NOT NULL, `note` TEXT, `captured_at` INTEGER NOT NULL, " +
                "`status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, " +
                "`last_error` TEXT, `document_id` TEXT, `quality_note` TEXT, " +
                "`created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_session_id` ON `uploads` (`session_id`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_status` ON `uploads` (`status`)")
        // The sha256 index supports looking up uploads by image hash.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_uploads_sha256` ON `uploads` (`sha256`)")
    }
}

/**
 * The three steps from 5 to 8 only add nullable TEXT columns to `uploads`, so existing uploads
 * read NULL for each new field.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Duplicate details for an upload.
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `duplicate_message` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `already_in_label` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `already_in_card_id` TEXT")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Payment metadata for an upload.
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `payment_status` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `paid_by` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `payment_method` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `claimant` TEXT")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Department and project ids for an upload.
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `department_id` TEXT")
        db.execSQL("ALTER TABLE `uploads` ADD COLUMN `project_id` TEXT")
    }
}
