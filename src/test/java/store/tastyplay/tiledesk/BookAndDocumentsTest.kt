/*
 * Robolectric tests of how the book file is guarded and of the exported documents. A stored book
 * that cannot be accepted stays locked, and backup returns its bytes untouched. The layout PDF and
 * cuts CSV of the default project named Кухня carry its figures. PDF text is read back page by
 * page with PDFBox.
 */
package store.tastyplay.tiledesk

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookAndDocumentsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val project = newTileProject().put("name", "Кухня").put("note", "Затирка серая")

    /**
     * Text is extracted one page at a time, so a test can check which page a line falls on.
     */
    private fun pages(pdf: ByteArray): List<String> = Loader.loadPDF(pdf).use { doc ->
        (1..doc.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc) }
    }

    /**
     * Writes the bytes as the book file before DeskBook is built, then asserts the book opened
     * locked with the unread-book error.
     */
    private fun stored(bytes: ByteArray) = File(context.filesDir, "desk-book-v1.json").writeBytes(bytes).let {
        DeskBook(context) { JSONObject().put("schema", 1) }.also { assertTrue(it.locked && it.error.startsWith("Книга не прочитана.")) }
    }

    @Test fun bookWithAnotherSchemaOrOverSizeIsLockedAndNeverOverwritten() {
        val other = """{"schema": 2}""".toByteArray()
        val book = stored(other)
        // A locked book refuses the save, and backup still returns the original bytes.
        assertFalse(book.save(JSONObject().put("schema", 1)))
        assertArrayEquals(other, book.backup())
        // Over 2,000,000 bytes the original is not read at all, for the book or for its copy.
        assertTrue(runCatching { stored(ByteArray(2_000_001) { ' '.code.toByte() }).backup() }.isFailure)
    }

    @Test fun layoutPdfHasTheFiguresAndThePageOfCuts() {
        val text = pages(tilePdf(project, tileResult(project)))
        assertEquals(2, text.size)
        // The 45 cells plus 10% make 49.5, rounded up to 50; 50 / 8 per box rounds up to 7 boxes,
        // 56 tiles.
        assertTrue(text[0].contains("Кухня") && text[0].contains("По раскладке: 45 шт.; с запасом 10%: 50 шт."))
        assertTrue(text[0].contains("Коробок: 7 по 8 шт.; покупка 56 шт.; 0,00 ₽") && text[0].contains("Примечание: Затирка серая"))
        // From the edge, 5 columns of 600 mm with 2 mm joints need 3008 mm, so the last column is
        // 592 wide. 8 rows of 302 mm use 2416 of 2500 mm, which leaves an 84 mm row. That gives 4
        // × 8 = 32 whole tiles and 4 + 8 + 1 cut ones.
        assertTrue(text[1].contains("600 × 84 — 4 шт.\n592 × 300 — 8 шт.\n592 × 84 — 1 шт."))
    }

    @Test fun cutsCsvListsWholeTilesAndEachCutWithDotDecimals() {
        val half = project.put("width", "2999,5")
        val rows = String(tileCutsCsv(half, tileResult(half))).removePrefix("\uFEFF").trim().split("\r\n")
        assertEquals("\"Проект\";\"Группа\";\"Ширина мм\";\"Высота мм\";\"Количество\";\"Способ\"", rows[0])
        assertEquals("\"Кухня\";\"Целая плитка\";\"600\";\"300\";\"32\";\"Без повторного использования обрезков\"", rows[1])
        // A width of 2999,5 shortens the last column to 591.5, which the CSV writes with a dot
        // although it was typed with a comma.
        assertEquals(listOf("600;84;4", "591.5;300;8", "591.5;84;1"), rows.drop(2).map { it.split(";").slice(2..4).joinToString(";").replace("\"", "") })
    }

    @Test fun kitPdfRunsOverPagesAndRefusesTooManyLines() {
        val text = pages(deskPdf("Список", List(100) { "Строка ${it + 1}" }))
        assertTrue(text.size > 2 && text[0].contains("Список") && text.last().contains("Строка 100"))
        // 6001 empty lines must be refused with this message rather than producing a document.
        assertEquals("Слишком много строк для документа", runCatching { deskPdf("Список", List(6001) { "" }) }.exceptionOrNull()?.message)
    }
}
