package com.vallevik.billscanner.aoa.session

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.CompanyResolution
import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.model.resolveCompany
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds who is signed in, and the company they are acting in.
 *
 * The chosen company is persisted per sign-in subject.
 */
class AoaSession(
    private val settings: ServerSettingsStore,
    private val repository: () -> AoaRepository,
    private val scope: CoroutineScope,
) {
    private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Loading)
    val status: StateFlow<SessionStatus> = _status.asStateFlow()

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()

    private val _companies = MutableStateFlow<List<Company>>(emptyList())
    val companies: StateFlow<List<Company>> = _companies.asStateFlow()

    private val _company = MutableStateFlow<CompanySelection?>(null)
    val company: StateFlow<CompanySelection?> = _company.asStateFlow()

    private val subject: String? get() = _me.value?.subject

    private val refreshing = Mutex()

    /**
     * Start re-establishing the session without blocking the caller. With [afterRunning] (a change
     * of who is signed in) a refresh already running is waited out first, so this one still looks.
     */
    fun refresh(afterRunning: Boolean = false) {
        scope.launch {
            if (afterRunning) refreshing.withLock { }
            awaitRefresh()
        }
    }

    /**
     * Re-establish who is signed in and which company is being acted in.
     *
     * Concurrent calls coalesce: if a refresh is already running, this one is a no-op.
     */
    suspend fun awaitRefresh() {
        // Concurrent calls do not wait: a second caller returns at once, before the running
        // refresh has set any state.
        if (!refreshing.tryLock()) return
        try {
            // The repository is obtained afresh on every refresh.
            val repository = repository()

            val me = try {
                repository.me()
            } catch (error: ApiException) {
                // Other API errors fall through to the outer catch. That also ends in NeedsSignIn,
                // but it leaves the signed-in user as it was.
                if (!error.isUnauthorised) throw error
                _me.value = null
                _company.value = null
                _status.value = SessionStatus.NeedsSignIn(error.message)
                return
            }
            // This must be set before settle, because both companyFor and store read the subject
            // from it.
            _me.value = me

            var listedOk = true
            val listed = try {
                repository.companies()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An unreadable list resolves as empty and unconfirmed.
                AppLog.w(TAG, "Could not list companies: ${error.message}")
                listedOk = false
                emptyList()
            }
            _companies.value = listed

            // The remembered company is looked up under the subject just fetched, so a change of
            // user never reuses another user's choice.
            settle(resolveCompany(settings.settings.value.companyFor(subject), listed, listedOk))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLog.w(TAG, "Session refresh failed: ${error.message}")
            _status.value = SessionStatus.NeedsSignIn(error.message)
        } finally {
            // Released in finally, so the early return on an unauthorised reply also unlocks.
            refreshing.unlock()
        }
    }

    private suspend fun settle(resolution: CompanyResolution) {
        when (resolution) {
            is CompanyResolution.Keep -> {
                _company.value = resolution.selection
                _status.value = SessionStatus.Ready(resolution.selection)
            }
            is CompanyResolution.Forget -> {
                AppLog.i(TAG, "Forgetting the chosen company: ${resolution.reason}")
                store(null)
                _status.value = SessionStatus.NeedsCompany(resolution.reason)
            }
            is CompanyResolution.Only -> {
                store(resolution.selection)
                _status.value = SessionStatus.Ready(resolution.selection)
                AppLog.i(TAG, "Acting in ${resolution.selection.name}, the only company")
            }
            // This clears the in-memory choice only. The remembered one stays stored.
            CompanyResolution.Ask -> {
                _company.value = null
                _status.value = SessionStatus.NeedsCompany()
            }
            CompanyResolution.NoMemberships -> {
                store(null)
                _status.value = SessionStatus.NoMemberships
            }
        }
    }

    /** Acts in the given company and remembers the choice. */
    fun choose(company: Company) {
        scope.launch {
            val selection = CompanySelection(company.id, company.name)
            store(selection)
            _status.value = SessionStatus.Ready(selection)
            AppLog.i(TAG, "Acting in ${company.name}")
        }
    }

    /**
     * The server refused us as not a member of the remembered company: forget it and re-read the
     * memberships.
     */
    fun notAMember(detail: String?) {
        scope.launch {
            AppLog.w(TAG, "Refused as not a member: ${detail ?: "no detail"}")
            store(null)
            awaitRefresh()
            // Keep a settled outcome of the refresh; otherwise ask for a company again.
            if (_status.value !is SessionStatus.Ready && _status.value !is SessionStatus.NoMemberships) {
                _status.value = SessionStatus.NeedsCompany(detail ?: "That company is no longer one of yours.")
            }
        }
    }

    /** Clears the signed-in user, the memberships and the company. */
    fun reset() {
        // The remembered company for the subject stays stored.
        _me.value = null
        _companies.value = emptyList()
        _company.value = null
        _status.value = SessionStatus.Loading
    }

    private suspend fun store(selection: CompanySelection?) {
        // Set in memory first, so observers see the choice before the write to disk finishes.
        _company.value = selection
        // The subject is captured before switching threads, so the write is keyed to the user
        // current at call time.
        val subject = subject
        withContext(Dispatchers.IO) {
            settings.update { it.withCompany(subject, selection) }
        }
    }

    private companion object {
        const val TAG = "Session"
    }
}
