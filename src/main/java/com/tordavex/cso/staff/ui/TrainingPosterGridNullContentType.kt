/*
 * A content-type function that returns null for any item it is given.
 */
package com.tordavex.cso.staff.ui

internal object TrainingPosterGridNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
