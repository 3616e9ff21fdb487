/*
 * Holds process-wide stores for attendance data and login credentials, switching from in-memory
 * stores to file- and keystore-backed ones once initialize is called with a context. Each accessor
 * reads its volatile field and returns the fixed in-memory instance while that field is null, so
 * anything written before initialize stays in memory and is not carried into the later stores.
 * initialize is synchronized and sets each store only if it is still null, so repeated calls keep
 * the first instances.
 */
package com.tordavex.cso.staff.data

import android.content.Context
import java.io.File

object CsoRuntime {
    /**
     * Volatile so sessionCookieJar and applicationContext on other threads see the context written
     * by initialize.
     */
    @Volatile
    private var appContext: Context? = null

    // In-memory stores used until initialize() has been called
    private val fallbackWorkScanOutbox = MemoryWorkScanOutbox()

    private val fallbackSessionSnapshotStore = MemorySessionSnapshotStore()
    private val fallbackDynamicQrStore = MemoryDynamicQrStore()
    private val fallbackLoginCredentialStore = MemoryLoginCredentialStore()

    @Volatile
    private var workScanOutbox: WorkScanOutbox? = null

    @Volatile
    private var sessionSnapshotStore: SessionSnapshotStore? = null

    @Volatile
    private var dynamicQrStore: DynamicQrStore? = null

    @Volatile
    private var loginCredentialStore: LoginCredentialStore? = null

    @Synchronized
    fun initialize(context: Context) {
        // Keeps the application context rather than the caller's context, since this object lives
        // for the whole process.
        appContext = context.applicationContext
        // The outbox, snapshot and QR bundle files all sit in one "attendance" folder under the
        // app's files directory.
        val root = File(context.applicationContext.filesDir, "attendance")
        if (workScanOutbox == null) {
            workScanOutbox = FileWorkScanOutbox(File(root, "work-scan-outbox.json"))
        }
        if (sessionSnapshotStore == null) {
            sessionSnapshotStore = FileSessionSnapshotStore(File(root, "session-snapshot.json"))
        }
        if (dynamicQrStore == null) {
            dynamicQrStore = FileDynamicQrStore(File(root, "dynamic-qr-bundle.json"))
        }
        if (loginCredentialStore == null) {
            loginCredentialStore = AndroidKeystoreLoginCredentialStore(context.applicationContext)
        }
    }

    /**
     * Builds a new jar on each call, so its persistence depends on whether initialize has already
     * stored a context.
     */
    fun sessionCookieJar(): ClearableCookieJar {
        val context = appContext
        return if (context != null) PersistentCookieJar(context) else MemoryCookieJar()
    }

    fun applicationContext(): Context? = appContext

    fun attendanceOutbox(): WorkScanOutbox = workScanOutbox ?: fallbackWorkScanOutbox

    fun sessionSnapshotStore(): SessionSnapshotStore = sessionSnapshotStore ?: fallbackSessionSnapshotStore

    fun dynamicQrStore(): DynamicQrStore = dynamicQrStore ?: fallbackDynamicQrStore

    fun loginCredentialStore(): LoginCredentialStore = loginCredentialStore ?: fallbackLoginCredentialStore
}
