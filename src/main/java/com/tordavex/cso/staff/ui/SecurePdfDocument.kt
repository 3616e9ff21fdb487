package com.tordavex.cso.staff.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Copies the bytes to a temp file because PdfRenderer needs a seekable descriptor.
 */
internal class SecurePdfDocument(cacheDir: File, bytes: ByteArray) : AutoCloseable {
    private val file = File.createTempFile("cso-protected-pdf-", ".pdf", cacheDir).apply {
        writeBytes(bytes)
    }
    private val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // Bytes that are no PDF fail here, before close can be called, so the copy is released at once.
    private val renderer = runCatching { PdfRenderer(descriptor) }.getOrElse { descriptor.close(); file.delete(); throw it }
    val pageCount: Int get() = renderer.pageCount

    @Synchronized
    fun render(index: Int): Bitmap {
        // Out-of-range indexes are clamped to the first or last page; a document with zero pages
        // still fails here.
        val page = renderer.openPage(index.coerceIn(0, pageCount - 1))
        return page.use {
            val width = 1_200
            // Keeps the page aspect ratio at a fixed 1200 px width, never below one pixel high.
            val height = (width.toFloat() * it.height / it.width).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // Page content may be transparent; a white fill keeps it readable on dark
                // backgrounds.
                eraseColor(Color.WHITE)
                it.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
    @Synchronized
    override fun close() {
        // Shares the lock with render so the renderer is never closed while a page is open.
        renderer.close(); descriptor.close(); file.delete()
    }
}
