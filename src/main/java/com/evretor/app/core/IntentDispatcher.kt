/*
 * Routes each intent to the receivers one at a time, checking a receiver's @IntentFilter before
 * calling its receive, and stops at the first receiver that returns true. The copy-on-write list
 * lets a receiver register or unregister during a dispatch without disturbing that loop.
 */
package com.evretor.app.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands intents to the registered receivers whose @IntentFilter matches, in registration order,
 * until one handles it.
 */
class IntentDispatcher {
    private val receivers = CopyOnWriteArrayList<IntentReceiver>()

    fun register(receiver: IntentReceiver) {
        receivers.addIfAbsent(receiver)
    }

    fun unregister(receiver: IntentReceiver) {
        receivers.remove(receiver)
    }

    fun dispatch(intent: Intent): Boolean {
        for (receiver in receivers)
            if (matches(receiver, intent) && receiver.receive(intent)) return true
        return false
    }

    private fun matches(receiver: IntentReceiver, intent: Intent): Boolean {
        // getMethod looks on the receiver's runtime class, so the annotation must be on the
        // overriding receive; a receiver without one accepts every intent.
        val filter = receiver.javaClass.getMethod("receive", Intent::class.java)
            .getAnnotation(IntentFilter::class.java) ?: return true
        if (filter.actions.isNotEmpty() && intent.action !in filter.actions) return false
        return filter.pattern.isEmpty() || Regex(filter.pattern).matches(intent.dataString ?: "")
    }
}
