/*
 * Adds the 50 Java keywords and the three literals true, false and null to the tokens collection
 * inherited from CFamilySyntax.
 */
package com.evretor.java

import com.evretor.lang.CFamilySyntax

/**
 * Java keywords plus the literals true, false and null, including the reserved but unused const
 * and goto. OperandLexer.findOperand strips the same words with its own regex, so keep both
 * lists in step.
 */
class JavaSyntax : CFamilySyntax() {
    /**
     * Runs on each construction, after the CFamilySyntax constructor, and adds 53 words to tokens.
     */
    init {
        // The words follow the same alphabetical order as the alternation in
        // OperandLexer.findOperand, with true, false and null last in both, so the two lists can
        // be compared word by word.
        tokens.add("abstract")
        tokens.add("assert")
        tokens.add("boolean")
        tokens.add("break")
        tokens.add("byte")
        tokens.add("case")
        tokens.add("catch")
        tokens.add("char")
        tokens.add("class")
        tokens.add("const")
        tokens.add("continue")
        tokens.add("default")
        tokens.add("do")
        tokens.add("double")
        tokens.add("else")
        tokens.add("enum")
        tokens.add("extends")
        tokens.add("final")
        tokens.add("finally")
        tokens.add("float")
        tokens.add("for")
        tokens.add("goto")
        tokens.add("if")
        tokens.add("implements")
        tokens.add("import")
        tokens.add("instanceof")
        tokens.add("int")
        tokens.add("interface")
        tokens.add("long")
        tokens.add("native")
        tokens.add("new")
        tokens.add("package")
        tokens.add("private")
        tokens.add("protected")
        tokens.add("public")
        tokens.add("return")
        tokens.add("short")
        tokens.add("static")
        tokens.add("strictfp")
        tokens.add("super")
        tokens.add("switch")
        tokens.add("synchronized")
        tokens.add("this")
        tokens.add("throw")
        tokens.add("throws")
        tokens.add("transient")
        tokens.add("try")
        tokens.add("void")
        tokens.add("volatile")
        tokens.add("while")
        tokens.add("true")
        tokens.add("false")
        tokens.add("null")
    }
}
