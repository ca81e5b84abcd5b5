package com.evretor.app.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import com.evretor.app.R
import com.evretor.app.ui.WindowManager
import com.evretor.app.util.CommandServer
import com.evretor.app.util.Preferences

/**
 * The launcher activity: builds the AppContext, the window and service managers and the command
 * server, and hands VIEW and EDIT intents to the receivers.
 */
open class AppActivity : Activity() {

    lateinit var appContext: AppContext

    private var commandServer: CommandServer? = null

    interface OnDestroyListener {
        fun onDestroy()
    }

    interface OnPauseListener {
        fun onPause()
    }

    interface OnFirstRunListener {
        fun onFirstRun()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appactivity)
        appContext = AppContext(this)
        val windowManager = WindowManager(appContext)
        windowManager.initSlots()
        // Restored windows may ask for their services (FileWindow does), so these come first.
        ServiceManager(appContext)
        windowManager.loadState()
        val prefs = Preferences(this, TAG)
        if (prefs.getInt(KEY_FIRST_RUN_DONE, 0) == 0) {
            appContext.fireFirstRun()
            prefs.putInt(KEY_FIRST_RUN_DONE, 1)
            prefs.save()
        }
        // One server per process: one left by an earlier instance that was never destroyed frees its port.
        lastCommandServer?.stop()
        try {
            commandServer = CommandServer(appContext).apply {
                start()
                AppContext.getShellEnvironment()[AppContext.PORT_VARIABLE] = port.toString()
            }
            lastCommandServer = commandServer
        } catch (e: IllegalStateException) {
            // Every port is taken (e.g. by another instance): the app runs without the server.
            e.printStackTrace()
        }
        dispatchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchIntent(intent)
    }

    private fun dispatchIntent(intent: Intent?) {
        if (intent?.data == null) return
        if (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_EDIT)
            appContext.getIntentDispatcher().dispatch(intent)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyUp(keyCode, event)
        appContext.windowManager.openActionBarMenu()
        return true
    }

    override fun onPause() {
        super.onPause()
        appContext.firePause()
    }

    override fun onResume() {
        super.onResume()
        // The windows paused with the activity (WindowManager.onPause) resume with it.
        appContext.windowManager.getWindows().forEach { if (it.isInitialized) it.onResume() }
    }

    override fun onDestroy() {
        appContext.fireDestroy()
        commandServer?.stop()
        super.onDestroy()
    }

    fun getRootLayout(): ViewGroup = findViewById<ViewGroup>(R.id.root_layout)!!

    companion object {
        private const val TAG = "AppActivity"
        private const val KEY_FIRST_RUN_DONE = "first_run_done"
        private var lastCommandServer: CommandServer? = null
    }
}
