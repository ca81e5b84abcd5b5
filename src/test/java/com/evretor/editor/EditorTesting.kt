package com.evretor.editor

import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import com.evretor.app.core.AppContext
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Runs the main looper, frames (layout) included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

fun tempFile(name: String, text: String): File =
    File(Files.createTempDirectory("editor").toFile(), name).apply { writeText(text) }

/** Opens the file in the window Editor.findWindow names for it, as Editor.receive does. */
fun openIn(app: AppContext, file: File): EditorWindow {
    val uri = Uri.fromFile(file)
    val window = Editor.findWindow(uri)!!
    window.init(app)
    window.open(uri)
    idle()
    return window
}

/** The colour of the highlight span over the first character of what, or null. */
fun EditorWindow.colourOf(what: String, from: Int = 0): Int? {
    val at = text.indexOf(what, from)
    check(at != -1) { "$what not in $text" }
    return (text as Spanned).getSpans(at, at + 1, ForegroundColorSpan::class.java).lastOrNull()?.foregroundColor
}

