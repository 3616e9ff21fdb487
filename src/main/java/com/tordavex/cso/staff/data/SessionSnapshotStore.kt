/*
 * Saves, loads and clears one session response, with save and load taking a time that defaults to
 * now.
 */
package com.tordavex.cso.staff.data

interface SessionSnapshotStore {
    fun save(response: SessionResponse, nowMs: Long = System.currentTimeMillis())
    fun load(nowMs: Long = System.currentTimeMillis()): SessionResponse?
    fun clear()
}
