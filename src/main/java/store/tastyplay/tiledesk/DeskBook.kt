/*
 * Keeps a JSON book in app storage through AtomicFile, reading it once at construction and
 * exposing it and an error message as Compose state. A missing file falls back to seed, while a
 * file that fails to read or lacks schema 1 sets locked, which makes save refuse and makes backup
 * return the stored bytes. save checks and writes atomically, then replaces document.
 */
package store.tastyplay.tiledesk

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class DeskBook(private val context: Context, seed: () -> JSONObject) {
    private val atomic = AtomicFile(File(context.filesDir, FILE_NAME))
    private val loaded = runCatching {
        // Checking the .bak path too means a file still in AtomicFile's backup state is read, not
        // reseeded.
        if (atomic.baseFile.exists() || File(atomic.baseFile.path + ".bak").exists()) {
            // Anything over 2,000,000 bytes is treated as unreadable.
            JSONObject(String(atomic.openRead().use(::deskRead), Charsets.UTF_8)).apply {
                require(getInt("schema") == 1)
            }
        } else {
            null
        }
    }
    val locked = loaded.isFailure
    var document by mutableStateOf(loaded.getOrNull() ?: seed())
        private set
    var error by mutableStateOf(
        if (locked) {
            "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку."
        } else {
            ""
        },
    )
        private set

    fun save(value: JSONObject): Boolean {
        if (locked) return false
        val result = runCatching {
            require(value.getInt("schema") == 1)
            val bytes = value.toString(2).toByteArray()
            // Matches the size limit applied when reading.
            require(bytes.size <= 2_000_000)
            var stream: FileOutputStream? = null
            try {
                stream = atomic.startWrite()
                stream.write(bytes)
                atomic.finishWrite(stream)
            } catch (e: Exception) {
                // stream stays null when startWrite itself threw, leaving nothing for failWrite to
                // roll back.
                if (stream != null) {
                    atomic.failWrite(stream)
                }
                throw e
            }
        }
        if (result.isFailure) {
            error = "Не удалось сохранить книгу. Проверьте место на устройстве."
            return false
        }
        // Parsing from text gives document its own copy, so later edits to the caller's value
        // don't reach it.
        document = JSONObject(value.toString())
        error = ""
        return true
    }

    fun copy(): JSONObject = JSONObject(document.toString())

    fun backup(): ByteArray = if (locked) {
        // Hand back the original unreadable file untouched
        atomic.openRead().use(::deskRead)
    } else {
        document.toString(2).toByteArray()
    }

    private companion object {
        const val FILE_NAME = "desk-book-v1.json"
    }
}
