/*
 * Java source editor window that, each time its uri is set, picks an analyser and an
 * autocompletion engine according to whether the file lies in a project and whether that project
 * is an Android one. Typing a lone '.' records its offset and asks the engine for completions. A
 * chosen entry is then inserted without the part already typed after the dot, and methods get
 * their parentheses. Setting methods feed highlight patterns, indentation and the completion flag
 * into the editor. Closing the window closes the engine, and destroying it closes the project.
 */
package com.evretor.editor.java

import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import com.evretor.app.core.AppActivity
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.console.Console
import com.evretor.editor.UndoManager
import com.evretor.editor.util.CFamilyEditorWindow
import com.evretor.ide.Project
import com.evretor.ide.android.AndroidAnalyser
import com.evretor.ide.android.AndroidProject
import com.evretor.ide.android.AndroidUtils
import com.evretor.ide.java.JavaAnalyser
import com.evretor.ide.java.JavaProject
import com.evretor.java.autocompletion.AutoCompletionEngine
import com.evretor.java.index.JavaMethod
import com.evretor.lang.AutoCompletionMenu
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType
import com.evretor.tree.Node
import java.util.regex.Pattern

@Build(
	packages = arrayOf(
	"com.evretor.ide",
	"com.evretor.ide.java",
	"com.evretor.editor",
	"com.evretor.editor.java"
))
public class JavaEditorWindow : CFamilyEditorWindow(),
	AppActivity.OnDestroyListener,
	AutoCompletionMenu.OnAutoCompletionSelectedListener {
	/**
	 * Stays false until the EnableAutocompletion setting is applied, and while false onTextAdded
	 * never asks for completions.
	 */
	@Transient
	private var autocompletionEnabled: Boolean = false

	@Transient
	private var autocompletionEngine: AutoCompletionEngine? = null

	/**
	 * Offset of the '.' that triggered the last request; onAutoCompletionSelected treats the text
	 * from here + 1 up to the cursor as the typed prefix.
	 */
	@Transient
	private var completionStart: Int = 0

	/**
	 * Created on the first Hierarchy call and only refreshed afterwards, so repeated calls reuse
	 * one window.
	 */
	@Transient
	private var hierarchyWindow: JavaHierarchyWindow? = null

	override var uri: Uri?
		get() = super.uri
		set(uri) {
			super.uri = uri
			// The previous engine is closed before a replacement is built, so switching files does
			// not leave the old engine open.
			this.autocompletionEngine?.close()
			val file = this.file
			// With no local file there is no project to index, so a plain analyser and an engine
			// without an index are used.
			if (file == null) {
				this.setAnalyser(JavaAnalyser(this))
				this.autocompletionEngine =
					AutoCompletionEngine(
						appContext,
						editorView).apply {
					this.setOnAutoCompletionSelectedListener(this@JavaEditorWindow)
				}
				return
			}
			val project = Project.findRoot(file)
			if (project == null) {
				this.setAnalyser(JavaAnalyser(this))
				this.autocompletionEngine =
					AutoCompletionEngine(
						appContext,
						editorView).apply {
					this.setOnAutoCompletionSelectedListener(this@JavaEditorWindow)
				}
				return
			}
			if (AndroidUtils.isAndroidProject(project)) {
				val androidProject = AndroidProject.load(appContext, project)
				this.project = androidProject
				// Below API 21 setAnalyser is not called here, so whatever analyser was set before
				// stays in place.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					this.setAnalyser(AndroidAnalyser(androidProject!!, this))
				}
				this.autocompletionEngine =
					AutoCompletionEngine(
						appContext,
						editorView,
						androidProject!!.getIndex()).apply {
					this.setOnAutoCompletionSelectedListener(this@JavaEditorWindow)
				}
				return
			}
			val javaProject = JavaProject.load(appContext, project)!!
			this.project = javaProject
			this.setAnalyser(JavaAnalyser(javaProject, this))
			this.autocompletionEngine =
				AutoCompletionEngine(
					appContext,
					editorView,
					javaProject.getIndex()).apply {
				this.setOnAutoCompletionSelectedListener(this@JavaEditorWindow)
			}
		}

	@UIAction(
		label = "Save",
		priority = 3)
	override fun save() {
		super.save()
	}

	override fun onClose() {
		super.onClose()
		if (this.autocompletionEngine != null) {
			this.autocompletionEngine!!.close()
		}
	}

	public override fun onDestroy() {
		this.project?.close()
	}

	override fun onTextAdded(
		text: Editable,
		start: Int,
		addedText: Spanned) {
		super.onTextAdded(text, start, addedText)
		val size = addedText.length
		if (this.autocompletionEnabled && this.autocompletionEngine != null) {
			// Text reinserted by undo carries an undo span, so undoing a '.' does not open the
			// completion menu.
			if (UndoManager.hasUndoSpan(addedText)) {
				return
			}
			// Only a single inserted '.' triggers completion, so pasting "a.b" (length 3) does
			// not.
			if (size == 1 && addedText[0] == '.') {
				this.completionStart = start
				this.autocompletionEngine!!.requestCompletion(start)
			}
		}
	}

	override fun onAutoCompletionSelected(node: Node) {
		try {
			var text = this.text
			val selectionStart = Selection.getSelectionStart(text)
			// A value of -1 means the text has no cursor, so nothing is inserted.
			if (selectionStart == -1) {
				return
			}
			// what has already been typed after the dot
			val typed = text
				.subSequence(this.completionStart + 1, selectionStart)
				.toString()
			var completion = node.getName()
			if (node is JavaMethod) {
				// For methods, "()" is appended unless a '(' already follows the cursor; in that
				// case the old '(' is deleted and "(" is appended. For example, "list.si|(" with
				// name "size" ends as "list.size(".
				if (selectionStart >= text.length || text[selectionStart] != '(') {
					completion += "()"
				} else {
					completion += '('
					text.delete(selectionStart, selectionStart + 1)
				}
			}
			// insert only the part of the name that has not been typed yet
			text.insert(
				selectionStart,
				Regex("^" + Pattern.quote(typed)).replaceFirst(completion, ""))
			// Only methods with parameters get the cursor moved back inside "()", so "size()"
			// leaves the cursor after ')'.
			if (node is JavaMethod &&
				node.getParameters().size > 0 &&
				completion.endsWith("()")) {
				// put the cursor between the parentheses
				Selection.moveLeft(text, this.editorView.layout)
			}
		} catch (e: Exception) {}

	}

	/**
	 * Asks the Console service to run "javabuilder -r" on the file's path; returns false when the
	 * window has no local file.
	 */
	override fun run(): Boolean {
		val file = this.file
		if (file != null) {
			val console = this.appContext.getService(Console::class.java)
			console.execute("javabuilder", "-r", file.path)
			return true
		}
		return false
	}

	@UIAction(
		priority = -2,
		showAsAction = 1)
	public fun Import() {
		ImportManager(this).show()
	}

	@UIAction(
		priority = -1,
		showAsAction = 1)
	public fun Hierarchy() {
		if (this.hierarchyWindow == null) {
			this.hierarchyWindow = JavaHierarchyWindow(this)
			this.hierarchyWindow!!.init(this.appContext)
		} else {
			this.hierarchyWindow!!.refresh()
		}
		this.hierarchyWindow!!.open()
	}

	@Setting(
		category = "Editor.Java",
		defaultBoolean = true)
	public fun EnableAutocompletion(v: Boolean) {
		this.autocompletionEnabled = v
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = -16777055)
	/**
	 * The word boundaries keep keywords from matching inside identifiers: "int" is highlighted in
	 * "int x" but not in "print".
	 */
	public fun Keywords(color: Int) {
		this.editorView.addHighlight("\\b" + KEYWORDS + "\\b", color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = Color.GRAY)
	public fun Annotations(color: Int) {
		this.editorView.addHighlight(ANNOTATION_PATTERN, color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = Color.MAGENTA)
	public fun Quotes(color: Int) {
		this.editorView.addHighlight(singleQuotePattern, color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = Color.MAGENTA)
	public fun DoubleQuotes(color: Int) {
		this.editorView.addHighlight(doubleQuotePattern, color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = Color.MAGENTA)
	public fun SingleLineComments(color: Int) {
		this.editorView.addHighlight(singleLineCommentPattern, color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = Color.MAGENTA)
	public fun MultiLineComments(color: Int) {
		this.editorView.addHighlight(multiLineCommentPattern, color)
	}

	@Setting(
		category = "Editor.Java.Highlighting",
		type = SettingType.COLOR,
		defaultInt = -16730880)
	public fun Javadoc(color: Int) {
		this.editorView.addHighlight(JAVADOC, color)
	}

	@Setting(
		category = "Editor.Java",
		defaultInt = 4)
	public fun Indentation(size: Int) {
		// Number of indentation units per level, 4 by default.
		this.indentation = size
	}

	@PossibleValues(
		values = arrayOf(
		"Tabs",
		"Spaces"
	))
	@Setting(
		category = "Editor.Java",
		defaultString = "Spaces")
	public fun IndentationType(type: String) {
		this.indentationType = type
	}

	/**
	 * Reports true even without a file, in which case run returns false.
	 */
	override fun isRunnable(): Boolean
	{
		return true
	}

	public companion object {
		private val serialVersionUID: Long = 1L

		const val KEYWORDS: String =
			"(?:abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|double|else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof|int|interface|long|native|new|package|private|protected|public|return|short|static|strictfp|super|switch|synchronized|this|throw|throws|transient|try|void|volatile|while|true|false|null)"

		private val ANNOTATION_PATTERN: String = "@[^\\s\\(]*(\\(.*?\\))?(\\s|\\Z)?"

		val JAVADOC: String = "/\\*\\*(?!/).*?\\*/|/\\*\\*(?!/).*"
	}
}
