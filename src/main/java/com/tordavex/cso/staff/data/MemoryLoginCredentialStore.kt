/*
 * Keeps one set of saved login credentials in a single field; save overwrites them and clear
 * removes them.
 */
package com.tordavex.cso.staff.data

class MemoryLoginCredentialStore : LoginCredentialStore {
    private var credentials: SavedLoginCredentials? = null

    override fun load(): SavedLoginCredentials? = credentials

    override fun save(credentials: SavedLoginCredentials) {
        this.credentials = credentials
    }

    override fun clear() {
        credentials = null
    }
}
