package com.evretor.java.index

/**
 * An object representation for any java type.
 */
interface JavaType {

    /**
     * Gets the type name, fully qualified e.g. java.util.List.
     */
    fun getQualifiedName(): String

    /**
     * Gets the type name, e.g. List.
     */
    fun getName(): String
}
