package com.evretor.java.index

/**
 * A class type read from source before it is found in an index: the qualified names it may stand
 * for, most likely first (an explicit import, a class of the same file or package, an asterisk
 * import, java.lang). [JavaContext.findClass] finds the class.
 */
class TypeName(val candidates: List<String>) : JavaType {

    override fun getName(): String = candidates[0].substringAfterLast('.')

    override fun getQualifiedName(): String = candidates[0]

    override fun equals(other: Any?): Boolean = other is TypeName && other.candidates == candidates

    override fun hashCode(): Int = candidates.hashCode()

    override fun toString(): String = getName()
}
