/*
 * Editor window for JavaScript source built on the C-family editor. On init it attaches a
 * JavaScript analyser, it runs the file with rhino through the Console service, and it exposes
 * settings for highlight colours and indentation. Each @Setting method receives its configured
 * value and either registers a regex highlight on the editor view or stores an indentation field
 * on the base window.
 */
package com.evretor.editor.javascript

import android.graphics.Color
import com.evretor.app.util.Build
import com.evretor.console.Console
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.ide.javascript.JavaScriptAnalyser
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.ide.web", "com.evretor.editor"])
class JavaScriptEditorWindow : CFamilyEditorWindow() {
    companion object {
        private val serialVersionUID = 0L
        /**
         * A non-capturing alternation of words; Keywords wraps it in \b boundaries so only whole
         * words are coloured.
         */
        private val keywords = "(?:" + "abstract" +
                "|arguments" +
                "|await" +
                "|boolean" +
                "|break" +
                "|byte" +
                "|case" +
                "|catch" +
                "|char" +
                "|class" +
                "|const" +
                "|continue" +
                "|debugger" +
                "|default" +
                "|delete" +
                "|do" +
                "|double" +
                "|else" +
                "|enum" +
                "|eval" +
                "|export" +
                "|extends" +
                "|false" +
                "|final" +
                "|finally" +
                "|float" +
                "|for" +
                "|function" +
                "|goto" +
                "|if" +
                "|implements" +
                "|import" +
                "|in" +
                "|instanceof" +
                "|int" +
                "|interface" +
                "|let" +
                "|long" +
                "|native" +
                "|new" +
                "|null" +
                "|package" +
                "|private" +
                "|protected" +
                "|public" +
                "|return" +
                "|short" +
                "|static" +
                "|super" +
                "|switch" +
                "|synchronized" +
                "|this" +
                "|throw" +
                "|throws" +
                "|transient" +
                "|true" +
                "|try" +
                "|typeof" +
                "|var" +
                "|void" +
                "|volatile" +
                "|while" +
                "|with" +
                "|yield" +
                ')'
    }

    override fun init() {
        super.init()
        // The analyser is set after super.init(), so the base window's setup has already run.
        setAnalyser(JavaScriptAnalyser(this))
    }

    override fun run(): Boolean {
        val console = appContext.getService(Console::class.java)
        // The console runs rhino with the file's parent directory as working directory, and the
        // script is given after -f as the window's uri string.
        console.execute(file!!.parentFile, "rhino", "-opt", "-1", "-f", uri.toString())
        // Returning true reports that the run request was handled.
        return true
    }

    @Setting(category = "Editor.Javascript.Highlighting", type = SettingType.COLOR, defaultInt = -0xffff5f)
    fun Keywords(color: Int) {
        // In "index", \b fails after "in" because "d" follows, so nothing is coloured; in "int",
        // the alternation moves past "in" to "int" and the whole word is coloured.
        editorView.addHighlight("\\b${keywords}\\b", color)
    }

    @Setting(category = "Editor.Javascript.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun Quotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleQuotePattern, color)
    }

    @Setting(category = "Editor.Javascript.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun DoubleQuotes(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.doubleQuotePattern, color)
    }

    @Setting(category = "Editor.Javascript.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun SingleLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.singleLineCommentPattern, color)
    }

    @Setting(category = "Editor.Javascript.Highlighting", type = SettingType.COLOR, defaultInt = Color.MAGENTA)
    fun MultiLineComments(color: Int) {
        editorView.addHighlight(CFamilyEditorWindow.multiLineCommentPattern, color)
    }

    @Setting(category = "Editor.Javascript", defaultInt = 4)
    fun Indentation(indentation: Int) {
        // The default is 4, and the value is stored on the inherited indentation field.
        this.indentation = indentation
    }

    /**
     * PossibleValues limits this setting to Tabs or Spaces, with Spaces as the default.
     */
    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(category = "Editor.Javascript", defaultString = "Spaces")
    fun IndentationType(indentationType: String) {
        this.indentationType = indentationType
    }

    override fun isRunnable(): Boolean {
        // Returns true unconditionally, matching the run() override above.
        return true
    }
}
