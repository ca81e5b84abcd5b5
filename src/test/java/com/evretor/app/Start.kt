package com.evretor.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import org.robolectric.shadows.ShadowPopupMenu
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The start command (see README): launches the launcher activity with the real classes under
 * Robolectric, optionally with a file to open as a VIEW intent (-Dopen=PATH), prints what the
 * screen shows and writes a PNG of it (-Dpng=PATH, default target/screen.png).
 * Not a test: its name keeps it out of `mvn test`; it runs only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class Start {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.fromFile(File(it).absoluteFile)
            println("VIEW intent: " + intent.data)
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

        val image = BufferedImage(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.color = java.awt.Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        paint(root, graphics)
        val png = File(System.getProperty("png")?.takeIf { it.isNotEmpty() } ?: "target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        ImageIO.write(image, "png", png)
        println("Picture: $png (${image.width}x${image.height})")
    }

    /**
     * Paints the view tree with java.awt, so the picture needs no native graphics (which Robolectric
     * lacks on some machines): colour backgrounds, the drawables of image views (from res/drawable,
     * tinted as the view tints them) and the text of text views, each at its place on the screen.
     */
    private fun paint(view: View, g: Graphics2D) {
        if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        (view.background as? ColorDrawable)?.color?.takeIf { Color.alpha(it) != 0 }?.let {
            g.color = java.awt.Color(it, true)
            g.fillRect(at[0], at[1], view.width, view.height)
        }
        if (view is ImageView && view.drawable != null) {
            val id = shadowOf(view.drawable).createdFromResId
            val file = if (id == 0) null else File("src/main/res/drawable/" + view.resources.getResourceEntryName(id) + ".png")
            if (file != null && file.exists()) {
                val icon = ImageIO.read(file)
                view.colorFilter?.let { filter ->
                    val tint = filter.javaClass.getMethod("getColor").invoke(filter) as Int
                    for (x in 0 until icon.width) for (y in 0 until icon.height)
                        if (icon.getRGB(x, y) ushr 24 != 0) icon.setRGB(x, y, (icon.getRGB(x, y) and -0x1000000) or (tint and 0xffffff))
                }
                val side = minOf(view.width - view.paddingLeft - view.paddingRight, view.height - view.paddingTop - view.paddingBottom)
                g.drawImage(icon, at[0] + (view.width - side) / 2, at[1] + (view.height - side) / 2, side, side, null)
            }
        }
        if (view is TextView && view.text.isNotEmpty()) {
            g.color = java.awt.Color(view.currentTextColor, true)
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, view.textSize.toInt())
            val lineHeight = g.fontMetrics.height
            view.text.lines().forEachIndexed { i, line ->
                val y = at[1] + view.paddingTop + g.fontMetrics.ascent + i * lineHeight
                if (y < at[1] + view.height) g.drawString(line, at[0] + view.paddingLeft, y)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) paint(view.getChildAt(i), g)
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
