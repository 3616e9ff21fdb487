/*
 * A function value that passes the chosen language string to the view model unchanged.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class SetLanguageRef(private val viewModel: CsoViewModel): Function1<String, Unit>{
    override fun invoke(language: String): Unit {
        viewModel.setLanguage(language)
    }
}
