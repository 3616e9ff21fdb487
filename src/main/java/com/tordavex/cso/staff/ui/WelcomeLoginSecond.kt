/*
 * A callback that takes no arguments and calls openLogin with the preferences and route state it
 * holds.
 */
package com.tordavex.cso.staff.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class WelcomeLoginSecond(private val preferences: SharedPreferences, private val route: MutableState<WelcomeRoute>) : () -> Unit { override fun invoke() = openLogin(preferences, route) }
