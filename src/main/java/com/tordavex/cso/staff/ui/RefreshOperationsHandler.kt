/*
 * Triggers an operations refresh on the view model for each incoming signal and ignores its Unit
 * payload.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class RefreshOperationsHandler(private val viewModel: CsoViewModel){
    suspend fun handle(signal: Unit): Unit {
        viewModel.refreshOperations()
    }
}
