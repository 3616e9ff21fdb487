/*
 * Adapts a per-poster content-type function to the index-based form by looking up the poster at
 * that index in items.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.TrainingMediaPoster

internal class TrainingPosterGridContentType(
    private val contentType: (TrainingMediaPoster) -> Any?, private val items: List<TrainingMediaPoster>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
