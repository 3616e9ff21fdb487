package com.tordavex.cso.staff.data

/**
 * Contract for persisting saved login credentials; load returns null when nothing is saved.
 */
interface LoginCredentialStore {
    fun load(): SavedLoginCredentials?
    fun save(credentials: SavedLoginCredentials)
    fun clear()
}
