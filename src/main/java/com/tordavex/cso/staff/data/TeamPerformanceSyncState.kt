/*
 * Names the phases that loading or saving team performance data can be in.
 */
package com.tordavex.cso.staff.data

enum class TeamPerformanceSyncState {
    IDLE,
    LOADING,
    SAVING,
    SAVED,
    ERROR
}
