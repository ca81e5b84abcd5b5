package com.evretor.java.index

/**
 * Same-named packages from several indexes seen as one: its children are theirs together.
 */
class CollectivePackage(context: JavaContext, private val packages: List<JavaPackage>) : JavaPackage(context) {

    init {
        setName(packages[0].getName())
        setParent(packages[0].getJavaParent())
    }

    override fun getChildSet(): HashSet<JavaNode> {
        val set = HashSet<JavaNode>()
        for (p in packages) set.addAll(p.getChildSet())
        return set
    }
}
