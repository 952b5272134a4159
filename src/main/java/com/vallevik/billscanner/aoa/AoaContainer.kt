package com.vallevik.billscanner.aoa

import android.content.Context
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.SessionProvider
import com.vallevik.billscanner.aoa.net.SseClient
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.aoa.repo.FakeAoaRepository
import com.vallevik.billscanner.aoa.repo.RealAoaRepository
import com.vallevik.billscanner.aoa.repo.RecoveringRepository
import com.vallevik.billscanner.aoa.session.AoaSession
import com.vallevik.billscanner.auth.TokenSource
import com.vallevik.billscanner.auth.serverHttpClient
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Wiring for the AoA surface.
 *
 * Holds a single [AoaApi]/[SseClient] pair plus the fake-backed repository used by demo mode.
 * [events] is the company-aware feed: it resolves the repository via [repository] and the
 * selected company via [session.company][AoaSession.company].
 */
class AoaContainer(
    context: Context,
    private val settings: ServerSettingsStore,
    private val tokens: () -> TokenSource,
    private val scope: CoroutineScope,
) {

    private companion object {
        /** Asset path for the fake adapter's scripted feed. */
        const val FAKE_FEED = "fake/feed.json"
    }

    private val client: OkHttpClient = serverHttpClient()

    /**
     * Client that stamps [AoaApi.authHeaders] onto every request, for loading images.
     *
     * The interceptor is non-suspending, so it blocks on the suspend `authHeaders`.
     * Lazily built off [client].
     */
    val imageClient: OkHttpClient by lazy {
        // Headers are resolved per request, so a refreshed token is picked up without rebuilding
        // the client. `newBuilder` shares the base client's connection pool.
        client.newBuilder()
            .addInterceptor { chain ->
                val auth = runBlocking { api.authHeaders() }
                val request = chain.request().newBuilder().apply {
                    // `header` replaces any existing value of the same name rather than appending.
                    for ((name, value) in auth) header(name, value)
                }.build()
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Members are read only when called, so `session` declared below is initialized by then;
     * `tokens()` is re-invoked on every call rather than captured once.
     */
    private val sessionProvider = object : SessionProvider {
        override suspend fun baseUrl(): String = settings.settings.value.baseUrl
        override suspend fun companyId(): String? = session.company.value?.id
        override suspend fun token(): String? = tokens().accessToken()
        override suspend fun refreshToken(): String? = tokens().refresh()
    }

    val api: AoaApi = AoaApi(client, sessionProvider)

    private val real: AoaRepository = RealAoaRepository(api, SseClient(client))

    private val fake = FakeAoaRepository(
        {
            // `use` closes the asset stream after it is read, even if reading throws.
            context.assets.open(FAKE_FEED).bufferedReader().use { it.readText() }
        },
    )

    /** Raw fake repository, exposed for tests. */
    val fakeRepositoryForTests: FakeAoaRepository get() = fake

    /**
     * Seeded with the current mode so `value` is valid before the first emission.
     */
    val mode: StateFlow<ServerMode> = settings.settings
        .map { it.mode }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, settings.settings.value.mode)

    /** Live selected-company flow + refresh scheduler. */
    val session: AoaSession = AoaSession(settings, ::current, scope)

    /**
     * A repository that reports a not-a-member failure clears the selection through
     * `session.notAMember`.
     */
    private val recovering: (AoaRepository) -> AoaRepository = { delegate ->
        RecoveringRepository(delegate) { session.notAMember(it) }
    }

    /**
     * Lazy so each delegate is wrapped exactly once; `repository` then emits the same instance per
     * mode, and `distinctUntilChanged` keeps a base-URL-only change from resubscribing `events`.
     */
    private val realRecovering by lazy { recovering(real) }
    private val fakeRecovering by lazy { recovering(fake) }

    /** Whichever repository the current mode selects, fully wrapped (recovery). */
    val repository: StateFlow<AoaRepository> = settings.settings
        .map { if (it.mode == ServerMode.REAL) realRecovering else fakeRecovering }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, current())

    /**
     * The absolute address of a server file such as a page image, for [imageClient]; null for a
     * blank path, and in FAKE mode, which serves no files.
     */
    fun storagePath(url: String): String? {
        val current = settings.settings.value
        if (url.isBlank() || current.mode != ServerMode.REAL) return null
        return (current.baseUrl.trim().trimEnd('/') + "/").toHttpUrlOrNull()?.resolve(url)?.toString()
    }

    /**
     * Handed to `AoaSession` before `repository` is assigned, so it must not be called during that
     * constructor. It reads the mode from the settings themselves: [repository] follows them on
     * another thread, and the session refresh that a mode switch starts must not meet the
     * repository of the mode before.
     */
    fun current(): AoaRepository =
        if (settings.settings.value.mode == ServerMode.REAL) realRecovering else fakeRecovering

    /**
     * The company-aware event feed. Each change of [repository] or of
     * [session.company][AoaSession.company] cancels the previous subscription and resubscribes,
     * so a company switch never bleeds one company's events into another's; with no company
     * selected the feed is empty.
     */
    val events: SharedFlow<FeedEvent> = repository
        .combine(session.company) { repo, selected -> repo to selected }
        .flatMapLatest { (repo, selected) ->
            if (selected == null) emptyFlow() else repo.events()
        }
        .shareIn(scope, SharingStarted.WhileSubscribed(5000), replay = 0)

    /**
     * The live AoA stream's connection state, derived from [events]. Driven by
     * `Connected`/`Disconnected` frames specifically rather than inferred from event content.
     */
    val streamLive: StateFlow<Boolean> = events
        .filter { it is FeedEvent.Connected || it is FeedEvent.Disconnected }
        .map { it is FeedEvent.Connected }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), false)

    init {
        // A mode or URL switch re-roots the server: reset the session and refresh it.
        scope.launch {
            // `collect` runs one pair at a time: a newer mode/URL pair is not handled until
            // `awaitRefresh` returns.
            settings.settings
                .map { it.mode to it.baseUrl }
                .distinctUntilChanged()
                .collect {
                    session.reset()
                    session.awaitRefresh()
                }
        }
    }
}
