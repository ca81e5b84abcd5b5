/*
 * Displays one file entry: an icon, the node's name and its formatted size. Setting node fills the
 * label and size and queues the node with the IconLoader shared through the FileManager service.
 * The icon arrives later through onIconLoaded, which each FileView receives for every loaded node
 * because it registers itself as a listener in init. Setting label to ".." turns the view into a
 * parent-directory entry with a fixed tinted folder icon.
 */
package com.evretor.filemanager

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.util.formatSize
import com.evretor.tree.Node

class FileView(val appContext: AppContext) : FrameLayout(appContext.context), IconLoader.OnIconLoadedListener {
    private val iconLoader: IconLoader = appContext.getService(FileManager::class.java).iconLoader
    private val iconView: ImageView
    private val labelView: TextView
    private val sizeView: TextView

    var label: String
        get() = labelView.text.toString()
        set(label) {
            labelView.text = label
            // The parent entry hides the size but keeps its space, and uses a yellow-tinted folder
            // icon instead of a loaded one.
            if (label == "..") {
                sizeView.visibility = View.INVISIBLE
                iconView.setImageResource(R.drawable.ic_folder_48dp)
                iconView.setColorFilter(0xFFFFDD00.toInt())
            }
        }

    var node: Node? = null
        set(node) {
            field = node
            // Stored as the view tag too, so code holding only the View can reach its node.
            tag = node
            // With null, the previous label, size and icon stay on screen; only clicks are
            // disabled.
            if (node == null) {
                isClickable = false
                return
            }
            labelView.text = node.getName()
            iconLoader.addNode(node)
            // INVISIBLE keeps the size slot's layout space, while a non-path node or one reporting
            // -1 uses GONE and gives the space up.
            if (node is PathNode && node.isDirectory()) {
                sizeView.visibility = View.INVISIBLE
            } else {
                val size = (node as? PathNode)?.size ?: -1L
                if (size != -1L) {
                    sizeView.visibility = View.VISIBLE
                    sizeView.text = formatSize(size)
                } else {
                    sizeView.visibility = View.GONE
                }
            }
        }

    constructor(appContext: AppContext, node: PathNode) : this(appContext) {
        this.node = node
    }

    init {
        // Registration happens once per view; iconLoader is already set because its initializer is
        // declared above this block.
        iconLoader.addListener(this)
        inflate(context, R.layout.fileview, this)
        iconView = findViewById<ImageView>(R.id.file_icon)!!
        labelView = findViewById<TextView>(R.id.file_label)!!
        sizeView = findViewById<TextView>(R.id.file_size)!!
    }

    /**
     * The callback may arrive off the UI thread, so the work is posted there and the node is
     * compared again, dropping an icon for a node this view no longer shows.
     */
    override fun onIconLoaded(node: Node, icon: Bitmap) {
        AppContext.runOnUiThread {
            if (this.node == node) {
                iconView.setImageBitmap(icon)
                iconView.setColorFilter(node.getIconColor())
            }
        }
    }
}
