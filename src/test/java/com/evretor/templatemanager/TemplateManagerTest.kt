/*
 * Tests the template manager's New actions: a web page written with the configured HTML
 * indentation and a web project folder holding an index page. Each test checks the written file,
 * the single intent handed to the app for it, and, for projects, the toasts for names with spaces
 * or names already taken. receivedIntents registers a receiver that records every intent
 * dispatched after it.
 */
package com.evretor.templatemanager

import com.evretor.terminal.perform
import com.evretor.terminal.startApp
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.core.IntentReceiver
import com.evretor.filemanager.answerDialog
import com.evretor.filemanager.latestDialog
import com.evretor.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TemplateManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun receivedIntents(app: AppContext): List<Intent> {
        val received = ArrayList<Intent>()
        app.getIntentDispatcher().register(object : IntentReceiver {
            // add returns true, so this receiver reports every intent as taken.
            override fun receive(intent: Intent): Boolean = received.add(intent)
        })
        return received
    }

    @Test
    fun newWebPageIsWrittenFromTheIndentedTemplateAndHandedOn() {
        val dir = tmp.newFolder("site")
        val app = startApp()
        val received = receivedIntents(app)
        // With indentation 2 the unit is two spaces: head sits one unit deep and meta two.
        app.getService(SettingsManager::class.java).setValue("Editor.Html/Xml.Indentation", 2)
        perform(app.getService(TemplateManager::class.java), "New", "Web page")
        latestDialog().findViewById<TextView>(R.id.path)!!.text = dir.path
        answerDialog("page")

        val unit = "  "
        val page = File(dir, "page.html")
        assertTrue(page.readText().contains("\n$unit<head>\n$unit$unit<meta "))
        assertEquals(Uri.fromFile(page), received.single().data)
    }

    @Test
    fun newWebProjectMakesItsFolderWithIndexAndRefusesSpacesAndTakenNames() {
        val dir = tmp.newFolder("projects")
        val app = startApp()
        val received = receivedIntents(app)
        val manager = app.getService(TemplateManager::class.java)
        perform(manager, "New", "Web project")
        latestDialog().findViewById<EditText>(R.id.project_path)!!.setText(dir.path)
        // A name with a space is refused by a toast, and the next answer goes to the dialog that
        // is still shown last.
        answerDialog("my site")
        assertEquals("Spaces is not allowed in project names", ShadowToast.getTextOfLatestToast())
        answerDialog("site")
        assertTrue(File(dir, "site/index.html").readText().contains("<title>Hello, World!</title>"))
        // single also shows that the refused name dispatched no intent.
        assertEquals(Uri.fromFile(File(dir, "site/index.html")), received.single().data)

        perform(manager, "New", "Web project")
        latestDialog().findViewById<EditText>(R.id.project_path)!!.setText(dir.path)
        // The folder "site" now exists, so the same name is refused.
        answerDialog("site")
        assertEquals("Project name already taken", ShadowToast.getTextOfLatestToast())
    }
}
