/*
 * Registers each non-null push token with the view model; a null token is dropped silently.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class RegisterPushTokenHandler(private val viewModel: CsoViewModel){
    suspend fun handle(token: String?): Unit {
        if (token != null) {
            viewModel.registerPushToken(token)
        }
    }
}
