/*
 * Composes the whole tile workshop. It shows a list of saved projects from a DeskBook JSON
 * document, one open project with its computed figures, preview and PDF/CSV exports, and an About
 * page with the PRO state and the book copy. While draft is not null, the edit form is composed as
 * well. Every edit goes through change, which copies the book, edits its projects array and saves.
 * openId picks the open project by id, and draft holds the form's working JSON. Import replaces
 * the whole book with a picked file that has schema 1 and a projects array.
 */
package store.tastyplay.tiledesk

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the numeric project keys with their labels, in form order. The form stores what is
 * typed as strings, so "2999,5" is kept as text. Only reserve and perPack are turned into Int on
 * save.
 */
private val tileFields = listOf(
    "width" to "Ширина поверхности, мм", "height" to "Высота поверхности, мм",
    "tileWidth" to "Ширина плитки, мм", "tileHeight" to "Высота плитки, мм", "gap" to "Шов, мм",
    "reserve" to "Запас, %", "perPack" to "Плиток в коробке", "packPrice" to "Цена коробки, ₽",
)

@Composable
fun TileApp() {
    val context = LocalContext.current
    // The cast throws if the host is not a ComponentActivity; ProPurchase and ProUi need the
    // activity.
    val activity = context as ComponentActivity
    // The lambda builds a book of schema 1 with an empty projects array, the same shape the
    // importer demands.
    val book = rememberDeskBook { JSONObject().put("schema", 1).put("projects", JSONArray()) }
    val export = rememberDeskExporter()
    var about by remember { mutableStateOf(false) }
    // The project is held by id rather than by index, so a deleted or replaced project simply
    // shows the list again.
    var openId by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<JSONObject?>(null) }
    // This holds the message of the last refused save, shown at the top of the form; opening a
    // form clears it.
    var problem by remember { mutableStateOf("") }
    // Parsed once per saved document, so typing in the form does not rebuild the list and recompute the open layout.
    val projects = remember(book.document) { book.document.getJSONArray("projects").let { list -> List(list.length()) { list.getJSONObject(it) } } }

    // Every change edits a copy of the book; a failed save leaves book.error on screen.
    fun change(edit: (JSONArray) -> Unit): Boolean = book.copy().let { doc -> edit(doc.getJSONArray("projects")); book.save(doc) }

    val importer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A cancelled picker, or a result without a URI, leaves the book untouched.
        if (result.resultCode != Activity.RESULT_OK || uri == null) return@rememberLauncherForActivityResult
        // Any failure becomes null: a stream that cannot be opened, an oversized file, bad JSON, a
        // schema other than 1, or a missing projects array.
        val copy = runCatching {
            // A file over 2,000,000 bytes is not a copy, as DeskBook reads its own.
            val text = String(context.contentResolver.openInputStream(uri)!!.use(::deskRead), Charsets.UTF_8)
            // getJSONArray is called only so that it throws when projects is missing or is not an
            // array; its value is dropped.
            JSONObject(text).apply { require(getInt("schema") == 1); getJSONArray("projects") }
        }.getOrNull()
        // When the save fails, book.error shows instead of a toast and openId is kept. A
        // successful import clears openId, since the new book may not hold that id.
        if (copy == null) deskToast(context, "Файл не является копией книги; книга не изменена")
        else if (book.save(copy)) { openId = null; deskToast(context, "Копия книги загружена") }
    }

    DeskLayout("Плитка", if (about) "О приложении" else "Раскладка, запас, коробки и стоимость") {
        DeskAction(if (about) "К мастерской" else "О приложении и копия книги") { about = !about }
        if (book.error.isNotEmpty()) DeskNotice(book.error)
        if (about) {
            // This is keyed on ProUi.revision, so an activation in the offer dialog makes it check
            // again. active() verifies a signature, so it is not redone on every recomposition.
            val pro = remember(ProUi.revision) { ProPurchase(activity).active() }
            Text(if (pro) "${BuildConfig.PRO_NAME} активирован" else "${BuildConfig.PRO_NAME} не активирован", Modifier.padding(vertical = 6.dp))
            DeskAction("${BuildConfig.PRO_NAME}: ${BuildConfig.PRO_VALUE}") { ProUi.show(activity) }
            DeskAbout(book, export)
        } else Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The index is -1 when openId is null or no project has that id any more, and then the
            // list is shown.
            val index = projects.indexOfFirst { it.getString("id") == openId }
            if (index < 0) {
                // Every action that would save is disabled while the book is locked.
                DeskAction("Новый проект", !book.locked) { problem = ""; draft = newTileProject() }
                DeskAction("Импорт копии книги JSON", !book.locked) {
                    importer.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"))
                }
                if (projects.isEmpty()) DeskNotice("Сохранённых проектов пока нет")
                projects.forEach { p ->
                    DeskAction("${p.getString("name").ifEmpty { "Без названия" }} · ${p.getString("date")}") { openId = p.getString("id") }
                }
            } else {
                val project = projects[index]
                DeskAction("К списку проектов") { openId = null }
                Text(project.getString("name").ifEmpty { "Без названия" }, Modifier.padding(vertical = 6.dp), fontSize = 18.sp)
                // A stored project can still fail here, for example one from an imported copy,
                // whose projects are not checked on import. Its message then replaces the figures.
                val result = runCatching { tileResult(project) }
                result.exceptionOrNull()?.let { DeskNotice(it.message ?: "Проект не рассчитан") }
                result.getOrNull()?.let { r ->
                    DeskNotice(
                        "Поверхность: ${tileMillimetres(r.roomWidth)} × ${tileMillimetres(r.roomHeight)} мм, ${deskDecimal(r.area)} м²\n" +
                            "Плитка: ${tileMillimetres(r.tileWidth)} × ${tileMillimetres(r.tileHeight)} мм, шов ${tileMillimetres(r.gap)} мм\n" +
                            "По раскладке: ${r.cells.size} шт. (целых ${r.whole}, подрезанных ${r.cut})\n" +
                            "С запасом ${r.reserve}%: ${r.units} шт.\n" +
                            "Коробок: ${r.packs} по ${r.perPack} шт., покупка ${r.purchased} шт.\n" +
                            "Стоимость: ${deskMoney(r.cost)}",
                    )
                    TilePreview(r)
                    val title = "Плитка ${project.getString("date")}"
                    DeskAction("Сохранить схему PDF") { export(DeskOutput("$title.pdf", "application/pdf", tilePdf(project, r)), true) }
                    DeskAction("Сохранить подрезки CSV") { export(DeskOutput("$title.csv", "text/csv", tileCutsCsv(project, r)), true) }
                }
                // The copy made through toString is deep, so edits to the draft never touch the
                // shown project until it is saved.
                DeskAction("Изменить", !book.locked) { problem = ""; draft = JSONObject(project.toString()) }
                // remove uses the index in the fresh copy, which matches projects because both
                // come from the same book.document.
                DeskAction("Удалить", !book.locked) { if (change { it.remove(index) }) openId = null }
            }
        }
    }

    // Nothing below is composed while there is no draft.
    val edit = draft ?: return
    // Each edit stores a new JSONObject, because mutating the same object would not change the
    // state's value and would not recompose.
    fun set(key: String, value: Any) { draft = JSONObject(edit.toString()).put(key, value) }
    // The position is -1 for a new project, which is appended; otherwise the project replaces the
    // one at that position.
    val stored = projects.indexOfFirst { it.getString("id") == edit.getString("id") }
    DeskForm(if (stored < 0) "Новый проект" else "Изменить проект", { draft = null }, {
        // A whole-number field that is not a number becomes -1, so tileResult refuses it with its range message.
        val project = JSONObject(edit.toString()).put("name", deskName(edit.getString("name")))
            .put("reserve", edit.get("reserve").toString().trim().toIntOrNull() ?: -1)
            .put("perPack", edit.get("perPack").toString().trim().toIntOrNull() ?: -1)
        // This is the same check as the open view, so a project that fails here is never saved.
        val checked = runCatching { tileResult(project) }
        // The order matters: a refused check never reaches change, and a failed save keeps the
        // form open with book.error as its message.
        problem = when {
            checked.isFailure -> checked.exceptionOrNull()?.message ?: "Проверьте значения"
            !change { if (stored < 0) it.put(project) else it.put(stored, project) } -> book.error
            else -> { draft = null; openId = project.getString("id"); "" }
        }
    }) {
        if (problem.isNotEmpty()) DeskNotice(problem)
        DeskField("Название", edit.getString("name"), { set("name", it) })
        tileFields.forEach { (key, label) -> DeskField(label, edit.get(key).toString(), { set(key, it) }, decimal = true) }
        // Any start other than "center" counts as the edge, and toggling writes one of the two
        // values.
        val center = edit.getString("start") == "center"
        DeskAction(if (center) "Начало раскладки: по центру" else "Начало раскладки: от края") { set("start", if (center) "edge" else "center") }
        DeskAction(if (edit.getBoolean("rotated")) "Плитка повёрнута на 90°" else "Плитка не повёрнута") { set("rotated", !edit.getBoolean("rotated")) }
        DeskField("Примечание", edit.getString("note"), { set("note", it) }, lines = 3)
    }
}

/** The room with its cells, scaled to fit; whole tiles and cut pieces in the colours of tilePdf. */
@Composable
fun TilePreview(r: TileResult) {
    Canvas(Modifier.fillMaxWidth().height(240.dp).padding(vertical = 6.dp).semantics { contentDescription = "Схема раскладки" }) {
        // The smaller ratio fits the room both ways. A room of 3_000_000 × 2_500_000 on a 1000 ×
        // 600 px canvas gives min(1000/3_000_000, 600/2_500_000) = 0.00024, so it is drawn 720 ×
        // 600 px.
        val scale = min(size.width / r.roomWidth, size.height / r.roomHeight)
        // The room is centred only across: left = (1000 − 720) / 2 = 140 in the example, and the
        // top stays at 0.
        val left = (size.width - r.roomWidth * scale) / 2
        drawRect(Color(0xFFD0D8DE), Offset(left, 0f), Size(r.roomWidth * scale, r.roomHeight * scale))
        r.cells.forEach { c ->
            val at = Offset(left + c.x * scale, c.y * scale)
            val cell = Size(c.width * scale, c.height * scale)
            drawRect(if (c.whole) Color(0xFFD4E7F0) else Color(0xFFEABF74), at, cell)
            // The outline is drawn after the fill, so every cell's border stays visible as its
            // joint.
            drawRect(Color(0xFF284050), at, cell, style = Stroke(1f))
        }
    }
}
