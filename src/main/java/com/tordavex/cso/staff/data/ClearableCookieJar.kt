/*
 * An OkHttp CookieJar that implementers must also make able to clear its cookies.
 */
package com.tordavex.cso.staff.data

import okhttp3.CookieJar

interface ClearableCookieJar : CookieJar {
    fun clear()
}
