/*
 * Creates one empty file or folder, named by the user, inside the folder given by setPath. setMode
 * switches between FILE_MODE and FOLDER_MODE and retitles the dialog to match, so it belongs
 * before opening. Create checks the name, creates the entry, and only on success closes the dialog
 * and tells the listener.
 */
package com.evretor.filemanager

import android.widget.EditText
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.util.showToast
import java.io.File

/**
 * Asks for a name and creates an empty file, or in FOLDER_MODE a folder, in the set path.
 */
class NewFileDialog(appContext: AppContext) : Dialog(appContext) {
    private val nameView = EditText(context)
    private var path = ""
    private var mode = FILE_MODE
    private var listener: FileManager.OnFileOperationFinishedListener? = null

    init {
        setTitle("New file")
        setContent(nameView)
        setPositiveButtonText("Create")
        setNegativeButtonText("Cancel")
    }

    fun setPath(path: String) { this.path = path }

    fun setMode(mode: Int) {
        this.mode = mode
        setTitle(if (mode == FOLDER_MODE) "New folder" else "New file")
    }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        this.listener = listener
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.text.toString()
        if (name.isBlank()) {
            showToast(context, "Enter a name")
            return
        }
        val file = File(path, name)
        if (file.exists()) {
            showToast(context, "Name already taken")
            return
        }
        // In FOLDER_MODE mkdirs also creates any missing folders in between, so a name like "a/b"
        // yields two folders. If either call returns false, the dialog stays open.
        val created = if (mode == FOLDER_MODE) file.mkdirs() else file.createNewFile()
        if (!created) {
            showToast(context, "Couldn't create $name")
            return
        }
        close()
        listener?.onFileOperationFinished()
    }

    companion object {
        private const val serialVersionUID = 0L
        const val FILE_MODE = 0
        const val FOLDER_MODE = 1
    }
}
