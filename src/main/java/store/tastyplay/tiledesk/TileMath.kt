/*
 * Computes a straight tile layout for a rectangular surface from a JSON project, then exports it
 * as a PDF report and a CSV list of cut pieces. tileResult reads the millimetre fields, converts
 * them to whole micrometres as Long and builds a grid of cells clipped to the surface. tilePdf and
 * tileCutsCsv both take the project JSON together with the TileResult made from it. newTileProject
 * builds a project holding every key that tileResult reads.
 */
package store.tastyplay.tiledesk

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

/**
 * Turns micrometres into millimetre text with a comma separator: 600000 gives "600" and 2500 gives
 * "2,5".
 */
fun tileMillimetres(n: Long): String = BigDecimal(n).divide(BigDecimal("1000")).stripTrailingZeros().toPlainString().replace('.', ',')

// Reads a millimetre value, checks it against [low, high] and returns it in micrometres.
private fun micron(o: JSONObject, key: String, low: String, high: String): Long {
    val v = deskNumber(o.getString(key)) ?: error("Укажите числовые размеры")
    require(v >= BigDecimal(low) && v <= BigDecimal(high)) { "Размеры поверхности: 100–30000 мм; плитка: 20–3000 мм; шов: 0–20 мм." }
    // longValueExact throws if a fraction of a micrometre is left, so a value with more than three
    // decimal places is rejected here.
    return v.multiply(BigDecimal("1000")).longValueExact()
}

/**
 * Ceiling division for positive operands: ceilDiv(7, 3) is 3.
 */
private fun ceilDiv(a: Long, b: Long): Long = (a + b - 1) / b

fun tileResult(o: JSONObject): TileResult {
    val roomWidth = micron(o, "width", "100", "30000")
    val roomHeight = micron(o, "height", "100", "30000")
    // When rotated, the two tile keys are swapped, so everything below works in the laid
    // orientation.
    val tileWidth = micron(o, if (o.getBoolean("rotated")) "tileHeight" else "tileWidth", "20", "3000")
    val tileHeight = micron(o, if (o.getBoolean("rotated")) "tileWidth" else "tileHeight", "20", "3000")
    val gap = micron(o, "gap", "0", "20")
    val reserve = o.getInt("reserve")
    val perPack = o.getInt("perPack")
    require(reserve in 0..50 && perPack in 1..1000) { "Запас: 0–50%; в упаковке: 1–1000 целых плиток." }
    val packPrice = deskNumber(o.getString("packPrice")) ?: error("Введите неотрицательную цену коробки до 100 млн ₽")
    require(o.getString("start") in setOf("edge", "center"))
    val pitchX = tileWidth + gap
    val pitchY = tileHeight + gap
    // One gap is added because the last tile needs no gap after it. For 3000 mm, a 600 mm tile and
    // a 2 mm gap: 3002000 / 602000 rounds up to 5 columns, which span 3008 mm.
    val colsLong = ceilDiv(roomWidth + gap, pitchX)
    val rowsLong = ceilDiv(roomHeight + gap, pitchY)
    // The cap is checked on the Long product before the counts are narrowed to Int.
    require(colsLong * rowsLong <= 20_000) { "В такой схеме больше 20000 плиток. Для этой версии уменьшите поверхность или увеличьте размер плитки." }
    val cols = colsLong.toInt()
    val rows = rowsLong.toInt()
    val contentWidth = cols * tileWidth + (cols - 1) * gap
    val contentHeight = rows * tileHeight + (rows - 1) * gap
    // With a centred start, an overshoot is split across both sides and gives a negative offset.
    // The 3008 mm span in 3000 mm gives -4000 µm. An edge start leaves the whole overshoot at the
    // right and bottom.
    val startX = if (o.getString("start") == "center") (roomWidth - contentWidth) / 2 else 0L
    val startY = if (o.getString("start") == "center") (roomHeight - contentHeight) / 2 else 0L
    val cells = buildList {
        for (r in 0 until rows) for (c in 0 until cols) {
            val x = startX + c * pitchX
            val y = startY + r * pitchY
            val cellX = max(0L, x)
            val cellY = max(0L, y)
            val right = min(roomWidth, x + tileWidth)
            val bottom = min(roomHeight, y + tileHeight)
            // Drops a tile whose clipped extent is empty, such as a column that starts in the gap
            // at or beyond the surface edge.
            if (right <= cellX || bottom <= cellY) continue
            val w = right - cellX
            val h = bottom - cellY
            // A cell counts as whole only if neither dimension was clipped.
            add(TileCell(cellX, cellY, w, h, w == tileWidth && h == tileHeight))
        }
    }
    require(cells.isNotEmpty())
    return TileResult(roomWidth, roomHeight, tileWidth, tileHeight, gap, cells, reserve, perPack, packPrice)
}

/**
 * Sizes and price are stored as strings because tileResult reads them with getString and
 * deskNumber. Reserve and perPack are stored as ints.
 */
fun newTileProject() = JSONObject().put("id", deskId()).put("name", "").put("date", LocalDate.now().toString()).put("width", "3000").put("height", "2500").put("tileWidth", "600").put("tileHeight", "300").put("gap", "2").put("reserve", 10).put("perPack", 8).put("packPrice", "0").put("start", "edge").put("rotated", false).put("note", "")

fun tilePdf(project: JSONObject, r: TileResult): ByteArray {
    val doc = PdfDocument()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = Color.rgb(31, 48, 64)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val heading = Paint(paint).apply {
        textSize = 18f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    try {
        // 595 × 842 points is an A4 page.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val canvas: Canvas = page.canvas
        canvas.drawText("Плитка: раскладка и запас", 35f, 38f, heading)
        var y = 65f
        // Wraps at 525 pt and advances the shared y. maxOf(1, …) keeps the loop moving even when a
        // single character is wider than the line.
        fun text(value: String) {
            var left = value
            while (left.isNotEmpty()) {
                val line = left.take(maxOf(1, paint.breakText(left, true, 525f, null)))
                canvas.drawText(line, 35f, y, paint)
                left = left.substring(line.length)
                y += 15f
            }
        }
        text(project.getString("name"))
        text("Дата: ${project.getString("date")}")
        text("Поверхность: ${tileMillimetres(r.roomWidth)} × ${tileMillimetres(r.roomHeight)} мм; ${deskDecimal(r.area)} м²")
        text("Плитка: ${tileMillimetres(r.tileWidth)} × ${tileMillimetres(r.tileHeight)} мм; шов ${tileMillimetres(r.gap)} мм")
        text("Начало: ${if (project.getString("start") == "center") "по центру" else "от края"}; целых ${r.whole}, краевых фрагментов ${r.cut}")
        text("По раскладке: ${r.cells.size} шт.; с запасом ${r.reserve}%: ${r.units} шт.")
        text("Коробок: ${r.packs} по ${r.perPack} шт.; покупка ${r.purchased} шт.; ${deskMoney(r.cost)}")
        y += 12f
        val available = 525f
        // Points per micrometre, chosen so the surface fits in 525 × 330 pt. For 3000 × 2500 mm
        // the height limit wins: 1.32e-4 gives a width of 396 pt, and left becomes 99.5.
        val scale = min(available / r.roomWidth, 330f / r.roomHeight)
        val left = 35f + (available - r.roomWidth * scale) / 2
        val top = y
        // Grey background for the surface. Tiles are painted over it, so the gaps show through.
        canvas.drawRect(left, top, left + r.roomWidth * scale, top + r.roomHeight * scale, Paint().apply { color = Color.rgb(208, 216, 222) })
        // Each cell is filled by whether it is whole, then outlined on top.
        r.cells.forEach { c ->
            canvas.drawRect(left + c.x * scale, top + c.y * scale, left + (c.x + c.width) * scale, top + (c.y + c.height) * scale, Paint().apply { color = if (c.whole) Color.rgb(212, 231, 240) else Color.rgb(234, 191, 116) })
            canvas.drawRect(left + c.x * scale, top + c.y * scale, left + (c.x + c.width) * scale, top + (c.y + c.height) * scale, Paint().apply { color = Color.rgb(40, 64, 80); style = Paint.Style.STROKE; strokeWidth = .35f })
        }
        // Skips the fixed 330 pt drawing band whatever height the surface actually took.
        y = top + 330f + 20f
        text("Голубые — целые; охра — подрезки. Прямая раскладка без вычетов проёмов.")
        text("Каждый краевой фрагмент учитывается как отдельная покупаемая плитка.")
        text("Повторное использование обрезков не рассчитано. Размеры задаёт пользователь.")
        // The note is flattened to a single line and cut to 240 characters before wrapping.
        val note = project.getString("note").replace('\n', ' ').take(240)
        if (note.isNotBlank()) text("Примечание: $note")
        doc.finishPage(page)
        // Cut-list pages are numbered from 2. cutPage stays null until next() opens the first one.
        var pageNumber = 2
        var cutPage: PdfDocument.Page? = null
        // Finishes the current cut-list page (if any) and starts a new one with its heading.
        fun next() {
            cutPage?.let { doc.finishPage(it) }
            cutPage = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber++).create())
            cutPage!!.canvas.drawText("Размеры краевых фрагментов, мм", 35f, 38f, heading)
            y = 70f
        }
        // Extra pages appear only when there are cut fragments. Rows sit 18 pt apart, and a new
        // page starts once y passes 790.
        if (r.cutGroups.isNotEmpty()) {
            next()
            r.cutGroups.forEach { (size, count) ->
                if (y > 790f) next()
                cutPage!!.canvas.drawText("${tileMillimetres(size.first)} × ${tileMillimetres(size.second)} — $count шт.", 35f, y, paint)
                y += 18f
            }
            // The last open page must be finished before writeTo.
            cutPage?.let { doc.finishPage(it) }
        }
        return ByteArrayOutputStream().also { doc.writeTo(it) }.toByteArray()
    } finally {
        // Releases the document even if drawing throws.
        doc.close()
    }
}

fun tileCutsCsv(project: JSONObject, r: TileResult): ByteArray {
    val rows = mutableListOf(listOf("Проект", "Группа", "Ширина мм", "Высота мм", "Количество", "Способ"))
    // The CSV swaps the commas back to dots in sizes. The first data row counts whole tiles, and
    // one row per cut group follows.
    rows += listOf(project.getString("name"), "Целая плитка", tileMillimetres(r.tileWidth).replace(',', '.'), tileMillimetres(r.tileHeight).replace(',', '.'), r.whole.toString(), "Без повторного использования обрезков")
    r.cutGroups.forEach { (size, n) -> rows += listOf(project.getString("name"), "Краевой фрагмент", tileMillimetres(size.first).replace(',', '.'), tileMillimetres(size.second).replace(',', '.'), n.toString(), "Каждый фрагмент — отдельная плитка") }
    return deskCsv(rows)
}
