/*
 * Packages openLogin, together with its preferences and route state, as a callback that takes no
 * arguments.
 */
package com.tordavex.cso.staff.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class WelcomeLoginFirst(private val preferences: SharedPreferences, private val route: MutableState<WelcomeRoute>) : () -> Unit { override fun invoke() = openLogin(preferences, route) }
