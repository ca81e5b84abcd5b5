package com.evretor.app.util

/** The builds (package ids) an element is part of; empty means every build. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class Build(val packages: Array<String> = [], val flags: BooleanArray = [])
