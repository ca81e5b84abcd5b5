package com.evretor.ide.android

import com.evretor.app.core.AppContext
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.ide.java.JavaAnalyser
import java.io.File

/**
 * Checks a file of an Android project: R.java is generated from the project's resources with
 * aapt (against the platform's framework-res.apk), and an android.jar in the app's data folder,
 * when there, is the boot class path.
 */
class AndroidAnalyser(private val project: AndroidProject, editor: JavaEditorWindow) : JavaAnalyser(project, editor) {

    override fun arguments(): List<String> {
        val gen = File(AppContext.getCacheDir(), "androidanalyser/${project.root.name}")
        gen.mkdirs()
        val frameworkRes = listOf("/system/framework/framework-res.apk", "/usr/share/android-framework-res/framework-res.apk")
            .firstOrNull { File(it).isFile }
        if (frameworkRes != null && project.resDir.isDirectory) {
            AppContext.exec("aapt", "package", "-f", "-m", "-J", gen.path, "-M", project.manifest.path,
                "-S", project.resDir.path, "-I", frameworkRes).waitFor()
        }
        val args = arrayListOf("-sourcepath", project.sourceDir.path + File.pathSeparator + gen.path)
        val androidJar = File(AppContext.getDataDir(), "android.jar")
        if (androidJar.isFile) args.addAll(listOf("-bootclasspath", androidJar.path))
        return args
    }
}
