/*
 * Builds and shows the PRO offer dialog for one activity. It has a key field, a check button that
 * passes the typed text to ProPurchase.activate, and a buy button that opens the shop page in a
 * browser. The buy button is added only when the build allows commerce. A successful activation
 * bumps ProUi.revision and shows a toast; a refused key only shows a toast.
 */
package store.tastyplay.tiledesk

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.activity.ComponentActivity

/** The PRO offer of one activity: name, value and price, the shop page and the licence key check. */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        val key = EditText(activity).apply { hint = "Ключ лицензии" }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(BuildConfig.PRO_NAME)
            .setMessage("${BuildConfig.PRO_VALUE_LONG}\n\nЦена: ${BuildConfig.PRO_PRICE_RUB} ₽")
            .setView(key)
            .setPositiveButton("Проверить ключ") { _, _ ->
                if (ProPurchase(activity).activate(key.text.toString())) {
                    // TileApp keys its licence check on this value, so the About page reads the
                    // licence again on its next composition.
                    ProUi.revision++
                    deskToast(activity, "${BuildConfig.PRO_NAME} активирован")
                } else {
                    deskToast(activity, "Ключ не подошёл")
                }
            }
            .setNegativeButton("Закрыть", null)
        if (BuildConfig.COMMERCE_READY) {
            dialog.setNeutralButton("Купить") { _, _ ->
                val page = Uri.parse(BuildConfig.COMMERCE_URL).buildUpon().appendQueryParameter("product", BuildConfig.PRO_PRODUCT).build()
                // startActivity throws when no app can open the page, for example when there is no
                // browser; runCatching turns that into a toast instead of a crash.
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, page)) }
                    .onFailure { deskToast(activity, "Не удалось открыть браузер") }
            }
        }
        dialog.show()
    }
}
