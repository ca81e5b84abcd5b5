package com.evretor.app.ui

/**
 * The hooks of [Window] that subclasses override as `internal`, which a Java class can't declare.
 */
abstract class WindowHooks {
    /**
     * Called by the slot each time the window becomes its current window.
     */
    internal open fun onVisible() {}

    /**
     * Called after a window read back from its saved state has been initialized.
     */
    internal open fun onRestore() {}

    protected fun dispatchRestore() = onRestore()
}
