/*
 * Runs staff admin actions (password resets, saving roles, DSC rules and HR data, adding or
 * updating employees with documents) as coroutines in viewModelScope, returning each Job so
 * callers can wait for or cancel it. Every action reads and replaces one CsoUiState held in
 * _state. Most saves pass a notice text and an api call to mutate, while the password reset does
 * its own checks and manages the saving flag and messages itself.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class CsoViewModel(
    private val api: CsoApi = CsoApi(),
) : ViewModel() {
    /**
     * The state is replaced whole through copy, so each update keeps fields it does not name, such
     * as user.
     */
    private val _state = MutableStateFlow(CsoUiState())

    fun resetTeamPassword(username: String, newPassword: String): Job {
        return viewModelScope.launch {
            // With no signed-in user the job ends quietly and leaves state unchanged.
            val current = _state.value.user ?: return@launch
            // For example " Alice " becomes "alice", and that form is both sent and shown in the
            // notice.
            val cleanUsername = username.trim().lowercase()
            // Access is checked before input, so a user without rights sees the access error even
            // for blank input.
            if (!current.canManagePasswords()) {
                _state.value = _state.value.copy(error = "Management access is required")
                return@launch
            }
            // The password is not trimmed, so a whitespace-only password passes this check.
            if (cleanUsername.isBlank() || newPassword.isEmpty()) {
                _state.value = _state.value.copy(error = "Enter a password")
                return@launch
            }
            // Clears earlier messages before the call so stale text is not shown during the save.
            _state.value = _state.value.copy(saving = true, error = null, notice = null)
            try {
                api.resetPassword(cleanUsername, newPassword)
                _state.value = _state.value.copy(saving = false, notice = "Password updated for $cleanUsername")
                // The account list reloads only after a successful reset, once saving is already
                // false.
                loadPasswordAccounts()
            } catch (e: Throwable) {
                // A failure without a message falls back to the fixed text, and saving is always
                // reset.
                _state.value = _state.value.copy(saving = false, error = e.message ?: "Could not update password")
            }
        }
    }

    fun saveSetupRoles(roles: Map<String, String>): Job {
        return viewModelScope.launch {
            mutate(notice = "Company roles saved") { api.saveSetupRoles(roles) }
        }
    }

    fun saveDscRules(rules: JsonObject): Job {
        return viewModelScope.launch {
            mutate(notice = "DSC rules saved") { api.saveDscRules(rules) }
        }
    }

    fun saveHrFields(personId: String, fields: Map<String, String>): Job {
        return viewModelScope.launch {
            mutate(notice = "HR details saved") { api.saveHrFields(personId, fields) }
        }
    }

    fun saveHrAccess(personId: String, blocked: Boolean): Job {
        return viewModelScope.launch {
            mutate(notice = if (blocked) "Employee access blocked" else "Employee access restored") { api.saveHrAccess(personId, blocked) }
        }
    }

    fun upsertHrEmployee(
        employee: HrEmployeeUpsertRequest,
        documents: List<PendingUpload>,
        account: HrEmployeeAccountRequest? = null,
        onEmployeeCreated: (String) -> Unit = {},
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            // A request without an id creates a new employee record.
            val message = if (employee.id == null) "Employee added" else "Employee updated"
            mutate(
                notice = message,
                onSuccess = onSuccess,
                onFailure = onFailure,
                block = {
                    val result = api.upsertHrEmployee(employee, account)
                    val personId = result["id"]?.jsonPrimitive?.content?.ifBlank { null }
                    if (personId != null) onEmployeeCreated(personId)
                    documents.forEach { document ->
                        api.uploadHrEmployeeDocument(
                            personId = personId ?: employee.id.orEmpty(),
                            fileName = document.name,
                            mimeType = document.mime,
                            dataUrl = document.dataUrl,
                            category = document.category,
                        )
                    }
                    result
                },
            )
        }
    }

}
