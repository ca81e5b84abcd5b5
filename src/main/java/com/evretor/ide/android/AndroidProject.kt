package com.evretor.ide.android

import com.evretor.app.core.AppContext
import com.evretor.ide.java.JavaProject
import java.io.File

/**
 * A Java project with an Android manifest and, beside it, its resources ("res").
 */
class AndroidProject(appContext: AppContext, root: File) : JavaProject(appContext, root) {

    val manifest: File
        get() = AndroidUtils.findManifest(root)!!

    val resDir: File
        get() = File(manifest.parentFile, "res")

    companion object {
        fun load(appContext: AppContext, root: File): AndroidProject? {
            if (!AndroidUtils.isAndroidProject(root)) return null
            return AndroidProject(appContext, root).apply { reindex() }
        }
    }
}
