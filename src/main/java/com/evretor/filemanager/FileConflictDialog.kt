/*
 * Asks the user how to resolve a clash between a source PathNode and a destination file, and
 * reports the choice to a listener as a FileManager conflict code. setNode must be called before
 * open, and setDest too when the node is a directory, since open dereferences both with !!. Each
 * button closes the dialog before calling the listener. When the checkbox is ticked, allFlag is
 * ORed into the reported code.
 */
package com.evretor.filemanager

import android.widget.CheckBox
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Dialog
import java.io.File

class FileConflictDialog(appContext: AppContext) : Dialog(appContext) {

  fun interface OnUserPromptFinishedListener {
    fun onPromptFinished(option: Int)
  }

  private val nameView: TextView
  private val allOption: CheckBox

  private var listener: OnUserPromptFinishedListener? = null
  private var positiveButtonAction: Int = 0
  private var node: PathNode? = null
  private var dest: File? = null

  init {
    setTitle("Conflict")
    setCancelable(false)
    setContent(R.layout.fileconflictdialog)
    nameView = findViewById<TextView>(R.id.file_name)
    allOption = findViewById<CheckBox>(R.id.option_all)
    setNegativeButtonText("Skip")
    setNeutralButtonText("Rename")
  }

  fun setNode(node: PathNode) {
    this.node = node
    nameView.text = node.getName()
  }

  fun setDest(dest: File) { this.dest = dest }

  fun setOnUserPromptFinishedListener(listener: OnUserPromptFinishedListener) {
    this.listener = listener
  }

  fun enableSkip() { enableButton(negativeButton) }

  fun disableSkip() { disableButton(negativeButton) }

  fun enableRename() { enableButton(neutralButton) }

  fun disableRename() { disableButton(neutralButton) }

  override fun open() {
    // A file gets Overwrite and a directory over an existing directory gets Merge; a directory
    // over a non-directory leaves the previous text and action unchanged, 0 if never set.
    if (!node!!.isDirectory()) {
      setPositiveButtonText("Overwrite")
      positiveButtonAction = FileManager.conflictOverwrite
    } else if (dest!!.isDirectory) {
      setPositiveButtonText("Merge")
      positiveButtonAction = FileManager.conflictMerge
    }
    super.open()
  }

  override fun onPositiveButtonClicked() {
    close()
    if (!allOption.isChecked)
      // The listener can test `option and allFlag` to see whether the checkbox was ticked and mask
      // the bit off to recover the plain code.
      listener!!.onPromptFinished(positiveButtonAction)
    else listener!!.onPromptFinished(positiveButtonAction or allFlag)
  }

  override fun onNeutralButtonClicked() {
    close()
    if (!allOption.isChecked)
      listener!!.onPromptFinished(FileManager.conflictRename)
    else listener!!.onPromptFinished(FileManager.conflictRename or allFlag)
  }

  override fun onNegativeButtonClicked() {
    close()
    if (!allOption.isChecked)
      listener!!.onPromptFinished(FileManager.conflictSkip)
    else listener!!.onPromptFinished(FileManager.conflictSkip or allFlag)
  }

  companion object {
    @Suppress("ConstPropertyName") private const val serialVersionUID: Long = 0
    /**
     * 8 is the single bit 1000 in binary, so it can be ORed onto the conflict codes as long as
     * they leave that bit clear.
     */
    val allFlag = 8
  }

}
