/*
 * Adapts the view model's login call into a two-string function that takes the username, then the
 * password.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class LoginRef(private val viewModel: CsoViewModel): Function2<String, String, Unit>{
    override fun invoke(username: String, password: String): Unit {
        viewModel.login(username, password)
    }
}
