// Stand-in for the phone's PDF engine, which Robolectric's legacy graphics lack: a shadow of
// android.graphics.pdf.PdfRenderer that reads the page count and page size from the PDF's own page
// objects and "renders" a blank page. Tests that open PDFs enable it with @Config(shadows = ...).
package com.tordavex.cso.staff.stub

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStub {
    @RealObject private lateinit var real: PdfRenderer
    internal var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // Like the real engine, anything that is not a PDF with pages is refused.
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val box = Regex("/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)").find(text)?.groupValues
        val size = box?.let { (it[3].toFloat() - it[1].toFloat()).toInt() to (it[4].toFloat() - it[2].toFloat()).toInt() } ?: (612 to 792)
        pages = List(Regex("/Type\\s*/Page(?!s)").findAll(text).count()) { size }
        if (pages.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation fun getPageCount(): Int = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class PdfPageStub {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<PdfRendererStub>(renderer).pages[index]
    }

    @Implementation fun getWidth(): Int = size.first
    @Implementation fun getHeight(): Int = size.second
    @Implementation fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit
    @Implementation fun close() = Unit
}
