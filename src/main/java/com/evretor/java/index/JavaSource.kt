package com.evretor.java.index

import com.github.javaparser.ast.Node

/**
 * A java file node
 */
class JavaSource(context: JavaContext,
                 private val text: CharSequence) : JavaIndex() {
    private val imports = HashSet<JavaImport>()
    private val classes = ArrayList<JavaClass>(1)
    private val nodeMap = HashMap<JavaNode, Node>()

    //### getters and setters
    var packageName: String? = null
        get() {
            // Never returns null, so the !! in addClass cannot fail. An unset name reads as
            // "default".
            return field ?: "default"
        }

    fun getClasses(): ArrayList<JavaClass> {
        return classes
    }

    val mainClass: JavaClass?
        get() = if (classes.size > 0) classes[0] else null

    init {
        // The superclass constructor receives no context, so it is assigned here.
        setContext(context)
        setName("source code")
    }

    fun addImport(imp: JavaImport) {
        imports.add(imp)
    }

    fun addClass(clazz: JavaClass) {
        // The first class added becomes mainClass. Each call renames this node after the latest
        // class.
        classes.add(clazz)
        val packageName = packageName!!
        putClass(packageName, clazz)
        setName(packageName + "." + clazz.getName())
    }

    fun putNode(key: JavaNode, node: Node) {
        // Keys compare by JavaNode equality, so a second node with the same name and class
        // replaces the first entry.
        nodeMap.put(key, node)
    }

    fun getOffset(node: JavaNode): Int {
        val astNode = nodeMap.get(node)
        if (astNode != null) {
            val line = astNode.beginLine
            val col = astNode.beginColumn
            var ofs = com.evretor.editor.lineOffset(line, text)

            // a tab counts as 8 columns
            var i = 0
            // Advances until the count reaches col - 1. With col 10 over "\tab", the tab brings it
            // to 8 and "a" to 9, so two chars are passed.
            while (i < col - 1) {
                if (text[ofs] == '\t') {
                    i += 8
                } else {
                    i++
                }
                ofs++
            }
            return ofs
        }
        // -1 when the node was never registered with putNode.
        return -1
    }
}
