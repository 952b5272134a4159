/*
 * Renders the company and people card screens in FAKE mode, with the arguments each route passes.
 * The tests check the cards each screen loads, a search, a join request, a company setting and the
 * get-started screen. Each test first makes the app act in a company through actIn, then waits up
 * to 10 seconds per step for substring text.
 */
package com.vallevik.billscanner.ui.company

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.testing.actIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The company and people screens on the app's own container, in FAKE mode, with the route graph's arguments. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CardsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun fake() = ApplicationProvider.getApplicationContext<BillScannerApp>().actIn(ServerMode.FAKE)

    private fun shows(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    @Test
    fun `each route shows its cards, and a card opens by id`() {
        var route by mutableStateOf("users")
        rule.setContent {
            // key(route) drops the previous screen's remembered state when the route changes, so
            // each route starts a fresh CardsScreen.
            key(route) {
                // Any route that is not one of the four lists is handed over as a card id to open,
                // with no kinds.
                when (route) {
                    "users" -> CardsScreen(title = "Users", kinds = listOf("users", "member"), onBack = {})
                    "roles" -> CardsScreen(title = "Roles", kinds = listOf("roles", "role"), onBack = {})
                    "departments" -> CardsScreen(title = "Departments", kinds = listOf("departments", "department"), onBack = {})
                    "projects" -> CardsScreen(title = "Projects", kinds = listOf("projects", "project"), onBack = {})
                    else -> CardsScreen(title = "Details", kinds = emptyList(), onBack = {}, deepLinkCardId = route)
                }
            }
        }
        shows("Ruwan Jayasinghe")
        shows("Kumari Silva")
        route = "roles"
        shows("A role is a name and a checklist of 3 permissions.")
        shows("Every permission, always.")
        route = "departments"
        shows("2 in use. Bills without one are Unknown.")
        shows("Logistics")
        route = "projects"
        shows("1 in use. Bills without one are Unknown.")
        shows("2025 audit")
        route = "person:kumari"
        shows("kumari@example.com")
        // Opening a single join-request card shows that request's person, and a person shown in
        // the users list must be absent.
        route = "join_requests:examplesoft"
        shows("Sunil Fernando")
        rule.onNodeWithText("Nimal Perera").assertDoesNotExist()
    }

    @Test
    fun `a people search narrows the list`() {
        rule.setContent {
            CardsScreen(
                title = "People", kinds = listOf("person_change", "people"), onBack = {}, showSearch = true,
                searchType = "people", searchHints = listOf("Search people…"),
            )
        }
        shows("Nimal Perera")
        // Replacing the query with a name drops the other person from the list once the search
        // answers.
        rule.onNode(hasSetTextAction()).performTextReplacement("Kumari")
        rule.waitUntilDoesNotExist(hasText("Nimal Perera"), 10_000)
    }

    @Test
    fun `a join request let in is applied`() {
        rule.setContent {
            CardsScreen(title = "Requests to join", kinds = listOf("join_requests", "join_request"), onBack = {})
        }
        shows("Let in")
        // More than one request may offer Let in, so the first is scrolled into view and clicked.
        rule.onAllNodesWithText("Let in")[0].performScrollTo().performClick()
        shows("Posted")
    }

    @Test
    fun `a company setting is changed and shown changed`() {
        rule.setContent { CompanySettingsScreen(onBack = {}) }
        shows("Examplesoft (Pvt) Ltd")
        // Picks the editable field holding the company name, not the same text shown elsewhere on
        // the screen.
        rule.onNode(hasText("Examplesoft (Pvt) Ltd") and hasSetTextAction()).performTextReplacement("Examplesoft Lanka")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        shows("Saved")
        // After Saved appears, waits for the field itself to hold the new name.
        rule.waitUntilAtLeastOneExists(hasText("Examplesoft Lanka") and hasSetTextAction(), 10_000)
    }

    @Test
    fun `get started lists the cards and offers the way to Settings`() {
        var settings = false
        rule.setContent {
            // onCreateCompany is the callback that the Settings button calls, and the flag records
            // that it ran.
            CardsScreen(title = "Get started", kinds = emptyList(), onBack = null, onCreateCompany = { settings = true })
        }
        shows("Fake mode")
        rule.onNodeWithText("Settings").performClick()
        // performClick waits for Compose to go idle, so the callback has already run when the flag
        // is checked.
        assertTrue(settings)
    }
}
