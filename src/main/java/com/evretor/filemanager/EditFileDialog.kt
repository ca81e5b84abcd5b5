/*
 * Lets the user rename one file while its size is shown. open(file) fills the name field, shows a
 * placeholder size, starts the size work in the background and then opens the dialog. The
 * background result comes back through setSize, which FileSizeUpdate calls on the UI thread. Save
 * renames the file inside its own folder when the name changed, and closes the dialog and tells
 * the listener only once the rename has succeeded or was not needed.
 */
package com.evretor.filemanager

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.util.showToast
import java.io.File

/**
 * Shows a file's size, worked out in the background, and renames it.
 */
class EditFileDialog(appContext: AppContext) : Dialog(appContext) {
    private val nameView = EditText(context)
    private val sizeView = TextView(context)
    private var file: File? = null
    private var listener: FileManager.OnFileOperationFinishedListener? = null

    init {
        setTitle("Edit")
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(nameView)
        layout.addView(sizeView)
        setContent(layout)
        setPositiveButtonText("Save")
        setNegativeButtonText("Cancel")
    }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        this.listener = listener
    }

    fun setSize(size: String) {
        sizeView.text = "Size: $size"
    }

    fun open(file: File) {
        this.file = file
        nameView.setText(file.name)
        sizeView.text = "Size: calculating..."
        AppContext.runInBackground(EditFileSizeRunnable(this, file))
        open()
    }

    /**
     * An unchanged name skips the rename but still closes and notifies. A failed check or rename
     * shows a toast and leaves the dialog open.
     */
    override fun onPositiveButtonClicked() {
        val file = file ?: return
        val name = nameView.text.toString()
        if (name != file.name) {
            val dest = File(file.parentFile, name)
            if (name.isBlank() || dest.exists()) {
                showToast(context, "Name already taken")
                return
            }
            if (!file.renameTo(dest)) {
                showToast(context, "Couldn't rename ${file.name}")
                return
            }
        }
        close()
        listener?.onFileOperationFinished()
    }

    companion object {
        private const val serialVersionUID = 0L
    }
}
