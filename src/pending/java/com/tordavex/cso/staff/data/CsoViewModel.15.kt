/*
 * Runs staff actions against CsoApi in viewModelScope and writes each outcome into the shared
 * CsoUiState flow it was given. A roster save first merges rows built from the request into the
 * "roster" module. It then merges the rows the server returns, or restores the earlier modules if
 * the call fails. A mutex runs roster saves one at a time, and authGeneration stops late responses
 * from being applied.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CsoViewModel(
    private val api: CsoApi,
    private val _state: MutableStateFlow<CsoUiState>,
) : ViewModel() {
    // In-flight requests capture this at start; if it has changed by the time the
    // response arrives, the result is not applied to the state.
    private var authGeneration = 0L

    // Roster saves run one at a time.
    private val rosterSaveMutex = Mutex()

    fun saveRosterItems(items: List<RosterWriteRequest>, onResult: ((Boolean) -> Unit)?) = viewModelScope.launch {
        // The lock is held for the whole save, so each save takes its rollback snapshot only after
        // the previous save has finished.
        rosterSaveMutex.withLock { saveRosterItemsInternal(items, onResult) }
    }
    fun updateAccess(username: String, view: List<String>, edit: List<String>) = viewModelScope.launch {
        mutate("Access saved") { api.updateAccess(username, view, edit) }
    }

    fun loadPasswordAccounts() = viewModelScope.launch {
        // With no signed-in user, or one that canManagePasswords rejects, nothing is requested and
        // the state stays as it was.
        val caller = _state.value.user ?: return@launch
        if (!canManagePasswords(caller)) return@launch
        _state.value = _state.value.copy(
            loadingPasswordAccounts = true,
            error = null,
        )
        runCatching { api.passwordAccounts() }
            .onSuccess { payload ->
                val accounts = (payload["accounts"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                _state.value = _state.value.copy(
                    passwordAccounts = accounts,
                    loadingPasswordAccounts = false,
                )
            }
            .onFailure { err ->
                _state.value = _state.value.copy(
                    loadingPasswordAccounts = false,
                    error = err.message ?: "Could not load staff accounts",
                )
            }
    }

    private suspend fun saveRosterItemsInternal(items: List<RosterWriteRequest>, onResult: ((Boolean) -> Unit)? = null) {
        // An empty batch reports success without touching the state or the API.
        if (items.isEmpty()) {
            onResult?.invoke(true)
            return
        }
        // Read before the suspending call, so it reflects the generation at the start of this
        // save.
        val gen = authGeneration
        // This snapshot is what the failure path restores, removing the optimistic rows.
        val current = _state.value.modules
        val optimistic = items.map { item ->
            JsonObject(buildMap {
                put("id", JsonPrimitive(item.id))
                put("view", JsonPrimitive(item.view))
                put("label", JsonPrimitive(item.label))
                put("value", JsonPrimitive(item.value))
                // The "note" key is present only when the request carries a note.
                item.note?.let { put("note", JsonPrimitive(it)) }
            })
        }
        _state.value = _state.value.copy(modules = mergeModuleRows(current, "roster", optimistic), busy = false, notice = "Saving…", error = null)
        runCatching { api.saveRosterItems(items) }
            .onSuccess { result ->
                if (gen != authGeneration) { onResult?.invoke(false); return }
                val saved = (result["rosterItems"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                _state.value = _state.value.copy(
                    modules = mergeModuleRows(_state.value.modules, "roster", saved),
                    busy = false,
                    notice = "Shift plan saved",
                )
                onResult?.invoke(true)
            }.onFailure { err ->
                if (gen == authGeneration) {
                    // The state is rolled back only if the generation is unchanged, but the caller
                    // is told false either way.
                    _state.value = _state.value.copy(modules = current, busy = false, notice = null, error = err.message)
                }
                onResult?.invoke(false)
            }
    }
}
