/*
 * Shared helpers for the desk screens: parsing and formatting decimal input, a size-capped stream
 * read, Compose building blocks (page frame, notice card, text field, button, dialog form), and
 * exports to CSV, PDF and JSON through the system document picker. deskCsv and deskPdf turn rows
 * or lines into byte arrays, which are wrapped in a DeskOutput and handed to the function returned
 * by rememberDeskExporter. That function keeps the output in composition state while the picker is
 * open, writes it when a document comes back, and calls afterSaved only after a successful write.
 * DeskAbout connects book.backup() to the same exporter.
 */
package store.tastyplay.tiledesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Each call gives a new random UUID in its standard hyphenated text form.
 */
fun deskId() = UUID.randomUUID().toString()

fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    // A comma is accepted as the decimal separator, so " 12,5 " becomes "12.5" before matching.
    val text = value.trim().replace(',', '.')
    // One to nine integer digits and an optional one to three fraction digits; signs, exponents
    // and blanks fail and yield null, so "1.2345" and "-3" are rejected.
    if (!text.matches(Regex("\\d{1,9}(\\.\\d{1,3})?"))) return null
    // Nine digits can exceed the cap, so "100000000.5" is still rejected; with positive set, "0"
    // and "0,000" also return null.
    return text.toBigDecimalOrNull()?.takeIf { it <= BigDecimal("100000000") && (!positive || it > BigDecimal.ZERO) }
}

/**
 * Rounds half up to two places, so 12.345 shows as "12,35 ₽"; toPlainString keeps large values out
 * of exponent notation.
 */
fun deskMoney(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"

/**
 * stripTrailingZeros turns 12.500 into 12.5 and 100 into 1E+2, but toPlainString prints the latter
 * as "100".
 */
fun deskDecimal(value: BigDecimal) = value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Reads the whole stream in 8192-byte chunks, at most 2,000,000 bytes; a longer stream fails the
 * require before the buffer grows past that bound.
 */
fun deskRead(stream: InputStream): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        val read = stream.read(chunk)
        if (read < 0) break
        // Exactly 2,000,000 bytes still passes; the require throws IllegalArgumentException, and
        // the stream is never closed here, so closing stays with the caller.
        require(buffer.size() + read <= 2_000_000)
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}

/**
 * Trimming comes first, so surrounding blanks do not count toward the 120 characters.
 */
fun deskName(value: String) = value.trim().take(120)

fun deskToast(context: Context, value: String) = Toast.makeText(context, value, Toast.LENGTH_LONG).show()

@Composable
fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(context, seed) }
}

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF256375), background = Color(0xFFF7F8FA))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives the content whatever height the header leaves, so the header stays
            // fixed above it.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp), content = content)
        }
    }
}

@Composable
fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) { Text(text, Modifier.padding(12.dp), fontSize = 13.sp) }
}

@Composable
fun DeskField(label: String, value: String, change: (String) -> Unit, decimal: Boolean = false, lines: Int = 1) {
    OutlinedTextField(
        value,
        { change(it.take(if (lines > 1) 1200 else 120)) },
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = lines == 1,
        minLines = lines,
    )
}

@Composable
fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(action, Modifier.fillMaxWidth().padding(vertical = 3.dp), enabled = enabled) { Text(text) }
}

@Composable
fun DeskForm(title: String, close: () -> Unit, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        close,
        confirmButton = { TextButton(save) { Text("Сохранить") } },
        dismissButton = { TextButton(close) { Text("Отмена") } },
        title = { Text(title) },
        text = { Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()), content = content) },
    )
}

@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // The output waits here between launching the picker and receiving its result.
    var pending by remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending
        // Cleared before the result is checked, so a cancelled picker cannot leave stale output
        // for the next launch.
        pending = null
        val uri = result.data?.data
        // A cancel or a missing document ends silently, without a toast.
        if (result.resultCode != Activity.RESULT_OK || uri == null) return@rememberLauncherForActivityResult
        // The pending output lives only in memory and is gone when the activity was recreated
        // meanwhile: the picker's empty document is removed and the failure is shown.
        if (output == null) {
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
            deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
            return@rememberLauncherForActivityResult
        }
        val saved = runCatching {
            // A null stream becomes an error, so it is reported through the same failure toast as
            // a write exception.
            context.contentResolver.openOutputStream(uri, "w")?.use { it.write(output.bytes) }
                ?: error("Файл недоступен")
        }
        // afterSaved runs only after every byte has been written.
        if (saved.isSuccess) { output.afterSaved(); deskToast(context, "Файл сохранён") }
        if (saved.isFailure) deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
    }
    return { output, guarded ->
        val start = {
            pending = output
            launcher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = output.mime
                putExtra(Intent.EXTRA_TITLE, output.name)
            })
        }
        // A guarded export hands start to ProUi.guard instead of running it; this path requires
        // the context to be a ComponentActivity, otherwise the cast throws.
        if (guarded) ProUi.guard(context as ComponentActivity, "Сохранение документа", start) else start()
    }
}

// Formula-like cells get a leading apostrophe so spreadsheets read them as text; plain numbers stay as they are.
private fun deskCsvCell(value: String): String {
    // NUL characters are replaced with spaces before the check.
    val clean = value.replace('\u0000', ' ')
    // Only the first non-blank character counts; an empty cell gives null and is not flagged.
    val unsafe = clean.trimStart().firstOrNull().let { it == '=' || it == '+' || it == '-' || it == '@' }
    // Plain numbers such as "-12,5" match and keep their sign, while "-5x" becomes "'-5x".
    val number = clean.matches(Regex("-?\\d+(?:[.,]\\d+)?"))
    // Every cell is quoted and inner quotes are doubled, so semicolons and line breaks stay inside
    // the cell.
    return "\"" + (if (unsafe && !number) "'$clean" else clean).replace("\"", "\"\"") + "\""
}

fun deskCsv(rows: List<List<String>>): ByteArray =
    ("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(";") { deskCsvCell(it) } } + "\r\n").toByteArray()

fun deskPdf(title: String, lines: List<String>): ByteArray {
    // The line count is checked before any page is started.
    require(lines.size <= 6000) { "Слишком много строк для документа" }
    val doc = PdfDocument(); val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = 0xFF23313B.toInt(); typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    val heading = Paint(paint).apply { textSize = 17f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    // The nested functions share this state: the open page, its number and the baseline y of the
    // next line.
    var number = 0; var page: PdfDocument.Page? = null; var y = 0f
    // Finishes the open page, starts a new 595 by 842 point page, draws the header and the dated
    // page number, and resets y; a 121st page throws.
    fun next() {
        page?.let(doc::finishPage); number++
        require(number <= 120) { "Документ превышает 120 страниц" }
        page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create())
        page!!.canvas.drawText("Плитка", 38f, 30f, Paint(paint).apply { textSize = 9f })
        page!!.canvas.drawText("${LocalDate.now()} · $number", 450f, 817f, Paint(paint).apply { textSize = 9f })
        y = 62f
    }
    fun write(text: String, style: Paint = paint) {
        for (source in text.replace('\r', ' ').replace('\t', ' ').split('\n')) {
            var rest = source
            // Blank lines still take 16 points and may start a new page.
            if (rest.isEmpty()) { if (y + 16 > 785f) next(); y += 16f; continue }
            while (rest.isNotEmpty()) {
                // A new page starts when less than 22 points remain above the 785-point limit.
                if (y + 22 > 785f) next()
                // 519 is the page width minus two 38-point margins; forcing at least 1 keeps the
                // loop moving when a single glyph is wider than the line.
                var index = style.breakText(rest, true, 519f, null).coerceAtLeast(1)
                if (index < rest.length) {
                    // Steps back so a surrogate pair is never split across two lines.
                    if (index > 1 && rest[index - 1].isHighSurrogate()) index--
                    val space = rest.substring(0, index).lastIndexOf(' ')
                    // Breaks at the last space only if it lies in the second half; with a fit of
                    // 80, a space at 50 wins, but one at 30 leaves a hard break at 80.
                    if (space > index / 2) index = space
                }
                page!!.canvas.drawText(rest.substring(0, index), 38f, y, style)
                rest = rest.substring(index).trimStart(); y += if (style === heading) 23f else 17f
            }
        }
    }
    // finally closes the document even when a size check throws partway through.
    try {
        // After the title, a 10-point gap separates it from the body lines; page becomes null once
        // the last page is finished.
        next(); write(title, heading); y += 10f; lines.forEach(::write); page?.let(doc::finishPage); page = null
        return ByteArrayOutputStream().also(doc::writeTo).toByteArray()
    } finally { doc.close() }
}

@Composable
fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        DeskNotice("Рабочие данные и расчёты остаются на устройстве. Покупка PRO — через Lava; для оплаты и подтверждения доступа нужен интернет. Автоматической продуктовой аналитики и рекламы нет.")
        DeskAction("Сохранить копию книги JSON") {
            // runCatching also covers exceptions from book.backup(), which produce the toast
            // instead of a crash.
            val saved = runCatching { export(DeskOutput("store.tastyplay.tiledesk.book.json", "application/json", book.backup()), false) }
            if (saved.isFailure) deskToast(context, "Не удалось прочитать исходный файл")
        }
        DeskNotice("Копия — обычный файл без пароля. Сохраните её в личной папке перед удалением приложения. Импорт копии доступен в разделе мастерской.")
        DeskAction("Условия и конфиденциальность") {
            // Starting the view intent fails when no app can handle it; that failure produces a
            // toast.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps-pay/privacy"))) }
                .onFailure { deskToast(context, "Не удалось открыть браузер") }
        }
        Text("Поддержка: support@mail.example\nAndroidX и Jetpack Compose: Apache License 2.0. Версия 1.0.0.", Modifier.padding(vertical = 12.dp), fontSize = 13.sp)
    }
}
