package com.evretor.java.index

/**
 * A field (or, through [JavaParameter], a parameter) and its type.
 */
open class JavaField(context: JavaContext) : JavaNode(context) {

    private var type: JavaType? = null

    constructor(context: JavaContext, name: String, type: JavaType) : this(context) {
        setName(name)
        setType(type)
    }

    open fun setType(type: JavaType?) {
        this.type = type
    }

    open fun getType(): JavaType? = type

    override fun toString(): String = getName() + " : " + (getType()?.getName() ?: "?")
}
