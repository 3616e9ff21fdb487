/*
 * Holds one serializable guide step; every property has a default, so absent keys decode as empty
 * text, "text" answerKind and false flags.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceGuideItem(
    val stepKey: String = "",
    val section: String = "",
    val title: String = "",
    val prompt: String = "",
    val answerKind: String = "text",
    val required: Boolean = false,
    val scored: Boolean = false,
) {
    /**
     * Getter alias for stepKey with no backing field, so it is left out of serialized output.
     */
    val key: String get() = stepKey
}
