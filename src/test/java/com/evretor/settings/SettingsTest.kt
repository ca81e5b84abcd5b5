/*
 * Covers the settings system: applySettings on an annotated class hierarchy, the Settings window
 * changing the terminal's text size and the C keyword colour in windows already open, those values
 * lasting across a second startApp, and the manager knowing settings of classes never opened. Keys
 * take the form category.member, as "T.size" and "Terminal.setTextSize" show. The local idle runs
 * the main looper five times for 20 ms each.
 */
package com.evretor.settings

import com.evretor.filemanager.findAll
import com.evretor.terminal.startApp
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Spinner
import com.evretor.app.R
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Action
import com.evretor.editor.Editor
import com.evretor.editor.EditorWindow
import com.evretor.terminal.TerminalView
import com.evretor.terminal.TerminalWindow
import com.evretor.workspace.Workspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Each setter and onSettingsApplied record their call in calls, so the test sees which
     * override ran, with which value and in what order.
     */
    open class Base : OnSettingsAppliedListener {
        val calls = ArrayList<String>()
        @Setting(category = "T", defaultInt = 1)
        open fun size(size: Int) { calls.add("base $size") }
        @Setting(category = "T", defaultString = "Spaces")
        fun type(type: String) { calls.add("type $type") }
        override fun onSettingsApplied() { calls.add("applied") }
    }

    class Derived : Base() {
        /**
         * The override's default of 2 has to win over Base's 1, and size must be called only once,
         * on this override.
         */
        @Setting(category = "T", defaultInt = 2)
        override fun size(size: Int) { calls.add("derived $size") }
        @Setting(category = "T", defaultBoolean = true)
        fun on(on: Boolean) { calls.add("on $on") }
    }

    @Test
    fun applySettingsCallsEachMemberOnceWithTheMostDerivedDefaultOrTheStoredValue() {
        val context = RuntimeEnvironment.getApplication()
        val target = Derived()
        applySettings(context, target)
        // Leaving out the last entry, the three setting calls may come in any order; size minus 1
        // being 3 shows no setter ran twice, and "applied" comes last.
        assertEquals(setOf("derived 2", "on true", "type Spaces"), target.calls.dropLast(1).toSet())
        assertEquals(listOf(3, "applied"), listOf(target.calls.size - 1, target.calls.last()))

        // A stored value under "T.size" replaces the default; commit writes it before
        // applySettings runs again.
        settingsPreferences(context).edit().putInt("T.size", 7).commit()
        target.calls.clear()
        applySettings(context, target)
        assertEquals(true, target.calls.contains("derived 7"))
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Runs the action at path in the app's menu. */
    private fun menu(app: AppContext, vararg path: String) {
        // Each label but the last narrows the actions to the children of those with that label;
        // the last label picks the action, which is performed with a fresh View.
        var actions: List<Action> = app.windowManager.getActions()
        for (label in path.dropLast(1)) actions = actions.filter { it.label == label }.flatMap { it.children }
        actions.first { it.label == path.last() }.perform(View(app.context))
        idle()
    }

    private fun openC(app: AppContext, file: File): EditorWindow =
        Editor.findWindow(Uri.fromFile(file))!!.apply { init(app); open(Uri.fromFile(file)); idle() }

    /**
     * In "int x;" the keyword starts at offset 0, so the span over the first character carries the
     * keyword colour.
     */
    private fun EditorWindow.keywordColour(): Int? =
        (text as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java).lastOrNull()?.foregroundColor

    @Test
    fun settingsWindowChangesReachTheOpenWindowsAndSurviveARestart() {
        var app = startApp()
        menu(app, "Show", "Terminal")
        val terminal = app.windowManager.findWindowByType(TerminalWindow::class.java)!!
        // The text size the terminal's view draws with.
        val paint = TerminalView::class.java.getDeclaredField("paint").apply { isAccessible = true }
            .get(terminal.rootView.findAll(TerminalView::class.java).first()) as Paint
        val textSize = paint.textSize
        val file = File(Files.createTempDirectory("settings").toFile(), "main.c").apply { writeText("int x;") }
        val editor = openC(app, file)

        menu(app, "Show", "Settings")
        var settings = app.windowManager.findWindowByType(SettingsWindow::class.java)!!
        val size = settings.rootView.findViewWithTag<Spinner>("Terminal.setTextSize")
        // Spinner position 10 stands for size 20, and the paint's size is expected to scale by
        // 20/13 from what it was.
        size.setSelection(10)
        idle()
        assertEquals(20, app.getService(SettingsManager::class.java).getValue("Terminal.setTextSize"))
        assertEquals(textSize * 20 / 13, paint.textSize, 0.01f)

        settings.rootView.findViewWithTag<View>("Editor.C.Highlighting.Keywords").performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The picker is set to red 0, green 200, blue 0, which is the green checked below.
        picker.findViewById<SeekBar>(R.id.red_controller)!!.progress = 0
        picker.findViewById<SeekBar>(R.id.green_controller)!!.progress = 200
        picker.findViewById<SeekBar>(R.id.blue_controller)!!.progress = 0
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val green = Color.argb(255, 0, 200, 0)
        // The keyword colour is read after the editor is shown again.
        editor.show()
        idle()
        assertEquals(green, editor.keywordColour())

        // A second startApp acts as a restart; the settings window is reused if one comes back,
        // and otherwise a new one is opened.
        app = startApp()
        settings = app.windowManager.findWindows(SettingsWindow::class.java).firstOrNull()
            ?: SettingsWindow().also { it.init(app); it.open() }
        assertEquals(20, settings.rootView.findViewWithTag<Spinner>("Terminal.setTextSize").selectedItem)
        assertEquals(green, openC(app, file).keywordColour())
    }

    @Test
    fun managerKnowsSettingsOfClassesNeverOpenedAndSetsStaticFields() {
        val manager = startApp().getService(SettingsManager::class.java)
        // The HTML/XML editor has never been opened, yet its indentation is known, with 4 as its
        // value.
        assertEquals(4, (manager.getValue("Editor.Html/Xml.Indentation") as Number).toInt())
        // Setting the workspace path sets the value that Workspace.getWorkspacePath returns.
        manager.setValue("Workspace.Workspace Path", "/tmp/ws")
        assertEquals("/tmp/ws", Workspace.getWorkspacePath())
    }
}
