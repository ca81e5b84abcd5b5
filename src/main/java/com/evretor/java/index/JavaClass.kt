package com.evretor.java.index

/**
 * A class or interface; its children are its declared members.
 */
open class JavaClass(context: JavaContext) : JavaNode(context), JavaType {

    private val superTypes = ArrayList<JavaType>()

    /** Adds the superclass or an interface. */
    fun addSuperType(type: JavaType) {
        superTypes.add(type)
    }

    fun getSuperTypes(): List<JavaType> = superTypes

    fun getMembers(): Collection<JavaNode> = getChildSet()

    /**
     * The declared members, then those inherited from the super types the context knows, except
     * constructors and members hidden by an equal one nearer down.
     */
    fun allMembers(): Collection<JavaNode> = allMembers(HashSet())

    private fun allMembers(seen: HashSet<JavaClass>): Collection<JavaNode> {
        val members = LinkedHashSet<JavaNode>(getChildSet())
        if (!seen.add(this)) return members
        for (type in superTypes) {
            val superClass = getContext().findClass(type) ?: continue
            for (member in superClass.allMembers(seen)) {
                if (member !is JavaConstructor) members.add(member)
            }
        }
        return members
    }
}
