/*
 * Service with one UI action, CloneGitRepository, which opens a new CloneRepositoryDialog on each
 * call.
 */
package com.evretor.git

import com.evretor.app.core.AppContext
import com.evretor.app.core.Service
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build

@Build(packages = ["com.evretor.ide", "com.evretor.ide.java"])
class Git(appContext: AppContext) : Service(appContext) {

    @UIAction
    fun CloneGitRepository() {
        CloneRepositoryDialog(appContext).open()
    }
}
