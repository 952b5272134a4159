package com.vallevik.billscanner

import android.app.Application
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.auth.AppTokenSource
import com.vallevik.billscanner.auth.AuthStore
import com.vallevik.billscanner.auth.DevTokenSource
import com.vallevik.billscanner.auth.KeycloakTokenSource
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.data.settings.LegacySecrets
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.export.BackupManager
import com.vallevik.billscanner.export.ExcelExporter
import com.vallevik.billscanner.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.json.Json

/**
 * AppContainer. Holds the app-wide dependencies.
 *
 * Heavy pieces (like the database) are opened lazily, when first needed.
 */
class AppContainer(private val app: Application) {

    /** How JSON is done: unknown keys skipped, null fields left out, wrong values coerced. */
    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    /**
     * One long-lived scope for whole-app background work: the session recovery, the startup
     * update check, ongoing receipt uploads. IO dispatcher because those are network and disk work.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Opened on first read, but the UploadQueue built below reads it, so the database opens when
     * the container is built.
     */
    val database: AppDatabase by lazy { AppDatabase.create(app) }
    val imageStore = ImageStore(app)
    val billRepository: BillRepository by lazy { BillRepository(database, imageStore, json) }

    val scanSession = ScanSession(app)

    /**
     * Takes the database directly, which forces the lazy database above to open here.
     */
    val uploads = UploadQueue(app, database, imageStore)

    val downloads = Downloads(app)

    val excelExporter: ExcelExporter by lazy { ExcelExporter(app, database, downloads) }

    val backupManager: BackupManager by lazy { BackupManager(app, database, imageStore, downloads) }

    val serverSettings = ServerSettingsStore(app)

    val authStore = AuthStore(app)

    val keycloak = KeycloakTokenSource(app, serverSettings, authStore)

    val tokenSource = AppTokenSource(serverSettings, DevTokenSource(serverSettings), keycloak)

    /** The AOA child container. Its token source is the token source above. */
    val aoa = AoaContainer(app, serverSettings, { tokenSource }, appScope)

    /**
     * Built on first read, which is normally the update check at the end of start().
     */
    val updater: Updater by lazy { Updater(app) }

    /**
     * False until the app has done its startup work: settings read, session recovered, the old
     * settings file deleted.
     */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * Run the startup work in order, then flip [ready] and check for updates. A failing step is
     * logged and skipped.
     */
    fun start() {
        // Steps run one after another: settings load before token restore, since the token source
        // reads serverSettings.
        appScope.launch {
            runCatching { serverSettings.load() }
                .onFailure { AppLog.e("App", "Could not read settings", it) }
            // A failure here leaves no restored session, but startup still continues.
            runCatching { keycloak.restore() }
                .onFailure { AppLog.e("App", "Could not read the stored tokens", it) }
            // The session's first look ran before the tokens were back: look again with them, and
            // again each time a sign-in completes or ends, after any look already running.
            appScope.launch { tokenSource.signedIn.distinctUntilChanged().collect { aoa.session.refresh(afterRunning = true) } }
            runCatching { LegacySecrets.erase(app) }
                .onFailure { AppLog.e("App", "Could not remove the old settings file", it) }
            // Set even when steps above failed, so anything waiting on ready never waits forever.
            _ready.value = true
            // Runs after ready is set, so the update check never delays it.
            updater.check()
        }
    }
}
