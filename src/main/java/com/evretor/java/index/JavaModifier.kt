package com.evretor.java.index

/**
 * Modifier bits, the same values as java.lang.reflect.Modifier and javaparser's ModifierSet, so
 * either feeds [JavaNode.setModifiers] directly.
 */
object JavaModifier {
    const val PUBLIC = 1
    const val PRIVATE = 2
    const val PROTECTED = 4
    const val STATIC = 8
    const val FINAL = 16
    const val ABSTRACT = 1024
}
