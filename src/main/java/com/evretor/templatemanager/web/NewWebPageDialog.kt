/*
 * A dialog that asks for a page name and a target folder, writes an HTML starter page there and
 * then asks the app to view it. The folder starts as the path FileManager reports as current, and
 * the image button opens a FileDialog in directory mode whose callback replaces it. Save checks
 * the name, the path and whether the file already exists, in that order, and then calls
 * WebTemplates.writeTemplate. Only when the write succeeds does it send a view intent for the new
 * file and close; every failure shows a toast and keeps the dialog open.
 */
package com.evretor.templatemanager.web

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File
import java.io.IOException

class NewWebPageDialog(appContext: AppContext) : Dialog(appContext), View.OnClickListener, FileDialog.OnFileSelectedListener {
    private val nameView: EditText
    private val pathView: TextView

    init {
        positiveButtonText = "Save"
        title = "New Web Page"
        setContent(R.layout.newwebpagedialog)

        nameView = findViewById<EditText>(R.id.name)
        val fileManager = this.appContext.getService(FileManager::class.java)
        pathView = findViewById<TextView>(R.id.path)
        // The path field is a TextView, so after this prefill the folder can only change through
        // the picker below.
        pathView.text = fileManager.currentFile.path

        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val dialog = FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_DIR_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    override fun onFileSelected(folder: File): Boolean {
        // The path shown here is the one read back on save.
        pathView.text = folder.path
        return true
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.text.toString()
        val path = pathView.text.toString()
        if (name.isEmpty()) {
            Toast.makeText(context, "Name is empty", Toast.LENGTH_LONG).show()
            return
        }
        if (path.isEmpty()) {
            Toast.makeText(context, "Path is empty", Toast.LENGTH_LONG).show()
            return
        } else {
            // ".html" is always appended, e.g. name "index" in folder "site" gives
            // "site/index.html".
            val file = File(path, "$name.html")
            // Stops an existing file with the same name from being overwritten by the template.
            if (file.exists()) {
                Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
                return
            }
            try {
                WebTemplates.writeTemplate(appContext, file)
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "An error occured while creating the template",
                        Toast.LENGTH_LONG).show()
                return
            }

            val uri = Uri.fromFile(file)
            appContext.sendUriIntent(Intent.ACTION_VIEW, uri)
            close()
        }
    }

    companion object {
        private val serialVersionUID = 0L
    }
}
