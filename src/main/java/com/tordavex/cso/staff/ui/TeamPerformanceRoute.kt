package com.tordavex.cso.staff.ui

private enum class TeamPerformanceRoute {
    BOARD,
    PERSON,
    GUIDE,
    COMPARE,
}
