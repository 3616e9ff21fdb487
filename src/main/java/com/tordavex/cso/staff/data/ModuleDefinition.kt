/*
 * Plain value describing a module by id, title and icon; editable defaults to false.
 */
package com.tordavex.cso.staff.data

data class ModuleDefinition(
    val id: String,
    val title: String,
    val icon: String,
    val editable: Boolean = false,
)
