/*
 * Adds IDE behaviour to the indenting editor. An attached Analyser reports problems, which are
 * diffed against the stored list to add or remove gutter symbols and to pick the window icon.
 * Long-pressing a line number toggles a project breakpoint, typing an opening bracket or quote
 * inserts its closer, and Run runs the project or calls run() after confirming unsaved changes.
 * The problems list is serialized but project and analyser are not, so init redraws the symbols
 * from the list.
 */
package com.evretor.editor.code

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.app.util.showToast
import com.evretor.editor.LineNumbers
import com.evretor.editor.SymbolView
import com.evretor.editor.UndoManager
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.ide.Analyser
import com.evretor.ide.Breakpoint
import com.evretor.ide.Problem
import com.evretor.ide.Project

open class CodeEditorWindow: IndentingEditorWindow(), ConfirmationDialog.OnConfirmedListener,
    LineNumbers.OnLineLongClickListener, SymbolView.OnSymbolClickListener,
    Analyser.OnProblemsFoundListener
{
    companion object {
        private const val serialVersionUID = 3L
    }

    @Transient
    open var project: Project? = null
    @Transient
    private var analyser: Analyser? = null
    // Off by default, so long-press breakpoints do nothing until a subclass sets it.
    @Transient
    protected var supportsBreakpoints = false
    // Problems last reported for this file; kept across serialization and used as the baseline for
    // the next diff.
    private val problems = ArrayList<Problem>()
    private val breakpoints = ArrayList<Breakpoint>()

    public override fun init()
    {
        super.init()
        val editText = editorView.editor
        editText.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        val lineNumbers = editorView.lineNumbers
        lineNumbers.setOnLineLongClickListener(this)
        lineNumbers.setOnSymbolClickListener(this)
        // isRunnable() is false by default, so Run stays hidden unless a subclass overrides it.
        if (!isRunnable()) actionBar.hideActionIfPresent("Run")
        setIcon(if (problems.firstOrNull { it.type == Problem.Type.ERROR } == null)
            R.drawable.ic_edit_24dp else R.drawable.ic_error_outline_24dp)
        for (problem in problems)
        {
            val color = when (problem.type) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> -0x7400
            }
            symbolView.addProblemSymbol(R.drawable.ic_error_outline_24dp, color, problem, problem.line)
        }
    }

    override fun onDeserialize()
    {
        super.onDeserialize()
        setIcon(if (problems.firstOrNull { it.type == Problem.Type.ERROR } == null)
            R.drawable.ic_edit_24dp else R.drawable.ic_error_outline_24dp)
    }

    fun setAnalyser(analyser: Analyser)
    {
        // The previous analyser is closed before it is replaced; the new one analyses at once so
        // markers appear without waiting for an edit.
        this.analyser?.close()
        this.analyser = analyser
        analyser.setOnProblemsFoundListener(this)
        analyser.analyse()
    }

    override fun onClose()
    {
        super.onClose()
        analyser?.close()
    }

    override fun onTextChanged(text: Editable)
    {
        super.onTextChanged(text)
        analyser?.analyse()
    }

    override fun onTextAdded(text: Editable, position: Int, addedText: Spanned)
    {
        super.onTextAdded(text, position, addedText)
        // Text put back by undo is skipped, and only single-character insertions are auto-closed,
        // so pasting "((" adds nothing.
        if (UndoManager.hasUndoSpan(addedText)) return
        if (addedText.length == 1) autoClose(position, addedText[0])
    }

    // Inserts the closing bracket or quote for the one just typed
    private fun autoClose(position: Int, typed: Char)
    {
        val text = text
        var c = typed
        // 0 means insert nothing: brackets map to their closers, while a quote gets a closer only
        // when the previous character is not the same quote, so a " typed right after another "
        // adds none.
        c = when {
            c == '"' || c == '[' || c == '{' || c == '(' || c == '\'' ->
            {
                when (c) {
                    '[' -> ']'
                    '{' -> '}'
                    '(' -> ')'
                    else -> if (position != 0 && text[position - 1] == c) (0).toChar() else c
                }
            }
            else -> 0.toChar()
        }
        if (c != 0.toChar())
        {
            text.insert(position + 1, c.toString())
            Selection.moveLeft(text, editorView.layout)
        }
    }

    override fun onProblemsFound(problems: Collection<Problem>)
    {
        // Only this file's problems count; the icon shows an error while any ERROR remains.
        val problems = problems.filter { it.file == file }
        setIcon(if (problems.firstOrNull { it.type == Problem.Type.ERROR } == null)
            R.drawable.ic_edit_24dp else R.drawable.ic_error_outline_24dp)
        // These are set differences against the stored list: old {A, B} and new {B, C} add C's
        // symbol, remove A's and leave B's. Removal rebuilds an equal Symbol, so it depends on
        // Symbol and Problem equality.
        val added = ArrayList(problems)
        added.removeAll(this.problems)
        for (problem in added)
        {
            val color = when (problem.type) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> -0x7400
            }
            symbolView.addProblemSymbol(R.drawable.ic_error_outline_24dp, color, problem, problem.line)
        }
        val removed = ArrayList(this.problems)
        removed.removeAll(problems)
        for (problem in removed)
        {
            val color = when (problem.type) {
                Problem.Type.ERROR -> Color.RED
                Problem.Type.WARNING -> -0x7400
            }
            symbolView.removeSymbol(SymbolView.Symbol(R.drawable.ic_error_outline_24dp, color, problem), problem.line)
        }
        this.problems.clear()
        this.problems.addAll(problems)
    }

    override fun onLineLongClick(line: Int)
    {
        // Needs breakpoint support, a project and an open file; whether the blue breakpoint symbol
        // is on the line decides between removing and adding.
        if (!supportsBreakpoints || project == null) return
        val file = file ?: return
        val symbol = SymbolView.Symbol(R.drawable.ic_breakpoint_24dp, Color.BLUE)
        if (symbolView.hasSymbol(symbol, line))
        {
            project!!.removeBreakpoint(Breakpoint(file, line))
            symbolView.removeSymbol(symbol, line)
        }
        else
        {
            val breakpoint = Breakpoint(file, line)
            project!!.addBreakpoint(breakpoint)
            symbolView.addSymbol(symbol, line)
        }
    }

    override fun onSymbolClick(view: SymbolView.SymbolImageView, line: Int)
    {
        // Only error-icon symbols are handled; each symbol's data is cast to Problem and its
        // message shown as a toast.
        if (view.icon == R.drawable.ic_error_outline_24dp)
        {
            for (problem in view.symbols.map { it.data as Problem })
                Toast.makeText(context, problem.message, Toast.LENGTH_LONG).show()
        }
    }

    @Build(arrayOf("com.evretor.ide", "com.evretor.ide.java"))
    @UIAction(icon = R.drawable.ic_play_arrow_24dp, category = 1)
    fun Run()
    {
        val dialog = ConfirmationDialog(appContext)
        dialog.setOnConfirmedListener(this)
        dialog.setPositiveButtonText("Yes")
        // Unsaved project files are checked before this file's own changes; either case defers
        // running to onConfirmed.
        if (project?.hasUnsavedFiles() == true)
        {
            dialog.setMessage("Project contains unsaved files.\nAre you sure you want to Continue.")
            dialog.open()
        }
        else if (isModified)
        {
            dialog.setMessage("File not saved.\nAre you sure you want to continue.")
            dialog.open()
        }
        else
        {
            var success = true
            // The result of runProject is not checked, so the toast only follows a failed run().
            if (project != null) project!!.runProject()
            else success = run()
            if (!success) showToast(context, "Couldn't run successfully")
        }
    }

    override fun onConfirmed()
    {
        if (project != null) project!!.runProject()
        else if (!run()) showToast(context, "Couldn't run successfully")
    }

    protected open fun isRunnable()
        = false

    // Returns false unless overridden, which Run and onConfirmed report with a toast when no
    // project is set.
    protected open fun run(): Boolean
    {
        return false
    }
}
