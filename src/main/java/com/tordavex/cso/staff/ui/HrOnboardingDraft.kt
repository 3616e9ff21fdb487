/*
 * Holds an onboarding form's editable fields, mostly as strings, with defaults that describe a
 * blank new entry.
 */
package com.tordavex.cso.staff.ui

internal data class HrOnboardingDraft(
    val employeeId: String = "",
    val fullName: String = "",
    val dateOfBirth: String = "",
    val phone: String = "",
    val email: String = "",
    val username: String = "",
    val password: String = "",
    val armyQualified: String = "No",
    val armyServiceFinished: String = "N/A",
    val jobTitle: String = "Barista",
    val parentId: String = "",
    val terminationOption: String = "30 days notice",
    val jobDescription: String = "",
    val salary: String = "",
    val leadershipBonus: String = "",
    val blocked: Boolean = false
)
