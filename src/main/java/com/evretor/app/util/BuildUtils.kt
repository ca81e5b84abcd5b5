/*
 * Decides whether an annotated element, usually a class, is enabled in this build by checking its
 * Build and BuildNot annotations against the fixed package name and the flag value false.
 */
package com.evretor.app.util

import java.lang.reflect.AnnotatedElement

fun isEnabled(element: AnnotatedElement): Boolean {
	val buildAnnotation = element.getAnnotation(Build::class.java)
	val buildNotAnnotation = element.getAnnotation(BuildNot::class.java)
	
	// disable if it doesn't match the Build annotation
	val shouldDisable = !(matchesAny("com.evretor.pyconsole", buildAnnotation?.packages)
			&& matchesAnyBoolean(false, buildAnnotation?.flags))
	
	// disable if it matches the BuildNot annotation
	val shouldDisableNot = buildNotAnnotation?.let {
		// An empty packages array counts as a match here too, so a BuildNot with no packages
		// disables the element.
		matchesAny("com.evretor.pyconsole", buildNotAnnotation.packages)
	} == true
	
	// disable if either
	return !(shouldDisable || shouldDisableNot)
}

fun isObjectEnabled(obj: Any): Boolean = isEnabled(obj.javaClass)

/**
 * A null or empty array sets no limit and matches; otherwise value must equal one of the entries.
 */
private fun matchesAny(value: Any?, any: Array<out Any?>?): Boolean {
	return any?.run {
		if (isEmpty()) {
			return true
		} else {
			return this.any { value == it }
		}
	} ?: true
}

private fun matchesAnyBoolean(value: Boolean, any: BooleanArray?): Boolean {
	return any?.run {
		if (isEmpty()) {
			return true
		} else {
			return matchesAny(value, toTypedArray())
		}
	} ?: true
}
