/*
 * Shows a browsable file list inside an app window and runs file tasks from it. Taps and long taps
 * on list nodes either navigate, open a file through the FileManager service, or toggle a
 * selection whose size is tracked in action bar mode bits. The selection actions (copy, cut,
 * delete, edit, send) read the selected nodes before clearing them with Done. Navigation writes
 * the current path to preferences and keeps it in the serialized backupNode, which init uses to
 * reopen the same place. Searches run on a background thread that posts found nodes to the UI
 * thread, and mode bit 8 marks a running search that navigating away interrupts.
 */
package com.evretor.filemanager

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Action
import com.evretor.app.ui.ConfirmationDialog
import com.evretor.app.ui.Dialog
import com.evretor.app.ui.PopupMenu
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.ui.findActions
import com.evretor.app.util.Preferences
import com.evretor.app.util.showToast
import com.evretor.settings.Setting
import com.evretor.tree.Node
import com.evretor.tree.OnNodeClickListener
import com.evretor.tree.OnNodeLongClickListener
import com.evretor.tree.getNode
import java.io.File
import java.util.ArrayList

class FileWindow : Window(), ConfirmationDialog.OnConfirmedListener,
                      FileManager.OnFileOperationFinishedListener,
                      FileManager.OnNodeFoundListener, OnNodeClickListener,
                      OnNodeLongClickListener
{
companion object
{
  private const val serialVersionUID = 5L
}

@Transient
private lateinit var fileList: FileList
@Transient
private var preferences: Preferences? = null

@Transient
private var searchBar: SearchBar? = null
// Not transient, so it is kept when the window is serialized; init reopens it and falls back to
// rootNode when it is null.
private var backupNode: FileNode? = null
@Transient
private var searchThread: Thread? = null
// Null whenever the list's current parent is not a PathNode; the setter needs a non-null file and
// navigates to it.
var file: File?
  get()
  {
    val currentNode = currentNode
    return if (currentNode is PathNode) currentNode.file else null
  }
  set(file)
  {
    navigateTo(FileNode(file!!))
  }
private val currentNode: Node
  get() = fileList.currentParent

override fun getIcon(): Int = R.drawable.ic_folder_24dp

// Every navigation passes through here, so a FileNode target is both remembered in backupNode and
// written to preferences; other Node kinds are opened without being recorded.
private fun navigateTo(child: Node)
{
  // a running search is cancelled before leaving the current node
  if (actionBar.hasMode(8))
  {
    searchThread!!.interrupt()
    actionBar.mode = 1
    enableProgressBar(false)
  }

  if (child is FileNode)
  {
    backupNode = child
    preferences!!.putString("com.evretor.filemanager.key.current_file", child.path)
    preferences!!.save()
  }
  fileList.openNode(child)
}

// Counts selected directories and non-directories for the delete prompt; for example, 2 files and
// 1 folder give "2 files and 1 folder.".
private fun describeSelection(): String
{
  var files = 0
  var folders = 0
  for (node in fileList.selectedNodes)
  {
    if (node.isDirectory())
    {
      folders++
    }
    else
    {
      files++
    }
  }

  var message = ""
  if (files > 0)
  {
    message = Integer.toString(files)
    message += if (files == 1)
    {
      " file"
    }
    else
    {
      " files"
    }
  }
  if (folders > 0)
  {
    if (files > 0)
    {
      message += " and"
    }
    message += " " + Integer.toString(folders)
    message += if (folders == 1)
    {
      " folder"
    }
    else
    {
      " folders"
    }
  }

  message += "."
  return message
}

override fun init()
{
  setPreferredSlot("com.evretor.app.slot.left")
  title = "File manager"
  fileList = FileList(this)
  fileList.setOnNodeClickListener(this)
  fileList.setOnNodeLongClickListener(this)
  setContent(fileList)
  preferences = Preferences(context, "application")

  // A restored window reopens its last FileNode, while a fresh one starts at rootNode.
  val node = backupNode ?: rootNode
  navigateTo(node)
}

// Rewrites the stored path when this window becomes visible, so the preference follows the
// FileNode it is showing.
internal override fun onVisible()
{
  val currentNode = currentNode
  if (currentNode is FileNode)
  {
    preferences!!.putString("com.evretor.filemanager.key.current_file", currentNode.path)
    preferences!!.save()
  }
}

fun open(file: File)
{
  this.file = file
  open()
}

override fun onNodeClick(view: View)
{
  val node = getNode(view)
  // Bits 2 or 4 mean a selection is active, so a tap toggles the selection just as a long tap does
  // instead of navigating.
  if (actionBar.mode and 6 != 0)
  {
    onNodeLongClick(view)
  }
  else if (node is PathNode && node.isOpenable() || node.hasChildren())
  {
    // Reached for an openable PathNode or for any node with children, because && binds tighter
    // than ||.
    navigateTo(node)
  }
  else if (node is PathNode && node.isFile())
  {
    val file = node.file
    val fileManager = appContext.getService(FileManager::class.java)
    // Plain files are handed to the FileManager service rather than opened in the list.
    fileManager.openFile(file)
  }
}

// Runs the selection state, where bit 2 means one node is selected and bit 4 means several. For
// example, a first long tap sets 2 and selects A; a long tap on B swaps 2 for 4; a second long tap
// on B deselects it and leaves one node, so the mode returns to 2; a long tap on A then calls
// Done.
override fun onNodeLongClick(view: View)
{
  val node = getNode(view)
  if (node !is PathNode)
  {
    return
  }

  // The back entry of the list can't be selected.
  if (node == fileList.backNode)
  {
    return
  }

  if (actionBar.mode and 2 != 0)
  {
    if (fileList.isNodeSelected(node))
    {
      Done()
    }
    else
    {
      actionBar.removeMode(2)
      actionBar.addMode(4)
      fileList.selectNode(getNode(view))
    }
  }
  else if (actionBar.mode and 4 != 0)
  {
    if (fileList.isNodeSelected(getNode(view)))
    {
      fileList.deselectNode(getNode(view))
      if (fileList.getSelectedNodesSize() == 1)
      {
        actionBar.addMode(2)
        actionBar.removeMode(4)
      }
    }
    else
    {
      fileList.selectNode(node)
    }
  }
  else
  {
    actionBar.removeMode(1)
    actionBar.addMode(2)
    fileList.selectNode(getNode(view))
  }
}

@UIAction(icon = R.drawable.ic_arrow_back_24dp, priority = 3, level = 7)
fun GoBack()
{
  if (actionBar.hasMode(8))
  {
    searchThread!!.interrupt()
    actionBar.mode = 1
    enableProgressBar(false)
  }

  // goBack reports the node it moved to, and only a FileNode result is passed on to navigateTo and
  // stored.
  val node = fileList.goBack()
  if (node is FileNode)
  {
    navigateTo(node)
    preferences!!.putString("com.evretor.filemanager.key.current_file", node.path)
    preferences!!.save()
  }
}

@UIAction(icon = R.drawable.ic_refresh_24dp, label = "Refresh", priority = 2, level = 7)
fun refresh()
{
  fileList.reload()
}

@UIAction(icon = R.drawable.ic_new, priority = 1, level = 8)
fun New(view: View)
{
  // Builds the menu from this window's actions found under "New", such as NewFile and NewFolder,
  // plus the children of every window manager action labelled "New".
  val menuActions = ArrayList<Action>()
  menuActions.addAll(findActions("New", this))

  val actions = ArrayList<Action>()
  for (action in windowManager.getActions())
  {
    if (action.label == "New")
    {
      actions.add(action)
    }
  }

  for (action in actions)
  {
    menuActions.addAll(action.children)
  }

  val menu = PopupMenu(context, view)
  menu.addActions(menuActions)
  menu.showMenu()
}

@UIAction(label = "File", priority = 1, location = "New")
fun NewFile()
{
  // file is null when the current node is not a PathNode, so there is no folder to create in.
  val file = file
  if (file != null)
  {
    val dialog = NewFileDialog(appContext)
    dialog.setOnFileOperationFinishedListener(this)
    dialog.setPath(file.path)
    dialog.open()
  }
  else
  {
    showToast(context, "Can't create a file here")
  }
}

@UIAction(label = "Folder", priority = 1, location = "New")
fun NewFolder()
{
  val file = file
  if (file != null)
  {
    val dialog = NewFileDialog(appContext)
    dialog.setOnFileOperationFinishedListener(this)
    dialog.setPath(file.path)
    // Uses the same dialog as NewFile, switched to folder mode.
    dialog.setMode(NewFileDialog.FOLDER_MODE)
    dialog.open()
  }
  else
  {
    showToast(context, "Can't create a folder here")
  }
}

@UIAction(R.drawable.ic_edit, priority = 3)
fun GoTo()
{
  val text = EditText(context)

  val dialog = Dialog(appContext)
  dialog.setTitle("Go to...")
  dialog.setContent(text)
  dialog.setPositiveButtonText("Go")
  // The dialog stays open on a blank or missing path so the user can correct it; only an existing
  // path closes it and is opened through open(file).
  dialog.setOnPositiveButtonClickListener {
    val path = text.text.toString()
    if (path.isBlank())
    {
      showToast(context, "Enter a path")
      return@setOnPositiveButtonClickListener
    }

    val file = File(path)
    if (!file.exists())
    {
      showToast(context, "Entered path doesn't exist")
      return@setOnPositiveButtonClickListener
    }

    dialog.close()
    open(file)
  }
  dialog.open()
}

@UIAction(R.drawable.ic_search_24dp, priority = 3)
fun Search()
{
  if (searchBar == null)
  {
    searchBar = SearchBar(context, this)
  }

  toggleWindowBar(searchBar!!)
}

// regex is passed unchanged to FileManager.search, which is given this window as its
// OnNodeFoundListener.
fun search(regex: String)
{
  var node = fileList.currentParent
  if (node !is PathNode)
  {
    // When the list is not at a PathNode, the top of the history is searched instead.
    node = fileList.history.peek()
  }

  if (node is PathNode)
  {
    // 9 combines bit 8, which marks a running search, with bit 1.
    actionBar.mode = 9
    // A search still running is cancelled, so only the new one fills the list.
    searchThread?.interrupt()
    // The current view is pushed to the history and the list is emptied before results arrive.
    fileList.saveHistoryAndReset()
    enableProgressBar(true)

    val searchThread = Thread(Runnable {
      try
      {
        val underlyingNode = node as PathNode
        FileManager.search(regex, underlyingNode, this@FileWindow)
      }
      catch (exception: InterruptedException)
      {
        // the search was cancelled
      }
      // Runs whether the search finished or was interrupted, because the catch swallows the
      // interruption.
      AppContext.runOnUiThread { enableProgressBar(false) }
    })
    searchThread.start()
    // Kept so that navigateTo, GoBack and a later search can interrupt it, and so onNodeFound can
    // tell current results from stale ones.
    this.searchThread = searchThread
  }
  else
  {
    showToast(context, "Can't search here")
  }
}

override fun onNodeFound(node: PathNode)
{
  // Called from the search thread, so the list change is posted to the UI thread. A node found by
  // a search that a newer one replaced is dropped.
  val thread = Thread.currentThread()
  AppContext.runOnUiThread { if (thread == searchThread) fileList.addNode(node) }
}

@UIAction(icon = R.drawable.ic_location_24dp, priority = 1, category = 0, showAsAction = 10)
fun OpenLocation()
{
  val nodes = fileList.selectedNodes
  if (nodes.isEmpty())
  {
    Toast.makeText(context, "Select a file first", Toast.LENGTH_LONG).show()
  }
  else
  {
    // Leaves the selection and search modes for plain mode before jumping to the parent folder.
    actionBar.mode = 1
    enableProgressBar(false)
    // Only the first selected node is used; getParentNode()!! throws if it has no parent.
    for (node in nodes)
    {
      navigateTo(node.getParentNode()!!)
      break
    }
  }
}

@UIAction(icon = R.drawable.ic_edit_24dp, priority = 2, category = 6)
fun Edit()
{
  val nodes = fileList.selectedNodes
  // Opens one EditFileDialog for each selected FileNode and skips other node types.
  for (node in nodes)
  {
    if (node is FileNode)
    {
      val dialog = EditFileDialog(appContext)
      dialog.setOnFileOperationFinishedListener(this)
      dialog.open(node.file)
    }
  }
  Done()
}

@UIAction(icon = R.drawable.ic_content_copy_24dp, priority = 3, category = 6)
fun Copy()
{
  val dialog = FileDialog(appContext)
  dialog.setMode(FileDialog.SELECT_DIR_MODE)
  dialog.setTitle("Paste")
  dialog.setPositiveButtonText("Paste")
  // The chosen destination folder starts a copy of the nodes that are still selected.
  dialog.setOnFileSelectedListener { folder: File ->
    transferFiles(folder, 1)
    true
  }
  dialog.open(currentNode)
}

@UIAction(icon = R.drawable.ic_content_cut_24dp, priority = 4, category = 6)
fun Cut()
{
  val dialog = FileDialog(appContext)
  dialog.setMode(FileDialog.SELECT_DIR_MODE)
  dialog.setTitle("Paste")
  dialog.setPositiveButtonText("Paste")
  dialog.setOnFileSelectedListener { folder: File ->
    transferFiles(folder, 2)
    true
  }
  dialog.open(currentNode)
}

private fun transferFiles(path: File, mode: Int)
{
  val operation = FileOperation(appContext)
  // The nodes are copied into the operation before Done clears the selection at the end.
  operation.getNodes().addAll(fileList.selectedNodes)
  operation.setDestination(path)
  operation.setOnFileOperationFinishedListener(this)
  // 1 copies, 2 moves the selected nodes
  when (mode)
  {
  1 ->
  {
    operation.setType(1)
  }

  2 ->
  {
    operation.setType(2)
  }
  }

  operation.start()
  Done()
}

@UIAction(icon = R.drawable.ic_delete, priority = 6, category = 6)
fun Delete()
{
  val dialog = ConfirmationDialog(appContext)
  dialog.setOnConfirmedListener(this)
  dialog.setMessage("Are you sure you want to delete " + describeSelection())
  dialog.setPositiveButtonText("Yes")
  dialog.setNegativeButtonText("No")
  dialog.open()
}

// Runs only after the delete prompt is confirmed, and the selection is copied into the operation
// before Done clears it.
override fun onConfirmed()
{
  val operation = FileOperation(appContext)
  operation.getNodes().addAll(fileList.selectedNodes)
  operation.setOnFileOperationFinishedListener(this)
  operation.setType(3)
  operation.start()
  Done()
}

@UIAction(priority = 5, category = 6)
fun Send()
{
  val nodes = fileList.selectedNodes
  // Any directory stops the whole send, with a message worded by whether it was the only node
  // selected.
  for (node in nodes)
  {
    if (node.isDirectory())
    {
      if (nodes.size == 1)
      {
        Toast.makeText(context, "Can't send a folder", Toast.LENGTH_LONG).show()
      }
      else
      {
        Toast.makeText(context, "The selected files contains a folder which can't be sent", Toast.LENGTH_LONG).show()
      }
      return
    }
  }

  val manager = appContext.getService(FileManager::class.java)
  val uris = ArrayList<Uri>()
  for (node in nodes)
  {
    // Each file is converted by the FileManager service, and the read-grant flag below lets the
    // receiving app open these URIs.
    uris.add(manager.getUriForFile(node.file))
  }

  var intent = Intent(Intent.ACTION_SEND_MULTIPLE)
  intent.type = "*/*"
  intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // Wraps the send intent in a chooser so the user picks the target app each time.
  intent = Intent.createChooser(intent, "Send")
  context.startActivity(intent)
  Done()
}

@UIAction(icon = R.drawable.ic_select_all_24dp, priority = 1, category = 6, level = 4)
fun SelectAll()
{
  // Works as a toggle, so when everything is already selected it clears the selection instead.
  if (!fileList.isAllSelected)
  {
    actionBar.removeMode(2)
    actionBar.addMode(4)
    fileList.selectAll()
  }
  else
  {
    Done()
  }
}

@UIAction(icon = R.drawable.ic_done_24dp, priority = 1, category = 6)
fun Done()
{
  // Clearing bits 2 and 4 (6) and setting 1 returns the action bar from either selection mode to
  // plain mode.
  fileList.deselectAll()
  actionBar.removeMode(6)
  actionBar.addMode(1)
}

@Setting(category = "File manager", defaultBoolean = false)
fun setShowHiddenFiles(showHiddenFiles: Boolean)
{
  // FileManager.showHiddenFiles is shared through FileManager, and the reload is skipped when the
  // value has not changed.
  if (FileManager.showHiddenFiles == showHiddenFiles)
  {
    return
  }

  FileManager.showHiddenFiles = showHiddenFiles
  fileList.reload()
}

// The dialogs and operations started here report back through this method, and the list is
// reloaded to show their changes.
override fun onFileOperationFinished()
{
  fileList.reload()
}
}
