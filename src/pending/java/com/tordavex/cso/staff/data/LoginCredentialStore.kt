package com.tordavex.cso.staff.data

/**
 * Contract for persisting saved login credentials; load returns a value, never null.
 */
interface LoginCredentialStore {
    fun load(): SavedLoginCredentials
    fun save(credentials: SavedLoginCredentials)
    fun clear()
}
