package com.evretor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evretor.app.core.AppActivity
import com.evretor.app.ui.Action
import com.evretor.app.ui.WindowSlot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (see README): launches the launcher activity with the real classes under
 * Robolectric, optionally with a file to open as a VIEW intent (-Dopen=PATH), prints what the
 * screen shows and writes a PNG of it (-Dpng=PATH, default target/screen.png).
 * Not a test: its name keeps it out of `mvn test`; it runs only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class Start {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(it).absoluteFile)
        }
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = activity.window.decorView
        val out = StringBuilder()
        describe(root, 0, out)
        // The Menu as it shows when its button is tapped; under each entry, the labels it leads to.
        activity.appContext.windowManager.openActionBarMenu()
        shadowOf(Looper.getMainLooper()).idle()
        out.append("Menu\n")
        val actions = activity.appContext.windowManager.getActions()
        ShadowPopupMenu.getLatestPopupMenu()?.menu?.let { menu ->
            for (i in 0 until menu.size()) {
                val title = menu.getItem(i).title.toString()
                out.append("  ").append(title).append('\n')
                actions.filter { it.label == title }.flatMap { it.children }.map { it.label }.distinct()
                    .forEach { out.append("    ").append(it).append('\n') }
            }
        }
        print(out)
        ShadowPopupMenu.getLatestPopupMenu()?.dismiss()

        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png")?.takeIf { it.isNotEmpty() } ?: "target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $png (${bitmap.width}x${bitmap.height})")
    }

    private fun describe(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        var next = depth
        val line = when {
            view is WindowSlot -> "Slot " + view.resources.getResourceEntryName(view.id) +
                    ": windows " + view.windows.map { it.title } + ", current " + view.currentWindow?.title
            shadowOf(view).onClickListener is Action -> "[" + (shadowOf(view).onClickListener as Action).label + "]"
            view is TextView && view.text.isNotEmpty() -> "\"" + view.text + "\""
            view is ImageView && view.contentDescription != null -> "[" + view.contentDescription + "]"
            else -> null
        }
        if (line != null) {
            out.append("  ".repeat(depth)).append(line).append('\n')
            next++
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), next, out)
    }

}
