package com.evretor.projectmanager

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service

/**
 * The projects service; the app only constructs it.
 */
class ProjectManager(appContext: AppContext) : Service(appContext)
