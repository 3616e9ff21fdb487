/*
 * Forwards an evaluation session write request to the API and returns its reply.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun CsoViewModel.saveEvaluationSessionRequest(request: EvaluationSessionWriteRequest): JsonObject =
            api.saveEvaluationSession(request)
