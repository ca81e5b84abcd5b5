package com.evretor.java.index

/**
 * A constructor: a method named after its class, with no return type.
 */
class JavaConstructor(context: JavaContext) : JavaMethod(context) {

    override fun toString(): String = signature()
}
