package com.evretor.java.index

/**
 * The data model for a java package.
 *
 *
 * [create] unfolds a dotted package name into a chain of packages, e.g.
 * "android.os" becomes "android" with a single child "os".
 */
open class JavaPackage(context: JavaContext) : JavaNode(context), Mergeable {

    override fun merge(obj: Any) {
        (obj as JavaPackage).getChildSet().forEach { addChild(it) }
    }

    companion object {
        fun create(context: JavaContext,
                   packageName: String): JavaPackage {
            val jp = JavaPackage(context)
            var endPos = packageName.indexOf('.')
            if (endPos == -1) {
                endPos = packageName.length // end of package
            }
            val name = packageName.substring(0, endPos)
            jp.setName(name) // assign the name
            if (endPos != packageName.length) {
                // Each dot adds one nesting level. A name without dots yields a single package
                // with no children.
                val pkg = create(context, packageName.substring(endPos + 1)) // start of next package
                jp.addChild(pkg)
            }
            return jp
        }
    }
}
