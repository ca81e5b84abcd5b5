package com.evretor.filemanager

import com.evretor.app.core.AppContext
import com.evretor.app.util.showToast
import java.io.File
import java.util.concurrent.ArrayBlockingQueue

/**
 * Copies (type 1), moves (type 2) or deletes (type 3) nodes on a background thread. When a name
 * already exists in the destination, a FileConflictDialog asks what to do.
 */
class FileOperation(private val appContext: AppContext) {
    private val nodes = ArrayList<PathNode>()
    private var destination: File? = null
    private var listener: FileManager.OnFileOperationFinishedListener? = null
    private var type = 0

    fun getNodes(): MutableCollection<PathNode> = nodes

    fun setDestination(destination: File) { this.destination = destination }

    fun setOnFileOperationFinishedListener(listener: FileManager.OnFileOperationFinishedListener) {
        this.listener = listener
    }

    fun setType(type: Int) { this.type = type }

    fun start() {
        AppContext.runInBackground(Runnable {
            try {
                run()
            } catch (e: Exception) {
                showToast(appContext.context, e.message ?: "Error")
            }
            AppContext.runOnUiThread { listener?.onFileOperationFinished() }
        })
    }

    private fun run() {
        // An answer given with "all" checked is kept for the later conflicts.
        var allOption = 0
        for (node in nodes) {
            if (type == 3) {
                node.delete()
                continue
            }
            var target = File(destination, node.getName())
            if (target.exists()) {
                val option = if (allOption != 0) allOption else askUser(node, target)
                if (option and FileConflictDialog.allFlag != 0) allOption = option
                // Overwriting or merging a node with itself leaves it as it is.
                if ((option and FileConflictDialog.allFlag.inv()) != FileManager.conflictRename &&
                        (node as? FileNode)?.file?.canonicalFile == target.canonicalFile) continue
                when (option and FileConflictDialog.allFlag.inv()) {
                    FileManager.conflictSkip -> continue
                    FileManager.conflictRename -> target = freeName(target)
                    FileManager.conflictOverwrite -> FileManager.deleteRecursively(target)
                    // conflictMerge merges the folder into the existing one
                }
            }
            if (type == 2 && node is FileNode && !target.exists() && node.renameTo(target)) continue
            FileManager.copy(node, target)
            if (type == 2) node.delete()
        }
    }

    /**
     * Shows the conflict dialog on the UI thread and waits for its answer.
     */
    private fun askUser(node: PathNode, target: File): Int {
        val answer = ArrayBlockingQueue<Int>(1)
        AppContext.runOnUiThread {
            val dialog = FileConflictDialog(appContext)
            dialog.setNode(node)
            dialog.setDest(target)
            dialog.setOnUserPromptFinishedListener { answer.put(it) }
            dialog.open()
        }
        return answer.take()
    }

    /**
     * "name (2).ext" and so on: the first such name not taken.
     */
    private fun freeName(file: File): File {
        val base = file.nameWithoutExtension
        val extension = if (file.extension.isEmpty()) "" else "." + file.extension
        var i = 2
        while (true) {
            val candidate = File(file.parentFile, "$base ($i)$extension")
            if (!candidate.exists()) return candidate
            i++
        }
    }
}
