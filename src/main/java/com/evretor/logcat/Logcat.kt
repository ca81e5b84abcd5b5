package com.evretor.logcat

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service

/**
 * The log service; the app only constructs it.
 */
class Logcat(appContext: AppContext) : Service(appContext)
