/*
 * Renders the settings screen as a scrolling column of cards, with sections for the server,
 * sign-in, company, exports, older data, updates and a version footer. ServerScreen takes its
 * ServerViewModel and services from the app container, collects the model's flows as state, and
 * sends taps back as model calls or navigation callbacks. Sign-in is a round trip: signIn asks the
 * model to begin, builds an authorization intent, and launches it through an activity-result
 * launcher, whose result goes to finishSignIn or signInCancelled. UrlField and DevTokenField keep
 * a local draft and pass it up only on an explicit tap. versionLine formats the footer text.
 */
package com.vallevik.billscanner.ui.server

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.auth.SignInUi
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.archive.BackupSection
import com.vallevik.billscanner.ui.cards.KeyValueRow
import com.vallevik.billscanner.ui.cards.cardShape
import com.vallevik.billscanner.update.UpdateState
import kotlinx.coroutines.launch

/** Settings: server, sign-in, company, exports, older data and updates. */

@Composable
fun ServerScreen(
    onBack: () -> Unit,
    onArchive: () -> Unit,
    onCompanySettings: () -> Unit = {},
    onExports: () -> Unit = {},
    onUsers: () -> Unit = {},
    onRoles: () -> Unit = {},
    onDepartments: () -> Unit = {},
    onProjects: () -> Unit = {},
    onRequests: () -> Unit = {},
) {
    val container = appContainer()
    // The factory lambda runs only when no ServerViewModel is stored for this owner yet, so later
    // recompositions reuse the same model and do not call the constructor again.
    val model: ServerViewModel = viewModel {
        ServerViewModel(container.aoa, container.serverSettings)
    }
    // Each of these flows is collected only while the lifecycle is at least started, and every new
    // value recomposes the screen.
    val settings by model.settings.collectAsStateWithLifecycle()
    val state by model.state.collectAsStateWithLifecycle()
    val company by model.company.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val signInUi by model.signIn.state.collectAsStateWithLifecycle()

    // Set by BackupSection through its callback. The effect below shows it and then resets it to
    // null.
    var backupMessage by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so a new non-null value cancels any snackbar still on screen and shows
    // the new one. Resetting to null after showSnackbar returns lets the same text show again
    // later, because the key changes from null back to that text.
    LaunchedEffect(backupMessage) {
        backupMessage?.let {
            snackbar.showSnackbar(it)
            backupMessage = null
        }
    }

    // The Keycloak result arrives as an activity result, not a callback, so
    // the launcher has to live in the Compose world.
    val signInLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_CANCELED && result.data == null) {
            // Cancelled without a result: just stop waiting for it.
            model.signInCancelled()
        } else {
            // Any other result goes to finishSignIn, including RESULT_OK and a cancel that still
            // carries data.
            scope.launch { finishSignIn(model, container, result) }
        }
    }

    // When beginSignIn returns false, nothing is launched. A failure to build the intent reports
    // that exception's message, which may be null. A failure to start the activity reports a fixed
    // message instead.
    fun signIn() {
        if (!model.beginSignIn()) return
        scope.launch {
            // The intent is built inside a coroutine because authorizationIntent is called from
            // scope.launch. Only after it succeeds is the launcher started.
            runCatching { container.keycloak.authorizationIntent() }
                .onSuccess { intent ->
                    runCatching { signInLauncher.launch(intent) }
                        .onFailure { model.signInFailed("No browser available to sign in with.") }
                }
                .onFailure { model.signInFailed(it.message) }
        }
    }

    // Passes the container's token source so the model can act on it during sign-out.
    fun signOut() {
        model.signOut(container.tokenSource)
    }

    // The top bar's back arrow calls onBack. Snackbars from the backup flow appear in this
    // Scaffold's host.
    Scaffold(
        topBar = { BackTopBar("Settings", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Section("Server") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Shows one chip per ServerMode entry. Any entry other than FAKE is labelled
                    // "Real", and the chip that matches the saved mode is the selected one.
                    ServerMode.entries.forEach { mode ->
                        FilterChip(
                            selected = settings.mode == mode,
                            onClick = { model.setMode(mode) },
                            label = { Text(if (mode == ServerMode.FAKE) "Fake" else "Real") },
                        )
                    }
                }
                Text(
                    if (settings.mode == ServerMode.FAKE) {
                        "Fake mode serves the examples from the contract. Nothing leaves the phone."
                    } else {
                        "Real mode talks to the server below."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The two address fields and the guidance text appear only in REAL mode. Fake mode
                // needs no addresses.
                if (settings.mode == ServerMode.REAL) {
                    // Each field saves through its own Save button, so an edit still being typed
                    // does not change settings.baseUrl or settings.issuer.
                    UrlField("Server address", settings.baseUrl) { model.setBaseUrl(it) }
                    UrlField("Keycloak realm", settings.issuer) { model.setIssuer(it) }
                    Text(
                        "The server is https://server.example, with the realm at /realms/aoa on the " +
                            "same address. For a development machine instead, a debug build can use " +
                            "http://localhost:8000 and http://localhost:8080/realms/aoa after " +
                            "`adb reverse` of both ports, or that machine's local IP address over Wi-Fi, " +
                            "e.g. http://192.168.x.x:8000.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Disabled while a check runs, so a second check cannot start until
                    // state.checking turns false again.
                    OutlinedButton(onClick = { model.check() }, enabled = !state.checking) {
                        Text(if (state.checking) "Checking…" else "Check the server")
                    }
                    if (state.checking) CircularProgressIndicator(Modifier.padding(8.dp))
                }
                // A non-null error from the model appears in the error colour under the button.
                state.error?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }

            // The whole card is omitted while state.capabilities is null. Health is a separate
            // optional row inside it.
            state.capabilities?.let { capabilities ->
                Section("What this server can do") {
                    state.health?.let { health ->
                        KeyValueRow("Health", "${health.status} · ${health.version}")
                    }
                    KeyValueRow("Server", capabilities.serverVersion)
                    KeyValueRow("Contract", capabilities.contractVersion)
                    // Card types are joined by their type field, and agents and tools by their
                    // name. An empty list gives an empty value.
                    KeyValueRow("Cards", capabilities.cardTypes.joinToString(", ") { it.type })
                    KeyValueRow("Falls back to", capabilities.fallbackCardTypes.joinToString(", "))
                    KeyValueRow("Languages", capabilities.languages.joinToString(", "))
                    // Only features whose value is true are listed. For example, a map of a to
                    // true and b to false shows just "a".
                    KeyValueRow("Features", capabilities.features.filterValues { it }.keys.joinToString(", "))
                    KeyValueRow("Agents", capabilities.agents.joinToString(", ") { it.name })
                    KeyValueRow("Tools", capabilities.tools.joinToString(", ") { it.name })
                }
            }

            Section("Signed in as") {
                // Copied to a local val so the null check below smart-casts it, which a delegated
                // property cannot do.
                val me = state.me
                if (me == null) {
                    Text(
                        "Not signed in.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // When the name is null, the subject is shown in its place.
                    KeyValueRow("Name", me.name ?: me.subject)
                    KeyValueRow("Email", me.email)
                    KeyValueRow("Can", me.scopes.joinToString(", "))
                }
                if (settings.mode == ServerMode.REAL) {
                    // Wrap rather than truncate when the controls do not fit on one line.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Disabled while a sign-in is Working, which together with beginSignIn
                        // keeps a second browser round trip from starting. The label switches to
                        // "Sign in again" once a user is known.
                        Button(
                            onClick = ::signIn,
                            enabled = signInUi !is SignInUi.Working,
                        ) {
                            Text(
                                when {
                                    signInUi is SignInUi.Working -> "Signing in…"
                                    me == null -> "Sign in"
                                    else -> "Sign in again"
                                },
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        if (signInUi is SignInUi.Working) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                        // Sign out is offered only when the model reports a signed-in user.
                        if (me != null) {
                            OutlinedButton(onClick = ::signOut) { Text("Sign out") }
                        }
                    }
                    (signInUi as? SignInUi.Failed)?.let { failed ->
                        Text(
                            failed.message,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // Tells the model the failure was seen, which is expected to move signInUi
                        // out of Failed and hide this text.
                        TextButton(onClick = { model.signInErrorShown() }) { Text("Dismiss") }
                    }
                }
                // Shown only when the server reports DEV_AUTH.
                if (state.capabilities?.devAuth == true) {
                    // A null saved token shows as an empty field. Each apply or clear writes
                    // through setDevToken.
                    DevTokenField(settings.devToken.orEmpty()) { model.setDevToken(it) }
                }
            }

            Section("Company") {
                // A local copy of the delegated company state so that selection can smart-cast.
                // Inside the list below, the lambda parameter named company shadows this state, so
                // selection is the only way to reach the chosen one there.
                val selection = company
                Text(
                    selection?.name ?: "No company chosen",
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (selection != null) {
                    OutlinedButton(onClick = onCompanySettings) { Text("Company settings") }
                }
                // Each admin entry needs both a chosen company and the matching offers flag from
                // the model's state. Missing either one hides the button.
                if (selection != null && state.offersRequests) {
                    OutlinedButton(
                        onClick = onRequests,
                        modifier = Modifier.testTag(REQUESTS_ENTRY_TAG),
                    ) { Text("Requests") }
                }
                if (selection != null && state.offersUsers) {
                    OutlinedButton(
                        onClick = onUsers,
                        modifier = Modifier.testTag(USERS_ENTRY_TAG),
                    ) { Text("Users") }
                }
                if (selection != null && state.offersRoles) {
                    OutlinedButton(
                        onClick = onRoles,
                        modifier = Modifier.testTag(ROLES_ENTRY_TAG),
                    ) { Text("Roles") }
                }
                if (selection != null && state.offersDepartments) {
                    OutlinedButton(
                        onClick = onDepartments,
                        modifier = Modifier.testTag(DEPARTMENTS_ENTRY_TAG),
                    ) { Text("Departments") }
                }
                if (selection != null && state.offersProjects) {
                    OutlinedButton(
                        onClick = onProjects,
                        modifier = Modifier.testTag(PROJECTS_ENTRY_TAG),
                    ) { Text("Projects") }
                }
                // Lists every company the model knows, one row each, with the text taking the
                // spare width and the button kept on the right.
                state.companies.forEach { company ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(company.name, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                buildString {
                                    // The role's display name falls back to the raw role. For
                                    // example, a null roleName with role admin and currency EUR
                                    // gives "admin · EUR".
                                    append(company.roleName ?: company.role)
                                    append(" · ")
                                    append(company.baseCurrency)
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Disabled for the company that is already chosen, labelled "Current"
                        // there and "Use" elsewhere. Ids are compared, not whole objects.
                        TextButton(
                            onClick = { model.choose(company) },
                            enabled = company.id != selection?.id,
                        ) {
                            Text(
                                if (company.id == selection?.id) "Current" else "Use",
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Shown only when the list is empty, whether or not a company is still chosen.
                if (state.companies.isEmpty()) {
                    Text(
                        "No companies to show. Sign in first.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            if (false) {
                Section("Bill list") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Show the All tab", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Everything at once, which is not a stage anybody works in.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Switch(
                            checked = settings.showAllTab,
                            onCheckedChange = { model.setShowAllTab(it) },
                        )
                    }
                }
            }

            // Shown in real mode, or once a company is chosen.
            if (settings.mode == ServerMode.REAL || company != null) {
                // The Exports card follows the condition above, so in fake mode it stays hidden
                // until a company is chosen.
                Section("Exports") {
                    Text(
                        "The files and Odoo sends made from approved bills.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // This test tag is an inline literal rather than one of the constants below.
                    OutlinedButton(onClick = onExports, modifier = Modifier.testTag("settings-exports")) {
                        Text("Exports")
                    }
                }
            }

            Section("Older data") {
                Text(
                    "Bills read on this phone before the server existed are kept, " +
                        "with their Excel export. Nothing new is added to them.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(onClick = onArchive) { Text("Archive") }
                // Each message BackupSection reports goes into backupMessage and is shown by the
                // effect near the top.
                BackupSection { msg -> backupMessage = msg }
            }

            // Nothing is checked without the tap below.
            val updateState by container.updater.state.collectAsStateWithLifecycle()
            // Reads the updater's state straight from the container, not from ServerViewModel.
            Section("Updates") {
                // The button is disabled while checking or downloading. During a download it stays
                // disabled but keeps the "Check for update" label, because only Checking changes
                // the text.
                val busy = updateState is UpdateState.Checking || updateState is UpdateState.Downloading
                OutlinedButton(
                    onClick = { scope.launch { checkForUpdates(container) } },
                    enabled = busy.not(),
                    modifier = Modifier.testTag(CHECK_UPDATE_TAG),
                ) {
                    Text(
                        if (updateState is UpdateState.Checking) "Checking…"
                        else "Check for update",
                    )
                }
                // Only UpToDate and a Failed with no info write anything here. A Failed that
                // carries info, and every other state, add nothing to this card.
                when (val update = updateState) {
                    UpdateState.UpToDate ->
                        Text(
                            "This is the newest version.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    is UpdateState.Failed -> {
                        if (update.info == null) {
                            Text(
                                update.reason,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    else -> Unit
                }
            }

            // The server part stays empty until capabilities are loaded and report a non-blank
            // version.
            val version = versionLine(
                "0.2.7",
                7,
                "pilot",
                state.capabilities?.serverVersion,
            )
            Text(
                version,
                Modifier.testTag(VERSION_LINE_TAG),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The app value is a literal, and the server value stays null until capabilities are
            // loaded. buildShaLine decides how both are joined.
            val buildSha = buildShaLine(
                "5082017",
                state.capabilities?.serverSha,
            )
            Text(
                buildSha,
                Modifier.testTag(BUILD_SHA_TAG),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Test tags of the settings rows.
const val BUILD_SHA_TAG = "settings-build-shas"

/**
 * Public so that tests can find the nodes these tags mark. Changing a value here changes what
 * those lookups match.
 */
const val CHECK_UPDATE_TAG = "settings-check-update"

const val DEPARTMENTS_ENTRY_TAG = "settings-departments"

const val PROJECTS_ENTRY_TAG = "settings-projects"

const val REQUESTS_ENTRY_TAG = "settings-requests"

const val ROLES_ENTRY_TAG = "settings-roles"

const val USERS_ENTRY_TAG = "settings-users"

const val VERSION_LINE_TAG = "settings-version"

/** The DEV_AUTH token, hidden unless shown, applied with its own buttons. */
@Composable
private fun DevTokenField(token: String, onChange: (String) -> Unit) {
    // Keyed on the saved token, so the draft resets whenever a new token is saved or cleared, and
    // edits in between stay local until a button is tapped.
    var value by remember(token) { mutableStateOf(token) }
    // Not keyed, so the show/hide choice survives a change of the saved token. It starts hidden.
    var visible by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("This server is running with DEV_AUTH", style = MaterialTheme.typography.labelLarge)
        Text(
            "It will accept a token minted outside Keycloak. Paste one here to work without signing " +
                "in. It is stored encrypted and never logged.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Masked with the password transformation unless visible is on. The password keyboard type
        // and disabled autocorrect keep the typed token out of suggestions.
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Dev token") },
            trailingIcon = {
                TextButton(onClick = { visible = !visible }) {
                    Text(if (visible) "Hide" else "Show")
                }
            },
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Hands the draft up unchanged. No trimming or checking happens here.
            Button(onClick = { onChange(value) }) { Text("Use this token") }
            // Clears the local draft right away and also saves an empty token, rather than waiting
            // for the key to change.
            OutlinedButton(onClick = {
                value = ""
                onChange("")
            }) { Text("Clear") }
        }
    }
}

/** A URL setting, saved only when Save is tapped. */
@Composable
private fun UrlField(label: String, value: String, onChange: (String) -> Unit) {
    // The draft resets whenever the saved value changes. For example, with "a" saved, typing "ab"
    // shows Save. Tapping it passes "ab" to onChange, and once the parent's value becomes "ab",
    // the draft equals it and Save disappears.
    var text by remember(value) { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            if (text != value) TextButton(onClick = { onChange(text) }) { Text("Save") }
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
        singleLine = true,
    )
}

/**
 * Wraps each group in a full-width elevated card that uses the shared cardShape. The title comes
 * first, and the content follows with 8dp between children.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) =
    ElevatedCard(Modifier.fillMaxWidth(), shape = cardShape) {
        Column(
            Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }

/** "App X (code, type)" with " · server Y" once the server version is known and not blank. */
fun versionLine(name: String, code: Int, buildType: String, server: String?): String {
    // A null or blank server adds nothing. For example, a null server with name 0.2.7, code 7 and
    // type pilot gives "App 0.2.7 (7, pilot)", and a server of "x" appends " · server x".
    val serverPart = server?.takeUnless { it.isBlank() }?.let { " · server $it" } ?: ""
    return "App $name ($code, $buildType)$serverPart"
}
