package com.evretor.app.core

/**
 * Put on IntentReceiver.receive: the intents it accepts. An empty actions list accepts any
 * action; a non-empty pattern is a regex the whole intent data must match.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class IntentFilter(val actions: Array<String> = [], val pattern: String = "")
