/*
 * A dialog that collects a project name and a parent folder, creates the project through
 * WebTemplates.createProject and then opens its index.html with a file intent. The path is an
 * editable field, prefilled from FileManager's current path and also set by the directory picker.
 * Save rejects names containing spaces and folders that already exist. A false return and a thrown
 * exception from project creation lead to the same error toast, and the dialog stays open; only
 * success closes it.
 */
package com.evretor.templatemanager.web

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.util.showToast
import com.evretor.filemanager.FileDialog
import com.evretor.filemanager.FileManager
import java.io.File

class NewWebProjectDialog(appContext: AppContext) : Dialog(appContext),
        View.OnClickListener, FileDialog.OnFileSelectedListener {
    private val nameView: EditText
    private val pathView: EditText

    init {
        title = "New Web Project"
        setContent(R.layout.newwebprojectdialog)

        nameView = findViewById<EditText>(R.id.project_name)
        pathView = findViewById<EditText>(R.id.project_path)

        val fileManager = this.appContext.getService(FileManager::class.java)
        pathView.setText(fileManager.currentFile.path)

        findViewById<ImageButton>(R.id.path_selecter).setOnClickListener(this)

        positiveButtonText = "Save"
    }

    override fun onClick(view: View) {
        val dialog = FileDialog(appContext)
        dialog.setMode(FileDialog.SELECT_DIR_MODE)
        dialog.setOnFileSelectedListener(this)
        dialog.open()
    }

    override fun onFileSelected(file: File): Boolean {
        pathView.setText(file.path)
        return true
    }

    override fun onPositiveButtonClicked() {
        val name = nameView.text.toString()
        val path = pathView.text.toString()
        // Only the space character is checked, and an empty name is not rejected here; File(path,
        // "") resolves to the parent folder itself, so an existing parent is reported as taken.
        if (name.contains(" ")) {
            Toast.makeText(context, "Spaces is not allowed in project names", Toast.LENGTH_LONG).show()
            return
        } else {
            val folder = File(path, name)
            if (folder.exists()) {
                Toast.makeText(context, "Project name already taken", Toast.LENGTH_LONG).show()
                return
            }
            // status folds a false return (the folder could not be made) and any exception into
            // one failure branch.
            var status: Boolean
            try {
                status = WebTemplates.createProject(appContext, folder)
            } catch (e: Exception) {
                Log.e(TAG, "Error while creating web project", e)
                status = false
            }

            if (status) {
                showToast(context, "Project created")
                // index.html is the page createProject writes inside the new folder.
                appContext.sendFileIntent(Intent.ACTION_VIEW, File(folder, "index.html"))

                close()
            } else
                showToast(context, "Error couldn't create project")
        }
    }

    companion object {
        private val serialVersionUID = 0L
        private const val TAG = "NewWebProjectDialog"
    }
}
