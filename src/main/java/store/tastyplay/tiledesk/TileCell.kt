/*
 * Holds a cell's position and size as Longs plus a whole flag.
 */
package store.tastyplay.tiledesk

data class TileCell(val x: Long, val y: Long, val width: Long, val height: Long, val whole: Boolean)
