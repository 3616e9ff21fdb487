/*
 * Pending uploads are sorted by key in plain string order, so EX_10 comes before EX_2.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.PendingUpload

/**
 * Orders pending uploads by key.
 */
internal class HrPendingUploadKeyComparator : Comparator<PendingUpload> {
    override fun compare(a: PendingUpload, b: PendingUpload): Int = compareValues(
        a.key,
        b.key,
    )
}
