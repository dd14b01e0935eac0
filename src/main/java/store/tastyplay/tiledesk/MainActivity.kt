/*
 * Registers the activity with ProUi before showing TileApp and removes it on destroy, so ProUi's
 * map doesn't keep it.
 */
package store.tastyplay.tiledesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        setContent {
            TileApp()
        }
    }

    override fun onDestroy() {
        ProUi.release(this)
        super.onDestroy()
    }
}
