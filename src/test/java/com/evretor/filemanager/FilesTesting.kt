package com.evretor.filemanager

import com.evretor.terminal.perform
import com.evretor.terminal.waitUntil
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.findActions
import com.evretor.tree.NodeAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : View> View.findAll(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findAll(type) } else emptyList())

inline fun <reified T : View> View.find(): T? = findAll(T::class.java).firstOrNull()

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Types [text] into the first text field of the dialog shown last and presses [button]. */
fun answerDialog(text: String?, button: Int = AlertDialog.BUTTON_POSITIVE) {
    val dialog = latestDialog()
    if (text != null) dialog.window!!.decorView.find<EditText>()!!.setText(text)
    dialog.getButton(button).performClick()
    idle()
}

/** Opens the file manager through its Show action, at [dir], which shows [names]. */
fun showFileWindow(app: AppContext, dir: File, vararg names: String): FileWindow {
    perform(app.getService(FileManager::class.java), "Show", "File manager")
    val window = app.windowManager.findWindowByType(FileWindow::class.java)!!
    window.open(dir)
    window.list().waitForNames(*names)
    return window
}

fun FileWindow.list(): FileList = rootView.find<FileList>()!!

private val FileList.nodeAdapter get() = listView.adapter as NodeAdapter

/** The names the list shows, without the parent row. */
fun FileList.names(): List<String> {
    val adapter = nodeAdapter
    return (0 until adapter.count).map { adapter.getNode(it) }.drop(if (backNode != null) 1 else 0).map { it.getName() }
}

fun FileList.waitForNames(vararg expected: String) = waitUntil { names() == expected.toList() }

/** A row view of the named child, as the list makes it. */
fun FileList.row(name: String): View {
    val adapter = nodeAdapter
    val index = (0 until adapter.count).last { adapter.getNode(it).getName() == name }
    return adapter.getView(index, null, listView)
}

/** Taps the named row through the list view, as a finger would. */
fun FileList.tap(name: String) {
    val adapter = nodeAdapter
    val index = (0 until adapter.count).last { adapter.getNode(it).getName() == name }
    listView.performItemClick(adapter.getView(index, null, listView), index, index.toLong())
    idle()
}
