/*
 * Holds the Server tab's state by probing the backend that the container currently provides. Each
 * call to check() cancels the previous probe. It then records health, capabilities, identity and
 * companies, and afterwards tests whether each registry type is offered for the active company.
 * Settings edits are saved on the IO dispatcher before a new probe starts. Sign-in results also
 * restart the probe. Sign-in progress lives in a SignInController that the screen drives through
 * the wrapper methods.
 */
package com.vallevik.billscanner.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.aoa.session.AoaSession
import com.vallevik.billscanner.auth.SignInController
import com.vallevik.billscanner.auth.TokenSource
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettings
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Screen logic for the Server tab: chooses the backend, signs in, shows what that
 * backend identifies us as, reports what the server can do, and holds the
 * active-company selection.
 */
class ServerViewModel(
    private val container: AoaContainer,
    private val store: ServerSettingsStore,
) : ViewModel() {

    /**
     * A getter, so every access reads the container's session again rather than a copy taken at
     * construction.
     */
    private val session: AoaSession get() = container.session

    val company: StateFlow<CompanySelection?> = container.session.company

    val settings: StateFlow<ServerSettings> = store.settings

    private val _state = MutableStateFlow(ServerUiState())
    val state: StateFlow<ServerUiState> = _state.asStateFlow()

    val signIn = SignInController()

    /**
     * The probe in flight; cancelling it in check() means only the newest probe can write state.
     */
    private var checkJob: Job? = null

    init {
        // Probe once at construction so the tab opens with results already loading.
        check()
    }

    /**
     * Reach the server and report what it returns: health, capabilities, who we
     * are signed in as, the companies we can see, and which data types it offers.
     */
    fun check() {
        _state.update { it.copy(checking = true, error = null) }
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            // Read inside the coroutine, so a probe started after a settings save uses the
            // repository for the new settings.
            val repo = container.current()
            try {
                // Health, identity and companies fall back to null or empty on failure, but a
                // capabilities failure is not caught here and fails the whole probe.
                val health = runCatching { repo.health() }.getOrNull()
                val capabilities = repo.capabilities()
                val me = runCatching { repo.me() }.getOrNull()
                val companies = runCatching { repo.companies() }.getOrDefault(emptyList())
                // Bail out if a newer check cancelled this one, so stale results never overwrite
                // fresher ones.
                ensureActive()
                _state.update {
                    it.copy(
                        checking = false,
                        health = health,
                        capabilities = capabilities,
                        me = me,
                        companies = companies,
                        error = if (me == null) "Reached the server, but not signed in to it." else null,
                    )
                }
                // Discover which data types the deployment offers, once there is a
                // company to query against; a failed check counts as not offered.
                session.awaitRefresh()
                // Without an active company there is nothing to query, so every type is reported
                // as not offered.
                if (session.company.value == null) {
                    _state.update {
                        it.copy(offersUsers = false, offersRoles = false, offersDepartments = false,
                            offersProjects = false, offersRequests = false)
                    }
                    return@launch
                }
                val users = offers(repo, "users")
                val roles = offers(repo, "roles")
                val departments = offers(repo, "departments")
                val projects = offers(repo, "projects")
                val requests = offers(repo, "join_requests")
                ensureActive()
                _state.update {
                    it.copy(offersUsers = users, offersRoles = roles, offersDepartments = departments, offersProjects = projects, offersRequests = requests)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer check is not shown as an error.
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Could not reach the server: ${e.message}")
                // Replaces the whole state, which clears checking and drops any results from
                // earlier probes.
                _state.update { ServerUiState(error = e.userMessage()) }
            }
        }
    }

    /**
     * Whether one registry type is offered here: the feed for that type answers
     * with at least one card of it.
     */
    private suspend fun offers(repo: AoaRepository, type: String): Boolean = runCatching {
        // One card is enough to decide. For type "roles", a feed holding a single "roles" card
        // gives true, while an empty feed or a thrown error gives false.
        repo.feed(FeedQuery(types = listOf(type), limit = 1)).cards.any { it.type == type }
    }.getOrDefault(false)

    // -- Sign-in ---------------------------------------------------------------

    fun beginSignIn(): Boolean = signIn.begin()

    fun signInFailed(message: String?) {
        // Logged whether the failure comes from the screen directly or from signInFinished.
        AppLog.w(TAG, "Sign-in failed: ${message ?: "no reason given"}")
        signIn.failed(message)
    }

    fun signInCancelled() {
        AppLog.i(TAG, "Sign-in cancelled")
        signIn.cancelled()
    }

    fun signInFinished(result: Result<Unit>) {
        result.onSuccess {
            signIn.succeeded()
            // Re-probe so that identity and companies reflect the account that just signed in.
            check()
        }.onFailure { signInFailed(it.message) }
    }

    fun signInErrorShown() = signIn.errorShown()

    fun signOut(source: TokenSource) {
        viewModelScope.launch {
            // A sign-out failure is only logged; the controller is still reset and the server
            // re-checked.
            runCatching { source.signOut() }.onFailure { AppLog.w(TAG, "Sign-out: ${it.message}") }
            signIn.succeeded()
            check()
        }
    }

    // -- Settings --------------------------------------------------------------

    fun setMode(mode: ServerMode) = save { it.copy(mode = mode) }
    fun setBaseUrl(url: String) = save { it.copy(baseUrl = url) }
    fun setIssuer(url: String) = save { it.copy(issuer = url) }
    fun setShowAllTab(show: Boolean) = save { it.copy(showAllTab = show) }

    /** Empty or blank clears the token. */
    fun setDevToken(token: String) = save { it.copy(devToken = token.trim().ifBlank { null }) }

    fun choose(company: Company) = session.choose(company)

    /**
     * Clears the one-shot message once the screen has displayed it.
     */
    fun messageShown() = _state.update { it.copy(message = null) }

    private fun save(change: (ServerSettings) -> ServerSettings) {
        viewModelScope.launch {
            // The probe starts only after the write completes, so it never sees the old settings.
            withContext(Dispatchers.IO) { store.update(change) }
            check()
        }
    }

    private companion object {
        const val TAG = "Server"
    }
}
