package com.vallevik.billscanner.ui.archive

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.export.BackupManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Backs up and restores the local archive for [BackupSection]; one job at a time. */
class BackupViewModel(
    private val backupManager: BackupManager,
    private val billRepository: BillRepository,
) : ViewModel() {

    /** The running job's progress label; null when idle. */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun backup() = run("Backing up…", "Backup failed") {
        "Backup saved as ${backupManager.backup().displayName}"
    }

    fun restore(uri: Uri) = run("Restoring…", "Restore failed") {
        val summary = backupManager.restore(uri)
        // Hash the restored images and settle duplicate links, as on a start.
        billRepository.onAppStart()
        "Restored ${summary.bills} bill(s) and ${summary.imagesRestored} image(s)" +
            if (summary.billsMissingImage > 0) "; ${summary.billsMissingImage} bill(s) have no image" else ""
    }

    fun showMessage(text: String) { _message.value = text }
    fun messageShown() { _message.value = null }

    private fun run(label: String, failure: String, job: suspend () -> String) {
        if (_busy.value != null) return
        _busy.value = label
        viewModelScope.launch {
            try {
                _message.value = job()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.e("Backup", failure, e)
                _message.value = "$failure: ${e.message}"
            } finally {
                _busy.value = null
            }
        }
    }
}
