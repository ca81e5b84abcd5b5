package com.evretor.ide

import com.evretor.app.core.AppContext

/**
 * Finds problems in an editor's text. analyse() asks for a check; the subclass runs it (on its
 * own thread) and hands its result to publishProblems, which tells the listener on the UI thread.
 */
abstract class Analyser {

    interface OnProblemsFoundListener {
        fun onProblemsFound(problems: Collection<Problem>)
    }

    private var listener: OnProblemsFoundListener? = null

    @Volatile
    var checking = false

    fun setOnProblemsFoundListener(listener: OnProblemsFoundListener?) {
        this.listener = listener
    }

    fun analyse() = requestCheck()

    abstract fun requestCheck()

    open fun close() {}

    protected fun publishProblems(problems: List<Problem>) {
        AppContext.runOnUiThread(Runnable { listener?.onProblemsFound(problems) })
    }
}
