/*
 * Carries one named, typed byte payload plus a callback for after saving.
 */
package store.tastyplay.tiledesk

data class DeskOutput(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val afterSaved: () -> Unit = {}
)
