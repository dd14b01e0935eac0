/*
 * Derives every tile layout total once, at construction, from the cell list and the pricing
 * fields: whole and cut counts, tiles needed with a percentage reserve, packs, cost, room area,
 * and cut tiles grouped by size.
 */
package store.tastyplay.tiledesk

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.SortedMap

/** Результат раскладки плитки одним иммутабельным объектом. */
data class TileResult(
    val roomWidth: Long,
    val roomHeight: Long,
    val tileWidth: Long,
    val tileHeight: Long,
    val gap: Long,
    val cells: List<TileCell>,
    val reserve: Int,
    val perPack: Int,
    val packPrice: BigDecimal,
) {
    val whole = cells.count { it.whole }
    /**
     * Every cell that is not whole counts as cut.
     */
    val cut = cells.size - whole

    /** Число плиток с запасом reserve %, округлённое вверх. */
    val units: Long = (cells.size.toLong() * (reserve + 100) + 99) / 100
    /**
     * Rounds up to whole packs, e.g. 23 units at 10 per pack gives (23+9)/10 = 3; a perPack of 0
     * throws ArithmeticException.
     */
    val packs: Long = (units + perPack - 1) / perPack
    /**
     * This can exceed units, because only full packs are bought.
     */
    val purchased: Long = perPack.toLong() * packs
    /**
     * The product is rounded half-up to 2 decimal places.
     */
    val cost: BigDecimal = packPrice.multiply(BigDecimal(packs)).setScale(2, RoundingMode.HALF_UP)
    /**
     * Dividing by a power of ten always terminates, so the unscaled divide gives an exact result
     * without throwing.
     */
    val area: BigDecimal = BigDecimal(roomWidth).multiply(BigDecimal(roomHeight))
        .divide(BigDecimal("1000000000000"))

    /** Подрезанные плитки по размеру (w,h), от больших к меньшим. */
    val cutGroups: SortedMap<Pair<Long, Long>, Int> =
        cells.filter { !it.whole }.groupingBy { it.width to it.height }
            .eachCount()
            .toSortedMap(compareByDescending<Pair<Long, Long>> { it.first }
                .thenByDescending { it.second })
}
