package com.evretor.java.index

/**
 * The indexes that look-ups search, first added first.
 */
class JavaContext {

    private val indexes = ArrayList<JavaIndex>()

    fun addIndex(index: JavaIndex) {
        indexes.add(index)
    }

    fun getIndexes(): List<JavaIndex> = indexes

    /**
     * The node of that name in the first index holding one; a package found in several indexes
     * comes back as a [CollectivePackage].
     */
    fun findByQualifiedName(name: String): JavaNode? {
        val found = indexes.mapNotNull { it.findByQualifiedName(name) }
        if (found.size > 1 && found.all { it is JavaPackage }) {
            return CollectivePackage(this, found.map { it as JavaPackage })
        }
        return found.firstOrNull()
    }

    /**
     * The class a type names, trying each name a [TypeName] may stand for; null for primitives,
     * arrays and unknown classes.
     */
    fun findClass(type: JavaType?): JavaClass? {
        if (type is JavaClass) return type
        if (type !is TypeName) return null
        for (name in type.candidates) {
            val node = findByQualifiedName(name)
            if (node is JavaClass) return node
        }
        return null
    }

    companion object {
        /** Drops type arguments and blanks: "List<String> " gives "List". */
        fun normalizeName(name: String): String {
            return name.replace(Regex("<.*>"), "").trim()
        }
    }
}
