/*
 * Models the Java primitive type keywords and void as JavaType values, keeping one shared instance
 * per keyword in the companion. fromName maps a keyword to that instance or null, and
 * isPrimitiveName builds on it. Equality and hashing depend on the name alone.
 */
package com.evretor.java.index

class JavaPrimitive protected constructor(private val name: String) : JavaType {

    override fun getName(): String {
        return name
    }

    /**
     * Primitives have no package, so the qualified name is the plain keyword.
     */
    override fun getQualifiedName(): String {
        return getName()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is JavaPrimitive) {
            return false
        }
        return getName() == other.getName()
    }

    override fun hashCode(): Int {
        return getName().hashCode()
    }

    companion object {
        val char = JavaPrimitive("char")
        val byte = JavaPrimitive("byte")
        val short = JavaPrimitive("short")
        val int = JavaPrimitive("int")
        val long = JavaPrimitive("long")
        val float = JavaPrimitive("float")
        val double = JavaPrimitive("double")
        val boolean = JavaPrimitive("boolean")
        val void = JavaPrimitive("void")
        /**
         * Matching is exact and case-sensitive, so "Int" or " int" returns null.
         */
        fun fromName(name: String): JavaPrimitive? {
            if (name == "char") return char
            if (name == "byte") return byte
            if (name == "short") return short
            if (name == "int") return int
            if (name == "long") return long
            if (name == "float") return float
            if (name == "double") return double
            if (name == "boolean") return boolean

            // Any name that is not one of the nine keywords ends here as null.
            return if (name == "void") void else null
        }

        fun isPrimitiveName(name: String): Boolean {
            return fromName(name) != null
        }
    }
}
