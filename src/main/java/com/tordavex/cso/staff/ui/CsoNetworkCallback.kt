/*
 * Forwards network capability changes to the view model, signalling availability only for networks
 * it can use for internet.
 */
package com.tordavex.cso.staff.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.tordavex.cso.staff.data.CsoViewModel

class CsoNetworkCallback(
    private val viewModel: CsoViewModel
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Both capabilities are required, so an internet-capable network that is not yet validated
        // triggers nothing here.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            viewModel.onNetworkAvailable()
        }
    }
}
