package com.tordavex.cso.staff.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * A MemoryCookieJar whose persistent cookies are also written to preferences, so a signed-in
 * session survives an app restart. Session cookies (no expiry) stay in memory only.
 */
class PersistentCookieJar(context: Context) : ClearableCookieJar {
    private val preferences = context.getSharedPreferences("cso_cookies", Context.MODE_PRIVATE)
    private val memory = MemoryCookieJar()

    init {
        preferences.all.forEach { (key, value) ->
            val url = HttpUrl.Builder().scheme("https").host(key.substringBefore('\u0000')).build()
            val cookie = (value as? String)?.let { Cookie.parse(url, it) } ?: return@forEach
            memory.saveFromResponse(url, listOf(cookie))
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        memory.saveFromResponse(url, cookies)
        val editor = preferences.edit()
        cookies.filter { it.persistent }.forEach { cookie ->
            editor.putString("${url.host}\u0000${cookie.name}\u0000${cookie.domain}\u0000${cookie.path}", cookie.toString())
        }
        editor.apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = memory.loadForRequest(url)

    override fun clear() {
        memory.clear()
        preferences.edit().clear().apply()
    }
}
