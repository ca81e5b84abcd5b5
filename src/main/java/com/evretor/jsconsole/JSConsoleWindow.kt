/*
 * Console window titled "JS Console" whose init runs the rhino command with -opt -1 after the base
 * console setup.
 */
package com.evretor.jsconsole

import com.evretor.console.ConsoleWindow

class JSConsoleWindow : ConsoleWindow() {

    protected override fun init() {
        super.init()
        setTitle("JS Console")
        execute("rhino", "-opt", "-1")
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
