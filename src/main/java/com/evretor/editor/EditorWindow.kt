/*
 * Hosts an EditorView inside a Window and ties a document's uri to its text, its saved state and
 * an on-disk backup of unsaved edits. Setting uri, through open() or when init() re-creates the
 * view after deserialization, either loads the document or puts back backed-up text; edits then
 * flow through onTextChanged to textChecker, which tracks whether the text differs from what was
 * last saved. Pause, destroy and close either write the text to a backup file named after the uri
 * path or delete it, depending on isModified. init() must run before uri is assigned, because the
 * uri setter uses editorView and textChecker.
 */
package com.evretor.editor

import android.net.Uri
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.util.showToast
import com.evretor.filemanager.readText
import com.evretor.filemanager.writeText
import com.evretor.settings.OnSettingsAppliedListener
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import java.io.File

open class EditorWindow :
    Window(),
    EditorView.OnTextAddedListener,
    EditorView.OnTextChangedListener,
    EditorView.OnTextRemovedListener,
    OnSettingsAppliedListener {
    val lineNumbers: LineNumbers
        get() = editorView.lineNumbers

    val symbolView: SymbolView
        get() = lineNumbers.symbolView

    @Transient
    private lateinit var textChecker: TextChecker

    @Transient
    private var jumpBar: JumpBar? = null

    @Transient
    private var findBar: FindBar? = null

    @Transient
    private var findAndReplaceBar: FindAndReplaceBar? = null
    /**
     * Besides storing the flag, the setter keeps the title in step: with a uri whose last segment
     * is "a.txt", true gives "*a.txt" and false gives "a.txt"; with no uri the title becomes
     * "*Editor" or "Editor".
     */
    var isModified: Boolean = false
        internal set(isModified) {
            field = isModified

            title =
                if (isModified) {
                    "*" + (uri?.lastPathSegment ?: "Editor")
                } else {
                    (uri?.lastPathSegment ?: "Editor")
                }
        }
    private var isRestorable = true

    @Transient
    lateinit var editorView: EditorView
        private set
    private lateinit var undoManager: UndoManager
    /**
     * String form of uri taken in onSerialize; init() parses it back to reopen the same document.
     */
    private var backupUri: String? = null
    var lastModifiedTime: Long = 0
        private set
    /**
     * Offset of the last visible line start at serialization time; -1 means none and it is applied
     * only when it still fits inside the text.
     */
    private var cursorPos = -1

    @Transient
    open var uri: Uri? = null
        set(uri) {
            // Assigning null throws, so once a document is attached the uri cannot be cleared.
            if (uri == null) {
                throw NullPointerException()
            }
            field = uri
            // Read after field is assigned, because the backup path is derived from the new uri's
            // path.
            val latestFileTextBackup = getLatestFileTextBackup()

            // A restored window that was modified reloads the backed-up text straight away,
            // without asking, relying on the backup that onPause/onDestroy wrote while isModified
            // was true.
            if (isRestored && isModified) {
                title = "*" + uri.lastPathSegment
                editorView.uri = this.uri

                editorView.setText(latestFileTextBackup!!)
                textChecker.onTextReplaced()
                editorView.undoManager = undoManager

                if (cursorPos != -1 && cursorPos <= text.length) {
                    Selection.setSelection(text, cursorPos)
                }
            } else {
                // A fresh open reads the document itself and records that text as the saved
                // baseline that later edits are compared with.
                title = uri.lastPathSegment!!
                editorView.openUri(uri)
                textChecker.setSavedText(text.toString())

                // The first open adopts the view's own undo manager; later assignments push the
                // kept one into the new view.
                if (!this::undoManager.isInitialized) {
                    undoManager = editorView.undoManager
                } else {
                    editorView.undoManager = undoManager
                }

                // A leftover backup found on a normal open means unsaved text from an earlier
                // session, so the user chooses whether to apply it.
                if (latestFileTextBackup != null) {
                    askUserToRestore(latestFileTextBackup)
                }
            }
        }
    val text: Editable
        get() = editorView.text

    var file: File?
        get() {
            val uri = uri
            // Only "file" uris map to a File; content uris and a missing uri give null, which
            // save() and isRestorable() rely on.
            return if (uri != null && uri.scheme == "file") {
                File(uri.path!!)
            } else {
                null
            }
        }
        set(file) {
            this.uri = Uri.fromFile(file)
        }

    override fun setRestorable(isRestorable: Boolean) {
        this.isRestorable = isRestorable
    }

    /**
     * Content uris are never restorable. With no uri the file is null and this returns true; a
     * file uri is restorable only while the file still exists.
     */
    override fun isRestorable(): Boolean {
        if (!isRestorable || !super.isRestorable()) {
            return false
        }
        if (uri?.scheme == "content") {
            return false
        }
        val file = this.file
        return file == null || file.exists()
    }

    override fun init() {
        setIcon(R.drawable.ic_edit_48dp)

        // editorView is @Transient, so it is rebuilt here on every init, and the listeners and
        // content must be attached again each time.
        editorView = EditorView(appContext)
        editorView.addOnTextChangedListener(this)
        editorView.addOnTextAddedListener(this)
        editorView.addOnTextRemovedListener(this)
        setContent(editorView)

        // Created before uri is assigned below, because the uri setter calls textChecker.
        textChecker = TextChecker(this)
        backupUri?.let {
            uri = Uri.parse(it)
        } ?: run {
            title = "Editor"
        }
    }

    /**
     * Confirming puts the backup text into the view, then checkModified compares it with the saved
     * baseline so the modified state reflects it. Declining closes the dialog and deletes the
     * backup, so the question is not asked again.
     */
    private fun askUserToRestore(text: String) {
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("You had previous unsaved text.\nDo you want to restore it.")
        dialog.onConfirmedListener = {
            editorView.uri = uri
            editorView.setText(text)
            textChecker.onTextReplaced()
            textChecker.checkModified()
        }
        dialog.onNegativeButtonClickListener = {
            dialog.close()
            deleteLatestFileTextBackup()
        }
        dialog.open()
    }

    override fun onSerialize() {
        // Captured here because editorView itself is not serialized.
        cursorPos = editorView.lastVisibleLineStart
        backupUri = uri?.toString()
    }

    override fun onDeserialize() {
        setIcon(R.drawable.ic_edit_48dp)
    }

    override fun onVisible() {
        // Posting defers rehighlighting to the view's message queue instead of running it inside
        // the visibility callback.
        editorView.post { editorView.highlighter.rehighlight() }
    }

    override fun onClose() {
        editorView.close()
    }

    /**
     * Keeps the backup file in step with the text: written while there are unsaved changes,
     * deleted otherwise so an old backup cannot be offered later.
     */
    override fun onPause() {
        if (isModified) {
            saveLatestFileTextBackup(text)
        } else {
            deleteLatestFileTextBackup()
        }
    }

    override fun onDestroy() {
        if (isModified) {
            saveLatestFileTextBackup(text)
        } else {
            deleteLatestFileTextBackup()
        }
    }

    override fun onTextAdded(
        text: Editable,
        where: Int,
        addedText: Spanned,
    ) {
    }

    override fun onTextRemoved(
        text: Editable,
        where: Int,
        removedText: Spanned,
    ) {
    }

    /**
     * Each edit stamps lastModifiedTime and has textChecker recheck the text against its saved
     * baseline.
     */
    override fun onTextChanged(text: Editable) {
        lastModifiedTime = System.currentTimeMillis()
        textChecker.checkModified()
    }

    @UIAction(icon = R.drawable.ic_save_white_24dp, label = "Save", priority = 3)
    open fun save() {
        val uri = uri
        if (uri == null) {
            showToast(context, "No file to save to")
            return
        }
        // The toast choice reads isModified before it is reset below: saving changed text shows
        // "Saved", saving unchanged text shows "Resaved".
        val saved = editorView.save()
        if (saved) {
            deleteLatestFileTextBackup()
            title = uri.lastPathSegment!!
            if (isModified) {
                showToast(context, "Saved")
            } else {
                showToast(context, "Resaved")
            }
            // The new baseline must be set before clearing isModified, so later edits are compared
            // with the text just written.
            textChecker.setSavedText(editorView.text.toString())
            isModified = false
        } else {
            val file = file
            // A failed save is blamed on permissions only for a file uri whose File reports it
            // cannot write; content uris always get the generic message.
            if (file != null && !file.canWrite()) {
                Toast.makeText(
                    context,
                    "File not writable",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "Couldn't save file successfully",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    fun setText(text: String) {
        // Replaces the view's text without updating textChecker's saved baseline.
        editorView.setText(text)
    }

    fun insert(
        where: Int,
        text: CharSequence,
    ) {
        // Inserts one char at a time at consecutive offsets: where = 5 and text "ab" puts 'a' at 5
        // and 'b' at 6, the same result as a single insert.
        for (i in text.indices) {
            this.text.insert(where + i, Character.toString(text[i]))
        }
    }

    override fun onSettingsApplied() {
        editorView.post { editorView.highlighter.rehighlight() }
    }

    override fun close() {
        // An unmodified window closes at once and removes any backup.
        if (!isModified) {
            deleteLatestFileTextBackup()
            super.close()
            return
        }
        val dialog = ConfirmationDialog(appContext)
        dialog.setMessage("You have not saved your changes.\nAre you sure you want to exit.")
        dialog.setPositiveButtonText("Yes")
        dialog.setNegativeButtonText("No")
        // Confirming exit keeps the unsaved text as a backup so the next open of this uri offers
        // it back; declining leaves the window open.
        dialog.onConfirmedListener = {
            saveLatestFileTextBackup(text)
            super.close()
        }
        dialog.open()
    }

    fun open(uri: Uri) {
        // The uri is set first so the text is loaded or restored before the window opens.
        this.uri = uri
        super.open()
    }

    fun open(file: File) {
        this.file = file
        super.open()
    }

    /**
     * The setting offers sizes 16 to 22, defaulting to 16; the value is passed on as a float.
     */
    @PossibleValues(intValueList = [16, 17, 18, 19, 20, 21, 22])
    @Setting(index = 1, category = "Editor", defaultInt = 16)
    fun setTextSize(textSize: Int) {
        editorView.setTextSize(textSize.toFloat())
    }

    @Setting(index = 2, category = "Editor", defaultBoolean = true)
    fun EnableHighlighting(enableHighlighting: Boolean) {
        if (enableHighlighting) {
            editorView.applyHighlights()
        } else {
            editorView.clearHighlights()
        }
    }

    @UIAction(icon = R.drawable.ic_keyboard_white_24dp, priority = 2)
    fun Keys() {
        // Shows or hides the bar that holds the actions whose location is "Keys".
        toggleWindowBar("Keys")
    }

    @UIAction(icon = R.drawable.ic_keyboard_tab_black_24dp, priority = 1, location = "Keys")
    fun Tab() {
        editorView.insertText("\t")
    }

    @UIAction(label = "LRM", priority = 6, location = "Keys")
    fun LRM() {
        // Inserts U+200E, the left-to-right mark named by the label.
        editorView.insertCodePoint(0x200e)
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_up_black_24dp,
        priority = 2,
        location = "Keys",
        hideWindowBarOnTap = true,
    )
    /**
     * With no selection the cursor is first placed at 0, so Selection has a start to move from;
     * the other arrow actions do the same.
     */
    fun ArrowUp() {
        val text = editorView.text
        if (Selection.getSelectionStart(text) == -1) {
            Selection.setSelection(text, 0)
        }
        Selection.moveUp(text, editorView.layout)
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_down_black_24dp,
        priority = 3,
        location = "Keys",
        hideWindowBarOnTap = true,
    )
    fun ArrowDown() {
        val text = editorView.text
        if (Selection.getSelectionStart(text) == -1) {
            Selection.setSelection(text, 0)
        }
        Selection.moveDown(text, editorView.layout)
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_right_black_24dp,
        priority = 5,
        location = "Keys",
        hideWindowBarOnTap = true,
    )
    fun ArrowRight() {
        val text = editorView.text
        if (Selection.getSelectionStart(text) == -1) {
            Selection.setSelection(text, 0)
        }
        Selection.moveRight(text, editorView.layout)
    }

    @UIAction(
        icon = R.drawable.ic_keyboard_arrow_left_black_24dp,
        priority = 4,
        location = "Keys",
        hideWindowBarOnTap = true,
    )
    fun ArrowLeft() {
        val text = editorView.text
        if (Selection.getSelectionStart(text) == -1) {
            Selection.setSelection(text, 0)
        }
        Selection.moveLeft(text, editorView.layout)
    }

    @UIAction(icon = R.drawable.ic_step_forward_48dp, label = "Jump to", level = 1)
    fun JumpTo() {
        // Each bar is built once, on first use, and reused on later taps; bar fields are
        // @Transient and start out null again after deserialization.
        if (jumpBar == null) {
            jumpBar = JumpBar(context, this)
        }
        expandWindowBar(jumpBar!!)
    }

    @UIAction(icon = R.drawable.ic_search_36dp, level = 1)
    fun Find() {
        if (findBar == null) {
            findBar = FindBar(context, this)
        }
        expandWindowBar(findBar!!)
    }

    @UIAction(icon = R.drawable.ic_find_replace_white_24dp, level = 1)
    fun FindAndReplace() {
        if (findAndReplaceBar == null) {
            findAndReplaceBar = FindAndReplaceBar(context, this)
        }
        expandWindowBar(findAndReplaceBar!!)
    }

    @UIAction(label = "Undo/Redo", level = 1)
    fun UndoRedo() {
        // Expands the bar holding the actions located in "Undo/Redo"; CloseUndoRedo collapses it.
        expandWindowBar("Undo/Redo")
    }

    @UIAction(
        icon = R.drawable.ic_action_undo_48dp,
        priority = 1,
        location = "Undo/Redo",
        hideWindowBarOnTap = true,
    )
    fun Undo() {
        editorView.undo()
    }

    @UIAction(
        icon = R.drawable.ic_close_white_24dp,
        label = "Close Undo/Redo",
        priority = 2,
        location = "Undo/Redo",
    )
    fun CloseUndoRedo() {
        unexpandWindowBar()
    }

    @UIAction(
        icon = R.drawable.ic_action_redo_48dp,
        priority = 3,
        location = "Undo/Redo",
        hideWindowBarOnTap = true,
    )
    fun Redo() {
        editorView.redo()
    }

    // Unsaved text is kept under var/editor/, named after the uri path with '/' replaced by '@'.
    private fun saveLatestFileTextBackup(text: CharSequence) {
        val uri = uri ?: return

        val file =
            File(
                AppContext.getDataDir(),
                "var/editor/${uri.path!!.replace('/', '@')}",
            )

        if (!file.exists()) {
            file.parentFile.mkdirs()
        }

        writeText(text, file)
    }

    /**
     * Returns null when there is no uri or no backup file, which the uri setter treats as nothing
     * to restore.
     */
    private fun getLatestFileTextBackup(): String? {
        val uri = uri ?: return null

        val file =
            File(
                AppContext.getDataDir(),
                "var/editor/${uri.path!!.replace('/', '@')}",
            )

        if (!file.exists()) {
            return null
        }
        return readText(file)
    }

    private fun deleteLatestFileTextBackup() {
        val uri = uri ?: return

        val file =
            File(
                AppContext.getDataDir(),
                "var/editor/${uri.path!!.replace('/', '@')}",
            )

        // A backup that does not exist is left as is, since delete only reports false.
        file.delete()
    }

    companion object {
        /**
         * Version of the Java-serialized window state; a different value makes previously saved
         * state unreadable.
         */
        private const val serialVersionUID = 8L
    }
}
