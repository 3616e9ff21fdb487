/*
 * Names the three routes that the welcome flow switches between.
 */
package com.tordavex.cso.staff.ui

enum class WelcomeRoute { Welcome, Login, Demo }
