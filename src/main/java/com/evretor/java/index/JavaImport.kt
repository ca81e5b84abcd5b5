package com.evretor.java.index

/**
 * An import line: the imported name, and whether it is static or ends in ".*".
 */
data class JavaImport(val name: String, val isStatic: Boolean = false, val isAsterisk: Boolean = false)
