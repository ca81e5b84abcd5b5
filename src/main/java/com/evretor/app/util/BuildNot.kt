package com.evretor.app.util

/** The builds (package ids) an element is left out of. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class BuildNot(val packages: Array<String> = [])
