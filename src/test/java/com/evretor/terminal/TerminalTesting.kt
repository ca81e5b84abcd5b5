package com.evretor.terminal

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.app.ui.Window
import com.evretor.app.ui.findActions
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Runs the main looper (and its clock) until [done] holds, for at most [seconds] real seconds. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

fun startApp(): AppContext {
    val appContext = Robolectric.buildActivity(AppActivity::class.java).setup().get().appContext
    shadowOf(Looper.getMainLooper()).idle()
    return appContext
}

/** Performs the action found under the labels of [path] among the UI actions of [target]. */
fun perform(target: Any, vararg path: String) {
    var actions = findActions(target)
    for (label in path.dropLast(1)) actions = actions.filter { it.label == label }.flatMap { it.children }
    val context = (target as? Window)?.context ?: org.robolectric.RuntimeEnvironment.getApplication()
    actions.first { it.label == path.last() }.perform(View(context))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Presses the positive button of the dialog shown last. */
fun confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Window.terminalViewIn(view: View = rootView): TerminalView? = when (view) {
    is TerminalView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { terminalViewIn(view.getChildAt(it)) }
    else -> null
}

/** All lines the session showed: those scrolled off and the screen's. */
fun TerminalView.lines(): List<String> {
    val emulator = session.emulator
    synchronized(emulator) { return (-emulator.scrollbackSize until emulator.rows).map { emulator.line(it) } }
}

fun TerminalView.type(text: String) {
    onCreateInputConnection(EditorInfo()).commitText(text, 1)
}

fun TerminalView.enter() {
    onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
}

/** Types the line and waits until a line of output reads [shows]. */
fun TerminalView.run(line: String, shows: String, times: Int = 1) {
    type(line)
    enter()
    waitUntil { lines().count { it == shows } >= times }
}
