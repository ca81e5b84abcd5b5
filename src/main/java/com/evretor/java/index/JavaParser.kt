/*
 * Turns a javaparser CompilationUnit into index nodes. parse fills a new JavaSource with the
 * package, the imports and one JavaClass per top-level type. toClass walks each declaration
 * recursively, adding fields, enum constants, methods, constructors and nested classes, and
 * records each node's AST place in the source. toType turns type text into a primitive, an array
 * or a TypeName built from this file's imports and package. toType reads unit and source, so it
 * needs a prior parse.
 */
package com.evretor.java.index

import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.body.BodyDeclaration
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration
import com.github.javaparser.ast.body.ConstructorDeclaration
import com.github.javaparser.ast.body.EnumDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.Parameter
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.type.Type

/**
 * Builds the index of one parsed file: a [JavaSource] holding its classes and their members, each
 * node mapped to its place in the text.
 */
class JavaParser(private val context: JavaContext = JavaContext()) {

    /**
     * Both are replaced by each parse, so an instance describes one file at a time.
     */
    private lateinit var source: JavaSource
    private lateinit var unit: CompilationUnit

    fun parse(unit: CompilationUnit, text: String): JavaSource {
        this.unit = unit
        source = JavaSource(context, text)
        // A file without a package declaration is filed under "default".
        source.packageName = unit.getPackage()?.getPackageName() ?: "default"
        for (imp in unit.getImports()) {
            source.addImport(JavaImport(imp.getName().toStringWithoutComments(), imp.isStatic(), imp.isAsterisk()))
        }
        for (type in unit.getTypes()) {
            source.addClass(toClass(type))
        }
        return source
    }

    private fun toClass(decl: TypeDeclaration): JavaClass {
        val clazz = JavaClass(context)
        clazz.setName(decl.getName())
        clazz.setModifiers(decl.getModifiers())
        source.putNode(clazz, decl)
        if (decl is ClassOrInterfaceDeclaration) {
            (decl.getExtends() + decl.getImplements()).forEach { clazz.addSuperType(toType(it)) }
        }
        // Each enum constant becomes a public static final field whose type is the enum itself.
        if (decl is EnumDeclaration) {
            for (entry in decl.getEntries()) {
                val field = JavaField(context, entry.getName(), toType(decl.getName()))
                field.setModifiers(JavaModifier.PUBLIC or JavaModifier.STATIC or JavaModifier.FINAL)
                add(clazz, field, entry)
            }
        }
        // Nested types come back through addMember's TypeDeclaration branch; toClass has already
        // recorded their place in the source.
        for (member in decl.getMembers()) addMember(clazz, member)
        return clazz
    }

    private fun addMember(clazz: JavaClass, member: BodyDeclaration) {
        when (member) {
            is FieldDeclaration -> for (v in member.getVariables()) {
                // One declaration such as "int a, b;" gives two fields of the same type.
                val field = JavaField(context, v.getId().getName(), toType(member.getType()))
                field.setModifiers(member.getModifiers())
                add(clazz, field, v)
            }
            is MethodDeclaration -> {
                val method = JavaMethod(context)
                method.setName(member.getName())
                method.setModifiers(member.getModifiers())
                method.setType(toType(member.getType()))
                // Parameters go in before add, because JavaMethod's hashCode depends on them and
                // the class keeps its children in a hash set.
                addParameters(method, member.getParameters())
                add(clazz, method, member)
            }
            is ConstructorDeclaration -> {
                val constructor = JavaConstructor(context)
                constructor.setName(member.getName())
                constructor.setModifiers(member.getModifiers())
                addParameters(constructor, member.getParameters())
                add(clazz, constructor, member)
            }
            is TypeDeclaration -> clazz.addChild(toClass(member))
        }
    }

    private fun addParameters(method: JavaMethod, parameters: List<Parameter>?) {
        // A null parameter list adds nothing.
        for (p in parameters ?: return) {
            val parameter = JavaParameter(context, p.getId().getName(), toType(p.getType()))
            parameter.setVarargs(p.isVarArgs())
            parameter.setModifiers(p.getModifiers())
            method.addParameter(parameter)
        }
    }

    private fun add(clazz: JavaClass, node: JavaNode, astNode: com.github.javaparser.ast.Node) {
        clazz.addChild(node)
        source.putNode(node, astNode)
    }

    private fun toType(type: Type): JavaType = toType(type.toStringWithoutComments())

    /**
     * "int" gives a primitive, "List<String>[]" an array of the class List, named by the
     * candidates its simple name may stand for in this file.
     */
    fun toType(text: String): JavaType {
        // Type arguments are dropped first: "Map<K, V>[]" becomes "Map[]".
        val name = JavaContext.normalizeName(text)
        // Each "[]" adds one level by recursion: "int[][]" gives an array of an array of int.
        if (name.endsWith("[]")) return JavaArray(context, toType(name.removeSuffix("[]")))
        JavaPrimitive.fromName(name)?.let { return it }
        // A dotted name is taken as already qualified and gets no other candidates.
        if (name.contains('.')) return TypeName(listOf(name))
        val candidates = ArrayList<String>()
        // Worked case: in package p, declaring Outer, with "import a.List" and "import b.*",
        // "List" gives a.List, p.List, p.Outer.List, b.List, java.lang.List; findClass takes the
        // first that exists.
        val imports = unit.getImports().filter { !it.isStatic() && !it.isAsterisk() }.map { it.getName().toStringWithoutComments() }
        imports.filter { it.endsWith(".$name") }.forEach { candidates.add(it) }
        candidates.add(source.packageName + "." + name)
        unit.getTypes().forEach { candidates.add(source.packageName + "." + it.getName() + "." + name) }
        unit.getImports().filter { it.isAsterisk() && !it.isStatic() }
            .forEach { candidates.add(it.getName().toStringWithoutComments() + "." + name) }
        candidates.add("java.lang.$name")
        return TypeName(candidates)
    }
}
