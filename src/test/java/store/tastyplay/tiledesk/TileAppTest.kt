/*
 * Drives MainActivity's Compose UI under Robolectric. Helpers click (scrolling first), type into
 * labelled fields and save projects. pick answers the document picker through the activity's
 * shadow, and the content resolver's shadow supplies the stream behind the URI. The tests cover a
 * project's figures and their survival across recreate, refusal messages, edit and delete, copy
 * export and import, a locked unreadable book, the privacy link, PRO gating of documents, and the
 * PRO offer's shop link and key checks.
 */
package store.tastyplay.tiledesk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TileAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) {
        // Scrolls first where the node lies in a scrolled column.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        // Waiting lets the next lookup see the recomposed screen and any started activity or
        // toast.
        rule.waitForIdle()
    }

    /**
     * The field is found by its label text, and its whole value is replaced.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /**
     * Opens the form, fills the name and the given labelled fields, and saves; every other field
     * keeps the value newTileProject gave it.
     */
    private fun saveProject(name: String, vararg values: Pair<String, String>) {
        click("Новый проект")
        type("Название", name)
        values.forEach { (label, value) -> type(label, value) }
        click("Сохранить")
    }

    /** Answers the document picker that the app started last with [uri]; returns the picker's intent. */
    private fun pick(uri: Uri): Intent {
        // This takes the last intent started for a result, so it must follow the click that opened
        // the picker.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The app's result handler runs as if the user had chosen uri, then reads or writes
        // through the stream registered on the resolver's shadow.
        shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        return started
    }

    private fun savedCopy(): ByteArray {
        click("О приложении и копия книги")
        click("Сохранить копию книги JSON")
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://picker/copy.json")
        // Registering after the click is enough, because the stream is opened only when pick
        // delivers the result.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(uri).action)
        return out.toByteArray()
    }

    private fun importCopy(bytes: ByteArray) {
        click("Импорт копии книги JSON")
        val uri = Uri.parse("content://picker/import.json")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(uri).action)
    }

    @Test fun startsOnTheWorkshopWithAnEmptyBook() {
        // Collects every text on screen in tree order, so the first one is the layout's title.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println(texts.joinToString("\n"))
        assertEquals("Плитка", texts.first())
        assertTrue("Новый проект" in texts && "Сохранённых проектов пока нет" in texts)
    }

    @Test fun savedProjectShowsItsFiguresAndPreviewAndStaysAfterRestart() {
        // 1250,5 × 7 boxes = 8753,50 ₽. The other figures are those of newTileProject's default
        // room and tiles.
        saveProject("Кухня", "Цена коробки, ₽" to "1250,5")
        shows("Поверхность: 3000 × 2500 мм, 7,5 м²")
        shows("По раскладке: 45 шт. (целых 32, подрезанных 13)")
        shows("С запасом 10%: 50 шт.")
        shows("Коробок: 7 по 8 шт., покупка 56 шт.")
        shows("Стоимость: 8753,50 ₽")
        rule.onNodeWithContentDescription("Схема раскладки").assertExists()

        // Recreate rebuilds the activity, so the project must come back from the book file. The
        // list entry is "name · date", and the test expects a new project to carry today's date.
        rule.activityRule.scenario.recreate()
        click("Кухня · " + java.time.LocalDate.now())
        shows("Плитка: 600 × 300 мм, шов 2 мм")
    }

    @Test fun badOrEmptyValuesAreRefusedWithTheirMessages() {
        click("Новый проект")
        // An empty width is not a number, so the numeric message comes first.
        type("Ширина поверхности, мм", "")
        click("Сохранить")
        shows("Укажите числовые размеры")
        type("Ширина поверхности, мм", "50")
        click("Сохранить")
        shows("Размеры поверхности: 100–30000 мм; плитка: 20–3000 мм; шов: 0–20 мм.")
        type("Ширина поверхности, мм", "3000")
        // A word in perPack becomes -1 on save and falls to the range message.
        type("Плиток в коробке", "восемь")
        click("Сохранить")
        shows("Запас: 0–50%; в упаковке: 1–1000 целых плиток.")
        click("Отмена")
        shows("Сохранённых проектов пока нет")
        // No save reached change, so the book file was never written.
        assertFalse(File(rule.activity.filesDir, "desk-book-v1.json").exists())
    }

    @Test fun editedProjectIsRecalculatedAndDeletedProjectLeavesTheHistory() {
        saveProject("Ванная")
        click("Изменить")
        // Rotation swaps the tile sides, so 600 × 300 shows as 300 × 600.
        click("Плитка не повёрнута")
        click("Сохранить")
        shows("Плитка: 300 × 600 мм, шов 2 мм")
        click("Удалить")
        shows("Сохранённых проектов пока нет")
        // Deleting the last project leaves a file with an empty projects array.
        assertEquals(0, JSONObject(File(rule.activity.filesDir, "desk-book-v1.json").readText()).getJSONArray("projects").length())
    }

    @Test fun bookCopyIsWrittenThroughThePickerAndImportedBack() {
        saveProject("Прихожая")
        val copy = JSONObject(String(savedCopy()))
        assertEquals("Прихожая", copy.getJSONArray("projects").getJSONObject(0).getString("name"))

        click("К мастерской")
        click("К списку проектов")
        // The imported copy replaces the whole book, so Прихожая disappears.
        importCopy(copy.put("projects", JSONArray().put(newTileProject().put("name", "Из копии"))).toString().toByteArray())
        shows("Из копии · ")
        rule.onNodeWithText("Прихожая", substring = true).assertDoesNotExist()

        // Schema 2 is refused before any save, so the toast appears and the book keeps Из копии.
        importCopy("""{"schema": 2, "projects": []}""".toByteArray())
        assertEquals("Файл не является копией книги; книга не изменена", ShadowToast.getTextOfLatestToast())
        shows("Из копии · ")
    }

    @Test fun unreadableBookIsLockedAndItsCopyIsTheOriginalFile() {
        // The JSON is cut short, so the book cannot parse it.
        val original = """{"schema": 1, "projects": [""".toByteArray()
        File(rule.activity.filesDir, "desk-book-v1.json").writeBytes(original)
        rule.activityRule.scenario.recreate()
        shows("Книга не прочитана. Исходный файл сохранён; изменения заблокированы.")
        rule.onNodeWithText("Новый проект").assertIsNotEnabled()
        rule.onNodeWithText("Импорт копии книги JSON").assertIsNotEnabled()
        // The copy of a locked book is the file's own bytes, not the document written out again.
        assertArrayEquals(original, savedCopy())
    }

    @Test fun privacyPageOpensInTheBrowser() {
        click("О приложении и копия книги")
        click("Условия и конфиденциальность")
        // nextStartedActivity takes the intent that the click started.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://vendor.example/apps-pay/privacy", started.dataString)
    }

    @Test fun layoutPdfAndCutsCsvNeedPro() {
        saveProject("Балкон")
        for (button in listOf("Сохранить схему PDF", "Сохранить подрезки CSV")) {
            // The reset makes the latest dialog the one this click opens, not the one from the
            // previous pass of the loop.
            ShadowAlertDialog.reset()
            click(button)
            assertEquals("Сохранение документа — функция PRO", ShadowToast.getTextOfLatestToast())
            assertEquals(BuildConfig.PRO_NAME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // No picker was started, so nothing was written.
            assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        }
    }

    @Test fun proOfferOpensTheShopAndRefusesKeysThatDoNotVerify() {
        click("О приложении и копия книги")
        shows("Плитка PRO не активирован")
        click("${BuildConfig.PRO_NAME}: ${BuildConfig.PRO_VALUE}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.endsWith("Цена: 199 ₽"))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Idling the main looper lets the button's handler and its toast run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://shop.example/apps-pay?product=store.tastyplay.tiledesk.pro.v1", shadowOf(rule.activity).nextStartedActivity.dataString)

        // A key of the right form, signed by a key pair other than the shop's.
        val text = """{"product": "${BuildConfig.PRO_PRODUCT}"}""".toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run {
            // A fresh 2048-bit pair is generated, so its signature cannot verify against the
            // public key built into the app.
            initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
            update(text)
            sign()
        }
        val encoder = java.util.Base64.getEncoder()
        // The first key has no dot; the second is well formed but has a foreign signature. Both
        // must be refused and nothing stored.
        for (key in listOf("не ключ", encoder.encodeToString(text) + "." + encoder.encodeToString(signature))) {
            ProUi.show(rule.activity)
            val offer = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(offer).view as EditText).setText(key)
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Ключ не подошёл", ShadowToast.getTextOfLatestToast())
            assertFalse(ProPurchase(rule.activity).active())
        }
        // The About text is unchanged, since revision was never increased.
        shows("Плитка PRO не активирован")
    }
}
