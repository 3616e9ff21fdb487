package com.tordavex.cso.staff

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.tordavex.cso.staff.stub.AndroidKeyStoreStub
import com.tordavex.cso.staff.stub.CsoStubServer
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: the stand-in CSO server and MainActivity under Robolectric in one JVM. Robolectric
// runs only as a JUnit runner, so the activity is started through JUnitCore.
fun main() {
    val server = CsoStubServer()
    val url = server.start()
    System.setProperty("cso.baseUrl", url)
    println("CSO stand-in server: $url")
    val result = JUnitCore().run(Request.method(FirstScreen::class.java, "show"))
    result.failures.forEach { println(it.trace) }
    server.shutdown()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class FirstScreen {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun show() {
        // Installed inside Robolectric's sandbox: the keystore classes the app sees are the
        // sandbox's own.
        AndroidKeyStoreStub.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            println("First screen:")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
