package com.tordavex.cso.staff.data

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Byte-bounded LRU cache of decoded training images: at most 64 MiB or an eighth of the heap,
 * whichever is smaller.
 */
class TrainingMediaBitmaps : LruCache<String, Bitmap>(
    minOf(64L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L).toInt(),
) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
