package com.evretor.ide.android

import java.io.File

object AndroidUtils {

    /** The manifest of a project: at its root (Eclipse layout) or in src/main (Gradle layout). */
    fun findManifest(root: File): File? =
        listOf(File(root, "AndroidManifest.xml"), File(root, "src/main/AndroidManifest.xml")).firstOrNull { it.isFile }

    fun isAndroidProject(root: File): Boolean = findManifest(root) != null
}
