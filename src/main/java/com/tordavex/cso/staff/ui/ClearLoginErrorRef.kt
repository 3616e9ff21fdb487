/*
 * Wraps the view model's clear-login-error call as a no-argument function value.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class ClearLoginErrorRef(private val viewModel: CsoViewModel): Function0<Unit>{
    override fun invoke(): Unit {
        viewModel.clearLoginError()
    }
}
