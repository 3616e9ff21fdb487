// Stand-in for the CSO server's business and settings area (finance, marketing and the social media
// engine, AI usage, company backups, access control, setup roles, security audits, passwords), used
// by the tests and the start. "socialFeeds" in the seed stands in for the outside social platforms
// that an ingestion run reads.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.FinanceWriteRequest
import com.tordavex.cso.staff.data.MarketingWriteRequest
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class BusinessRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }

    // The session serves module data from db "modules", so the module views of this area are
    // derived there from their own seed keys and refreshed after every write.
    init { published() }

    override fun handle(call: StubCall): MockResponse? {
        val backup = Regex("/api/backups/([^/]+)/download").matchEntire(call.path)
        if (call.method == "GET" && backup != null) return gate(call, "COMPANY_BACKUPS") { download(call, backup.groupValues[1]) }
        return when (call.method to call.path) {
            "POST" to "/api/finance" -> gate(call, "FIN", edit = true) { saveFinance(call, it) }
            "GET" to "/api/marketing" -> gate(call, "MKT") { published() }
            "POST" to "/api/marketing" -> gate(call, "MKT", edit = true) { saveMarketing(call, it) }
            "GET" to "/api/social" -> gate(call, "MKT") { json(obj("ok" to true, "social" to socialSummary())) }
            "POST" to "/api/social/sources" -> gate(call, "MKT", edit = true) { saveSources(call) }
            "POST" to "/api/social/ingest" -> gate(call, "MKT", edit = true) { ingest() }
            "GET" to "/api/ai-usage" -> gate(call, "AI_USAGE_COSTS") { aiUsage(call) }
            "GET" to "/api/backups" -> gate(call, "COMPANY_BACKUPS") {
                val jobs = db.rows("companyBackups").reversed().map { JsonObject(it - "archive" - "token") }
                json(obj("ok" to true, "scopes" to JsonArray(backupScopes().map(::JsonPrimitive)), "jobs" to JsonArray(jobs)))
            }
            "POST" to "/api/backups" -> gate(call, "COMPANY_BACKUPS", edit = true) { createBackup(call, it) }
            "POST" to "/api/access" -> gate(call, "ADMIN", edit = true) { updateAccess(call) }
            "POST" to "/api/setup/roles" -> gate(call, "SETUP", edit = true) { saveRoles(call) }
            "GET" to "/api/security/login-attempts" -> gate(call, "SECURITY") { attempts("loginAttempts") }
            "GET" to "/api/security/screenshot-attempts" -> gate(call, "SECURITY") { attempts("screenshotAttempts") }
            "DELETE" to "/api/security/screenshot-attempts" -> gate(call, "SECURITY", edit = true) {
                val cleared = db.rows("screenshotAttempts").size
                db.data["screenshotAttempts"] = JsonArray(emptyList())
                json(obj("ok" to true, "cleared" to cleared))
            }
            "GET" to "/api/passwords" -> gate(call, "PASSWORDS", edit = true) { user ->
                json(obj("ok" to true, "accounts" to JsonArray(manageable(user).map(::account))))
            }
            "POST" to "/api/passwords/reset" -> gate(call, "PASSWORDS", edit = true) { resetPassword(call, it) }
            else -> null
        }
    }

    // Reading a module needs it in the user's nav; changing it needs it in editNav.
    private fun gate(call: StubCall, module: String, edit: Boolean = false, block: (JsonObject) -> MockResponse): MockResponse {
        val user = call.user ?: return apiError(401, "unauthorized")
        val granted = (user[if (edit) "editNav" else "nav"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        return if (module in granted) block(user) else apiError(403, "forbidden")
    }

    private fun saveFinance(call: StubCall, user: JsonObject): MockResponse {
        val record = decoder.decodeFromJsonElement<FinanceWriteRequest>(requireNotNull(call.body) { "invalid_json" })
        require(record.branch.isNotBlank() && record.status.isNotBlank()) { "branch_and_status_required" }
        date(record.date)
        val amounts = listOf(record.salesTotal, record.cashTotal, record.cardTotal, record.expenseTotal)
        require(amounts.all { it.isFinite() && it >= 0 }) { "invalid_amount" }
        val saved = decoder.encodeToJsonElement(record.copy(id = record.id.ifBlank { db.nextId("FIN") })).jsonObject
        upsert("finance", JsonObject(saved + ("updatedBy" to JsonPrimitive(user.text("username")))))
        return published()
    }

    private fun saveMarketing(call: StubCall, user: JsonObject): MockResponse {
        val task = decoder.decodeFromJsonElement<MarketingWriteRequest>(requireNotNull(call.body) { "invalid_json" })
        require(task.title.isNotBlank() && task.status.isNotBlank()) { "title_and_status_required" }
        if (task.dueDate.isNotBlank()) date(task.dueDate)
        val saved = decoder.encodeToJsonElement(task.copy(id = task.id.ifBlank { db.nextId("MKT") })).jsonObject
        upsert("marketingTasks", JsonObject(saved + ("updatedBy" to JsonPrimitive(user.text("username")))))
        return published()
    }

    private fun saveSources(call: StubCall): MockResponse {
        val sources = (requireNotNull(call.body?.get("sources") as? JsonArray) { "sources_required" }).map { it.jsonObject }.map { source ->
            val url = source.text("url").orEmpty().trim()
            val host = requireNotNull(url.takeIf { it.startsWith("https://") }?.toHttpUrlHost()) { "invalid_source_url" }
            obj("id" to (source.text("id")?.takeIf { it.isNotBlank() } ?: db.nextId("SRC")), "url" to url,
                "platform" to (source.text("platform")?.takeIf { it.isNotBlank() } ?: host.removePrefix("www.").substringBefore('.')))
        }
        db.data["social"] = JsonObject(social() + ("sources" to JsonArray(sources)))
        return json(obj("ok" to true, "social" to socialSummary()))
    }

    // A run reads each configured source from the platform stand-in; a source the platforms don't
    // know is recorded as unreachable rather than left out.
    private fun ingest(): MockResponse {
        val sources = (social()["sources"] as? JsonArray).orEmpty().map { it.jsonObject }
        if (sources.isEmpty()) return apiError(400, "no_sources")
        val feeds = (db.data["socialFeeds"] as? JsonObject).orEmpty()
        val now = System.currentTimeMillis()
        val metrics = sources.map { source ->
            val feed = feeds[source.text("url")] as? JsonObject
            obj("id" to source.text("id"), "label" to source.text("url"), "platform" to source.text("platform"),
                "status" to if (feed == null) "unreachable" else "collected",
                "followers" to (feed?.get("followers")?.jsonPrimitive?.long ?: 0), "posts" to (feed?.get("posts")?.jsonPrimitive?.long ?: 0),
                "collectedAtMs" to now)
        }
        val runs = (social()["runs"]?.jsonPrimitive?.long ?: 0) + 1
        db.data["social"] = JsonObject(social() + mapOf("latestMetrics" to JsonArray(metrics), "runs" to JsonPrimitive(runs), "lastRunAtMs" to JsonPrimitive(now)))
        return json(obj("ok" to true, "social" to socialSummary()))
    }

    private fun socialSummary(): JsonObject {
        val metrics = (social()["latestMetrics"] as? JsonArray).orEmpty().map { it.jsonObject }
        fun sum(key: String) = metrics.sumOf { it[key]?.jsonPrimitive?.long ?: 0 }
        val totals = obj("sources" to (social()["sources"] as? JsonArray).orEmpty().size, "followers" to sum("followers"),
            "posts" to sum("posts"), "runs" to (social()["runs"] ?: JsonPrimitive(0)))
        return JsonObject(social() + ("totals" to totals))
    }

    private fun social() = (db.data["social"] as? JsonObject).orEmpty()

    // Usage rows are grouped by the month they fell in on Cairo time, the month the app asks for.
    private fun aiUsage(call: StubCall): MockResponse {
        val month = parse("invalid_month") { YearMonth.parse(call.query["monthKey"].orEmpty()) }
        val rows = db.rows("aiUsage").filter { YearMonth.from(Instant.ofEpochMilli(it["atMs"]!!.jsonPrimitive.long).atZone(CAIRO)) == month }
        fun figures(group: List<JsonObject>, vararg label: Pair<String, Any?>) = obj(*label,
            "requests" to group.size,
            "inputTokens" to group.sumOf { it["inputTokens"]!!.jsonPrimitive.long },
            "outputTokens" to group.sumOf { it["outputTokens"]!!.jsonPrimitive.long },
            "costUsd" to Math.round(group.sumOf { it["costUsd"]!!.jsonPrimitive.double } * 10_000) / 10_000.0)
        val byFeature = rows.groupBy { it.text("feature") }.map { (feature, group) -> figures(group, "id" to feature, "label" to feature) }
        val byModel = rows.groupBy { it.text("model") }.map { (model, group) -> figures(group, "id" to model, "label" to model) }
        return json(obj("ok" to true, "monthKey" to month.toString(), "totals" to figures(rows),
            "byFeature" to JsonArray(byFeature), "byModel" to JsonArray(byModel)))
    }

    private fun createBackup(call: StubCall, user: JsonObject): MockResponse {
        val body = requireNotNull(call.body) { "invalid_json" }
        val scopes = body.strings("scopes").distinct()
        require(scopes.isNotEmpty() && backupScopes().containsAll(scopes)) { "invalid_scopes" }
        val from = parse("invalid_month") { YearMonth.parse(body.text("monthFrom").orEmpty()) }
        val to = parse("invalid_month") { YearMonth.parse(body.text("monthTo").orEmpty()) }
        require(!from.isAfter(to)) { "invalid_month_range" }
        val archive = archive(scopes, from, to)
        val token = UUID.randomUUID().toString()
        val job = obj("id" to db.nextId("BK"), "status" to "ready", "scopes" to JsonArray(scopes.map(::JsonPrimitive)),
            "monthFrom" to from, "monthTo" to to, "fileName" to "CSO_Backup_${from}_$to.zip", "sizeBytes" to archive.size,
            "createdBy" to user.text("username"), "createdAtMs" to System.currentTimeMillis())
        db.append("companyBackups", JsonObject(job + mapOf("archive" to JsonPrimitive(Base64.getEncoder().encodeToString(archive)), "token" to JsonPrimitive(token))))
        return json(obj("ok" to true, "job" to job, "downloadToken" to token))
    }

    // One JSON file per scope plus a manifest; dated rows outside the month range are left out,
    // rows without a date are kept whole.
    private fun archive(scopes: List<String>, from: YearMonth, to: YearMonth): ByteArray {
        fun inRange(row: JsonElement): Boolean {
            val month = (row as? JsonObject)?.let { it.text("monthKey") ?: it.text("date") }?.take(7) ?: return true
            return runCatching { YearMonth.parse(month) }.getOrNull()?.let { !it.isBefore(from) && !it.isAfter(to) } ?: true
        }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun entry(name: String, element: JsonElement) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(element.toString().toByteArray())
                zip.closeEntry()
            }
            entry("manifest.json", obj("scopes" to JsonArray(scopes.map(::JsonPrimitive)), "monthFrom" to from, "monthTo" to to))
            scopes.forEach { scope ->
                val data = db.data[scope]!!
                entry("$scope.json", if (data is JsonArray) JsonArray(data.filter(::inRange)) else data)
            }
        }
        return out.toByteArray()
    }

    private fun backupScopes() = db.data.keys.filter { it != "companyBackups" }.sorted()

    private fun download(call: StubCall, id: String): MockResponse {
        val job = db.rows("companyBackups").firstOrNull { it.text("id") == id } ?: return apiError(404, "backup_not_found")
        if (job.text("token") != call.query["token"]) return apiError(403, "invalid_download_token")
        val bytes = Base64.getDecoder().decode(job.text("archive"))
        return MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(bytes))
    }

    // Access lists are the nav/editNav that the user's next sign-in gets; edit rights need view.
    private fun updateAccess(call: StubCall): MockResponse {
        val body = requireNotNull(call.body) { "invalid_json" }
        val view = body.strings("view").distinct()
        val edit = body.strings("edit").distinct()
        require(view.none { it.isBlank() } && view.containsAll(edit)) { "edit_requires_view" }
        val target = db.user(body.text("username").orEmpty()) ?: return apiError(404, "user_not_found")
        updateUser(target, "nav" to JsonArray(view.map(::JsonPrimitive)), "editNav" to JsonArray(edit.map(::JsonPrimitive)))
        return published()
    }

    // A role still held by someone cannot be dropped from the list.
    private fun saveRoles(call: StubCall): MockResponse {
        val roles = requireNotNull(call.body?.get("roles") as? JsonObject) { "roles_required" }
            .mapValues { it.value.jsonPrimitive.content.trim() }.mapKeys { it.key.trim().lowercase() }
        require(roles.isNotEmpty() && roles.all { (code, title) -> code.matches(Regex("[a-z][a-z0-9_]*")) && title.isNotBlank() }) { "invalid_roles" }
        val held = db.users().mapNotNull { it.text("role") }.distinct().filterNot { it in roles }
        if (held.isNotEmpty()) return apiError(400, "role_in_use", obj("roles" to JsonArray(held.map(::JsonPrimitive))))
        db.data["setupRoles"] = JsonObject(roles.mapValues { JsonPrimitive(it.value) })
        return published()
    }

    private fun attempts(key: String) = json(obj("ok" to true, "attempts" to JsonArray(db.rows(key).reversed())))

    // A branch-scoped manager only reaches accounts of their own branch.
    private fun manageable(user: JsonObject) = db.users().filter { user.text("scope") != "branch" || it.text("branch") == user.text("branch") }

    private fun account(user: JsonObject) = obj("id" to user.text("username"), "username" to user.text("username"), "name" to user.text("name"),
        "title" to user.text("title"), "branch" to user.text("branch"), "passwordChangedAtMs" to user["passwordChangedAtMs"])

    private fun resetPassword(call: StubCall, user: JsonObject): MockResponse {
        val body = requireNotNull(call.body) { "invalid_json" }
        val username = body.text("username").orEmpty().trim()
        val target = manageable(user).firstOrNull { it.text("username").equals(username, ignoreCase = true) } ?: return apiError(404, "account_not_found")
        val password = body.text("newPassword").orEmpty()
        require(password.length >= 8) { "password_too_short" }
        updateUser(target, "password" to JsonPrimitive(password), "passwordChangedAtMs" to JsonPrimitive(System.currentTimeMillis()))
        return json(obj("ok" to true, "username" to target.text("username")))
    }

    private fun updateUser(target: JsonObject, vararg changes: Pair<String, JsonElement>) {
        db.data["users"] = JsonArray(db.users().map { if (it.text("username") == target.text("username")) JsonObject(it + changes) else it })
    }

    private fun upsert(key: String, row: JsonObject) {
        val rows = db.rows(key)
        db.data[key] = JsonArray(if (rows.any { it.text("id") == row.text("id") }) rows.map { if (it.text("id") == row.text("id")) row else it } else rows + row)
    }

    private fun published(): MockResponse {
        val modules = obj(
            "fin" to JsonArray(db.rows("finance")),
            "mkt" to JsonArray(db.rows("marketingTasks")),
            "setup" to obj("roles" to (db.data["setupRoles"] ?: JsonObject(emptyMap()))),
            "admin" to JsonArray(db.users().map { user ->
                obj("id" to user.text("username"), "username" to user.text("username"), "name" to user.text("name"),
                    "title" to user.text("title"), "view" to user["nav"], "edit" to user["editNav"])
            }),
        )
        db.data["modules"] = JsonObject((db.data["modules"] as? JsonObject).orEmpty() + modules)
        return json(obj("ok" to true, "modules" to modules))
    }

    private fun date(text: String) = parse("invalid_date") { LocalDate.parse(text) }

    private fun <T> parse(code: String, block: () -> T): T = runCatching(block).getOrElse { throw IllegalArgumentException(code) }

    private fun JsonObject.strings(key: String) = requireNotNull(this[key] as? JsonArray) { "${key}_required" }.map { it.jsonPrimitive.content }

    private fun String.toHttpUrlHost() = runCatching { java.net.URI(this).host }.getOrNull()?.takeIf { it.isNotBlank() }

    private companion object {
        val CAIRO: ZoneId = ZoneId.of("Africa/Cairo")
    }
}
