package com.evretor.filemanager

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Preferences
import com.evretor.app.util.showToast
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import java.io.File
import java.io.FileOutputStream

/**
 * The file manager service: file helpers shared by the file windows and dialogs, the current
 * folder, the icon loader and the Show ▸ File manager action.
 */
class FileManager(appContext: AppContext) : Service(appContext) {

    val iconLoader = IconLoader(appContext)
    private val storageChangeListeners = ArrayList<OnStorageChangeListener>()

    init {
        appContext.addOnDestroyListener(iconLoader)
        // Mounting or removing a volume changes the Sd Card and Usb buttons.
        val filter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_REMOVED)
        filter.addDataScheme("file")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                for (listener in ArrayList(storageChangeListeners)) listener.onStorageChanged()
            }
        }
        // Only the system sends these.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.applicationContext.registerReceiver(receiver, filter)
    }

    /**
     * The folder the file manager last showed, as FileWindow and FileDialog store it.
     */
    val currentFile: File
        get() = File(Preferences(context, "application").getString(KEY_CURRENT_FILE, defaultFile) ?: defaultFile)

    fun addStorageChangeListener(listener: OnStorageChangeListener) {
        storageChangeListeners.add(listener)
    }

    @UIAction(location = "Show", label = "File manager")
    fun ShowFileManager() {
        val window = windowManager.findWindowByType(FileWindow::class.java)
        if (window != null) {
            windowManager.showWindow(window)
        } else {
            val newWindow = FileWindow()
            newWindow.init(appContext)
            newWindow.open()
        }
    }

    /**
     * Hands the file to the app's own receivers as a VIEW intent; when none takes it, to the
     * system's.
     */
    fun openFile(file: File) {
        if (appContext.sendFileIntent(Intent.ACTION_VIEW, file)) return

        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name).lowercase()) ?: "*/*"
        val systemIntent = Intent(Intent.ACTION_VIEW)
        systemIntent.setDataAndType(getUriForFile(file), type)
        systemIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(systemIntent)
        } catch (e: ActivityNotFoundException) {
            showToast(context, "No app can open ${file.name}")
        }
    }

    /**
     * A content URI for the file, served by the app's FileProvider.
     */
    fun getUriForFile(file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    fun interface OnFileOperationFinishedListener {
        fun onFileOperationFinished()
    }

    fun interface OnNodeFoundListener {
        fun onNodeFound(node: PathNode)
    }

    fun interface OnStorageChangeListener {
        fun onStorageChanged()
    }

    companion object {
        const val KEY_CURRENT_FILE = "com.evretor.filemanager.key.current_file"

        const val conflictOverwrite = 1
        const val conflictMerge = 2
        const val conflictRename = 3
        const val conflictSkip = 4

        var showHiddenFiles = false

        @Setting(category = "File manager", name = "Sort by", defaultString = "Name")
        @PossibleValues(values = ["Name", "Time", "Size", "Type"])
        private var sortBy = "Name"

        @Setting(category = "File manager", name = "Sort order", defaultString = "Ascending")
        @PossibleValues(values = ["Ascending", "Descending"])
        private var sortOrder = "Ascending"

        /** "Name", "Time", "Size" or "Type". */
        fun getSortBy(): String = sortBy

        /** "Ascending" or "Descending". */
        fun getSortOrder(): String = sortOrder

        /** The phone's own storage. */
        fun getRootPath(): String = Environment.getExternalStorageDirectory().path

        val defaultFile: String
            get() = getRootPath()

        /** Other mounted volumes, such as an sd card or usb storage, under /storage. */
        private fun volumes(): List<String> =
            File("/storage").listFiles()?.filter { it.isDirectory && it.canRead() && it.name != "emulated" && it.name != "self" }
                ?.map { it.path }?.sorted() ?: emptyList()

        /** The sd card, or null when none is mounted. */
        fun homePath(): String? = volumes().firstOrNull()

        fun storagePaths(): List<String> = volumes().drop(1)

        /** The extension without the dot; "" when the name has none. */
        fun getExtension(name: String?): String = name?.substringAfterLast('.', "") ?: ""

        fun getExtension(node: PathNode): String = getExtension(node.getName())

        /** The length of a file, or the total length of the files in a folder. */
        fun getFileSize(file: File): Long =
            if (file.isDirectory) file.listFiles()?.sumOf { getFileSize(it) } ?: 0L else file.length()

        fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

        /**
         * Copies the node (a folder with its content, or a file or archive entry) to dest.
         */
        fun copy(node: PathNode, dest: File) {
            if (node.isDirectory()) {
                dest.mkdirs()
                for (child in node.getChildren()) copy(child, File(dest, child.getName()))
            } else {
                dest.parentFile?.mkdirs()
                node.getInputStream().use { input -> FileOutputStream(dest).use { copyStream(input, it) } }
            }
        }

        /**
         * Reports every node under node whose name matches regex. Blocks; throws
         * InterruptedException when the thread is interrupted.
         */
        fun search(regex: String, node: PathNode, listener: OnNodeFoundListener) {
            val pattern = Regex(regex)
            for (child in node.getChildren()) {
                if (Thread.interrupted()) throw InterruptedException()
                if (pattern.containsMatchIn(child.getName())) listener.onNodeFound(child)
                if (child.isDirectory()) search(regex, child, listener)
            }
        }
    }
}
