/*
 * Wraps a component type, and the name gains "[]" per level: int[][] is an array of an array of
 * int, named "int[][]".
 */
package com.evretor.java.index

/**
 * An array of [type]. Equal component types make equal arrays.
 */
class JavaArray(context: JavaContext, private val type: JavaType) : JavaType {

    fun getComponentType(): JavaType = type

    override fun getName(): String = type.getName() + "[]"

    override fun getQualifiedName(): String = type.getQualifiedName() + "[]"

    override fun equals(other: Any?): Boolean = other is JavaArray && other.type == type

    override fun hashCode(): Int = type.hashCode() + 31

    override fun toString(): String = getName()
}
