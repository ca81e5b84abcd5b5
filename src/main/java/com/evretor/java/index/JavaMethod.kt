package com.evretor.java.index

/**
 * A method: its parameters and return type. Overloads differ in their parameter types, so they
 * hash apart and live side by side in a class.
 */
open class JavaMethod(context: JavaContext) : JavaNode(context) {

    private val parameters = ArrayList<JavaParameter>()
    private var type: JavaType? = null

    fun getParameters(): List<JavaParameter> = parameters

    fun addParameter(parameter: JavaParameter) {
        parameter.setParent(this)
        parameters.add(parameter)
    }

    /** The return type. */
    open fun getType(): JavaType? = type

    open fun setType(type: JavaType?) {
        this.type = type
    }

    override fun hashCode(): Int = super.hashCode() + parameters.map { it.getType()?.getName() }.hashCode()

    protected fun signature(): String =
        getName() + parameters.joinToString(", ", "(", ")") { it.getType()?.getName() ?: "?" }

    /** "name(T1, T2) : R" */
    override fun toString(): String = signature() + " : " + (getType()?.getName() ?: "void")
}
