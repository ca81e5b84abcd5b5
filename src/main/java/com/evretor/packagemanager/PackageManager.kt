package com.evretor.packagemanager

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import java.io.File

/**
 * Tells which command-line programs are there to run.
 */
class PackageManager(appContext: AppContext) : Service(appContext) {
    companion object {
        /**
         * True when an executable file called name lies in a folder of the shell's PATH.
         */
        fun isInstalled(name: String): Boolean {
            val path = AppContext.getShellEnvironment()["PATH"] ?: return false
            return path.split(':').any { it.isNotEmpty() && File(it, name).let { file -> file.isFile && file.canExecute() } }
        }
    }
}
