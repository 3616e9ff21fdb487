/*
 * Wraps the view model's NFC login as a one-argument function value that passes each scan through
 * unchanged.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.NfcLoginScan

private class NfcLoginRef(private val viewModel: CsoViewModel): Function1<NfcLoginScan, Unit>{
    override fun invoke(scan: NfcLoginScan): Unit {
        viewModel.nfcLogin(scan)
    }
}
