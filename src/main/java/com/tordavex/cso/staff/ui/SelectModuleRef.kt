/*
 * A function value that forwards the chosen module name to the view model's module selection.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class SelectModuleRef(private val viewModel: CsoViewModel): Function1<String, Unit>{
    override fun invoke(module: String): Unit {
        viewModel.selectModule(module)
    }
}
