/*
 * Base class for services: it exposes the shared AppContext's window manager and Android context,
 * and a required-services list that is empty unless overridden.
 */
package com.evretor.app.core

import android.content.Context
import com.evretor.app.ui.WindowManager

open class Service(val appContext: AppContext) {
    private var name: String = javaClass.simpleName

    open val requiredServices: List<Class<*>>
        get() = emptyList()

    val windowManager: WindowManager
        get() = appContext.windowManager

    val context: Context
        get() = appContext.context


}
