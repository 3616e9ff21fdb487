/*
 * Three load outcomes; Loading and Failed carry no value, so covariance lets them stand for any
 * ProtectedLoadState<T>.
 */
package com.tordavex.cso.staff.ui

internal sealed interface ProtectedLoadState<out T> {
    data object Loading : ProtectedLoadState<Nothing>
    data object Failed : ProtectedLoadState<Nothing>
    data class Ready<T>(val value: T) : ProtectedLoadState<T>
}
