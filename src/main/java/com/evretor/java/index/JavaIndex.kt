package com.evretor.java.index

/**
 * The root of a tree of packages and classes.
 */
open class JavaIndex : JavaNode(JavaContext()) {

    init {
        setName("index")
    }

    /**
     * Hangs [clazz] on the package chain of [packageName]. Equal packages merge, so classes of one
     * package share a node.
     */
    fun putClass(packageName: String, clazz: JavaClass) {
        val pkg = JavaPackage.create(getContext(), packageName)
        var leaf: JavaNode = pkg
        while (leaf.hasChildren()) leaf = leaf.getChildSet().first()
        leaf.addChild(clazz)
        addChild(pkg)
    }
}
