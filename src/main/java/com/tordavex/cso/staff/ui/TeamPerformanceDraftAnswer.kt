package com.tordavex.cso.staff.ui

private data class TeamPerformanceDraftAnswer(
    val text: String = "",
    val choice: String = "",
    val note: String = "",
)
