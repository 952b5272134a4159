package com.vallevik.billscanner.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.toDraft
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.ItemEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class BillDetailViewModel(
    private val billId: Long,
    private val repository: BillRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(DetailState())
    val state: StateFlow<DetailState> = _state.asStateFlow()

    // updatedAt of the bill the form was built from — detects real external changes.
    private var formVersion: Long? = null

    init {
        viewModelScope.launch {
            // combine waits for both flows to emit once, then re-runs onData whenever either
            // changes.
            combine(repository.observeBill(billId), repository.observeItems(billId)) { bill, items ->
                bill to items
            }.collect { (bill, items) -> onData(bill, items) }
        }
    }

    /** Records that the user left this screen, noting unsaved edits they discarded. */
    fun logLeave(discarded: Boolean) {
        AppLog.i(TAG, "Bill $billId: left detail screen${if (discarded) " and discarded unsaved changes" else ""}")
    }

    internal fun onData(bill: BillEntity?, items: List<ItemEntity>) {
        // Logs only on the first emission.
        if (!_state.value.loaded) {
            AppLog.i(TAG, "Bill $billId: opened, status ${bill?.status}")
        }
        // Every stored bill gets a form: one never finished reading is filled in by hand.
        val hasBill = bill != null
        val confidence = repository.parseFieldConfidence(bill?.fieldConfidence)
        val form = if (!hasBill) {
            // Clearing the version means the form is rebuilt once the bill exists.
            formVersion = null
            null
        } else {
            val version = bill!!.updatedAt
            // A new updatedAt replaces the form, discarding any unsaved edits.
            if (formVersion != version) {
                formVersion = version
                BillForm(bill.toDraft(items, confidence))
            } else {
                _state.value.form // preserve unsaved edits on unrelated DB emissions
            }
        }
        _state.value = _state.value.copy(
            bill = bill,
            form = form,
            fieldConfidence = confidence,
            loaded = true,
        )
    }

    fun markNotDuplicate() {
        viewModelScope.launch { repository.markNotDuplicate(billId) }
    }

    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            repository.delete(billId)
            // Called only after the delete completes. If the delete throws, it is skipped.
            onDeleted()
        }
    }

    fun save(onSaved: (Int) -> Unit, onError: (String) -> Unit) {
        val form = _state.value.form
        if (form == null) {
            AppLog.w(
                TAG,
                "Bill $billId: Save tapped but no form is shown (status ${_state.value.bill?.status})",
            )
            return // the bill is not loaded or no longer exists
        }
        val invalid = form.invalidNumbers()
        AppLog.i(
            TAG,
            "Bill $billId: Save tapped, changed=${form.isDirty}, invalid=$invalid",
        )
        if (invalid.isNotEmpty()) {
            onError("Fix the highlighted numbers before saving")
            return
        }
        // Set before launching, so the state shows saving immediately.
        _state.value = _state.value.copy(isSaving = true)
        viewModelScope.launch {
            try {
                val builtFrom = formVersion
                val newId = repository.saveReview(billId, form.toDraft())
                // Once saved, forget the form's version so the next emission rebuilds it from the
                // saved bill, unless one already has. Until then, and after a failed save, the
                // edits stay.
                if (formVersion == builtFrom) formVersion = null
                onSaved(newId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.e(TAG, "Bill $billId: save failed", e)
                onError("Could not save: ${e.message}")
            } finally {
                // Runs on success, error and cancellation, so isSaving never stays true.
                _state.value = _state.value.copy(isSaving = false)
            }
        }
    }
}

private const val TAG = "Detail"
