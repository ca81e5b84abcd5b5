package com.evretor.app.core

import android.content.Intent

interface IntentReceiver {
    /** Returns true when the intent was handled. */
    fun receive(intent: Intent): Boolean
}
