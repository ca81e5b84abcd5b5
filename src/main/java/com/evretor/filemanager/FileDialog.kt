/*
 * A file chooser dialog on top of FileList that opens, saves, or selects files and directories
 * depending on its mode. Construction restores the last location from preferences, falling back to
 * FileManager.defaultFile, and starts in OPEN_MODE; setMode can then switch behaviour. Node clicks
 * either descend into a directory or select a single file. The positive button opens the selection
 * through FileManager or hands it to the OnFileSelectedListener, saving the current directory back
 * to preferences on success. The New actions open NewFileDialog, and this dialog reloads the list
 * when it finishes.
 */
package com.evretor.filemanager

import android.text.Selection
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.PopupMenu
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.findActions
import com.evretor.app.util.Preferences
import com.evretor.app.util.showToast
import com.evretor.tree.Node
import com.evretor.tree.OnNodeClickListener
import com.evretor.tree.getNode
import java.io.File

class FileDialog(appContext: AppContext) : Dialog(appContext),
  FileManager.OnFileOperationFinishedListener, OnNodeClickListener {

  private val fileList = FileList(this)
  private val nameView: EditText
  private var onFileSelectedListener: OnFileSelectedListener? = null
  private val preferences: Preferences
  private var selectedNode: PathNode? = null
  private var mode = OPEN_MODE

  init {
    fileList.setOnNodeClickListener(this)
    setContent(fileList)
    // The name field belongs to the FileList layout, not to the dialog content.
    nameView = fileList.findViewById<EditText>(R.id.file_name)!!
    preferences = Preferences(context, "application")
    enableActionBar()
    // Same key that onPositiveButtonClicked writes, so the dialog reopens at the last accepted
    // directory.
    fileList.openNode(FileNode(preferences.getString("com.evretor.filemanager.key.current_file", FileManager.defaultFile)!!))
    setCancelable(false)
    setMode(OPEN_MODE)
  }

  /**
   * The primary init runs first, so the restored location is opened and then replaced by file.
   */
  constructor(appContext: AppContext, file: File) : this(appContext) { this.file = file }

  var node: Node
    get() = fileList.currentParent
    set(newNode) { fileList.openNode(newNode) }

  /**
   * Null unless the current parent is a PathNode; assigning null throws because of the !!.
   */
  var file: File?
    get() = (node as? PathNode)?.file
    set(file) { node =  FileNode(file!!) }

  var fileName: String
    get() = nameView.text.toString()
    set(fileName) {
      nameView.setText(fileName)
      val text = nameView.text
      val index = text.toString().indexOf('.')
      // Selects the name up to the first dot: "report.txt" selects "report", "Makefile" selects
      // everything, ".bashrc" selects nothing.
      Selection.setSelection(text, 0, if (index == -1) text.length else index)
      nameView.requestFocus()
    }

  fun setMode(mode: Int) {
    this.mode = mode
    if (mode == OPEN_MODE) {
      setTitle("Open...")
      setPositiveButtonText("Open")
    } else if (mode == SAVE_MODE) {
      setTitle("Save as...")
      // Preselects the current directory, which save mode later replaces with the newly created
      // entry.
      selectedNode = node as? PathNode
      nameView.visibility =View.VISIBLE
      // Asks for the soft keyboard so the name can be typed straight away.
      alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
      setPositiveButtonText("Save")
    } else if (mode == SELECT_DIR_MODE) {
      setTitle("Select...")
      selectedNode = node as? PathNode
      setPositiveButtonText("Select")
    } else if (mode == SELECT_FILE_MODE) {
      setTitle("Select...")
      setPositiveButtonText("Select")
    }
  }

  fun open(node: Node) {
    this.node = node
    open()
  }

  fun open(file: File) { open(FileNode(file)) }

  fun setOnFileSelectedListener(listener: (file: File) -> Boolean) {
    setOnFileSelectedListener(object : OnFileSelectedListener {
      override fun onFileSelected(file: File): Boolean { return listener(file) }
    })
  }

  fun setOnFileSelectedListener(listener: OnFileSelectedListener) {
    onFileSelectedListener = listener
  }

  fun setFileExtension(fileExtension: String) { fileName = "*.$fileExtension" }

  override fun onNodeClick(nodeView: View) {
    val node = getNode(nodeView)
    // Directories, or any node with children, are entered and clear the selection; in
    // SELECT_DIR_MODE other clicks are ignored, and otherwise the clicked file replaces the single
    // previous selection.
    if (node is PathNode && node.isDirectory() || node.hasChildren()) {
      this.node = node as PathNode
      if (selectedNode != null) {
        fileList.deselectAll()
        selectedNode = null
      }
    } else if (mode == SELECT_DIR_MODE) return
    else {
      if (selectedNode != null) fileList.deselectNode(selectedNode!!)
      selectedNode = node as PathNode
      fileList.selectNode(selectedNode!!)
    }
  }

  override fun onPositiveButtonClicked() {
    // Does nothing unless the current parent is a PathNode.
    val node = node as? PathNode ?: return
    // In this mode the result is always the directory being shown, not a clicked node.
    if (mode == SELECT_DIR_MODE) selectedNode = node
    else if (mode == SAVE_MODE) {
      val name = nameView.text.toString()
      // The typed name is created under the current directory with addFile before the listener is
      // consulted.
      if (node.hasChild(name)) {
        Toast.makeText(context, "Name already taken", Toast.LENGTH_LONG).show()
        return
      } else selectedNode = node.addFile(name)
    }
    if (selectedNode != null) {
      // The location is saved only when the current parent is a FileNode.
      if (mode == OPEN_MODE) {
        val manager = appContext.getService(FileManager::class.java)
        manager.openFile(selectedNode!!.file)
        if (node is FileNode) {
          preferences.putString("com.evretor.filemanager.key.current_file", node.path)
          preferences.save()
        }
        close()
      }
      if (mode == SELECT_DIR_MODE || mode == SELECT_FILE_MODE || mode == SAVE_MODE) {
        // A listener returning false keeps the dialog open and the saved location unchanged.
        // In SAVE_MODE it also removes the entry made above, so the name can be tried again.
        if (onFileSelectedListener == null) {
          // Select and save modes require a listener; without one the click throws.
          throw IllegalStateException("You have to set an OnFileSelectedListener.")
        } else if (onFileSelectedListener!!.onFileSelected(selectedNode!!.file)) {
          preferences.putString("com.evretor.filemanager.key.current_file", node.path)
          preferences.save()
          close()
        } else if (mode == SAVE_MODE) selectedNode!!.delete()
      }
    }
  }

  /**
   * NewFile and NewFolder carry location "New", the name this popup menu looks up.
   */
  @UIAction(icon = R.drawable.add_icon, level = 1, showAsAction = 9)
  fun New(view: View) {
    val actions = findActions("New", this)
    val menu = PopupMenu(context, view)
    menu.addActions(actions)
    menu.showMenu()
  }

  @UIAction(label = "File", location = "New")
  fun NewFile() {
    val pathNode = node as? PathNode
    if (pathNode != null) {
      val dialog = NewFileDialog(appContext)
      dialog.setOnFileOperationFinishedListener(this)
      dialog.setPath(pathNode.path)
      dialog.open()
    } else showToast(context, "Can't create a file here")
  }

  @UIAction(label = "Folder", location = "New")
  fun NewFolder() {
    val pathNode = node as? PathNode
    if (pathNode != null) {
      val dialog = NewFileDialog(appContext)
      dialog.setOnFileOperationFinishedListener(this)
      dialog.setPath(pathNode.path)
      // The mode is set before open so the dialog creates a folder instead of a file.
      dialog.setMode(NewFileDialog.FOLDER_MODE)
      dialog.open()
    } else showToast(context, "Can't create a folder here")
  }

  /**
   * Reloading shows entries that NewFileDialog created in the current directory.
   */
  override fun onFileOperationFinished() { fileList.reload() }

  fun interface OnFileSelectedListener {
    fun onFileSelected(file: File): Boolean
  }

  companion object {
    @Suppress("ConstPropertyName") private const val serialVersionUID: Long = 0
    /**
     * Mode values compared by setMode, onNodeClick and onPositiveButtonClicked; any other value
     * gives no title or button change.
     */
    val OPEN_MODE = 0
    val SAVE_MODE = 1
    val SELECT_DIR_MODE = 2
    val SELECT_FILE_MODE = 3
  }

}
