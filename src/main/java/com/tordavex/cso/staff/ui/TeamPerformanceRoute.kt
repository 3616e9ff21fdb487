/*
 * Four fixed route values; their ordinals follow declaration order, starting with BOARD.
 */
package com.tordavex.cso.staff.ui

internal enum class TeamPerformanceRoute {
    BOARD,
    PERSON,
    GUIDE,
    COMPARE,
}
