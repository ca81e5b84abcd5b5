package com.evretor.markdownviewer

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service

/**
 * The Markdown viewer service; the app only constructs it.
 */
class MarkdownViewer(appContext: AppContext) : Service(appContext)
