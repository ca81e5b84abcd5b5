package com.evretor.java.autocompletion

import com.evretor.editor.findEnclosingStart
import com.evretor.editor.findMatchingParen
import com.evretor.editor.lastMatchBefore
import java.util.Stack

object OperandLexer {

    @Suppress("LocalVariableName")
    fun splitOperands(`in`: Int, text: String): List<String> {
        val findOperandStart = findOperandStart(`in`, text)
        // A dot before each "[" makes an index its own segment, so "arr[0].x" gives "arr", "[0]",
        // "x".
        var operand = findOperandStart.replace("[", ".[")
        val operands = Stack<String>()
        var working = StringBuilder()
        var position = 0

        // A constructor call up to the first ')' stays one segment, so dots inside its arguments
        // do not split it.
        if (operand.matches("new .*".toRegex())) {
            val constructorEnd = operand.indexOf(')') + 1
            val constructor = operand.substring(0, constructorEnd)
            operands.push(constructor)
            operand = operand.substring(constructorEnd)
        }

        while (position < operand.length) {
            val c = operand[position]
            if (c == '.') {
                operands.push(working.toString())
                working = StringBuilder()
            } else if (c == '(') {
                val end = findMatchingParen(position, operand)
                // An unclosed paren means the cursor is inside the arguments. The rest of the text
                // joins the current segment and scanning stops.
                if (end == -1) {
                    val substring = operand.substring(position)
                    working.append(substring)
                    break
                }
                val substring = operand.substring(position, end + 1)
                working.append(substring)
                // The position moves to the closing paren, and position++ then steps past it.
                position = end
            } else {
                working.append(c)
            }
            position++
        }

        operands.push(working.toString())

        return operands
    }

    @Suppress("LocalVariableName")
    private fun findOperandStart(`in`: Int, text: String): String {
        // Walks backwards from the character before the cursor until a pass no longer moves the
        // boundary.
        var out = `in` - 1
        while (true) {
            var boundary = if (text[out] == ')') {
                // A ')' followed only by whitespace and then a '.' is a call within the chain. The
                // scan jumps to its '(' and goes on, and any other ')' ends the operand.
                if (text.indexOf('.', out) != -1 && text.substring(
                        out + 1, text.indexOf('.', out)
                    ).matches("\\s*".toRegex())
                ) {
                    findEnclosingStart("()", out, text) - 1
                } else out
            } else if (text[out] == ']') {
                findEnclosingStart("[]", out, text) - 1
            } else out
            boundary = lastMatchBefore(boundary + 1, "[^\\w\\.\\s]", text)
            if (boundary == out) {
                out = boundary
                break
            }
            out = boundary
        }

        // The operand runs from just after the boundary up to the cursor
        var args = text.substring(out + 1, `in` + 1)
        args = args.replace("\\s+".toRegex(), " ").trim { it <= ' ' }
        // Leading keywords are dropped, so "return foo.ba" yields "foo.ba". new, this. and super.
        // belong to the operand and are kept.
        if (!args.startsWith("new ") &&
            !args.startsWith("this.") &&
            !args.startsWith("super.")
        ) {
            args = args.replaceFirst(
                ("^((?:abstract|assert|boolean|break|byte|case|catch|char|class|const"
                        + "|continue|default|do|double|else|enum|extends|final|finally|float|for|goto"
                        + "|if|implements|import|instanceof|int|interface|long|native|new|package"
                        + "|private|protected|public|return|short|static|strictfp|super|switch"
                        + "|synchronized|this|throw|throws|transient|try|void|volatile|while|true"
                        + "|false|null)\\b ?)+").toRegex(), ""
            )
        }
        println("Unparsed $args")
        return args
    }
}
