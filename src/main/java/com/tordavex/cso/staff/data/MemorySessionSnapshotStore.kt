/*
 * Keeps one session response in memory with its save time; load ignores nowMs, so the snapshot
 * never expires here.
 */
package com.tordavex.cso.staff.data

class MemorySessionSnapshotStore : SessionSnapshotStore {
    private var snapshot: CachedSessionSnapshot? = null

    override fun load(nowMs: Long): SessionResponse? = snapshot?.response

    override fun save(response: SessionResponse, nowMs: Long) {
        snapshot = CachedSessionSnapshot(response = response, savedAtMs = nowMs)
    }

    override fun clear() {
        snapshot = null
    }
}
