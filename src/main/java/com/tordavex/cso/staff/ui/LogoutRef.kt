/*
 * Exposes the view model's logout as a plain no-argument function value.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class LogoutRef(private val viewModel: CsoViewModel): Function0<Unit>{
    override fun invoke(): Unit {
        viewModel.logout()
    }
}
