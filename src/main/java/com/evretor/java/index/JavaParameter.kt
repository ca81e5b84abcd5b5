package com.evretor.java.index

/**
 * The data model for a java parameter. Unlike [JavaField], a varargs parameter
 * reports its type as an array of the declared type.
 */
class JavaParameter : JavaField {

    private var type: JavaType? = null

    private var varargs: Boolean = false

    constructor(context: JavaContext) : super(context)

    constructor(context: JavaContext, name: String, type: JavaType) : super(context, name, type)

    override fun setType(type: JavaType?) {
        this.type = type
    }

    override fun getType(): JavaType? {
        return if (varargs) {
            // Wraps the declared type in a new JavaArray on every call. For example, "String..."
            // reports an array of String.
            if (type != null) JavaArray(getContext(), type!!) else null
        } else type
    }

    fun setVarargs(varargs: Boolean) {
        this.varargs = varargs
    }

    fun isVarargs(): Boolean {
        return varargs
    }

    override fun hashCode(): Int {
        // The hash follows the varargs flag through getType, and a type must be set first.
        // Changing either while the parameter sits in a hash set loses it there.
        return getName().hashCode() + getType()!!.hashCode()
    }
}
