/*
 * Builds the app's whole Compose UI: it caps the text scale, applies the theme, then picks one of
 * four top-level states before showing the navigation graph. AppGate collects the container's
 * readiness, session status, server settings, sign-in, lock and update flows, and on every
 * emission re-chooses between a spinner, the unlock screen, the required-update screen, or the
 * route graph with an optional lock notice and update footer. AppNavHost takes its start route
 * once, then two effects move the back stack whenever sign-in need or session status changes. The
 * effects and the NavHost declarations share literal route strings, so renaming a route means
 * changing both places. Two UpdateState extensions at the end turn update states into an offered
 * version and a required flag.
 */
package com.vallevik.billscanner

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.archive.ArchiveScreen
import com.vallevik.billscanner.ui.ask.AskBillScreen
import com.vallevik.billscanner.ui.ask.AskScreen
import com.vallevik.billscanner.ui.company.CardsScreen
import com.vallevik.billscanner.ui.company.CompanySettingsScreen
import com.vallevik.billscanner.ui.detail.BillDetailScreen
import com.vallevik.billscanner.ui.document.DocumentScreen
import com.vallevik.billscanner.ui.exports.ExportsScreen
import com.vallevik.billscanner.ui.feed.FeedScreen
import com.vallevik.billscanner.ui.feed.ServerExportsRoute
import com.vallevik.billscanner.ui.home.ComingNextScreen
import com.vallevik.billscanner.ui.home.HomeScreen
import com.vallevik.billscanner.ui.imports.ImportScreen
import com.vallevik.billscanner.ui.scan.ScanScreen
import com.vallevik.billscanner.ui.server.CompanyPickerScreen
import com.vallevik.billscanner.ui.server.ServerScreen
import com.vallevik.billscanner.ui.signin.ScreenLockNotice
import com.vallevik.billscanner.ui.signin.SignInScreen
import com.vallevik.billscanner.ui.signin.UnlockScreen
import com.vallevik.billscanner.ui.theme.BillScannerTheme
import com.vallevik.billscanner.update.UpdateFooter
import com.vallevik.billscanner.update.UpdateRequiredScreen
import com.vallevik.billscanner.update.UpdateState

/** Upper bound on the font scale the app uses. */
internal const val MAX_FONT_SCALE = 1.3f

/**
 * The whole UI: the capped font scale, the theme, then the gate (spinner until ready, the lock
 * screen, a required update) above the route graph, the screen-lock notice and the update footer.
 * The capped density is provided above the theme, so every screen and text style below sees the
 * limited font scale.
 */
@Composable
fun App() {
    val density = LocalDensity.current
    // Rebuilt only when the platform density changes; a system scale of 2.0 renders as 1.3 while
    // 1.15 is kept as is.
    val capped = remember(density) {
        // Only fontScale is clamped; the pixel density is passed through unchanged, so dp-based
        // sizes and layout are unaffected and only sp text shrinks.
        Density(density = density.density, fontScale = minOf(density.fontScale, MAX_FONT_SCALE))
    }
    CompositionLocalProvider(LocalDensity provides capped) {
        BillScannerTheme { AppGate() }
    }
}

/**
 * Branches are checked in priority order. The lock screen appears only on a real server, and both
 * unlocking and signing out ask the session to refresh. Because the nav host sits inside the last
 * branch, passing through the spinner, lock or update screen and back removes it from composition.
 * Its remembered start route and controller are then rebuilt, and the back stack starts fresh.
 */
@Composable
private fun AppGate() {
    val container: AppContainer = appContainer()
    val ready by container.ready.collectAsStateWithLifecycle()
    val sessionStatus by container.aoa.session.status.collectAsStateWithLifecycle()
    val settings by container.serverSettings.settings.collectAsStateWithLifecycle()
    // The initial value is used until tokenSource emits. A non-blank dev token or an existing
    // Keycloak sign-in counts as signed in, so a returning user's first-composition start route is
    // not "sign-in".
    val signedIn by
        container.tokenSource.signedIn.collectAsStateWithLifecycle(
            initialValue = !settings.devToken.isNullOrBlank() || container.keycloak.isSignedIn,
        )
    // With a real server, sign-in is the only destination until a token exists.
    val fetchGated = settings.mode == ServerMode.REAL && !signedIn
    // Keycloak session lock and its pending notice.
    val locked by container.keycloak.locked.collectAsStateWithLifecycle()
    val lockNotice by container.keycloak.lockNotice.collectAsStateWithLifecycle()
    val updateState by container.updater.state.collectAsStateWithLifecycle()

    // While not ready, none of the routing state below is composed, so the start route is decided
    // only once the container reports ready.
    if (!ready) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    } else if (locked && settings.mode == ServerMode.REAL) {
        // The lock wins over everything, including the update gate.
        UnlockScreen(
            keycloak = container.keycloak,
            onUnlocked = { container.aoa.session.refresh() },
            onSignedOut = { container.aoa.session.refresh() },
        )
    } else if (updateState.requiredUpdate()) {
        // A required update gates the app entirely.
        UpdateRequiredScreen(state = updateState, updater = container.updater)
    } else {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the nav host whatever height remains after the lock notice and
            // update footer, which sit below it in the Column.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                AppNavHost(
                    // Chosen once: a new start destination would reset the back stack, so from
                    // then on only AppNavHost's effects move the user.
                    start = remember {
                        // Evaluated from the values seen on first composition. Sign-in is checked
                        // first, so a real server without a token starts at "sign-in" even if the
                        // status is NeedsCompany. Any status other than the three listed starts at
                        // "home", and the effect in AppNavHost redirects once the status changes.
                        when {
                            fetchGated -> "sign-in"
                            sessionStatus is SessionStatus.NeedsCompany -> "company"
                            sessionStatus is SessionStatus.NoMemberships -> "get-started"
                            else -> "home"
                        }
                    },
                    status = sessionStatus,
                    needsSignIn = fetchGated,
                )
            }
            // Lock notice for a signed-in real-server session; acknowledging marks it seen.
            if (settings.mode == ServerMode.REAL && signedIn && lockNotice) {
                ScreenLockNotice(onDismiss = { container.keycloak.lockNoticeSeen() })
            }
            // Holds the version the user chose Later for, not a plain flag, so only that version
            // is hidden. For example, dismissing 42 hides the footer while 42 is offered, but an
            // offer of 43 differs and shows it again.
            val dismissedVersion = rememberSaveable<MutableState<Long?>> { mutableStateOf(null) }
            // Null for states that refer to no version, including Failed without info, which keeps
            // the footer hidden.
            val offered = updateState.offeredVersion()
            if (offered != null && offered != dismissedVersion.value) {
                UpdateFooter(
                    state = updateState,
                    updater = container.updater,
                    onLater = { dismissedVersion.value = offered },
                )
            }
        }
    }
}

/**
 * The start route only sets the first destination. Afterwards, status and needsSignIn steer
 * navigation through the two effects, which compare currentDestination?.route against the literal
 * route strings declared in the NavHost below.
 */
@Composable
private fun AppNavHost(
    start: String,
    status: SessionStatus,
    needsSignIn: Boolean,
) {
    val navController = rememberNavController()

    // Keep the current route in step with the sign-in state.
    LaunchedEffect(needsSignIn) {
        val route = navController.currentDestination?.route
        // "settings" is exempt so the Settings button on the sign-in screen works without being
        // pulled straight back. popUpTo(0) inclusive clears the whole back stack, so Back from
        // sign-in cannot return to a screen that needs a token.
        if (needsSignIn && route != "sign-in" && route != "settings") {
            navController.navigate("sign-in") { popUpTo(0) { inclusive = true } }
        } else if (!needsSignIn && route == "sign-in") {
            // Replaces sign-in with home once a token exists. If the user is on settings at that
            // moment, the route is not "sign-in", so nothing moves.
            navController.navigate("home") { popUpTo("sign-in") { inclusive = true } }
        }
    }
    // Keyed on needsSignIn as well, so it runs again once sign-in completes and applies whatever
    // status arrived meanwhile. The early return leaves routing to the sign-in effect while a
    // token is missing.
    LaunchedEffect(status, needsSignIn) {
        if (needsSignIn) return@LaunchedEffect
        val route = navController.currentDestination?.route
        when (status) {
            is SessionStatus.NeedsCompany -> {
                if (route != "company") {
                    // Popping home inclusive keeps the dashboard from sitting under the picker, so
                    // Back from the picker does not reach it.
                    navController.navigate("company") { popUpTo("home") { inclusive = true } }
                }
            }
            SessionStatus.NoMemberships -> {
                // No company yet: show the get-started screen (settings stays reachable).
                if (route != "get-started" && route != "settings") {
                    // Settings stays reachable because get-started sends company creation there.
                    // Any other route is replaced and the stack is cleared.
                    navController.navigate("get-started") { popUpTo(0) { inclusive = true } }
                }
            }
            is SessionStatus.Ready -> {
                // Ready — leave the gate screens.
                if (route == "company" || route == "get-started") {
                    // Ready only moves the user off the two gate screens. Any other route is left
                    // alone, so a refresh that reports Ready does not disturb someone deep in the
                    // app.
                    navController.navigate("home") { popUpTo(0) { inclusive = true } }
                }
            }
            else -> Unit
        }
    }

    // startDestination is read when the graph is first set; later changes to start would not move
    // the user, which is why it is remembered in AppGate.
    NavHost(navController = navController, startDestination = start) {
        composable("sign-in") {
            SignInScreen(onSettings = { navController.navigate("settings") })
        }
        // Home dashboard: the task launcher (the Feed is one of them).
        composable("home") {
            HomeScreen(
                onOpenFeed = { navController.navigate("feed") },
                onAskBills = { navController.navigate("ask") },
                onCosts = { navController.navigate("costs") },
                onReports = { navController.navigate("reports") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenPeople = { navController.navigate("people") },
            )
        }
        composable("people") {
            CardsScreen(
                title = "People",
                kinds = listOf("person_change", "people"),
                onBack = { navController.popBackStack() },
                showSearch = true,
                searchType = "people",
                searchHints = listOf("Search people, job titles…", "Search people…", "Search"),
                onEntity = { id -> navController.navigate(Routes.card(id)) },
            )
        }
        composable(
            "card/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id").orEmpty()
            // The id prefix picks the title: "person:7" gives "Person", while any other id,
            // including the empty string from a missing argument, gives "Details".
            CardsScreen(
                // Entity records open straight here; back returns to
                // wherever they came from.
                title = if (id.startsWith("person:")) "Person" else "Details",
                kinds = emptyList(),
                onBack = { navController.popBackStack() },
                deepLinkCardId = id,
                onEntity = { navId -> navController.navigate(Routes.card(navId)) },
            )
        }
        // Questions about bills; a picked bill opens its own page.
        composable("ask") {
            AskScreen(
                onBack = { navController.popBackStack() },
                onOpenBill = { ref -> navController.navigate(Routes.askBill(ref)) },
            )
        }
        // A single bill, addressed by its reference.
        composable(
            "ask/bill/{ref}",
            arguments = listOf(navArgument("ref") { type = NavType.StringType }),
        ) { backStackEntry ->
            val ref = backStackEntry.arguments?.getString("ref").orEmpty()
            // A missing argument becomes an empty reference rather than null.
            AskBillScreen(
                reference = ref,
                onBack = { navController.popBackStack() },
            )
        }
        composable("costs") {
            ComingNextScreen(title = "Costs") { navController.popBackStack() }
        }
        composable("reports") {
            ComingNextScreen(title = "Reports") { navController.popBackStack() }
        }
        // The Feed, reached from the dashboard; back returns to the previous screen.
        composable("feed") {
            // The link's own url wins. Without one, the path is built from its ref, so ref "A1"
            // opens "/documents/A1/image" in the document route.
            FeedScreen(
                onScanBill = { navController.navigate("scan") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenDocument = { link ->
                    val url = link.url ?: "/documents/${link.ref}/image"
                    navController.navigate(Routes.document(url = url, label = link.label))
                },
                onBack = { navController.popBackStack() },
                onSwitchCompany = { navController.navigate("company") },
            )
        }
        composable("company") {
            // onChosen pops the picker itself, so Back from home does not reopen it. The status
            // effect's move to "company" remains the only way back.
            CompanyPickerScreen(
                onChosen = {
                    // Leave the company gate for good.
                    navController.navigate("home") { popUpTo("company") { inclusive = true } }
                },
                onSettings = { navController.navigate("settings") },
            )
        }
        composable("scan") {
            // onOpenBill strips the "bill_summary:" prefix, so "bill_summary:123" opens
            // ask/bill/123. An id without the prefix passes through unchanged.
            ScanScreen(
                onBack = { navController.popBackStack() },
                onFinish = { id ->
                    // Replace the scan route so Back skips it.
                    navController.navigate(Routes.session(id)) {
                        popUpTo("scan") { inclusive = true }
                    }
                },
                onImportPdf = { navController.navigate("import") },
                onOpenBill = { cardId ->
                    navController.navigate(Routes.askBill(cardId.removePrefix("bill_summary:")))
                },
            )
        }
        composable("import") {
            ImportScreen(
                onBack = { navController.popBackStack() },
                onOpenSession = { id ->
                    navController.navigate(Routes.session(id)) {
                        popUpTo("scan") { inclusive = true }
                    }
                },
            )
        }
        // Reuses FeedScreen for a single session, with the id taken from the path. Unlike the
        // "feed" route, no onSwitchCompany is passed.
        composable(
            "session/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStackEntry ->
            FeedScreen(
                onScanBill = { navController.navigate("scan") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenDocument = { link ->
                    val url = link.url ?: "/documents/${link.ref}/image"
                    navController.navigate(Routes.document(url = url, label = link.label))
                },
                sessionId = backStackEntry.arguments?.getString("id"),
                onBack = { navController.popBackStack() },
            )
        }
        composable("settings") {
            // Settings is the hub for admin routes. Each button pushes its route, so Back returns
            // here.
            ServerScreen(
                onBack = { navController.popBackStack() },
                onArchive = { navController.navigate("archive") },
                onCompanySettings = { navController.navigate("company-settings") },
                onExports = { navController.navigate("server-exports") },
                onUsers = { navController.navigate("users") },
                onRoles = { navController.navigate("roles") },
                onDepartments = { navController.navigate("departments") },
                onProjects = { navController.navigate("projects") },
                onRequests = { navController.navigate("requests") },
            )
        }
        // Shown to a signed-in user without any company membership.
        composable("get-started") {
            // The session is taken from the container inside the destination. onRefresh asks it to
            // refresh, and when the status becomes Ready the status effect leaves this screen.
            // onBack is null because this route replaces the whole stack.
            val session = appContainer().aoa.session
            CardsScreen(
                title = "Get started",
                kinds = emptyList(),
                onBack = null,
                onCreateCompany = { navController.navigate("settings") },
                onRefresh = { session.refresh() },
            )
        }
        // Members of the current company.
        composable("users") {
            // Users, requests, departments, projects and roles each pass CardsScreen a plural and
            // singular kind string and differ only in title and kinds.
            CardsScreen(
                title = "Users",
                kinds = listOf("users", "member"),
                onBack = { navController.popBackStack() },
            )
        }
        // Join requests.
        composable("requests") {
            CardsScreen(
                title = "Requests to join",
                kinds = listOf("join_requests", "join_request"),
                onBack = { navController.popBackStack() },
            )
        }
        composable("departments") {
            CardsScreen(
                title = "Departments",
                kinds = listOf("departments", "department"),
                onBack = { navController.popBackStack() },
            )
        }
        composable("projects") {
            CardsScreen(
                title = "Projects",
                kinds = listOf("projects", "project"),
                onBack = { navController.popBackStack() },
            )
        }
        composable("roles") {
            CardsScreen(
                title = "Roles",
                kinds = listOf("roles", "role"),
                onBack = { navController.popBackStack() },
            )
        }
        // Server exports, opened from Settings.
        composable("server-exports") {
            ServerExportsRoute(onBack = { navController.popBackStack() })
        }
        composable("company-settings") {
            CompanySettingsScreen(onBack = { navController.popBackStack() })
        }
        // Document viewer: takes the server-relative `url` (e.g.
        // `/documents/BILL-X/image`) via the query string so slashes needn't be
        // escaped in the path.
        composable(
            "document?url={url}&label={label}",
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("label") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { backStackEntry ->
            DocumentScreen(
                url = backStackEntry.arguments?.getString("url").orEmpty(),
                label = backStackEntry.arguments?.getString("label").orEmpty(),
                onBack = { navController.popBackStack() },
            )
        }
        // Exports opened from the archive use the local "exports" route, which is separate from
        // "server-exports" reached from Settings.
        composable("archive") {
            ArchiveScreen(
                onBack = { navController.popBackStack() },
                onOpenBill = { id -> navController.navigate(Routes.archiveBill(id)) },
                onOpenExports = { navController.navigate("exports") },
            )
        }
        // The id is typed Long; a missing argument falls back to -1L. Opening another bill from a
        // detail pushes a new detail on top, so each Back pops one bill.
        composable(
            "archive/bill/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { backStackEntry ->
            BillDetailScreen(
                billId = backStackEntry.arguments?.getLong("id") ?: -1L,
                onBack = { navController.popBackStack() },
                onOpenBill = { id -> navController.navigate(Routes.archiveBill(id)) },
            )
        }
        composable("exports") {
            ExportsScreen(onBack = { navController.popBackStack() })
        }
    }
}

/** The version this update state refers to, when it's about a specific one. */
private fun UpdateState.offeredVersion(): Long? = when (this) {
    is UpdateState.Available -> info.versionCode
    is UpdateState.Downloading -> info.versionCode
    is UpdateState.Installing -> info.versionCode
    is UpdateState.Failed -> info?.versionCode
    else -> null
}

/** True when this update state carries a REQUIRED version. */
private fun UpdateState.requiredUpdate(): Boolean = when (this) {
    is UpdateState.Available -> info.required
    is UpdateState.Downloading -> info.required
    is UpdateState.Installing -> info.required
    is UpdateState.Failed -> info?.required == true
    else -> false
}
