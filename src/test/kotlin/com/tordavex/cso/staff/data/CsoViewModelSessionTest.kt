/*
 * Drives CsoViewModel under Robolectric against a fresh CsoStubServer for each test. In-memory
 * stores for session snapshots, credentials and cookies let the test inspect what the model saved.
 * The model's work finishes through the main looper, so await keeps idling that looper and polling
 * the state flow until a condition holds or ten seconds pass. The tests cover password and NFC
 * sign-in, sign-out, session restore, the persistent cookie jar, release-policy updates, and
 * overlapping chat refreshes.
 */
package com.tordavex.cso.staff.data

import android.os.Looper
import com.tordavex.cso.staff.stub.CsoStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CsoViewModelSessionTest {
    private lateinit var server: CsoStubServer
    /**
     * JUnit creates a new instance for each test, so these stores start empty every time. Within a
     * test every model() shares them, which is what lets a second model restore the first one's
     * session.
     */
    private val sessions = MemorySessionSnapshotStore()
    private val credentials = MemoryLoginCredentialStore()
    private val cookies = MemoryCookieJar()

    @Before
    fun startServer() {
        server = CsoStubServer()
        System.setProperty("cso.baseUrl", server.start())
    }

    @After
    fun stopServer() = server.shutdown()

    private fun model() = CsoViewModel(
        api = CsoApi(cookies),
        workScanOutbox = MemoryWorkScanOutbox(),
        sessionSnapshotStore = sessions,
        dynamicQrStore = MemoryDynamicQrStore(),
        loginCredentialStore = credentials,
    )

    /**
     * Each round idles the main looper, checks the condition and sleeps 10 ms. The failure message
     * includes the last state seen.
     */
    private fun CsoViewModel.await(what: String, condition: (CsoUiState) -> Boolean): CsoUiState {
        val end = System.currentTimeMillis() + 10_000
        while (!condition(state.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("$what; state was ${state.value}")
            Thread.sleep(10)
        }
        return state.value
    }

    private fun signedIn(): CsoViewModel = model().apply {
        login("alex", "alex-cso-2024")
        // Signed in means a user is set and loading has finished.
        await("signed in") { it.user != null && !it.loading }
    }

    @Test
    fun passwordSignInRefusesAWrongPasswordThenSignsInAndSavesCredentials() {
        val model = model()
        model.login("alex", "wrong")
        assertEquals("invalid_credentials", model.await("refused") { it.error != null }.error)
        // A refused sign-in saves no credentials.
        assertNull(credentials.load())

        // The leading space is accepted, and the saved credentials hold the name without it.
        model.login(" alex", "alex-cso-2024")
        val state = model.await("signed in") { it.user != null }
        assertEquals("ceo", state.user?.role)
        assertTrue(state.modules.isNotEmpty())
        assertEquals(SavedLoginCredentials("alex", "alex-cso-2024"), credentials.load())
    }

    @Test
    fun nfcSignInWithTheChipSerialAndKey() {
        val model = model()
        // The same chip serial with a wrong key gives nfc_login_key_invalid. With the right key it
        // signs in a different user from the password tests.
        model.nfcLogin(NfcLoginScan("04:C5:02:7A:21:92", "wrong-key"))
        assertEquals("nfc_login_key_invalid", model.await("refused") { it.error != null }.error)
        model.nfcLogin(NfcLoginScan("04:C5:02:7A:21:92", "2f3a9c0e5b7d124628e0c4a9b2d6f1e7"))
        assertEquals("blake", model.await("signed in") { it.user != null }.user?.username)
    }

    @Test
    fun signOutClearsTheSessionButKeepsTheLanguage() {
        val model = signedIn()
        // The language is set before logout so the test can check it is kept, while the session
        // snapshot is removed.
        model.setLanguage("AR")
        assertNotNull(sessions.load())
        model.logout()
        val state = model.await("signed out") { it.user == null }
        assertEquals("AR", state.language)
        assertNull(sessions.load())
        // The server session is gone too: the next request is refused.
        val refused = runCatching { runBlocking { CsoApi(cookies).me() } }.exceptionOrNull()
        assertEquals(401, (refused as CsoApiException).status)
    }

    @Test
    fun aNewViewModelRestoresTheCachedSessionAndConfirmsIt() {
        signedIn()
        // The second model shares the snapshot store, so its user is set before the looper runs at
        // all.
        val restored = model()
        // Shown at once from the snapshot, while the server is asked in the background.
        assertEquals("alex", restored.state.value.user?.username)
        assertTrue(restored.state.value.usingCachedSession)
        restored.await("confirmed by the server") { !it.usingCachedSession }
        assertEquals("alex", restored.state.value.user?.username)
    }

    @Test
    fun theSessionCookieOutlivesTheProcessInThePersistentJar() {
        val context = RuntimeEnvironment.getApplication()
        // Signs in through a PersistentCookieJar. A second jar built from the same context must
        // then find the cso_session cookie and use it.
        runBlocking { CsoApi(PersistentCookieJar(context)).login("alex", "alex-cso-2024") }
        // A new process has only the preferences to build its jar from.
        val restarted = PersistentCookieJar(context)
        assertTrue(restarted.loadForRequest(System.getProperty("cso.baseUrl").toHttpUrl()).any { it.name == "cso_session" })
        assertEquals("alex", runBlocking { CsoApi(restarted).me() }.user.username)
    }

    @Test
    fun aReleasePolicyAboveBuild64RequiresAnUpdate() {
        // minimumBuild 65 must set androidUpdate; the test's name takes the app build as 64.
        server.db.data["releasePolicy"] = Json.parseToJsonElement(
            """{"android":{"minimumBuild":65,"minimumVersion":"1.0.65","updateUrl":"https://example.invalid/cso.apk"}}""",
        ) as JsonObject
        val update = model().await("update required") { it.androidUpdate != null }.androidUpdate
        assertEquals(65, update?.minimumBuild)

        // The same policy carried in a refused sign-in's body is applied too.
        server.db.data["releasePolicy"] = JsonObject(emptyMap())
        val model = model()
        // Let the start-up policy fetch finish before the server's policy changes.
        val settle = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < settle) shadowOf(Looper.getMainLooper()).idle()
        assertNull(model.state.value.androidUpdate)
        server.db.data["releasePolicy"] = Json.parseToJsonElement(
            """{"android":{"minimumBuild":70,"updateUrl":"https://example.invalid/cso.apk"}}""",
        ) as JsonObject
        // The wrong password is refused, and the minimumBuild of 70 must come from that refusal.
        model.login("alex", "wrong")
        assertEquals(70, model.await("update from error body") { it.androidUpdate != null }.androidUpdate?.minimumBuild)
    }

    @Test
    fun aChatOpenedWhileTheOtherChatRefreshesGetsItsOwnMessages() {
        val model = signedIn()
        model.selectModule("OPERATION_CHAT")
        // Two refreshes overlap here. The await expects exactly M-1 and M-3, so a late Operation
        // chat reply must not overwrite TriChat's list.
        model.refreshTriChat("OPERATION_CHAT")
        // The Operation chat's request is still out when TriChat opens and asks for its own.
        model.selectModule("TRICHAT")
        model.refreshTriChat("TRICHAT")
        model.await("TriChat's history") { state -> state.triChatMessages.map { it.id } == listOf("M-1", "M-3") }
    }
}
