package com.evretor.java.autocompletion

import com.evretor.java.JavaSyntax
import com.evretor.java.index.JavaArray
import com.evretor.java.index.JavaClass
import com.evretor.java.index.JavaContext
import com.evretor.java.index.JavaField
import com.evretor.java.index.JavaMethod
import com.evretor.java.index.JavaNode
import com.evretor.java.index.JavaPackage
import com.evretor.java.index.JavaParser
import com.evretor.java.index.JavaPrimitive
import com.evretor.java.index.JavaSource
import com.evretor.java.index.JavaType
import java.io.StringReader
import java.util.regex.Pattern

/**
 * Finds what the operand before a typed "." stands for: the class of its value (or the class
 * itself for a static reference), or a package. The text before [splitPoint] gives the variables;
 * the file's own classes and imports and the [context]'s indexes give the types.
 */
class OperandParser(private val context: JavaContext, private val splitPoint: Int, private val text: String) {

    private val local = JavaContext()
    private val parser = JavaParser(local)
    private lateinit var source: JavaSource

    /**
     * The last operand is the typed prefix and is left out. Null when a part is unknown or has no
     * members (a primitive).
     */
    fun parse(operands: ArrayList<String>): JavaNode? {
        source = parseSource()
        local.addIndex(source)
        context.getIndexes().forEach { local.addIndex(it) }
        if (operands.size < 2) return null
        var owner: Any? = first(operands[0].trim())
        // A leading "new X()" is followed by an empty part, which is skipped.
        for (operand in operands.subList(1, operands.size - 1).filter { it.isNotBlank() }) {
            owner = member(owner ?: return null, operand.trim())
        }
        return if (owner is JavaType) local.findClass(owner) else owner as JavaNode?
    }

    /**
     * The file with the operand being typed blanked out, or else its whole line, as the text
     * there rarely parses yet; failing both, its package and import lines alone.
     */
    private fun parseSource(): JavaSource {
        val start = text.lastIndexOf('\n', splitPoint - 1) + 1
        val end = text.indexOf('\n', splitPoint).let { if (it == -1) text.length else it }
        var from = splitPoint
        while (from > start && (Character.isJavaIdentifierPart(text[from - 1]) || text[from - 1] == '.')) from--
        var to = splitPoint + 1
        while (to < end && Character.isJavaIdentifierPart(text[to])) to++
        for ((a, b) in listOf(from to to, start to end)) {
            val blanked = text.substring(0, a) + " ".repeat(b - a) + text.substring(b)
            try {
                return parser.parse(com.github.javaparser.JavaParser.parse(StringReader(blanked), true), blanked)
            } catch (e: Throwable) {
                // try the next way
            }
        }
        val header = Regex("^\\s*(package|import)\\b[^;]*;", RegexOption.MULTILINE).findAll(text)
        return parser.parse(com.github.javaparser.JavaParser.parse(StringReader(header.joinToString("\n") { it.value }), true), text)
    }

    private fun currentClass(): JavaClass? = source.mainClass

    private fun first(operand: String): Any? {
        when {
            operand == "this" -> return currentClass()
            operand == "super" -> return currentClass()?.getSuperTypes()?.firstOrNull()
            operand.startsWith("new ") -> return parser.toType(operand.substring(4).substringBefore('(').trim())
            operand.endsWith(")") -> return member(currentClass() ?: return null, operand)
        }
        variableType(operand)?.let { return it }
        currentClass()?.let { clazz -> member(clazz, operand)?.let { return it } }
        local.findClass(parser.toType(operand))?.let { return it }
        return local.findByQualifiedName(operand)
    }

    /**
     * The type of a member of [owner] (a class type) or the child of a package or class.
     */
    private fun member(owner: Any, operand: String): Any? {
        if (owner is JavaArray) {
            return if (operand.startsWith("[")) owner.getComponentType() else null
        }
        if (owner is JavaPackage) return owner.findChild(operand)
        val clazz = local.findClass(owner as? JavaType) ?: return null
        if (operand.endsWith(")")) {
            // The class, then its superclasses: the overload with as many parameters as arguments.
            return generateSequence(clazz) { c -> c.getSuperTypes().firstNotNullOfOrNull { local.findClass(it) } }
                .take(20).firstNotNullOfOrNull { it.findChild(operand) as? JavaMethod }?.getType()
        }
        val node = clazz.allMembers().firstOrNull { it.getName() == operand && (it is JavaField || it is JavaClass) }
        return if (node is JavaField) node.getType() else node
    }

    /**
     * The declared type of the last variable of that name declared before the split point.
     */
    private fun variableType(name: String): JavaType? {
        if (!name.matches(Regex("[A-Za-z_$][\\w$]*"))) return null
        val matcher = Pattern.compile(
            "([A-Za-z_$][\\w$.]*(?:\\s*<[^;{}()=]*>)?(?:\\s*\\[\\s*\\])*)\\s+" + Pattern.quote(name) + "\\s*[=;,:)]"
        ).matcher(text.substring(0, splitPoint))
        var type: String? = null
        while (matcher.find()) {
            val found = matcher.group(1)
            if (found !in keywords || JavaPrimitive.isPrimitiveName(found)) type = found
        }
        return type?.let { parser.toType(it.replace(Regex("\\s+"), "")) }
    }

    companion object {
        private val keywords = JavaSyntax().tokens.toHashSet()
    }
}
