package com.vallevik.billscanner.ui.exports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.ExportEntity
import com.vallevik.billscanner.export.ExcelExporter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ExportsViewModel(db: AppDatabase, private val exporter: ExcelExporter) : ViewModel() {

    /**
     * Stays null until the database emits its first list, so the UI can tell loading from an empty
     * list. WhileSubscribed(5000) keeps the query running five seconds after the last collector
     * leaves, so a brief gap such as a rotation does not restart it.
     */
    val exports: StateFlow<List<ExportEntity>?> = db.exportDao()
        .observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * StateFlow drops a value equal to the current one, so messageShown must run before the same
     * text can show again.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    // Set to the export whose file was re-created, until the UI reports it as shown.
    private val _recreated = MutableStateFlow<ExportEntity?>(null)
    val recreated: StateFlow<ExportEntity?> = _recreated.asStateFlow()

    /** Incremented to trigger a fresh existence check for every export. */
    private val _refresh = MutableStateFlow(0)
    val refresh: StateFlow<Int> = _refresh.asStateFlow()

    /** Whether the export's file is still on disk. */
    suspend fun exists(export: ExportEntity): Boolean = exporter.fileExists(export)

    fun recreate(export: ExportEntity) {
        viewModelScope.launch {
            try {
                val fresh = exporter.recreate(export.id)
                _recreated.value = fresh
                // Rechecks every row's file, not only the re-created one.
                _refresh.value = _refresh.value + 1 // file is back — refresh its status
            } catch (e: Exception) {
                _message.value = "Could not re-create: ${e.message}"
            }
        }
    }

    /** Deletes the export through the exporter; a failure is reported as a message. */
    fun delete(export: ExportEntity) {
        viewModelScope.launch {
            try {
                exporter.delete(export.id)
            } catch (e: Throwable) {
                _message.value = "Could not delete: ${e.message}"
            }
        }
    }

    fun recheck() { _refresh.value = _refresh.value + 1 }
    fun recreatedShown() { _recreated.value = null }
    fun showMessage(text: String) { _message.value = text }
    fun messageShown() { _message.value = null }
}
