package com.evretor.app.core

import android.content.Context
import com.evretor.app.ui.WindowManager

open class Service(val appContext: AppContext) {
    private var name: String = javaClass.simpleName

    /**
     * Empty by default; subclasses override to return other service classes.
     */
    open fun getRequiredServices(): List<Class<*>>
        = emptyList()

    val windowManager: WindowManager
        get() = appContext.windowManager

    val context: Context
        get() = appContext.context


}
