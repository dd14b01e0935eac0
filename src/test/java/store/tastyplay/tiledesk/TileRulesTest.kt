/*
 * Plain JUnit tests of the rules. They cover tileResult's layout and refusal messages,
 * TileResult's rounding of units, boxes and cost, deskNumber's parsing, the money and decimal
 * formats, and deskCsv's quoting. Lengths in results are in thousandths of a millimetre, so a 600
 * mm tile is 600_000.
 */
package store.tastyplay.tiledesk

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TileRulesTest {
    /**
     * Overwrites the given fields on the default project and returns the message tileResult
     * throws, or null when it succeeds.
     */
    private fun refused(message: String, vararg changes: Pair<String, Any>) =
        assertEquals(message, runCatching { tileResult(newTileProject().apply { changes.forEach { (k, v) -> put(k, v) } }) }.exceptionOrNull()?.message)

    @Test fun layoutTurnsTheTileAndCentresTheCuts() {
        val turned = tileResult(newTileProject().put("rotated", true))
        assertEquals(300_000L to 600_000L, turned.tileWidth to turned.tileHeight)
        // 5 columns of 600 mm with 2 mm joints are 3008 mm wide: 4 mm overhang on each side.
        val centred = tileResult(newTileProject().put("start", "center")).cells.filter { it.y == 0L }
        // The centred start splits the 8 mm surplus, so both edge columns are 596 and the middle
        // three stay whole.
        assertEquals(listOf(596_000L, 600_000L, 600_000L, 600_000L, 596_000L), centred.map { it.width })
    }

    @Test fun layoutRefusesValuesOutsideItsRanges() {
        refused("Укажите числовые размеры", "gap" to "два")
        // The comma is read as a decimal point, and 19,999 mm is below the 20 mm tile minimum.
        refused("Размеры поверхности: 100–30000 мм; плитка: 20–3000 мм; шов: 0–20 мм.", "tileWidth" to "19,999")
        refused("Размеры поверхности: 100–30000 мм; плитка: 20–3000 мм; шов: 0–20 мм.", "gap" to "21")
        refused("Запас: 0–50%; в упаковке: 1–1000 целых плиток.", "reserve" to 51)
        refused("Запас: 0–50%; в упаковке: 1–1000 целых плиток.", "perPack" to 0)
        refused("Введите неотрицательную цену коробки до 100 млн ₽", "packPrice" to "-5")
        // A 30000 mm square of 100 mm tiles with no joint is 300 × 300 = 90000 cells, over the
        // 20000 limit.
        refused("В такой схеме больше 20000 плиток. Для этой версии уменьшите поверхность или увеличьте размер плитки.",
            "width" to "30000", "height" to "30000", "tileWidth" to "100", "tileHeight" to "100", "gap" to "0")
    }

    @Test fun resultRoundsUnitsPacksAndCostUpAndSortsCutsBySize() {
        val cells = List(20) { TileCell(0, 0, 600, 300, true) } +
            listOf(TileCell(0, 0, 200, 300, false), TileCell(0, 0, 600, 84, false), TileCell(0, 0, 600, 100, false))
        // Here reserve is 5 and perPack is 10: 23 cells × 1.05 = 24.15 gives 25. With the values
        // swapped, 25.3 would give 26.
        val r = TileResult(3_000_000, 2_500_000, 600, 300, 2, cells, 5, 10, BigDecimal("0.005"))
        // 25 / 10 per box rounds up to 3 boxes, 30 tiles.
        assertEquals(listOf(20, 3, 25, 3, 30), listOf(r.whole, r.cut, r.units.toInt(), r.packs.toInt(), r.purchased.toInt()))
        // 3 × 0.005 = 0.015, rounded up to the kopeck.
        assertEquals(BigDecimal("0.02"), r.cost)
        assertEquals(BigDecimal("7.5"), r.area.stripTrailingZeros())
        // Cuts are sorted by width and then by height, both largest first, not by area: 200 × 300
        // has the area of 600 × 100 but comes last.
        assertEquals(listOf(600L to 100L, 600L to 84L, 200L to 300L), r.cutGroups.keys.toList())
    }

    @Test fun numbersAcceptACommaAndRefuseSignsExtraDecimalsAndTheirBounds() {
        assertEquals(BigDecimal("12.5"), deskNumber(" 12,5 "))
        assertEquals(BigDecimal("100000000"), deskNumber("100000000"))
        assertNull(deskNumber("-1"))
        // Four decimals are refused; any fraction above 100000000 is out of bounds.
        assertNull(deskNumber("1,2345"))
        assertNull(deskNumber("100000000,001"))
        assertNull(deskNumber("0", positive = true))
        assertEquals("1234,57 ₽", deskMoney(BigDecimal("1234.567")))
        assertEquals("100", deskDecimal(BigDecimal("100.000")))
    }

    @Test fun csvQuotesCellsAndGuardsFormulas() {
        val csv = String(deskCsv(listOf(listOf("=SUM(A1)", " @x", "-12,5", "a \"b\""), listOf("+7"))))
        // Cells starting with =, + or @, even after spaces, get a leading apostrophe, but the
        // number -12,5 does not. Every cell is quoted with its inner quotes doubled, rows end in
        // CRLF, and a BOM leads.
        assertEquals("\uFEFF\"'=SUM(A1)\";\"' @x\";\"-12,5\";\"a \"\"b\"\"\"\r\n\"'+7\"\r\n", csv)
    }
}
