/*
 * Console window titled "Python" whose init runs the python command after the base console setup.
 */
package com.evretor.jsconsole

import com.evretor.console.ConsoleWindow

class PyConsoleWindow : ConsoleWindow() {

    protected override fun init() {
        super.init()
        setTitle("Python")
        execute("python")
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
