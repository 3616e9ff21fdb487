package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.PendingUpload

/**
 * Orders pending uploads by key; any element that is not a PendingUpload throws
 * ClassCastException.
 */
internal class HrPendingUploadKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as PendingUpload).key,
        (b as PendingUpload).key,
    )
}
