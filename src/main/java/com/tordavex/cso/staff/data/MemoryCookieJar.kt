package com.tordavex.cso.staff.data

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies live only in memory, grouped by request host, and vanish on clear or process exit.
 */
class MemoryCookieJar : ClearableCookieJar {
    private val cookies = ConcurrentHashMap<String, List<Cookie>>()

    // One save at a time: two responses merging into the same host entry would otherwise drop
    // one another's cookies.
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        // Cookies are keyed by name, domain and path so newer ones replace older ones.
        val existing = this.cookies[url.host].orEmpty()
            .filter { it.expiresAt > now }
            .associateBy { "${it.name}\u0000${it.domain}\u0000${it.path}" }
            .toMutableMap()

        // Incoming cookies overwrite stored ones with the same name, domain and path, and already
        // expired ones are dropped.
        cookies
            .filter { it.expiresAt > now }
            .forEach { cookie -> existing["${cookie.name}\u0000${cookie.domain}\u0000${cookie.path}"] = cookie }

        // Replaces the whole host entry, so expired cookies are pruned on each save.
        this.cookies[url.host] = existing.values.toList()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Expiry is rechecked at load time because entries are only pruned when a save happens.
        return cookies[url.host].orEmpty()
            .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
    }

    override fun clear() {
        cookies.clear()
    }
}
