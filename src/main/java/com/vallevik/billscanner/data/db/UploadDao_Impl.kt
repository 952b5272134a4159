/*
 * Implements UploadDao over a Room database. Each method runs one SQL statement against the
 * uploads table and maps rows to and from UploadEntity. Writes and one-shot reads go through
 * performSuspending, which lends a connection for the call. The three observe methods return Flows
 * built by createFlow, which run their query when collected and run it again after writes to the
 * uploads table, including the writes made by this class. Every full-row read decodes 24 columns
 * by name in the entity's constructor order. Status crosses the database boundary as its enum
 * name, through the two private converters at the bottom.
 */
package com.vallevik.billscanner.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the database once at construction and keeps it together with one reusable insert adapter.
 * It holds no other state, so each method prepares, steps and closes its own statement.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class UploadDao_Impl(
  __db: RoomDatabase,
) : UploadDao {
  /**
   * Every statement in this class is prepared on a connection borrowed from this database. It is
   * assigned once in init and never changed.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text and the binder for all 24 columns. It lives in a field so that insert
   * reuses one adapter object instead of building a new one per call.
   */
  private val __insertAdapterOfUploadEntity: EntityInsertAdapter<UploadEntity>
  /**
   * The constructor parameter has the same name as the field, so the assignment has to go through
   * this to reach the field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfUploadEntity = object : EntityInsertAdapter<UploadEntity>() {
      // With INSERT OR ABORT, a constraint clash makes the statement fail and throw, instead of
      // skipping the row or replacing the old one. An example is a repeated value in a column the
      // table declares unique. The nullif(?, 0) wrapper turns an id of 0 into NULL so that SQLite
      // assigns the row id itself. An entity built with id 0 therefore gets a fresh id, while any
      // nonzero id is written exactly as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `uploads` (`id`,`session_id`,`image_path`,`sha256`,`idempotency_key`,`kind`,`note`,`captured_at`,`status`,`attempts`,`last_error`,`document_id`,`quality_note`,`created_at`,`updated_at`,`duplicate_message`,`already_in_label`,`already_in_card_id`,`payment_status`,`paid_by`,`payment_method`,`claimant`,`department_id`,`project_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions match the column list in createQuery one to one, from 1 for id up to
      // 24 for project_id. Adding, removing or reordering a column means changing the SQL text and
      // these positions together.
      protected override fun bind(statement: SQLiteStatement, entity: UploadEntity) {
        // An id of 0 bound here reaches SQLite as NULL through nullif, which lets the database
        // pick the row id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.imagePath)
        statement.bindText(4, entity.sha256)
        statement.bindText(5, entity.idempotencyKey)
        statement.bindText(6, entity.kind)
        // Nullable fields need an explicit bindNull, because bindText takes a non-null String. The
        // same check repeats for every optional column below.
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNote)
        }
        // captured_at, created_at and updated_at are stored as plain Long values. Their unit is
        // whatever the caller supplies, and the range queries below compare them as raw numbers.
        statement.bindLong(8, entity.capturedAt)
        // Status is stored as the constant's name; for example, UploadStatus.QUEUED becomes the
        // text QUEUED. The SQL literals in waiting, observeWaitingCount, findPendingByHash and
        // finishedBefore compare against exactly these strings.
        statement.bindText(9, __UploadStatus_enumToString(entity.status))
        // attempts is widened from Int to Long for binding. Every reader in this class narrows it
        // back with toInt().
        statement.bindLong(10, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastError)
        }
        val _tmpDocumentId: String? = entity.documentId
        if (_tmpDocumentId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDocumentId)
        }
        val _tmpQualityNote: String? = entity.qualityNote
        if (_tmpQualityNote == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpQualityNote)
        }
        // created_at and updated_at come from the entity as given. Only setOutcome changes
        // updated_at after the insert.
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        val _tmpDuplicateMessage: String? = entity.duplicateMessage
        if (_tmpDuplicateMessage == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpDuplicateMessage)
        }
        val _tmpAlreadyInLabel: String? = entity.alreadyInLabel
        if (_tmpAlreadyInLabel == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpAlreadyInLabel)
        }
        val _tmpAlreadyInCardId: String? = entity.alreadyInCardId
        if (_tmpAlreadyInCardId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpAlreadyInCardId)
        }
        val _tmpPaymentStatus: String? = entity.paymentStatus
        if (_tmpPaymentStatus == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpPaymentStatus)
        }
        val _tmpPaidBy: String? = entity.paidBy
        if (_tmpPaidBy == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpPaidBy)
        }
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpPaymentMethod)
        }
        val _tmpClaimant: String? = entity.claimant
        if (_tmpClaimant == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpClaimant)
        }
        val _tmpDepartmentId: String? = entity.departmentId
        if (_tmpDepartmentId == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpDepartmentId)
        }
        val _tmpProjectId: String? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpProjectId)
        }
      }
    }
  }

  /**
   * Runs as a writable transaction and returns the row id from insertAndReturnId. When the entity
   * carries id 0, this is the id SQLite chose, and it is the key that getById, setOutcome,
   * setDuplicateAnswer and delete expect.
   */
  public override suspend fun insert(upload: UploadEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfUploadEntity.insertAndReturnId(_connection, upload)
    // If INSERT OR ABORT fails, the exception propagates out of performSuspending and no id is
    // returned.
    _result
  }

  /**
   * Returns the rows that are still to be sent: those with status QUEUED or UPLOADING, lowest id
   * first. HELD, DONE, FAILED and DUPLICATE rows are left out. When nothing waits, the result is
   * an empty list, not null.
   */
  public override suspend fun waiting(): List<UploadEntity> {
    // These literals must match the output of __UploadStatus_enumToString. If an enum constant
    // were renamed, this query would stop matching its rows without any error.
    val _sql: String = "SELECT * FROM uploads WHERE status IN ('QUEUED', 'UPLOADING') ORDER BY id"
    // The flags true, false mark the call as read-only and without a transaction wrapper. The
    // write methods in this class pass false, true instead.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, column lookup or row mapping
      // throws.
      try {
        // Column positions are looked up by name once, before stepping, so the per-row code reads
        // by index. getColumnIndexOrThrow fails at once if the result lacks any expected column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        // Rows are appended in the ORDER BY id sequence. The list that results keeps that order.
        val _result: MutableList<UploadEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. Zero matching rows
        // therefore give an empty list.
        while (_stmt.step()) {
          val _item: UploadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          // Any status text outside the six known names throws IllegalArgumentException. That
          // aborts the whole read instead of skipping the one bad row.
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          // Both writers in this class store an Int widened to Long, so narrowing with toInt()
          // returns the same number that was written.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          // Arguments are positional and must follow UploadEntity's constructor order. Many of
          // them are Strings, so swapping two of them would still compile but fill the wrong
          // fields.
          _item = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
          _result.add(_item)
        }
        // The list is the value of the block and therefore of performSuspending and of this
        // method.
        _result
      } finally {
        // The statement is released here on every path, and a new one is prepared on each call.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the rows of one session, highest id first, so the most recently inserted row comes
   * first. It emits again after each write to uploads, such as insert, setOutcome,
   * setDuplicateAnswer or delete. The SQL runs inside the flow's block, so nothing reads the
   * database until the flow is collected.
   */
  public override fun observeForSession(sessionId: String): Flow<List<UploadEntity>> {
    val _sql: String = "SELECT * FROM uploads WHERE session_id = ? ORDER BY id DESC"
    // The tables array decides what retriggers the query: writes to uploads do, while changes to
    // any other table do not. The false argument means each run is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The session id is bound as a parameter, so any text, quotes included, is matched
        // literally and exactly.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        // Each emission gets a new list built from scratch. Later writes do not change a list that
        // was already emitted; they produce a new emission instead.
        val _result: MutableList<UploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          // An unknown status text throws here. The exception ends this flow's collection instead
          // of producing a list that leaves the row out.
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          // The same positional constructor order as in waiting applies. Any change to
          // UploadEntity must be made in every one of these calls.
          _item = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
          _result.add(_item)
        }
        // This list becomes the flow's next value.
        _result
      } finally {
        // The statement is closed after every run of the query, whether the run finished or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row whose updated_at is at or after since, in any status, highest id first. Only
   * insert and setOutcome write updated_at in this class. A row changed only by setDuplicateAnswer
   * keeps its old timestamp, so that write alone does not bring an older row into this window.
   */
  public override fun observeRecent(since: Long): Flow<List<UploadEntity>> {
    // The >= makes the bound inclusive. With since = 1000, a row updated at 1000 is included and a
    // row updated at 999 is not.
    val _sql: String = "SELECT * FROM uploads WHERE updated_at >= ? ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since is compared directly with the stored Longs, so it must use the same time unit the
        // callers wrote into updated_at.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        // Within the window, ordering is by id, not by updated_at. A row updated recently but
        // inserted early therefore sorts low.
        val _result: MutableList<UploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          _item = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
          _result.add(_item)
        }
        // An empty window yields an empty list, which the flow still emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same QUEUED and UPLOADING set that waiting returns, as a Flow that recounts after
   * every write to uploads. It only counts, so no rows are loaded.
   */
  public override fun observeWaitingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM uploads WHERE status IN ('QUEUED', 'UPLOADING')"
    // The flow watches only the uploads table, the same as the two list flows above.
    return createFlow(__db, false, arrayOf("uploads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, so an empty table goes through the first branch
        // with a count of 0. The else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column in the result. The Long count is narrowed to Int.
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
   * Looks for an upload with the same sha256 that has not finished yet (HELD, QUEUED or UPLOADING)
   * and returns the match with the lowest id, or null. Rows that are DONE, FAILED or DUPLICATE
   * never match. A hash seen only in such rows therefore returns null here.
   */
  public override suspend fun findPendingByHash(sha256: String): UploadEntity? {
    // ORDER BY id with LIMIT 1 makes the choice deterministic when several pending rows share a
    // hash: the earliest inserted row is returned.
    val _sql: String = "SELECT * FROM uploads WHERE sha256 = ? AND status IN ('HELD', 'QUEUED', 'UPLOADING') ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The hash is matched as exact text, so callers must pass it in the same form, including
        // letter case, that was stored at insert.
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        // The val stays unassigned until exactly one branch sets it, and Kotlin checks that both
        // branches do so.
        val _result: UploadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          // The _1 suffix avoids a clash with the sha256 parameter. Because of the WHERE clause,
          // the stored value equals that parameter.
          val _tmpSha256_1: String
          _tmpSha256_1 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          // The stored hash goes in the fourth constructor position, the same slot that _tmpSha256
          // fills in the other readers.
          _result = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256_1,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
        } else {
          // No pending row with this hash was found, so the method returns null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns DONE and DUPLICATE rows whose updated_at is strictly before the given time. The order
   * is not guaranteed, because the query has no ORDER BY. FAILED, HELD, QUEUED and UPLOADING rows
   * are excluded however old they are.
   */
  public override suspend fun finishedBefore(before: Long): List<UploadEntity> {
    // The < is exclusive. With before = 1000, a row updated at exactly 1000 is left out, which is
    // the opposite of the inclusive >= in observeRecent.
    val _sql: String = "SELECT * FROM uploads WHERE status IN ('DONE', 'DUPLICATE') AND updated_at < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // before is compared directly with the stored Longs, so it must share their time unit.
        _stmt.bindLong(_argIndex, before)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        // An empty result means that no finished row is older than the cutoff.
        val _result: MutableList<UploadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          _item = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
          _result.add(_item)
        }
        // The list is returned in whatever order SQLite produced.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only image_path from every row, whatever the status, with no filtering or deduplication.
   * Two rows that point at the same file give that path twice. An empty table gives an empty list.
   */
  public override suspend fun allImagePaths(): List<String> {
    val _sql: String = "SELECT image_path FROM uploads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is image_path, the only selected column. It is read without an isNull check,
          // which relies on insert always binding it with bindText from a non-null String.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        // There is one entry per row of the table at the moment of reading.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the row with this id, or returns null when there is none. The id is the value that
   * insert returned.
   */
  public override suspend fun getById(id: Long): UploadEntity? {
    val _sql: String = "SELECT * FROM uploads WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a Long, so it is compared numerically with the stored id.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "image_path")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "captured_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "document_id")
        val _columnIndexOfQualityNote: Int = getColumnIndexOrThrow(_stmt, "quality_note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDuplicateMessage: Int = getColumnIndexOrThrow(_stmt, "duplicate_message")
        val _columnIndexOfAlreadyInLabel: Int = getColumnIndexOrThrow(_stmt, "already_in_label")
        val _columnIndexOfAlreadyInCardId: Int = getColumnIndexOrThrow(_stmt, "already_in_card_id")
        val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "payment_status")
        val _columnIndexOfPaidBy: Int = getColumnIndexOrThrow(_stmt, "paid_by")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfClaimant: Int = getColumnIndexOrThrow(_stmt, "claimant")
        val _columnIndexOfDepartmentId: Int = getColumnIndexOrThrow(_stmt, "department_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _result: UploadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpStatus: UploadStatus
          _tmpStatus = __UploadStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpDocumentId: String?
          if (_stmt.isNull(_columnIndexOfDocumentId)) {
            _tmpDocumentId = null
          } else {
            _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          }
          val _tmpQualityNote: String?
          if (_stmt.isNull(_columnIndexOfQualityNote)) {
            _tmpQualityNote = null
          } else {
            _tmpQualityNote = _stmt.getText(_columnIndexOfQualityNote)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDuplicateMessage: String?
          if (_stmt.isNull(_columnIndexOfDuplicateMessage)) {
            _tmpDuplicateMessage = null
          } else {
            _tmpDuplicateMessage = _stmt.getText(_columnIndexOfDuplicateMessage)
          }
          val _tmpAlreadyInLabel: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInLabel)) {
            _tmpAlreadyInLabel = null
          } else {
            _tmpAlreadyInLabel = _stmt.getText(_columnIndexOfAlreadyInLabel)
          }
          val _tmpAlreadyInCardId: String?
          if (_stmt.isNull(_columnIndexOfAlreadyInCardId)) {
            _tmpAlreadyInCardId = null
          } else {
            _tmpAlreadyInCardId = _stmt.getText(_columnIndexOfAlreadyInCardId)
          }
          val _tmpPaymentStatus: String?
          if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
            _tmpPaymentStatus = null
          } else {
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
          }
          val _tmpPaidBy: String?
          if (_stmt.isNull(_columnIndexOfPaidBy)) {
            _tmpPaidBy = null
          } else {
            _tmpPaidBy = _stmt.getText(_columnIndexOfPaidBy)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpClaimant: String?
          if (_stmt.isNull(_columnIndexOfClaimant)) {
            _tmpClaimant = null
          } else {
            _tmpClaimant = _stmt.getText(_columnIndexOfClaimant)
          }
          val _tmpDepartmentId: String?
          if (_stmt.isNull(_columnIndexOfDepartmentId)) {
            _tmpDepartmentId = null
          } else {
            _tmpDepartmentId = _stmt.getText(_columnIndexOfDepartmentId)
          }
          val _tmpProjectId: String?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          }
          // Built in the same positional order as every other reader in this class.
          _result = UploadEntity(_tmpId,_tmpSessionId,_tmpImagePath,_tmpSha256,_tmpIdempotencyKey,_tmpKind,_tmpNote,_tmpCapturedAt,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpDocumentId,_tmpQualityNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDuplicateMessage,_tmpAlreadyInLabel,_tmpAlreadyInCardId,_tmpPaymentStatus,_tmpPaidBy,_tmpPaymentMethod,_tmpClaimant,_tmpDepartmentId,_tmpProjectId)
        } else {
          // No row has this id, for example after delete, so the method returns null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the outcome of one upload attempt. It writes status, attempt count, last error and
   * document id together and stamps updated_at with now, in one writable transaction. All four
   * fields are overwritten, so passing null for error or documentId clears a value stored earlier.
   * An id with no row changes nothing and raises no error.
   */
  public override suspend fun setOutcome(
    id: Long,
    status: UploadStatus,
    attempts: Int,
    error: String?,
    documentId: String?,
    now: Long,
  ) {
    // updated_at takes the caller's now, not SQLite's own clock. This keeps it in the same time
    // base that observeRecent and finishedBefore compare against.
    val _sql: String = "UPDATE uploads SET status = ?, attempts = ?, last_error = ?, document_id = ?, updated_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex is set before each bind so that positions stay tied to the ? order in _sql: 1
        // status, 2 attempts, 3 last_error, 4 document_id, 5 updated_at, 6 id.
        var _argIndex: Int = 1
        // The status is written through the same converter as insert, so the text matches the
        // literals used by the status queries.
        _stmt.bindText(_argIndex, __UploadStatus_enumToString(status))
        _argIndex = 2
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 3
        // A null error binds SQL NULL, which clears last_error instead of leaving the previous
        // message in place.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 4
        // A null documentId likewise clears document_id.
        if (documentId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, documentId)
        }
        _argIndex = 5
        _stmt.bindLong(_argIndex, now)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        // step() runs the UPDATE. Its Boolean result is discarded and the method returns Unit, so
        // the caller cannot tell whether any row matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the three duplicate-related fields for one row without touching status or updated_at. A
   * null argument clears that field's earlier value. Changing the status, for example to
   * DUPLICATE, needs a separate setOutcome call.
   */
  public override suspend fun setDuplicateAnswer(
    id: Long,
    message: String?,
    label: String?,
    cardId: String?,
  ) {
    val _sql: String = "UPDATE uploads SET duplicate_message = ?, already_in_label = ?, already_in_card_id = ? WHERE id = ?"
    // The false, true flags give a writable transaction, the same mode that insert, setOutcome and
    // delete use.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions follow the ? order in _sql: 1 duplicate_message, 2 already_in_label, 3
        // already_in_card_id, 4 id.
        var _argIndex: Int = 1
        if (message == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, message)
        }
        _argIndex = 2
        if (label == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, label)
        }
        _argIndex = 3
        if (cardId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cardId)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        // The UPDATE runs once. A missing id matches no row, and this is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. A missing id is a no-op. Only the database row goes: the file
   * named in image_path is not touched by this method.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM uploads WHERE id = ?"
    // Runs as a writable transaction. After the write, the flows watching uploads run their
    // queries again and emit lists without this row.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // step() runs the DELETE, and its result is discarded.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each UploadStatus to its exact constant name. The when has no else branch, so adding a
   * constant to UploadStatus stops this from compiling until a string is chosen here. That same
   * string must also be handled in __UploadStatus_stringToEnum, and added to the SQL literals
   * above if the row should count as waiting, pending or finished.
   */
  private fun __UploadStatus_enumToString(_value: UploadStatus): String = when (_value) {
    UploadStatus.HELD -> "HELD"
    UploadStatus.QUEUED -> "QUEUED"
    UploadStatus.UPLOADING -> "UPLOADING"
    UploadStatus.DONE -> "DONE"
    UploadStatus.FAILED -> "FAILED"
    UploadStatus.DUPLICATE -> "DUPLICATE"
  }

  /**
   * The inverse of the mapping above. Text must match case-sensitively, so queued in lower case is
   * not accepted. Unknown text throws an IllegalArgumentException that carries the bad value and
   * propagates out of the calling method or flow.
   */
  private fun __UploadStatus_stringToEnum(_value: String): UploadStatus = when (_value) {
    "HELD" -> UploadStatus.HELD
    "QUEUED" -> UploadStatus.QUEUED
    "UPLOADING" -> UploadStatus.UPLOADING
    "DONE" -> UploadStatus.DONE
    "FAILED" -> UploadStatus.FAILED
    "DUPLICATE" -> UploadStatus.DUPLICATE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports that this DAO needs no type converters. Status is mapped by the private functions
   * above rather than by a converter class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
