/*
 * Holds the app's fixed catalogs (the performance evaluators, the team performance interview guide
 * and the module list) and pure helpers that turn user data, server JSON and device state into
 * decisions for the UI. The navigation helpers first drop excluded and duplicate ids, then insert
 * virtual modules, and `moduleDefinition` resolves each id against the catalog.
 * `companyAttendancePeople` and `parsePayrollReportResponse` read loosely shaped JSON defensively:
 * they fall back across alternative keys and use empty or zero values rather than failing. The
 * update, edit-permission and work-scan helpers keep no state and depend only on their arguments
 * and these catalogs.
 */
package com.tordavex.cso.staff.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Pairs a lowercase username key with a display label; `canEditPerformance` matches only the first
 * element, against the user's lowercased username.
 */
val performanceQualityTeamEvaluators = listOf("alex" to "Alex", "blake" to "Blake", "casey" to "Casey")

/**
 * The order of the list is the order of the interview steps. Positional arguments are id, section,
 * title and description, then an optional kind ("review" or "choice"). Only the five "quality"
 * items are scored, and all of them use "choice".
 */
val teamPerformanceGuideV1 = listOf(
    TeamPerformanceGuideItem(
        "context.review",
        "context",
        "Interview context",
        "Confirm the employee, evaluator and interview date before continuing.",
        "review",
    ),
    TeamPerformanceGuideItem(
        "personal.team_player",
        "personal",
        "Team player",
        "Describe how the employee supports the team and contributes during the shift.",
        required = true,
    ),
    TeamPerformanceGuideItem(
        "feedback.strengths",
        "feedback",
        "Strengths (+)",
        "Record the employee's demonstrated strengths and positive examples.",
        required = true,
    ),
    TeamPerformanceGuideItem(
        "feedback.improvements",
        "feedback",
        "Improvements (-)",
        "Record the specific areas that should improve.",
        required = true,
    ),
    TeamPerformanceGuideItem(
        "feedback.goal",
        "feedback",
        "Goal before the next interview",
        "Agree on one practical goal for the next review period.",
        required = true,
    ),
    TeamPerformanceGuideItem(
        "quality.communication",
        "quality",
        "Communication quality",
        "Works well in the team and communicates clearly with colleagues.",
        "choice",
        required = true,
        scored = true,
    ),
    TeamPerformanceGuideItem(
        "quality.customer_care",
        "quality",
        "Customer care",
        "Provides timely, respectful service and prepares work to the expected quality.",
        "choice",
        required = true,
        scored = true,
    ),
    TeamPerformanceGuideItem(
        "quality.ownership",
        "quality",
        "Ownership quality",
        "Takes responsibility, supports colleagues and cares for the workplace.",
        "choice",
        required = true,
        scored = true,
    ),
    TeamPerformanceGuideItem(
        "quality.hygiene",
        "quality",
        "Hygiene",
        "Meets personal hygiene, uniform and workplace cleanliness standards.",
        "choice",
        required = true,
        scored = true,
    ),
    TeamPerformanceGuideItem(
        "quality.guidelines",
        "quality",
        "Guidelines",
        "Follows recipes, standards, training and operating procedures.",
        "choice",
        required = true,
        scored = true,
    ),
    TeamPerformanceGuideItem(
        "evidence.example",
        "evidence",
        "Notes",
        "Keep any additional observations or context that support this interview, if useful.",
    ),
    TeamPerformanceGuideItem(
        "summary.manager",
        "summary",
        "Manager summary",
        "Summarize the interview and the manager's overall view.",
        required = true,
    ),
    TeamPerformanceGuideItem(
        "review.final",
        "review",
        "Review and save",
        "Review every answer before completing the interview.",
        "review",
    ),
)

/**
 * Each id appears once, so `moduleDefinition` finds at most one match per id. The ROSTER and
 * SHIFT_PLANNER ids share the label "Shift Planner". Some entries pass a fourth argument of true
 * and the rest leave it out.
 */
val moduleDefinitions = listOf(
    ModuleDefinition("FATIMA_AI", "FATIMA AI", "AI"), ModuleDefinition("NFC", "CHECK-IN / CHECK-OUT", "NFC"),
    ModuleDefinition("PRESENT", "Present Employees", "PEOPLE"), ModuleDefinition("CHECK", "QR CODE Check IN/OUT", "QR"),
    ModuleDefinition("QR_DISPLAY", "DYNAMIC QR CODE", "QR"), ModuleDefinition("COMMAND", "Command", "COMMAND"),
    ModuleDefinition("SETUP", "Setup", "SETUP", true), ModuleDefinition("HR", "HR", "HR", true),
    ModuleDefinition("OPS", "Operations", "OPS", true), ModuleDefinition("TRICHAT", "TRICHAT", "CHAT"),
    ModuleDefinition("OPERATION_CHAT", "OPERATION Chat", "CHAT"),
    ModuleDefinition("ROSTER", "Shift Planner", "CALENDAR", true),
    ModuleDefinition("ROSTER_BOARD", "ROSTER BOARD", "CALENDAR", true), ModuleDefinition("SHIFT_PLANNER", "Shift Planner", "CALENDAR", true),
    ModuleDefinition("SHIFT_REPORT", "SHIFT REPORT", "CALENDAR"), ModuleDefinition("SUPPORT", "SUPPORT", "SUPPORT"),
    ModuleDefinition("MY_ROSTER", "My Roster", "CALENDAR"), ModuleDefinition("SHIFTS", "Shifts Setup", "CLOCK", true),
    ModuleDefinition("PERFORMANCE", "Performance", "PERFORMANCE", true),
    ModuleDefinition("TEAM_PERFORMANCE", "Team Performance", "PERFORMANCE", true),
    ModuleDefinition("OPERATION_EVALUATION", "OPERATION EVALUATION", "PERFORMANCE", true),
    ModuleDefinition("MY_PERFORMANCE", "My Performance", "PERFORMANCE"),
    ModuleDefinition("FINES", "FINES", "FINES", true),
    ModuleDefinition("MY_FINES", "My Fines", "FINES"), ModuleDefinition("ATTENDANCE", "Attendance", "ATTENDANCE", true),
    ModuleDefinition("ATTENDANCE_CORRECTIONS", "ATTENDANCE CORRECTIONS", "ATTENDANCE", true),
    ModuleDefinition("MANAGER_CHECKIN", "MANAGER CHECK-IN", "ATTENDANCE", true),
    ModuleDefinition("REPORTS", "Payroll Report", "REPORTS"),
    ModuleDefinition("FIN", "Finance", "FINANCE", true),
    ModuleDefinition("MKT", "Marketing", "MARKETING", true), ModuleDefinition("ORG", "Organization", "ORG", true),
    ModuleDefinition("LIBRARY", "Learning & Training", "LEARNING"),
    ModuleDefinition("AI_USAGE_COSTS", "AI Usage & Costs", "REPORTS"),
    ModuleDefinition("COMPANY_BACKUPS", "Company Backups", "SECURITY"),
    ModuleDefinition("SECURITY", "Security", "SECURITY"), ModuleDefinition("PASSWORDS", "Passwords", "SECURITY", true),
    ModuleDefinition("HELP", "Help", "HELP"), ModuleDefinition("ADMIN", "Access Control", "ACCESS", true),
)

/**
 * The password is checked with `isNotEmpty` but the username with `isNotBlank`, so a password made
 * only of spaces passes while such a username does not.
 */
fun newEmployeeLoginInputIsComplete(username: String, password: String): Boolean =
    username.isNotBlank() && password.isNotEmpty()

/**
 * A null user gives false because the safe call yields null, which is not equal to true. Both
 * conditions must hold: "PERFORMANCE" in nav, and the username, compared case-insensitively,
 * listed in `performanceQualityTeamEvaluators`.
 */
fun canEditPerformance(user: CsoUser?): Boolean =
    user?.nav?.contains("PERFORMANCE") == true &&
        performanceQualityTeamEvaluators.any { it.first == user.username.lowercase() }

// Overlays each person's identity fields onto the matching attendance entry (matched by "id").
fun companyAttendancePeople(modules: JsonObject): List<JsonObject> {
    // Gives an empty id when "id" is missing or is not a primitive, so all entries without an id
    // share the same key.
    fun id(item: JsonObject) = (item["id"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    // A missing "people" array gives an empty list, and elements that are not objects are skipped.
    val people = (modules["people"] as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        .orEmpty()
    val attendancePeople = ((modules["attendance"] as? JsonObject)?.get("people") as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        .orEmpty()
    // When ids repeat, `associateBy` keeps the last attendance entry for each id.
    val attendanceById = attendancePeople.associateBy { id(it) }
    val identityKeys = listOf(
        "id", "username", "employeeId", "name", "fullName", "initials",
        "title", "role", "team", "branch", "parent",
    )
    // The output follows the order of "people". A person with no attendance match is returned
    // unchanged, and attendance entries with no matching person are dropped.
    return people.map { person ->
        val attendance = attendanceById[id(person)] ?: return@map person
        val merged = attendance.toMutableMap()
        // Attendance fields form the base and the person's identity keys overwrite them. This
        // happens only for keys present on the person, and a key holding JSON null still
        // overwrites.
        identityKeys.forEach { key -> person[key]?.let { merged[key] = it } }
        JsonObject(merged)
    }
}

fun parsePayrollReportResponse(response: JsonObject?): PayrollReportSnapshot? {
    fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
    fun JsonObject.nested(key: String) = this[key] as? JsonObject
    fun JsonObject.rows(key: String) = (this[key] as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        .orEmpty()
    // Picks the root: a "snapshot" object first, then "report", then the response itself only if
    // it carries a non-blank generationId. A null response yields null.
    val snapshot = response?.let {
        it.nested("snapshot") ?: it.nested("report") ?: it.takeIf { root ->
            root.text("generationId").isNotBlank()
        }
    } ?: return null
    val generationId = snapshot.text("generationId")
    val monthKey = snapshot.text("monthKey")
    // A snapshot without both generationId and monthKey is rejected as a whole.
    if (generationId.isBlank() || monthKey.isBlank()) return null
    // Tries the keys in order and takes the first whose value parses as an Int. Keys that are
    // missing or non-numeric are skipped, negatives are clamped to 0, and 0 is returned if none
    // parse. For example {"plannedMinutes": "x", "planned": -5} gives 0.
    fun JsonObject.int(vararg keys: String): Int = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.intOrNull
    }?.coerceAtLeast(0) ?: 0
    fun JsonObject.long(vararg keys: String): Long = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.longOrNull
    }?.coerceAtLeast(0L) ?: 0L
    fun JsonObject.double(vararg keys: String): Double = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.doubleOrNull
    }?.coerceAtLeast(0.0) ?: 0.0
    // Unlike the clamped helpers, the optional readers keep negative values and return null when
    // nothing parses, so a missing value stays distinct from zero.
    fun JsonObject.optionalLong(vararg keys: String): Long? = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.longOrNull
    }
    fun JsonObject.optionalDouble(vararg keys: String): Double? = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.doubleOrNull
    }
    // Returns the first non-blank text among the keys, or an empty string.
    fun JsonObject.textAny(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
        text(key).takeIf(String::isNotBlank)
    }.orEmpty()

    // lateSeconds is used only when it is positive. Otherwise minutes are converted, so
    // lateSeconds 0 with lateMinutes 3 gives 180.
    val workRows = snapshot.rows("workRows").map { item ->
        PayrollWorkRow(
            personId = item.textAny("personId", "employeeId", "id"),
            name = item.textAny("name", "fullName", "employeeName"),
            plannedMinutes = item.int("plannedMinutes", "planned"),
            realMinutes = item.int("realMinutes", "real", "totalMinutes"),
            lateSeconds = item.long("lateSeconds")
                .takeIf { it > 0 } ?: (item.long("lateMinutes") * 60),
            absentDays = item.int("absentDays", "absenceDays"),
            offDays = item.int("offDays", "daysOff"),
            sickDays = item.int("sickDays"),
            salaryCutsTotalDsc = item.double("salaryCutsTotalDsc", "salaryCutsTotal", "dscTotal"),
        )
    }
    // Status is uppercased so that comparisons elsewhere do not depend on case. Optional numeric
    // fields stay null when they are absent.
    val salaryRows = snapshot.rows("salaryCutRows").map { item ->
        PayrollSalaryCutRow(
            personId = item.textAny("personId", "employeeId", "id"),
            name = item.textAny("name", "fullName", "employeeName"),
            dateKey = item.textAny("dateKey", "date"),
            calculatedDsc = item.optionalDouble("calculatedDsc"),
            effectiveDsc = item.optionalDouble("effectiveDsc", "dsc", "salaryCut"),
            status = item.textAny("status", "calculationStatus").uppercase(),
            lateSeconds = item.optionalLong("lateSeconds"),
            requiredArrivalAtMs = item.optionalLong("requiredArrivalAtMs"),
            effectiveCheckInAtMs = item.optionalLong("effectiveCheckInAtMs"),
            reason = item.textAny("reason", "detail"),
            source = item.textAny("source", "sourceDetail"),
        )
    }
    // A missing validation block becomes an empty object, which gives empty issue lists and the
    // status "UNKNOWN".
    val validationObject = snapshot.nested("validation") ?: JsonObject(emptyMap())
    // Accepts plain strings or objects; blank strings, JSON null and nested arrays are dropped. An
    // object with no usable message, detail or code uses its own JSON text as the message.
    fun JsonObject.issues(key: String): List<PayrollValidationIssue> =
        (this[key] as? JsonArray)?.mapNotNull { arrayItem ->
            when (arrayItem) {
                is JsonPrimitive -> arrayItem.contentOrNull
                    ?.takeIf(String::isNotBlank)?.let { PayrollValidationIssue(it) }
                is JsonObject -> {
                    val message = arrayItem.textAny("message", "detail", "code")
                        .ifBlank { arrayItem.toString() }
                    PayrollValidationIssue(
                        message = message,
                        employeeName = arrayItem.textAny("employeeName", "name"),
                        dateKey = arrayItem.textAny("dateKey", "date"),
                        shiftId = arrayItem.textAny("shiftId", "shift"),
                    )
                }
                else -> null
            }
        }.orEmpty()
    val validationStatus = validationObject.text("status").ifBlank { "UNKNOWN" }.uppercase()
    // Exports on the top-level response take precedence over exports inside the snapshot.
    val exportObjects = response?.nested("exports") ?: snapshot.nested("exports")
    // Only pdf, xlsx and csv are considered. A format is kept only when its path is non-blank, and
    // fileName may be empty.
    val exports = listOf("pdf", "xlsx", "csv").mapNotNull { format ->
        val item = exportObjects?.nested(format) ?: return@mapNotNull null
        val path = item.text("path")
        val fileName = item.text("fileName")
        path.takeIf(String::isNotBlank)?.let { format to PayrollExportRef(it, fileName) }
    }.toMap()
    // generatedAtMs is taken from a numeric generatedAtMs, then from generatedAt holding
    // epoch-millisecond digits, then from generatedAt parsed as an ISO-8601 instant, and is 0 if
    // all three fail.
    return PayrollReportSnapshot(
        generationId = generationId,
        monthKey = monthKey,
        generatedAtMs = snapshot.optionalLong("generatedAtMs")
            ?: snapshot.textAny("generatedAt").toLongOrNull()
            ?: snapshot.text("generatedAt").let { value ->
                runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
            },
        status = snapshot.textAny("status").ifBlank { "NEEDS_REVIEW" }.uppercase(),
        employeeCount = snapshot.int("employeeCount").takeIf { it > 0 } ?: workRows.size,
        workRows = workRows,
        salaryCutRows = salaryRows,
        validation = PayrollValidation(
            status = validationStatus,
            errors = validationObject.issues("errors"),
            warnings = validationObject.issues("warnings"),
            checks = validationObject.issues("checks"),
        ),
        exports = exports,
    )
}

/**
 * Returns null when no update is demanded: no policy, a minimumBuild of 0 or less, or a current
 * build already at the minimum. For example, current 41 against minimum 42 requires an update,
 * while 42 against 42 does not.
 */
fun androidUpdateRequirement(
    currentBuild: Int,
    policy: CsoPlatformReleasePolicy?,
): AndroidUpdateRequirement? {
    val minimumBuild = policy?.minimumBuild ?: return null
    if (minimumBuild <= 0 || currentBuild >= minimumBuild) return null
    // An update URL without an HTTPS prefix cancels the requirement, while a non-HTTPS fallback
    // URL only becomes empty.
    val updateUrl = policy.updateUrl.takeIf { it.startsWith("https://") } ?: return null
    return AndroidUpdateRequirement(
        minimumBuild = minimumBuild,
        minimumVersion = policy.minimumVersion,
        updateUrl = updateUrl,
        fallbackUrl = policy.fallbackUrl.takeIf { it.startsWith("https://") }.orEmpty(),
        fallbackChannel = policy.fallbackChannel,
    )
}

/**
 * An unknown id gets a placeholder definition that uses the id as its label with the "MODULE"
 * category, so callers never receive null.
 */
fun moduleDefinition(id: String) = moduleDefinitions.firstOrNull { it.id == id } ?: ModuleDefinition(id, id, "MODULE")
/**
 * Removes "MGR_ROSTER" and repeated ids, keeping the first occurrence and the original order.
 */
fun sanitizeNavigation(nav: List<String>) = nav.filterNot { it == "MGR_ROSTER" }.distinct()
/**
 * Virtual modules are inserted next to their source id, and the final `distinct` removes
 * duplicates when nav already lists them. For example [ROSTER, ROSTER_BOARD] expands to [ROSTER,
 * ROSTER_BOARD, ROSTER_BOARD] and ends as [ROSTER, ROSTER_BOARD].
 */
fun navigationWithVirtualModules(user: CsoUser): List<String> = buildList {
    sanitizeNavigation(user.nav).forEach { id ->
        when (id) {
            "ATTENDANCE" -> {
                add(id)
                // Both virtual attendance modules require edit rights on ATTENDANCE plus a listed
                // username. The two name sets share three names and differ in their fourth.
                if (user.editNav.contains("ATTENDANCE") &&
                    user.username.lowercase() in setOf("alex", "blake", "casey", "dana")
                ) add("ATTENDANCE_CORRECTIONS")
                if (user.editNav.contains("ATTENDANCE") &&
                    user.username.lowercase() in setOf("alex", "blake", "casey", "eli")
                ) add("MANAGER_CHECKIN")
            }
            "ROSTER" -> {
                add(id)
                add("ROSTER_BOARD")
            }
            "LIBRARY" -> {
                // FATIMA_AI is placed before LIBRARY rather than after it.
                add("FATIMA_AI")
                add(id)
            }
            "OPERATION_EVALUATION" -> {
                // OPERATION_EVALUATION stays only for this username with the role ceo, both
                // compared case-insensitively; for everyone else it is dropped.
                if (user.username.equals("alex", true) && user.role.equals("ceo", true)) add(id)
            }
            else -> add(id)
        }
    }
}.distinct()
/**
 * The preferred module wins only if it survives sanitizing, so "MGR_ROSTER" is never chosen. Next
 * comes the default module, then the first entry, and an empty string when the nav is empty.
 */
fun initialModule(nav: List<String>, preferred: String?, defaultModule: String): String {
    val safeNav = sanitizeNavigation(nav)
    return when {
        preferred != null && preferred in safeNav -> preferred
        defaultModule in safeNav -> defaultModule
        else -> safeNav.firstOrNull().orEmpty()
    }
}

fun requiresImmediateWorkScanConfirmation(
    resolvedAction: String,
    openCheckInAtMs: Long?,
    openBreakStartAtMs: Long?,
    nowMs: Long,
    confirmationWindowMs: Long = 120_000L,
): Boolean {
    // Only check-out and break-end are tied to an open start time, and any other action never
    // needs confirmation.
    val startedAt = when (resolvedAction) {
        "check_out" -> openCheckInAtMs
        "break_end" -> openBreakStartAtMs
        else -> null
    }
    // The elapsed time must fall within 0 to the window, inclusive. With check-in at 30000 and now
    // at 100000, 70000 ms is inside 120000, so confirmation is required. A start time in the
    // future, or a null one, gives false.
    return startedAt?.let { nowMs - it in 0..confirmationWindowMs } == true
}

/**
 * The armed action is passed through only while working and not on break; otherwise no action is
 * requested.
 */
fun requestedWorkScanAction(isWorking: Boolean, isOnBreak: Boolean, armedAction: String?): String? =
    if (isWorking && !isOnBreak) armedAction else null
