// Stand-in, not the app's code: a Robolectric shadow of android.graphics.pdf.PdfDocument, which
// Robolectric (the app's host here) can't run. Each page is a legacy Canvas that records what the
// code draws; finishPage writes those rectangles and texts, at their places, sizes and colours, to a
// real PDF page through Apache PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pdf = PDDocument()
    // Debian's DejaVu Sans has the Cyrillic letters and the rouble sign that the app's texts use.
    private val font = PDType0Font.load(pdf, java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))

    // Skips the native document and its close guard.
    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    /**
     * Android's PdfDocument keeps everything the page canvas draws, in order. Here only rectangles
     * are written and then all texts, with one fixed font, no text alignment and colour alpha
     * dropped. So lines, paths and bitmaps are lost, and text always lies over every rectangle.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val height = page.info.pageHeight.toFloat()
        val drawn = shadowOf(page.canvas) as ShadowLegacyCanvas
        val target = PDPage(PDRectangle(page.info.pageWidth.toFloat(), height))
        pdf.addPage(target)
        PDPageContentStream(pdf, target).use { out ->
            fun colour(paint: Paint) = java.awt.Color(paint.color and 0xFFFFFF)
            for (i in 0 until drawn.rectPaintHistoryCount) {
                val rect = drawn.getDrawnRect(i)
                out.addRect(rect.left, height - rect.bottom, rect.right - rect.left, rect.bottom - rect.top)
                if (rect.paint.style == Paint.Style.STROKE) {
                    out.setStrokingColor(colour(rect.paint))
                    out.setLineWidth(rect.paint.strokeWidth)
                    out.stroke()
                } else {
                    out.setNonStrokingColor(colour(rect.paint))
                    out.fill()
                }
            }
            for (i in 0 until drawn.textHistoryCount) {
                val text = drawn.getDrawnTextEvent(i)
                out.beginText()
                out.setFont(font, text.paint.textSize)
                out.setNonStrokingColor(colour(text.paint))
                out.newLineAtOffset(text.x, height - text.y)
                out.showText(text.text)
                out.endText()
            }
        }
    }

    @Implementation
    fun writeTo(out: OutputStream) = pdf.save(out)

    @Implementation
    fun close() = pdf.close()
}
