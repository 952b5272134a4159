package com.vallevik.billscanner.ui.scan

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.upload.PreparedPage
import com.vallevik.billscanner.data.upload.Queued
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.data.upload.UploadQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the scan screen's state: pages waiting for review, the hand-off to
 * the upload queue and the run's defaults. Pages start preparing as soon as
 * they arrive, so submitting one reuses that work.
 */
class ScanViewModel(
    private val uploads: UploadQueue,
    private val scanSession: ScanSession,
    private val companyId: () -> String?,
    savedState: SavedStateHandle,
    /** Optional lookups for the company's default payment and the scan
     *  options. Any failure just leaves the state as it was. */
    private val companyCard: (suspend () -> Card?)? = null,
    private val scanOptions: (suspend () -> JsonObject?)? = null,
) : ViewModel() {

    /** The scan session this screen's uploads belong to. */
    val sessionId: String = scanSession.current(companyId())

    private val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /** This session's uploads, shared while the screen watches them. */
    val sessionUploads = uploads.observeSession(sessionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Background prepares of pages not yet submitted, keyed by trace id.
    // Kept in memory only.
    private val preparing = mutableMapOf<String, Deferred<PreparedPage>>()

    init {
        // Options and the default payment are optional extras: a failed
        // lookup leaves the state untouched.
        scanOptions?.let { load ->
            viewModelScope.launch {
                val answer = runCatching { load() }.getOrNull() ?: return@launch
                ScanOptions.from(answer).let { options ->
                    _state.update { it.copy(scanOptions = options) }
                }
            }
        }
        companyCard?.let { load ->
            viewModelScope.launch {
                // Non-blank text of a primitive field, null otherwise.
                fun JsonObject.text(key: String): String? =
                    (this[key] as? JsonPrimitive)
                        ?.takeUnless { it is JsonNull }
                        ?.content
                        ?.takeIf { it.isNotBlank() }

                val card = runCatching { load() }.getOrNull() ?: return@launch
                // If `payment_default` is missing or not an object, no default is set.
                val payment = card.body["payment_default"] as? JsonObject ?: return@launch
                // A default needs both a label and a status. Blank or null text counts as missing.
                val label = payment.text("label") ?: return@launch
                val status = payment.text("payment_status") ?: return@launch
                _state.update {
                    it.copy(paymentDefault = PaymentDefault(
                        label = label,
                        status = status,
                        paidBy = payment.text("paid_by"),
                        method = payment.text("payment_method") ?: payment.text("method"),
                    ))
                }
            }
        }

        // Announces the newest duplicate that turned up since the first
        // snapshot; the first snapshot itself stays silent.
        viewModelScope.launch {
            var announced: Set<Long>? = null
            // This is its own collection rather than `sessionUploads`, so it keeps running for the
            // ViewModel's life whether or not the screen is subscribed.
            uploads.observeSession(sessionId).collect { rows ->
                val seen = rows.filter { it.status == UploadStatus.DUPLICATE }.map { it.id }.toSet()
                // On the first snapshot `announced` is still null, so nothing is shown. After
                // that, the last row in the list that is a duplicate and not yet known is
                // announced, and only that one.
                val fresh = announced?.let { known -> rows.lastOrNull { it.status == UploadStatus.DUPLICATE && it.id !in known } }
                fresh?.let { row ->
                    _state.update {
                        it.copy(message = duplicateMessage(row), openBillCardId = row.alreadyInCardId)
                    }
                }
                // Ids are only ever added, so a row that leaves the list and comes back as a
                // duplicate stays silent.
                announced = seen + (announced ?: emptySet())
            }
        }
    }

    fun setDepartment(id: String?) = _state.update { it.copy(departmentId = id) }
    fun setProject(id: String?) = _state.update { it.copy(projectId = id) }

    /** Applied to every page submitted afterwards. */
    fun setPayment(choice: UploadQueue.PaymentChoice?) = _state.update { it.copy(payment = choice) }

    /**
     * Puts the new pages in front of the ones waiting for review and starts
     * preparing each of them in the background.
     */
    fun onImages(uris: List<Uri>, source: ImageSource) {
        // An empty pick changes nothing, not even the queue.
        if (uris.isEmpty()) return
        val pending = uris.map { PendingImage(it, source) }
        pending.forEach { image ->
            ScanTrace.start(image.traceId)
            preparing[image.traceId] = viewModelScope.async { uploads.prepare(image.uri, image.traceId) }
        }
        // New pages go ahead of older ones. `submit` and `retake` always take the first entry.
        _state.update { it.copy(queue = pending + it.queue) }
    }

    /** Hands the page in hand to the upload queue, reusing its background
     *  prepare when there is one. */
    fun submit() {
        val image = _state.value.current ?: return
        // The entry is taken out before the launch so that `retake` or `discardQueue` cannot
        // discard a prepare this submit is about to use. With no entry, `plan` is null and
        // `enqueue` gets null.
        val prepared = preparing.remove(image.traceId)
        // Payment, department and project are read now, so a change made while the enqueue runs
        // only applies to later pages.
        val payment = _state.value.payment
        val departmentId = _state.value.departmentId
        val projectId = _state.value.projectId
        // The page leaves the preview right away; `queueing` counts it until
        // the upload queue has answered.
        _state.update { it.copy(queue = it.queue.drop(1), queueing = it.queueing + 1) }
        viewModelScope.launch {
            try {
                // The session is read again here instead of using the `sessionId` field.
                val sessionId = scanSession.current(companyId())
                ScanTrace.mark(image.traceId, "preview")
                // If the background prepare failed, `await` rethrows and the page lands in the
                // generic "Could not queue it" branch.
                val plan = prepared?.await()
                when (val outcome = uploads.enqueue(
                    sessionId,
                    image.uri,
                    payment = payment,
                    departmentId = departmentId,
                    projectId = projectId,
                    traceId = image.traceId,
                    prepared = plan,
                )) {
                    is Queued.Added -> {
                        val warned = outcome.quality
                            ?.takeIf { report -> report.poor }
                            ?.let { report ->
                                QualityWarning(outcome.uploadId, report.problems, image.source)
                            }
                        var replaced: QualityWarning? = null
                        _state.update {
                            // A poor quality report replaces the "Queued to send" message with a
                            // warning, and the queued upload waits for `sendAnyway` or `retakeWarned`.
                            // A page without one leaves an unanswered warning in place; a newer
                            // warning takes its place and the earlier page is sent as it is.
                            replaced = if (warned != null) it.warning else null
                            it.copy(
                                queueing = it.queueing - 1,
                                message = if (warned != null) null else "Queued to send",
                                warning = warned ?: it.warning,
                            )
                        }
                        replaced?.let { earlier ->
                            viewModelScope.launch { uploads.release(earlier.uploadId) }
                        }
                    }
                    is Queued.AlreadyHave -> _state.update {
                        it.copy(
                            queueing = it.queueing - 1,
                            message = alreadyHaveMessage(outcome.existing),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is not a queue failure.
                throw e
            } catch (e: Exception) {
                // Every path out decrements `queueing` exactly once. Missing one leaves the
                // counter above zero.
                _state.update {
                    it.copy(
                        queueing = it.queueing - 1,
                        message = "Could not queue it: ${e.message}",
                    )
                }
            }
        }
    }

    /** Accept the warning: the queued page joins the run as it is. */
    fun sendAnyway() {
        val warning = _state.value.warning ?: return
        // The warning is cleared before the launch, so a second tap finds none and returns.
        _state.update { it.copy(warning = null, message = "Queued to send") }
        viewModelScope.launch { uploads.release(warning.uploadId) }
    }

    /**
     * Retake: the queued page is discarded and the source is handed back so
     * the screen can reopen the camera or picker, whichever took the shot.
     */
    fun retakeWarned(): ImageSource? {
        val warning = _state.value.warning ?: return null
        // The warning is cleared first, so a repeated call returns null instead of discarding
        // twice.
        _state.update { it.copy(warning = null) }
        viewModelScope.launch { uploads.discard(warning.uploadId) }
        return warning.source
    }

    /**
     * Discards the in-hand photo without queuing it and hands back the source
     * so the screen can reopen that picker.
     */
    fun retake(): ImageSource? {
        val image = _state.value.current ?: return null
        _state.update { it.copy(queue = it.queue.drop(1)) }
        dropPrepared(image)
        return image.source
    }

    /** Drops every page waiting for review along with its background prepare. */
    fun discardQueue() {
        val images = _state.value.queue
        _state.update {
            it.copy(queue = emptyList())
        }
        // This works from the snapshot taken before clearing. Pages already submitted have no
        // entry left, so they are skipped.
        images.forEach { dropPrepared(it) }
    }

    /** Waits for the page's background prepare and throws its output away;
     *  failures are ignored. */
    private fun dropPrepared(image: PendingImage) {
        // There is nothing to do when the page was submitted or already dropped.
        val plan = preparing.remove(image.traceId) ?: return
        viewModelScope.launch {
            runCatching { uploads.discardPrepared(plan.await()) }
        }
    }

    fun finishRun() = scanSession.finish()

    fun showMessage(message: String) = _state.update { it.copy(message = message) }
    /**
     * Clearing the message also clears the card the duplicate warning pointed to.
     */
    fun messageShown() = _state.update { it.copy(message = null, openBillCardId = null) }

    private fun alreadyHaveMessage(existing: UploadEntity): String =
        "This page is already waiting to upload."
}
