/*
 * Checks CsoRepository's session cookie handling against a CsoStubServer started before each test.
 * The server URL is passed through the cso.baseUrl system property, which is cleared after the
 * test.
 */
package com.tordavex.cso.staff.data

import com.tordavex.cso.staff.stub.CsoStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class CsoApiTest {
    private val server = CsoStubServer()

    @Before
    fun start() {
        System.setProperty("cso.baseUrl", server.start())
    }

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("cso.baseUrl")
    }

    /**
     * Runs a suspending call and returns the CsoApiException it must throw. Any other outcome
     * fails the assertion.
     */
    private fun refused(block: suspend () -> Unit) = assertThrows(CsoApiException::class.java) { runBlocking { block() } }

    @Test
    fun sessionCookieLastsFromLoginUntilLogout() = runBlocking {
        val api = CsoRepository()
        // A wrong password must be refused with status 401 and message invalid_credentials,
        // compared as one pair.
        val wrong = refused { api.login("alex", "not-the-password") }
        assertEquals(401 to "invalid_credentials", wrong.status to wrong.message)

        assertEquals("ceo", api.login("alex", "alex-cso-2024").user.role)
        assertEquals("alex", api.me().user.username)

        // After logout the same repository is refused with 401, so its session cookie no longer
        // works.
        api.logout()
        assertEquals(401, refused { api.me() }.status)
    }
}
