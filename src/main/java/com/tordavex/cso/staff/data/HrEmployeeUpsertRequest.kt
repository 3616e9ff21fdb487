/*
 * Serializable employee payload with an optional id and parent id, contact details and a free-form
 * map of string fields.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Any of id, parentId and blocked may be omitted and fall back to their defaults.
 */
@Serializable
data class HrEmployeeUpsertRequest(
    val id: String? = null,
    val fullName: String,
    val title: String,
    val parentId: String? = null,
    val phone: String,
    val email: String,
    val fields: Map<String, String>,
    val blocked: Boolean = false,
)
