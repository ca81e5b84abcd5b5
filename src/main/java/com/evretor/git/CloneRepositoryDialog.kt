/*
 * Collects a repository url and a destination folder, then starts a clone in a new terminal window
 * and closes the dialog. The destination field starts at the file manager's current path. The
 * folder button opens a directory-mode FileDialog, and its choice comes back through
 * onFileSelected and overwrites that field. Both values are single-quoted before they are placed
 * in the gitclone command line.
 */
package com.evretor.git

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import com.evretor.terminal.TerminalWindow
import java.io.File

class CloneRepositoryDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener, FileDialog.OnFileSelectedListener {
    @Transient
	private val urlInput: EditText

    @Transient
	private val destinationInput: EditText

    init {
        title = "Clone"
        setContent(R.layout.clonerepositorydialog)

        urlInput = findViewById(R.id.repo_url)
        destinationInput = findViewById(R.id.repo_dest)
        destinationInput.setText(appContext.getService(FileManager::class.java).currentFile.path)

        val fileSelecter: ImageButton = findViewById(R.id.dest_selecter)
        fileSelecter.setOnClickListener(this)

        positiveButtonText = "Clone"
    }

    /**
     * Only the destination button registers this listener, so every click opens a directory picker
     * with this dialog as its selection listener.
     */
    override fun onClick(view: View) {
        val fileDialog = FileDialog(appContext)
        fileDialog.setMode(FileDialog.SELECT_DIR_MODE)
        fileDialog.setOnFileSelectedListener(this)
        fileDialog.open()
    }

    override fun onFileSelected(file: File): Boolean {
        destinationInput.setText(file.path)
        return true
    }

    /**
     * Each empty field shows a toast and returns before close(), so the dialog stays open for
     * correction. The url is checked before the destination.
     */
    override fun onPositiveButtonClicked() {
        val url = urlInput.text.toString()
        if (url.isEmpty()) {
            Toast.makeText(context, "Enter an url", Toast.LENGTH_LONG).show()
            return
        }
        val dest = destinationInput.text.toString()
        if (dest.isEmpty()) {
            Toast.makeText(context, "Enter a destination", Toast.LENGTH_LONG).show()
            return
        }
        val window: TerminalWindow = TerminalWindow()
        window.init(appContext)
        // The keyboard is turned off before the command is sent; the trailing \r ends the command
        // line.
        window.setKeyboardEnabled(false)
        window.open("gitclone ${shellQuote(url)} ${shellQuote(dest)}\r")
        close()
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
     * quote, reopen-quote, so a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }
	
	companion object {
        private const val serialVersionUID: Long = 0L;
	}
}
