/*
 * Saves staff records through CsoApi, each inside a mutate call launched on viewModelScope, and
 * then calls the matching api read so the block ends on fresh data. Most saves first check that
 * the person's betaIdentityKey is in betaPeopleKeys and throw through error() otherwise. The
 * private _state is read for the session and the current evaluations, and loadSocialSummary writes
 * social data or an error message into it.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class CsoViewModel(private val api: CsoApi) : ViewModel() {
    private val _state = MutableStateFlow(CsoUiState())

    fun saveQualityItems(
        personId: String,
        items: List<QualityWriteRequest>,
        monthKey: String?,
        onComplete: (Boolean) -> Unit,
    ) = viewModelScope.launch {
        mutate(
            notice = "Quality Score saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            // Throwing before the loop means nothing is written for a rejected person.
            if (personId.betaIdentityKey() !in betaPeopleKeys) {
                error("Only the two beta people can be saved.")
            }
            // Items are saved one by one, so rows before a rejected item stay saved. Every row's
            // month_key is replaced by monthKey, even when that is null.
            items.forEach { item ->
                if (item.target_type != "employee" || item.target_id.betaIdentityKey() !in betaPeopleKeys) {
                    error("Only beta people quality rows can be saved.")
                }
                api.saveQuality(item.copy(month_key = monthKey))
            }
            api.quality()
        }
    }

    fun saveEvaluations(personId: String, values: Map<String, String>, periodKey: String) = viewModelScope.launch {
        mutate(notice = "Personal evaluation saved") {
            if (personId.betaIdentityKey() !in betaPeopleKeys) {
                error("Only the two beta people can be saved.")
            }
            // associateBy keeps the last evaluation for a repeated criterion, and that row
            // supplies the note and evidence carried into the rewrite.
            val currentByCriterion = _state.value.evaluations.map { EvaluationScoreResponse(it) }.associateBy { it.criterion }
            values.forEach { (code, answer) ->
                val criterion = evaluationCriteria.firstOrNull { it.code == code } ?: return@forEach
                val normalized = answer.trim().lowercase()
                val existing = currentByCriterion[code]
                // "No Rating" is skipped only when no row exists yet. With an existing row it is
                // sent with score null and na false, which overwrites the earlier answer. For
                // other answers, " Yes" gives 1.0, "no" gives 0.0, and "N/A - away" gives a null
                // score with na true.
                if (existing == null && normalized == "no rating") {
                    return@forEach
                }
                api.saveEvaluation(
                    EvaluationWriteRequest(
                        section = criterion.sectionKey,
                        criterion = criterion.code,
                        evaluator_name = _state.value.session.data.personName(personId).ifBlank { "Manager" },
                        employee_name = _state.value.session.data.personName(personId),
                        employee_id = personId,
                        score = when (normalized) {
                            "yes" -> 1.0
                            "no" -> 0.0
                            else -> null
                        },
                        na = normalized.startsWith("n/a"),
                        month_key = periodKey,
                        note = existing?.note,
                        evidence = existing?.evidence.orEmpty(),
                    ),
                )
            }
            api.evaluations()
        }
    }

    fun saveEvaluationSession(
        request: EvaluationSessionWriteRequest,
        onComplete: (Boolean) -> Unit = {},
    ) = viewModelScope.launch {
        mutate(
            notice = "Personal evaluation saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            if (request.employee_id.betaIdentityKey() !in betaPeopleKeys) {
                error("Only the two beta people can be saved.")
            }
            api.saveEvaluationSession(request)
            // The summary is read back for the same month that was just written.
            api.evaluationSummary(monthKey = request.month_key)
        }
    }

    fun saveShift(item: ShiftWriteRequest) = viewModelScope.launch {
        mutate(notice = "Shift saved") {
            // A shift is rejected only when neither the name nor the id matches a beta person.
            if (
                item.employee_name.betaIdentityKey() !in betaPeopleKeys.map { it.personName().betaIdentityKey() } &&
                item.employee_id.betaIdentityKey() !in betaPeopleKeys
            ) {
                error("Only the two beta people can be saved.")
            }
            api.saveShift(item)
            api.shifts()
        }
    }

    fun saveMarketingTask(item: MarketingWriteRequest) = viewModelScope.launch {
        mutate(notice = "Marketing task saved") {
            api.saveMarketingTask(item)
            api.marketingTasks()
        }
    }

    fun loadSocialSummary() = viewModelScope.launch {
        // On failure only the error is set, and social keeps its old value. On success the error
        // is cleared, and social becomes null if the "social" field is not a JSON object.
        runCatching { api.socialSummary() }
            .onSuccess { s ->
                // The response wraps the summary in its "social" field
                _state.value = _state.value.copy(error = null, social = s["social"] as? JsonObject)
            }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

}
