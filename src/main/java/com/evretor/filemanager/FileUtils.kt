/*
 * Provides stream and text I/O helpers built on one 4096-byte copy loop, and builds 48dp icons for
 * file nodes. loadThumbnail picks an image source from the directory flag or the file extension,
 * scales the result to a square and memoizes it per node with the node's modification time.
 * Drawable conversions and raw-resource renders have their own caches, so repeated icons reuse one
 * bitmap object. Raw resources are parsed as SVG through renderSvg. The properties at the end wrap
 * FileManager paths in new FileNode objects on each read.
 */
package com.evretor.filemanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.caverock.androidsvg.SVG
import com.evretor.app.R
import com.evretor.app.util.dipToPx
import com.evretor.tree.Node

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

fun writeText(text: CharSequence, file: File) {
    // Missing parent directories are created first so the output stream can be opened in a folder
    // that does not exist yet.
    file.parentFile.mkdirs()
    ByteArrayInputStream(text.toString().toByteArray()).let { src -> file.outputStream().use { copyStream(src, it) } }
}

/**
 * The stream is written but not closed; the caller owns it.
 */
fun writeTextTo(text: String, out: OutputStream) {
    copyStream(ByteArrayInputStream(text.toByteArray()), out)
}

@Throws(IOException::class)
fun readText(file: File): String {
    val os = ByteArrayOutputStream()
    // Only the file stream is closed by use; the in-memory buffer needs no closing.
    FileInputStream(file).use { copyStream(it, os) }
    return os.toString()
}

/**
 * Reads to end of stream but leaves inputStream open for the caller to close.
 */
fun readStreamText(inputStream: InputStream): String {
    val os = ByteArrayOutputStream()
    copyStream(inputStream, os)
    return os.toString()
}

fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
    copyStreamWithProgress(inputStream, outputStream, null)
}

/**
 * Each pass writes exactly the count read, so a final short read of 100 bytes writes only those
 * 100. The listener gets each chunk size, not a running total. Neither stream is flushed or closed
 * here.
 */
fun copyStreamWithProgress(src: InputStream, dest: OutputStream, listener: OnProgressListener?) {
    val buf = ByteArray(4096)
    var n = src.read(buf)
    while (n != -1) {
        dest.write(buf, 0, n)
        listener?.onProgress(n)
        n = src.read(buf)
    }
}

/**
 * Each entry holds the node's modification time at render time and the scaled icon.
 */
private val nodeIconCache = HashMap<PathNode, Pair<Long, Bitmap>>()
private val drawableBitmapCache = HashMap<Drawable, Bitmap>()
private val resourceBitmapCache = HashMap<Int, Bitmap>()

@Throws(FileNotFoundException::class)
fun loadThumbnail(context: Context, node: PathNode): Bitmap {
    // A stored icon is reused while its time is not older than the node's: stored at 1000 with the
    // node still at 1000 returns it, but a node modified at 1200 falls through and is rendered
    // again, replacing the entry.
    nodeIconCache[node]?.let {
        if (it.first >= node.lastModified) return it.second
    }

    val fileExtension = node.fileExtension
    val bitmap: Bitmap
    when {
        node.isDirectory() -> {
            bitmap = decodeResource(context, R.drawable.ic_folder_48dp)
        }

        fileExtension == "apk" -> {
            val p = context.packageManager
            val pi = p.getPackageArchiveInfo(node.path, 0)
            // getPackageArchiveInfo returns null when the archive cannot be parsed, and the
            // generic file icon is used instead.
            if (pi != null) {
                // point the archive's application info at the file so its icon can be loaded
                pi.applicationInfo!!.sourceDir = node.path
                pi.applicationInfo!!.publicSourceDir = node.path
                bitmap = drawableToBitmap(pi.applicationInfo!!.loadIcon(p))
            } else {
                bitmap = loadRawResourceBitmap(context, R.raw.ic_file)
            }
        }

        fileExtension == "svg" -> {
            bitmap = node.getInputStream().use { renderSvg(context, it) }
        }

        fileExtension == "png" || fileExtension == "jpg" -> {
            bitmap = node.getInputStream().use { decodeStream(it) }
        }

        fileExtension in listOf("jar", "tar", "gz", "tgz", "xz", "7z") -> {
            bitmap = loadRawResourceBitmap(context, R.raw.ic_file_archive)
        }

        else -> {
            bitmap = loadRawResourceBitmap(context, R.raw.ic_file)
        }
    }

    // Every branch, including the fixed folder and resource images, is stretched to a size-by-size
    // square without filtering; if dipToPx gives 96, a 100x60 image becomes 96x96.
    val size = dipToPx(context, 48).toInt()
    val scaled = Bitmap.createScaledBitmap(bitmap, size, size, false)
    nodeIconCache[node] = Pair(node.lastModified, scaled)
    return scaled
}

fun decodeResource(context: Context, id: Int): Bitmap {
    return BitmapFactory.decodeResource(context.resources, id)
}

fun decodeStream(inputStream: InputStream): Bitmap {
    return BitmapFactory.decodeStream(inputStream)
}

/**
 * Keyed by the Drawable instance, so the same object always gets the same bitmap back.
 */
fun drawableToBitmap(drawable: Drawable): Bitmap {
    drawableBitmapCache[drawable]?.let { return it }

    if (drawable is BitmapDrawable) {
        // The drawable's own bitmap is stored and returned as is, not a copy.
        if (drawable.bitmap != null) {
            drawableBitmapCache[drawable] = drawable.bitmap
            return drawable.bitmap
        }
    }

    // A drawable with no intrinsic size reports -1; it gets a 1x1 canvas so that value is not
    // passed to createBitmap.
    val bitmap: Bitmap = if (drawable.intrinsicWidth == -1 || drawable.intrinsicHeight == -1) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    } else {
        Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    }

    val canvas = Canvas(bitmap)
    // Bounds must match the canvas; a drawable with unset (empty) bounds would draw nothing.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    drawableBitmapCache[drawable] = bitmap
    return bitmap
}

/**
 * The SVG is drawn onto a transparent 48dp square; loadThumbnail scales that bitmap again.
 */
fun renderSvg(context: Context, inputStream: InputStream): Bitmap {
    val svg = SVG.getFromInputStream(inputStream)

    val size = dipToPx(context, 48).toInt()

    val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

    svg.renderToCanvas(Canvas(bitmap))
    return bitmap
}

/**
 * Cached by resource id so each raw SVG is parsed once; the stream is closed after rendering.
 */
fun loadRawResourceBitmap(context: Context, id: Int): Bitmap {
    var bitmap = resourceBitmapCache[id]
    if (bitmap != null) {
        return bitmap
    }
    val stream = context.resources.openRawResource(id)
    bitmap = stream.use { renderSvg(context, it) }
    resourceBitmapCache[id] = bitmap
    return bitmap
}


@Suppress("unused")
fun Node.hasDotInName(): Boolean {
    return getName().contains('.')
}

/**
 * Each read builds a new FileNode from FileManager's current root path.
 */
val rootNode: FileNode get() {
    val rootPath = FileManager.getRootPath()
    return FileNode(rootPath)
}

/**
 * Null when FileManager reports no home path.
 */
val homeNode: FileNode? get() {
    val homePath = FileManager.homePath()
    return if (homePath != null) FileNode(homePath) else null
}

val storageNodes: List<FileNode> get() {
    return FileManager.storagePaths().map { FileNode(it) }
}
